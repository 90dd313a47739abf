package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Maps the "vehicle" table with three nullable text columns. With no constructor declared, the
 * implicit no-argument one is what ORMLite instantiates.
 */
@DatabaseTable(tableName = VehicleBeans.TABLE_NAME)
public class VehicleBeans extends AbstractBeans {
    /**
     * Nom de la table dans la base de données local.
     */
    public static final String TABLE_NAME = "vehicle";

    /**
     * Le nom de la colonne du code.
     */
    public static final String COLUMN_CODE = "code";

    /**
     * Le nom de la colonne du nom.
     */
    public static final String COLUMN_NAME = "name";

    /**
     * Le nom de la colonne de l'immatriculation.
     */
    public static final String COLUMN_REGISTRATION = "registration";

    @DatabaseField(columnName = COLUMN_CODE)
    private String code;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_REGISTRATION)
    private String registration;

    public String getCode() {
        return code;
    }

    public void setCode(String pCode) {
        this.code = pCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        this.name = pName;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String pRegistration) {
        this.registration = pRegistration;
    }

    @Override
    public String toString() {
        // Lists only the three vehicle columns; the inherited identifiers are not shown.
        return "Vehiclebeans{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", registration='" + registration + '\'' +
                '}';
    }
}
