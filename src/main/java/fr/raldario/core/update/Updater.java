package fr.raldario.core.update;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.io.File;

public class Updater {
    private static final String UPDATE_FILE = "newVersion.apk";

    public static void update(Context pContext, Environment pEnvironment) {
        new UpdatePerformer(pContext, pEnvironment).execute();
    }

    public static void update(Context pContext, Environment pEnvironment, UpdaterListener pListener) {
        new UpdatePerformer(pContext, pEnvironment, pListener).execute();
    }

    private static class UpdatePerformer extends AsyncTask<Void, Void, Void> {

        private final Context mContext;
        private final Environment mEnvironment;
        private final UpdaterListener mListener;
        private boolean mDownloaded;

        public UpdatePerformer(Context pContext, Environment pEnvironment) {
            this(pContext, pEnvironment, null);
        }

        public UpdatePerformer(Context pContext, Environment pEnvironment, UpdaterListener pListener) {
            mContext = pContext;
            mEnvironment = pEnvironment;
            mListener = pListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            UpdaterDao updaterDao = new UpdaterDao(mContext);
            try {
                if (updaterDao.checkUpdate(mEnvironment)) {
                    if (mListener != null) mListener.onUpdateDetected();

                    mDownloaded = updaterDao.downloadUpdate(mEnvironment);

                    if (mListener != null) mListener.onUpdateDownloaded();
                }
            } catch (DaoException e) {
                Log.e("fr.raldario", "Erreur lors du téléchargement de la MAJ", e);
                if (mListener != null) mListener.onUpdateFail();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            File newVersionFile = new File(mContext.getFilesDir(), UPDATE_FILE);
            if (mDownloaded && newVersionFile.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".utils.provider", newVersionFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(intent);
            }
        }
    }
}
