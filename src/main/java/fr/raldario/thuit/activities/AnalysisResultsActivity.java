package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AbstractAnalysisResultsAdapter;
import fr.raldario.thuit.activities.adapter.AnalysisResultsAdapter;
import fr.raldario.thuit.activities.adapter.AnalysisResultsPatientAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;

import java.util.List;

/**
 * The sampler's analysis results, grouped by day, or those of one patient. The local list shows
 * first and is then refreshed from the server. Opening a result marks it read.
 */
public class AnalysisResultsActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static final String EXTRA_PATIENT = "fr.raldario.thuit.activities.AnalysisResultsActivity.patient";

    private PatientBeans mPatient;
    private AbstractAnalysisResultsAdapter<?, ?> mAdapter;
    private StickyRecyclerHeadersDecoration mHeadersDecoration;
    private SwipeRefreshLayout mSwipeLayout;

    private final SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pView, int pPosition) {
            if (pPosition == RecyclerView.NO_POSITION) {
                return;
            }
            AnalysisResultHeaderBeans result = mAdapter.getAnalysisResults().get(pPosition);
            if (!result.isRead()) {
                result.setRead(true);
                new AnalysisResultHeaderDaoImpl(AnalysisResultsActivity.this).update(mEnvironment, result);
                mAdapter.notifyItemChanged(pPosition);
                sendBroadcast(new Intent(SyncService.BROADCAST_BADGE).putExtra(SyncService.BROADCAST_BADGE, -1));
            }
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pView, int pPosition) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_results);

        mPatient = (PatientBeans) getIntent().getSerializableExtra(EXTRA_PATIENT);

        mSwipeLayout = findViewById(R.id.analysis_results_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.analysis_results_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (mPatient == null) {
            mAdapter = new AnalysisResultsAdapter(this, mEnvironment);
        } else {
            mAdapter = new AnalysisResultsPatientAdapter(this, mEnvironment, mPatient);
        }
        mAdapter.setSelectedListener(mSelectedListener);
        // The decoration must wrap the adapter set on the list.
        mHeadersDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
        recyclerView.addItemDecoration(mHeadersDecoration);
        recyclerView.setAdapter(mAdapter);

        load();
        onRefresh();
    }

    public static Intent newInstance(Context pContext) {
        return new Intent(pContext, AnalysisResultsActivity.class);
    }

    public static Intent newInstance(Context pContext, PatientBeans pPatient) {
        Intent intent = new Intent(pContext, AnalysisResultsActivity.class);
        intent.putExtra(EXTRA_PATIENT, pPatient);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        mSwipeLayout.setRefreshing(true);
        new AnalysisResultsTask(this, mEnvironment).execute();
    }

    /**
     * Reads the results of the sampler (and of its office when one is chosen) from the local
     * database, newest first.
     */
    private void load() {
        String officePK = mEnvironment.getOffice() != null ? mEnvironment.getOffice().getServerPK() : null;
        try {
            AnalysisResultHeaderDaoImpl dao = new AnalysisResultHeaderDaoImpl(this);
            List<AnalysisResultHeaderBeans> results;
            if (mPatient == null) {
                results = dao.find(mEnvironment, mEnvironment.getSampler().getServerPK(), officePK, null);
            } else {
                results = dao.find(mEnvironment, mEnvironment.getSampler().getServerPK(), mPatient.getServerPK(), officePK, null);
            }
            mAdapter.setAnalysisResults(results);
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        mHeadersDecoration.invalidateHeaders();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Pulls the sampler's results from the server into the local database.
     */
    private static class AnalysisResultsTask extends PadAsyncTask<Void, Void, List<AnalysisResultHeaderBeans>> {

        AnalysisResultsTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected List<AnalysisResultHeaderBeans> doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            return new fr.raldario.thuit_core.dao.rest.AnalysisResultHeaderDaoImpl(getContext())
                    .findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK());
        }

        @Override
        protected void onSuccessExecute(List<AnalysisResultHeaderBeans> pResults) {
            AnalysisResultsActivity activity = (AnalysisResultsActivity) getContext();
            if (!activity.isDestroyed()) {
                activity.load();
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<List<AnalysisResultHeaderBeans>> pResult) {
            super.onPostExecute(pResult);
            // Success or failure, the spinner stops.
            ((AnalysisResultsActivity) getContext()).mSwipeLayout.setRefreshing(false);
        }
    }
}
