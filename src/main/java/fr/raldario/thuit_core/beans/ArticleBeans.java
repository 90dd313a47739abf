package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.EnclosureBeans;

/**
 * L'Article Bean.
 */
@DatabaseTable(tableName = ArticleBeans.TABLE_NAME)
public class ArticleBeans extends AbstractBeans
{
    /**
     * Nom de la table associ√©e en base.
     */
    public static final String TABLE_NAME = "article";
    /**
     * Le libellé en base.
     */
    public static final String COLUMN_LABEL = "label";
    /**
     * Maj .
     */
    public static final String COLUMN_UPPER_LABEL = "upperLabel";
    /**
     * Le code de l'agrément
     */
    public static final String COLUMN_CODE = "code";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_QUANTITY_MAX = "quantityMax";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_ENCLOSURE = "enclosure";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_FAMILY_PK = "familyPK";

    /**
     * Libellé .
     */
    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    /**
     * Libellé .
     */
    @DatabaseField(columnName = COLUMN_UPPER_LABEL)
    private String upperLabel;

    /**
     * La code de l'agrément si existe.
     */
    @DatabaseField(columnName = COLUMN_CODE)
    private String code;

    /**
     * Le quantité maximum d´unité.
     */
    @DatabaseField(columnName = COLUMN_QUANTITY_MAX)
    private Integer quantityMax;

    /**
     * PK de la famille de cette article.
     */
    @JsonProperty("familyId")
    @DatabaseField(columnName = COLUMN_FAMILY_PK)
    private String familyPK;

    /**
     * Contenance en terme de volume.
     */
    @DatabaseField(columnName = COLUMN_ENCLOSURE, foreign = true, foreignAutoRefresh = true)
    private EnclosureBeans enclosure;

    /**
     * Constructeur.
     */
    public ArticleBeans()
    {


    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @param pLabel the label to set
     */
    public void setLabel(String pLabel)
    {
        // Does not update upperLabel. The two columns are set separately and the caller must keep
        // them in step.
        label = pLabel;
    }

    /**
     * @return the upperLabel
     */
    public String getUpperLabel()
    {
        return upperLabel;
    }

    /**
     * @param pUpperLabel the upperLabel to set
     */
    public void setUpperLabel(String pUpperLabel)
    {
        // Stored in its own column. Nothing here derives it from label.
        upperLabel = pUpperLabel;
    }

    /**
     * @return the code
     */
    public String getCode()
    {
        return code;
    }

    /**
     * @param pCode the code to set
     */
    public void setCode(String pCode)
    {
        code = pCode;
    }

    /**
     * @return the quantityMax
     */
    public Integer getQuantityMax()
    {
        // An Integer rather than an int, so null stands for no stored maximum.
        return quantityMax;
    }

    /**
     * @param pQuantityMax the quantityMax to set
     */
    public void setQuantityMax(Integer pQuantityMax)
    {
        quantityMax = pQuantityMax;
    }

    /**
     * @return the familyPK
     */
    public String getFamilyPK()
    {
        // Sent and read in JSON as "familyId".
        return familyPK;
    }

    /**
     * @param pFamilyPK A PK de familly of this article.
     */
    public void setFamilyPK(String pFamilyPK)
    {
        familyPK = pFamilyPK;
    }

    /**
     * @return The enclosure of this article.
     */
    public EnclosureBeans getEnclosure()
    {
        // Declared with foreignAutoRefresh, so the whole enclosure is loaded with the article. It
        // may be null, since the column allows null.
        return enclosure;
    }

    /**
     * Setter of enclosure.
     * @param pEnclosure The enclosure of this article.
     */
    public void setEnclosure(EnclosureBeans pEnclosure)
    {
        enclosure = pEnclosure;
    }

    @Override
    public String toString()
    {
        // Includes the enclosure through its own toString.
        return "ArticleBeans{" +
                "label='" + label + '\'' +
                ", upperLabel='" + upperLabel + '\'' +
                ", code='" + code + '\'' +
                ", quantityMax=" + quantityMax +
                ", familyPK=" + familyPK +
                ", enclosure=" + enclosure +
                '}';
    }
}
