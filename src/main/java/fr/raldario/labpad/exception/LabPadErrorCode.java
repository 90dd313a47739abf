package fr.raldario.labpad.exception;

/**
 * Codes d'erreur du LabPad. LabPadException.getCode() renvoie l'ordinal.
 */
public enum LabPadErrorCode {
    WRITE_DESCRIPTOR_FAIL,
    WRITE_COMMAND,
    BAD_VERSION,
    BAD_CHECKSUM,
    NOT_READY,
    NO_OBSERVATION,
    NO_LABPAD_DETECTED,
    BAD_DATA_RECEIVE_FROM_CHARACTERISTIC,
    SCAN_FAILED,
    ERROR_BLE,
    CANCEL_CONNECTION
}
