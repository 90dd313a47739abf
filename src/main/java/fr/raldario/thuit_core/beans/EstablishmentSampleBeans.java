/*
 * Describes an establishment where samples are taken, stored in the "establishmentSample" table on
 * top of the fields inherited from EnterpriseBeans. Besides a set of Long reference ids and two
 * contact phone numbers, it owns a collection of bar code parameters: each
 * EstablishmentBarCodeParamBeans row holds a non-null foreign key back to its establishment, and
 * ORMLite fills the collection eagerly from those rows whenever an establishment is read. The
 * getter for that collection never returns null, which lets callers iterate it without checks even
 * on an instance that was never loaded from the database.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.EnterpriseBeans;

import java.util.ArrayList;
import java.util.Collection;

/** Bean des établissements de prélèvement stockés sur la tablette
 * 
 * 
 */
@DatabaseTable(tableName= EstablishmentSampleBeans.TABLE_NAME)
public class EstablishmentSampleBeans extends EnterpriseBeans {

    /** Nom de la table */
    public static final String TABLE_NAME = "establishmentSample";

    /** Nom de la colonne appointmentId */
    public static final String COLUMN_APPOINTMENT_ID = "appointmentId";

    /** Nom de la colonne appointmentPlaceId */
    public static final String COLUMN_APPOINTMENT_PLACE_ID = "appointmentPlaceId";

    /** Nom de la colonne collectorId */
    public static final String COLUMN_COLLECTOR_ID = "collectorId";

    /** Nom de la colonne phoneSupportingMedical */
    public static final String COLUMN_PHONE_SUPPORTING_MEDICAL = "phoneSupportingMedical";

    /** Nom de la colonne phoneMobile */
    public static final String COLUMN_PHONE_MOBILE = "phoneMobile";

    /** Nom de la colonne legalRequirementId */
    public static final String COLUMN_LEGAL_REQUIREMENT_ID = "legalRequirementId";

    /** Nom de la colonne depositRacingId */
    public static final String COLUMN_DEPOSIT_RACING_ID = "depositRacingId";

    public static final String COLUMN_PATIENT_CREATE_MODE_ID = "patientCreateModeId";
    public static final String COLUMN_LABORATORY_PERFORMER_ID = "laboratoryPerformerId";

    /**
     * Wrapper Long types let a missing reference stay null instead of defaulting to 0.
     */
    @DatabaseField(columnName = EstablishmentSampleBeans.COLUMN_LEGAL_REQUIREMENT_ID)
    private Long legalRequirementId;

    @DatabaseField(columnName = EstablishmentSampleBeans.COLUMN_DEPOSIT_RACING_ID)
    private Long depositRacingId;

    @DatabaseField(columnName = EstablishmentSampleBeans.COLUMN_APPOINTMENT_ID)
    private Long appointmentId;

    @DatabaseField(columnName = EstablishmentSampleBeans.COLUMN_APPOINTMENT_PLACE_ID)
    private Long appointmentPlaceId;

    @DatabaseField(columnName = EstablishmentSampleBeans.COLUMN_COLLECTOR_ID)
    private Long collectorId;

    @DatabaseField(columnName = EstablishmentSampleBeans.COLUMN_LABORATORY_PERFORMER_ID)
    private Long laboratoryPerformerId;

    @DatabaseField(columnName = EstablishmentSampleBeans.COLUMN_PATIENT_CREATE_MODE_ID)
    private Long patientCreateModeId;

    /** Téléphone de la personne à contacter */
    @DatabaseField(columnName = EstablishmentSampleBeans.COLUMN_PHONE_SUPPORTING_MEDICAL)
    private String phoneSupportingMedical;

    /** Téléphone portable de la personne à contacter */
    @DatabaseField(columnName = EstablishmentSampleBeans.COLUMN_PHONE_MOBILE)
    private String phoneMobile;

    /**
     * eager = true makes ORMLite load every bar code parameter whose establishmentSample foreign
     * key points at this row as soon as the establishment is read; the initial empty ArrayList
     * only serves instances built in code.
     */
    @ForeignCollectionField( eager = true)
    private Collection<EstablishmentBarCodeParamBeans> barCodeList = new ArrayList<>();

    public Long getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId( final Long pAppointmentId ) {
        appointmentId = pAppointmentId;
    }

    public Long getAppointmentPlaceId() {
        return appointmentPlaceId;
    }

    public void setAppointmentPlaceId( final Long pAppointmentPlaceId ) {
        appointmentPlaceId = pAppointmentPlaceId;
    }

    public Long getCollectorId() {
        return collectorId;
    }

    public void setCollectorId( final Long pCollectorId ) {
        collectorId = pCollectorId;
    }

    public String getPhoneSupportingMedical() {
        return phoneSupportingMedical;
    }

    public void setPhoneSupportingMedical( final String pPhoneSupportingMedical ) {
        phoneSupportingMedical = pPhoneSupportingMedical;
    }

    public String getPhoneMobile() {
        return phoneMobile;
    }

    public void setPhoneMobile( final String pPhoneMobile ) {
        phoneMobile = pPhoneMobile;
    }

    public Long getLegalRequirementId() {
        return legalRequirementId;
    }

    public void setLegalRequirementId( final Long pLegalRequirementId ) {
        legalRequirementId = pLegalRequirementId;
    }

    public Long getDepositRacingId() {
        return depositRacingId;
    }

    public void setDepositRacingId( final Long pDepositRacingId) {
        depositRacingId = pDepositRacingId;
    }

    /**
     * Returns the same collection on every call, so callers can modify the list held by this
     * object.
     */
    public Collection<EstablishmentBarCodeParamBeans> getBarCodeList() {

        // A null left by setBarCodeList(null) is replaced by an empty ArrayList; that list is
        // plain and detached, so adding elements to it stores nothing in the database.
        if (barCodeList == null){
            barCodeList = new ArrayList<>();
        }

        return barCodeList;
    }

    /**
     * Keeps the given collection itself rather than a copy; a null here is turned into an empty
     * list on the next get.
     */
    public void setBarCodeList( final Collection<EstablishmentBarCodeParamBeans> pBarCodeList ) {
        barCodeList = pBarCodeList;
    }

    public Long getPatientCreateModeId() {
        return patientCreateModeId;
    }

    public void setPatientCreateModeId(Long patientCreateModeId) {
        this.patientCreateModeId = patientCreateModeId;
    }

    public Long getLaboratoryPerformerId() {
        return laboratoryPerformerId;
    }

    public void setLaboratoryPerformerId(Long laboratoryPerformerId) {
        this.laboratoryPerformerId = laboratoryPerformerId;
    }

    /**
     * barCodeList prints through each element's toString, which shows only barCodeParamId and
     * statusId and never the establishment back-reference, so printing does not loop between the
     * two classes.
     */
    @Override
    public String toString() {
        return "EstablishmentSampleBeans{" +
                "appointmentId=" + appointmentId +
                ", appointmentPlaceId=" + appointmentPlaceId +
                ", collectorId=" + collectorId +
                ", phoneSupportingMedical='" + phoneSupportingMedical + '\'' +
                ", phoneMobile='" + phoneMobile + '\'' +
                ", legalRequirementId=" + legalRequirementId +
                ", depositRacingId=" + depositRacingId +
                ", barCodeList=" + barCodeList +
                ", patientCreateModeId=" + patientCreateModeId +
                ", laboratoryPerformerId=" + laboratoryPerformerId +
                '}';
    }
}
