package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;

/**
 * <b>AnalysisBeans.java :</b>
 * <p>
 * The Bean Analysis, correspond à la table 'analysis' en base mobile.
 * <p/>
 */
@DatabaseTable(tableName = AnalysisBeans.TABLE_NAME)
public class
        AnalysisBeans extends AbstractBeans implements Cloneable
{
    /**
     * Nom de la table associ√©e en base.
     */
    public static final String TABLE_NAME = "analysis";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_ORDER = "order";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_COMMENT = "comment";
    /**
     * Nom de la colonne
     */
    public static final String COLUMN_RDV_ASSIGN_ID = "rdvAssignId";



    /**
     * PK de l'analyse.
     */
    @JsonProperty("analysisId")
    @DatabaseField
    private String analysisPK;
    /**
     * Num√©ro d'ordre.
     */
    @DatabaseField(columnName = COLUMN_ORDER)
    private int order;

    /**
     * Relation entre l'analyse et l'ordonnance.
     */
    @JsonIgnore
    @DatabaseField(canBeNull = false, foreign = true)
    @SuppressWarnings("FieldCanBeLocal")
    private AppointmentBeans appointment;
    /**
     * Analyse de biologie.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    private BiologyAnalysisBeans analysis;
    /**
     * commentaire
     */
    @DatabaseField(columnName = COLUMN_COMMENT)
    private String comment;
    /**
     * Rdv Id c√¥t√© serveur.
     */
    @DatabaseField(columnName = COLUMN_RDV_ASSIGN_ID)
    private Long rdvAssignId;


    /**
     * @return la pk de l'analyse.
     */
    public String getAnalysisPK()
    {
        // Sent and read in JSON under the name "analysisId".
        return analysisPK;
    }

    /**
     * @param pAnalysisPK La clef primaire de l'analyse.
     */
    public void setAnalysisPK(String pAnalysisPK)
    {
        analysisPK = pAnalysisPK;
    }

    /**
     * @return le num√©ro d'ordre.
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * @param pOrder L'order du l'analyse.
     */
    public void setOrder(int pOrder)
    {
        order = pOrder;
    }

    /**
     * @return l'analyse en question.
     */
    public BiologyAnalysisBeans getAnalysis()
    {
        // Ignored in JSON. After a load, only the id of this analysis is filled unless it is
        // refreshed.
        return analysis;
    }

    /**
     * @param pAnalysis L'analyse en question.
     */
    public void setAnalysis(BiologyAnalysisBeans pAnalysis)
    {
        analysis = pAnalysis;
    }

    /**
     * @return the appointment
     */
    public AppointmentBeans getAppointment()
    {
        // Ignored in JSON. Without foreignAutoRefresh, ORMLite fills only the id of this
        // appointment when the row is loaded.
        return appointment;
    }

    /**
     * @param pAppointment the appointment to set
     */
    public void setAppointment(AppointmentBeans pAppointment)
    {
        appointment = pAppointment;
    }

    /**
     * Getter
     *
     * @return the comment en question
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * Setter
     * @param pComment le commentaire
     */
    public void setComment(String pComment)
    {
        comment = pComment;
    }

    /**
     * @return the rdvAssignId
     */
    public Long getRdvAssignId()
    {
        return rdvAssignId;
    }

    /**
     * @param rdvAssignId the rdvAssignId to set
     */
    public void setRdvAssignId(Long rdvAssignId)
    {
        this.rdvAssignId = rdvAssignId;
    }

    /**
     * Clone d'objet (sans commentaire ni ordonnance).
     *
     * @return l'objet clonÔøΩ.
     */
    @Override
    public Object clone()
    {
        // Builds a new instance and copies fields one by one instead of calling super.clone(). The
        // comment and the appointment stay null. Because the appointment column is declared
        // non-null, set an appointment on the clone before saving it.
        AnalysisBeans lClone = new AnalysisBeans();

        // dateO is the only inherited field copied. Any other field from AbstractBeans keeps the
        // value a new instance gets.
        lClone.setDateO(dateO);
        lClone.setAnalysisPK(analysisPK);
        lClone.setOrder(order);
        // The same BiologyAnalysisBeans object is shared, not copied, so changes to it show in
        // both the original and the clone.
        lClone.setAnalysis(analysis);
        lClone.setRdvAssignId(rdvAssignId);

        return lClone;
    }

    @Override
    public String toString()
    {
        // Leaves out the appointment, so printing an analysis does not print its whole
        // appointment. The analysis field is printed through its own toString.
        return "AnalysisBeans{" +
                "analysisPK='" + analysisPK + '\'' +
                ", order=" + order +
                ", analysis=" + analysis +
                ", comment='" + comment + '\'' +
                ", rdvAssignId=" + rdvAssignId +
                '}';
    }
}
