package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Le Contener Bean.
 */
@DatabaseTable(tableName = ContenerBeans.TABLE_NAME)
public class ContenerBeans extends AbstractBeans
{
    /**
     * Nom de la table associÃ©e en base.
     */
    public static final String TABLE_NAME = "contener";
    /**
     * Le type de contenant
     */
    public static final String COLUMN_TYPE_ID  = "typeId";
    /**
     * La finess
     */
    public static final String COLUMN_FINESS   = "finess";
    /**
     * Le code de contenant.
     */
    public static final String COLUMN_CODE     = "code";

    /**
     * Le code de contenant.
     */
    @DatabaseField(columnName = COLUMN_CODE)
    private String        code;
    /**
     * Type du contenant.
     */
    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private Long        typeId;
    /**
     * Finess du contenant.
     */
    @DatabaseField(columnName = COLUMN_FINESS)
    private String        finess;

    /**
     * Getter du code.
     *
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
     * @return the finess
     */
    public String getFiness()
    {
        // Stored as text in its own column. No format is checked here.
        return this.finess;
    }

    /**
     * Setter of finess.
     * @param pFiness le Finess
     */
    public void setFiness(String pFiness)
    {
        finess = pFiness;
    }

    /**
     * @return The contener type.
     */
    public Long getTypeId()
    {
        // A Long, so it can be null. With no JsonProperty, the JSON name "typeId" matches the
        // column name.
        return typeId;
    }

    /**
     * Setter of type.
     * @param pTypeId The type.
     */
    public void setTypeId(Long pTypeId)
    {
        typeId = pTypeId;
    }

    @Override
    public String toString()
    {
        // Prints code, finess and typeId only.
        return "ContenerBeans{" +
                "code='" + code + '\'' +
                ", finess='" + finess + '\'' +
                ", typeId=" + typeId +
                '}';
    }




}
