/*
 * Maps a sampler onto the ORMLite table "sampler" and onto JSON through Jackson, adding sampler
 * settings to the fields inherited from UserBeans. Most reference fields are stored in a column
 * ending in "PK" but are named with "Id" in JSON, so the same value has two names. The
 * SamplerEstablishmentBeans children are loaded together with the sampler as an eager foreign
 * collection. Copies go through clone, which calls a private copy constructor that copies each
 * field declared here and passes the inherited ones to the superclass.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.UserBeans;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = SamplerBeans.TABLE_NAME)
public class SamplerBeans extends UserBeans {

    /**
     * Column names are public constants so query code can name them. Changing a constant's value
     * changes the column that ORMLite reads and writes for that field.
     */
    public static final String TABLE_NAME = "sampler";
    public static final String COLUMN_BARCODE_LABEL_MANAGEMENT_TYPE_PK = "barcodeLabelManagementTypePK";
    public static final String COLUMN_BARCODE_QUANTITY = "barcodeQuantity";
    public static final String COLUMN_BARCODE_STOCK_MINI = "barcodeStockMini";
    public static final String COLUMN_LABORATORY_DEPOSIT_PK = "laboratoryDepositPK";

    public static final String COLUMN_AVERAGE_SAMPLING = "averageSampling";
    public static final String COLUMN_ESTABLISHMENT_SAMPLER_PK = "establishmentSamplerPK";
    public static final String COLUMN_COLLECTOR_PK = "collectorPK";
    public static final String COLUMN_LABORATORY_PERFORMER_PK = "laboratoryPerformerPK";
    public static final String COLUMN_LIBERAL_PK = "liberalPK";
    public static final String COLUMN_PHONE_PRESCRIPTION_PK = "phonePrescriptionPK";
    public static final String COLUMN_PHONE_ANALYSIS_PK = "phoneAnalysisPK";
    public static final String COLUMN_PHONE_SAMPLE_PK = "phoneSamplePK";
    public static final String COLUMN_PHONE_SYNCHRONIZATION_TYPE_PK = "phoneSynchronizationTypePK";
    public static final String COLUMN_BLEEDING_DAYS_NUMBER = "bleedingDaysNumber";
    public static final String COLUMN_TRAVEL_SPEED_PK = "travelSpeedPK";
    public static final String COLUMN_LABORATORY_PK = "laboratoryPK";

    public static final String COLUMN_LABORATORY_CARE_MULTIPLE_PK = "laboratoryCareMultiplePK";
    public static final String COLUMN_LABORATORY_CARE_DEFAULT_PK = "laboratoryCareDefaultPK";
    /**
     * The column is multiPictsPK with an upper-case K, while the field and its accessors use
     * multiPictsPk; only this constant decides the column name.
     */
    public static final String COLUMN_MULTI_PICTURES_PK = "multiPictsPK";
    public static final String COLUMN_PATIENT_FILTER_CONTROL_PK = "patientFilterControlPK";
    public static final String COLUMN_PHONE_SYNCHRONIZATION_PK = "phoneSynchronizationPK";

    /**
     * A boxed Long outside the -128..127 cache range, so comparing it with another Long must use
     * equals. With ==, two separately boxed -70107 values are different objects and compare false.
     */
    public static final Long SAMPLER_FUNCTION_REMPLACEMENT = -70107L;

    @JsonProperty("barcodeLabelManagementTypeId")
    @DatabaseField(columnName = COLUMN_BARCODE_LABEL_MANAGEMENT_TYPE_PK)
    private String barcodeLabelManagementTypePK;

    @DatabaseField(columnName = COLUMN_BARCODE_QUANTITY)
    private Integer barcodeQuantity;

    @DatabaseField(columnName = COLUMN_BARCODE_STOCK_MINI)
    private Integer barcodeStockMini;

    @JsonProperty("laboratoryDepositId")
    @DatabaseField(columnName = COLUMN_LABORATORY_DEPOSIT_PK)
    private String laboratoryDepositPK;

    @DatabaseField(columnName = COLUMN_AVERAGE_SAMPLING)
    private Integer averageSampling;

    @JsonProperty("travelSpeedId")
    @DatabaseField(columnName = COLUMN_TRAVEL_SPEED_PK)
    private String travelSpeedPK;

    @JsonProperty("establishmentSamplerId")
    @DatabaseField(columnName = COLUMN_ESTABLISHMENT_SAMPLER_PK)
    private String establishmentSamplerPK;

    @JsonProperty("laboratoryPerformerId")
    @DatabaseField(columnName = COLUMN_LABORATORY_PERFORMER_PK)
    private String laboratoryPerformerPK;

    @JsonProperty("liberalId")
    @DatabaseField(columnName = COLUMN_LIBERAL_PK)
    private String liberalPK;

    @JsonProperty("phonePrescriptionId")
    @DatabaseField(columnName = COLUMN_PHONE_PRESCRIPTION_PK)
    private String phonePrescriptionPK;

    @JsonProperty("phoneAnalysisId")
    @DatabaseField(columnName = COLUMN_PHONE_ANALYSIS_PK)
    private String phoneAnalysisPK;

    /**
     * Unlike the other reference fields this one is a Long, so phoneSampleId must arrive as a
     * number, or as a numeric string Jackson can coerce; text such as "abc" fails to bind.
     */
    @JsonProperty("phoneSampleId")
    @DatabaseField(columnName = COLUMN_PHONE_SAMPLE_PK)
    private Long phoneSamplePK;

    @JsonProperty("phoneSynchronizationId")
    @DatabaseField(columnName = COLUMN_PHONE_SYNCHRONIZATION_PK)
    private String phoneSynchronizationPK;

    @JsonProperty("phoneSynchronizationTypeId")
    @DatabaseField(columnName = COLUMN_PHONE_SYNCHRONIZATION_TYPE_PK)
    private String phoneSynchronizationTypePK;

    @DatabaseField(columnName = COLUMN_BLEEDING_DAYS_NUMBER)
    private Integer bleedingDaysNumber;

    @JsonProperty("laboratoryCareMultipleId")
    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_MULTIPLE_PK)
    private String laboratoryCareMultiplePK;

    @JsonProperty("laboratoryCareDefaultId")
    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_DEFAULT_PK)
    private String laboratoryCareDefaultPK;

    @JsonProperty("collectorId")
    @DatabaseField(columnName = COLUMN_COLLECTOR_PK)
    private String collectorPK;

    /**
     * The JSON name is multiPictsId, although the getter getMultiPictsPk alone would give Jackson
     * the name multiPictsPk.
     */
    @JsonProperty("multiPictsId")
    @DatabaseField(columnName = COLUMN_MULTI_PICTURES_PK)
    private String multiPictsPk;

    @JsonProperty("patientFilterControlId")
    @DatabaseField(columnName = COLUMN_PATIENT_FILTER_CONTROL_PK)
    private String patientFilterControlPK;

    /**
     * eager = true makes ORMLite load the children in the same operation that reads the sampler.
     * orderColumnName sorts them by the serverPK column of the child table, so the collection
     * keeps that order when iterated.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "serverPK")
    private Collection<SamplerEstablishmentBeans> samplerEstablishmentList = new ArrayList<>();

    /**
     * Needed by ORMLite and Jackson, which build an empty instance and then fill its fields; all
     * sampler fields start null.
     */
    public SamplerBeans() {
    }

    /**
     * Private, so clone is its only caller. super(pSampler) must come first and copies the
     * inherited fields; the lines after it copy each field this class declares, through the
     * source's getters.
     */
    private SamplerBeans(SamplerBeans pSampler) {
        super(pSampler);
        this.barcodeLabelManagementTypePK = pSampler.getBarcodeLabelManagementTypePK();
        this.barcodeQuantity = pSampler.getBarcodeQuantity();
        this.barcodeStockMini = pSampler.getBarcodeStockMini();
        this.laboratoryDepositPK = pSampler.getLaboratoryDepositPK();
        this.averageSampling = pSampler.getAverageSampling();
        this.travelSpeedPK = pSampler.getTravelSpeedPK();
        this.establishmentSamplerPK = pSampler.getEstablishmentSamplerPK();
        this.laboratoryPerformerPK = pSampler.getLaboratoryPerformerPK();
        this.liberalPK = pSampler.getLiberalPK();
        this.phonePrescriptionPK = pSampler.getPhonePrescriptionPK();
        this.phoneAnalysisPK = pSampler.getPhoneAnalysisPK();
        this.phoneSamplePK = pSampler.getPhoneSamplePK();
        this.phoneSynchronizationPK = pSampler.getPhoneSynchronizationPK();
        this.phoneSynchronizationTypePK = pSampler.getPhoneSynchronizationTypePK();
        this.bleedingDaysNumber = pSampler.getBleedingDaysNumber();
        this.laboratoryCareMultiplePK = pSampler.getLaboratoryCareMultiplePK();
        this.laboratoryCareDefaultPK = pSampler.getLaboratoryCareDefaultPK();
        this.collectorPK = pSampler.getCollectorPK();
        this.multiPictsPk = pSampler.getMultiPictsPk();
        this.patientFilterControlPK = pSampler.getPatientFilterControlPK();
        // Only the reference is copied, so the clone and its source share one collection. Adding
        // or removing an establishment through either bean shows in both.
        this.samplerEstablishmentList = pSampler.getSamplerEstablishmentList();
    }

    /**
     * Passes the key to the UserBeans constructor; every sampler field stays null and the
     * establishment list stays empty.
     */
    public SamplerBeans(String aStringPk) {
        super(aStringPk);
    }

    public String getBarcodeLabelManagementTypePK() {
        return barcodeLabelManagementTypePK;
    }

    public void setBarcodeLabelManagementTypePK(String barcodeLabelManagementTypePK) {
        this.barcodeLabelManagementTypePK = barcodeLabelManagementTypePK;
    }

    public Integer getBarcodeQuantity() {
        return barcodeQuantity;
    }

    public void setBarcodeQuantity(Integer barcodeQuantity) {
        this.barcodeQuantity = barcodeQuantity;
    }

    public Integer getBarcodeStockMini() {
        return barcodeStockMini;
    }

    public void setBarcodeStockMini(Integer barcodeStockMini) {
        this.barcodeStockMini = barcodeStockMini;
    }

    public String getLaboratoryDepositPK() {
        return laboratoryDepositPK;
    }

    public void setLaboratoryDepositPK(String laboratoryDepositPK) {
        this.laboratoryDepositPK = laboratoryDepositPK;
    }

    public Integer getAverageSampling() {
        return averageSampling;
    }

    public void setAverageSampling(Integer averageSampling) {
        this.averageSampling = averageSampling;
    }

    public String getTravelSpeedPK() {
        return travelSpeedPK;
    }

    public void setTravelSpeedPK(String travelSpeedPK) {
        this.travelSpeedPK = travelSpeedPK;
    }

    public String getEstablishmentSamplerPK() {
        return establishmentSamplerPK;
    }

    public void setEstablishmentSamplerPK(String pEstablishmentSamplerPK) {
        this.establishmentSamplerPK = pEstablishmentSamplerPK;
    }

    public String getLaboratoryPerformerPK() {
        return laboratoryPerformerPK;
    }

    public void setLaboratoryPerformerPK(String laboratoryPerformerPK) {
        this.laboratoryPerformerPK = laboratoryPerformerPK;
    }

    public String getLiberalPK() {
        return liberalPK;
    }

    public void setLiberalPK(String liberalPK) {
        this.liberalPK = liberalPK;
    }

    public String getPhonePrescriptionPK() {
        return phonePrescriptionPK;
    }

    public void setPhonePrescriptionPK(String phonePrescriptionPK) {
        this.phonePrescriptionPK = phonePrescriptionPK;
    }

    public String getPhoneAnalysisPK() {
        return phoneAnalysisPK;
    }

    public void setPhoneAnalysisPK(String phoneAnalysisPK) {
        this.phoneAnalysisPK = phoneAnalysisPK;
    }

    public Long getPhoneSamplePK() {
        return phoneSamplePK;
    }

    public void setPhoneSamplePK(Long phoneSamplePK) {
        this.phoneSamplePK = phoneSamplePK;
    }

    public String getPhoneSynchronizationPK() {
        return phoneSynchronizationPK;
    }

    public void setPhoneSynchronizationPK(String phoneSynchronizationPK) {
        this.phoneSynchronizationPK = phoneSynchronizationPK;
    }

    public String getPhoneSynchronizationTypePK() {
        return phoneSynchronizationTypePK;
    }

    public void setPhoneSynchronizationTypePK(String phoneSynchronizationTypePK) {
        this.phoneSynchronizationTypePK = phoneSynchronizationTypePK;
    }

    public Integer getBleedingDaysNumber() {
        return bleedingDaysNumber;
    }

    public void setBleedingDaysNumber(Integer bleedingDaysNumber) {
        this.bleedingDaysNumber = bleedingDaysNumber;
    }

    public String getLaboratoryCareMultiplePK() {
        return laboratoryCareMultiplePK;
    }

    public void setLaboratoryCareMultiplePK(String laboratoryCareMultiplePK) {
        this.laboratoryCareMultiplePK = laboratoryCareMultiplePK;
    }

    public String getLaboratoryCareDefaultPK() {
        return laboratoryCareDefaultPK;
    }

    public void setLaboratoryCareDefaultPK(String laboratoryCareDefaultPK) {
        this.laboratoryCareDefaultPK = laboratoryCareDefaultPK;
    }

    public String getCollectorPK() {
        return collectorPK;
    }

    public void setCollectorPK(String pCollectorPK) {
        this.collectorPK = pCollectorPK;
    }

    /**
     * The Pk spelling here must match setMultiPictsPk, so that Jackson pairs the two accessors
     * with the renamed field.
     */
    public String getMultiPictsPk() {
        return multiPictsPk;
    }

    public void setMultiPictsPk(String multiPictsPk) {
        this.multiPictsPk = multiPictsPk;
    }

    /**
     * Returns the live collection, not a copy, so callers can change the sampler's establishments
     * through it.
     */
    public Collection<SamplerEstablishmentBeans> getSamplerEstablishmentList() {
        return samplerEstablishmentList;
    }

    /**
     * Accepts null; toString then prints samplerEstablishmentList=null, and a clone made
     * afterwards carries the same null.
     */
    public void setSamplerEstablishmentList(Collection<SamplerEstablishmentBeans> samplerEstablishmentList) {
        this.samplerEstablishmentList = samplerEstablishmentList;
    }

    public String getPatientFilterControlPK() {
        return patientFilterControlPK;
    }

    public void setPatientFilterControlPK(String pPatientFilterControlPK) {
        this.patientFilterControlPK = pPatientFilterControlPK;
    }

    /**
     * Narrows the return type to SamplerBeans, so callers need no cast. It builds the copy through
     * the copy constructor instead of super.clone, so the shallow sharing of the establishment
     * list applies.
     */
    @Override
    public SamplerBeans clone() {
        return new SamplerBeans(this);
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes and numbers bare, so a null String shows as
        // 'null' and a null number as null. Each establishment appears through its own toString;
        // fields inherited from UserBeans are not printed.
        return "SamplerBeans{" +
                "barcodeLabelManagementTypePK='" + barcodeLabelManagementTypePK + '\'' +
                ", barcodeQuantity=" + barcodeQuantity +
                ", barcodeStockMini=" + barcodeStockMini +
                ", laboratoryDepositPK='" + laboratoryDepositPK + '\'' +
                ", averageSampling=" + averageSampling +
                ", travelSpeedPK='" + travelSpeedPK + '\'' +
                ", establishmentSamplerPK='" + establishmentSamplerPK + '\'' +
                ", laboratoryPerformerPK='" + laboratoryPerformerPK + '\'' +
                ", liberalPK='" + liberalPK + '\'' +
                ", phonePrescriptionPK='" + phonePrescriptionPK + '\'' +
                ", phoneAnalysisPK='" + phoneAnalysisPK + '\'' +
                ", phoneSamplePK=" + phoneSamplePK +
                ", phoneSynchronizationPK='" + phoneSynchronizationPK + '\'' +
                ", phoneSynchronizationTypePK='" + phoneSynchronizationTypePK + '\'' +
                ", bleedingDaysNumber=" + bleedingDaysNumber +
                ", laboratoryCareMultiplePK='" + laboratoryCareMultiplePK + '\'' +
                ", laboratoryCareDefaultPK='" + laboratoryCareDefaultPK + '\'' +
                ", collectorPK='" + collectorPK + '\'' +
                ", multiPictsPk='" + multiPictsPk + '\'' +
                ", patientFilterControlPK='" + patientFilterControlPK + '\'' +
                ", samplerEstablishmentList=" + samplerEstablishmentList +
                '}';
    }
}
