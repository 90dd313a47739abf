package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.ApplicationParamsBeans;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Row of the ORMLite table "thuitparams", adding this module's settings to the inherited
 * application parameters. The COLUMN_* constants are the column names to use when querying these
 * properties.
 */
@DatabaseTable(tableName = ThuitParamsBeans.TABLE_NAME)
public class ThuitParamsBeans extends ApplicationParamsBeans {

    /**
     * numéro de série de cette classe
     */
    private static final long serialVersionUID = -7740852979541515204L;

    /**
     * nom de la table
     */
    public static final String TABLE_NAME = "thuitparams";

    /**
     * nom de la colonne contenant la propriété prescriptionHeight
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_PRESCRIPTION_HEIGHT = "prescriptionHeight";

    /**
     * nom de la colonne contenant la propriété prescriptionWidth
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_PRESCRIPTION_WIDTH = "prescriptionWidth";

    /**
     * nom de la colonne contenant la propriété prescriptionWeightMax
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_PRESCRIPTION_WEIGHT_MAX = "prescriptionWeightMax";

    /**
     * nom de la colonne contenant la propriété prescriptionFilter
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_PRESCRIPTION_FILTER = "prescriptionFilter";

    /**
     * nom de la colonne contenant la propriété analysisResultActive
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_ANALYSIS_RESULT_ACTIVE = "analysisResultActive";

    /**
     * nom de la colonne contenant la propriété resultMode
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_RESULT_MODE = "resultMode";

    /**
     * nom de la colonne contenant la propriété appointmentDocumentTypeIds
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_APPOINTMENT_DOCUMENT_TYPE_IDS = "appointmentDocumentTypeIds";

    /**
     * nom de la colonne contenant la propriété qrcodePatientLbrtr
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_QRCODE_PATIENT_LBRTR = "qrcodePatientLbrtr";

    /**
     * Le IPE BARCODE content format du laboratoire
     */
    public static final String COLUMN_IPE_BARCODE_LABORATORY_CONTENT = "ipeBarcodeLaboratoryContent";

    /**
     * nom de la colonne contenant la propriété appointmentControl
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_APPOINTMENT_CONTROL = "appointmentControl";

    /**
     * nom de la colonne contenant la propriété patientCreate
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_PATIENT_CREATE = "patientCreate";

    /**
     * nom de la colonne contenant la propriété avalunLabpadDataPatient
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_AVALUN_LABPAD_DATA_PATIENT = "avalunLabpadDataPatient";

    /**
     * nom de la colonne contenant la propriété avalunLabpadVersion
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_AVALUN_LABPAD_VERSION = "avalunLabpadVersion";

    /**
     * nom de la colonne contenant la propriété avalunLabpadEvolutionVersion
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_AVALUN_LABPAD_EVOLUTION_VERSION = "avalunLabpadEvolutionVersion";

    /**
     * nom de la colonne contenant la propriété qrcodeLaboratoryContent
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_QRCODE_LABORATORY_CONTENT = "qrcodeLaboratoryContent";

    /**
     * nom de la colonne contenant la propriété covidLoincs
     * <i>(nécessaire pour la recherche sur les propriétés via la base de données)</i>
     */
    public static final String COLUMN_COVID_LOINCS = "covidLoincs";

    public static final String COLUMN_WELNOLIN = "welnolin";

