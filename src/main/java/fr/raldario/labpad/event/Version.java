package fr.raldario.labpad.event;

/**
 * Version du LabPad : type, numéro de série, version logicielle et tests disponibles (codes LOINC).
 */
public interface Version {
    int getDeviceType();
    String getSerialNumber();
    String getSoftwareVersionNumber();
    String[] getAvailableTest();
}
