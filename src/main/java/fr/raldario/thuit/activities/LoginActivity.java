/*
 * Runs the sign-in screen. It reads the login, password and laboratory fields, builds an
 * Environment, and starts a background LoginTask. That task checks the credentials against the
 * REST server when a network is active, and against the local SQL copy otherwise. Once signed in,
 * a role-specific delegate loads parameters, forms, establishments, rounds and reference data, and
 * then opens the next screen. Failed offline attempts are counted in shared preferences.
 * shouldLocked and lock compare those counters with the locally stored login delay and maximum,
 * and disable the connect button behind a one-second countdown. One preferences file, named after
 * the app_name string, holds the last login, the laboratory, the known databases and the
 * first-connection flag.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.welnolin.idcheckio.sdk.component.Idcheckio;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.ApplicationParamsBeans;
import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.CatalogDaoImpl;
import fr.raldario.core.dao.rest.FormDaoImpl;
import fr.raldario.core.dao.rest.LandDaoImpl;
import fr.raldario.core.dao.rest.UserDaoImpl;
import fr.raldario.core.dao.rest.VideoDaoImpl;
import fr.raldario.core.dao.rest.VideoSeenDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.SynchronizeDaoImpl;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.slc_med_core.dao.rest.BiologyAnalysisDaoImpl;
import fr.raldario.slc_med_core.dao.rest.MedicationDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.dmdiv.LabpadInitActivity;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.Services;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.rest.AesDaoImpl;
import fr.raldario.thuit_core.dao.rest.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.rest.BarCodeParamDaoImpl;
import fr.raldario.thuit_core.dao.rest.DeviceDaoImpl;
import fr.raldario.thuit_core.dao.rest.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.rest.PatientSamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDepositDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerEstablishmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

import pl.tajchert.nammu.PermissionCallback;

/**
 * The inherited mEnvironment field is shared state. onCreate sets it to a laboratory-only
 * environment, connexion replaces it with a full one, and shouldLocked and lock read their local
 * parameters through whichever one is current.
 */
public class LoginActivity extends ThuitActivity {

    protected final static String TAG = "fr.raldario";

    /**
     * Preference key for the set of laboratory names that have reached connected at least once.
     * connectOffline only checks whether this set is empty, to choose between two error messages.
     */
    public final static String PREF_DATABASES = "PREF_DBS";
    /**
     * First-connection flag. It defaults to true when absent and only onSuccessExecute sets it to
     * false. Until one full login succeeds, offline login is refused, a 404 from the server is
     * reported as an unknown laboratory, and data loading runs in the foreground. Changing the key
     * string makes every device read the default true again.
     */
    public final static String PREF_FIRST_CONNECTION = "PREF_FIRST_CONNECTION_5_5";
    /**
     * Mnemonic of the last signed-in user. onSuccessExecute writes it and onCreate uses it to
     * prefill the login field.
     */
    public final static String PREF_LOGIN = "PREF_LOGIN";
    /**
     * Laboratory of the last successful login. Once set, onCreate opens its local database early,
     * and in release builds enabled keeps the laboratory field disabled.
     */
    public final static String PREF_LABO = "PREF_LABO";
    /**
     * Time in milliseconds of the latest failed offline attempt, or -1 when none is recorded.
     * connectOffline writes it, and shouldLocked resets it to -1 once the lock delay has passed.
     */
    public final static String PREF_LAST_LOG_ERROR = "PREF_LAST_LOG_ERROR";
    /**
     * Number of failed offline attempts since the last reset. connectOffline increments it, and
     * shouldLocked compares it with the configured maximum and resets it to 0 when the delay
     * expires.
     */
    public final static String PREF_NB_LOG_ERROR = "PREF_NB_LOG_ERROR";

    /**
     * Matches passwords of at least 8 characters that contain at least three of four classes:
     * lowercase, uppercase, digit and the listed special characters. Each alternative is a set of
     * lookaheads for one combination of three classes. For example, "abcdEF12" passes through the
     * first branch, while "abcdefg1" fails because it has only two classes.
     */
    private static final String PASS_REGEX = "^((?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])" + // Lowercase, uppercase and digit
            "|(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%&\\/=?_.,:;\\\\-])" + // Or lowercase, uppercase and special character
            "|(?=.*[a-z])(?=.*[0-9])(?=.*[!@#$%&\\/=?_.,:;\\\\-])" + // Or lowercase, digit and special character
            "|(?=.*[A-Z])(?=.*[0-9])(?=.*[!@#$%&\\/=?_.,:;\\\\-])).{8,}$"; // Or uppercase, digit and special character; at least 8 characters


    private EditText mLogin;

    private EditText mPassword;

    private EditText mLabo;

    private Button mConnect;

    /**
     * Phone number of the first internal establishment that has a non-null phone. It is only
     * looked up when a laboratory is stored, and while it stays null the call item is hidden from
     * the menu.
     */
    private String mEmergencyPhone;

    /**
     * Created by LoginTask.onPreExecute, and dismissed by onPostExecute or onDestroy through
     * dismissProgressDialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created during construction, so it posts to the main thread. It drives the lock countdown,
     * and its callbacks are cleared before each new countdown and in onDestroy, so no runnable
     * touches a destroyed screen.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.activity_login);

        // If the launcher starts this activity while the app's task already exists, it would sit
        // on top of that task. Finishing at once lets the existing task show instead.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        mLogin = findViewById(R.id.login_login);
        mPassword = findViewById(R.id.login_password);
        mLabo = findViewById(R.id.login_labo);
        mConnect = findViewById(R.id.login_connect);
        mConnect.setOnClickListener(connectListener);

        // Every method here opens the preferences file named after the app_name resource, so all
        // stored login state depends on that string.
        final SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        String prefLogin = preferences.getString(PREF_LOGIN, null);
        if (prefLogin != null) {
            mLogin.setText(prefLogin);
        }
        // With a stored laboratory, the laboratory field is normally disabled, so the Done action
        // on the password field submits instead. The local database and environment are also set
        // up before any typing, so shouldLocked can read local parameters and an active countdown
        // shows at once.
        final String prefLabo = preferences.getString(PREF_LABO, null);
        if (prefLabo != null) {
            mPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mPassword.setOnEditorActionListener((TextView tv, int id, KeyEvent k) -> {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    connexion();
                    return true;
                }
                return false;
            });
            mLabo.setText(prefLabo);
            final Environment environment = new Environment();
            environment.setLabo(prefLabo);
            ThuitCoreDatabaseHelper.init(this, environment);
            // At this point the environment carries only the laboratory. It is enough for the
            // local DAO lookups below and in shouldLocked, and connexion replaces it.
            mEnvironment = environment;
            if (shouldLocked()) {
                lock();
            }

            final EnterpriseDaoImpl dao = new EnterpriseDaoImpl(LoginActivity.this);
            // Keeps the phone of the first returned establishment whose phone is non-null. The
            // fixed numeric argument is passed to the DAO as it stands.
            final List<EnterpriseBeans> enterpriseList = dao.findByEntityType(environment, EnterpriseBeans.ENTITY_TYPE_ETAB_INTERN, -290L);
            if (enterpriseList != null) {
                for (final EnterpriseBeans enterprise : enterpriseList) {
                    if (enterprise.getTel() != null) {
                        mEmergencyPhone = enterprise.getTel();
                        break;
                    }
                }
            }
        }

        // If lock ran above, this re-enables the button for a moment. The runnable that lock
        // posted runs after onCreate returns and disables it again through displayLockTime.
        enabled(true);
        mLabo.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the laboratory field also submits, so the button, the password field and this
        // field all lead to connexion.
        mLabo.setOnEditorActionListener((TextView tv, int id, KeyEvent k) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                connexion();
                return true;
            }
            return false;
        });

        Idcheckio.preload(this, true);
    }

    /**
     * Click handler for the connect button. It takes the same path as the keyboard Done actions.
     */
    private View.OnClickListener connectListener = view -> connexion();