    /**
     * The three prescription limits are primitive ints, so an unset value reads as 0 rather than
     * null.
     */
    @DatabaseField(columnName = COLUMN_PRESCRIPTION_HEIGHT)
    private int prescriptionHeight;
    @DatabaseField(columnName = COLUMN_PRESCRIPTION_WIDTH)
    private int prescriptionWidth;
    @DatabaseField(columnName = COLUMN_PRESCRIPTION_WEIGHT_MAX)
    private int prescriptionWeightMax;
    /**
     * ENUM_INTEGER stores the constant's ordinal. Reordering or inserting PrescriptionFilter
     * constants changes the meaning of rows already stored.
     */
    @DatabaseField(columnName = COLUMN_PRESCRIPTION_FILTER, dataType = DataType.ENUM_INTEGER)
    private PrescriptionFilter prescriptionFilter;
    /**
     * Stored by ordinal like prescriptionFilter. The ResultMode constant order must stay fixed
     * once rows exist.
     */
    @DatabaseField(columnName = COLUMN_RESULT_MODE, dataType = DataType.ENUM_INTEGER)
    private ResultMode resultMode;
    @DatabaseField(columnName = COLUMN_APPOINTMENT_DOCUMENT_TYPE_IDS)
    private String appointmentDocumentTypeIds;
    /**
     * Boxed Boolean, so this is three-valued: true, false or null. Callers must handle null before
     * unboxing.
     */
    @DatabaseField(columnName = COLUMN_QRCODE_PATIENT_LBRTR)
    private Boolean qrcodePatientLbrtr;
    @DatabaseField(columnName = COLUMN_IPE_BARCODE_LABORATORY_CONTENT)
    private String ipeBarcodeLaboratoryContent;
    @DatabaseField(columnName = COLUMN_APPOINTMENT_CONTROL)
    private int appointmentControl;
    /**
     * Stored by ordinal. The order NO, PHONE, WEB, PHONE_WEB must not change once rows exist.
     */
    @DatabaseField(columnName = COLUMN_PATIENT_CREATE, dataType = DataType.ENUM_INTEGER)
    private PatientCreate patientCreate;

    @DatabaseField(columnName = COLUMN_AVALUN_LABPAD_DATA_PATIENT)
    private boolean avalunLabpadDataPatient;
    @DatabaseField(columnName = COLUMN_AVALUN_LABPAD_VERSION)
    private String avalunLabpadVersion;
    @DatabaseField(columnName = COLUMN_AVALUN_LABPAD_EVOLUTION_VERSION)
    private String avalunLabpadEvolutionVersion;

    @DatabaseField(columnName = COLUMN_QRCODE_LABORATORY_CONTENT)
    private String qrcodeLaboratoryContent;

    /**
     * Same '#'-separated format as appointmentDocumentTypeIds. It is parsed by getCovidLoincList.
     */
    @DatabaseField(columnName = COLUMN_COVID_LOINCS)
    private String covidLoincs;

    /**
     * No dataType is given, so ORMLite's default for enums applies and the constant name is
     * stored. Renaming an Arianext constant breaks reading existing rows; reordering does not.
     */
    @DatabaseField(columnName = COLUMN_WELNOLIN)
    private Arianext welnolin;

    /**
     * ORMLite builds rows through this no-argument constructor, so it must stay public.
     */
    public ThuitParamsBeans()
    {
        super();
    }

    /**
     * Retourne la hauteur maxi de l'image de l'ordonnance
     * @return la hauteur maxi de l'image de l'ordonnance
     */
    public int getPrescriptionHeight()
    {
        return this.prescriptionHeight;
    }

    /**
     * Modifie la hauteur maxi de l'image de l'ordonnance
     * @param pPrescriptionHeight la hauteur maxi de l'image de l'ordonnance
     */
    public void setPrescriptionHeight(final int pPrescriptionHeight)
    {
        this.prescriptionHeight = pPrescriptionHeight;
    }

    /**
     * Retourne la largeur maxi de l'image de l'ordonnance
     * @return la largeur maxi de l'image de l'ordonnance
     */
    public int getPrescriptionWidth()
    {
        return this.prescriptionWidth;
    }

    /**
     * Modifie la largeur maxi de l'image de l'ordonnance
     * @param pPrescriptionWidth la largeur maxi de l'image de l'ordonnance
     */
    public void setPrescriptionWidth(final int pPrescriptionWidth)
    {
        this.prescriptionWidth = pPrescriptionWidth;
    }

