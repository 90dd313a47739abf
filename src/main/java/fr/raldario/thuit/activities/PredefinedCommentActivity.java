/*
 * Shows catalog entries of the comment type in a pull-to-refresh list and lets the user toggle
 * them as sentences on the appointment of a SampleRecord received under EXTRA_RECORD. onCreate
 * fills the adapter from the local catalog DAO, or with an empty list if that read fails, then
 * starts a CatalogTask that calls the REST catalog DAO and rereads the local one. The task
 * replaces the adapter's list when the result is non-empty, and each of its success and error
 * callbacks stops the spinner. The edited record goes back to the caller with RESULT_OK on back or
 * home, and is written into the saved instance state so a recreated activity reloads it.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.PredefinedCommentAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;

import java.util.ArrayList;
import java.util.List;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * An activity representing a list of comment lines.
 */
public class PredefinedCommentActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag used only by CatalogTask.onFailExecute.
     */
    private static final String TAG = "fr.raldario";

    /**
     * Extra of the record detail.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.PredefinedCommentActivity.record";

    /**
     * Swipe refresh layout around the comment list.
     */
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Comment adapter.
     */
    private PredefinedCommentAdapter mAdapter;

    /**
     * Sample.
     */
    private SampleRecord mSampleRecord;


    /**
     * Associated listener on comment line selection
     */
    private SelectedListener mSelectedListener = new SelectedListener() {
        // Toggles a comment on the appointment: a sentence whose catalog key equals the tapped
        // entry's server key is removed if one exists, otherwise a new one is added.
        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            AppointmentBeans appointmentBeans = mSampleRecord.getAppointment();
            CatalogBeans comment = mAdapter.getItem(pPosition);

            // Linear search that stops at the first match, so only one sentence is toggled even if
            // several share the key.
            SentenceBeans sentenceSelected = null;
            for(SentenceBeans sentence : appointmentBeans.getSentenceList()) {
                if(sentence.getCatalogPK().equals(comment.getServerPK())) {
                    sentenceSelected = sentence;
                    break;
                }
            }
            if (sentenceSelected == null) {
                // No match, so a new sentence is created, linked back to the appointment and keyed
                // by the entry's server key.
                sentenceSelected = new SentenceBeans();
                sentenceSelected.setAppointment(appointmentBeans);
                sentenceSelected.setCatalogPK(comment.getServerPK());

                appointmentBeans.getSentenceList().add(sentenceSelected);
                Logger.log(LogLevel.DEBUG, PredefinedCommentActivity.this, mEnvironment, String.format("Sentence added %s", sentenceSelected.getCatalogPK()), this.getClass(), "onSelectedItem");
            } else {
                // Removes the matched instance itself, so a second sentence with the same key
                // would stay in the list.
                appointmentBeans.getSentenceList().remove(sentenceSelected);
                Logger.log(LogLevel.DEBUG, PredefinedCommentActivity.this, mEnvironment, String.format("Sentence removed %s", sentenceSelected.getCatalogPK()), this.getClass(), "onSelectedItem");
            }

            // Redraws every row, because the adapter was built with this same appointment object
            // and reads the changed sentence list from it.
            mAdapter.notifyDataSetChanged();
        }

        // Long presses are not consumed, so they get no special handling here.
        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            return false;
        }
    };

    /**
     * Loads the record, shows the cached comments at once, then starts a background refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predefined_comment);

        //init sample
        Bundle extra = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        // newInstance and onSaveInstanceState both store the record under EXTRA_RECORD. Reading
        // the saved state first keeps toggles made before a rotation.
        mSampleRecord = (SampleRecord) extra.getSerializable(EXTRA_RECORD);
        AppointmentBeans appointmentBeans = mSampleRecord.getAppointment();

        //get the recyclerview to display comments
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.comment_refresh);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner shows right away because the task started at the end of onCreate clears it
        // in its callbacks.
        mSwipeLayout.setRefreshing(true);

        RecyclerView comment_listview = (RecyclerView) findViewById(R.id.comment_list);
        //establish the link between the recycler view and the layout manager
        comment_listview.setLayoutManager(new LinearLayoutManager(this));

        //get the data from the db
        try {
            // Reads the local database so the list has content before the network answers.
            CatalogDao catalogDao = new CatalogDaoImpl(PredefinedCommentActivity.this);
            List<CatalogBeans> comments = catalogDao.findByType(mEnvironment, CatalogDao.TYPE_COMMENT);

            mAdapter = new PredefinedCommentAdapter(this, mEnvironment, comments, appointmentBeans);
            mAdapter.setSelectedListener(mSelectedListener);

            //set the adapter on the recyclerview
            comment_listview.setAdapter(mAdapter);
        } catch (DaoException e) {
            // On a local read failure the error is reported and an empty adapter is still attached
            // with its listener, so the later task has an adapter to fill.
            FirebaseCrashlytics.getInstance().recordException(e);

            mAdapter = new PredefinedCommentAdapter(this, mEnvironment, new ArrayList<CatalogBeans>(), appointmentBeans);
            mAdapter.setSelectedListener(mSelectedListener);
            comment_listview.setAdapter(mAdapter);
        }

        // First refresh runs without a pull gesture. Later pulls go through onRefresh.
        new CatalogTask(this, this.mEnvironment).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results to Nammu so the callback passed to
        // PermissionRequest.checkCallPermission receives the outcome.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_predefined_comment, menu);
        // The call action is hidden when no emergency number is configured, so the tel: URI below
        // is only built when the number is non-null.
        if (mEnvironment.getEmergencyPhone() == null) {
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home and back both go through returnClinic, so the edited record is returned either way.
        if (id == android.R.id.home) {
            returnClinic();
            return true;
        } else if (id == R.id.action_apps_call) {
            // An analytics event is logged before the permission check, whatever the outcome.
            Bundle logBundle = new Bundle();
            logBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            logBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logBundle);

            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent intentPhone = new Intent(Intent.ACTION_CALL);
                    // ACTION_CALL dials directly instead of opening the dialer, which is why the
                    // call permission is checked first.
                    intentPhone.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(intentPhone);
                }

                @Override
                public void permissionRefused() {
                    // Refusal only informs the user. Nothing is dialed.
                    new AlertDialog.Builder(PredefinedCommentActivity.this)
                            .setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Each pull starts a new task with the same flow as the one started in onCreate.
        new CatalogTask(this, mEnvironment).execute();
    }

    @Override
    public void onBackPressed() {
        returnClinic();
    }

    /**
     * Sends back the record with every toggle applied. RESULT_OK is set even when nothing changed.
     */
    private void returnClinic() {
        Bundle extra = new Bundle();
        extra.putSerializable(PredefinedCommentActivity.EXTRA_RECORD, mSampleRecord);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(extra);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the in-memory edits so onCreate can restore them from savedInstanceState.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Builds the launch intent carrying the record. The edited record comes back through
     * returnClinic under the same key.
     */
    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord) {
        Intent work = new Intent(pContext, PredefinedCommentActivity.class);

        Bundle extra = new Bundle();
        extra.putSerializable(PredefinedCommentActivity.EXTRA_RECORD, pSampleRecord);
        work.putExtras(extra);

        return work;
    }


    /**
     * Asynchronous task to get comment list from server
     */
    private static class CatalogTask extends PadAsyncTask<Void, List<CatalogBeans>, List<CatalogBeans>> {

        /**
         * The context must be a PredefinedCommentActivity, because the callbacks cast it to reach
         * the adapter and the swipe layout.
         */
        CatalogTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected List<CatalogBeans> doIt(Void... nothing) throws DaoException, LoginException, UpdateException, ResetException {
            // Stays null if either DAO call throws DaoException, which onSuccessExecute treats as
            // "keep the current list".
            List<CatalogBeans> catalogs = null;
            try {
                // The REST DAO's return value is ignored. The list handed back is the one read
                // from the local DAO on the next line.
                new fr.raldario.core.dao.rest.CatalogDaoImpl(this.getContext()).findByType(this.getEnvironment(),
                        CatalogDao.TYPE_COMMENT);
                CatalogDao catalogDao = new CatalogDaoImpl(this.getContext());
                catalogs = catalogDao.findByType(getEnvironment(),
                        CatalogDao.TYPE_COMMENT);
            } catch (DaoException e) {
                //on error, no list is returned
            }
            return catalogs;
        }

        @Override
        protected void onSuccessExecute(List<CatalogBeans> pList) {
            // A null or empty result leaves the current rows in place rather than clearing the
            // list.
            if(pList != null && !pList.isEmpty()){
                ((PredefinedCommentActivity) this.getContext()).mAdapter.setComments(pList);
            }
            ((PredefinedCommentActivity) this.getContext()).mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception pE) {
            // Only this handler checks for a null context before casting.
            if (this.getContext()!=null) {
                ((PredefinedCommentActivity) this.getContext()).mSwipeLayout.setRefreshing(false);
            }
            Log.e(TAG, "erreur: ", pE);
        }

        @Override
        protected void onLoginFailExecute(LoginException pE) {
            ((PredefinedCommentActivity) this.getContext()).mSwipeLayout.setRefreshing(false);
            // The spinner is stopped first, then the base class does its own login-failure
            // handling.
            super.onLoginFailExecute(pE);
        }

        @Override
        protected void onUpdateException(UpdateException pE) {
            ((PredefinedCommentActivity) this.getContext()).mSwipeLayout.setRefreshing(false);
            // Same order as the login case: the spinner stops before the base handling runs.
            super.onUpdateException(pE);
        }

        @Override
        protected void onResetException(ResetException pE) {
            ((PredefinedCommentActivity) this.getContext()).mSwipeLayout.setRefreshing(false);
            // Stops the spinner, then defers to the base reset handling.
            super.onResetException(pE);
        }

        @Override
        protected void onDisableException(DisableException pE) {
            ((PredefinedCommentActivity) this.getContext()).mSwipeLayout.setRefreshing(false);
            // Stops the spinner, then defers to the base disable handling.
            super.onDisableException(pE);
        }
    }
}
