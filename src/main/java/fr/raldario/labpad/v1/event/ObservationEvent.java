/*
 * Decodes one observation frame into immutable fields. The constructor passes the separator and
 * reader to Event, then pulls each field from the reader in a fixed sequence, so the statement
 * order is the frame layout. Two measurements come first, each a ten-character code and a float.
 * Timing, device, order and QC fields follow, then three length-prefixed text blocks. The operator
 * and patient-name blocks are split on the separator byte, and their parts stay null when the part
 * count is wrong.
 */
package fr.raldario.labpad.v1.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.event.Observation;
import fr.raldario.labpad.utils.ByteReader;

import java.util.Date;
import java.util.regex.Pattern;

public class ObservationEvent extends Event implements Observation {

	private final String primaryLOINC;
	private final float measureValue1;
	private final String secondaryLOINC;
	private final float measureValue2;

	private final Date measureDate;
	private final String labPadSerialNumber;
	private final long testOrderNumber;
	private final int batchNumber;
	private final boolean qc;
	private final byte qcStatus;
	/**
	 * Size byte read just before accessionNumber; it sets how many bytes getString consumes for
	 * that field.
	 */
	private final byte accessionNumberSize;
	private final String accessionNumber;
	private final byte operatorDataSize;
	/**
	 * Not final because it is assigned only inside the split branch; it stays null when the
	 * operator block is null or splits into other than three parts.
	 */
	private String operatorCode; // optional
	private String operatorLastName; // optional
	private String operatorFirstName; // optional
	private final byte patientIdSize;
	private final String patientId; // optional
	private final byte patientNameSize;
	/**
	 * Set only when the patient-name block splits into exactly two parts, otherwise null.
	 */
	private String patientLastName; // optional
	private String patientFirstName; // optional
	private final Date patientBirthDate;
	private final char patientSex;

	/**
	 * Each size byte decides where the next field starts, so one wrong size shifts every field
	 * read after it.
	 */
	public ObservationEvent(byte separator, ByteReader result) {
		super(separator, result);
		this.primaryLOINC = result.getString(10);
		this.measureValue1 = result.getFloat();

		this.secondaryLOINC = result.getString(10);
		this.measureValue2 = result.getFloat();

		this.measureDate = result.getDateFromEpoch();
		this.labPadSerialNumber = result.getString(13);
		this.testOrderNumber = result.getLong();
		this.batchNumber = result.getInt();
		this.qc = result.getBoolean();
		this.qcStatus = result.get();

		// Each variable-length field is one size byte followed by that many bytes, read through
		// getString(size).
		this.accessionNumberSize = result.get();
		this.accessionNumber = result.getString(accessionNumberSize);

		this.operatorDataSize = result.get();
		String operator = result.getString(operatorDataSize);
		if (operator != null) {
			// The separator byte becomes a one-character string using the platform default
			// charset, and Pattern.quote makes it literal because String.split takes a regex; with
			// separator '|', "OP1|DOE|JOHN" gives code OP1, last name DOE and first name JOHN.
			String[] splitted = operator.split(Pattern.quote(new String(new byte[] { separator })), -1);
			// Unless the split gives exactly three parts, all three operator fields stay null. The
			// negative limit keeps trailing empty strings, so an empty first name still gives three
			// parts.
			if (splitted.length == 3) {
				this.operatorCode = splitted[0];
				this.operatorLastName = splitted[1];
				this.operatorFirstName = splitted[2];
			}
		}
		this.patientIdSize = result.get();
		this.patientId = result.getString(patientIdSize);

		this.patientNameSize = result.get();
		String patientName = result.getString(patientNameSize);
		if (patientName != null) {
			// Same literal split as the operator block; with separator '|', "DOE|JANE" yields last
			// name DOE and first name JANE.
			String[] splitted = patientName.split(Pattern.quote(new String(new byte[] { separator })), -1);
			// Any other part count leaves both patient name fields null.
			if (splitted.length == 2) {
				this.patientLastName = splitted[0];
				this.patientFirstName = splitted[1];
			}
		}
		// The birth date is read with getDate, while measureDate uses getDateFromEpoch, so the two
		// dates go through different reader methods.
		this.patientBirthDate = result.getDate();
		this.patientSex = result.getChar();
	}

	public String getPrimaryLOINC() {
		return primaryLOINC;
	}

	public float getMeasureValue1() {
		return measureValue1;
	}

	public String getSecondaryLOINC() {
		return secondaryLOINC;
	}

	public float getMeasureValue2() {
		return measureValue2;
	}

	public Date getMeasureDate() {
		return measureDate;
	}

	public String getLabPadSerialNumber() {
		return labPadSerialNumber;
	}

	public long getTestOrderNumber() {
		return testOrderNumber;
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public boolean isQc() {
		return qc;
	}

	public byte getQcStatus() {
		return qcStatus;
	}

	public byte getAccessionNumberSize() {
		return accessionNumberSize;
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public byte getOperatorDataSize() {
		return operatorDataSize;
	}

	public String getOperatorCode() {
		return operatorCode;
	}

	public String getOperatorLastName() {
		return operatorLastName;
	}

	public String getOperatorFirstName() {
		return operatorFirstName;
	}

	public byte getPatientIdSize() {
		return patientIdSize;
	}

	public String getPatientId() {
		return patientId;
	}

	public byte getPatientNameSize() {
		return patientNameSize;
	}

	public String getPatientLastName() {
		return patientLastName;
	}

	public String getPatientFirstName() {
		return patientFirstName;
	}

	public Date getPatientBirthDate() {
		return patientBirthDate;
	}

	public char getPatientSex() {
		return patientSex;
	}

	@Override
	public String toString() {
		return "ObservationEvent{" +
				"primaryLOINC='" + primaryLOINC + '\'' +
				", measureValue1=" + measureValue1 +
				", secondaryLOINC='" + secondaryLOINC + '\'' +
				", measureValue2=" + measureValue2 +
				", measureDate=" + measureDate +
				", labPadSerialNumber='" + labPadSerialNumber + '\'' +
				", testOrderNumber=" + testOrderNumber +
				", batchNumber=" + batchNumber +
				", qc=" + qc +
				", qcStatus=" + qcStatus +
				", accessionNumberSize=" + accessionNumberSize +
				", accessionNumber='" + accessionNumber + '\'' +
				", operatorDataSize=" + operatorDataSize +
				", operatorCode='" + operatorCode + '\'' +
				", operatorLastName='" + operatorLastName + '\'' +
				", operatorFirstName='" + operatorFirstName + '\'' +
				", patientIdSize=" + patientIdSize +
				", patientId='" + patientId + '\'' +
				", patientNameSize=" + patientNameSize +
				", patientLastName='" + patientLastName + '\'' +
				", patientFirstName='" + patientFirstName + '\'' +
				", patientBirthDate=" + patientBirthDate +
				", patientSex=" + patientSex +
				'}';
	}

	@Override
	protected int eventId() {
		// 0x1004 identifies this event type.
		return 0x1004;
	}

	@Override
	public int getQualityScore() {
		// Always 0; no score is decoded from the frame.
		return 0;
	}
}
