/*
 * ORMLite-mapped entity for the sample table that Jackson also serializes. It holds a sample's
 * number, its links to an appointment, patient, conformity, read acknowledgment and color, and a
 * count, dates and identifiers for conservation and percutage. Most references are string keys
 * that Jackson exposes under Id names such as patientId. The appointment is also held as a foreign
 * object, which ORMLite loads but Jackson skips.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.Date;

/**
 * The class represents an object sample.
 *
 */
@DatabaseTable(tableName = SampleBeans.TABLE_NAME)
public class SampleBeans extends AbstractBeans {

	/**
	 * Each constant is the column its field is mapped to, so a query that names a column matches
	 * the mapping only while both use the same constant; COLUMN_SAMPLER_NUMBER maps to the column
	 * sampleNumber.
	 */
	public static final String TABLE_NAME = "sample";
	public static final String COLUMN_PATIENT_PK = "patientPK";
	public static final String COLUMN_CONFORMITY_PK = "conformityPK";
	public static final String COLUMN_CONFORMITY_LABEL = "conformityLabel";
	public static final String COLUMN_CONFORMITY_CODE = "conformityCode";
	public static final String COLUMN_READ_ACKNOWLEDGMENT_PK = "readAcknowledgmentPK";
	public static final String COLUMN_SAMPLER_NUMBER = "sampleNumber";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_COLOR_PK = "colorPK";
	public static final String COLUMN_COLOR_SAMPLE_COUNT = "colorSampleCount";
	public static final String COLUMN_COLLECTION_DATE = "collectionDate";
	public static final String COLUMN_CONSERVATION_MODE_ID = "conservationModeId";
	public static final String COLUMN_PERCUTAGE_ID = "percutageId";
	public static final String COLUMN_PERCUTAGE_DATE = "percutageDate";

	/**
	 * No JsonProperty is set here, so Jackson exposes this value under the property name
	 * sampleNumber, taken from its getter and setter.
	 */
	@DatabaseField(columnName = SampleBeans.COLUMN_SAMPLER_NUMBER)
	private String sampleNumber;
	/**
	 * Reference to the server of the appointment (id)
	 */
	@JsonProperty("appointmentId")
	@DatabaseField
	private String appointmentServerPK;
	/**
	 * @see AppointmentBeans
	 */
	@JsonIgnore
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private AppointmentBeans appointment;
	/**
	 *
	 * Reference to the patient
	 */
	@JsonProperty("patientId")
	@DatabaseField(columnName = SampleBeans.COLUMN_PATIENT_PK)
	private String patientPK;
	/**
	 * Reference to conformity
	 */
	@JsonProperty("conformityId")
	@DatabaseField(columnName = SampleBeans.COLUMN_CONFORMITY_PK)
	private String conformityPK;
	/**
	 * Label of conformity
	 */
	@DatabaseField(columnName = SampleBeans.COLUMN_CONFORMITY_LABEL)
	private String conformityLabel;
	/**
	 * Code of conformity
	 */
	@DatabaseField(columnName = SampleBeans.COLUMN_CONFORMITY_CODE)
	private String conformityCode;
	/**
	 * Read acknowledgment of appointment
	 */
	@JsonProperty("readAcknowledgmentId")
	@DatabaseField(columnName = SampleBeans.COLUMN_READ_ACKNOWLEDGMENT_PK)
	private String readAcknowledgmentPK;
	/**
	 * Sample comment
	 */
	@DatabaseField(columnName = SampleBeans.COLUMN_COMMENT)
	private String comment;
	/**
	 * Color of sample
	 */
	@JsonProperty("colorId")
	@DatabaseField(columnName = SampleBeans.COLUMN_COLOR_PK)
	private String colorPK;
	/**
	 * Sample quantity (number)
	 */
	@DatabaseField(columnName = SampleBeans.COLUMN_COLOR_SAMPLE_COUNT)
	private int colorSampleCount;
	/**
	 * Date of samples collecting
	 */
	@DatabaseField(columnName = SampleBeans.COLUMN_COLLECTION_DATE)
	private Date collectionDate;
	/**
	 * Conservation mode identifier
	 */
	@DatabaseField(columnName = SampleBeans.COLUMN_CONSERVATION_MODE_ID)
	private Long conservationModeId;
	/**
	 * Percutage identifier
	 */
	@DatabaseField(columnName = SampleBeans.COLUMN_PERCUTAGE_ID)
	private Long percutageId;
	/**
	 * Percutage date
	 */
	@DatabaseField(columnName = SampleBeans.COLUMN_PERCUTAGE_DATE)
	private Date percutageDate;

