/*
 * Builds the start-observation command (event id '`') from an ObservationInformation snapshot. The
 * setters can override any copied value. data() packs the test code, the accession number, two
 * store flags, the operator and patient identity, birth date, sex and a signature into one
 * payload. Operator and patient name parts are joined with the caller's separator character, and
 * each text field is capped to a fixed length.
 */
package fr.raldario.labpad.v1.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.command.ObservationInformation;
import fr.raldario.labpad.utils.ByteWriter;

import java.util.Date;

public class StartObservationCommand extends Command {

    private boolean operatorStoreFlag;
    private boolean patientStoreFlag;
    private String  loinc;
    private String  accessionNumber;
    private String  operatorCode;
    private String  operatorLastName;
    private String  operatorFirstName;
    private String  patientId;
    private String  patientLastName;
    private String  patientFirstName;
    private Date    patientBirthDate;
    private char    patientSex;
    private byte[]  signature;

    /**
     * Copies every value from observationInfo up front, so later changes to that object do not
     * reach this command. A null observationInfo throws NullPointerException.
     */
    public StartObservationCommand(ObservationInformation observationInfo) {
        this.operatorStoreFlag = false;
        this.patientStoreFlag = false;
        this.signature = new byte[0];
        this.loinc = observationInfo.getLoinc();
        this.accessionNumber = observationInfo.getAccessionNumber();
        this.operatorStoreFlag = observationInfo.isOperatorStoreFlag();
        this.patientStoreFlag = observationInfo.isPatientStoreFlag();
        this.operatorCode = observationInfo.getOperatorCode();
        this.operatorLastName = observationInfo.getOperatorLastName();
        this.operatorFirstName = observationInfo.getOperatorFirstName();
        this.patientId = observationInfo.getPatientId();
        this.patientLastName = observationInfo.getPatientLastName();
        this.patientFirstName = observationInfo.getPatientFirstName();
        this.patientBirthDate = observationInfo.getPatientBirthDate();
        this.patientSex = observationInfo.getPatientSex();
    }

    public void setLoinc(String loinc) {
        this.loinc = loinc;
    }

    public void setOperatorStoreFlag(boolean operatorStoreFlag) {
        this.operatorStoreFlag = operatorStoreFlag;
    }

    public void setPatientStoreFlag(boolean patientStoreFlag) {
        this.patientStoreFlag = patientStoreFlag;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public void setOperatorLastName(String operatorLastName) {
        this.operatorLastName = operatorLastName;
    }

    public void setOperatorFirstName(String operatorFirstName) {
        this.operatorFirstName = operatorFirstName;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public void setPatientLastName(String patientLastName) {
        this.patientLastName = patientLastName;
    }

    public void setPatientFirstName(String patientFirstName) {
        this.patientFirstName = patientFirstName;
    }

    public void setPatientBirthDate(Date patientBirthDate) {
        this.patientBirthDate = patientBirthDate;
    }

    public void setPatientSex(char patientSex) {
        this.patientSex = patientSex;
    }

    @Override
    protected byte[] data(byte separator) {
        ByteWriter bw = new ByteWriter();

        // The test code is written with a field width of 10.
        bw.putString(this.loinc, 10);
        // The accession number must be non-null because its length is read. Its character count is
        // written as one byte, so only lengths up to 255 keep their value.
        bw.put((byte) this.accessionNumber.length());
        bw.putString(this.accessionNumber);
        bw.putBoolean(this.operatorStoreFlag);
        bw.putBoolean(this.patientStoreFlag);
        // Joins code, last name and first name with the separator character. A null part is joined
        // as the text "null". For example, "OP1", "Doe" and "Jane" with '|' give "OP1|Doe|Jane".
        String s = this.operatorCode + (char) separator + this.operatorLastName + (char) separator + this.operatorFirstName;
        // The cap counts bytes in the platform default charset, up to 80. For example,
        // "OP1|Doe|Jane" is 12 ASCII bytes, so l is 12 and that length byte precedes the text.
        int l = Math.min(s.getBytes().length, 80);
        bw.put((byte) l); bw.putString(s, l);
        // Unlike the name fields, the patient id is capped by its character count, at 20. A null
        // patientId throws NullPointerException here.
        l = Math.min(this.patientId.length(), 20);
        bw.put((byte) l); bw.putString(this.patientId, l);
        s = this.patientLastName + (char) separator + this.patientFirstName;
        // The patient's last and first names are joined the same way and capped at 48 bytes.
        l = Math.min(s.getBytes().length, 48);
        bw.put((byte) l); bw.putString(s, l);
        bw.putDate(this.patientBirthDate);
        // The char is narrowed to its low 8 bits. For example, 'F' is sent as 0x46.
        bw.put((byte) this.patientSex);
        // A signature flag of 0 announces no signature, and the empty signature that follows
        // matches it.
        bw.put((byte) 0); // signatureFlag
        bw.putInt(this.signature.length);
        bw.put(this.signature);

        return bw.get();
    }

    @Override
    protected int eventId() {
        return (int) '`';
    }
}
