/*
 * Scans one-dimensional barcodes and adds each new code as a sample of the appointment in a
 * SampleRecord, and lists the appointment's samples. The record comes from the intent, or from
 * saved state after a recreation, and returns to the caller as the result on back or up. The
 * scanner is hidden when the appointment is over. No code is matched against tubes here: each new
 * sample is tied to a default tube, the first standard barcode blood tube found, which is looked
 * up again at each scan.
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
import fr.raldario.thuit.activities.adapter.TubeScanStandartAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.SampleBeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TubeScanStandardActivity extends ThuitActivity implements BarcodeCallback {

    /**
     * onCreate, onSaveInstanceState, the newInstance overloads and returnAppointment all use these
     * keys, so they must stay the same in each of them.
     */
    public static final String EXTRA_TYPE = "fr.raldario.activities.sample.TubeScanStandardActivity.type";
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.sample.TubeScanStandardActivity.record";

    protected CompoundBarcodeView mBarcodeView;
    private TubeScanStandartAdapter mAdapterSample;
    public static final int MY_PERMISSIONS = 0;

    private SampleRecord mSampleRecord;
    protected ArrayList<String> mType;
    private RecyclerView mListView;
    /**
     * Set while one scan result is being handled. A result that arrives while it is set is
     * dropped, not queued.
     */
    protected boolean reading;

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_tube_scan_standard);

        // Saved state is used in preference to the intent, so samples scanned before a recreation
        // are kept.
        Bundle extras = savedInstance;
        if(savedInstance == null)
        {
            extras = this.getIntent().getExtras();
        }
        // Check for camera permission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // The permission request does not block. The screen is built whatever the user
            // answers.
            requestCamera();
        }


        mType = extras.getStringArrayList(EXTRA_TYPE);
        mSampleRecord = (SampleRecord) extras.getSerializable(EXTRA_RECORD);
        mBarcodeView = findViewById(R.id.tube_scanner);
        mListView = findViewById(R.id.tube_list_scan);

        if(mSampleRecord.getAppointment().isOver())
        {
            mBarcodeView.setVisibility(View.GONE);
        }
        else {

            // If the layout has no scanner view, one is built in code and made the whole content.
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
        mAdapterSample = new TubeScanStandartAdapter(this);
        // This adapter is fed the appointment rather than the whole record, and it is fed again
        // after each added sample.
        mAdapterSample.setAppointment(mSampleRecord.getAppointment());
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListView.setAdapter(mAdapterSample);
        // onCreate is the only place that adds the divider, so it is added once per activity
        // instance.
        mListView.addItemDecoration(new DividerItemDecoration(mListView.getContext(), DividerItemDecoration.VERTICAL));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only up and the default items are handled in onOptionsItemSelected. This menu has no
        // remove action.
        getMenuInflater().inflate(R.menu.menu_tube_standart,menu);
        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            returnAppointment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps a single type as a one-element list of its decimal string. For example, type 3 becomes
     * ["3"].
     */
    public static Intent newInstance(Context context, SampleRecord sampleRecord, long type)
    {
        Intent intent = new Intent(context,TubeScanStandardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD,sampleRecord);
        ArrayList<String> types = new ArrayList<String>();
        types.add(String.valueOf(type));
        bundle.putStringArrayList(EXTRA_TYPE, types);
        intent.putExtras(bundle);
        return intent;
    }

    public static  Intent newInstance(Context context, SampleRecord sampleRecord, Collection<String> type)
    {
        Intent intent = new Intent(context,TubeScanStandardActivity.class);
        intent.putExtra(EXTRA_RECORD,sampleRecord);
        // putStringArrayListExtra takes an ArrayList, so the collection is copied into one.
        intent.putStringArrayListExtra(EXTRA_TYPE,new ArrayList<String>(type));
        return  intent;
    }

    /**
     * Returns the current record under EXTRA_RECORD with RESULT_OK and closes the screen.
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

        // Stores the same keys that onCreate reads back first after a recreation.
        savedInstanceState.putStringArrayList(EXTRA_TYPE,mType);
        savedInstanceState.putSerializable(EXTRA_RECORD,mSampleRecord);
    }

    @Override
    protected  void onResume()
    {
        super.onResume();
        // The camera preview resumes here and pauses in onPause, following the activity lifecycle.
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
        // The scanner view gets the key event first. Keys it does not consume fall through to the
        // default handling.
        return mBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode,event);
    }

    private void requestCamera()
    {
        // When a rationale is due, the permission is requested only after the dialog's button is
        // pressed.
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

        // Only one-dimensional formats are handled. Others just clear the flag below.
        if(IntentIntegrator.ONE_D_CODE_TYPES.contains(result.getBarcodeFormat().name()))
        {
            Logger.log(LogLevel.DEBUG,this,mEnvironment, "Code scanned " + result.getResult().toString(), getClass(), "barcodeResult");
            // A code already stored as a sample number is ignored, so repeated scans of one tube
            // add nothing.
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
                SampleBeans sampleBeans = new SampleBeans();
                // When no default tube is found, the sample is still added, with only its number
                // and no color key.
                TubeBeans defaultTube = getDefaultTube();
                if(defaultTube != null)
                {
                    sampleBeans.setColorPK(defaultTube.getServerPK());
                }
                sampleBeans.setSampleNumber(result.getResult().toString());
                mSampleRecord.getAppointment().getSampleList().add(sampleBeans);
                mAdapterSample.setAppointment(mSampleRecord.getAppointment());
                // The whole list is redrawn, because the row where the new sample appears is not
                // tracked here.
                mAdapterSample.notifyDataSetChanged();
            }
        }

        // The flag is cleared on every path, so the next result is accepted.
        reading = false;
    }

    /**
     * Queries the DAO on each call and returns the first standard-form tube that is of blood type
     * and barcode-managed, in the order the DAO returns them. It returns null when none qualifies.
     */
    private TubeBeans getDefaultTube()
    {
        TubeDaoImpl tubeDao = new TubeDaoImpl(this);
        List<TubeBeans> tubes = tubeDao.findSamples(mEnvironment,mEnvironment.getLaboratoryPerformerPK(), CatalogDao.TUBE_FORM_STANDARD);
        for(TubeBeans tube : tubes)
        {
            if(CatalogDao.TUBE_TYPE_BLOOD.equals(tube.getTypeId()) && CatalogDao.TUBE_FORM_BARCODE.equals(tube.getManagementId()))
            {
                return tube;
            }
        }
        return null;
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }
}
