package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Bean representant un pays.
 */
@DatabaseTable(tableName = LandBeans.TABLE_NAME)
public class LandBeans extends AbstractBeans {

    /**
     * Nom de la table en base de donnees.
     */
    public static final String TABLE_NAME         = "land";

    /**
     * Column names used by the annotations below. Renaming one renames the database column, so
     * rows stored under the old name are no longer mapped.
     */
    public static final String COLUMN_NAME         = "name";
    public static final String COLUMN_UPPERNAME    = "upperName";
    public static final String COLUMN_MNEMONIC     = "mnemonic";
    public static final String COLUMN_EURO         = "euro";
    public static final String COLUMN_DEFAULT_VALUE = "defaultValue";

    @DatabaseField(columnName=COLUMN_NAME)
    private String name;
    @DatabaseField(columnName=COLUMN_UPPERNAME)
    private String upperName;
    @DatabaseField(columnName=COLUMN_MNEMONIC)
    private String mnemonic;
    /**
     * Primitive boolean, so a row with no value reads as false, never null.
     */
    @DatabaseField(columnName=COLUMN_EURO)
    private boolean euro;
    @DatabaseField(columnName=COLUMN_DEFAULT_VALUE)
    private Long defaultValue;


    /**
     * A no-arg constructor lets ORMLite and Jackson create instances before filling the fields.
     */
    public LandBeans() {
        super();
    }
    /**
     * Renvoie le nom du pays
     */
    public String getName() {
        return name;
    }
    /**
     * Enregistre le nom du pays
     */
    public void setName(String pName) {
        // upperName is not updated here. Callers must set it separately through setUpperName when
        // the name changes.
        name = pName;
    }
    /**
     * Renvoie le nom du pays en majuscule
     */
    public String getUpperName() {
        return upperName;
    }
    /**
     * Enregistre le nom du pays en majuscule
     */
    public void setUpperName(String pUpperName) {
        upperName = pUpperName;
    }
    /**
     * Renvoie le mnemonique du pays
     */
    public String getMnemonic() {
        return mnemonic;
    }
    /**
     * Enregistre le mnemonique du pays
     */
    public void setMnemonic(String pMnemonic) {
        mnemonic = pMnemonic;
    }
    /**
     * Renvoie true si le pays est dans la zone euro, sinon false
     */
    public boolean isEuro() {
        return euro;
    }
    /**
     * Enregistre si le pays est dans la zone euro ou pas
     */
    public void setEuro(boolean pEuro) {
        euro = pEuro;
    }
    /**
     * Renvoie l'identifiant du pays qui sera present par defaut dans l'ihm
     */
    public Long getDefaultValue() {
        return defaultValue;
    }
    /**
     * Enregistre l'identifiant du pays qui sera present par defaut dans l'ihm
     */
    public void setDefaultValue(Long pDefaultValue) {
        defaultValue = pDefaultValue;
    }

    @Override
    public String toString() {
        return "LandBeans{" +
                "name='" + name + '\'' +
                ", upperName='" + upperName + '\'' +
                ", mnemonic='" + mnemonic + '\'' +
                ", euro=" + euro +
                ", defaultValue=" + defaultValue +
                '}';
    }

}
