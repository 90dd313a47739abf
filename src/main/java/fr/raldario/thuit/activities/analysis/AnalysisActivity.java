/*
 * Edits the analyses of one appointment held in a SampleRecord, which arrives as a serializable
 * extra and goes back to the caller as the activity result. onCreate takes the record from the
 * saved state when there is one, otherwise from the intent, then fills the list. Unless the
 * appointment is over, it also enables row selection and the add button. The add button opens
 * AnalysisPagerActivity under request code 4, and its result replaces the whole record. Selecting
 * rows reveals a delete action that removes those analyses from both the appointment and the
 * record. Back and the home button both return the record with RESULT_OK.
 */
package fr.raldario.thuit.activities.analysis;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.PermissionRequest;
import fr.raldario.thuit.activities.analysis.adapter.AnalysisAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.Iterator;
import java.util.Set;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class AnalysisActivity extends ThuitActivity {

    /**
     * The same key is used for the launching intent, the saved instance state and the returned
     * result.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.analysis.AnalysisActivity.record";

    private AnalysisAdapter mAdapter;
    /**
     * Assigned in onCreateOptionsMenu; the selection listener reads it to show or hide the delete
     * action.
     */
    private Menu mMenu;
    private SampleRecord mSampleRecord;

    /**
     * Attached only when the appointment is not over, so rows of a finished appointment cannot be
     * selected or opened in detail.
     */
    private AnalysisAdapter.AnalysisSelectedListerner mSelectedListener = new AnalysisAdapter.AnalysisSelectedListerner() {
        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            // After recording the tap, the delete action becomes an always-shown action-bar icon
            // while any row is selected, and is hidden when none is.
            mAdapter.cellSelected(pPosition);
            mAdapter.notifyDataSetChanged();

            MenuItem deleteItem = mMenu.findItem(R.id.action_delete);
            if (mAdapter.hasRowSelected()) {
                deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                deleteItem.setVisible(true);
            } else {
                deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                deleteItem.setVisible(false);
            }
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            return false;
        }

        @Override
        public void onSelectedDetailItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            // Opens the detail screen for the analysis carried by the tapped row.
            AnalysisBeans selectedBiology = mAdapter.getItem(pPosition);

            pContext.startActivity(AnalysisDetailActivity.newIntance(pContext, mEnvironment, selectedBiology.getAnalysis()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);

        Bundle bundle = getIntent().getExtras();
        // Saved state takes priority over the intent, so edits made before a recreation are kept
        // instead of being reloaded from the launching extras.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }

        mSampleRecord = (SampleRecord) bundle.getSerializable(EXTRA_RECORD);

        AppointmentBeans appointment = mSampleRecord.getAppointment();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.analysis_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);


        recyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new AnalysisAdapter(this, mEnvironment);
        mAdapter.setAnalysises(appointment.getAnalysisList());
        recyclerView.setAdapter(mAdapter);
        if (!appointment.isOver()) {
            mAdapter.setSelectedListener(mSelectedListener);
        }
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.analysis_add);
        if (appointment.isOver()) {
            fab.setVisibility(View.GONE);
        } else {
            // Request code 4 is the one onActivityResult checks to take back the updated record.
            fab.setOnClickListener((v) -> startActivityForResult(AnalysisPagerActivity.newInstance(this, mSampleRecord), 4));
        }


        // On first start with no analyses yet, the add screen opens straight away.
        if (savedInstanceState == null && !appointment.isOver() && appointment.getAnalysisList().isEmpty()) {
            startActivityForResult(AnalysisPagerActivity.newInstance(this, mSampleRecord), 4);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards permission results to Nammu so the callback given to checkCallPermission gets
        // run.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord) {
        Intent intent = new Intent(pContext, AnalysisActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable(EXTRA_RECORD, pSampleRecord);


        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_analysis, menu);

        // With no emergency number configured, the call action is hidden, since there would be
        // nothing to dial.
        if (mEnvironment.getEmergencyPhone() == null) {
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }

        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {

        int id = pItem.getItemId();

        AppointmentBeans appointment = mSampleRecord.getAppointment();

        if (id == android.R.id.home) {
            returnAppointment();
            return true;
        }
        if (id == R.id.action_apps_call) {

            Bundle bundle = new Bundle();
            // A Firebase select_content event is logged before the permission check, so it is
            // recorded whether or not the call is placed.
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent dial = new Intent(Intent.ACTION_CALL);
                    // ACTION_CALL places the call directly, which is why the call permission is
                    // checked first.
                    dial.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(dial);
                }

                @Override
                public void permissionRefused() {
                    new AlertDialog.Builder(AnalysisActivity.this)
                            .setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
            });

            return true;
        }
        if (id == R.id.action_delete) {
            Set<Integer> analysers = mAdapter.getSelectedIndexes();

            Iterator<AnalysisBeans> iter = appointment.getAnalysisList().iterator();

            // index counts positions in the list as it was before any removal, so it matches the
            // indexes the adapter recorded when rows were tapped. For example, with [A, B, C] and
            // {0, 2} selected, A is removed at 0, B is kept at 1 and C is removed at 2.
            int index = 0;
            while (iter.hasNext()) {
                AnalysisBeans connector = iter.next();
                if (analysers.contains(index)) {
                    iter.remove();
                    mAdapter.cellSelected(index);
                    // The record also drops the stored answers for the removed analysis, so they
                    // do not outlive it.
                    mSampleRecord.removeAnalysisAnswered(connector.getAnalysis());
                    Logger.log(LogLevel.DEBUG, this, mEnvironment, "Analysis deleted " + connector.getAnalysis().getCode(),
                            getClass(), "onOptionsItemSelected");
                }


                index += 1;
            }

            // The adapter is given the shortened list, then the delete action is hidden again.
            mAdapter.setAnalysises(appointment.getAnalysisList());
            pItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            pItem.setVisible(false);

        }
        // Every path not returned above, delete included, still reaches the superclass handler.
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    public void onBackPressed() {
        returnAppointment();

    }

    /**
     * Hands back the record, including any additions or deletions, then finishes.
     */
    private void returnAppointment() {
        Bundle databundle = new Bundle();
        databundle.putSerializable(EXTRA_RECORD, mSampleRecord);
        Intent i = new Intent();
        i.putExtras(databundle);
        setResult(RESULT_OK, i);

        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent pData) {
        super.onActivityResult(requestCode, resultCode, pData);

        switch (requestCode) {
            case 4: {
                if (RESULT_OK == resultCode) {
                    // The pager returns its own record under its own extra key, and it replaces
                    // the current record outright rather than being merged into it.
                    mSampleRecord = (SampleRecord) pData.getSerializableExtra("fr.raldario.thuit.activities.analysis.AnalysisPagerActivity.record");
                    AppointmentBeans appointment = mSampleRecord.getAppointment();
                    mAdapter.setAnalysises(appointment.getAnalysisList());
                    mAdapter.notifyDataSetChanged();
                }

                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the edited record across recreation; onCreate prefers it over the intent extras.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);

    }


}
