package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * Beans correspondant à la table AnalysisResult du portail.
 *
 */
@DatabaseTable(tableName = AnalysisResultBeans.TABLE_NAME)
public class AnalysisResultBeans extends AbstractBeans
{
    /**
     * En-tête du résultat auquel appartient cette ligne.
     */
    @JsonIgnore
    @DatabaseField(canBeNull = false, foreign = true)
    private AnalysisResultHeaderBeans header;
    /**
     * Date de résultat.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_RESULT_DATE)
    private Date resultDate;
    /**
     * Nom du biologiste.
     */
    @DatabaseField(columnName = COLUMN_BIOLOGIST_NAME)
    private String biologistName;
    /**
     * Valeur du résultat.
     */
    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    /**
     * Libell√© de l'analyse
     */
    @DatabaseField(columnName = COLUMN_ANALYSIS_LABEL)
    private String analysisLabel;

    /**
     * Unité du résultat.
     */
    @DatabaseField(columnName = COLUMN_UNITY)
    private String unity;

    /**
     * Valeur normale du résultat.
     */
    @DatabaseField(columnName = COLUMN_NORMAL_VALUE)
    private String normalValue;

    /**
     * Statut du résultat.
     */
    @DatabaseField(columnName = COLUMN_STATUS_ID)
    @JsonProperty("statusId")
    private Long statusPK;

    /**
     * Code de l'analyse
     */
    @DatabaseField(columnName = COLUMN_ANALYSIS_CODE)
    private String analysisCode;

    /**
     * Nom de la table associ√©e en base du portail si existe.
     */
    public static final String TABLE_NAME = "analysisResult";
    /**
     * Code de l'analyse
     */
    public static final String COLUMN_ANALYSIS_CODE = "analysisCode";
    /**
     * Nom de la colonne relative √† la date de resultat.
     */
    public final static String COLUMN_RESULT_DATE = "resultDate";
    /**
     * Nom de la colonne relative au nom du laborentin.
     */
    public final static String COLUMN_BIOLOGIST_NAME = "biologistName";
    /**
     * Nom de la colonne relative à la valeur du résultat.
     */
    public final static String COLUMN_VALUE = "value";
    /**
     * Nom de la colonne relative √† une analyse.
     */
    public final static String COLUMN_ANALYSIS_LABEL = "analysisLabel";
    /**
     * Nom de la colonne de l'unité'.
     */
    public final static String COLUMN_UNITY = "unity";
    /**
     * Nom de la colonne de la valeur normale.
     */
    public final static String COLUMN_NORMAL_VALUE = "normalValue";
    /**
     * Nom de la colonne du statut.
     */
    public final static String COLUMN_STATUS_ID = "statusId";



    /**
     * Constructeur.
     */
    public AnalysisResultBeans()
    {

    }

    /**
     * Getter!
     * @return La Date du r√©sultat .
     */
    public Date getResultDate()
    {
        // Written and read in JSON with DateTimeSerializer and DateTimeDeserializer, so the date
        // format is set by those classes.
        return resultDate;
    }

    /**
     * Setter.
     * @param pResultDate la date du résultat
     */
    public void setResultDate(Date pResultDate)
    {
        resultDate = pResultDate;
    }

    /**
     * Getter!
     * @return Le nom du biologiste.
     */
    public String getBiologistName()
    {
        return biologistName;
    }

    /**
     * Setter
     * @param pBiologistName le nom du biologiste
     */
    public void setBiologistName(String pBiologistName)
    {
        biologistName = pBiologistName;
    }

    /**
     * Getter
     * @return La valeur du resultat.
     */
    public String getValue()
    {
        // Kept as text, so results that are not numbers are stored as they arrive. No parsing is
        // done here.
        return value;
    }

    /**
     * Setter
     * @param pValue la valeur du résultat
     */
    public void setValue(String pValue)
    {
        value = pValue;
    }

    /**
     * Getter
     * @return l'unité du resultat.
     */
    public String getUnity()
    {
        return unity;
    }

    /**
     * Setter
     * @param pUnity l'unité du résultat
     */
    public void setUnity(String pUnity)
    {
        unity = pUnity;
    }

    /**
     * Getter
     * @return La valeur normale du resultat.
     */
    public String getNormalValue()
    {
        // Also free text, so no range is checked against the value.
        return normalValue;
    }

    /**
     * Setter
     * @param pNormalValue la valeur normale du résultat
     */
    public void setNormalValue(String pNormalValue)
    {
        normalValue = pNormalValue;
    }

    /**
     * Getter
     * @return Le Sttaus  du resultat.
     */
    public Long getStatusPK()
    {
        // Uses the name "statusId" both in JSON and as the column name. It is a Long, so it can be
        // null when no status was given.
        return statusPK;
    }

    /**
     * Setter
     * @param pStatusPK le statut du résultat
     */
    public void setStatusPK(Long pStatusPK)
    {
        statusPK = pStatusPK;
    }

    /**
     * Getter
     * @return Le Code de l'analyse
     */
    public String getAnalysisCode()
    {
        // This is the code column. The label is kept in a separate column.
        return analysisCode;
    }

    /**
     * Setter
     * @param pAnalysisCode le code de l'analyse
     */
    public void setAnalysisCode(String pAnalysisCode)
    {
        analysisCode = pAnalysisCode;
    }

    /**
     * Getter
     * @return Le lib√©ll√© de l'analyse
     */
    public String getAnalysisLabel()
    {
        return analysisLabel;
    }

    /**
     * Setter
     * @param pAnalysisLabel le libellé de l'analyse
     */
    public void setAnalysisLabel(String pAnalysisLabel)
    {
        analysisLabel = pAnalysisLabel;
    }

    /**
     * Getter
     * @return L'en-tête du résultat.
     */
    public AnalysisResultHeaderBeans getHeader()
    {
        // Ignored in JSON, so a line read from JSON has no header until setHeader is called. The
        // header column is non-null, so the line cannot be saved before that. When the line is
        // loaded from the database, only the header's id is filled.
        return this.header;
    }

    /**
     * Setter
     * @param pHeader l'en-tête du résultat
     */
    public void setHeader(AnalysisResultHeaderBeans pHeader)
    {
        // Sets only this line's side of the link. The header's resultLines collection is not
        // updated here.
        this.header = pHeader;
    }
}