    /**
     * Retourne le poids maxi de l'image de l'ordonnance
     * @return le poids maxi de l'image de l'ordonnance
     */
    public int getPrescriptionWeightMax()
    {
        return this.prescriptionWeightMax;
    }

    /**
     * Modifie le poids maxi de l'image de l'ordonnance
     * @param pPrescriptionWeightMax le poids maxi de l'image de l'ordonnance
     */
    public void setPrescriptionWeightMax(final int pPrescriptionWeightMax)
    {
        this.prescriptionWeightMax = pPrescriptionWeightMax;
    }

    /**
     * Retourne le filtre à appliquer à l'image de l'ordonnance
     * @return le filtre à appliquer à l'image de l'ordonnance
     */
    public PrescriptionFilter getPrescriptionFilter()
    {
        return this.prescriptionFilter;
    }

    /**
     * Modifie le filtre à appliquer à l'image de l'ordonnance
     * @param pPrescriptionFilter le filtre à appliquer à l'image de l'ordonnance
     */
    public void setPrescriptionFilter(final PrescriptionFilter pPrescriptionFilter)
    {
        this.prescriptionFilter = pPrescriptionFilter;
    }

    /**
     * Retourne le mode d'affichage des résultats
     * @return le mode d'affichage des résultats
     */
    public ResultMode getResultMode()
    {
        return this.resultMode;
    }

    /**
     * Modifie le mode d'affichage des résultats
     * @param pResultMode le mode d'affichage des résultats
     */
    public void setResultMode(final ResultMode pResultMode)
    {
        this.resultMode = pResultMode;
    }

    /**
     * Retourne true si le compte rendu de l'analyse doit être affiché, faux sinon
     * @return true si le compte rendu de l'analyse doit être affiché, faux sinon
     */
    public boolean isAnalysisResultActive()
    {
        // Derived from resultMode, not read from a column of its own. Any value other than
        // NO_RESULT counts as active, including a null resultMode.
        return this.resultMode != ResultMode.NO_RESULT;
    }

    /**
     * Retourne la liste des identifiants des types de documents à afficher dans l'agenda (chaque identifiant est séparé par un #)
     * @return la liste des identifiants des types de documents à afficher dans l'agenda
     */
    public String getAppointmentDocumentTypeIds()
    {
        return this.appointmentDocumentTypeIds;
    }

    /**
     * Retourne la liste des identifiants des types de documents à afficher dans l'agenda
     * @return la liste des identifiants des types de documents à afficher dans l'agenda
     */
    public List<String> getAppointmentDocumentTypeIdList()
    {
        // Splits the raw '#'-separated string into a list. For example "12#34#56" gives ["12",
        // "34", "56"].
        final List<String> result;

        if (this.appointmentDocumentTypeIds == null)
        {
            // A null field gives an immutable empty list rather than null, so callers can iterate
            // without a null check.
            result = Collections.emptyList();
        }
        else
        {
            // String.split drops trailing empty parts, so "12#34#" gives ["12", "34"]. An empty
            // string gives one empty element, not an empty list. The result is fixed-size: add or
            // remove throws.
            result = Arrays.asList(this.appointmentDocumentTypeIds.split("#"));
        }

        return result;
    }

    /**
     * Modifie la liste des identifiants des types de documents à afficher dans l'agenda (chaque identifiant est séparé par un #)
     * @param pAppointmentDocumentTypeIds la liste des identifiants des types de documents à afficher dans l'agenda (chaque identifiant est séparé par un #)
     */
    public void setAppointmentDocumentTypeIds(final String pAppointmentDocumentTypeIds)
    {
        this.appointmentDocumentTypeIds = pAppointmentDocumentTypeIds;
    }

    /**
     * Retourne true, faux ou null si le QRcode doit contenir le Nom / Prénom de naissance / Date de naissance du patient
     * @return true, faux ou null si le QRcode doit contenir le Nom / Prénom de naissance / Date de naissance du patient
     */
    public Boolean getQrcodePatientLbrtr()
    {
        return this.qrcodePatientLbrtr;
    }

