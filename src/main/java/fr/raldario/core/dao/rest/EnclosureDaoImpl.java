/*
 * Moves enclosure files between the server and the app's private file storage and records each
 * transfer through the SQL EnclosureDaoImpl. The three download paths GET raw bytes and write them
 * under a fresh random name with a .jpg suffix. They then set the bean's link to that name and set
 * its uploaded flag. The upload path posts the file named by the link as multipart data. Every
 * transfer first returns early when the uploaded flag is already set, so that flag gates both
 * directions, and each request runs inside tryThis and ends with a local update of the enclosure.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.widget.ImageView;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.EnclosureDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class EnclosureDaoImpl extends AbstractDao implements EnclosureDao {

    private final static String TAG = "fr.raldario";

    public EnclosureDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * The anonymous subclass keeps ListResponse<EnclosureBeans> as a runtime type; the transfer
     * methods here call the template directly and ask for byte[] or Void instead.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EnclosureBeans>>() {
        };
    }

    /**
     * Only the transfer methods below are supported; record-level operations throw.
     */
    @Override
    public EnclosureBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnclosureBeans create(Environment pEnvironment, EnclosureBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnclosureBeans update(Environment pEnvironment, EnclosureBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, EnclosureBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Downloads by the enclosure's server key. The update result from tryThis is discarded, so
     * callers see the outcome only through the mutated bean.
     */
    public void download(final Environment pEnvironment, final EnclosureBeans pEnclosure) throws DaoException {
        if (pEnclosure.isUploaded())
            return;

        tryThis(new AbstractDao.RestMethod<EnclosureBeans>() {
            @Override
            public EnclosureBeans execute() throws DaoException {

                Map<String, Object> vars = new HashMap<String, Object>();
                vars.put("stringPK", pEnclosure.getServerPK());

                String url = getUrl(pEnvironment, "enclosure/file/{stringPK}");
                // Accepts application/octet-stream, matching the byte[] response type requested on
                // the next line.
                HttpEntity httpEntity = getEntity(pEnvironment, Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
                ResponseEntity<byte[]> response = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, httpEntity, byte[].class, vars);

                // Each call picks a new UUID name such as <uuid>.jpg, so repeated downloads of the
                // same enclosure write separate files; the suffix is .jpg whatever the content.
                String stringPK = String.format("%s.jpg", UUID.randomUUID().toString());

                OutputStream out = null;
                InputStream inputStream = null;
                try {
                    // A missing body is turned into an IOException so it takes the same path as a
                    // failed write.
                    if (response.getBody() == null)
                        throw new IOException("empty body");
                    inputStream = new ByteArrayInputStream(response.getBody());
                    // MODE_PRIVATE creates the file in the app's internal files directory, the
                    // same directory that upload resolves links against.
                    out = mContext.openFileOutput(stringPK, mContext.MODE_PRIVATE);

                    // Copies in 1024-byte chunks until read returns -1; a 3000-byte body takes
                    // reads of 1024, 1024 and 952 bytes.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }

                    // The link and flag are set only after the whole copy has finished without an
                    // exception.
                    pEnclosure.setLink(stringPK);
                    pEnclosure.setUploaded(true);
                } catch (IOException io) {
                    // a failed write leaves the enclosure not uploaded
                } finally {
                    // Each stream is closed in its own try, so a failing close of the input still
                    // lets the output close.
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                    }
                }
                // Runs whether or not the write succeeded, so the local record is updated even
                // when the flag stayed false.
                return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext).update(pEnvironment, pEnclosure);
            }
        });
    }

    /**
     * Follows the same flow as download, but requests a server-scaled image sized to the view.
     */
    public void downloadImage(final Environment pEnvironment, final EnclosureBeans pEnclosure, final ImageView pImageView) throws DaoException {
        if (pEnclosure.isUploaded())
            return;

        tryThis(new AbstractDao.RestMethod<EnclosureBeans>() {
            @Override
            public EnclosureBeans execute() throws DaoException {

                Map<String, Object> vars = new HashMap<String, Object>();
                vars.put("stringPK", pEnclosure.getServerPK());
                // getWidth and getHeight are 0 until the view has been laid out, and such zeros
                // are sent as they are in the query.
                vars.put("width", pImageView.getWidth());
                vars.put("height", pImageView.getHeight());

                String url = getUrl(pEnvironment, "enclosure/image/{stringPK}?width={width}&height={height}");
                HttpEntity httpEntity = getEntity(pEnvironment, Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
                ResponseEntity<byte[]> response = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, httpEntity, byte[].class, vars);

                String stringPK = String.format("%s.jpg", UUID.randomUUID().toString());

                OutputStream out = null;
                InputStream inputStream = null;
                try {
                    if (response.getBody() == null)
                        throw new IOException("empty body");
                    inputStream = new ByteArrayInputStream(response.getBody());
                    out = mContext.openFileOutput(stringPK, mContext.MODE_PRIVATE);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }

                    pEnclosure.setLink(stringPK);
                    pEnclosure.setUploaded(true);
                } catch (IOException io) {
                    // a failed write leaves the enclosure not uploaded
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                    }
                }
                return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext).update(pEnvironment, pEnclosure);
            }
        });
    }

    /**
     * This variant is keyed by the fact's server key instead of the enclosure's, and it reads and
     * writes the enclosure held by the fact.
     */
    public void download(final Environment pEnvironment, final FactBeans pFact) throws DaoException {
        if (pFact.getEnclosure().isUploaded())
            return;

        tryThis(new AbstractDao.RestMethod<EnclosureBeans>() {
            @Override
            public EnclosureBeans execute() throws DaoException {
                Map<String, Object> vars = new HashMap<String, Object>();
                vars.put("factPK", pFact.getServerPK());

                String url = getUrl(pEnvironment, "enclosure/file/fact/{factPK}");
                HttpEntity httpEntity = getEntity(pEnvironment, Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
                ResponseEntity<byte[]> response = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, httpEntity, byte[].class, vars);

                String stringPK = String.format("%s.jpg", UUID.randomUUID().toString());

                // A null body skips the write entirely instead of throwing, with the same effect:
                // the flag stays false and the record is still updated.
                if (response.getBody() != null) {
                    OutputStream out = null;
                    InputStream inputStream = null;
                    try {
                        inputStream = new ByteArrayInputStream(response.getBody());
                        out = mContext.openFileOutput(stringPK, mContext.MODE_PRIVATE);

                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }

                        pFact.getEnclosure().setLink(stringPK);
                        pFact.getEnclosure().setUploaded(true);
                    } catch (IOException io) {
                        // a failed write leaves the enclosure not uploaded
                    } finally {
                        try {
                            if (inputStream != null)
                                inputStream.close();
                        } catch (IOException e) {
                        }
                        try {
                            if (out != null)
                                out.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext).update(pEnvironment, pFact.getEnclosure());
            }
        });
    }

    /**
     * Sends the local file named by the enclosure's link and returns the SQL update result. If the
     * bean is already flagged, it is returned untouched.
     */
    public EnclosureBeans upload(final Environment pEnvironment, final EnclosureBeans pEnclosure) throws DaoException {
        if (pEnclosure.isUploaded())
            return pEnclosure;

        return tryThis(new AbstractDao.RestMethod<EnclosureBeans>() {
            @Override
            public EnclosureBeans execute() throws DaoException {

                String url = getUrl(pEnvironment, "enclosure/file");
                MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();

                String filePath = pEnclosure.getLink();
                // The link is treated as a name relative to the app's files directory, matching
                // where the downloads store their files.
                File file = new File(mContext.getFilesDir(), filePath);
                Resource fileSystemResource = new FileSystemResource(file);
                body.add("file", fileSystemResource);
                // The original file name is captured before the POST and compared after it, so the
                // flag is set only if that name is unchanged when the request returns.
                String originalFileName = pEnclosure.getOriginalFileName();

                HttpEntity httpEntity = getEntity(body, pEnvironment, MediaType.MULTIPART_FORM_DATA);

                // The response body is discarded; an exception from this call leaves the flag
                // unset and skips the local update.
                getTemplate(pEnvironment).exchange(url, HttpMethod.POST, httpEntity, Void.class);
                if (originalFileName.equals(pEnclosure.getOriginalFileName())) {
                    pEnclosure.setUploaded(true);
                }
                return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext).update(pEnvironment, pEnclosure);
            }
        });
    }

}