    /**
     * Disables the form first so a second tap cannot start a second LoginTask. The task's failure
     * callbacks re-enable it, and a successful login finishes the activity instead.
     */
    private void connexion() {
        enabled(false);
        String login = mLogin.getText().toString().trim();
        String password = mPassword.getText().toString().trim();
        String laboratory = mLabo.getText().toString().trim();

        // In debug builds, empty fields fall back to the Environment constants, so a blank form
        // signs in with the debug values. Release builds keep the trimmed input as it is.
        login = Environment.DEBUG && (login == null || login.isEmpty()) ? Environment.LOGIN : login;
        password = Environment.DEBUG && (password == null || password.isEmpty()) ? Environment.PASSWORD : password;
        laboratory = Environment.DEBUG && (laboratory == null || laboratory.isEmpty()) ? Environment.LABORATORY : laboratory;

        final String url = Environment.URL;

        // Each attempt builds a new Environment, dropping the laboratory-only one from onCreate.
        mEnvironment = initEnvironment(login, password, laboratory, Environment.API, Environment.VERSION_CODE, url, Environment.ROOT_APPLICATION);

        // Instanciation du gestionnaire d'accès aux données.
        try {
            // Asks Play services to update the security provider before any REST call. If that
            // fails, only a warning is logged and login goes on.
            ProviderInstaller.installIfNeeded(getApplication());
        } catch (final GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException pE) {
            Logger.log(LogLevel.WARNING, this, mEnvironment, "Impossible d'installer le service google play", getClass(),
                    "conexion");
        }
        // The REST manager and the database helper must both be initialised for the typed
        // laboratory before shouldLocked and LoginTask run, since their DAOs work through them.
        RestManager.init(this, mEnvironment);
        ThuitCoreDatabaseHelper.init(this, mEnvironment);

        // Checked again because the typed laboratory may differ from the stored one, and its local
        // parameters decide the lock.
        if (shouldLocked()) {
            lock();
        } else {
            new LoginTask(this, mEnvironment).execute();
        }
    }

    /**
     * Returns true only when local parameters exist with a non-zero delay and maximum, a failure
     * time is recorded, the delay has not yet run out and the count is at least the maximum.
     * Example: delay 5 minutes, maximum 3, last failure at 10:00, count 3. At 10:03 the limit is
     * 10:05, still ahead, and 3 >= 3, so it returns true. At 10:06 the limit has passed, so both
     * counters are reset and it returns false. Calling it can therefore write preferences.
     */
    private boolean shouldLocked() {
        final SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        final long last = preferences.getLong(PREF_LAST_LOG_ERROR, -1);
        final int nb = preferences.getInt(PREF_NB_LOG_ERROR, 0);

        final ThuitParamsDaoImpl paramsDao = new ThuitParamsDaoImpl(this);
        final ApplicationParamsBeans paramsLoginLock = paramsDao.find(mEnvironment);
        if (paramsLoginLock != null && paramsLoginLock.getLoginDelay() != 0 && paramsLoginLock.getLoginQuantityMax() != 0 && last != -1) {
            // The long literal keeps the minutes-to-milliseconds product in long arithmetic before
            // it is added to the epoch time.
            final long time = paramsLoginLock.getLoginDelay() * 60000L /* Minutes to ms */;
            final Date current = new Date();
            final Date limit = new Date(last + time);

            if (limit.before(current)) {
                // The two apply calls update the in-memory preferences at once, so a read right
                // after this sees -1 and 0.
                preferences.edit().putLong(PREF_LAST_LOG_ERROR, -1).apply();
                preferences.edit().putInt(PREF_NB_LOG_ERROR, 0).apply();
                return false;
            } else if (nb >= paramsLoginLock.getLoginQuantityMax()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the same deadline as shouldLocked, which is the last failure plus the delay, and
     * starts a countdown on the button. If parameters or a failure time are missing, it does
     * nothing and leaves the button as it is.
     */
    private void lock() {
        final SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        final long last = preferences.getLong(PREF_LAST_LOG_ERROR, -1);

        final ThuitParamsDaoImpl paramsDao = new ThuitParamsDaoImpl(this);
        final ApplicationParamsBeans paramsLoginLock = paramsDao.find(mEnvironment);
        if (paramsLoginLock != null && paramsLoginLock.getLoginDelay() != 0 && paramsLoginLock.getLoginQuantityMax() != 0 && last != -1) {
            final long time = paramsLoginLock.getLoginDelay() * 60000L /* Minutes to ms */;
            final Date limitDeadLine = new Date(last + time);

            displayLockTime(limitDeadLine);
            // Removes any earlier countdown. lock can be called from onCreate, connexion and
            // onLoginFailExecute, and without this the runnables would pile up and tick several
            // times a second.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    displayLockTime(limitDeadLine);

                    // Re-posts itself every second while the deadline is still ahead. Once it has
                    // passed, unlock restores the button. The stored counters stay until the next
                    // shouldLocked call resets them.
                    if (limitDeadLine.after(new Date())) {
                        handler.postDelayed(this, 1000);
                    } else {
                        unlock();
                    }
                }
            });

            // Set once when the lock starts. unlock is the only place that restores the primary
            // color.
            mConnect.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        }
    }

    /**
     * The remaining time is the deadline minus the current clock. On the last tick it can be zero
     * or negative, but unlock overwrites the text right after.
     */
    private void displayLockTime(final Date pDeadLine) {
        final long remainTime = pDeadLine.getTime() - System.currentTimeMillis();
        mConnect.setText(getString(R.string.login_error_lock_connexion_time, DateUtils.getFormattedTimeInterval(this, remainTime)));
        mConnect.setEnabled(false);
    }

    /**
     * Only restores the button's label, enabled state and color. It does not clear the stored
     * failure counters.
     */
    private void unlock() {
        mConnect.setText(R.string.login_button_connection);
        mConnect.setEnabled(true);
        mConnect.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * The user is a SamplerBeans carrying only the mnemonic, and the password is kept as typed.
     * The connect DAOs receive this environment, and the loaded record later replaces the user.
     * The language and root application values are passed through as given.
     */
    private Environment initEnvironment(String pLogin, String pPassword, String pLabo, final String pApi, final int pVersionCode, String pUrl,
            final Long pRootApp) {
        Environment environment = new Environment();

        final SamplerBeans sampler = new SamplerBeans();
        sampler.setMnemonic(pLogin);
        environment.setUser(sampler);
        environment.setPassword(pPassword);
        environment.setLabo(pLabo);
        environment.setApi(pApi);
        environment.setVersion(pVersionCode);
        environment.setUrl(pUrl);
        environment.setLang(-280L);
        environment.setRootApplication(pRootApp);

        return environment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Hides the call action when onCreate found no phone, so the call intent is never built
        // with a null number.
        if (mEmergencyPhone == null) {
            final MenuItem emergency = menu.findItem(R.id.action_apps_call);
            emergency.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_about) {
            startActivity(AboutActivity.newInstance(this));

            return true;
        } else if (id == R.id.action_apps_call) {

            // Send analytics
            Bundle analytics = new Bundle();
            // The analytics event is logged before the permission check, so it is counted even
            // when the permission is refused.
            analytics.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            analytics.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analytics);

            // The call intent dials straight away, so it is only started from the granted
            // callback. A refusal shows an error dialog.
            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    final Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse(String.format("tel:%s", mEmergencyPhone)));
                    startActivity(callIntent);
                }

                @Override
                public void permissionRefused() {
                    new AlertDialog.Builder(LoginActivity.this).setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null).create().show();
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks let this run safely from both onPostExecute and onDestroy, whether or not a
     * dialog was ever created.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and closes the dialog before the window goes away, so neither refers
        // to the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Gère l'état d'activation des champs de données de la page.
     */
    public void enabled(final boolean pEnable) {
        // The login, password and connect button follow pEnable directly. In release builds the
        // laboratory field stays editable only while no laboratory is stored. Debug builds always
        // follow pEnable.
        mLogin.setEnabled(pEnable);
        mPassword.setEnabled(pEnable);
        mConnect.setEnabled(pEnable);

        if (!Environment.DEBUG) {
            String prefLabo = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getString(PREF_LABO, null);
            mLabo.setEnabled(pEnable && prefLabo == null);
        } else {
            mLabo.setEnabled(pEnable);
        }
    }

    /**
     * Tâche asynchrone de connexion.
     */
    private static class LoginTask extends PadAsyncTask<Void, String, Void> {

