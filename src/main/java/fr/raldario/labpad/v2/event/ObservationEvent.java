/*
 * Decodes one observation frame from a ByteReader into measurement, sample, operator and patient
 * fields, which it exposes through the Observation getters. The constructor hands the reader to
 * the Event superclass first, then reads this frame's fields in a fixed order, so each read
 * depends on the earlier ones having taken exactly their share of the data. Variable-length text
 * comes after a one-byte size, and the operator and patient name blocks are then split on the same
 * separator byte the superclass receives. After construction the getters only hand back what the
 * constructor stored.
 */
package fr.raldario.labpad.v2.event;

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
    private final byte accessionNumberSize;
    private final String accessionNumber;
    private final byte operatorDataSize;
    /**
     * These name parts are not final because the constructor assigns them only when the split
     * gives the expected number of parts; in every other case they keep their default of null.
     */
    private String operatorCode;
    private String operatorLastName;
    private String operatorFirstName;
    private final byte patientIdSize;
    private final String patientId;
    private final byte patientNameSize;
    private String patientLastName;
    private String patientFirstName;
    private final Date patientBirthDate;
    private final char patientSex;
    private final int qualityScore;

    /**
     * The reads must stay in this order, because each field begins where the previous read
     * stopped, so adding, removing or resizing one read shifts every field after it. pSeparator
     * goes to Event and is used again below to split the two name blocks.
     */
    public ObservationEvent(byte pSeparator, ByteReader pData) {
        super(pSeparator, pData);
        this.primaryLOINC = pData.getString(10);
        // Only for this exact primary code is the first value sent as a single byte rather than a
        // float. The byte is widened to float and keeps its sign, so 0x05 becomes 5.0f and 0xFF
        // becomes -1.0f.
        if (this.primaryLOINC.equals("94558-4")) {
            this.measureValue1 = pData.get();
            // skip the rest of the 4-byte value field
            pData.get();
            pData.get();
            pData.get();
        } else {
            // Every other primary code carries a float here, so both branches consume the same
            // four-byte field.
            this.measureValue1 = pData.getFloat();
        }
        this.secondaryLOINC = pData.getString(10);
        this.measureValue2 = pData.getFloat();
        // The measure date is read with getDateFromEpoch, while the birth date uses getDate. Keep
        // each field on its own method. The getters return these same Date objects, not copies.
        this.measureDate = pData.getDateFromEpoch();
        // This is a fixed width of 13, just as each LOINC field uses a fixed 10, whatever the
        // length of the text.
        this.labPadSerialNumber = pData.getString(13);
        this.testOrderNumber = pData.getLong();
        this.batchNumber = pData.getInt();
        this.qc = pData.getBoolean();
        this.qcStatus = pData.get();
        // The size byte comes first and gives the length passed to getString. It is also stored,
        // so getAccessionNumberSize returns the raw signed byte.
        this.accessionNumberSize = pData.get();
        this.accessionNumber = pData.getString(this.accessionNumberSize);
        this.operatorDataSize = pData.get();
        String operatorData = pData.getString(this.operatorDataSize);
        // When operatorData is null, all three operator fields stay null. The separator byte is
        // turned into a String with the platform default charset before splitting.
        if (operatorData != null) {
            // The separator is quoted, as split takes a regular expression. The negative limit keeps
            // trailing empty strings, so an empty first name still gives three parts.
            String[] parts = operatorData.split(Pattern.quote(new String(new byte[] {pSeparator})), -1);
            // Only an exact three-way split is accepted. With separator '|', "A7|LAST|FIRST" gives
            // code A7, last name LAST and first name FIRST, and "A7||" still gives three parts
            // with two empty names. "A7|LAST" (two parts) or a name that holds the separator (four
            // parts) leaves all three fields null.
            if (parts.length == 3) {
                this.operatorCode = parts[0];
                this.operatorLastName = parts[1];
                this.operatorFirstName = parts[2];
            }
        }
        this.patientIdSize = pData.get();
        this.patientId = pData.getString(this.patientIdSize);
        this.patientNameSize = pData.get();
        String patientName = pData.getString(this.patientNameSize);
        if (patientName != null) {
            // This uses the same splitting as the operator block but expects exactly two parts,
            // last name then first name. "LAST|" gives an empty first name, and any other count
            // leaves both fields null.
            String[] parts = patientName.split(Pattern.quote(new String(new byte[] {pSeparator})), -1);
            if (parts.length == 2) {
                this.patientLastName = parts[0];
                this.patientFirstName = parts[1];
            }
        }
        this.patientBirthDate = pData.getDate();
        this.patientSex = pData.getChar();
        // qualityScore is the last read, and this constructor reads nothing after it.
        this.qualityScore = pData.getInt();
    }

    @Override
    protected int eventId() {
        // This is the type identifier the class reports to Event. Each event class in this package
        // returns its own constant: 0x1001, 0x1004 or 0x100d.
        return 0x1004;
    }

    @Override
    public String getPrimaryLOINC() {
        return this.primaryLOINC;
    }

    @Override
    public float getMeasureValue1() {
        return this.measureValue1;
    }

    @Override
    public String getSecondaryLOINC() {
        return this.secondaryLOINC;
    }

    @Override
    public float getMeasureValue2() {
        return this.measureValue2;
    }

    @Override
    public Date getMeasureDate() {
        return this.measureDate;
    }

    @Override
    public String getLabPadSerialNumber() {
        return this.labPadSerialNumber;
    }

    @Override
    public long getTestOrderNumber() {
        return this.testOrderNumber;
    }

    @Override
    public int getBatchNumber() {
        return this.batchNumber;
    }

    @Override
    public boolean isQc() {
        return this.qc;
    }

    @Override
    public byte getQcStatus() {
        return this.qcStatus;
    }

    @Override
    public byte getAccessionNumberSize() {
        return this.accessionNumberSize;
    }

    @Override
    public String getAccessionNumber() {
        return this.accessionNumber;
    }

    @Override
    public byte getOperatorDataSize() {
        return this.operatorDataSize;
    }

    /**
     * This is null when the operator block was null or did not split into exactly three parts.
     */
    @Override
    public String getOperatorCode() {
        return this.operatorCode;
    }

    @Override
    public String getOperatorLastName() {
        return this.operatorLastName;
    }

    @Override
    public String getOperatorFirstName() {
        return this.operatorFirstName;
    }

    @Override
    public byte getPatientIdSize() {
        return this.patientIdSize;
    }

    @Override
    public String getPatientId() {
        return this.patientId;
    }

    @Override
    public byte getPatientNameSize() {
        return this.patientNameSize;
    }

    /**
     * This is null when the patient name block was null or did not split into exactly two parts.
     */
    @Override
    public String getPatientLastName() {
        return this.patientLastName;
    }

    @Override
    public String getPatientFirstName() {
        return this.patientFirstName;
    }

    @Override
    public Date getPatientBirthDate() {
        return this.patientBirthDate;
    }

    @Override
    public char getPatientSex() {
        return this.patientSex;
    }

    @Override
    public int getQualityScore() {
        return this.qualityScore;
    }

    @Override
    public String toString() {
        // It prints every field in declaration order, including the raw size bytes and the patient
        // identity fields.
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
                ", qualityScore=" + qualityScore +
                '}';
    }
}
