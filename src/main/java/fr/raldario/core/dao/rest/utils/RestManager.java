/*
 * Process-wide holder of one RestTemplate and the API base URL, built from an Environment. The
 * constructor tunes JSON handling, appends the byte-array and form converters, installs the custom
 * error handler and request factory, and then composes the URL. Callers obtain the instance
 * through getInstance and read the template and URL from it.
 */
package fr.raldario.core.dao.rest.utils;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.raldario.core.dao.environment.Environment;

import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Manages the REST communications: holds the configured RestTemplate and the base URL
 * built from the environment.
 */


public class RestManager {

    private static RestManager instance;

    private final RestTemplate mTemplate;

    private String mUrl;

    public static RestManager getInstance(final Context pContext,
        final Environment pEnvironment) {
        // Context and environment are used only on first creation; later calls return the existing
        // instance even when given a different environment.
        if (instance == null)
            init(pContext, pEnvironment);

        return instance;
    }

    /**
     * Always replaces the instance, so calling it again rebuilds the template and URL from the
     * given environment.
     */
    public static void init(final Context pContext, final Environment pEnvironment) {
        instance = new RestManager(pContext, pEnvironment);
    }

    private RestManager(final Context pContext, final Environment pEnvironment) {
        final TLSSimpleClientHttpRequestFactory requestFactory =
            new TLSSimpleClientHttpRequestFactory();

        mTemplate = new RestTemplate(requestFactory);

        // Reconfigures only the Jackson converters already in the default list, so unknown JSON
        // fields are ignored and beans without properties serialize instead of failing.
        for (HttpMessageConverter converter : mTemplate.getMessageConverters()) {
            if (converter instanceof MappingJackson2HttpMessageConverter) {
                final MappingJackson2HttpMessageConverter jsonMessageConverter =
                    (MappingJackson2HttpMessageConverter) converter;
                final ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
                jsonMessageConverter.setObjectMapper(objectMapper);
            }
        }

        // Appended after the defaults, so RestTemplate tries these converters only after the ones
        // already present.
        mTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());

        FormHttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();

        mTemplate.getMessageConverters().add(formHttpMessageConverter);

        mTemplate.setErrorHandler(new ResponseErrorHandler());

        // The environment URL is a format string whose placeholder receives the client. One
        // trailing slash is dropped before the API path is appended, so a formatted "base/" with
        // API "/v1" gives "base/v1".
        mUrl = String.format(pEnvironment.getUrl(), pEnvironment.getClient());

        if (mUrl.endsWith("/")) mUrl = mUrl.substring(0, mUrl.length() - 1);

        mUrl += pEnvironment.getApi();
    }

    public RestTemplate getTemplate() {
        return mTemplate;
    }

    public String getBaseUrl() {
        return mUrl;
    }

    /**
     * Returns the same string as getBaseUrl.
     */
    public String getUrl() {
        return mUrl;
    }
}
