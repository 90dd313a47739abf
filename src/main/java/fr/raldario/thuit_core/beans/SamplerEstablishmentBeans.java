/*
 * Maps one establishment period of a sampler both to the ORMLite table "samplerEstablishment" and
 * to JSON. Each row points back to its sampler through a foreign column that JSON skips, and it
 * carries an establishment id, two laboratory-care ids and an optional begin date and end date.
 * Both dates go through the project's DateTime serializer pair.
 */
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

/**
 * Établissement de prélèvement rattaché à un préleveur, sur une période
 */
@DatabaseTable(tableName = SamplerEstablishmentBeans.TABLE_NAME)
public class SamplerEstablishmentBeans extends AbstractBeans {

    public static final String TABLE_NAME = "samplerEstablishment";

    public static final String COLUMN_SAMPLER = "sampler";
    public static final String COLUMN_ESTABLISHMENT_SAMPLE_ID = "establishmentSampleId";
    public static final String COLUMN_LABORATORY_CARE_DEFAULT_ID = "laboratoryCareDefaultId";
    public static final String COLUMN_LABORATORY_CARE_MULTIPLE_ID = "laboratoryCareMultipleId";
    public static final String COLUMN_BEGIN_DATE = "beginDate";
    public static final String COLUMN_END_DATE = "endDate";

    /**
     * The sampler whose eager list holds this row. Kept out of JSON, as the sampler already lists
     * its establishments.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_SAMPLER, foreign = true)
    private SamplerBeans sampler;

    /**
     * Uses the same column name as PatientSamplerBeans.COLUMN_ESTABLISHMENT_SAMPLE_ID; the value
     * is a boxed Long, so it can be null.
     */
    @DatabaseField(columnName = COLUMN_ESTABLISHMENT_SAMPLE_ID)
    private Long establishmentSampleId;

    /**
     * A boxed Long that stays null when no default laboratory care is set.
     */
    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_DEFAULT_ID)
    private Long laboratoryCareDefaultId;

    /**
     * A boxed Long like the default id, which stays null when unset.
     */
    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_MULTIPLE_ID)
    private Long laboratoryCareMultipleId;

    /**
     * Start of the period; none means no lower bound.
     */
    @DatabaseField(columnName = COLUMN_BEGIN_DATE)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date beginDate;

    /**
     * End of the period, excluded; none means no upper bound.
     */
    @DatabaseField(columnName = COLUMN_END_DATE)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date endDate;

    /**
     * Stays null after a JSON read, since the field is ignored there; it is filled by an ORMLite
     * read, where only the sampler's id is set, or by setSampler.
     */
    public SamplerBeans getSampler() {
        return sampler;
    }

    /**
     * Set this before a row is saved, or ORMLite stores the sampler column as null and the row is
     * tied to no sampler.
     */
    public void setSampler(final SamplerBeans pSampler) {
        sampler = pSampler;
    }

    public Long getEstablishmentSampleId() {
        return establishmentSampleId;
    }

    public void setEstablishmentSampleId(final Long pEstablishmentSampleId) {
        establishmentSampleId = pEstablishmentSampleId;
    }

    public Long getLaboratoryCareDefaultId() {
        return laboratoryCareDefaultId;
    }

    public void setLaboratoryCareDefaultId(final Long pLaboratoryCareDefaultId) {
        laboratoryCareDefaultId = pLaboratoryCareDefaultId;
    }

    public Long getLaboratoryCareMultipleId() {
        return laboratoryCareMultipleId;
    }

    public void setLaboratoryCareMultipleId(final Long pLaboratoryCareMultipleId) {
        laboratoryCareMultipleId = pLaboratoryCareMultipleId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(final Date pBeginDate) {
        beginDate = pBeginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(final Date pEndDate) {
        endDate = pEndDate;
    }
}
