/*
 * Builds command 0x60, which starts an observation from the loinc code, accession number, store
 * flags, operator and patient identity, birth date and sex. The constructor copies every field
 * from an ObservationInformation, and the setters let single fields be replaced before sending.
 * data joins names with the separator byte it is given. It writes most variable fields as a length
 * byte followed by the text, capped at 80 for the operator, 20 for the patient ID and 48 for the
 * patient name.
 */
package fr.raldario.labpad.v2.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.command.ObservationInformation;
import fr.raldario.labpad.utils.ByteWriter;

import java.util.Date;

/**
 * Command to start a pad measure.
 */
public class StartObservationCommand extends Command {
    private String loinc;
    private String accessionNumber;
    private boolean operatorStoreFlag = false;
    private boolean patientStoreFlag = false;
    private String operatorCode;
    private String operatorLastName;
    private String operatorFirstName;
    private String patientId;
    private String patientLastName;
    private String patientFirstName;
    private Date patientBirthDate;
    private char patientSex;
    private byte[] signature = new byte[0];

    /**
     * pObservationInformation must be non-null, because every field is read from it here.
     */
    public StartObservationCommand(ObservationInformation pObservationInformation) {
        loinc = pObservationInformation.getLoinc();
        accessionNumber = pObservationInformation.getAccessionNumber();
        operatorStoreFlag = pObservationInformation.isOperatorStoreFlag();
        patientStoreFlag = pObservationInformation.isPatientStoreFlag();
        operatorCode = pObservationInformation.getOperatorCode();
        operatorLastName = pObservationInformation.getOperatorLastName();
        operatorFirstName = pObservationInformation.getOperatorFirstName();
        patientId = pObservationInformation.getPatientId();
        patientLastName = pObservationInformation.getPatientLastName();
        patientFirstName = pObservationInformation.getPatientFirstName();
        patientBirthDate = pObservationInformation.getPatientBirthDate();
        patientSex = pObservationInformation.getPatientSex();
    }

    public void setLoinc(String pLoinc) {
        loinc = pLoinc;
    }

    public void setOperatorStoreFlag(boolean pOperatorStoreFlag) {
        operatorStoreFlag = pOperatorStoreFlag;
    }

    public void setPatientStoreFlag(boolean pPatientStoreFlag) {
        patientStoreFlag = pPatientStoreFlag;
    }

    public void setAccessionNumber(String pAccessionNumber) {
        accessionNumber = pAccessionNumber;
    }

    public void setOperatorCode(String pOperatorCode) {
        operatorCode = pOperatorCode;
    }

    public void setOperatorLastName(String pOperatorLastName) {
        operatorLastName = pOperatorLastName;
    }

    public void setOperatorFirstName(String pOperatorFirstName) {
        operatorFirstName = pOperatorFirstName;
    }

    public void setPatientId(String pPatientId) {
        patientId = pPatientId;
    }

    public void setPatientLastName(String pPatientLastName) {
        patientLastName = pPatientLastName;
    }

    public void setPatientFirstName(String pPatientFirstName) {
        patientFirstName = pPatientFirstName;
    }

    public void setPatientBirthDate(Date pPatientBirthDate) {
        patientBirthDate = pPatientBirthDate;
    }

    public void setPatientSex(char pPatientSex) {
        patientSex = pPatientSex;
    }

    @Override
    protected byte[] data(byte pSeparator) {
        ByteWriter writer = new ByteWriter();
        // The loinc goes out through putString with a fixed width of 10 and no length byte in
        // front.
        writer.putString(loinc, 10);
        // The accession number's char count is cast to one byte ahead of the text. A null
        // accessionNumber throws NullPointerException here.
        writer.put((byte) accessionNumber.length());
        writer.putString(accessionNumber);
        writer.putBoolean(operatorStoreFlag);
        writer.putBoolean(patientStoreFlag);
        // Operator code, last name and first name are joined with pSeparator cast to a char. For
        // example, OP1, X and Y with separator ';' give OP1;X;Y. Null parts become the text null
        // through string concatenation.
        String operator = operatorCode + (char) pSeparator + operatorLastName + (char) pSeparator + operatorFirstName;
        // The cap is taken on the default-charset byte count, not the char count. A 100-byte
        // operator string therefore writes a length byte of 80 and passes 80 to putString.
        int length = Math.min(operator.getBytes().length, 80);
        writer.put((byte) length);
        writer.putString(operator, length);
        // The patient ID is capped on its char count, so a 25-char ID gives a length byte of 20.
        length = Math.min(patientId.length(), 20);
        writer.put((byte) length);
        writer.putString(patientId, length);
        // Only the last and first names are joined, with one separator, and the result is capped
        // at 48 encoded bytes in the same way as the operator string.
        String patient = patientLastName + (char) pSeparator + patientFirstName;
        length = Math.min(patient.getBytes().length, 48);
        writer.put((byte) length);
        writer.putString(patient, length);
        writer.putDate(patientBirthDate);
        // The sex char is narrowed to its low byte, so 'M' is written as 0x4D.
        writer.put((byte) patientSex);
        writer.put((byte) 0);
        // The signature is empty by default and has no setter, so the payload ends with a zero
        // length and no signature bytes.
        writer.putInt(signature.length);
        writer.put(signature);

        return writer.get();
    }

    @Override
    protected int eventId() {
        return 0x60;
    }
}
