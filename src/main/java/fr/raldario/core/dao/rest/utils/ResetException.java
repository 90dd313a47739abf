/*
 * Unchecked exception that Asynchronous maps to the RESET category; its constructors only forward
 * to RuntimeException.
 */
package fr.raldario.core.dao.rest.utils;

public class ResetException extends RuntimeException {

    public ResetException() {
        super();
    }

    public ResetException(String detailMessage) {
        super(detailMessage);
    }

    public ResetException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ResetException(Throwable throwable) {
        super(throwable);
    }
}
