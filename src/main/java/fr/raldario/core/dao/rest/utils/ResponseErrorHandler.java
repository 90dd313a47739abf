/*
 * Reads the status once and then the body before throwing, so the exception still holds the body
 * bytes after the response is closed. Any status outside 4xx and 5xx falls back to the handling of
 * Spring's DefaultResponseErrorHandler.
 */
package fr.raldario.core.dao.rest.utils;

import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.exception.HttpServerErrorResponseException;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Turns 4xx answers into HttpClientErrorResponseException and 5xx answers into
 * HttpServerErrorResponseException, both carrying the response body for getErrorResponse.
 */
public class ResponseErrorHandler extends DefaultResponseErrorHandler {

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        final HttpStatus statusCode = getHttpStatusCode(response);
        // series() groups a status by its first digit: 404 gives CLIENT_ERROR and 503 gives
        // SERVER_ERROR.
        switch (statusCode.series()) {
            case CLIENT_ERROR:
                throw new HttpClientErrorResponseException(statusCode, response.getStatusText(),
                    response.getHeaders(), getResponseBody(response), getCharset(response));
            case SERVER_ERROR:
                throw new HttpServerErrorResponseException(statusCode, response.getStatusText(),
                    response.getHeaders(), getResponseBody(response), getCharset(response));
            // No case falls through, because each branch ends by throwing or by delegating.
            default:
                super.handleError(response);
        }
    }
}