    /**
     * Modifie true, faux ou null si le QRcode doit contenir le Nom / Prénom de naissance / Date de naissance du patient
     * @param pQrcodePatientLbrtr true, faux ou null si le QRcode doit contenir le Nom / Prénom de naissance / Date de naissance du patient
     */
    public void setQrcodePatientLbrtr(final Boolean pQrcodePatientLbrtr)
    {
        this.qrcodePatientLbrtr = pQrcodePatientLbrtr;
    }

    /**
     * Retourne le IPE BARCODE content format du laboratoire
     * @return le IPE BARCODE content format du laboratoire
     */
    public String getIpeBarcodeLaboratoryContent()
    {
        return this.ipeBarcodeLaboratoryContent;
    }

    /**
     * Modifie le IPE BARCODE content format du laboratoire
     * @param pIpeBarcodeLaboratoryContent le IPE BARCODE content format du laboratoire à modifier
     */
    public void setIpeBarcodeLaboratoryContent(final String pIpeBarcodeLaboratoryContent)
    {
        this.ipeBarcodeLaboratoryContent = pIpeBarcodeLaboratoryContent;
    }

    /**
     * Retourne le contrôle de l'agenda en cours
     * @return le contrôle de l'agenda en cours
     */
    public int getAppointmentControl()
    {
        return this.appointmentControl;
    }

    /**
     * Modifie le contrôle de l'agenda en cours
     * @param pAppointmentControl le contrôle de l'agenda en cours à modifier
     */
    public void setAppointmentControl(final int pAppointmentControl)
    {
        this.appointmentControl = pAppointmentControl;
    }

    /**
     * Retourne la possibilité de création de patient
     * @return la possibilité de création de patient
     */
    public PatientCreate getPatientCreate()
    {
        return this.patientCreate;
    }

    /**
     * Modifie la possibilité de création de patient
     * @param pPatientCreate la possibilité de création de patient à modifier
     */
    public void setPatientCreate(final PatientCreate pPatientCreate)
    {
        this.patientCreate = pPatientCreate;
    }

    public boolean isAvalunLabpadDataPatient()
    {
        return avalunLabpadDataPatient;
    }

    public void setAvalunLabpadDataPatient(final boolean pAvalunLabpadDataPatient)
    {
        this.avalunLabpadDataPatient = pAvalunLabpadDataPatient;
    }

    public String getAvalunLabpadVersion()
    {
        return avalunLabpadVersion;
    }

    public void setAvalunLabpadVersion(final String pAvalunLabpadVersion)
    {
        this.avalunLabpadVersion = pAvalunLabpadVersion;
    }

    public String getAvalunLabpadEvolutionVersion()
    {
        return avalunLabpadEvolutionVersion;
    }

    public void setAvalunLabpadEvolutionVersion(final String pAvalunLabpadEvolutionVersion)
    {
        this.avalunLabpadEvolutionVersion = pAvalunLabpadEvolutionVersion;
    }

    public String getQrcodeLaboratoryContent()
    {
        return qrcodeLaboratoryContent;
    }

    public void setQrcodeLaboratoryContent(final String pQrcodeLaboratoryContent)
    {
        this.qrcodeLaboratoryContent = pQrcodeLaboratoryContent;
    }

    /**
     * Retourne la liste des LOINCS utilisés pour le covid
     * @return la liste des LOINCS utilisés pour le covid
     */
    public String getCovidLoincs()
    {
        return this.covidLoincs;
    }

    /**
     * Modifie la liste des LOINCS utilisés pour le covid
     * @param pCovidLoincs la liste des LOINCS utilisés pour le covid à modifier
     */
    public void setCovidLoincs(final String pCovidLoincs)
    {
        this.covidLoincs = pCovidLoincs;
    }

