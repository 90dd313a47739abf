/*
 * ORMLite and Jackson mapping of one biology analysis. It holds descriptive text columns, a price,
 * numeric ids for title, subtitle and grouping, a foreign color code, and two child collections of
 * tube and control links. Each persisted field names its column through a COLUMN_ constant, and
 * several column names differ from their field names (titleId is stored as titlePK), so queries
 * must use the constants. ORMLite fills tubeList and controlList eagerly when the row is read. The
 * child rows point back through their own biologyAnalysis field, which Jackson skips, so
 * serialising an analysis does not cycle.
 */
package fr.raldario.slc_med_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.ColorBeans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The annotation uses the TABLE_NAME constant, so query code and the mapping share one name.
 */
@DatabaseTable(tableName = BiologyAnalysisBeans.TABLE_NAME)
public class BiologyAnalysisBeans extends AbstractBeans {

    public static final String TABLE_NAME = "biologyAnalysis";

    /**
     * These are column names for building queries. ORMLite where-clauses take column names, not
     * field names.
     */
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_CHAPTER = "chapter";
    public static final String COLUMN_COLLECTED_VOLUME = "collectedVolume";
    public static final String COLUMN_SENT_VOLUME = "sentVolume";
    @Deprecated
    public static final String COLUMN_PAID_ANALYSIS = "paidAnalysisPk";
    public static final String COLUMN_SENT_SAMPLE_NATURE = "sentSampleNature";
    public static final String COLUMN_STORAGE_TEMPERATURE = "storageTemperature";
    public static final String COLUMN_TECHNICAL_DELAY = "technicalDelay";
    public static final String COLUMN_COLLECTED_MODALITY = "collectedModality";
    public static final String COLUMN_USE_COUNT = "useCount";
    /**
     * The name ends in _id because colorCodedTube is a foreign field, which ORMLite stores as the
     * referenced row's id.
     */
    public static final String COLUMN_COLOR_CODED_TUBE = "colorCodedTube_id";
    public static final String COLUMN_LABORATORY_PK = "laboratoryPK";
    public static final String COLUMN_PREPARATION_COMMENT = "preparationComment";
    public static final String COLUMN_SYNONYMOUS = "synonymous";
    public static final String COLUMN_TITLE_PK = "titlePK";
    public static final String COLUMN_SUBTITLE_PK = "subTitlePK";
    public static final String COLUMN_RESULT_DELAY = "resultDelay";
    public static final String COLUMN_PRE_ANALYTIC_ALERT = "preAnalyticAlert";
    public static final String COLUMN_GROUPING_PK = "groupingPK";
    public static final String COLUMN_VALUE_CHOICE = "valueChoice";
    public static final String COLUMN_DOCUMENTARY_URL = "documentaryUrl";
    public static final String COLUMN_PLATFORM = "platform";
    public static final String COLUMN_SUBCONTRACTED_ANALYSIS_PK = "subcontractedAnalysisPK";
    public static final String COLUMN_REFUND_PK = "refundPK";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_LOINC_CODE = "loincCode";

    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;
    @DatabaseField(columnName = COLUMN_CODE)
    private String code;
    @DatabaseField(columnName = COLUMN_CHAPTER)
    private String chapter;
    /**
     * The JSON name is laboratoryPk while the column is laboratoryPK; the two spellings differ
     * only in case.
     */
    @JsonProperty("laboratoryPk")
    @DatabaseField(columnName = COLUMN_LABORATORY_PK)
    private String laboratoryPK;
    @DatabaseField(columnName = COLUMN_PREPARATION_COMMENT)
    private String preparationComment;
    @DatabaseField(columnName = COLUMN_COLLECTED_VOLUME)
    private String collectedVolume;
    @DatabaseField(columnName = COLUMN_SENT_VOLUME)
    private String sentVolume;
    @DatabaseField(columnName = COLUMN_SENT_SAMPLE_NATURE)
    private String sentSampleNature;
    @DatabaseField(columnName = COLUMN_SYNONYMOUS)
    private String synonymous;
    @DatabaseField(columnName = COLUMN_STORAGE_TEMPERATURE)
    private String storageTemperature;
    @DatabaseField(columnName = COLUMN_TECHNICAL_DELAY)
    private String technicalDelay;
    @DatabaseField(columnName = COLUMN_COLLECTED_MODALITY)
    private String collectedModality;
    /**
     * Here and in the next field, the JSON names end in Id while the column names end in PK, so
     * JSON clients and SQL use different names for the same value.
     */
    @JsonProperty("refundId")
    @DatabaseField(columnName = COLUMN_REFUND_PK)
    private String refundPK;
    @JsonProperty("subcontractedAnalysisId")
    @DatabaseField(columnName = COLUMN_SUBCONTRACTED_ANALYSIS_PK)
    private String subcontractedAnalysisPK;
    /**
     * Without foreignAutoRefresh, ORMLite fills only the id of this ColorBeans when the analysis
     * is loaded. Its other fields stay empty until it is refreshed through its own DAO.
     */
    @DatabaseField(foreign = true, columnName = COLUMN_COLOR_CODED_TUBE)
    private ColorBeans colorCodedTube;
    /**
     * The value is kept in the database but is never written to or read from JSON, so clients
     * cannot see or set it.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_USE_COUNT)
    private int useCount;

    /**
     * It is loaded eagerly with the analysis, from the BiologicalAnalysisTubeBeans rows whose
     * biologyAnalysis points here. The ArrayList start value gives a bean built in code an empty
     * list rather than null.
     */
    @ForeignCollectionField(eager = true)
    private Collection<BiologicalAnalysisTubeBeans> tubeList = new ArrayList<BiologicalAnalysisTubeBeans>();

