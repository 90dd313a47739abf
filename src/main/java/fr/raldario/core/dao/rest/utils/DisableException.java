/*
 * Unchecked exception that Asynchronous maps to the DISABLE category; its constructors only
 * forward to RuntimeException.
 */
package fr.raldario.core.dao.rest.utils;

public class DisableException extends RuntimeException {

    public DisableException() {
        super();
    }

    public DisableException(String detailMessage) {
        super(detailMessage);
    }

    public DisableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DisableException(Throwable throwable) {
        super(throwable);
    }
}
