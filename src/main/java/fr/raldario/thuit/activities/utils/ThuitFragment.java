package fr.raldario.thuit.activities.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;

/**
 * Fragment of the application
 *
 */
public abstract class ThuitFragment extends Fragment {

    /** environment of the application **/
    protected Environment mEnvironment;

    /** key for the fragment extra **/
    private static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.utils.ThuitFragment.environment";

    // ************************************************************
    // ================== Overrides Fragment ======================
    // ************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins. Otherwise an environment passed in the arguments under the same key
        // overrides the application's one and is stored into it. This needs an attached activity;
        // the arguments may be absent.
        if(savedInstanceState != null) {
            mEnvironment = (Environment) savedInstanceState.getSerializable(EXTRA_ENVIRONMENT);
            ((ThuitApplication) getActivity().getApplication()).setEnvironment(mEnvironment);
        } else {
            Bundle args = getArguments();
            mEnvironment = args != null ? (Environment) args.getSerializable(EXTRA_ENVIRONMENT) : null;
            if(mEnvironment == null)
                mEnvironment = ((ThuitApplication) getActivity().getApplication()).getEnvironment();
            else
                ((ThuitApplication) getActivity().getApplication()).setEnvironment(mEnvironment);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under this key.
        outState.putSerializable(EXTRA_ENVIRONMENT, mEnvironment);
    }

}