        private static final String TAG = "fr.raldario";

        /**
         * The weak reference lets onPostExecute find out that the activity has been collected or
         * destroyed before it touches the dialog.
         */
        private final WeakReference<LoginActivity> activityReference;

        /**
         * Chosen in connected on the worker thread and read by onSuccessExecute on the main
         * thread. Success is only reached after connected has returned normally, and it throws
         * when no delegate matches.
         */
        private LoginTaskDelegate mDelegate;

        /**
         * The activity serves both as the base class context and as the weakly held reference.
         * Several callbacks cast getContext() back to LoginActivity, so the context passed here
         * must be this activity.
         */
        LoginTask(LoginActivity context, Environment environment) {
            super(context, environment);
            this.activityReference = new WeakReference<>(context);
        }

        /**
         * Runs on the main thread before doIt. The dialog cannot be cancelled, so the user cannot
         * dismiss it while the login is still working.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            activityReference.get().mProgressDialog = new ProgressDialog(getContext());
            activityReference.get().mProgressDialog.setCancelable(false);
            activityReference.get().mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activityReference.get().mProgressDialog.show();
        }

        /**
         * Each publishProgress call sends one label. It is shown only while the app is in the
         * foreground.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (ThuitActivity.isInForeground(getContext())) {
                activityReference.get().mProgressDialog.setMessage(values[0]);
            }
        }

        /**
         * Chooses a path from the active network state at start only. A network that is up but
         * cannot reach the server is handled by the catch blocks of connectOnline.
         */
        @Override
        protected Void doIt(Void... pParams) throws LoginException {
            publishProgress(getContext().getString(R.string.login_label_load_user));

            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
                connectOnline();
            } else {
                connectOffline();
            }

            return null;
        }

        /**
         * Maps errors as follows. 401 gives a wrong-credentials message. 423 gives a lock message
         * that includes the local delay when known. A DNS failure gives unknown laboratory. 404
         * gives unknown laboratory on a first connection and offline login otherwise. Any other
         * HTTP or access error falls back to offline login. connected runs inside this try, so
         * exceptions escaping the delegate's online loading pass through the same catch blocks.
         * Online failures never touch the local failure counters.
         */
        private void connectOnline() {
            try {
                UserDaoImpl dao = new UserDaoImpl(getContext());
                final UserBeans user = dao.connect(getEnvironment());
                // The local copy keeps the SHA-256 digest of the typed password, not the password
                // itself.
                user.setPassword(StringUtils.sha256(getEnvironment().getPassword()));
                fr.raldario.core.dao.sql.UserDaoImpl dao2 = new fr.raldario.core.dao.sql.UserDaoImpl(getContext());
                // The record is saved under its server key, and the saved instance becomes the
                // environment user for the rest of the chain.
                final UserBeans saveUser = dao2.saveByServerPK(getEnvironment(), user);
                getEnvironment().setUser(saveUser);

                connected(true);
            } catch (final LoginException pE) {
                if (pE.getStatusCode() == HttpStatus.UNAUTHORIZED)
                    throw new LoginException(getContext().getString(R.string.login_error_info_connexion));
                else if (pE.getStatusCode() == HttpStatus.LOCKED) {
                    final ThuitParamsDaoImpl paramsDao = new ThuitParamsDaoImpl(getContext());
                    final ThuitParamsBeans params = paramsDao.find(getEnvironment());
                    if (params != null && params.getLoginDelay() != 0) {
                        throw new LoginException(getContext().getString(R.string.login_error_lock_connexion, params.getLoginDelay()));
                    } else {
                        throw new LoginException(getContext().getString(R.string.login_error_lock_connexion_unknow));
                    }
                } else
                    throw pE;
            } catch (final ResourceAccessException pE) {
                // An unknown host is reported as a wrong laboratory instead of falling back
                // offline. Other access failures, such as a timeout, try local login.
                if (pE.getCause() != null && pE.getCause() instanceof UnknownHostException) {
                    throw new LoginException(getContext().getString(R.string.login_error_unknow_laboratory));
                } else {
                    connectOffline();
                }
            } catch (final HttpStatusCodeException pE) {
                if (pE.getStatusCode() == HttpStatus.NOT_FOUND) {
                    final SharedPreferences preferences = getContext()
                            .getSharedPreferences(getContext().getString(R.string.app_name), MODE_PRIVATE);
                    final boolean firstConnexion = preferences.getBoolean(PREF_FIRST_CONNECTION, true);
                    if (firstConnexion) {
                        throw new LoginException(getContext().getString(R.string.login_error_unknow_laboratory));
                    } else {
                        connectOffline();
                    }
                } else {
                    connectOffline();
                }
            }
        }

        /**
         * Refuses offline login until one full login has succeeded. The message depends on whether
         * any laboratory database is recorded yet. Otherwise it checks the credentials against the
         * local user, counts failures, and rejects accounts outside their validity dates.
         */
        private void connectOffline() {
            final SharedPreferences preferences = getContext()
                    .getSharedPreferences(getContext().getString(R.string.app_name), MODE_PRIVATE);
            final boolean firstConnexion = preferences.getBoolean(PREF_FIRST_CONNECTION, true);

            if (firstConnexion) {
                final Set<String> dbs = new HashSet<>(
                        preferences.getStringSet(PREF_DATABASES, new HashSet<String>()));
                if (dbs.isEmpty()) {
                    // Aucune base locale n'a été téléchargée, il faut au minimum se connecter une fois pour charger les données.
                    throw new LoginException(getContext().getString(R.string.login_error_need_connexion));
                } else {
                    // Des bases locales existent déjà, une connexion est nécessaire pour mettre à jour les données.
                    throw new LoginException(getContext().getString(R.string.login_error_need_connexion_update));
                }
            } else {
                final fr.raldario.core.dao.sql.UserDaoImpl dao = new fr.raldario.core.dao.sql.UserDaoImpl(getContext());
                final UserBeans user = dao.connect(getEnvironment());

                // Records the failure with the current time and count + 1. apply updates the
                // in-memory values at once, so shouldLocked right after sees them. Example: with a
                // maximum of 3 and two earlier failures, this third failure makes shouldLocked
                // true, and the lock message with the delay is thrown.
                if (user == null) {
                    final int nb = preferences.getInt(PREF_NB_LOG_ERROR, 0);

                    preferences.edit().putLong(PREF_LAST_LOG_ERROR, new Date().getTime()).apply();
                    preferences.edit().putInt(PREF_NB_LOG_ERROR, nb + 1).apply();
                    if (((LoginActivity) getContext()).shouldLocked()) {
                        final ThuitParamsDaoImpl paramsDao = new ThuitParamsDaoImpl(getContext());
                        final ThuitParamsBeans params = paramsDao.find(getEnvironment());

                        throw new LoginException(getContext()
                                .getString(R.string.login_error_lock_connexion, params.getLoginDelay()));
                    } else {
                        throw new LoginException(getContext().getString(R.string.login_error_info_connexion));
                    }
                } else {
                    final Date now = new Date();
                    // Rejects a user whose begin date is still in the future, or whose getDateO is
                    // set to an earlier time than now.
                    if ((user.getBeginDate() != null && user.getBeginDate().after(now)) ||
                            (user.getDateO() != null && user.getDateO().before(now))) {
                        throw new LoginException(getContext().getString(R.string.asynchronous_label_disable));
                    }

                    getEnvironment().setUser(user);
                    connected(false);
                }
            }
        }

