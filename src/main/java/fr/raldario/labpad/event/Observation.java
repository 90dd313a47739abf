package fr.raldario.labpad.event;

import java.util.Date;

/**
 * Résultat d'une observation faite par le LabPad.
 */
public interface Observation {
    String getPrimaryLOINC();
    float getMeasureValue1();
    String getSecondaryLOINC();
    float getMeasureValue2();
    Date getMeasureDate();
    String getLabPadSerialNumber();
    long getTestOrderNumber();
    int getBatchNumber();
    boolean isQc();
    byte getQcStatus();
    byte getAccessionNumberSize();
    String getAccessionNumber();
    byte getOperatorDataSize();
    String getOperatorCode();
    String getOperatorLastName();
    String getOperatorFirstName();
    byte getPatientIdSize();
    String getPatientId();
    byte getPatientNameSize();
    String getPatientLastName();
    String getPatientFirstName();
    Date getPatientBirthDate();
    char getPatientSex();
    int getQualityScore();
}
