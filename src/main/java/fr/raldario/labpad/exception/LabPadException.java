/*
 * Checked exception that carries a LabPadErrorCode along with the usual message and cause; getCode
 * exposes that code as an int.
 */
package fr.raldario.labpad.exception;

public class LabPadException extends Exception {
    private final LabPadErrorCode code;

    public LabPadException(LabPadErrorCode pCode) {
        super();
        code = pCode;
    }

    public LabPadException(String message, LabPadErrorCode pCode) {
        super(message);
        code = pCode;
    }

    public LabPadException(String message, Throwable cause, LabPadErrorCode pCode) {
        super(message, cause);
        code = pCode;
    }

    public LabPadErrorCode getLabPadErrorCode() {
        return code;
    }

    /**
     * Returns the constant's position in LabPadErrorCode, so reordering the enum changes the
     * number; a null code throws NullPointerException here.
     */
    public int getCode() {
        return code.ordinal();
    }
}