        /**
         * Records the laboratory in the database set before the role dispatch, so it stays
         * recorded even if the delegate fails later. It also publishes the environment to the
         * application and sets the crash-reporting user id. PRELEV and PRELEV_SLR map to the
         * sampler delegate and ADMIN to the admin delegate. Any other role code throws an error
         * naming it.
         */
        protected void connected(final boolean pOnline) {
            final SharedPreferences preferences = getContext()
                    .getSharedPreferences(getContext().getString(R.string.app_name), MODE_PRIVATE);
            // The set returned by getStringSet must not be modified, so a copy is edited and
            // written back.
            final Set<String> dbs = new HashSet<>(
                    preferences.getStringSet(PREF_DATABASES, new HashSet<String>()));
            dbs.add(getEnvironment().getLabo());

            preferences.edit().putStringSet(PREF_DATABASES, dbs).apply();

            ((ThuitApplication) ((LoginActivity) getContext()).getApplication()).setEnvironment(getEnvironment());
            FirebaseCrashlytics.getInstance().setUserId(getEnvironment().getLabo() + "-" + getEnvironment().getUser().getMnemonic());

            final UserBeans user = getEnvironment().getUser();

            if (user.getRoleCode().equals("PRELEV") || user.getRoleCode().equals("PRELEV_SLR")) {
                mDelegate = new SamplerLoginTask((LoginActivity) getContext(), getEnvironment());
            } else if (user.getRoleCode().equals("ADMIN")) {
                mDelegate = new AdminLoginTask((LoginActivity) getContext(), getEnvironment());
            }

            if (mDelegate == null) {
                throw new LoginException(getContext().getString(R.string.login_error_unknown_role, user.getRoleCode()));
            }

            mDelegate.connected(pOnline);

        }

        /**
         * If the activity is gone or destroyed, it returns before the base class handles the
         * result. A login that finishes too late then neither navigates nor shows dialogs.
         */
        @Override
        protected void onPostExecute(AsyncTaskResult<Void> result) {
            if (activityReference.get() == null || activityReference.get().isDestroyed()) {
                return;
            }

            activityReference.get().dismissProgressDialog();

            super.onPostExecute(result);
        }

        /**
         * Stores the login and laboratory and clears the first-connection flag, but only after the
         * whole chain has succeeded. Then the delegate starts the next screen and this activity
         * finishes.
         */
        @Override
        protected void onSuccessExecute(Void pData) {

            ((ThuitApplication) ((LoginActivity) getContext()).getApplication()).setEnvironment(getEnvironment());

            final SharedPreferences preferences = getContext()
                    .getSharedPreferences(getContext().getString(R.string.app_name), MODE_PRIVATE);
            preferences.edit().putString(PREF_LOGIN, getEnvironment().getUser().getMnemonic()).apply();
            preferences.edit().putString(PREF_LABO, getEnvironment().getLabo()).apply();
            preferences.edit().putBoolean(PREF_FIRST_CONNECTION, false).apply();

            mDelegate.onSuccessExecute();
            ((LoginActivity) getContext()).finish();

            // C'est ok, on peut loguer l'information de connexion.
            final String appName = getContext().getString(getContext().getApplicationInfo().labelRes);
            String version = null;
            try {
                version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (final PackageManager.NameNotFoundException pE) {
                FirebaseCrashlytics.getInstance().recordException(pE);
            }
            String model = Build.MANUFACTURER + " " + Build.MODEL;
            String os = Build.VERSION.RELEASE;

            // Send analytics
            FirebaseAnalytics.getInstance(getContext()).setUserId(getEnvironment().getLabo() + "-" + getEnvironment().getUser().getMnemonic());

            Logger.log(LogLevel.INFO, getContext(), getEnvironment(),
                    "Connexion (" + appName + "/" + version + " " + model + " " + os + ")", getClass(), "onSuccessExecute");
        }

        /**
         * A DaoException shows its own message, and any other failure shows the generic error
         * text. In both cases the form is re-enabled first.
         */
        @Override
        protected void onFailExecute(Exception pException) {
            ((LoginActivity) getContext()).enabled(true);
            if (pException instanceof DaoException) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setMessage(pException.getMessage())
                        .setPositiveButton(android.R.string.ok, null).create();
                alertDialog.show();

            } else {
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setMessage(R.string._error)
                        .setPositiveButton(android.R.string.ok, null).create();
                alertDialog.show();
            }
        }

        /**
         * Shows the login message, then checks the lock again. connectOffline has already counted
         * this failure, so the attempt that reaches the maximum starts the countdown at once.
         */
        @Override
        protected void onLoginFailExecute(final LoginException pException) {
            ((LoginActivity) getContext()).enabled(true);
            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setMessage(pException.getMessage())
                    .setPositiveButton(android.R.string.ok, null).create();
            alertDialog.show();

            if (((LoginActivity) getContext()).shouldLocked()) {
                ((LoginActivity) getContext()).lock();
            }
        }

        /**
         * This and the three handlers below pass the exception to the base class, then re-enable
         * the form that connexion disabled.
         */
        @Override
        protected void onHourException(HourException pException) {
            super.onHourException(pException);
            ((LoginActivity) getContext()).enabled(true);
        }

        @Override
        protected void onUpdateException(UpdateException pException) {
            super.onUpdateException(pException);
            ((LoginActivity) getContext()).enabled(true);
        }

        @Override
        protected void onResetException(ResetException pException) {
            super.onResetException(pException);
            ((LoginActivity) getContext()).enabled(true);
        }

        @Override
        protected void onDisableException(DisableException pException) {
            super.onDisableException(pException);
            ((LoginActivity) getContext()).enabled(true);
        }

        /**
         * It is an inner class, so its subclasses can call the enclosing task's publishProgress.
         * connected runs on the worker thread inside doIt, and onSuccessExecute runs on the main
         * thread after the task has succeeded.
         */
        private abstract class LoginTaskDelegate {

            private final LoginActivity mContext;

            private final Environment mEnvironment;

            public LoginTaskDelegate(final LoginActivity pContext, final Environment pEnvironment) {
                mContext = pContext;
                mEnvironment = pEnvironment;
            }

            public LoginActivity getContext() {
                return mContext;
            }

            public Environment getEnvironment() {
                return mEnvironment;
            }

            abstract void connected(final boolean pOnline);

            abstract void onSuccessExecute();
        }

        /**
         * The admin path works online only. In order, it checks that the catalog exists and is not
         * closed, loads the server parameters, then downloads the device logo. An HTTP error at
         * any step becomes that step's LoginException.
         */
        private class AdminLoginTask extends LoginTaskDelegate {

            public AdminLoginTask(final LoginActivity pContext, final Environment pEnvironment) {
                super(pContext, pEnvironment);
            }

