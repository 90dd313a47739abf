package fr.raldario.labpad.event;

/**
 * État de fonctionnement du LabPad (0 au repos, 1 en mesure).
 */
public interface DeviceFunctioningStatus {
    byte getFunctioningStatus();
    byte getTsmartPresence();
}
