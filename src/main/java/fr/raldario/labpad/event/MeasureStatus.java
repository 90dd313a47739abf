package fr.raldario.labpad.event;

/**
 * Compteurs d'observations, de mesures et de contrôles qualité du LabPad.
 */
public interface MeasureStatus {
    int getNbTotalObs();
    int getNbUnreadObs();
    int getNbTotalMeas();
    int getNbUnreadMeas();
    int getNbTotalQC();
    int getNbUnreadQC();
}
