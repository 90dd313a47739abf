package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/** Bean de résultat de dmdiv
 *
 */
@DatabaseTable(tableName= DmdivResultBeans.TABLE_NAME)
public class DmdivResultBeans extends AbstractBeans {

    /** Nom de la table */
    public static final String TABLE_NAME = "dmdivResult";

    /** Nom de la colonne analysisId */
    public static final String COLUMN_ANALYSIS_ID = "analysisId";

    /** Nom de la colonne resultType1 */
    public static final String COLUMN_RESULT_TYPE1 = "resultType1";

    /** Nom de la colonne dmdivId */
    public static final String COLUMN_DMDIV_ID = "dmdivId";

    /** Nom de la colonne dmdivAnalysisCode */
    public static final String COLUMN_DMDIV_ANALYSIS_CODE = "dmdivAnalysisCode";

    /** Nom de la colonne dmdivAnalysisSecondaryCode */
    public static final String COLUMN_DMDIV_ANALYSIS_CODE_SECONDARY_CODE = "dmdivAnalysisSecondaryCode";

    /** Nom de la colonne resultDate */
    public static final String COLUMN_RESULT_DATE = "resultDate";

    /** Nom de la colonne resultValue1 */
    public static final String COLUMN_RESULT_VALUE_1 = "resultValue1";

    /** Nom de la colonne resultValue2 */
    public static final String COLUMN_RESULT_VALUE_2 = "resultValue2";

    /** Nom de la colonne resultValue3 */
    public static final String COLUMN_RESULT_VALUE_3 = "resultValue3";

    /** Nom de la colonne serialNumber */
    public static final String COLUMN_SERIAL_NUMBER = "serialNumber";

    /** Nom de la colonne batchNumber */
    public static final String COLUMN_BATCH_NUMBER = "batchNumber";

    /** Nom de la colonne version */
    public static final String COLUMN_VERSION = "version";

    /** Nom de la colonne appointmentOid */
    public static final String COLUMN_APPOINTMENT_OID = "appointmentOid";


    /** id du DMDIV */
    @DatabaseField(columnName = COLUMN_DMDIV_ID)
    private Long dmdivId;

    /** code analyse DMDIV */
    @DatabaseField(columnName = COLUMN_DMDIV_ANALYSIS_CODE)
    private String dmdivAnalysisCode;

    /** code secondaire d'analyse DMDIV */
    @DatabaseField(columnName = COLUMN_DMDIV_ANALYSIS_CODE_SECONDARY_CODE)
    private String dmdivAnalysisSecondaryCode;

    /** date du resultat */
    @DatabaseField(columnName = COLUMN_RESULT_DATE)
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    private Date resultDate;

    /** valeur 1 du resultat */
    @DatabaseField(columnName = COLUMN_RESULT_VALUE_1)
    private String resultValue1;

    /** valeur 2 du resultat */
    @DatabaseField(columnName = COLUMN_RESULT_VALUE_2)
    private String resultValue2;

    /** valeur 3 du resultat */
    @DatabaseField(columnName = COLUMN_RESULT_VALUE_3)
    private String resultValue3;

    /** numéro de série */
    @DatabaseField(columnName = COLUMN_SERIAL_NUMBER)
    private String serialNumber;

    /** numéro de lot */
    @DatabaseField(columnName = COLUMN_BATCH_NUMBER)
    private String batchNumber;

    /** Numéro de version */
    @DatabaseField(columnName = COLUMN_VERSION)
    private String version;

    /** Id du rendez-vous */
    @DatabaseField(columnName = COLUMN_APPOINTMENT_OID)
    private String appointmentOid;

    /** type 1 du résultat */
    @DatabaseField(columnName = COLUMN_RESULT_TYPE1)
    private Integer resultType1;

    /**
     * This column has no JSON annotation, so it travels under its field name in both the table and
     * JSON.
     */
    @DatabaseField(columnName = COLUMN_ANALYSIS_ID)
    private Long analysisId;

    /** Rendez-vous */
    @JsonIgnore
    @DatabaseField(foreign = true)
    private AppointmentBeans appointment;

    /** Retourner le rendez-vous de la mesure
     *
     * @return Rendez-vous de la mesure
     */
    public AppointmentBeans getAppointment() {
        // The field is left out of JSON by @JsonIgnore. It has no foreignAutoRefresh, so after a
        // query ORMLite fills in only the appointment's id, and its other fields stay unset until
        // the appointment is refreshed.
        return appointment;
    }

    /** Attribuer le rendez-vous de la mesure
     *
     * @param pAppointment Rendez-vous de la mesure
     */
    public void setAppointment(final AppointmentBeans pAppointment) {
        // Only the appointment's id is written to this row's foreign column. Saving this bean does
        // not save the appointment.
        appointment = pAppointment;
    }

    /** Retourner l'id du DMDIV
     *
     * @return id du DMDIV
     */
    public Long getDmdivId() {
        return dmdivId;
    }

    /** Attribuer l'id du DMDIV
     *
     * @param pDmdivId Id du DMDIV
     */
    public void setDmdivId(final Long pDmdivId) {
        dmdivId = pDmdivId;
    }

    /** Retourner le code analyse DMDIV
     *
     * @return code analyse DMDIV
     */
    public String getDmdivAnalysisCode() {
        return dmdivAnalysisCode;
    }

