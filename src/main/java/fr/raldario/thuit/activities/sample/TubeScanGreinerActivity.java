/*
 * Scans one-dimensional barcodes with the camera and stores each new code as a sample of the
 * appointment held in a SampleRecord. The record arrives in the launching intent, or in saved
 * state after a recreation, and goes back to the caller as the activity result when the user
 * leaves by back or up. Each scanned code is matched by prefix against the Greiner barcode blood
 * tubes that initGreinerSample loads, and that tube's row in the list is refreshed. The remove
 * action hands the record to an edit screen, and this screen reloads from the edited record that
 * comes back.
 */
package fr.raldario.thuit.activities.sample;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.sql.TubeDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.TubeScanGreinerAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.SampleBeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TubeScanGreinerActivity extends ThuitActivity implements BarcodeCallback {

    /**
     * onCreate, onSaveInstanceState, newInstance and returnAppointment all use these extra keys,
     * so a caller reads the returned record under EXTRA_RECORD.
     */
    public static final String EXTRA_TYPE = "fr.raldario.thuit.activities.sample.TubeScanGreinerActivity.type";
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.sample.TubeScanGreinerActivity.record";

    /**
     * Request code passed with the camera permission request.
     */
    public static final int MY_PERMISSIONS = 0;

    protected CompoundBarcodeView mBarcodeView;

    private SampleRecord mSampleRecord;
    private TubeScanGreinerAdapter mAdapterSample;
    protected ArrayList<String> mType;
    private RecyclerView mListView;
    /**
     * Set while one scan result is being handled. A result that arrives while it is set is
     * dropped, not queued.
     */
    protected boolean reading;
    /**
     * Holds the tubes shown in the list, in adapter order. barcodeResult relies on an index into
     * this list being the row position.
     */
    private List<TubeBeans> tubes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tube_scan_greiner);
        
        // Saved state is read before the intent, so samples added before a recreation are not
        // replaced by the record the activity was started with.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : this.getIntent().getExtras();

        // Check for camera permission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // The permission request does not block. onCreate goes on building the screen whatever
            // the user answers.
            requestCamera();
        }


        mType = bundle.getStringArrayList(EXTRA_TYPE);
        mSampleRecord = (SampleRecord) bundle.getSerializable(EXTRA_RECORD);

        mBarcodeView = findViewById(R.id.tube_scanner);
        mListView = findViewById(R.id.tube_list_scan);

        if(mSampleRecord.getAppointment().isOver())
        {
            mBarcodeView.setVisibility(View.GONE);
        }
        else
        {
            // If the layout has no scanner view, one is built in code and made the whole content,
            // filling the window.
            if (mBarcodeView == null) {
                RelativeLayout layout = new RelativeLayout(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mBarcodeView = new CompoundBarcodeView(this);
                mBarcodeView.setLayoutParams(params);
                layout.addView(mBarcodeView);
                setContentView(layout, params);
            }
            mBarcodeView.setStatusText("");
            // Continuous decoding delivers decoded codes to barcodeResult repeatedly, rather than
            // stopping after the first one.
            mBarcodeView.decodeContinuous(this);
        }
        // The list is built in both branches, so a finished appointment still shows its recorded
        // samples.
        initGreinerSample();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_tube_greiner,menu);
        MenuItem item = menu.findItem(R.id.action_remove);
        // Removing samples is not offered once the appointment is over.
        if(mSampleRecord.getAppointment().isOver())
        {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            // Leaving by up returns the record, with any scans added, as RESULT_OK.
            returnAppointment();
            return true;
        }
        else if(id == R.id.action_remove)
        {
            goToEditActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps a single type as a one-element list of its decimal string, so both overloads produce
     * extras of the same shape. For example, type 3 becomes ["3"].
     */
    public static Intent newInstance(Context context, SampleRecord sampleRecord,long type)
    {
        Intent intent = new Intent(context,TubeScanGreinerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD,sampleRecord);
        ArrayList<String> types = new ArrayList<String>();
        types.add(String.valueOf(type));
        bundle.putStringArrayList(EXTRA_TYPE,types);
        intent.putExtras(bundle);
        return intent;
    }

    public static  Intent newInstance(Context context, SampleRecord sampleRecord, Collection<String> type)
    {
        Intent intent = new Intent(context,TubeScanGreinerActivity.class);
        intent.putExtra(EXTRA_RECORD,sampleRecord);
        // putStringArrayListExtra takes an ArrayList, so the collection is copied into one.
        intent.putStringArrayListExtra(EXTRA_TYPE,new ArrayList<String>(type));
        return  intent;
    }

    /**
     * Puts the current record into the result under EXTRA_RECORD with RESULT_OK and closes the
     * screen. The caller reads its changes from that extra.
     */
    private void returnAppointment()
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD,mSampleRecord);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the same two keys that onCreate reads back first, so the types and the scanned
        // samples survive a recreation.
        savedInstanceState.putStringArrayList(EXTRA_TYPE,mType);
        savedInstanceState.putSerializable(EXTRA_RECORD,mSampleRecord);
    }

    @Override
    protected  void onResume()
    {
        super.onResume();
        // The camera preview follows the activity lifecycle: it resumes here and pauses in
        // onPause.
        mBarcodeView.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mBarcodeView.pause();
    }

    @Override
    public void onBackPressed()
    {
        // Back returns the possibly changed record with RESULT_OK, as the up action does.
        returnAppointment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Key events go to the scanner view first. Only keys it does not consume reach the default
        // handling.
        return mBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode,event);
    }

    private void requestCamera()
    {
        // When a rationale is due, the dialog cannot be dismissed without its button, and the
        // permission is requested only after that button is pressed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.CAMERA))
        {
            //Show a dialog before requesting the permission
            new AlertDialog.Builder(this).setTitle("Permission Request").setMessage("camera")
                    .setCancelable(false).setPositiveButton(android.R.string.yes,(DialogInterface dialogInterface, int i) ->
                            {
                                ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.CAMERA},MY_PERMISSIONS);
                            }).show();
        }
        else
        {
            ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.CAMERA},MY_PERMISSIONS);
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result) {

        // A result that comes in while an earlier one is still being handled is ignored.
        if(reading)
        {
            return;
        }

        reading = true;

        // Only formats in the one-dimensional list are handled. Any other format just clears the
        // flag below.
        if(IntentIntegrator.ONE_D_CODE_TYPES.contains(result.getBarcodeFormat().name())){

            // Scanning is paused while the sample list and any dialog are updated, and resumed at
            // the end of this branch.
            mBarcodeView.pause();

            Logger.log(LogLevel.DEBUG, this, mEnvironment,"Code scanned " + result.getResult().toString(), getClass(), "barcodeResult");

            // A code already stored as a sample number is ignored, so scanning the same tube twice
            // adds nothing.
            boolean exist = false;
            for(SampleBeans sample : mSampleRecord.getAppointment().getSampleList())
            {
                if(result.getResult().toString().equals(sample.getSampleNumber()))
                {
                    exist = true;
                    break;
                }
            }

            if(!exist)
            {
                boolean find = false;
                SampleBeans sampleBeans = new SampleBeans();
                // The first tube whose code is a prefix of the scanned text wins. With tube codes
                // X and XY in that order, scanning XY7 matches X.
                for(int i = 0; i < tubes.size(); i++) {
                    TubeBeans tube = tubes.get(i);
                    if (result.getResult().toString().startsWith(tube.getCode())) {
                        sampleBeans.setColorPK(tube.getServerPK());
                        sampleBeans.setSampleNumber(result.getResult().toString());
                        mSampleRecord.getAppointment().getSampleList().add(sampleBeans);
                        // The adapter is given the record again before row i is redrawn. Here i is
                        // the tube's position in tubes, which is the list the adapter was built
                        // on.
                        mAdapterSample.setSampleRecord(mSampleRecord);
                        mAdapterSample.notifyItemChanged(i);
                        find = true;
                        break;
                    }
                }
                // When no tube code is a prefix of the scan, no sample is added and an error
                // dialog is shown instead.
                if(!find)
                {
                    new android.app.AlertDialog.Builder(this).setTitle(R.string._error).setMessage(R.string.sample_greiner_error_no_tube).setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {dialog.dismiss();}).show();
                }
            }

            mBarcodeView.resume();
        }

        // The flag is cleared whatever the outcome, so the next result is accepted.
        reading = false;
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

    private void goToEditActivity()
    {
        // Opens the edit screen on the current record. Request code 19 here must match the check
        // in onActivityResult.
        Intent mIntent = EditGreinerScanActivity.newInstance(this,mSampleRecord, CatalogDao.EDIT_GREINER_SCAN);
        startActivityForResult(mIntent, 19);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 19 && resultCode == RESULT_OK)
        {
            // The edited record replaces the current one completely, and the list is rebuilt from
            // it. A cancelled edit keeps the current record.
            mSampleRecord = (SampleRecord) data.getSerializableExtra("fr.raldario.thuit.activities.EditGreinerScanActivity.record");
            initGreinerSample();
        }

    }

    private void initGreinerSample(){
        // Loads the Greiner-form tubes for the laboratory performer, then builds a new adapter
        // over them. This runs at creation and again after each edit.
        TubeDaoImpl tubeDao = new TubeDaoImpl(this);
        tubes = new ArrayList<>();

        tubes = tubeDao.findSamples(mEnvironment,mEnvironment.getLaboratoryPerformerPK(), CatalogDao.TUBE_FORM_GREINER);

        for(Iterator<TubeBeans> iterator = tubes.iterator(); iterator.hasNext();)
        {
            TubeBeans tube = iterator.next();
            // Keeps only tubes that are both barcode-managed and of blood type. All others are
            // removed from the list.
            if(!(CatalogDao.TUBE_FORM_BARCODE.equals(tube.getManagementId()) && CatalogDao.TUBE_TYPE_BLOOD.equals(tube.getTypeId())))
            {
                iterator.remove();
            }
        }

        mAdapterSample = new TubeScanGreinerAdapter(this,mEnvironment,tubes);
        mAdapterSample.setSampleRecord(mSampleRecord);

        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListView.setAdapter(mAdapterSample);
        // The divider is added only on the first call, so rebuilding after an edit does not stack
        // dividers.
        if (mListView.getItemDecorationCount() == 0) mListView.addItemDecoration(new DividerItemDecoration(mListView.getContext(), DividerItemDecoration.VERTICAL));
    }
}
