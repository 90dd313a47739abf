/*
 * Maps a row of the ORMLite table "sentence" that holds a catalog reference and belongs to exactly
 * one AppointmentBeans.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

@DatabaseTable(tableName = SentenceBeans.TABLE_NAME)
public class SentenceBeans extends AbstractBeans {

    public static final String TABLE_NAME = "sentence";
    static final String COLUMN_CATALOG_PK = "catalogPK";

    @JsonProperty("catalogId")
    @DatabaseField(columnName = COLUMN_CATALOG_PK)
    protected String catalogPK;

    @JsonIgnore
    @DatabaseField(canBeNull = false, foreign = true)
    private AppointmentBeans appointment;

    public String getCatalogPK() {
        return catalogPK;
    }

    public void setCatalogPK(String pCatalogPK) {
        this.catalogPK = pCatalogPK;
    }

    public AppointmentBeans getAppointment() {
        return appointment;
    }

    public void setAppointment(AppointmentBeans pAppointment) {
        this.appointment = pAppointment;
    }

    @Override
    public String toString() {
        // Prints only the appointment's id, not the whole appointment, and prints null when no
        // appointment is set.
        return "SentenceBeans{" +
                "catalogPK=" + catalogPK +
                ", appointment='" + (appointment != null ? appointment.getId() : "null") + '\'' +
                '}';
    }
}
