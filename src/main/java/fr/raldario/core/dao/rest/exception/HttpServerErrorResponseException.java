package fr.raldario.core.dao.rest.exception;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.raldario.core.beans.ErrorResponse;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * Marks 5xx responses. Keeps its own cached ErrorResponse, separate from the base class field, but
 * parses it the same way.
 */
public class HttpServerErrorResponseException extends HttpStatusCodeResponseException {

    private ErrorResponse mErrorResponse;

    /**
     * Constructs a new instance of {@code HttpServerErrorResponseException} with the given status code.
     *
     * @param statusCode the status code
     */
    public HttpServerErrorResponseException(HttpStatus statusCode) {
        super(statusCode);
    }

    /**
     * Constructs a new instance of {@code HttpServerErrorResponseException} with the given status code
     * and status text.
     *
     * @param statusCode the status code
     * @param statusText the status text
     */
    public HttpServerErrorResponseException(HttpStatus statusCode, String statusText) {
        super(statusCode, statusText);
    }

    /**
     * Constructs a new instance of {@code HttpServerErrorResponseException} with the given parameters.
     *
     * @param statusCode the status code
     * @param statusText the status text
     * @param responseBody the response body content
     * @param responseCharset the response body charset
     */
    public HttpServerErrorResponseException(HttpStatus statusCode, String statusText,
        byte[] responseBody, Charset responseCharset) {
        super(statusCode, statusText, responseBody, responseCharset);
    }

    /**
     * Constructs a new instance of {@code HttpServerErrorResponseException} with the given parameters.
     *
     * @param statusCode the status code
     * @param statusText the status text
     * @param responseHeaders the headers of the response
     * @param responseBody the response body content
     * @param responseCharset the response body charset
     */
    public HttpServerErrorResponseException(HttpStatus statusCode, String statusText,
        HttpHeaders responseHeaders, byte[] responseBody, Charset responseCharset) {
        super(statusCode, statusText, responseHeaders, responseBody, responseCharset);
    }

    /**
     * A failed parse is not cached, so each later call parses the body again.
     */
    @Override
    public ErrorResponse getErrorResponse() {
        if (mErrorResponse == null) {
            try {
                // A default ObjectMapper rejects unknown JSON properties, unlike the mapper set up
                // in RestManager. A body with extra fields therefore gives null here.
                mErrorResponse = new ObjectMapper()
                    .readValue(getResponseBodyAsByteArray(), ErrorResponse.class);
            } catch (IOException pE) {
                return null;
            }
        }

        return mErrorResponse;
    }
}
