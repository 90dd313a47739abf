package fr.raldario.labpad;

import java.util.List;

/**
 * Résultats de la recherche de LabPad faite par LabPadManager.
 */
public interface LabPadManagerCallback {
    void onScanResult(LabPadManager pManager, List<LabPad> pLabPads);
    void onScanFailed(int pErrorCode);
}