	public String getSampleNumber() {
		return sampleNumber;
	}

	public void setSampleNumber(String sampleNumber) {
		this.sampleNumber = sampleNumber;
	}

	/**
	 * appointmentServerPK and appointment are separate fields, and setting one never updates the
	 * other. The key has no column name given, so ORMLite uses the field name as its column, and
	 * JSON carries it as appointmentId.
	 */
	public String getAppointmentServerPK() {
		return appointmentServerPK;
	}

	public void setAppointmentServerPK(String appointmentServerPK) {
		this.appointmentServerPK = appointmentServerPK;
	}

	public AppointmentBeans getAppointment() {
		return appointment;
	}

	/**
	 * ORMLite stores only the foreign appointment's id in this row and, because of
	 * foreignAutoRefresh, loads the full object when a sample is read. JsonIgnore keeps the object
	 * out of JSON in both directions.
	 */
	public void setAppointment(AppointmentBeans appointment) {
		this.appointment = appointment;
	}

	public String getPatientPK() {
		return patientPK;
	}

	public void setPatientPK(String patientPK) {
		this.patientPK = patientPK;
	}

	public String getConformityPK() {
		return conformityPK;
	}

	public void setConformityPK(String conformityPK) {
		this.conformityPK = conformityPK;
	}

	public String getConformityLabel() {
		return conformityLabel;
	}

	public void setConformityLabel(String conformityLabel) {
		this.conformityLabel = conformityLabel;
	}

	public String getConformityCode() {
		return conformityCode;
	}

	public void setConformityCode(String conformityCode) {
		this.conformityCode = conformityCode;
	}

	public String getReadAcknowledgmentPK() {
		return readAcknowledgmentPK;
	}

	public void setReadAcknowledgmentPK(String readAcknowledgmentPK) {
		this.readAcknowledgmentPK = readAcknowledgmentPK;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getColorPK() {
		return colorPK;
	}

	public void setColorPK(String colorPK) {
		this.colorPK = colorPK;
	}

	/**
	 * The count is a primitive int, so an unset or absent value reads as 0 rather than null, and a
	 * real 0 cannot be told apart from no count.
	 */
	public int getColorSampleCount() {
		return colorSampleCount;
	}

	public void setColorSampleCount(int colorSampleCount) {
		this.colorSampleCount = colorSampleCount;
	}

	/**
	 * Unlike the dates in PrescriptionBeans, this field has no custom serializer, so Jackson
	 * writes and reads it with its configured default Date handling.
	 */
	public Date getCollectionDate() {
		return collectionDate;
	}

	public void setCollectionDate(Date collectionDate) {
		this.collectionDate = collectionDate;
	}

	public Long getConservationModeId() {
		return conservationModeId;
	}

	public void setConservationModeId(Long conservationModeId) {
		this.conservationModeId = conservationModeId;
	}

	public Long getPercutageId() {
		return percutageId;
	}

	public void setPercutageId(Long percutageId) {
		this.percutageId = percutageId;
	}

	/**
	 * Uses the same default Jackson Date handling as collectionDate.
	 */
	public Date getPercutageDate() {
		return percutageDate;
	}

	public void setPercutageDate(Date percutageDate) {
		this.percutageDate = percutageDate;
	}

	/*
	 * Return object properties
	 */
	@Override
	public String toString() {
		// Starts with the parent's toString and then prints every field except the appointment
		// object, so printing a sample never prints its loaded appointment.
		return "SampleBeans{" + "super='" + super.toString() + '\'' + ", sampleNumber='" + sampleNumber + '\'' + ", appointmentServerPK='" + appointmentServerPK + '\'' + ", patientPK='" + patientPK + '\'' + ", conformityPK='" + conformityPK + '\'' + ", conformityLabel='" + conformityLabel + '\'' + ", conformityCode='" + conformityCode + '\'' + ", readAcknowledgmentPK='" + readAcknowledgmentPK + '\'' + ", comment='" + comment + '\'' + ", colorPK='" + colorPK
				+ '\'' + ", colorSampleCount=" + colorSampleCount + "', collectionDate=" + collectionDate + "', conservationModeId=" + conservationModeId + "', percutageId=" + percutageId + "', percutageDate=" + percutageDate + "'}";
	}

}
