/*
 * Request factory used by RestManager. After Spring's standard connection setup, it installs a
 * TLSSocketFactory on API levels below 20 and applies fixed timeouts to every connection.
 */
package fr.raldario.core.dao.rest.utils;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class TLSSimpleClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod)
            throws IOException {
        super.prepareConnection(connection, httpMethod);
        if (Build.VERSION.SDK_INT < 20) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(
                        new TLSSocketFactory());

                // Also replaces the process-wide default, which affects every HttpsURLConnection
                // created afterwards.
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.getStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.getStackTrace();
            }
        }
        // Set after super.prepareConnection so that these values, 5 s to connect and 10 s to read
        // (in milliseconds), override any timeouts configured on the factory.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
    }
}
