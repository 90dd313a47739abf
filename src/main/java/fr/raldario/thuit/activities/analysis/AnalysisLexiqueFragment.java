/*
 * Lists the whole analysis catalogue for the current laboratory, filtered by tube form, in the
 * list set up by AnalysisFragment. A search box in the options menu filters the list as the user
 * types. The adapter and catalogue are created lazily by getAdapter. That method is first called
 * from the parent's onCreateView after mSampleRecord is read, so the appointment is available.
 */
package fr.raldario.thuit.activities.analysis;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.LexiqueBioAnalysisAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.List;

/**
 * Fragment utilisé pour la consultation des analyses du thésaurus
 */
public class AnalysisLexiqueFragment extends AnalysisFragment {

    private static final String TAG = "fr.raldario";

    /**
     * Created once and then reused; both the list setup and the search listener go through this
     * instance.
     */
    private LexiqueBioAnalysisAdapter mAdapter;
    /**
     * Catalogue loaded once from the local DAO; it stays null if loading fails.
     */
    private List<BiologyAnalysisBeans> mBiologies;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_analysis_lexique, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Submitting does nothing beyond consuming the event, while each text change re-runs the
        // adapter filter.
        final SearchView.OnQueryTextListener queryTextListener = new SearchView
                .OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Filtre la liste des analyses
                mAdapter.getFilter().filter(text);

                return true;
            }
        };

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(queryTextListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public LexiqueBioAnalysisAdapter getAdapter() {
        // The null check keeps the adapter, and the catalogue query, to a single creation however
        // often the parent calls getAdapter.
        if (mAdapter == null) {
            // récup le rdv courant
            AppointmentBeans appointment = mSampleRecord.getAppointment();


            mAdapter = new LexiqueBioAnalysisAdapter(getActivity(), mEnvironment, appointment);

            if (mBiologies == null) {
                try {
                    Long formId;
                    // The tube form follows the sampler with the same Greiner/standard split used
                    // for tubes in the detail screen.
                    if (CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler()
                            .getPhoneSamplePK())) {
                        // plateforme biologie greiner
                        formId = CatalogDao.TUBE_FORM_GREINER;
                    } else {
                        // plateforme biologie standard
                        formId = CatalogDao.TUBE_FORM_STANDARD;
                    }
                    BiologyAnalysisDaoImpl dao = new BiologyAnalysisDaoImpl(getActivity());
                    mBiologies = dao.findByPlatform(mEnvironment,
                            mEnvironment.getLaboratoryPerformerPK(),
                            formId);
                } catch (DaoException ex) {
                    // On failure the user sees a short toast, and setAnalysis then receives a null
                    // list.
                    Log.e(TAG, "Erreur lors du chargement des examens", ex);
                    Toast.makeText(getActivity(),
                            R.string.analysis_pager_error_load_analysis,
                            Toast.LENGTH_SHORT).show();
                }
            }

            mAdapter.setAnalysis(mBiologies);
        }

        return mAdapter;
    }
}
