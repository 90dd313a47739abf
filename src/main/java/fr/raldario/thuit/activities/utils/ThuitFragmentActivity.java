/*
 * Base FragmentActivity that keeps the Environment in step with the application object. onCreate
 * restores it from the saved bundle and writes it back to the application, or takes the
 * application's current one on first creation, and onSaveInstanceState stores it under the same
 * key so the two pair up across recreation.
 */
package fr.raldario.thuit.activities.utils;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;

/**
 * A FragmentActivity of the application
 *
 */
public abstract class ThuitFragmentActivity extends FragmentActivity {

    /** environment of the application **/
    protected Environment mEnvironment;
    /** key for the activity extra **/
    private static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.utils.ThuitFragmentActivity.environment";

    // ************************************************************
    // =============== Overrides FragmentActivity =================
    // ************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Whatever the saved bundle holds, null included, replaces the application's environment.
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
        // The key is private to this class and differs from ThuitActivity's, so the two base
        // classes never read each other's entry.
        outState.putSerializable(EXTRA_ENVIRONMENT, mEnvironment);
    }
}
