package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Médecin de ville, référent d'un patient ou d'un rendez-vous
 */
@DatabaseTable(tableName = CityDoctorBeans.TABLE_NAME)
public class CityDoctorBeans extends AbstractBeans {

    public static final String TABLE_NAME = "cityDoctor";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_FIRST_NAME = "firstName";
    public static final String COLUMN_ADELI = "adeli";

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;
    @DatabaseField(columnName = COLUMN_FIRST_NAME)
    private String firstName;
    /**
     * Numéro ADELI du médecin
     */
    @DatabaseField(columnName = COLUMN_ADELI)
    private String adeli;

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String pFirstName) {
        firstName = pFirstName;
    }

    public String getAdeli() {
        return adeli;
    }

    public void setAdeli(String pAdeli) {
        adeli = pAdeli;
    }
}
