/*
 * Starts the application self-update on an AsyncTask: checking and downloading run on a background
 * thread, and installing runs afterwards on the main thread. An optional listener is told of
 * detection, download and failure. Its callbacks are called from the background thread.
 */
package fr.raldario.core.update;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

public class Updater {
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
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the main thread; it stays false when no update is found or the download fails.
         */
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
                // Download is attempted only after the server reports an update, so no file is
                // fetched when the check returns false.
                if (updaterDao.checkUpdate(mEnvironment)) {
                    if (mListener != null) mListener.onUpdateDetected();

                    mDownloaded = updaterDao.downloadUpdate(mEnvironment);

                    // Called after downloadUpdate returns, whether it returned true or false.
                    if (mListener != null) mListener.onUpdateDownloaded();
                }
            } catch (DaoException e) {
                Log.e("fr.raldario", "Erreur lors du téléchargement de la MAJ", e);
                // A DaoException leaves mDownloaded false, so no install follows.
                if (mListener != null) mListener.onUpdateFail();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Installing is done here because it starts an activity.
            if (mDownloaded) {
                new UpdaterDao(mContext).installUpdate(mContext);
            }
        }
    }
}