            @Override
            void connected(boolean pOnline) {
                // Impossible de se connecter sans connexion sans avoir téléchargé les données au préalable.
                if (!pOnline) {
                    throw new LoginException(getContext().getString(R.string.login_error_need_connexion));
                }

                // Contrôle l'existence et l'activation du catalogue labpad.
                publishProgress(getContext().getString(R.string.login_label_load_catalog));
                try {
                    final CatalogDao catalogDao = new CatalogDaoImpl(getContext());
                    CatalogBeans catalog = catalogDao.find(getEnvironment(), CatalogDao.DMDIV_LABPAD.toString());

                    // A missing catalog, or one with a getDateO value set, is treated as not
                    // available.
                    if (catalog == null || catalog.getDateO() != null) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_catalog));
                    }
                } catch (final HttpStatusCodeException pE) {
                    throw new LoginException(getContext().getString(R.string.login_error_load_catalog));
                }

                // Charge les parametres de l'application.
                publishProgress(getContext().getString(R.string.login_label_load_params));
                try {
                    final fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl paramsDao = new fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl(
                            getContext());
                    final ThuitParamsBeans params = paramsDao.find(getEnvironment());
                    // These parameters come from the REST DAO, while shouldLocked reads the local
                    // DAO of the same name.
                    getEnvironment().setParams(params);
                } catch (final HttpStatusCodeException pE) {
                    throw new LoginException(getContext().getString(R.string.login_error_load_params));
                }

                // Charge le logo de l'application.
                publishProgress(getContext().getString(R.string.login_label_load_logo));
                try {
                    final DeviceDaoImpl paramsDao = new DeviceDaoImpl(getContext());
                    paramsDao.download(getEnvironment());
                } catch (final HttpStatusCodeException pE) {
                    throw new LoginException(getContext().getString(R.string.login_error_load_logo));
                }
            }

            /**
             * Opens the init screen. The enclosing onSuccessExecute then finishes the login
             * activity.
             */
            @Override
            void onSuccessExecute() {
                final Intent AppointmentsActivity = LabpadInitActivity.newInstance(getContext());
                getContext().startActivity(AppointmentsActivity);
            }
        }

        /**
         * The steps call each other in turn: connected, findParams, findForm, loadEstablishment,
         * the substitute or regular establishment step, loadLaboratyCare, then loadData. Each step
         * carries the online flag, and an HTTP failure while loading params or the form switches
         * the rest of the chain to offline.
         */
        private class SamplerLoginTask extends LoginTaskDelegate {

            public SamplerLoginTask(final LoginActivity pContext, final Environment pEnvironment) {
                super(pContext, pEnvironment);
            }

            @Override
            protected void connected(final boolean pOnline) {

                // Load Sampler.
                if (pOnline) {
                    try {
                        final SamplerDaoImpl samplerDao = new SamplerDaoImpl(getContext());
                        // The local sampler is read before the REST connect so its previous
                        // establishment can be compared with the server's.
                        final SamplerBeans sampler = samplerDao.findByServerPK(getEnvironment(), getEnvironment().getUser().getServerPK());

                        final fr.raldario.thuit_core.dao.rest.SamplerDaoImpl dao = new fr.raldario.thuit_core.dao.rest.SamplerDaoImpl(getContext());
                        final SamplerBeans loaded = dao.connect(getEnvironment());

                        // L'établissement du préleveur a changé, les données stockées sont invalidées.
                        if (sampler != null && sampler.getEstablishmentSamplerPK() != null && !sampler.getEstablishmentSamplerPK().equals(loaded.getEstablishmentSamplerPK())) {
                            SynchronizeDaoImpl.reset(getContext(), getEnvironment(), "patientSampler/sampler/" + loaded.getServerPK() + "?position=0&quantity=0");
                        }

                        // Stores the password digest the same way connectOnline does for the user
                        // record, then saves by server key.
                        loaded.setPassword(StringUtils.sha256(getEnvironment().getPassword()));
                        final SamplerBeans save = samplerDao.saveByServerPK(getEnvironment(), loaded);
                        getEnvironment().setUser(save);

                        findParams(true);
                    } catch (final HttpStatusCodeException pE) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_sampler));
                    }
                } else {
                    final SamplerDaoImpl samplerDao = new SamplerDaoImpl(getContext());
                    // Offline, the sampler comes only from the local connect, and the chain goes
                    // on without server calls.
                    final SamplerBeans sampler = samplerDao.connect(getEnvironment());
                    getEnvironment().setUser(sampler);

                    findParams(false);
                }
            }

            // Load params.
            private void findParams(final boolean pOnline) {
                // Online, an HTTP error switches to the local parameters. A DaoException from
                // either branch becomes the params-loading error.
                publishProgress(getContext().getString(R.string.login_label_load_params));
                try {
                    if (pOnline) {
                        try {
                            final fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl paramsDao = new fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl(
                                    getContext());
                            final ThuitParamsBeans params = paramsDao.find(getEnvironment());
                            getEnvironment().setParams(params);

                            findForm(true);
                        } catch (final HttpStatusCodeException e) {
                            findParamsOffline();
                        }
                    } else {
                        findParamsOffline();
                    }
                } catch (final DaoException pE) {
                    throw new LoginException(getContext().getString(R.string.login_error_load_params));
                }

            }

            /**
             * Without stored parameters the sampler cannot continue offline. Otherwise the local
             * form check follows.
             */
            private void findParamsOffline() throws DaoException {
                final ThuitParamsDaoImpl local = new ThuitParamsDaoImpl(getContext());
                ThuitParamsBeans localParams = local.find(getEnvironment());
                if (localParams == null) {
                    throw new LoginException(getContext().getString(R.string.login_error_load_params));
                } else {
                    getEnvironment().setParams(localParams);
                    findForm(false);
                }
            }

            // Load form.
            private void findForm(final boolean pOnline) {
                try {
                    if (pOnline) {
                        try {
                            final FormDaoImpl formDao = new FormDaoImpl(getContext());
                            // Fetches the form under the fixed key "-2". findFormOffline looks up
                            // the same key locally.
                            formDao.find(getEnvironment(), "-2");

                            // loadEstablishment(true) runs inside this try, so an HTTP error
                            // escaping any later online step is caught here. The chain then
                            // restarts from findFormOffline with the offline flag.
                            loadEstablishment(true);
                        } catch (final HttpStatusCodeException e) {
                            findFormOffline();
                        }
                    } else {
                        findFormOffline();
                    }
                } catch (final DaoException pE) {
                    throw new LoginException(getContext().getString(R.string.login_error_load_params));
                }
            }

            private void findFormOffline() throws DaoException {
                final fr.raldario.core.dao.sql.FormDaoImpl local = new fr.raldario.core.dao.sql.FormDaoImpl(getContext());
                // A missing local form is reported with the params error message, like the
                // DaoException case.
                if (local.findByServerPK(getEnvironment(), "-2") == null) {
                    throw new LoginException(getContext().getString(R.string.login_error_load_params));
                } else {
                    loadEstablishment(false);
                }
            }

            /**
             * Samplers with the replacement function take their office from the user key or their
             * establishment list. All others use their own establishment PK.
             */
            private void loadEstablishment(final boolean pOnline) {
                publishProgress(getContext().getString(R.string.login_label_load_establishment_sample));
                if (SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT.equals(getEnvironment().getSampler().getFonctionId())) {
                    loadSubstitutesEstablishment(pOnline);
                } else {
                    loadSamplerEstablishment(pOnline);
                }
            }

            /**
             * Online, it first fetches the establishments linked to the replaced sampler, then
             * picks the office. An online run then requires an office, clears local deposits,
             * reloads rounds and rebuilds the keys. Offline, it only picks the office from local
             * data.
             */
            private void loadSubstitutesEstablishment(final boolean pOnline) {

                // Load établissement du titulaire.
                if (pOnline) {
                    final EstablishmentSampleDaoImpl establishmentSampleDao = new EstablishmentSampleDaoImpl(getContext());
                    establishmentSampleDao.findByAlternateSampler(getEnvironment(), getEnvironment().getSampler().getServerId());
                }

                // Définit le cabinet.
                substitutesOffice();

                // Charge les données de l'établissement du remplacé.
                if (pOnline) {
                    if (getEnvironment().getOffice() == null) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_establishment_sample));
                    }

                    final RacingDepositDaoImpl racingDepositDaoImpl = new RacingDepositDaoImpl(getContext());
                    // Deposits are deleted before rounds are reloaded, so deposits of old rounds
                    // do not remain.
                    racingDepositDaoImpl.deleteAll(getEnvironment());
                    loadRacings();
                    resetRacingKey();
                }

                loadLaboratyCare(pOnline);
            }

            /**
             * Met à jour le cabinet de l'utilisateur à partir des informations de connexion.
             */
            private void substitutesOffice() {
                // First tries the establishment named by an existing replacement key, used if its
                // sampler-establishment begin date is null or has been reached. Otherwise it takes
                // the first list entry active now: begin date null or reached, and end date null
                // or in the future. It creates or updates the key and marks the user
                // unsynchronised. If nothing matches, the office is left unchanged. Example: a key
                // pointing to a record that begins tomorrow is skipped, and a list entry that
                // began yesterday with no end date is chosen.
                final Date now = new Date();
                UserKeyBeans establishment = null;

                // Find available establishment.
                final List<UserKeyBeans> keys = new LinkedList<>(getEnvironment().getUser().getKeys());
                for (final UserKeyBeans key : keys) {
                    if (key.getFormFieldId().equals(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE)) {
                        establishment = key;
                        break;
                    }
                }

                if (establishment != null) {
                    final fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl dao = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(getContext());
                    final EstablishmentSampleBeans es = dao
                            .findByServerPK(getEnvironment(), Long.toString(establishment.getDataId()));
                    if (es != null) {
                        final SamplerEstablishmentDaoImpl semDao = new SamplerEstablishmentDaoImpl(getContext());
                        final SamplerEstablishmentBeans sampler = semDao
                                .findByEstablishmentSample(getEnvironment(), es.getServerId());
                        // Only the begin date is checked for the keyed establishment. The list
                        // scan below also checks the end date.
                        if (sampler.getBeginDate() == null || (now.after(sampler.getBeginDate()) || now.equals(sampler.getBeginDate()))) {
                            getEnvironment().setOffice(es);
                            return;
                        }
                    }
                }

                for (final SamplerEstablishmentBeans es : getEnvironment().getSampler().getSamplerEstablishmentList()) {
                    if ((es.getBeginDate() == null || (now.after(es.getBeginDate()) || now.equals(es.getBeginDate())))
                            && (es.getEndDate() == null || (now.before(es.getEndDate())))) {

                        // No key exists yet, so a new one is built with the user id and the chosen
                        // establishment id and added to the user's keys.
                        if (establishment == null) {
                            establishment = new UserKeyBeans();
                            establishment.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
                            establishment.setUserId(Long.valueOf(getEnvironment().getUser().getServerPK()));
                            establishment.setDataId(es.getEstablishmentSampleId());
                            establishment.setFormFieldId(
                                    UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE);

                            getEnvironment().getUser().getKeys().add(establishment);
                        } else {
                            // The existing key is taken out before its data id changes and added
                            // back afterwards with the new id.
                            getEnvironment().getUser().getKeys().remove(establishment);
                            establishment.setDataId(es.getEstablishmentSampleId());
                            getEnvironment().getUser().getKeys().add(establishment);
                        }

                        // The user is flagged as not synchronised because its keys changed.
                        // loadData later saves the sampler locally and sends it to the server.
                        getEnvironment().getUser().setSync(false);

                        final fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl dao = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(getContext());
                        final EstablishmentSampleBeans sample = dao.findByServerPK(getEnvironment(),
                                Long.toString(es.getEstablishmentSampleId()));
                        getEnvironment().setOffice(sample);
                        return;
                    }
                }
            }

            /**
             * Online, it compares the local establishment and its round before and after the
             * server refresh, and rebuilds the keys on any difference. Offline, it only loads the
             * local office. In both branches the laboratory-care step follows.
             */
            private void loadSamplerEstablishment(final boolean pOnline) {
                if (pOnline) {
                    if (getEnvironment().getSampler().getEstablishmentSamplerPK() != null) {
                        final fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl sqlEDao = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(getContext());
                        // Read before the REST fetch, so e holds the state from before the
                        // refresh. The local read after the fetch gives the refreshed
                        // establishment.
                        final EstablishmentSampleBeans e = sqlEDao.findByServerPK(getEnvironment(),
                                getEnvironment().getSampler().getEstablishmentSamplerPK());

                        final EstablishmentSampleDaoImpl addDao = new EstablishmentSampleDaoImpl(getContext());
                        addDao.find(getEnvironment(), getEnvironment().getSampler().getEstablishmentSamplerPK());

                        final fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl restDao = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(getContext());
                        final EstablishmentSampleBeans establishment = restDao.findByServerPK(getEnvironment(),
                                getEnvironment().getSampler().getEstablishmentSamplerPK());
                        getEnvironment().setOffice(establishment);

                        RacingBeans oldRD = null;
                        RacingBeans newRD = null;

                        // The old round is read before deleteAll and loadRacings, so it reflects
                        // the data from before the refresh.
                        if (e != null && e.getDepositRacingId() != null) {
                            final RacingDaoImpl racingDaoImpl = new RacingDaoImpl(getContext());
                            oldRD = racingDaoImpl.findByServerPK(getEnvironment(), Long.toString(e.getDepositRacingId()));
                        }

                        final RacingDepositDaoImpl racingDepositDaoImpl = new RacingDepositDaoImpl(getContext());
                        racingDepositDaoImpl.deleteAll(getEnvironment());
                        loadRacings();

                        if (establishment != null && establishment.getDepositRacingId() != null) {
                            final RacingDaoImpl racingDaoImpl = new RacingDaoImpl(getContext());
                            newRD = racingDaoImpl
                                    .findByServerPK(getEnvironment(), Long.toString(establishment.getDepositRacingId()));
                        }

                        // L'établissement ou la tournée a changé, il faut reset les clés.
                        if ((e == null && establishment != null) || (e != null && establishment == null)
                                || (oldRD == null && newRD != null) || (oldRD != null && newRD == null)
                                || (oldRD != null && !oldRD.getServerId().equals(newRD.getServerId())) || (oldRD != null && oldRD.getDateM() != null
                                && !oldRD.getDateM().equals(newRD.getDateM()))) {
                            resetRacingKey();
                        }
                    }

                    // Runs even when the sampler has no establishment PK, which skips the
                    // comparison above.
                    loadLaboratyCare(true);
                } else {
                    // Définit le cabinet.
                    if (getEnvironment().getSampler().getEstablishmentSamplerPK() != null) {
                        final fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl restDao = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(getContext());
                        final EstablishmentSampleBeans establishment = restDao.findByServerPK(getEnvironment(),
                                getEnvironment().getSampler().getEstablishmentSamplerPK());
                        getEnvironment().setOffice(establishment);
                    }
                    loadLaboratyCare(false);
                }
            }

            /**
             * Removes every laboratory-care, pharmacy and deposit key. If the office has a round,
             * it adds keys for the round's deposits and then makes sure each of the three fields
             * has at least one key. Without a round, it adds keys for every local enterprise of
             * the fixed entity types and for the collectors.
             */
            private void resetRacingKey() {
                // Iterates a copy so removing from the user's keys does not disturb the loop.
                final List<UserKeyBeans> keys = new LinkedList<>(getEnvironment().getUser().getKeys());
                for (final UserKeyBeans key : keys) {
                    if (key.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_LABORATORYCARE) || key.getFormFieldId()
                            .equals(UserKeyBeans.SAMPLER_KEY_PHARMACY) || key.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_DEPOSIT)) {
                        getEnvironment().getUser().getKeys().remove(key);
                    }
                }

                final Collection<EnterpriseBeans> racings = new ArrayList<>();

                if (getEnvironment().getOffice() != null && getEnvironment().getOffice().getDepositRacingId() != null) {
                    final RacingDaoImpl dao = new RacingDaoImpl(getContext());
                    final RacingBeans racing = dao
                            .findByServerPK(getEnvironment(), Long.toString(getEnvironment().getOffice().getDepositRacingId()));

                    if (racing != null) {
                        for (final RacingDepositBeans e : racing.getDepositList()) {
                            racings.add(e.getDeposit());
                        }

                        checkKeys(racings);
                    }

                    // These run whether or not the round was found locally. With no round, each of
                    // the three fields ends up with a single -1 placeholder.
                    uncheckKeys(UserKeyBeans.SAMPLER_KEY_LABORATORYCARE);
                    uncheckKeys(UserKeyBeans.SAMPLER_KEY_PHARMACY);
                    uncheckKeys(UserKeyBeans.SAMPLER_KEY_DEPOSIT);

                } else {
                    final EnterpriseDaoImpl laboratoryCareDao = new EnterpriseDaoImpl(getContext());
                    final List<EnterpriseBeans> laboratoryCares = laboratoryCareDao
                            .findByEntityType(getEnvironment(), -112L);

                    final EnterpriseDaoImpl pharmacyDao = new EnterpriseDaoImpl(getContext());
                    final List<EnterpriseBeans> pharmacies = pharmacyDao
                            .findByEntityType(getEnvironment(), -321L, -70026L);

                    final fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl collectorDao = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(getContext());
                    final List<EstablishmentSampleBeans> collectors = collectorDao.findCollector(getEnvironment());

                    final EnterpriseDaoImpl depositDao = new EnterpriseDaoImpl(getContext());
                    final List<EnterpriseBeans> deposits = depositDao.findByEntityType(getEnvironment(), -321L);

                    racings.addAll(laboratoryCares);
                    racings.addAll(pharmacies);
                    racings.addAll(collectors);
                    racings.addAll(deposits);

                    checkKeys(racings);
                }
            }

            /**
             * For each enterprise, recoverFormFields gives the form fields for its entity type and
             * nature. One key is added per field, with the enterprise server PK parsed as a long.
             * Existing keys are not checked, so repeated calls can add duplicates.
             */
            private void checkKeys(final Collection<EnterpriseBeans> pEnterprises) {
                for (final EnterpriseBeans e : pEnterprises) {
                    final Long[] keyFields = UserKeyDaoImpl.recoverFormFields(e.getEntityType(), e.getNatureId());
                    for (int index = 0; index < keyFields.length; index++) {
                        UserKeyBeans userKey = new UserKeyBeans();
                        userKey.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
                        userKey.setUserId(Long.valueOf(getEnvironment().getUser().getServerPK()));
                        userKey.setDataId(Long.parseLong(e.getServerPK()));
                        userKey.setFormFieldId(keyFields[index]);

                        getEnvironment().getUser().getKeys().add(userKey);
                    }
                }
            }

            /**
             * Never removes anything. It only adds a key with data id -1 when no key for this
             * field exists. Example: if the round listed no pharmacy, a pharmacy key with data id
             * -1 is added.
             */
            private void uncheckKeys(final Long pFormField) {
                final List<UserKeyBeans> keys = new LinkedList<>(getEnvironment().getUser().getKeys());

                final List<UserKeyBeans> finds = new ArrayList<>();
                for (final UserKeyBeans key : keys) {
                    if (key.getFormFieldId().equals(pFormField)) {
                        finds.add(key);
                    }
                }

                if (finds.size() == 0) {
                    final UserKeyBeans newKey = new UserKeyBeans();
                    newKey.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
                    newKey.setUserId(Long.valueOf(getEnvironment().getUser().getServerPK()));
                    newKey.setDataId(-1L);
                    newKey.setFormFieldId(pFormField);

                    getEnvironment().getUser().getKeys().add(newKey);
                }
            }

            /**
             * Samplers with the replacement function need rounds for every linked establishment
             * that has one. Other samplers only need the office's round, if any.
             */
            private void loadRacings() {
                publishProgress(getContext().getString(R.string.login_label_load_racing));
                final List<EstablishmentSampleBeans> establishments = new ArrayList<>();

                // Le préleveur est en remplacement, il faut charger tous les établissements associés.
                if (getEnvironment().getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
                    for (final SamplerEstablishmentBeans sb : getEnvironment().getSampler().getSamplerEstablishmentList()) {
                        final fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl samplerEstablishmentDao = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(getContext());
                        final EstablishmentSampleBeans se = samplerEstablishmentDao.findByServerPK(getEnvironment(), Long.toString(sb.getEstablishmentSampleId()));

                        if (se != null && se.getDepositRacingId() != null) {
                            establishments.add(se);
                        }
                    }
                } else {
                    if (getEnvironment().getOffice() != null && getEnvironment().getOffice().getDepositRacingId() != null) {
                        establishments.add(getEnvironment().getOffice());
                    }
                }

                loadRacings(establishments);
            }

            /**
             * The returned rounds are not used here. resetRacingKey and loadSamplerEstablishment
             * read rounds back through the local DAO.
             */
            private void loadRacings(final List<EstablishmentSampleBeans> pEstablishmentSamples) {
                for (final EstablishmentSampleBeans se : pEstablishmentSamples) {
                    final fr.raldario.thuit_core.dao.rest.RacingDaoImpl deDao = new fr.raldario.thuit_core.dao.rest.RacingDaoImpl(getContext());
                    deDao.find(getEnvironment(), Long.toString(se.getDepositRacingId()));
                }
            }

            // Load laboratoire déposition / pharmacie.
            private void loadLaboratyCare(final boolean pOnline) {
                // The online enterprise refresh ignores HTTP errors, but a default laboratory is
                // required either way. On a first connection, reference data loads in the
                // foreground and its errors abort the login. Later online logins reload it in a
                // separate background task. Offline, it only reports that loading is finished.
                publishProgress(getContext().getString(R.string.login_label_load_laboratory));
                try {
                    if (pOnline) {
                        try {
                            final fr.raldario.core.dao.rest.EnterpriseDaoImpl dao = new fr.raldario.core.dao.rest.EnterpriseDaoImpl(getContext());
                            dao.findAll(getEnvironment());
                        } catch (final HttpStatusCodeException e) {
                        }
                    }

                    setDefaultLaboratoryCare();

                    if (pOnline) {
                        final SharedPreferences preferences = getContext()
                                .getSharedPreferences(getContext().getString(R.string.app_name), MODE_PRIVATE);
                        final boolean firstConnexion = preferences.getBoolean(PREF_FIRST_CONNECTION, true);

                        if (firstConnexion) {
                            // Si première connexion, il faut charger d'abord les données, les contrôles de synchronisation seront en erreur tant que les données
                            // n'ont pas été chargées.
                            loadData(false);
                        } else {
                            // Les données ont déjà été chargées, la mise à jour peut se faire en arrière-plan.
                            new PadAsyncTask<Void, Void, Void>(getContext(), getEnvironment()) {

                                @Override
                                protected Void doIt(Void... pParams) {
                                    SamplerLoginTask.this.loadData(true);
                                    return null;
                                }

                                @Override
                                protected void onLoginFailExecute(final LoginException pException) {
                                    // Les erreurs du chargement en arrière-plan sont ignorées.
                                }
                            }.execute();
                        }
                    } else {
                        publishProgress(getContext().getString(R.string.login_label_load_finish));
                    }

                } catch (final DaoException pE) {
                    throw new LoginException(getContext().getString(R.string.login_error_load_laboratory));
                }
            }

            /**
             * A replacement sampler uses the default laboratory of the office's sampler
             * establishment, and others use the sampler's own default PK. A DaoException is
             * recorded and treated as not found, which ends the login with the laboratory error.
             */
            private void setDefaultLaboratoryCare() {
                EnterpriseBeans labo = null;
                try {
                    if (SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT.equals(getEnvironment().getSampler().getFonctionId())) {
                        final SamplerEstablishmentDaoImpl sampler = new SamplerEstablishmentDaoImpl(getContext());
                        final SamplerEstablishmentBeans samplerEstablishment = sampler
                                .findByEstablishmentSample(getEnvironment(), Long.parseLong(getEnvironment().getOffice().getServerPK()));

                        final EnterpriseDaoImpl enterprise = new EnterpriseDaoImpl(getContext());
                        labo = enterprise.findByServerPK(getEnvironment(), Long.toString(samplerEstablishment.getLaboratoryCareDefaultId()));
                    } else {
                        final EnterpriseDaoImpl enterprise = new EnterpriseDaoImpl(getContext());
                        labo = enterprise.findByServerPK(getEnvironment(), getEnvironment().getSampler().getLaboratoryCareDefaultPK());
                    }
                } catch (final DaoException pE) {
                    FirebaseCrashlytics.getInstance().recordException(pE);
                }

                if (labo != null) {
                    getEnvironment().setEstablishmentCareDefault(labo);
                } else {
                    throw new LoginException(getContext().getString(R.string.login_error_load_laboratory));
                }
            }

            /**
             * Loads each dataset in a fixed order. Then it saves the sampler locally and updates
             * it on the server, so the key and sync changes made earlier are kept and sent. With
             * pBg false, a DaoException in any loader stops the login with that loader's message.
             * HTTP errors are always ignored.
             */
            private void loadData(final boolean pBg) {
                loadCollector(pBg);
                loadCatalogues(pBg);
                loadBioAnalysis(pBg);
                loadMedication(pBg);
                loadAnalysisResult(pBg);
                loadPatients(pBg);
                loadAes(pBg);
                loadVideo(pBg);
                loadBarCodeParam(pBg);
                loadLand(pBg);

                // Enregistre le préleveur en local puis sur le serveur.
                {
                    final SamplerDaoImpl dao = new SamplerDaoImpl(getContext());
                    dao.save(getEnvironment(), getEnvironment().getSampler());
                }
                {
                    fr.raldario.thuit_core.dao.rest.SamplerDaoImpl dao = new fr.raldario.thuit_core.dao.rest.SamplerDaoImpl(getContext());
                    dao.update(getEnvironment(), getEnvironment().getSampler());
                }
            }

            /**
             * Collectors are fetched through the REST establishment DAO. resetRacingKey later
             * reads them with the local findCollector.
             */
            private void loadCollector(final boolean pBg) {
                // Charge les collecteurs.
                if (!pBg) {
                    publishProgress(getContext().getString(R.string.login_label_load_collector));
                }
                try {
                    final EstablishmentSampleDaoImpl establishmentDao = new EstablishmentSampleDaoImpl(getContext());
                    establishmentDao.findCollector(getEnvironment());
                } catch (final DaoException pE) {
                    if (!pBg) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_collector));
                    }
                } catch (final HttpStatusCodeException pE) {

                }
            }

            /*
             * Charge les catalogues.
             */
            private void loadCatalogues(final boolean pBg) {
                // Requests every catalog type listed below in a single call.
                if (!pBg) {
                    publishProgress(getContext().getString(R.string.login_label_load_catalog));
                }

                try {
                    final CatalogDaoImpl catalogDao = new CatalogDaoImpl(getContext());
                    catalogDao.findByTypes(getEnvironment(), new Long[]{
                            CatalogDao.TYPE_TRANSMISSION_PATIENT,
                            CatalogDao.TYPE_DRUG,
                            CatalogDao.TYPE_ANTICOAGULANT,
                            CatalogDao.TYPE_COMMENT,
                            CatalogDao.TYPE_SCAN,
                            CatalogDao.TYPE_FACT_DOCUMENT_TYPE,
                            CatalogDao.TYPE_ARTICLE_FAMILY,
                            CatalogDao.TYPE_ORDER_STATUS,
                            CatalogDao.TYPE_VOD,
                            CatalogDao.TYPE_DMDIV,
                            CatalogDao.TYPE_SAMPLE_CONSERVATION_MODE,
                            CatalogDao.TYPE_ANALYSIS_TITLE,
                            CatalogDao.TYPE_ANALYSIS_SUBTITLE,
                            CatalogDao.TYPE_ANTICOAGULANT_STATUS,
                            CatalogDao.TYPE_ANTICOAGULANT_TARGET,
                            CatalogDao.TYPE_ANTICOAGULANT_DIAPASON,
                            CatalogDao.TYPE_PATIENT_TYPOLOGY,
                            CatalogDao.TYPE_SYMPTOM_APPEARANCE,
                            CatalogDao.TYPE_HEALTH_PROFESSIONAL,
                            CatalogDao.TYPE_CONTACT_COVID,
                            CatalogDao.TYPE_DEPARTMENT,
                            CatalogDao.TYPE_COVID_RESULT});
                } catch (final DaoException pE) {
                    if (!pBg) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_catalog));
                    }
                } catch (final HttpStatusCodeException pE) {

                }
            }

            // Load des examens biologiques.
            private void loadBioAnalysis(final boolean pBg) {

                // Uses the laboratory-performer PK held by the environment to choose which
                // analyses to fetch.
                if (!pBg) {
                    publishProgress(getContext().getString(R.string.login_label_load_examens));
                }

                try {
                    final BiologyAnalysisDaoImpl bioAnalysisDao = new BiologyAnalysisDaoImpl(getContext());
                    bioAnalysisDao.findByLaboratory(getEnvironment(), getEnvironment().getLaboratoryPerformerPK());
                } catch (final DaoException pE) {
                    if (!pBg) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_examens));
                    }
                } catch (final HttpStatusCodeException pE) {

                }

            }

            /**
             * Medication loading follows the same pattern as the other loaders: a label in the
             * foreground only, DaoException fatal only in the foreground, HTTP errors ignored.
             */
            private void loadMedication(final boolean pBg) {
                if (!pBg) {
                    publishProgress(getContext().getString(R.string.login_label_load_medications));
                }
                try {
                    final MedicationDaoImpl dao = new MedicationDaoImpl(getContext());
                    dao.find(getEnvironment());
                } catch (final DaoException pE) {
                    if (!pBg) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_medications));
                    }
                } catch (final HttpStatusCodeException pE) {

                }
            }

            /**
             * Skipped entirely unless the loaded parameters enable analysis results. Each received
             * result is logged at debug level, then the badge broadcast is sent.
             */
            private void loadAnalysisResult(final boolean pBg) {
                if (getEnvironment().getParams().isAnalysisResultActive()) {
                    if (!pBg) {
                        publishProgress(getContext().getString(R.string.login_label_load_analysis_result));
                    }

                    try {
                        final AnalysisResultHeaderDaoImpl resultDao = new AnalysisResultHeaderDaoImpl(getContext());

                        for (final AnalysisResultHeaderBeans result : resultDao.findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK())) {
                            Logger.log(LogLevel.DEBUG, getContext(), getEnvironment(), "Result recevied " + result.getResultSglPk() + " (" + result.getId() + ")", getClass(),
                                    "loadAnalysisResult");
                        }

                        sendBroadcast("fr.raldario.thuit.BADGE");
                    } catch (final DaoException pE) {
                        if (!pBg) {
                            throw new LoginException(getContext().getString(R.string.login_error_load_analysis_result));
                        }
                    } catch (final HttpStatusCodeException pE) {

                    }
                }
            }

            /**
             * Patients are fetched for the sampler held by the environment.
             */
            private void loadPatients(final boolean pBg) {
                if (!pBg) {
                    publishProgress(getContext().getString(R.string.login_label_load_patients));
                }
                try {
                    final PatientSamplerDaoImpl dao = new PatientSamplerDaoImpl(getContext());
                    dao.findBySampler(getEnvironment());
                } catch (final DaoException pE) {
                    if (!pBg) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_patients));
                    }
                } catch (final HttpStatusCodeException pE) {

                }
            }

            /**
             * Uses the sampler's server PK, in the same way as loadAnalysisResult.
             */
            private void loadAes(final boolean pBg) {
                if (!pBg) {
                    publishProgress(getContext().getString(R.string.login_label_load_aes));
                }
                try {
                    final AesDaoImpl dao = new AesDaoImpl(getContext());
                    dao.findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK());
                } catch (final DaoException pE) {
                    if (!pBg) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_aes));
                    }
                } catch (final HttpStatusCodeException pE) {

                }
            }

            /**
             * Fetches the barcode parameters and follows the same foreground-only failure rule.
             */
            private void loadBarCodeParam(final boolean pBg) {
                if (!pBg) {
                    publishProgress(getContext().getString(R.string.login_label_load_barcode_param));
                }
                try {
                    final BarCodeParamDaoImpl dao = new BarCodeParamDaoImpl(getContext());
                    dao.find(getEnvironment());
                } catch (final DaoException pE) {
                    if (!pBg) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_barcode_param));
                    }
                } catch (final HttpStatusCodeException pE) {

                }
            }

            /**
             * Fetches the videos and the seen-video records in one try, so a DaoException in the
             * first call skips the second.
             */
            private void loadVideo(final boolean pBg) {
                if (!pBg) {
                    publishProgress(getContext().getString(R.string.login_label_load_video));
                }
                try {
                    final VideoDaoImpl dao = new VideoDaoImpl(getContext());
                    dao.find(getEnvironment());

                    final VideoSeenDaoImpl seenDao = new VideoSeenDaoImpl(getContext());
                    seenDao.find(getEnvironment());
                } catch (final DaoException pE) {
                    if (!pBg) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_video));
                    }
                } catch (final HttpStatusCodeException pE) {

                }
            }

            /**
             * The last loader before the sampler is saved.
             */
            private void loadLand(final boolean pBg) {
                if (!pBg) {
                    publishProgress(getContext().getString(R.string.login_label_load_land));
                }
                try {
                    final LandDaoImpl dao = new LandDaoImpl(getContext());
                    dao.find(getEnvironment());
                } catch (final DaoException pE) {
                    if (!pBg) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_land));
                    }
                } catch (final HttpStatusCodeException pE) {

                }
            }

            /**
             * Sends a broadcast with the given action.
             */
            private void sendBroadcast(final String pAction) {
                // The extra uses the action string as its key, with the value -1.
                final Intent fIntent = new Intent(pAction);
                fIntent.putExtra(pAction, -1);

                getContext().sendBroadcast(fIntent);
            }

            /**
             * Starts the background jobs before opening the appointments screen. The enclosing
             * task then finishes the login activity.
             */
            @Override
            void onSuccessExecute() {
                Services.startJobs(getContext().getBaseContext());
                final Intent activity = AppointmentsActivity.newInstance(getContext(), null, true);
                getContext().startActivity(activity);
            }
        }
    }
}
