/*
 * Screen listing the biology analyses offered by the current laboratory performer, restricted to
 * one tube form. onCreate reads the catalog from the local SQL DAO on the main thread and shows it
 * in a sticky-header list. It then starts a background sync through the REST DAO, and a successful
 * sync rereads the local catalog into the adapter. Pull-to-refresh starts the same sync again. The
 * search field filters the adapter on every keystroke, and tapping a row opens that analysis's
 * detail screen.
 */
package fr.raldario.thuit.activities.analysis.catalog;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.AnalysisDetailActivity;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;

import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

public class CatalogAnalysActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "fr.raldario";

    /**
     * Holds the current local catalog. It is replaced on each successful sync.
     */
    private List<BiologyAnalysisBeans> mBiologies;

    /**
     * Null if the first local load failed, which is why the sync callback and the search listener
     * check it.
     */
    private CatalogAnalysisAdapter mAdapter;

    private SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_analys);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.scan_refresh);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner starts on at once. It is turned off either by the local-load error path or
        // by whichever sync callback finishes.
        mSwipeLayout.setRefreshing(true);

        RecyclerView list = (RecyclerView) findViewById(R.id.catalog_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        try {
            // The Greiner tube form is chosen only when the sampler's phone sample key equals the
            // Greiner constant. Any other key, including null, gets the standard form. The same
            // rule is repeated in onSuccessExecute, so both copies must change together.
            Long formId = CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) ? CatalogDao.TUBE_FORM_GREINER : CatalogDao.TUBE_FORM_STANDARD;
            mBiologies = new BiologyAnalysisDaoImpl(this).findByPlatform(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), formId);
        } catch (DaoException e) {
            Log.e(TAG, "Erreur lors du chargement des examens", e);
            Toast.makeText(this, R.string.analysis_pager_error_load_analysis, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
            // Returning here skips creating the adapter and starting the sync. The list stays
            // empty until a pull-to-refresh sync succeeds, and even then the adapter is not
            // created.
            return;
        }


        mAdapter = new CatalogAnalysisAdapter(this, mEnvironment, mBiologies);
        // The decoration gets its header ids and header views from the adapter.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
        list.addItemDecoration(headersDecor);
        mAdapter.setSelectedListener(mSelectedListener);
        list.setAdapter(mAdapter);

        // The sync is started only after the adapter exists, so its success callback can push
        // fresh data into it.
        new BiologyAnalysisSync().execute();

    }

    @Override
    public void onRefresh() {

        // Each pull starts a new task, and every successful task rereads the local catalog.
        new CatalogAnalysActivity.BiologyAnalysisSync().execute();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, because onCreate reloads the catalog from the local DAO.
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs doIt in the background and then calls one outcome callback. Every callback clears the
     * refresh spinner before handing over to the base class handling.
     */
    class BiologyAnalysisSync extends PadAsyncTask<Void, Void, Void> {


        /**
         * Create a new PadAsyncTask
         */
        BiologyAnalysisSync() {
            super(CatalogAnalysActivity.this, mEnvironment);
        }

        @Override
        protected Void doIt(Void... params) throws DaoException, LoginException, UpdateException, ResetException {
            // HTTP status errors are swallowed, so the task still reaches onSuccessExecute and the
            // local catalog is reread. Other DAO, login, update and reset failures go to their own
            // callbacks.
            try {
                // This is the REST DAO, which has the same simple name as the SQL DAO imported
                // above.
                fr.raldario.slc_med_core.dao.rest.BiologyAnalysisDaoImpl biologyDao = new fr.raldario.slc_med_core.dao.rest.BiologyAnalysisDaoImpl(CatalogAnalysActivity.this);
                // The returned list is not used, because the displayed data always comes from the
                // local reread.
                biologyDao.findByLaboratory(mEnvironment, mEnvironment.getLaboratoryPerformerPK());
            } catch (HttpStatusCodeException e) {
                // osef
            }

            return null;
        }

        @Override
        protected void onSuccessExecute(Void pVoid) {
            try {
                Long formId = CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) ? CatalogDao.TUBE_FORM_GREINER : CatalogDao.TUBE_FORM_STANDARD;
                mBiologies = new BiologyAnalysisDaoImpl(CatalogAnalysActivity.this).findByPlatform(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), formId);
                if (mAdapter != null) {
                    mAdapter.setAnalysis(mBiologies);
                }
            } catch (DaoException e) {
                // A failed reread is only reported to Crashlytics, and the adapter keeps its
                // previous list.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Reached whether or not the reread succeeded, so the spinner always stops on success.
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception pE) {
            mSwipeLayout.setRefreshing(false);
            super.onFailExecute(pE);
        }

        @Override
        protected void onLoginFailExecute(LoginException pE) {
            mSwipeLayout.setRefreshing(false);
            super.onLoginFailExecute(pE);
        }

        @Override
        protected void onUpdateException(UpdateException pE) {
            mSwipeLayout.setRefreshing(false);
            super.onUpdateException(pE);
        }

        @Override
        protected void onResetException(ResetException pE) {
            mSwipeLayout.setRefreshing(false);
            super.onResetException(pE);
        }

        @Override
        protected void onDisableException(DisableException pE) {
            mSwipeLayout.setRefreshing(false);
            super.onDisableException(pE);
        }
    }


    private SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pI) {

            // The tapped position is resolved through the adapter, which may currently be
            // filtered, to the analysis passed to the detail screen.
            BiologyAnalysisBeans biologyAnalysis = mAdapter.getItem(pI);
            pContext.startActivity(AnalysisDetailActivity.newIntance(pContext, mEnvironment, biologyAnalysis));

        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pI) {
            // Returning false leaves long presses unhandled.
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_catalog_analysis, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Links the search view to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Keeps the search field expanded instead of showing it as an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                System.out.println("on query submit: " + query);
                // Submitting only logs the query, because filtering already happened on each text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                System.out.println("on text chnge text: "+newText);
                if (mAdapter != null) {
                    // Every edit, including clearing the text, refilters the adapter's list.
                    mAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pMenuItem) {

        switch (pMenuItem.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(pMenuItem);
        }

    }

    /**
     * Builds an explicit intent with no extras, because the screen takes everything it needs from
     * its environment.
     */
    public static Intent newInstance(Context pContext) {
        Intent intent = new Intent(pContext, CatalogAnalysActivity.class);
        return intent;
    }
}
