/*
 * Base activity that keeps the shared Environment in step with the application object, records in
 * default shared preferences whether one of these activities is in the foreground, and logs
 * connectivity changes while resumed. onCreate restores the environment from saved state or takes
 * it from the application, and onSaveInstanceState stores it for the next recreation. onResume
 * sets the foreground flag and registers the connectivity receiver; onPause clears the flag and
 * unregisters it, so the two calls must stay paired. The offline banner is built lazily and
 * attached to or detached from the content root.
 */
package fr.raldario.thuit.activities.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;

/**
 * An activity of the application
 *
 */
public abstract class ThuitActivity extends AppCompatActivity {

    /** environment of the application **/
    protected Environment mEnvironment;
    /** textview which indicates when the application is offline **/
    private TextView mOfflineView;
    /** key for the activity extra **/
    private static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.utils.ThuitActivity.environment";

    /**
     * Logs changes of the internet state
     */
    private BroadcastReceiver connectivityStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Connectivity is queried from the system service on each broadcast; a null active
            // network, as when none is available, counts as disconnected without dereferencing
            // null.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            if (isConnected) {
                Logger.log(LogLevel.DEBUG, context, mEnvironment, "Connected", getClass(), "onReceive");
            } else {
                Logger.log(LogLevel.DEBUG, context, mEnvironment, "Disconnected", getClass(), "onReceive");
            }
        }
    };

    // ************************************************************
    // ================== Overrides Activity ======================
    // ************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved environment wins and is written back to the application so both
        // agree; on first creation the application's current environment is used as is.
        if(savedInstanceState != null) {
            mEnvironment = (Environment) savedInstanceState.getSerializable(EXTRA_ENVIRONMENT);
            ((ThuitApplication) getApplication()).setEnvironment(mEnvironment);
        } else {
            mEnvironment = ((ThuitApplication) getApplication()).getEnvironment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads, so the environment survives recreation of this
        // activity.
        outState.putSerializable(EXTRA_ENVIRONMENT, mEnvironment);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag lives in default preferences shared by every activity; apply() updates the
        // in-memory value at once and persists it in the background.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("isInForeground", true);
        editor.apply();

        // Registering here and unregistering in onPause limits connectivity logging to the time
        // the activity is in the foreground.
        registerReceiver(connectivityStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("isInForeground", false);
        editor.apply();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the exception is caught and logged at ERROR so pausing goes on.
        try {
            unregisterReceiver(connectivityStatusReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log(LogLevel.ERROR, this, mEnvironment, "ConnectivityStatusReceiver is not registered", getClass(), "onPause");
        }
    }

    // ************************************************************
    // ======================== Methods ===========================
    // ************************************************************

    public static boolean isInForeground(Context pContext) {
        // Returns false if no activity has written the flag yet; when switching activities the
        // outgoing onPause runs before the incoming onResume, so the flag ends true.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
        return pref.getBoolean("isInForeground", false);
    }

    private void showOfflineView() {
        // The banner is built once and reused; later calls only reattach it.
        if (mOfflineView == null) {
            mOfflineView = new TextView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Bottom, horizontally centred gravity with full width places the banner at the foot
            // of the content root, drawn over the layout since it is added after it.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mOfflineView.setLayoutParams(params);
            mOfflineView.setBackgroundColor(ContextCompat.getColor(this, R.color.holo_red_light));
            // The offline message takes the application name as its format argument.
            mOfflineView.setText(getString(R.string._error_offline, getString(R.string.app_name)));
            mOfflineView.setTextColor(getResources().getColor(R.color.white));
            mOfflineView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        // Checking the parent avoids adding a view that is already attached, which would throw
        // IllegalStateException.
        if (mOfflineView.getParent() == null) {
            ((ViewGroup) findViewById(android.R.id.content)).addView(mOfflineView);
        }
    }

    private void hideOfflineView() {
        // The null check covers a hide before any show, and the parent check makes repeated hides
        // do nothing.
        if (mOfflineView != null && mOfflineView.getParent() != null) {
            ((ViewGroup) findViewById(android.R.id.content)).removeView(mOfflineView);
        }
    }
}
