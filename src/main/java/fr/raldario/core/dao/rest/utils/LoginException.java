package fr.raldario.core.dao.rest.utils;

import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;

import org.springframework.http.HttpStatus;

/**
 * Unchecked; Asynchronous reports it as LOGIN. Built from a refused connection it keeps the HTTP
 * status (UNAUTHORIZED, LOCKED), otherwise the status is null and only the message is set.
 */
public class LoginException extends RuntimeException {

    private HttpStatus mStatusCode;

    public LoginException(String detailMessage) {
        super(detailMessage);
    }

    public LoginException(HttpClientErrorResponseException exception) {
        super(exception.getMessage(), exception);
        mStatusCode = exception.getStatusCode();
    }

    public HttpStatus getStatusCode() {
        return mStatusCode;
    }
}
