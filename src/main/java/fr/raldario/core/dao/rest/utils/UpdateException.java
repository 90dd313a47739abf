/*
 * Unchecked exception that Asynchronous maps to the UPDATE category; its constructors only forward
 * to RuntimeException.
 */
package fr.raldario.core.dao.rest.utils;

public class UpdateException extends RuntimeException {

    public UpdateException() {
        super();
    }

    public UpdateException(String detailMessage) {
        super(detailMessage);
    }

    public UpdateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UpdateException(Throwable throwable) {
        super(throwable);
    }
}
