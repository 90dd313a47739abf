package fr.raldario.core.dao.rest.exception;

import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * Marks 4xx responses. Adds nothing to the base class, so getErrorResponse behaves exactly as in
 * HttpStatusCodeResponseException.
 */
public class HttpClientErrorResponseException extends HttpStatusCodeResponseException {

    /**
     * Constructs a new instance of {@code HttpClientErrorResponseException} with the given status code.
     *
     * @param statusCode the status code
     */
    public HttpClientErrorResponseException(HttpStatus statusCode) {
        super(statusCode);
    }

    /**
     * Constructs a new instance of {@code HttpClientErrorResponseException} with the given status code
     * and status text.
     *
     * @param statusCode the status code
     * @param statusText the status text
     */
    public HttpClientErrorResponseException(HttpStatus statusCode, String statusText) {
        super(statusCode, statusText);
    }

    /**
     * Constructs a new instance of {@code HttpClientErrorResponseException} with the given parameters.
     *
     * @param statusCode the status code
     * @param statusText the status text
     * @param responseBody the response body content
     * @param responseCharset the response body charset
     */
    public HttpClientErrorResponseException(HttpStatus statusCode, String statusText,
        byte[] responseBody, Charset responseCharset) {
        super(statusCode, statusText, responseBody, responseCharset);
    }

    /**
     * Constructs a new instance of {@code HttpClientErrorResponseException} with the given parameters.
     *
     * @param statusCode the status code
     * @param statusText the status text
     * @param responseHeaders the headers of the response
     * @param responseBody the response body content
     * @param responseCharset the response body charset
     */
    public HttpClientErrorResponseException(HttpStatus statusCode, String statusText,
        HttpHeaders responseHeaders, byte[] responseBody, Charset responseCharset) {
        // All constructors forward unchanged; the headers variant is the only one that keeps
        // response headers for callers.
        super(statusCode, statusText, responseHeaders, responseBody, responseCharset);
    }

}
