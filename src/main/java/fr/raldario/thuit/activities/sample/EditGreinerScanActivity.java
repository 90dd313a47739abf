/*
 * Shows, in a vertical list, the samples of a record's appointment that have a non-empty sample
 * number, and lets the user clear them before handing the edited record back to the caller.
 * Callers build the launch intent with one of the newInstance factories, which store the record
 * and a list of type strings as extras. onCreate reads both back from the saved state or, on first
 * launch, from the intent extras, then initEditGreinerScan builds the adapter. Clearing an item
 * removes it from the appointment's sample list in place and refilters the list. The home button
 * returns the record with RESULT_OK.
 */
package fr.raldario.thuit.activities.sample;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.EditGreinerScanAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.SampleBeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EditGreinerScanActivity extends ThuitActivity {
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.EditGreinerScanActivity.record";
    public static final String EXTRA_TYPE = "fr.raldario.thuit.activities.EditGreinerScanActivity.type";
    /**
     * Type identifiers as strings, restored in onCreate and written back in onSaveInstanceState so
     * they survive a configuration change.
     */
    private ArrayList<String> mType;

    private RecyclerView mRecyclerView;

    private EditGreinerScanAdapter mAdapter;

    /**
     * Record being edited; the adapter's rows are filtered from its appointment's sample list, and
     * clears change that list directly.
     */
    private SampleRecord mSampleRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_greiner_scan);

        // After a configuration change the saved bundle holds the keys written by
        // onSaveInstanceState, so both sources are read the same way; the activity must be
        // launched with extras from newInstance so that this fallback is not null.
        if(savedInstanceState == null){
            savedInstanceState = getIntent().getExtras();
        }

        mType = savedInstanceState.getStringArrayList(EXTRA_TYPE);
        mSampleRecord = (SampleRecord) savedInstanceState.getSerializable(EXTRA_RECORD);

        mRecyclerView = (RecyclerView) findViewById(R.id.edit_greiner_list_scan);

        // Must run after mRecyclerView and mSampleRecord are assigned, because it reads both.
        initEditGreinerScan();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_greiner_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            this.returnTubeScanGreinerActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The single id becomes its decimal string in a one-element list, e.g. 12 gives ["12"], so
     * both factories produce the same extra shape.
     */
    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord, long pTypeId){
        Intent greinerIntent = new Intent(pContext, EditGreinerScanActivity.class);
        Bundle arguments = new Bundle();
        arguments.putSerializable(EditGreinerScanActivity.EXTRA_RECORD, pSampleRecord);
        ArrayList<String> types = new ArrayList<String>();
        types.add(String.valueOf(pTypeId));
        arguments.putStringArrayList(EditGreinerScanActivity.EXTRA_TYPE, types);
        greinerIntent.putExtras(arguments);

        return greinerIntent;
    }

    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord, Collection<String> pTypeId){
        Intent editGreinerScanIntent = new Intent(pContext, EditGreinerScanActivity.class);
        editGreinerScanIntent.putExtra(EditGreinerScanActivity.EXTRA_RECORD, pSampleRecord);

        // The collection is copied into an ArrayList because putStringArrayListExtra takes only
        // that type.
        editGreinerScanIntent.putStringArrayListExtra(EditGreinerScanActivity.EXTRA_TYPE, new ArrayList<>(pTypeId));

        return editGreinerScanIntent;
    }

    private void returnTubeScanGreinerActivity() {
        // The result carries the edited record under the same EXTRA_RECORD key the caller used;
        // setResult must happen before finish for the caller to receive it.
        Bundle arguments = new Bundle();
        arguments.putSerializable(EditGreinerScanActivity.EXTRA_RECORD, this.mSampleRecord);
        Intent tubeGreinerScanIntent = new Intent();
        tubeGreinerScanIntent.putExtras(arguments);
        this.setResult(RESULT_OK, tubeGreinerScanIntent);
        this.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(EXTRA_TYPE, mType);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Only clearing changes data; selection does nothing, and long press returns false, so the
     * event is not consumed.
     */
    private EditGreinerScanAdapter.EditGreinerSelectedListener mSelectedListener = new EditGreinerScanAdapter.EditGreinerSelectedListener() {
        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pPos) {

        }

        @Override
        public void onClearItem(Context pContext, Environment pEnvironment, View pV, int pPosition, SampleBeans pSample) {
            EditGreinerScanActivity.this.mSampleRecord.getAppointment().getSampleList().remove(pSample);
            // The adapter list is rebuilt with the same filter as initEditGreinerScan so rows keep
            // matching the appointment. E.g. samples A("1"), B(null), C("3"): clearing C leaves
            // the list [A].
            List<SampleBeans> lOldSample = new ArrayList<>();
            for(SampleBeans lCheckedSample : EditGreinerScanActivity.this.mSampleRecord.getAppointment().getSampleList()){

                if(lCheckedSample.getSampleNumber() != null){
                    if(!lCheckedSample.getSampleNumber().isEmpty()){
                        lOldSample.add(lCheckedSample);
                    }
                }
            }

            EditGreinerScanActivity.this.mAdapter.setSamples(lOldSample);
            // pPosition must be the row's index in the previous filtered list for the removal
            // animation to target the right row.
            EditGreinerScanActivity.this.mAdapter.notifyItemRemoved(pPosition);
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pPos) {
            return false;
        }
    };

    /**
     * Samples with a null or empty sample number are left out of the list but stay in the
     * appointment.
     */
    private void initEditGreinerScan(){
        List<SampleBeans> lOldSample = new ArrayList<>();

        for(SampleBeans sample : this.mSampleRecord.getAppointment().getSampleList()){
            if(sample.getSampleNumber() != null){
                if(!sample.getSampleNumber().isEmpty()){
                    lOldSample.add(sample);
                }
            }
        }

        this.mAdapter = new EditGreinerScanAdapter(this, mEnvironment, lOldSample);
        this.mAdapter.setSelectedListener(this.mSelectedListener);
        // The adapter also receives the whole appointment, not only the filtered samples.
        this.mAdapter.setAppointment(this.mSampleRecord.getAppointment());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(layoutManager);
        this.mRecyclerView.setAdapter(mAdapter);

        this.mRecyclerView.addItemDecoration(new DividerItemDecoration(this.mRecyclerView.getContext(),  DividerItemDecoration.VERTICAL));
    }
}