    /**
     * Retourne la liste des LOINCS utilisés pour le covid
     * @return la liste des LOINCS utilisés pour le covid
     */
    public List<String> getCovidLoincList()
    {
        // Same parsing as getAppointmentDocumentTypeIdList. For example "A#B" gives ["A", "B"],
        // null gives an immutable empty list, and the result cannot be resized.
        final List<String> lResult;

        if (this.covidLoincs == null)
        {
            lResult = Collections.emptyList();
        }
        else
        {
            // Trailing '#' separators are ignored by split. Repeated or inner empty entries are
            // kept as empty strings.
            lResult = Arrays.asList(this.covidLoincs.split("#"));
        }

        return lResult;
    }
    
    public Arianext getWelnolin()
    {
        return welnolin;
    }
    
    public void setWelnolin(final Arianext pWelnolin)
    {
        this.welnolin = pWelnolin;
    }

    /**
     * Lists the stored fields only. analysisResultActive is left out because it is computed from
     * resultMode.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("ThuitParamsBeans{");
        sb.append("prescriptionHeight=").append(this.prescriptionHeight);
        sb.append(", prescriptionWidth=").append(this.prescriptionWidth);
        sb.append(", prescriptionWeightMax=").append(this.prescriptionWeightMax);
        sb.append(", prescriptionFilter=").append(this.prescriptionFilter);
        sb.append(", resultMode=").append(this.resultMode);
        sb.append(", appointmentDocumentTypeIds='").append(this.appointmentDocumentTypeIds).append('\'');
        sb.append(", qrcodePatientLbrtr=").append(this.qrcodePatientLbrtr);
        sb.append(", ipeBarcodeLaboratoryContent='").append(this.ipeBarcodeLaboratoryContent).append('\'');
        sb.append(", appointmentControl=").append(this.appointmentControl);
        sb.append(", patientCreate=").append(this.patientCreate);
        sb.append(", avalunLabpadDataPatient=").append(this.avalunLabpadDataPatient);
        sb.append(", avalunLabpadVersion='").append(this.avalunLabpadVersion).append('\'');
        sb.append(", avalunLabpadEvolutionVersion='").append(this.avalunLabpadEvolutionVersion).append('\'');
        sb.append(", qrcodeLaboratoryContent='").append(this.qrcodeLaboratoryContent).append('\'');
        sb.append(", covidLoincs='").append(this.covidLoincs).append('\'');
        sb.append(", welnolin=").append(this.welnolin);
        sb.append('}');

        return sb.toString();
    }

    /**
     * Persisted by ordinal through ENUM_INTEGER. New constants must go at the end so existing rows
     * keep their meaning.
     */
    public static enum ResultMode
    {
        /**
         * Aucun résultat n'a besoin d'être affiché
         */
        NO_RESULT,

        /**
         * Le résultat de l'analyse doit être affichée au patient une fois celle-ci disponible
         */
        RESULT_BY_PATIENT,

        /**
         * Le résultat de l'analyse doit être affichée au prélèveur une fois celle-ci disponible
         */
        RESULT_BY_SAMPLER,

        /**
         * Le résultat de l'analyse doit être affichée au service d'infirmiers une fois celle-ci disponible
         */
        RESULT_BY_NURSING;
    }

    /**
     * Persisted by ordinal. Append new filters after BLACK_WHITE only.
     */
    public static enum PrescriptionFilter
    {
        /**
         * Niveau de gris
         */
        GREYSCALE,

        /**
         * Noir et blanc
         */
        BLACK_WHITE;
    }


    /**
     * Persisted by ordinal. Append new values after PHONE_WEB only.
     */
    public enum PatientCreate
    {
        NO,
        PHONE,
        WEB,
        PHONE_WEB
    }

    /**
     * Persisted by name. Constant names must stay unchanged once rows exist.
     */
    public enum Arianext{
        NO,
        YES,
        YES_PJ;
    }
}
