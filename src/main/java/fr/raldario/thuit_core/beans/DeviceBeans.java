package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * <b>DeviceBeans.java :</b>
 * <p>
 * The Bean Device, correspond au table device en base.
 * <p/>
 */
@DatabaseTable(tableName = DeviceBeans.TABLE_NAME)
public class DeviceBeans extends AbstractBeans
{

    /**
     * Nom de la table associé en base.
     */
    public static final String TABLE_NAME = "device";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_VERSION = "version";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_TYPE = "type";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_SERIAL_NUMBER = "serialNumber";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_MODEL = "model";
    /**
     * Le type de lecteur.
     */
    @DatabaseField(columnName = COLUMN_TYPE)
    private Long type;
    /**
     * Version du device.
     */
    @DatabaseField(columnName = COLUMN_VERSION)
    private String version;
    /**
     * Le numéro de serie du lecteur.
     */
    @DatabaseField(columnName = COLUMN_SERIAL_NUMBER)
    private String serialNumber;
    /**
     * Le model du lecteur.
     */
    @DatabaseField(columnName = COLUMN_MODEL)
    private String model;

    /**
     * @return the type
     */
    public Long getType()
    {
        // A Long, so it can be null when no type was given. The JSON name matches the column name
        // "type".
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(Long type)
    {
        this.type = type;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber()
    {
        // Stored as text in the serialNumber column. No uniqueness is declared on it here.
        return serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the version
     */
    public String getVersion()
    {
        // Stored as text, so versions are not compared as numbers here.
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * @return the model
     */
    public String getModel()
    {
        return model;
    }

    /**
     * @param pModel the model to set
     */
    public void setModel(String pModel)
    {
        model = pModel;
    }

    @Override
    public String toString()
    {
        // Prints every column of this class. Fields inherited from AbstractBeans are left out.
        return "DeviceBeans{" +
                "type=" + type +
                ", serialNumber='" + serialNumber + '\'' +
                ", version='" + version + '\'' +
                ", model='" + model + '\'' +
                '}';
    }
}
