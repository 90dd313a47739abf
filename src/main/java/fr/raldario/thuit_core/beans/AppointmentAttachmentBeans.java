package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.FactBeans;

import java.io.Serializable;

/**
 * <b>AppointmentAttachmentBeans.java :</b>
 * <p>
 * The Bean AppointmentAttachment, correspond au table appointmentAttachment en base. Ce bean c'est aussi la table 'appointmentAttachment'
 * en base mobile.
 * <p/>
 */
@DatabaseTable(tableName = AppointmentAttachmentBeans.TABLE_NAME)
public class AppointmentAttachmentBeans implements Serializable
{

    /**
     * Nom de la table associ√©e en base.
     */
    public static final String TABLE_NAME = "appointmentAttachment";
    /**
     * ID !
     */
    public static final String COLUMN_ID = "id";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_FACT = "fact";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_APPOINTMENT = "appointment";
    /**
     * Id en base.
     */
    @JsonIgnore
    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    protected int id;
    /**
     * Le flux relatif à la pièce jointe.
     */
    @DatabaseField(columnName = COLUMN_FACT, foreign = true, canBeNull = false, foreignAutoRefresh = true)
    private FactBeans fact;
    /**
     * Relation entre la pièce jointe et l'ordonnance.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_APPOINTMENT, foreign = true, canBeNull = false)
    private AppointmentBeans appointment;

    /**
     * Getter
     *
     * @return l'id en base
     */
    public int getId()
    {
        // A generated id, so it stays 0 until the row is inserted. It is ignored in JSON. This
        // class does not extend AbstractBeans, unlike the other beans here.
        return id;
    }

    /**
     * Setter
     *
     * @param pId l'id en base
     */
    public void setId(int pId)
    {
        id = pId;
    }

    /**
     * Getter
     *
     * @return l'entit√©e appar√©ente.
     */
    public AppointmentBeans getAppointment()
    {
        // Ignored in JSON and non-null in the database, so set it before saving.
        return appointment;
    }

    /**
     * Setter
     *
     * @param pAppointment l'ordonnance
     */
    public void setAppointment(AppointmentBeans pAppointment)
    {
        appointment = pAppointment;
    }

    /**
     * Getter
     *
     * @return le flux relative √† la pi√®ce jointe.
     */
    public FactBeans getFact()
    {
        // Declared with foreignAutoRefresh, so the whole fact is loaded with the attachment. The
        // column is non-null.
        return fact;
    }

    /**
     * Setter
     *
     * @param pFact le flux relatif à la pièce jointe
     */
    public void setFact(FactBeans pFact)
    {
        fact = pFact;
    }

    @Override
    public String toString()
    {
        // Includes the appointment, so its whole toString is printed as well.
        return "AppointmentAttachmentBeans{" + "id=" + id + ", appointment=" + appointment + ", fact=" + fact + '}';
    }

}
