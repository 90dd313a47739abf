/*
 * Defines the data access contract for catalog entries: a set of fixed catalog ids that callers
 * compare against, plus one finder that lists the entries of a catalog type. The ids are boxed
 * Long constants, so callers must compare them with equals. Some names are aliases that share
 * another constant's value, so a check against either name matches the same entries.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

/**
 * The one declared method, findByType, takes type as a primitive long, so passing a null Long
 * throws a NullPointerException when it is unboxed at the call.
 */
public interface CatalogDao extends Dao<CatalogBeans> {


    /**
     * String and Long forms of the same yes/no pair: yes is 0 and no is -1, so text and numeric
     * checks agree.
     */
    String NO_STRING = "-1";
    String YES_STRING = "0";
    Long YES = 0L;
    Long NO = -1L;

    Long FORMFIELD_REQUIRED = -300L;
    Long FORMFIELD_RECOMMANDED = -301L;

    Long ENTITY_TYPE_DRIVER = -320L;

    Long TYPE_YES_NO = -28L;
    Long TYPE_SAMPLE_CONSERVATION_MODE = -70035L;
    Long TYPE_ANALYSIS_TITLE = -96L;
    Long TYPE_ANALYSIS_SUBTITLE = -97L;
    Long TYPE_VOD = -95L;
    Long TYPE_FACT_DOCUMENT_TYPE = -13L;
    Long TYPE_LANG = -71L;
    Long TYPE_TRANSMISSION_PATIENT = -70010L;
    Long TYPE_DRUG = -70083L;
    Long TYPE_ANTICOAGULANT = -70082L;
    Long TYPE_COMMENT = -70017L;
    Long TYPE_SCAN = -70016L;
    Long TYPE_DEPOSIT_TYPE = -70021L;
    Long TYPE_CONTENER_TYPE = -70022L;
    Long TYPE_ARTICLE_FAMILY = -70023L;
    Long TYPE_ORDER_STATUS = -70024L;
    Long TYPE_DMDIV = -70033L;
    Long TYPE_ANTICOAGULANT_STATUS = -70037L;
    Long TYPE_ANTICOAGULANT_TARGET = -70038L;
    Long TYPE_ANTICOAGULANT_DIAPASON = -70039L;
    Long TYPE_PATIENT_TYPOLOGY = -70042L;
    Long TYPE_SYMPTOM_APPEARANCE = -70043L;
    Long TYPE_HEALTH_PROFESSIONAL = -70044L;
    Long TYPE_CONTACT_COVID = -70045L;
    Long TYPE_DEPARTMENT = -70048L;
    Long TYPE_COVID_RESULT = -70049L;
    Long TYPE_DEVICE_LABPAD = -70128L;

    /**
     * An alias equal to TYPE_ANTICOAGULANT_STATUS, so a test for one name also matches the other.
     */
    Long TRANSMISSION_PHARMACY = TYPE_ANTICOAGULANT_STATUS;

    Long DIAPASON_NONE = -70144L;
    Long DIAPASON_NEW_DOSAGE = -70145L;
    Long DIAPASON_COMMENT = -70146L;

    Long TUBE_COORDINATOR_AND = -327L;
    Long TUBE_COORDINATOR_OR = -328L;
    // utilisé pour compter les tubes
    Long TUBE_TYPE_BLOOD = -333L;
    Long TUBE_TYPE_POT = -334L;
    Long TUBE_TYPE_POT_PERCUTED = -335L;
    // Utilisé pour attribuer un type à un code barre d'un tube
    Long TUBE_FORM_STANDARD = -336L;
    Long TUBE_FORM_GREINER = -337L;
    Long TUBE_FORM_QUANTITY = -338L;
    Long TUBE_FORM_BARCODE = -339L;

    Long PHONE_COLOR_BLACK_AND_WHITE = -70056L;
    Long PHONE_COLOR_GRAY = -70057L;
    Long PHONE_COLOR_COLOR = -70058L;

    Long PHONE_SAMPLE_TUBE_STANDARD = -70053L;
    /**
     * These three reuse the values of TYPE_SYMPTOM_APPEARANCE, TYPE_HEALTH_PROFESSIONAL and
     * TYPE_CONTACT_COVID, so -70043, -70044 or -70045 each match two names.
     * PHONE_SAMPLE_TUBE_STANDARD has its own value.
     */
    Long PHONE_SAMPLE_NONE = TYPE_SYMPTOM_APPEARANCE;
    Long PHONE_SAMPLE_TUBE_GREINER = TYPE_HEALTH_PROFESSIONAL;
    Long PHONE_SAMPLE_TUBE_QUANTITY = TYPE_CONTACT_COVID;

    Long STATUS_APPOINTMENT_CREATED = -70076L;
    Long STATUS_APPOINTMENT_TODO = -70072L;

