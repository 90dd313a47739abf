package fr.raldario.core.dao.rest.exception;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.raldario.core.beans.ErrorResponse;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Spring status-code exception that can also decode the response body into an ErrorResponse.
 */
public class HttpStatusCodeResponseException extends HttpStatusCodeException {

    private ErrorResponse mErrorResponse;

    /**
     * Constructs a new instance of {@code HttpStatusCodeResponseException} with the given status code.
     *
     * @param statusCode the status code
     */
    public HttpStatusCodeResponseException(HttpStatus statusCode) {
        super(statusCode);
    }

    /**
     * Constructs a new instance of {@code HttpStatusCodeResponseException} with the given status code
     * and status text.
     *
     * @param statusCode the status code
     * @param statusText the status text
     */
    public HttpStatusCodeResponseException(HttpStatus statusCode, String statusText) {
        super(statusCode, statusText);
    }

    /**
     * Constructs a new instance of {@code HttpStatusCodeResponseException} with the given parameters.
     *
     * @param statusCode the status code
     * @param statusText the status text
     * @param responseBody the response body content
     * @param responseCharset the response body charset
     */
    public HttpStatusCodeResponseException(HttpStatus statusCode, String statusText,
        byte[] responseBody, Charset responseCharset) {
        super(statusCode, statusText, responseBody, responseCharset);
    }

    /**
     * Constructs a new instance of {@code HttpStatusCodeResponseException} with the given parameters.
     *
     * @param statusCode the status code
     * @param statusText the status text
     * @param responseHeaders the headers of the response
     * @param responseBody the response body content
     * @param responseCharset the response body charset
     */
    public HttpStatusCodeResponseException(HttpStatus statusCode, String statusText,
        HttpHeaders responseHeaders, byte[] responseBody, Charset responseCharset) {
        super(statusCode, statusText, responseHeaders, responseBody, responseCharset);
    }

    /**
     * Parses lazily on first call and caches a successful result.
     */
    public ErrorResponse getErrorResponse() {
        if (mErrorResponse == null) {
            try {
                // An empty or non-JSON body raises an IOException and yields null. Callers must
                // handle null even when a body was present.
                mErrorResponse = new ObjectMapper()
                    .readValue(getResponseBodyAsByteArray(), ErrorResponse.class);
            } catch (IOException pE) {
                return null;
            }
        }

        return mErrorResponse;
    }
}
