/*
 * Holds one drug entry tied to an appointment, stored in the "drug" table and also exchanged as
 * JSON. Every persisted field names its column through one of the constants below, so queries can
 * reuse the same names as the mapping. The appointment link is stored as a foreign key and
 * reloaded when a drug row is read, but it is excluded from JSON so that serializing a drug never
 * carries its appointment along.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

@DatabaseTable(tableName = DrugBeans.TABLE_NAME)
public class DrugBeans extends AbstractBeans {
	
	public static final String TABLE_NAME = "drug";

	public static final String COLUMN_DOSAGE = "dosage";
	public static final String COLUMN_DRUG_ID = "drugId";
	public static final String COLUMN_DATE_LAST_TAKEN = "dateLastTaken";
	public static final String COLUMN_TREATMENT_STATUS_ID = "treatmentStatusId";
	public static final String COLUMN_CIBLE_ID = "cibleId";
	public static final String COLUMN_DOSE_NEW = "doseNew";
    public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_APPOINTMENT = "appointment";
	public static final String COLUMN_TYPE_ID = "typeId";
	public static final String COLUMN_DIAPASON_ACTIVATION_ID = "diapasonActivationId";
	
	@DatabaseField(columnName = COLUMN_DOSAGE)
	private String dosage;
	
	@DatabaseField(columnName = COLUMN_DRUG_ID)
	private Long drugId;
	
	/**
	 * The JSON form of this date is produced and parsed by the core DateTimeSerializer and
	 * DateTimeDeserializer in both directions, so the text format is defined there.
	 */
	@JsonSerialize(using = DateTimeSerializer.class)
	@JsonDeserialize(using = DateTimeDeserializer.class)
	@DatabaseField(columnName = COLUMN_DATE_LAST_TAKEN)
	private Date dateLastTaken;

	@DatabaseField(columnName = COLUMN_TYPE_ID)
	private Long typeId;

	@DatabaseField(columnName = COLUMN_TREATMENT_STATUS_ID)
	private Long treatmentStatusId;
	
	@DatabaseField(columnName = COLUMN_CIBLE_ID)
	private Long cibleId;

	@DatabaseField(columnName = COLUMN_DIAPASON_ACTIVATION_ID)
	private Long diapasonActivationId;

    @DatabaseField(columnName = COLUMN_DOSE_NEW)
    private String doseNew;

    @DatabaseField(columnName = COLUMN_COMMENT)
    private String comment;

	@JsonIgnore
	@DatabaseField(foreign = true, columnName = COLUMN_APPOINTMENT, foreignAutoRefresh = true)
	private AppointmentBeans appointment;

	public String getDosage() {
		return dosage;
	}
	public void setDosage(String dosage) {
		this.dosage = dosage;
	}

	public Long getDrugId() {
		return drugId;
	}

	public void setDrugId(Long drugId) {
		this.drugId = drugId;
	}

	public Date getDateLastTaken() {
		return dateLastTaken;
	}
	public void setDateLastTaken(Date dateLastTaken) {
		this.dateLastTaken = dateLastTaken;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getTreatmentStatusId() {
		return treatmentStatusId;
	}
	public void setTreatmentStatusId(Long pTreatmentStatusId) {
		treatmentStatusId = pTreatmentStatusId;
	}
	public Long getCibleId() {
		return cibleId;
	}
	public void setCibleId(Long pCibleId) {
		cibleId = pCibleId;
	}
	public AppointmentBeans getAppointment() {
		return appointment;
	}
	public void setAppointment(AppointmentBeans appointment) {
		this.appointment = appointment;
	}

	public Long getDiapasonActivationId() {
		return diapasonActivationId;
	}
	public void setDiapasonActivationId(Long diapasonActivationId) {
		this.diapasonActivationId = diapasonActivationId;
	}

    public String getDoseNew() {
        return doseNew;
    }

    public void setDoseNew(String pDoseNew) {
        doseNew = pDoseNew;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String pComment) {
        comment = pComment;
    }

    /**
     * Leaves out the appointment, so printing a drug never touches the linked appointment.
     */
    @Override
	public String toString() {
		return "DrugBeans{" +
				"dosage='" + dosage + '\'' +
				", drugId=" + drugId +
				", dateLastTaken=" + dateLastTaken +
				", typeId=" + typeId +
				", treatmentStatusId=" + treatmentStatusId +
				", cibleId=" + cibleId +
				", diapasonActivationId=" + diapasonActivationId +
				", doseNew='" + doseNew + '\'' +
                ", comment='" + comment + '\'' +
                '}';
	}
}
