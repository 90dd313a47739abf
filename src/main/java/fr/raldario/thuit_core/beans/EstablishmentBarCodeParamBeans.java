package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/** Bean énumérant quel code barre doit être scanné pendant le questionnaire
 * 
 * 
 */
@DatabaseTable(tableName= EstablishmentBarCodeParamBeans.TABLE_NAME)
public class EstablishmentBarCodeParamBeans extends AbstractBeans {

    public static final String TABLE_NAME = "establishmentBarCodeParam";

    /**
     * Despite the constant's name, it maps the barCodeParamId column.
     */
    public static final String COLUMN_APPOINTMENT_PK = "barCodeParamId";
    public static final String COLUMN_STATUS_PK = "statusId";

    /**
     * These are boxed Long constants far outside the -128..127 cache. Compare them with equals,
     * because == tests identity and is false for an equal value that was boxed separately.
     */
    public static final Long BARCODE_MANDATORY = -70125L;
    public static final Long BARCODE_MANDATORY_SKIP = -70126L;
    public static final Long BARCODE_NONE = -70158L;

    @DatabaseField(columnName = EstablishmentBarCodeParamBeans.COLUMN_APPOINTMENT_PK)
    private Long barCodeParamId;

    @DatabaseField(columnName = EstablishmentBarCodeParamBeans.COLUMN_STATUS_PK)
    private Long statusId;

    /**
     * canBeNull = false means a sample must be set before the row is created, or the insert fails.
     * foreignAutoRefresh loads that sample whenever a row is read.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private EstablishmentSampleBeans establishmentSample;

    /** Retourner l'id du paramètre de code barre
     *
     * @return id du paramètre de code barre
     */
    public Long getBarCodeParamId() {
        return barCodeParamId;
    }

    /** Attribuer l'id du paramètre de code barre
     *
     * @param pBarCodeParamId id du paramètre de code barre
     */
    public void setBarCodeParamId( final Long pBarCodeParamId ) {
        barCodeParamId = pBarCodeParamId;
    }

    /** Retourner Status du code barre
     *
     * @return Status du code barre
     */
    public Long getStatusId() {
        return statusId;
    }

    /** Attribuer Status du code barre
     *
     * @param pStatusId Status du code barre
     */
    public void setStatusId( final Long pStatusId ) {
        statusId = pStatusId;
    }

    /** Retourner l'établissement de prélèvement
     *
     * @return établissement de prélèvement
     */
    public EstablishmentSampleBeans getEstablishmentSample() {
        return establishmentSample;
    }

    /** Attribuer l'établissement de prélèvement
     *
     * @param pEstablishmentSample l'établissement de prélèvement
     */
    public void setEstablishmentSample(final EstablishmentSampleBeans pEstablishmentSample) {
        establishmentSample = pEstablishmentSample;
    }

    @Override
    public String toString() {
        // The sample is not printed. Its toString prints this list, so including it here would
        // recurse without end.
        return "EstablishmentBarCodeParamBeans{" +
                "barCodeParamId=" + barCodeParamId +
                ", statusId=" + statusId +
                '}';
    }
}