    /**
     * Urgent, fasting and the combined case are three separate ids, not bit flags, so the combined
     * value cannot be built from the other two.
     */
    Long APPOINTMENT_MODE_URGENT = -70065L;
    Long APPOINTMENT_MODE_FASTING = -70066L;
    Long APPOINTMENT_MODE_URGENT_AND_FASTING = -70067L;
    Long DEPOSIT_DRIVE_OUT = -70090L;
    Long DEPOSIT_DRIVE_IN = -70091L;
    Long DEPOSIT_FINAL_DELIVERY = -70089L;
    Long DEPOSIT_COLLECTOR = -70088L;
    Long DEPOSIT_INTERMEDIATE_DELIVERY = -70108L;
    Long IN_PROGRESS = -70098L;
    Long GIVE_UP = -70099L;
    Long FORCE_QUIT = -70100L;
    Long QUIT = -70101L;
    Long ANALYSIS_RESULT = -70103L;
    Long ANALYSIS_RESULT_CORRECTED = -70113L;

    Long BIRTHDAY_MANDATORY = -70120L;
    Long BIRTHDAY_MANDATORY_SKIP = -70121L;

    Long DMDIV_COAGUCHECK = -70127L;
    /**
     * An alias of TYPE_DEVICE_LABPAD, so both names test for -70128.
     */
    Long DMDIV_LABPAD = TYPE_DEVICE_LABPAD;

    Long FASTING = -70129L;
    Long UNFASTING = -70130L;

    Long TUBE_SCAN = -70131L;
    Long EDIT_GREINER_SCAN = -70132L;

    Long PATIENT_CREATE_PHONE = -70162L;
    Long PATIENT_CREATE_PHONE_WEB = -70164L;

    Long BIOLOGICAL_CONTROL_WEIGHT = -70181L;
    Long BIOLOGICAL_CONTROL_HEIGHT = -70182L;
    Long BIOLOGICAL_CONTROL_PATIENT_TYPOLOGY = -70183L;
    Long BIOLOGICAL_CONTROL_SYMPTOM_APPEARANCE = -70184L;
    Long BIOLOGICAL_CONTROL_HEALTH_PROFESSIONAL = -70185L;
    Long BIOLOGICAL_CONTROL_PATIENT_CONTACT = -70186L;
    Long BIOLOGICAL_CONTROL_PREGNANCY = -70187L;
    Long BIOLOGICAL_CONTROL_MENSTRUAL = -70188L;
    Long BIOLOGICAL_CONTROL_PRESCRIPTION_DATE = -70189L;
    Long BIOLOGICAL_CONTROL_TELEPHONE = -70192L;
    Long BIOLOGICAL_CONTROL_COUNTRY = -70201L;
    Long BIOLOGICAL_CONTROL_FOREIGN_COUNTRY = -70202L;
    Long BIOLOGICAL_CONTROL_COMPAIGN_NUNMBER = -70203L;
    Long BIOLOGICAL_CONTROL_TEMP_ZIPCODE = -70204L;

    Long COVID_RESULT_POSITIVE = -70314L;
    Long COVID_RESULT_NEGATIVE = -70315L;
    Long COVID_RESULT_INDEFINIED = -70316L;
    Long COVID_RESULT_NON_COMPLIANT = -70317L;

    Long TYR_STATUS = -140001L;
    Long TYR_RECOGNITION_MODE = -140002L;
    Long TYR_NATURE_OPERATION= -140003L;
    Long TYR_SUBTYPE= -140004L;
    Long TYR_TYPE_VEHICLE= -140005L;
    Long TYR_NATURE_MERCHANDISE= -140006L;
    Long TYR_PACKAGING_MERCHANDISE= -140007L;
    Long TYR_TYPE_OPERATION= -140008L;
    Long TYR_OPERATION_MODE= -140009L;
    Long TYR_SPECIAL_RISK= -140010L;
    Long TYR_HANDLING= -140011L;
    Long TYR_MOVEMENT= -140012L;

    /**
     * Individual vehicle-type ids, numbered after the TYR_* category ids and ending with
     * TYR_VEHICLE_TYPE_OTHER.
     */
    Long TYR_VEHICLE_TYPE_SEMI_TRAILER = -140025L;
    Long TYR_VEHICLE_TYPE_COMMERCIAL_VEHICLE = -140026L;
    Long TYR_VEHICLE_TYPE_TRACTOR_TRAILER = -140027L;
    Long TYR_VEHICLE_TYPE_CARRIER = -140028L;
    Long TYR_VEHICLE_TYPE_TANKER = -140029L;
    Long TYR_VEHICLE_TYPE_DUMP_TRUCK = -140030L;
    Long TYR_VEHICLE_TYPE_FLATBED_TRUCK = -140031L;
    Long TYR_VEHICLE_TYPE_OTHER = -140032L;


    /**
     * Recherche de tous les catalogues correspondants à un type de catalogue donné.
     *
     * @param type Type de catalogue.
     * @return Liste des catalogues correspondants aux critères de recherche
     */
    List<CatalogBeans> findByType(Environment environment, long type);
}
