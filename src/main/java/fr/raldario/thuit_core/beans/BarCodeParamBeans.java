package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * <b>BarCodeParamBeans.java :</b>
 * <p>
 * The Bean BarCodeParam, correspond au table barCodeParam en base.
 * <p/>
 */
@DatabaseTable(tableName = BarCodeParamBeans.TABLE_NAME)
public class BarCodeParamBeans extends AbstractBeans
{

    /**
     * Nom de la table associé en base.
     */
    public static final String TABLE_NAME = "barCodeParam";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_CODE = "code";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_LABEL = "label";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_UPPERLABEL = "upperLabel";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_REGEX = "regEx";
    /**
     * Le code barre en question
     */
    @DatabaseField(columnName = COLUMN_CODE)
    private String code;
    /**
     * Le libéllé
     */
    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;
    /**
     * Le libéllé en haute majuscule.
     */
    @DatabaseField(columnName = COLUMN_UPPERLABEL)
    private String upperLabel;
    /**
     * L'expression régulière.
     */
    @DatabaseField(columnName = COLUMN_REGEX)
    private String regEx;

    /**
     * Constructeur.
     */
    public BarCodeParamBeans()
    {
    }

    /**
     * Si le code barre est obligatoire (non persisté).
     */
    @JsonIgnore
    private boolean mandatory = true;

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
        // Set separately from label. Nothing here derives one from the other.
        upperLabel = pUpperLabel;
    }

    /**
     * @return the regEx
     */
    public String getRegEx()
    {
        // Kept as a plain string. Nothing here compiles or checks the pattern.
        return regEx;
    }

    /**
     * @param pRegEx the regEx to set
     */
    public void setRegEx(String pRegEx)
    {
        regEx = pRegEx;
    }

    /**
     * Getter
     *
     * @return si c´est obligatoire ou non
     */
    public boolean getMandatory()
    {
        // Neither stored in the database nor sent in JSON. Every instance, including those loaded
        // or read from JSON, starts as true from the field initializer.
        return mandatory;
    }

    /**
     * Si c´est obligatoire ou non.
     */
    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    @Override
    public String toString()
    {
        // Leaves out mandatory, so two printed values can match even when that flag differs.
        return "BarCodeParamBeans{" + "code='" + code + '\'' + ", label='" + label + '\'' + ", upperLabel='" + upperLabel + '\'' + ", regEx='" +
                regEx + '\'' + '}';
    }
}
