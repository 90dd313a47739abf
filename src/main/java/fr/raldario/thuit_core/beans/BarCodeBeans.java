package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * <b>BarCodeBeans.java :</b>
 * <p>
 * The Bean BarCode, correspond au table barcode en base.
 * <p/>
 */
@DatabaseTable(tableName = BarCodeBeans.TABLE_NAME)
public class BarCodeBeans extends AbstractBeans
{

    /**
     * Nom de la table associé en base.
     */
    public static final String TABLE_NAME = "barcode";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_TYPE_PK = "typePK";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_NUMBER = "number";
    /**
     * PK du type du code barre.
     */
    @JsonProperty("typeId")
    @DatabaseField(columnName = COLUMN_TYPE_PK)
    private String typePK;
    /**
     * Le numéro de code barre.
     */
    @DatabaseField(columnName = COLUMN_NUMBER)
    private String number;
    /**
     * La relation ou ce code barre appartient.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, canBeNull = false)
    @SuppressWarnings("FieldCanBeLocal")
    private AppointmentBeans appointment;

    /**
     * @return the typePK
     */
    public String getTypePK()
    {
        // Sent and read in JSON as "typeId", while the column is named "typePK".
        return typePK;
    }

    /**
     * @param pTypePK the typePK to set
     */
    public void setTypePK(String pTypePK)
    {
        typePK = pTypePK;
    }

    /**
     * @return the number
     */
    public String getNumber()
    {
        return number;
    }

    /**
     * @param pNumber the number to set
     */
    public void setNumber(String pNumber)
    {
        number = pNumber;
    }

    /**
     * @return the appointment
     */
    public AppointmentBeans getAppointment()
    {
        // Ignored in JSON and non-null in the database. A barcode read from JSON needs this set
        // before it can be saved.
        return appointment;
    }

    /**
     * @param pAppointment the appointment to set
     */
    public void setAppointment(AppointmentBeans pAppointment)
    {
        appointment = pAppointment;
    }

    @Override
    public String toString()
    {
        // Leaves out the appointment, so printing a barcode does not print the appointment.
        return "BarCodeBeans{" +
                "typePK=" + typePK +
                ", number='" + number + '\'' +
                '}';
    }

}
