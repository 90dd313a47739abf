/*
 * Unchecked exception offering the four standard constructor forms, so it can be thrown without
 * being declared and can wrap a cause.
 */
package fr.raldario.core.dao.utils;

public class HourException extends RuntimeException {

    public HourException() {

    }

    public HourException(String detailMessage) {
        super(detailMessage);
    }

    public HourException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HourException(Throwable throwable) {
        super(throwable);
    }
}
