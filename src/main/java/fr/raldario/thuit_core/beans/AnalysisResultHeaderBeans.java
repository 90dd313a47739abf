package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Beans correspondant à l'en-tête d'un résultat d'analyses.
 */
@DatabaseTable(tableName = AnalysisResultHeaderBeans.TABLE_NAME)
public class AnalysisResultHeaderBeans extends AbstractBeans
{

    /**
     * Identifiant SGL du résultat.
     */
    @DatabaseField(columnName = COLUMN_RESULT_SGL_PK)
    private String resultSglPk;
    /**
     * Statut de la lecture de resultat.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_READ)
    private boolean read;
    /**
     * Date de rÃ©sultat.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_RESULT_DATE)
    private Date resultDate;
    /**
     * Commentaire.
     */
    @DatabaseField(columnName = COLUMN_COMMENT)
    private String comment;
    /**
     * Identifiant du laboratoire de prise en charge.
     */
    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_ID)
    @JsonProperty("laboratoryCareId")
    private String laboratoryCarePK;

    /**
     * Identifiant du patient.
     */
    @JsonProperty("patientId")
    @DatabaseField(columnName = COLUMN_PATIENT_ID)
    private String patientPK;

    /**
     * Identifiant du préleveur.
     */
    @JsonProperty("samplerId")
    @DatabaseField(columnName = COLUMN_SAMPLER_ID)
    private String samplerPK;

    /**
     * Identifiant de l'ordonnance.
     */
    @DatabaseField(columnName = COLUMN_APPOINTMENT_ID)
    @JsonProperty("appointmentId")
    private String appointmentPK;
    /**
     * Identifiant de l'etablissement labo.
     */
    @DatabaseField(columnName = COLUMN_ESTABLISHMENT_SAMPLE_ID)
    @JsonProperty("establishmentSampleId")
    private String establishmentSamplePK;

    /**
     * Date de l'ordonnance.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_APPOINTMENT_DATE)
    private Date appointmentDate;
    /**
     * Lignes de résultat liées à cet en-tête.
     */
    @ForeignCollectionField(orderColumnName = "serverPK", eager = true)
    private Collection<AnalysisResultBeans> resultLines = new ArrayList<AnalysisResultBeans>();
    /**
     * Columname en base
     */
    public static final String COLUMN_RESULT_SGL_PK = "resultSglPk";
    /**
     * Nom de la table associÃ©e en base du portail si existe.
     */
    public static final String TABLE_NAME = "analysisResultHeader";
    /**
     * Columname en base
     */
    public static final String COLUMN_READ = "read";
    /**
     * Columname en base
     */
    public static final String COLUMN_COMMENT = "comment";

    /**
     * Columname en base du portail.
     */
    public final static String COLUMN_RESULT_DATE      = "resultDate";
    /**
     * Nom de la colonne relative Ã  la PK du patient.
     */
    public final static String COLUMN_PATIENT_ID      = "patientId";
    /**
     * Nom de la colonne relative Ã  la PK du préleveur.
     */
    public final static String COLUMN_SAMPLER_ID      = "samplerId";
    /**
     * Columname en base
     */
    public static final String COLUMN_APPOINTMENT_ID = "appointmentId";
    /**
     * Columname en base
     */
    public static final String COLUMN_ESTABLISHMENT_SAMPLE_ID = "establishmentSampleId";
    /**
     * Columname en base
     */
    public static final String COLUMN_APPOINTMENT_DATE = "appointmentDate";
    /**
     * Columnname en base.
     */
    public static final String COLUMN_LABORATORY_CARE_ID = "laboratoryCareId";

    /**
     * Constructeur.
     */
    public AnalysisResultHeaderBeans()
    {
        // Nothing to do !
    }

    /**
     * Getter!
     * @return La PK du patient .
     */
    public String getPatientPK()
    {
        // Sent and read in JSON as "patientId".
        return patientPK;
    }

    /**
     * Setter.
     * @param pPatientPK PK du patient
     */
    public void setPatientPK(String pPatientPK)
    {
        patientPK = pPatientPK;
    }

    /**
     * Getter!
     * @return La PK du préleveur.
     */
    public String getSamplerPK()
    {
        // Sent and read in JSON as "samplerId".
        return samplerPK;
    }

    /**
     * Setter.
     * @param pSamplerPK Sampler PK
     */
    public void setSamplerPK(String pSamplerPK)
    {
        samplerPK = pSamplerPK;
    }

    /**
     * Getter!
     * @return L'id de l'ordonnance.
     */
    public String getAppointmentPK()
    {
        // Sent and read in JSON as "appointmentId". It holds only the id, not a link to an
        // AppointmentBeans row.
        return appointmentPK;
    }

    /**
     * Setter.
     * @param pAppointmentPK PK de l'ordonance.
     */
    public void setAppointmentPK(String pAppointmentPK)
    {
        appointmentPK = pAppointmentPK;
    }

    /**
     * Getter
     * @return L'id de l'etablissement labo.
     */
    public String getEstablishmentSamplePK()
    {
        // Sent and read in JSON as "establishmentSampleId".
        return establishmentSamplePK;
    }

    /**
     * Setter.
     * @param pEstablishmentSamplePK PK de l'etablissement labo.
     */
    public void setEstablishmentSamplePK(String pEstablishmentSamplePK)
    {
        establishmentSamplePK = pEstablishmentSamplePK;
    }

    /**
     * Getter!
     * @return La date de l'ordonance.
     */
    public Date getAppointmentDate()
    {
        // Uses the same DateTimeSerializer and DateTimeDeserializer as resultDate.
        return appointmentDate;
    }

    /**
     * Setter.
     * @param pAppointmentDate Date de l'ordonance.
     */
    public void setAppointmentDate(Date pAppointmentDate)
    {
        appointmentDate = pAppointmentDate;
    }
    /**
     * @return The date of rÃ©sultat.
     */
    public Date getResultDate()
    {
        return resultDate;
    }
    /**
     * @param pResultDate the resultDate to set
     */
    public void setResultDate(Date pResultDate)
    {
        resultDate = pResultDate;
    }
    /**
     * @return the resultSglPk
     */
    public String getResultSglPk()
    {
        return resultSglPk;
    }
    /**
     * @param pResultSglPk the resultSglPk to set
     */
    public void setResultSglPk(String pResultSglPk)
    {
        resultSglPk = pResultSglPk;
    }
    /**
     * @return the comment
     */
    public String getComment()
    {
        return comment;
    }
    /**
     * @param pComment the comment to set
     */
    public void setComment(String pComment)
    {
        comment = pComment;
    }
    /**
     * @return the laboratoryCarePK
     */
    public String getLaboratoryCarePK()
    {
        // Sent and read in JSON as "laboratoryCareId".
        return laboratoryCarePK;
    }
    /**
     * @param pLaboratoryCarePK the laboratoryCarePK to set
     */
    public void setLaboratoryCarePK(String pLaboratoryCarePK)
    {
        laboratoryCarePK = pLaboratoryCarePK;
    }
    /**
     * @return the resultLines
     */
    public Collection<AnalysisResultBeans> getResultLines()
    {
        // An eager foreign collection, filled together with the header and ordered by the serverPK
        // column of the lines. When the header comes from the database, ORMLite puts its own
        // collection here in place of the initial ArrayList.
        return this.resultLines;
    }
    /**
     * @param pResultLines the resultLines to set
     */
    public void setResultLines(Collection<AnalysisResultBeans> pResultLines)
    {
        // Replaces the collection reference only. Each line's header field is left as it was, so
        // set it on every line before saving.
        resultLines = pResultLines;
    }

    /**
     * @return true si le résultat a été lu
     */
    public boolean isRead()
    {
        // Ignored in JSON, so the read state exists only locally. A header read from JSON always
        // starts unread.
        return read;
    }
    /**
     * @param pRead the read status to set
     */
    public void setRead(boolean pRead)
    {
        read = pRead;
    }
}
