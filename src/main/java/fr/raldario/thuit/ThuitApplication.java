/*
 * Starts the application: it copies build constants into Environment's static fields, registers
 * the job creator and the Nammu permission helper, and listens for a badge broadcast. It also
 * holds the session's Environment, set from outside through setEnvironment, and an online flag.
 * The badge receiver does nothing until a non-null Environment has been set.
 */
package fr.raldario.thuit;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.multidex.MultiDex;

import com.evernote.android.job.JobManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.VideoDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.Services;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.DmdivResultDaoImpl;

import me.leolin.shortcutbadger.ShortcutBadger;

import pl.tajchert.nammu.Nammu;

public class ThuitApplication extends Application {

    private Environment mEnvironment;
    /**
     * Starts true and changes only through setOnline.
     */
    private boolean online = true;

    @Override
    public void onCreate() {
        super.onCreate();

        // These copies happen first in onCreate, so any code reading Environment's statics
        // afterwards sees the build values.
        Environment.DEBUG = BuildConfig.DEBUG;
        Environment.LABORATORY = BuildConfig.LABORATORY;
        Environment.LOGIN = BuildConfig.LOGIN;
        Environment.PASSWORD = BuildConfig.PASSWORD;
        Environment.URL = BuildConfig.URL;
        Environment.VERSION_DISPLAY = BuildConfig.VERSION_DISPLAY;
        Environment.VERSION_CODE = BuildConfig.VERSION_CODE;
        Environment.VERSION_NAME = BuildConfig.VERSION_NAME;

        // The job manager is created once, here, with Services as the source of its jobs.
        JobManager.create(this).addJobCreator(new Services());

        Nammu.init(this);

        // The receiver recomputes the launcher badge whenever the "fr.raldario.thuit.BADGE" action is
        // broadcast.
        this.registerReceiver(badgeBroadcardReceiver, new IntentFilter("fr.raldario.thuit.BADGE"));
    }

    @Override
    protected void attachBaseContext(Context pBase) {
        super.attachBaseContext(pBase);

        // Installed in attachBaseContext, which runs before onCreate, so classes from secondary
        // dex files can be loaded during start-up.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        this.unregisterReceiver(badgeBroadcardReceiver);
    }

    /**
     * The badge is the sum of three DAO counts, all made with the current Environment: analysis
     * result headers for the user and office, videos, and DMDIV results returned by findNotSync.
     * For example, 3 + 1 + 2 sets the badge to 6. Intents without extras are ignored.
     */
    private BroadcastReceiver badgeBroadcardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context pContext, final Intent pIntent) {
            if(pIntent.getExtras() != null) {
                if(mEnvironment == null){
                    return;
                }
                // With no office selected, officePK is passed on as null.
                String officePK = null;
                if(mEnvironment.getOffice() != null) {
                    officePK = mEnvironment.getOffice().getServerPK();
                }
                try {
                    long nbrResult = new AnalysisResultHeaderDaoImpl(pContext).count(mEnvironment, mEnvironment.getUser().getServerPK(), officePK, false);
                    nbrResult += new VideoDaoImpl(pContext).count(mEnvironment, false);
                    nbrResult += new DmdivResultDaoImpl(pContext).findNotSync(
                            mEnvironment,
                            CatalogDao.DMDIV_LABPAD).size();

                    // The long total is narrowed to int for the badge library.
                    ShortcutBadger.applyCount(pContext, (int) nbrResult);
                } catch (DaoException e) {
                    // On a DAO failure the exception is logged and the badge keeps its previous
                    // count.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    };

    public Environment getEnvironment() {
        return mEnvironment;
    }

    public void setEnvironment(Environment pEnvironment) {
        this.mEnvironment = pEnvironment;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean pOnline) {
        this.online = pOnline;
    }
}
