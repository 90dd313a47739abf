/*
 * Talks to the server's device endpoints: it creates or updates a device bean over POST or PUT,
 * looks one up by type and serial number, and downloads a logo image into app-private storage.
 * save picks between create and update from the bean's server id. download sends an MD5 of the
 * logo file it already has as an If-None-Match header, and it overwrites the local file only when
 * the server returns a non-empty body.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;
import android.util.Log;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.thuit_core.beans.DeviceBeans;
import fr.raldario.thuit_core.dao.DeviceDao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class DeviceDaoImpl extends AbstractDao implements DeviceDao {

    public DeviceDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public DeviceBeans create(Environment pEnvironment, DeviceBeans pBean) {
        // POSTs the bean to device with no URI variables and returns the first bean of the
        // response, or null when the list is empty.
        return tryThis(() -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> uriVariables = new HashMap<>();
            ListResponse<DeviceBeans> reponse = exchange(pEnvironment, HttpMethod.POST, "device", uriVariables, pBean);
            return reponse.getBeans().isEmpty() ? null : reponse.getBeans().get(0);
        });
    }

    @Override
    public DeviceBeans update(Environment pEnvironment, DeviceBeans pBean) {
        // The server id fills {id}, so a bean with server id 42 is PUT to device/42; the first
        // returned bean is the result, or null if none comes back.
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("id", pBean.getServerId());
            ListResponse<DeviceBeans> reponse = exchange(pEnvironment, HttpMethod.PUT, "device/{id}", uriVariables, pBean);
            return reponse.getBeans().isEmpty() ? null : reponse.getBeans().get(0);
        });
    }

    @Override
    public int delete(Environment pEnvironment, DeviceBeans pBean) {
        return 0;
    }

    @Override
    public DeviceBeans find(Environment pEnvironment, String pPK) {
        return null;
    }

    /**
     * Queries the device list by type and serial number and returns the first match, or null when
     * the response is empty.
     */
    public DeviceBeans find(Environment pEnvironment, Long pType, String pSerialNumber) {
        return tryThis(() -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("type", pType);
            uriVariables.put("serialNumber", pSerialNumber);
            ListResponse<DeviceBeans> devices = exchange(pEnvironment, HttpMethod.GET, "device?type={type}&serialNumber={serialNumber}", new HashMap<>(), uriVariables);
            return devices.getBeans().isEmpty() ? null : devices.getBeans().get(0);
        });
    }

    /**
     * A bean with a null server id has never been stored on the server, so it is POSTed; any other
     * bean is PUT to its id. Both branches run their own tryThis nested inside this one.
     */
    public DeviceBeans save(final Environment pEnvironment, final DeviceBeans pBean) {
        return tryThis(() -> {
            if (pBean.getServerId() == null) {
                return create(pEnvironment, pBean);
            } else {
                return update(pEnvironment, pBean);
            }
        });
    }

    /**
     * Fetches the logo from device/logo with the raw template rather than exchange, because the
     * body is bytes and not a ListResponse, and it always returns null.
     */
    public void download(final Environment pEnvironment) {
        tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            String url = getUrl(pEnvironment, "device/logo");
            MediaType logo = MediaType.valueOf("application/octet-stream");
            Map<String, String> headers = new HashMap<>();
            // The same file name avalun.jpg is read here through getFilesDir and written below
            // through openFileOutput, so the checksum always describes the copy that a download
            // would replace.
            File avalun = new File(mContext.getFilesDir(), "avalun.jpg");
            if (avalun.exists()) {
                String checksum = checksum(avalun);
                // If the checksum fails it comes back as null, and the request then goes out
                // without If-None-Match, so the server sends the full logo.
                if (checksum != null) {
                    headers.put("If-None-Match", checksum);
                }
            }
            HttpEntity entity = getEntity(pEnvironment, Collections.singletonList(logo), headers);
            ResponseEntity<byte[]> exchange = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, entity, byte[].class, uriVariables);
            // An empty or missing body leaves the existing file untouched; only non-empty bytes
            // are copied into avalun.jpg in MODE_PRIVATE, 1024 bytes at a time.
            if (exchange.getBody() != null && exchange.getBody().length > 0) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = new ByteArrayInputStream(exchange.getBody());
                    os = mContext.openFileOutput("avalun.jpg", Context.MODE_PRIVATE);
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        is.close();
                        os.close();
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        });
    }

    /**
     * Reads the whole file through a DigestInputStream so that every read feeds MD5, then renders
     * the digest as lowercase hex; it returns null on an I/O error or when MD5 is unavailable.
     */
    private String checksum(File pFile) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = null;
            DigestInputStream os = null;
            try {
                is = new FileInputStream(pFile);
                os = new DigestInputStream(is, md);
                byte[] buffer = new byte[1024];
                while (os.read(buffer) != -1) {
                    // DigestInputStream met à jour le digest à chaque lecture
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }

            byte[] array = md.digest();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length; ++i) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so
                // byte 0x0a becomes 266, then "10a", then "0a"; the 16-byte MD5 therefore always
                // gives 32 characters.
                sb.append(Integer.toString((array[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("fr.raldario", "Erreur lors de la génération du checksum", e);
        }
        return null;
    }

    /**
     * Type token for ListResponse<DeviceBeans>, captured through the anonymous subclass.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<DeviceBeans>>() {
        };
    }

}
