/*
 * Fetches AES records and their PDF documents from the REST server and keeps them in the local
 * database through the sql AesDaoImpl. Single-bean find, create, update and delete all throw
 * UnsupportedOperationException. Each request runs inside a RestMethod passed to tryThis. The PDF
 * download sends an MD5 of the file already on disk as If-None-Match. It then writes any returned
 * bytes to a new private file and records that file's name on the bean before saving the bean
 * locally.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;
import android.util.Log;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.dao.AesDao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class AesDaoImpl extends AbstractDao implements AesDao {

    public AesDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AesBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AesBeans create(Environment pEnvironment, AesBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AesBeans update(Environment pEnvironment, AesBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, AesBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Loads the sampler's AES list from aes/{samplerPK} and returns the result of the sql
     * implementation's saveByServerPK on those beans, rather than the response list itself.
     */
    public List<AesBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {
        return tryThis(new RestMethod<List<AesBeans>>() {
            @Override
            public List<AesBeans> execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                vUriVars.put("samplerPK", pSamplerPK);

                ListResponse<AesBeans> vRet =
                        exchange(pEnvironment, HttpMethod.GET, "aes/{samplerPK}", vUriVars);

                return new fr.raldario.thuit_core.dao.sql.AesDaoImpl(mContext)
                        .saveByServerPK(pEnvironment, vRet.getBeans());
            }
        });
    }

    /**
     * Downloads the PDF for pBean; the bean is changed and saved locally only when the server
     * sends a non-empty body, otherwise it is returned as it was.
     */
    public void download(final Environment pEnvironment, final AesBeans pBean) throws DaoException {
        tryThis(new RestMethod<AesBeans>() {
            @Override
            public AesBeans execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                String vUrl = getUrl(pEnvironment, "aes/pdf");

                MediaType vMediaType = new MediaType("application", "pdf");
                Map<String, String> vHeaders = new HashMap<>();
                // pdf holds a file name relative to getFilesDir(), the same directory
                // openFileOutput writes to below, so a previous download is found here.
                if (pBean.getPdf() != null) {
                    File vFile = new File(mContext.getFilesDir(), pBean.getPdf());
                    if (vFile.exists()) {
                        String vChecksum = checksum(vFile);
                        if (vChecksum != null) {
                            // HTTP conditional request: the server can answer without a body when
                            // its copy has this MD5. If the checksum could not be computed, no
                            // header is sent and the full file is requested.
                            vHeaders.put("If-None-Match", vChecksum);
                        }
                    }
                }

                HttpEntity<?> entity =
                        getEntity(pEnvironment, Collections.singletonList(vMediaType), vHeaders);

                ResponseEntity<byte[]> vEntity =
                        getTemplate(pEnvironment).exchange(vUrl, HttpMethod.GET, entity, byte[].class, vUriVars);

                // A null or zero-length body, as with a not-modified answer, skips writing and
                // falls through to return pBean untouched.
                if (vEntity.getBody() != null && vEntity.getBody().length > 0) {
                    // A fresh UUID name each time means a new download never overwrites the file
                    // the checksum was taken from.
                    String vRandomName = String.format("%s.pdf", UUID.randomUUID().toString());
                    InputStream vIn = null;
                    FileOutputStream vOut = null;
                    try {
                        vIn = new ByteArrayInputStream(vEntity.getBody());
                        vOut = mContext.openFileOutput(vRandomName, Context.MODE_PRIVATE);
                        byte[] vByte = new byte[1024];
                        int vRead;
                        while ((vRead = vIn.read(vByte)) != -1) {
                            vOut.write(vByte, 0, vRead);
                        }
                        // The bean is changed only after every byte is written, so a failed write
                        // leaves pdf pointing at the previous file.
                        pBean.setPdf(vRandomName);
                        pBean.setUploaded(true);
                    } catch (IOException vEx) {
                        // en cas d'erreur d'écriture, le fichier partiel est supprimé et l'erreur remontée
                        mContext.deleteFile(vRandomName);
                        throw new IllegalStateException("Erreur lors de l'écriture du PDF", vEx);
                    } finally {
                        try {
                            vIn.close();
                            vOut.close();
                        } catch (Exception ignore) {
                        }
                    }
                    // This runs only after the whole body has been written.
                    return new fr.raldario.thuit_core.dao.sql.AesDaoImpl(mContext).update(pEnvironment, pBean);
                }
                return pBean;
            }
        });
    }

    /**
     * Returns the lowercase hex MD5 of the file, or null after logging if the file can't be read
     * or MD5 is unavailable; on null the caller sends no If-None-Match header.
     */
    private String checksum(File f) {
        MessageDigest vDigest = null;
        InputStream vIn = null;
        DigestInputStream vDigIn = null;
        try {
            vDigest = MessageDigest.getInstance("MD5");
            vIn = new FileInputStream(f);
            vDigIn = new DigestInputStream(vIn, vDigest);
            byte[] buffer = new byte[1024];
            // reading through the stream feeds the digest
            while (vDigIn.read(buffer) != -1) {
            }
            // bytes to hex
            byte[] digest = vDigest.digest();
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // keeping a leading zero: byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 255
                // + 256 = 511, "1ff", then "ff".
                result.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            return result.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("fr.raldario", "Erreur lors de la génération du checksum", e);
        } finally {
            if (vIn != null) {
                try {
                    vIn.close();
                } catch (IOException vIOExc) {
                }
            }
            if (vDigIn != null) {
                try {
                    vDigIn.close();
                } catch (IOException vIOExc) {
                }
            }
        }
        return null;
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<AesBeans>>() {
        };
    }

}
