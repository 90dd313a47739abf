/*
 * Maps a patient–sampler link to the ORMLite table "patientSampler" through two foreign references
 * and an establishment id. For a foreign field ORMLite stores only the referenced bean's id, so a
 * row read back gives patient and sampler objects whose other fields stay empty until they are
 * refreshed.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;

/**
 * Lien entre un patient et un préleveur, pour un établissement de prélèvement
 */
@DatabaseTable(tableName = PatientSamplerBeans.TABLE_NAME)
public class PatientSamplerBeans extends AbstractBeans {

    public static final String TABLE_NAME = "patientSampler";

    public static final String COLUMN_PATIENT = "patient";
    public static final String COLUMN_SAMPLER = "sampler";
    public static final String COLUMN_ESTABLISHMENT_SAMPLE_ID = "establishmentSampleId";

    /**
     * Sent in full by the server; only the local id is stored here.
     */
    @DatabaseField(columnName = COLUMN_PATIENT, foreign = true)
    private PatientBeans patient;

    /**
     * Like patient, this is foreign: the column holds only the sampler's id.
     */
    @DatabaseField(columnName = COLUMN_SAMPLER, foreign = true)
    private SamplerBeans sampler;

    /**
     * This is a boxed Long, so an unknown establishment stays null rather than 0.
     */
    @DatabaseField(columnName = COLUMN_ESTABLISHMENT_SAMPLE_ID)
    private Long establishmentSampleId;

    /**
     * Unless it is refreshed, this may return a bean that holds only its id.
     */
    public PatientBeans getPatient() {
        return patient;
    }

    public void setPatient(final PatientBeans pPatient) {
        patient = pPatient;
    }

    public SamplerBeans getSampler() {
        return sampler;
    }

    public void setSampler(final SamplerBeans pSampler) {
        sampler = pSampler;
    }

    public Long getEstablishmentSampleId() {
        return establishmentSampleId;
    }

    public void setEstablishmentSampleId(final Long pEstablishmentSampleId) {
        establishmentSampleId = pEstablishmentSampleId;
    }
}
