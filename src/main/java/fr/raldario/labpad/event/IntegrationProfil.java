package fr.raldario.labpad.event;

/**
 * Profil d'intégration du LabPad.
 */
public interface IntegrationProfil {
    byte getMode();
    byte getSeparator();
    byte getConfigurationActivationFlag();
    byte getFleetIdSize();
    String getFleetId();
    int getNbWorkList();
    int getNbPatient();
    int getNbOperators();
    int getNbComments();
}