    /**
     * BigDecimal keeps the amount's exact decimal digits, with no binary floating-point rounding.
     */
    @DatabaseField(columnName = COLUMN_PRICE)
    private BigDecimal price;

    @DatabaseField(columnName = COLUMN_RESULT_DELAY)
    private String resultDelay;

    /**
     * Only the number is kept, stored in column titlePK, not a foreign object; the same holds for
     * subTitleId and groupingId.
     */
    @DatabaseField(columnName = COLUMN_TITLE_PK)
    private Long titleId;

    @DatabaseField(columnName = COLUMN_SUBTITLE_PK)
    private Long subTitleId;

    @DatabaseField(columnName = COLUMN_PRE_ANALYTIC_ALERT)
    private String preAnalyticAlert;

    /**
     * This uses the same eager loading as tubeList, from BiologicalAnalysisControlBeans rows. Each
     * of those rows has a NOT NULL biologyAnalysis, so every control row points to one analysis.
     */
    @ForeignCollectionField(eager = true)
    private Collection<BiologicalAnalysisControlBeans> controlList = new ArrayList<BiologicalAnalysisControlBeans>();

    @DatabaseField(columnName = COLUMN_GROUPING_PK)
    private Long groupingId;

    @DatabaseField(columnName = COLUMN_VALUE_CHOICE)
    private String valueChoice;

    @DatabaseField(columnName = COLUMN_DOCUMENTARY_URL)
    private String documentaryUrl;

    @DatabaseField(columnName = COLUMN_PLATFORM)
    private String platform;

    @DatabaseField(columnName = COLUMN_LOINC_CODE)
    private String loincCode;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getLaboratoryPK() {
        return laboratoryPK;
    }

    public void setLaboratoryPK(String laboratoryPK) {
        this.laboratoryPK = laboratoryPK;
    }

    public String getPreparationComment() {
        return preparationComment;
    }

    public void setPreparationComment(String preparationComment) {
        this.preparationComment = preparationComment;
    }

    public String getCollectedVolume() {
        return collectedVolume;
    }

    public void setCollectedVolume(String collectedVolume) {
        this.collectedVolume = collectedVolume;
    }

    public String getSentVolume() {
        return sentVolume;
    }

    public void setSentVolume(String sentVolume) {
        this.sentVolume = sentVolume;
    }

    public String getSentSampleNature() {
        return sentSampleNature;
    }

    public void setSentSampleNature(String sentSampleNature) {
        this.sentSampleNature = sentSampleNature;
    }

    public String getSynonymous() {
        return synonymous;
    }

    public void setSynonymous(String synonymous) {
        this.synonymous = synonymous;
    }

    public String getStorageTemperature() {
        return storageTemperature;
    }

    public void setStorageTemperature(String storageTemperature) {
        this.storageTemperature = storageTemperature;
    }

    public String getTechnicalDelay() {
        return technicalDelay;
    }

    public void setTechnicalDelay(String technicalDelay) {
        this.technicalDelay = technicalDelay;
    }

    public String getCollectedModality() {
        return collectedModality;
    }

    public void setCollectedModality(String collectedModality) {
        this.collectedModality = collectedModality;
    }

    public String getRefundPK() {
        return refundPK;
    }

    /**
     * The value passed as paidAnalysisPK is stored in refundPK and its column.
     */
    public void setRefundPK(String paidAnalysisPK) {
        this.refundPK = paidAnalysisPK;
    }

    public String getSubcontractedAnalysisPK() {
        return subcontractedAnalysisPK;
    }

