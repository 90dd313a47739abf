/*
 * Mutable parameter object for starting a measurement. It holds a test code in the loinc field, an
 * accession number, operator identity and patient identity, each with a getter and setter. The
 * activity fills it and passes it to LabPad.startMesure. Every reference field stays null until
 * set.
 */
package fr.raldario.labpad.command;

import java.util.Date;

public class ObservationInformation {
    private String loinc;
    private String accessionNumber;
    /**
     * Both store flags stay false unless a caller sets them, and the activity shown never does.
     */
    private boolean operatorStoreFlag = false;
    private boolean patientStoreFlag = false;

    /**
     * Operator fields: the activity sets a short code and both names.
     */
    private String operatorCode;
    private String operatorLastName;
    private String operatorFirstName;

    /**
     * Patient fields: an id string, names, birth date and sex.
     */
    private String patientId;
    private String patientLastName;
    private String patientFirstName;
    private Date patientBirthDate;
    /**
     * A single character such as 'M'; left unset, it holds the zero char.
     */
    private char patientSex;

    public String getLoinc() {
        return loinc;
    }

    public void setLoinc(String pLoinc) {
        loinc = pLoinc;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String pAccessionNumber) {
        accessionNumber = pAccessionNumber;
    }

    public boolean isOperatorStoreFlag() {
        return operatorStoreFlag;
    }

    public void setOperatorStoreFlag(boolean pOperatorStoreFlag) {
        operatorStoreFlag = pOperatorStoreFlag;
    }

    public boolean isPatientStoreFlag() {
        return patientStoreFlag;
    }

    public void setPatientStoreFlag(boolean pPatientStoreFlag) {
        patientStoreFlag = pPatientStoreFlag;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String pOperatorCode) {
        operatorCode = pOperatorCode;
    }

    public String getOperatorLastName() {
        return operatorLastName;
    }

    public void setOperatorLastName(String pOperatorLastName) {
        operatorLastName = pOperatorLastName;
    }

    public String getOperatorFirstName() {
        return operatorFirstName;
    }

    public void setOperatorFirstName(String pOperatorFirstName) {
        operatorFirstName = pOperatorFirstName;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String pPatientId) {
        patientId = pPatientId;
    }

    public String getPatientLastName() {
        return patientLastName;
    }

    public void setPatientLastName(String pPatientLastName) {
        patientLastName = pPatientLastName;
    }

    public String getPatientFirstName() {
        return patientFirstName;
    }

    public void setPatientFirstName(String pPatientFirstName) {
        patientFirstName = pPatientFirstName;
    }

    public Date getPatientBirthDate() {
        return patientBirthDate;
    }

    public void setPatientBirthDate(Date pPatientBirthDate) {
        patientBirthDate = pPatientBirthDate;
    }

    public char getPatientSex() {
        return patientSex;
    }

    public void setPatientSex(char pPatientSex) {
        patientSex = pPatientSex;
    }
}
