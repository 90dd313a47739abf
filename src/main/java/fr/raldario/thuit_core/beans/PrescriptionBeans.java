package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * Data model
 *
 */
@DatabaseTable(tableName = PrescriptionBeans.TABLE_NAME)
public class PrescriptionBeans extends EnclosureBeans implements Cloneable {
	
	/**
	 * Table name of database
	 */
	public static final String TABLE_NAME = "prescription";

	/**
	 * Column prescribing doctor of database name
	 */
	public static final String COLUMN_DOCTOR_PRESCRIBING_ID = "doctorPrescribingId";
	/**
	 * Column renewal date of database name
	 */
	public static final String COLUMN_DATE_RENEWAL = "dateRenewal";
	/**
	 * Column original prescription of database name
	 */
	public static final String COLUMN_ORIGINAL = "original";
	/**
	 * Column Number allowed to renew a prescription of database name
	 */
	public static final String COLUMN_NUMBER_RENEWABLE = "numberRenewal";
	/**
	 * Column Health professional name of database name
	 */
	public static final String COLUMN_PRESCRIBING_DOCTOR_NAME = "prescribingDoctorName";
	/**
	 * Column first name of the health professional database name
	 */
	public static final String COLUMN_PRESCRIBING_DOCTOR_FIRSTNAME = "prescribingDoctorFirstName";
	/**
	 * Column date of prescription of database name
	 */
	public static final String COLUMN_PRESCRIPTION_DATE = "prescriptionDate";
	
	/**
	 * Only the id of the prescribing doctor is stored, not a foreign object, so nothing is loaded
	 * with it.
	 */
	@DatabaseField(columnName = PrescriptionBeans.COLUMN_DOCTOR_PRESCRIBING_ID)
	private Long doctorPrescribingId;
	/**
	 * Dates go through the DateTime (de)serializers in JSON but are stored as plain Date columns.
	 * Both date fields must keep the same serializer pair.
	 */
	@JsonDeserialize(using = DateTimeDeserializer.class)
	@JsonSerialize(using = DateTimeSerializer.class)
	@DatabaseField(columnName = PrescriptionBeans.COLUMN_DATE_RENEWAL)
	private Date dateRenewal;
	/**
	 * Points to another row of this same table. There is no foreignAutoRefresh, so a loaded
	 * prescription's original has only its id filled in until it is refreshed through a DAO.
	 */
	@DatabaseField(foreign = true, columnName = PrescriptionBeans.COLUMN_ORIGINAL)
	private PrescriptionBeans original;
	/**
	 * Stored under "numberRenewal" although the constant is named COLUMN_NUMBER_RENEWABLE. A null
	 * value is allowed and is distinct from zero.
	 */
	@DatabaseField(columnName = PrescriptionBeans.COLUMN_NUMBER_RENEWABLE)
	private Integer numberRenewal;
	@DatabaseField(columnName = PrescriptionBeans.COLUMN_PRESCRIBING_DOCTOR_NAME)
	private String prescribingDoctorName;
	@DatabaseField(columnName = PrescriptionBeans.COLUMN_PRESCRIBING_DOCTOR_FIRSTNAME)
	private String prescribingDoctorFirstName;
	/**
	 * Same serializer pair as dateRenewal, so both dates share one JSON format.
	 */
	@JsonDeserialize(using = DateTimeDeserializer.class)
	@JsonSerialize(using = DateTimeSerializer.class)
	@DatabaseField(columnName = PrescriptionBeans.COLUMN_PRESCRIPTION_DATE)
	private Date prescriptionDate;
	
	/**
	 * Return a Long corresponding to the doctor prescription key
	 * 
	 * @see #doctorPrescribingId
	 */
	public Long getDoctorPrescribingId() {
		return doctorPrescribingId;
	}

	/**
	 * Set the doctor prescription key
	 * 
	 * @see #doctorPrescribingId
	 */
	public void setDoctorPrescribingId(Long doctorPrescribingId) {
		this.doctorPrescribingId = doctorPrescribingId;
	}

	/**
	 * Return a Date corresponding to the date of renewal
	 * 
	 * @see #dateRenewal
	 */
	public Date getDateRenewal() {
		return dateRenewal;
	}

	/**
	 * Set the date of renewal
	 * 
	 * @see #dateRenewal
	 */
	public void setDateRenewal(Date dateRenewal) {
		this.dateRenewal = dateRenewal;
	}

	/**
	 * Return a {@link PrescriptionBeans} object corresponding to the original prescription
	 * 
	 * @see #original
	 */
	public PrescriptionBeans getOriginal() {
		// May hold only the id of the original prescription; see the field annotation.
		return original;
	}

	/**
	 * Set the original prescription
	 * 
	 * @see #original
	 */
	public void setOriginal(PrescriptionBeans original) {
		this.original = original;
	}

	/**
	 * Returns an Integer object corresponding to the number allowed renewals
	 * 
	 * @see #numberRenewal
	 */
	public Integer getNumberRenewal() {
		return numberRenewal;
	}

	/**
	 * Set the number allowed renewals
	 * 
	 * @see #numberRenewal
	 */
	public void setNumberRenewal(Integer numberRenewal) {
		this.numberRenewal = numberRenewal;
	}

	/**
	 * Return a String corresponding to the name of the health professional
	 * 
	 * @see #prescribingDoctorName
	 * @return the name of the health professional
	 */
	public String getPrescribingDoctorName() {
		return prescribingDoctorName;
	}

	/**
	 * Set the name of the health professional
	 * 
	 * @param pPrescribingDoctorName the name of the health professional
	 */
	public void setPrescribingDoctorName(String pPrescribingDoctorName) {
		prescribingDoctorName = pPrescribingDoctorName;
	}

	/**
	 * Return a String corresponding to the first name of the health professional
	 * 
	 * @see #prescribingDoctorFirstName
	 * @return the first name of the health professional
	 */
	public String getPrescribingDoctorFirstName() {
		return prescribingDoctorFirstName;
	}

	/**
	 * Set the first name of the health professional
	 * 
	 * @param pPrescribingDoctorFirstName first name of the health professional
	 */
	public void setPrescribingDoctorFirstName(String pPrescribingDoctorFirstName) {
		prescribingDoctorFirstName = pPrescribingDoctorFirstName;
	}

	/**
	 * Return a Date corresponding to the date of prescription
	 * 
	 * @see #prescriptionDate
	 * @return The date of prescription
	 */
	public Date getPrescriptionDate() {
		return prescriptionDate;
	}

	/**
	 * Set the date of prescription
	 * 
	 * @param pPrescriptionDate the date of prescription
	 */
	public void setPrescriptionDate(Date pPrescriptionDate) {
		prescriptionDate = pPrescriptionDate;
	}

	/**
	 * Returns the fields of the PrescriptionBeans object in a string
	 */
	@Override
	public String toString() {
		// The original is printed through its own toString, so a chain of renewals prints every
		// link and must never loop back on itself. The doctor names and the prescription date are
		// not printed.
		return "PrescriptionBeans{" + "doctorPrescribingId=" + doctorPrescribingId + ", dateRenewal=" + dateRenewal + ", original=" + original + ", numberRenewal=" + numberRenewal + '}';
	}
}