    /** Attribuer le code analyse DMDIV
     *
     * @param pDmdivAnalysisCode code analyse DMDIV
     */
    public void setDmdivAnalysisCode(final String pDmdivAnalysisCode) {
        dmdivAnalysisCode = pDmdivAnalysisCode;
    }

    /** Retourner la date du resultat
     *
     * @return date du resultat
     */
    public Date getResultDate() {
        // JSON reads and writes this date through DateTimeSerializer and DateTimeDeserializer,
        // while the column uses ORMLite's default date handling. The same Date instance is
        // returned, so a caller that changes it also changes this bean.
        return resultDate;
    }

    /** Attribuer la date du resultat
     *
     * @param pResultDate date du resultat
     */
    public void setResultDate(final Date pResultDate) {
        // The given Date is kept as is, not copied.
        resultDate = pResultDate;
    }

    /** Retourner la valeur 1 du resultat
     *
     * @return valeur 1 du resultat
     */
    public String getResultValue1() {
        // The three result values are stored and returned as text. No parsing or unit handling
        // happens here.
        return resultValue1;
    }

    /** Attribuer la valeur 1 du resultat
     *
     * @param pResultValue1 valeur 1 du resultat
     */
    public void setResultValue1(final String pResultValue1) {
        resultValue1 = pResultValue1;
    }

    /** Retourner la valeur 2 du resultat
     *
     * @return valeur 2 du resultat
     */
    public String getResultValue2() {
        return resultValue2;
    }

    /** Attribuer la valeur 2 du resultat
     *
     * @param pResultValue2 valeur 2 du resultat
     */
    public void setResultValue2(final String pResultValue2) {
        resultValue2 = pResultValue2;
    }

    /** Retourner la valeur 3 du resultat
     *
     * @return valeur 3 du resultat
     */
    public String getResultValue3() {
        return resultValue3;
    }

    /** Attribuer la valeur 3 du resultat
     *
     * @param pResultValue3 valeur 3 du resultat
     */
    public void setResultValue3(final String pResultValue3) {
        resultValue3 = pResultValue3;
    }

    /** Retourner le numéro de série
     *
     * @return numéro de série
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /** Attribuer le numéro de série
     *
     * @param pSerialNumber numéro de série
     */
    public void setSerialNumber(final String pSerialNumber) {
        serialNumber = pSerialNumber;
    }

    /** Retourner le numéro de lot
     *
     * @return numéro de lot
     */
    public String getBatchNumber() {
        return batchNumber;
    }

    /** Attribuer le numéro de lot
     *
     * @param pBatchNumber numéro de lot
     */
    public void setBatchNumber(final String pBatchNumber) {
        batchNumber = pBatchNumber;
    }

    /** Retourner le numéro de version
     *
     * @return numéro de version
     */
    public String getVersion() {
        return version;
    }

    /** Attribuer le numéro de version
     *
     * @param pVersion numéro de version
     */
    public void setVersion(final String pVersion) {
        version = pVersion;
    }

    /** Retourner le code secondaire de l'analyse DMDIV
     *
     * @return code secondaire de l'analyse DMDIV
     */
    public String getDmdivAnalysisSecondaryCode() {
        return dmdivAnalysisSecondaryCode;
    }

    /** Attribuer le code secondaire de l'analyse DMDIV
     *
     * @param pDmdivAnalysisSecondaryCode code secondaire de l'analyse DMDIV
     */
    public void setDmdivAnalysisSecondaryCode(final String pDmdivAnalysisSecondaryCode) {
        dmdivAnalysisSecondaryCode = pDmdivAnalysisSecondaryCode;
    }

    /**
     * This is a text identifier kept separately from the foreign appointment link. Nothing in this
     * class keeps the two in step, so setting one does not change the other.
     */
    public String getAppointmentOid() {
        return appointmentOid;
    }

    public void setAppointmentOid(String pAppointmentOid) {
        appointmentOid = pAppointmentOid;
    }

    /**
     * This is null when no type was stored. Callers must not unbox it without checking.
     */
    public Integer getResultType1() {
        return resultType1;
    }

    public void setResultType1(Integer pResultType1) {
        resultType1 = pResultType1;
    }

    public Long getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(Long pAnalysisId) {
        analysisId = pAnalysisId;
    }

    /**
     * The linked appointment is not printed. Only plain column values and appointmentOid appear.
     */
    @Override
    public String toString() {
        return "DmdivResultBeans" +
                "{" +
                ", dmdivId=" + dmdivId +
                ", dmdivAnalysisCode='" + dmdivAnalysisCode + '\'' +
                ", resultDate=" + resultDate +
                ", resultValue1='" + resultValue1 + '\'' +
                ", resultValue2='" + resultValue2 + '\'' +
                ", resultValue3='" + resultValue3 + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", batchNumber='" + batchNumber + '\'' +
                ", version='" + version + '\'' +
                ", dmdivAnalysisSecondaryCode='" + dmdivAnalysisSecondaryCode + '\'' +
                ", appointmentOid='" + appointmentOid + '\'' +
                ", resultType1=" + resultType1 +
                ", analysisId=" + analysisId +
                '}';
    }
}
