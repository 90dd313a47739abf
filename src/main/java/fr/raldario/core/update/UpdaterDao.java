/*
 * Uses the shared REST helpers of AbstractDao to ask the server whether a newer build exists and
 * to fetch the APK bytes. The bytes go into one fixed file in the app's private files folder. An
 * installer activity is then launched on that file through a FileProvider content URI. Both
 * download methods overwrite the same file that installUpdate reads, so a download has to come
 * before the install.
 */
package fr.raldario.core.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class UpdaterDao extends AbstractDao {

    /**
     * Shared by both download methods and installUpdate; each download truncates and replaces it.
     */
    private static final String UPDATE_FILE = "newVersion.apk";

    public UpdaterDao(Context pContext) {
        super(pContext);
    }

    /**
     * Sends the installed versionName to the server; for example versionName 1.2 fills the
     * {currentVersion} variable of the path with 1.2.
     */
    public boolean checkUpdate(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<Boolean>() {
            @Override
            public Boolean execute() throws DaoException {
                Map<String, Object> uriParameters = new HashMap<String, Object>();
                String currentVersion;
                try {
                    PackageManager packageManager = mContext.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                    currentVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException pE) {
                    // Without its own package info the version is unknown, so no update is
                    // reported.
                    return false;
                }

                uriParameters.put("currentVersion", currentVersion);
                String url = getUrl(pEnvironment, "application/updateAvailable/{currentVersion}");
                HttpEntity httpEntity = getEntity(pEnvironment, Collections.<MediaType>singletonList(MediaType.APPLICATION_OCTET_STREAM));
                try {
                    // The response body is ignored: with RestTemplate's default error handling an
                    // error status throws, so a success status alone means an update is available.
                    getTemplate(pEnvironment).exchange(url, HttpMethod.GET, httpEntity, Void.class, uriParameters);
                } catch (Exception e) {
                    // Any failure, network or HTTP status, is read as "no update" rather than
                    // raised.
                    return false;
                }

                return true;
            }
        });
    }

    /**
     * Fetches the APK for the installed version and stores it in UPDATE_FILE; returns true only
     * when bytes were written.
     */
    public boolean downloadUpdate(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<Boolean>() {
            @Override
            public Boolean execute() throws DaoException {
                Map<String, Object> uriParameters = new HashMap<String, Object>();
                String currentVersion;
                try {
                    PackageManager packageManager = mContext.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                    currentVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException pE) {
                    return false;
                }

                uriParameters.put("currentVersion", currentVersion);
                String url = getUrl(pEnvironment, "application/update/{currentVersion}");
                HttpEntity httpEntity = getEntity(pEnvironment, Collections.<MediaType>singletonList(MediaType.APPLICATION_OCTET_STREAM));
                // Exceptions from this request are not caught here and propagate out of execute.
                ResponseEntity<byte[]> download = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, httpEntity, byte[].class, uriParameters);

                OutputStream writer = null;
                try {
                    // An empty body is routed to the IOException handler so it returns false like
                    // a failed write.
                    if (download.getBody() == null)
                        throw new IOException("empty body");
                    writer = new FileOutputStream(new File(mContext.getFilesDir(), UPDATE_FILE));
                    writer.write(download.getBody());
                } catch (IOException e) {
                    Log.e("fr.raldario", "Erreur lors du téléchargement de la MAJ", e);
                    return false;
                } finally {
                    try {
                        if (writer != null) writer.close();
                    } catch (IOException pE) {
                    }
                }
                return true;
            }
        });
    }

    /**
     * Fetches an APK named directly under the environment's base URL and writes it to the same
     * file used by installUpdate.
     */
    public boolean downloadApk(final Environment pEnvironment, final String pApkName) throws DaoException {
        return tryThis(new RestMethod<Boolean>() {
            @Override
            public Boolean execute() throws DaoException {

                Map<String, Object> uriParameters = new HashMap<String, Object>();
                StringBuilder url = new StringBuilder();
                url.append(pEnvironment.getUrl());
                // A slash is added only when missing; for example a base ending in /apps and name
                // x.apk gives /apps/x.apk, and a base ending in /apps/ gives the same.
                if (!url.toString().endsWith("/")) url.append("/");
                url.append(pApkName);
                Log.i("Url",url.toString());
                HttpEntity httpEntity = getEntity(pEnvironment, Collections.<MediaType>singletonList(MediaType.APPLICATION_OCTET_STREAM));
                // The map is empty because the URL is already complete.
                ResponseEntity<byte[]> download = getTemplate(pEnvironment).exchange(url.toString(), HttpMethod.GET, httpEntity, byte[].class, uriParameters);

                OutputStream writer = null;
                try {
                    if (download.getBody() == null)
                        throw new IOException("empty body");
                    writer = new FileOutputStream(new File(mContext.getFilesDir(), UPDATE_FILE));
                    writer.write(download.getBody());
                } catch (IOException e) {
                    Log.e("fr.raldario", "Erreur lors du téléchargement de la MAJ", e);
                    return false;
                } finally {
                    try {
                        if (writer != null) writer.close();
                    } catch (IOException pE) {
                    }
                }
                return true;
            }
        });
    }

    /**
     * Does nothing when no downloaded file exists. The content URI is built with pContext, while
     * the file folder and startActivity use mContext.
     */
    public void installUpdate(Context pContext) throws DaoException {
        File newVersionFile = new File(mContext.getFilesDir(), UPDATE_FILE);
        if (newVersionFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".utils.provider" and must match a
            // FileProvider declared in the manifest whose paths cover the files folder; otherwise
            // getUriForFile throws.
            Uri path = FileProvider.getUriForFile(pContext, pContext.getApplicationContext().getPackageName() + ".utils.provider", newVersionFile);
            intent.setDataAndType(path, "application/vnd.android.package-archive");
            // NEW_TASK lets the installer start from a context that is not an activity; the read
            // grant lets it open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        }
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // pas de besoin de spécifier un clazz dans ce cas
        return null;
    }

}