    public void setSubcontractedAnalysisPK(String subcontractedAnalysisPK) {
        this.subcontractedAnalysisPK = subcontractedAnalysisPK;
    }

    public ColorBeans getColorCodedTube() {
        return colorCodedTube;
    }

    /**
     * When the analysis is saved, ORMLite writes only this object's id into colorCodedTube_id.
     * With no foreignAutoCreate set, it does not create the color row.
     */
    public void setColorCodedTube(ColorBeans colorCodedTube) {
        this.colorCodedTube = colorCodedTube;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public String getResultDelay() {
        return resultDelay;
    }

    public void setResultDelay(String resultDelay) {
        this.resultDelay = resultDelay;
    }

    public Long getTitleId() {
        return titleId;
    }

    public void setTitleId(Long pTitleId) {
        this.titleId = pTitleId;
    }

    public Long getSubTitleId() {
        return subTitleId;
    }

    public void setSubTitleId(Long pSubTitleId) {
        this.subTitleId = pSubTitleId;
    }

    public String getPreAnalyticAlert() {
        return preAnalyticAlert;
    }

    public void setPreAnalyticAlert(String pPreAnalyticAlert) {
        this.preAnalyticAlert = pPreAnalyticAlert;
    }

    public Long getGroupingId() {
        return groupingId;
    }

    public void setGroupingId(Long pGroupingId) {
        this.groupingId = pGroupingId;
    }

    public String getValueChoice() {
        return valueChoice;
    }

    public void setValueChoice(String pValueChoice) {
        this.valueChoice = pValueChoice;
    }

    public String getDocumentaryUrl() {
        return documentaryUrl;
    }

    public void setDocumentaryUrl(String pDocumentaryUrl) {
        this.documentaryUrl = pDocumentaryUrl;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String pPlatform) {
        this.platform = pPlatform;
    }

    /**
     * After a query this is the collection ORMLite filled eagerly. For a bean built in code it is
     * the initial empty ArrayList unless a setter replaced it.
     */
    public Collection<BiologicalAnalysisTubeBeans> getTubeList() {
        return tubeList;
    }

    /**
     * Replacing the collection does not write any child rows. Saving the analysis does not
     * cascade, so each BiologicalAnalysisTubeBeans is stored through its own DAO with
     * biologyAnalysis set. Passing null makes getTubeList and toString see null.
     */
    public void setTubeList(Collection<BiologicalAnalysisTubeBeans> pTubeList) {
        this.tubeList = pTubeList;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal pPrice) {
        this.price = pPrice;
    }

    public Collection<BiologicalAnalysisControlBeans> getControlList() {
        return controlList;
    }

    /**
     * The same rule as setTubeList applies: control rows are saved separately, each with its
     * biologyAnalysis set to this analysis.
     */
    public void setControlList(Collection<BiologicalAnalysisControlBeans> controlList) {
        this.controlList = controlList;
    }

    public String getLoincCode() {
        return loincCode;
    }

    public void setLoincCode(String pLoincCode) {
        this.loincCode = pLoincCode;
    }

    @Override
    public String toString() {
        // Both child collections print through their elements' toString methods, which leave out
        // the back reference to this analysis, so printing does not recurse.
        return "BiologyAnalysisBeans{" +
                "label='" + label + '\'' +
                ", code='" + code + '\'' +
                ", chapter='" + chapter + '\'' +
                ", laboratoryPK='" + laboratoryPK + '\'' +
                ", preparationComment='" + preparationComment + '\'' +
                ", collectedVolume='" + collectedVolume + '\'' +
                ", sentVolume='" + sentVolume + '\'' +
                ", sentSampleNature='" + sentSampleNature + '\'' +
                ", synonymous='" + synonymous + '\'' +
                ", storageTemperature='" + storageTemperature + '\'' +
                ", technicalDelay='" + technicalDelay + '\'' +
                ", collectedModality='" + collectedModality + '\'' +
                ", refundPK='" + refundPK + '\'' +
                ", subcontractedAnalysisPK='" + subcontractedAnalysisPK + '\'' +
                ", colorCodedTube=" + colorCodedTube +
                ", useCount=" + useCount +
                ", resultDelay='" + resultDelay + '\'' +
                ", titleId=" + titleId +
                ", subTitleId=" + subTitleId +
                ", preAnalyticAlert='" + preAnalyticAlert + '\'' +
                ", groupingId=" + groupingId +
                ", valueChoice='" + valueChoice + '\'' +
                ", documentaryUrl='" + documentaryUrl + '\'' +
                ", platform='" + platform + '\'' +
                ", tubeList=" + tubeList +
                ", price=" + price +
                ", controlList=" + controlList +
                '}';
    }
}
