/*
 * Finds a LabPad over Bluetooth LE, stores its unsynchronized observations as local DMDIV result
 * rows and uploads the local unsynchronized rows to the server. onCreate and the connect button
 * check Bluetooth and permissions before startManager scans; onScanResult picks one device and
 * connects, then didInitialize checks version and fleet and asks for the measure status. The
 * synchronize button either uploads directly when no device is held, or asks the device for its
 * unsynchronized results, which didReceiveUnsynchronizeObservation stores through createDmdiv
 * before calling synchronize. The mDmdivs list is shared by the on-screen counter and the
 * DmdivSync upload, and is reloaded after each step.
 */
package fr.raldario.thuit.activities.dmdiv;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.labpad.LabPad;
import fr.raldario.labpad.LabPadManager;
import fr.raldario.labpad.LabPadManagerCallback;
import fr.raldario.labpad.event.DeviceFunctioningStatus;
import fr.raldario.labpad.event.MeasureStatus;
import fr.raldario.labpad.event.Observation;
import fr.raldario.labpad.exception.LabPadErrorCode;
import fr.raldario.labpad.exception.LabPadException;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.dao.sql.DmdivResultDaoImpl;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.web.client.RestClientException;

/**
 * Receives scan results from the manager, events from the chosen device and the device's log
 * lines. UI work in device callbacks is posted with runOnUiThread, so it runs on the main thread
 * whatever thread the callback comes from.
 */
public class LabpadSyncActivity extends ThuitActivity implements LabPadManagerCallback, LabPad.Callback, LabPad.Log {

    private static final int LABPAD_REQUEST_OBSERVATION = 0x01;
    private static final int LABPAD_REQUEST_MEASURE_STATUS = 0x02;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Request code checked in onRequestPermissionsResult to recognise the answer to
     * requestPermission.
     */
    private static final int REQUEST_PERMISSION = 1;

    /**
     * Created anew by every startManager call; stopped and cleared in onDestroy.
     */
    private LabPadManager mLabPadManager;
    /**
     * Device chosen from a scan. It stays non-null from selection in onScanResult until
     * didDisconnect clears it. While it is set, onScanResult ignores further results and
     * onSynchronizePress asks the device for data instead of uploading directly.
     */
    private LabPad mLabPad;
    private Button mConnectionBtn;
    private Button mDisconnectionBtn;
    private TextView mStatus;
    /**
     * Connecting spinner, waiting-for-observations spinner and waiting-for-measure-status spinner.
     * Each is dismissed only if showing, and didDisconnect dismisses all three.
     */
    private ProgressDialog mConnectProgressDialog;
    private ProgressDialog mObservationProgressDialog;
    private ProgressDialog mMeasureStatusProgressDialog;
    private TextView mDmdivNotSyncTextView;
    /**
     * Local results with the LabPad DMDIV id that are not yet synchronized. Reloaded by
     * updateDmdivCounter, didReceiveMeasureStatus and didReceiveUnsynchronizeObservation; read by
     * synchronize and DmdivSync.doIt.
     */
    private List<DmdivResultBeans> mDmdivs;
    /**
     * Device whose observation batch is being stored. createDmdiv reads its software version, so
     * it is set before any createDmdiv is posted.
     */
    private LabPad mObservationLabPad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labpad_sync);
        mConnectionBtn = (Button) findViewById(R.id.labpad_sync_connection);
        mDisconnectionBtn = (Button) findViewById(R.id.labpad_sync_disconnection);
        mStatus = (TextView) findViewById(R.id.labpad_sync_status);
        mDmdivNotSyncTextView = (TextView) findViewById(R.id.labpad_sync_text_view_not_sync);

        // The counter is filled before any Bluetooth check, so it shows even on a phone without
        // Bluetooth.
        updateDmdivCounter();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, the early return skips both the scan start and the BLE checks below.
        if (btAdapter == null) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_bluetooth_not_supported);
            return;
        }
        // Each check returns false after opening a system prompt: the Bluetooth enable screen, or
        // the permission request. In the permission case startManager runs later from
        // onRequestPermissionsResult.
        if(requestBluetoothEnable()) {
            if(requestPermission(new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            })) {
                startManager();
            }
        }

        // Independently of the scan attempt above, this warns when the BLE feature is missing, or
        // offers to switch the adapter on directly when it is disabled. Declining shows the
        // dismissal error.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_bluetooth_low_energy_not_supported);
        } else if (btAdapter == null) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_bluetooth_not_supported);
        } else if (!btAdapter.isEnabled()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.labpad_alert_message_bluetooth_unavailable)
                            .setMessage(R.string.labpad_label_bluetooth_alert_message)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> btAdapter.enable())
                            .setNegativeButton(android.R.string.no, (dialog, which) -> alertDialog(R.string.labpad_title_error, R.string.labpad_error_dismiss_permission)).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Enter view labpad sync", getClass(), "onStart");
    }

    @Override
    protected void onDestroy() {
        // Releases the device connection and the scan, and clears both references.
        super.onDestroy();
        if (mLabPad != null) {
            mLabPad.disconnect();
            mLabPad = null;
        }
        if (mLabPadManager != null) {
            mLabPadManager.stopScan();
            mLabPadManager = null;
        }
    }

    /**
     * Goes through the same gate as onCreate. Each successful press builds a new manager and a new
     * connecting dialog.
     */
    public void onConnectionPress(View pView) {
        if(requestBluetoothEnable()) {
            if(requestPermission(new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            })) {
                startManager();
            }
        }
    }

    /**
     * Only asks the device to disconnect; the buttons and dialogs are reset in didDisconnect.
     */
    public void onDisconnectionPress(View pView) {
        mLabPad.disconnect();
    }

    /**
     * With no device held, stored rows are uploaded at once. Otherwise a non-cancelable spinner
     * waits while the device sends its unsynchronized results; didReceiveUnsynchronizeObservation
     * or didDisconnect dismisses it.
     */
    public void onSynchronizePress(View v) {
        if (mLabPad == null) {
            synchronize();
        } else {
            mObservationProgressDialog = new ProgressDialog(this);
            mObservationProgressDialog.setCancelable(false);
            mObservationProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mObservationProgressDialog.setMessage(getString(R.string.labpad_sync_label_waiting_data));
            mObservationProgressDialog.show();
            mLabPad.unsynchronizeResult();
        }
    }

    /**
     * The upload needs an active, connected network; otherwise a toast is shown. With zero pending
     * rows it returns silently, with no toast and no task.
     */
    private void synchronize() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfos = cm.getActiveNetworkInfo();

        if (netInfos != null && netInfos.isConnected()) {
            if(mDmdivs.size() == 0){
                return;
            }
            // The task reads mDmdivs as it stands when doIt runs.
            new DmdivSync(this, mEnvironment).execute();
        } else {
            Toast.makeText(this, R.string.sync_error_no_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the adapter is off this opens the enable prompt, but it does not wait for the answer: the
     * dialog and scan start right away.
     */
    private void startManager() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            requestBluetoothEnable();
        }
        mConnectProgressDialog = new ProgressDialog(this);
        mConnectProgressDialog.setCancelable(false);
        mConnectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mConnectProgressDialog.setMessage(getString(R.string.labpad_label_connecting));
        // Cancelling resets the status and buttons and stops the scan. The manager itself is kept.
        mConnectProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                (dialog, which) -> {
                    mStatus.setText(null);
                    mConnectionBtn.setVisibility(View.VISIBLE);
                    mDisconnectionBtn.setVisibility(View.GONE);
                    if (mLabPadManager != null) {
                        mLabPadManager.stopScan();
                    }
                });
        mConnectProgressDialog.show();

        // The activity is the manager callback, so results arrive in onScanResult or onScanFailed.
        mLabPadManager = new LabPadManager(this, this);
        mLabPadManager.startScan();
    }

    @Override
    public void didConnect(LabPad labPad) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Connected to " + labPad.getName(), getClass(), "didConnect");
    }

    @Override
    public void didInitialize(LabPad labPad) {
        // Two checks run before the device is accepted. First, when a required version is
        // configured, checkVersion must pass. Second, outside DEBUG builds, the device fleet must
        // equal the lab code ignoring case, so "lab01" matches "LAB01" and a null fleet is
        // rejected. A failed check shows an alert and disconnects.
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Connected to " + labPad.getName(), getClass(), "didInitalize");
        if (mEnvironment.getParams().getAvalunLabpadVersion() != null) {
            if (!mLabPad.checkVersion(mEnvironment.getParams().getAvalunLabpadVersion())) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_version);
                mLabPad.disconnect();
                return;
            }
        }

        if (!Environment.DEBUG && (mLabPad.getFleet() == null || !mLabPad.getFleet().equalsIgnoreCase(mEnvironment.getLabo()))) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_fleet);
            mLabPad.disconnect();
            return;
        }
        // On the UI thread this swaps the connecting dialog for the status display and a
        // measure-status spinner. The spinner is skipped if the activity is already destroyed. It
        // then requests the status, whose reply lands in didReceiveMeasureStatus.
        runOnUiThread(() -> {
            if (mConnectProgressDialog != null && mConnectProgressDialog.isShowing()) {
                mConnectProgressDialog.dismiss();
            }
            mStatus.setText(getResources().getString(R.string.labpad_label_connected, labPad.getName()));
            mConnectionBtn.setVisibility(View.GONE);
            mDisconnectionBtn.setVisibility(View.VISIBLE);
            if (!isDestroyed()) {
                mMeasureStatusProgressDialog = new ProgressDialog(this);
                mMeasureStatusProgressDialog.setCancelable(false);
                mMeasureStatusProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mMeasureStatusProgressDialog.setMessage(getString(R.string.labpad_sync_label_waiting_data));
                mMeasureStatusProgressDialog.show();
            }
            labPad.mesureStatus();
        });
    }

    @Override
    public void didDisconnect(LabPad labPad) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Disconnected", getClass(), "didDisconnect");
        // Cleared before the UI reset, so a later scan result is accepted and the synchronize
        // button uploads directly.
        mLabPad = null;
        runOnUiThread(() -> {
            if (mConnectProgressDialog != null && mConnectProgressDialog.isShowing()) {
                mConnectProgressDialog.dismiss();
            }
            if (mObservationProgressDialog != null && mObservationProgressDialog.isShowing()) {
                mObservationProgressDialog.dismiss();
            }
            if (mMeasureStatusProgressDialog != null && mMeasureStatusProgressDialog.isShowing()) {
                mMeasureStatusProgressDialog.dismiss();
            }
            mStatus.setText(null);
            mConnectionBtn.setVisibility(View.VISIBLE);
            mDisconnectionBtn.setVisibility(View.GONE);
        });
    }

    @Override
    public void didLock(LabPad pLabPad) {

    }

    @Override
    public void didReceiveMeasureStatus(LabPad pLabPad, MeasureStatus pEvent) {
        // The counter shows local pending rows plus the device's unread observations: for example,
        // 3 local rows and 2 unread give 5. If the DAO throws, mDmdivs keeps its previous value.
        runOnUiThread(() -> {
            try {
                mDmdivs = new DmdivResultDaoImpl(this).findNotSync(mEnvironment, CatalogDao.DMDIV_LABPAD);
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            mDmdivNotSyncTextView.setText(getResources().getQuantityString(R.plurals.labpad_sync_label_no_sync, mDmdivs.size() + pEvent.getNbUnreadObs(), mDmdivs.size() + pEvent.getNbUnreadObs()));

            if (mMeasureStatusProgressDialog != null && mMeasureStatusProgressDialog.isShowing()) {
                mMeasureStatusProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void didReceiveMeasureResult(LabPad pLabPad, Observation pEvent) {

    }

    @Override
    public void didReceiveUnsynchronizeObservation(LabPad pLabPad, Collection<Observation> pObservations) {
        // Stored first because the posted createDmdiv calls read its software version.
        mObservationLabPad = pLabPad;
        if (pObservations != null) {
            // One createDmdiv is posted per observation, and the reload is posted after them.
            // Posts to the UI thread run in order, so the new rows exist before they are counted
            // and uploaded. A null collection skips straight to the reload.
            for (Observation observation : pObservations) {
                runOnUiThread(() -> createDmdiv(observation));
            }
        }
        runOnUiThread(() -> {
            try {
                mDmdivs = new DmdivResultDaoImpl(this).findNotSync(mEnvironment, CatalogDao.DMDIV_LABPAD);
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // On a DAO failure the spinner is closed and nothing is uploaded.
                if (mObservationProgressDialog != null && mObservationProgressDialog.isShowing()) {
                    mObservationProgressDialog.dismiss();
                }
                return;
            }
            mDmdivNotSyncTextView.setText(getResources().getQuantityString(R.plurals.labpad_sync_label_no_sync, mDmdivs.size(), mDmdivs.size()));

            if (mObservationProgressDialog != null && mObservationProgressDialog.isShowing()) {
                mObservationProgressDialog.dismiss();
            }

            // The upload now includes the rows just created from the device.
            synchronize();
        });
    }

    /**
     * On a DAO failure the list becomes empty, so the counter shows 0 and synchronize finds
     * nothing to send.
     */
    private void updateDmdivCounter() {
        try {
            mDmdivs = new DmdivResultDaoImpl(this).findNotSync(mEnvironment, CatalogDao.DMDIV_LABPAD);
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            mDmdivs = new ArrayList<>();
        }
        mDmdivNotSyncTextView.setText(getResources().getQuantityString(R.plurals.labpad_sync_label_no_sync, mDmdivs.size(), mDmdivs.size()));
    }

    /**
     * Builds a new unsynchronized result row with the LabPad DMDIV id, both codes and the measure
     * date. How the values are encoded depends on the primary code.
     */
    private void createDmdiv(Observation pObservationEvent) {
        DmdivResultBeans dmdiv = new DmdivResultBeans();
        dmdiv.setDmdivId(CatalogDao.DMDIV_LABPAD);
        dmdiv.setDmdivAnalysisCode(pObservationEvent.getPrimaryLOINC());
        dmdiv.setDmdivAnalysisSecondaryCode(pObservationEvent.getSecondaryLOINC());
        dmdiv.setResultDate(pObservationEvent.getMeasureDate());
        // For this primary code, the first measure value 0 maps to the negative constant, 1 to the
        // positive constant and anything else to the indefinite constant, with result type 10. No
        // second value is set.
        if (pObservationEvent.getPrimaryLOINC().equals("94558-4")) {
            if (pObservationEvent.getMeasureValue1() == 0) {
                dmdiv.setResultValue1(String.valueOf(CatalogDao.COVID_RESULT_NEGATIVE));
            } else if (pObservationEvent.getMeasureValue1() == 1) {
                dmdiv.setResultValue1(String.valueOf(CatalogDao.COVID_RESULT_POSITIVE));
            } else {
                dmdiv.setResultValue1(String.valueOf(CatalogDao.COVID_RESULT_INDEFINIED));
            }
            dmdiv.setResultType1(10);
        } else {
            // Both values are rounded to one decimal and printed with at least one fraction digit
            // in the default locale pattern. For example, 12.36 becomes round(123.6)=124, which
            // gives 12.4 and "12.4"; 5 gives "5.0"; 1234.56 gives "1,234.6" where the locale
            // groups with commas.
            NumberFormat nf = new DecimalFormat();
            nf.setMinimumFractionDigits(1);
            String val1 = nf.format(Math.round(pObservationEvent.getMeasureValue1() * 10) / 10f);
            String val2 = nf.format(Math.round(pObservationEvent.getMeasureValue2() * 10) / 10f);
            dmdiv.setResultValue1(val1);
            dmdiv.setResultValue2(val2);
            dmdiv.setResultType1(7);
        }
        dmdiv.setBatchNumber(String.valueOf(pObservationEvent.getBatchNumber()));
        dmdiv.setSerialNumber(pObservationEvent.getLabPadSerialNumber());
        // The software version comes from the device that sent the observations.
        dmdiv.setVersion(mObservationLabPad.getSoftwareVersionNumber());
        dmdiv.setAppointmentOid(pObservationEvent.getAccessionNumber());
        dmdiv.setSync(false);
        // Select LOINC_ID in LOINC table (to obtain SERVER id) depending on LOINC and echantillonage
        Long formId = CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) ? CatalogDao.TUBE_FORM_GREINER : CatalogDao.TUBE_FORM_STANDARD;
        // The analysis is looked up by primary code, performing laboratory and tube form, and the
        // row keeps the server id of the match.
        dmdiv.setAnalysisId(new BiologyAnalysisDaoImpl(this).findByLoinc(mEnvironment, pObservationEvent.getPrimaryLOINC(), mEnvironment.getLaboratoryPerformerPK(), formId).getServerId());
        // Save DMDIV
        new DmdivResultDaoImpl(this).create(mEnvironment, dmdiv);
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Dmdiv added " + dmdiv.getResultValue1(), getClass(), "didReceiveEvent");
    }

    @Override
    public void didReceiveError(LabPad pLabPad, LabPadException pException) {
        if (pException != null) {
            Logger.log(LogLevel.ERROR, this, mEnvironment, pException.getLabPadErrorCode().toString(), getClass(), "onError");
            if (pException.getLabPadErrorCode().equals(LabPadErrorCode.NO_LABPAD_DETECTED)) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_no_labpad);
            } else if (pException.getLabPadErrorCode().equals(LabPadErrorCode.BAD_DATA_RECEIVE_FROM_CHARACTERISTIC)) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_error_get_data);
            } else if (pException.getLabPadErrorCode().equals(LabPadErrorCode.SCAN_FAILED)) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_scan_error);
            } else if (pException.getLabPadErrorCode().equals(LabPadErrorCode.ERROR_BLE)) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_error_ble);
            } else if (pException.getLabPadErrorCode().equals(LabPadErrorCode.CANCEL_CONNECTION)) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_cancel_error);
            } else if (pException.getLabPadErrorCode().equals(LabPadErrorCode.WRITE_DESCRIPTOR_FAIL) || pException.getLabPadErrorCode().equals(LabPadErrorCode.WRITE_COMMAND)) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_retry);
            } else if (pException.getLabPadErrorCode().equals(LabPadErrorCode.BAD_VERSION)) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_version);
            } else if (pException.getLabPadErrorCode().equals(LabPadErrorCode.NOT_READY)) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_not_ready);
            } else if (pException.getLabPadErrorCode().equals(LabPadErrorCode.NO_OBSERVATION)) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_no_observation);
            }
        }
        pLabPad.disconnect();
    }

    @Override
    public void didReceiveDeviceStatus(LabPad pLabPad, DeviceFunctioningStatus pEvent) {

    }

    @Override
    public void log(LabPad labPad, String log) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment, log, getClass(), "log");
    }

    @Override
    public void onScanResult(LabPadManager pManager, List<LabPad> pLabPads) {
        Logger.log(LogLevel.INFO, this, mEnvironment, Integer.toString(pLabPads.size()), getClass(), "onScanResult");

        if (mLabPad != null) {
            Logger.log(LogLevel.WARNING, this, mEnvironment, mLabPad.getName() + " est déjà connecté", getClass(), "onScanResult");
            return;
        }

        if (!pLabPads.isEmpty() && pManager.isScanning()) {
            pManager.stopScan();
            for (LabPad labpad : pLabPads) {
                Logger.log(LogLevel.INFO, this, mEnvironment, "result = " + labpad.getName(), getClass(), "onScanResult");
            }
            // A single device is connected directly. Several devices open a non-cancelable picker.
            if (pLabPads.size() == 1) {
                mLabPad = pLabPads.get(0);
                mLabPad.setCallback(this);
                mLabPad.setLog(this);
                mLabPad.connect(this);
            } else {
                final ArrayAdapter<String> labpadDetectedAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
                for (LabPad labpad : pLabPads) {
                    labpadDetectedAdapter.add(labpad.getName());
                }
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
                builderSingle.setTitle(R.string.labpad_label_devices_alert);
                builderSingle.setCancelable(false);
                builderSingle.setAdapter(labpadDetectedAdapter, (dialog, which) -> {
                    // Checked again because a device may have been chosen since the picker opened;
                    // only the first choice connects.
                    if (mLabPad == null) {
                        mLabPad = pLabPads.get(which);
                        mLabPad.setCallback(this);
                        mLabPad.setLog(this);
                        mLabPad.connect(this);
                    }
                    dialog.dismiss();
                });
                builderSingle.show();
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Only logs; the connecting dialog stays open until cancelled.
        Logger.log(LogLevel.WARNING, this, mEnvironment, "errorCode = " + errorCode, getClass(), "onScanFailed");
    }

    /**
     * Uploads mDmdivs through the REST result DAO. A non-cancelable spinner shows while doIt
     * works, its message is updated after each row, and the counter is reloaded at the end.
     */
    class DmdivSync extends PadAsyncTask<Void, String, Void> {

        private ProgressDialog mProgressDialog;

        private DmdivSync(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            mProgressDialog.setMessage(values[0]);
        }

        @Override
        protected Void doIt(Void... params) throws DaoException, LoginException, UpdateException, ResetException {
            // With no rows, no request is made.
            int nbUpdate = mDmdivs.size();
            if (nbUpdate == 0) {
                return null;
            }
            // A RestClientException on one row is swallowed so the remaining rows are still sent.
            // The DAO and login exceptions in the signature end the loop. The progress index is
            // taken before incrementing, so 3 rows publish "0 / 3", "1 / 3" and "2 / 3".
            for (int i = 0; i < mDmdivs.size(); i++) {
                DmdivResultBeans dmdiv = mDmdivs.get(i);
                try {
                    new fr.raldario.thuit_core.dao.rest.DmdivResultDaoImpl(getContext()).create(getEnvironment(), dmdiv);
                } catch (RestClientException ignored) {}
                publishProgress(i + " / " + nbUpdate);
            }
            return null;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Void> result) {
            // Whatever the result, the counter is reloaded from the database, so it shows the rows
            // still unsynchronized.
            updateDmdivCounter();
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    public static Intent newInstance(Context pContext) {
        // Explicit intent with no extras.
        return new Intent(pContext, LabpadSyncActivity.class);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Posts to the UI thread so device callbacks can call it, and shows nothing once the activity
     * is destroyed. The OK button only closes the dialog.
     */
    private void alertDialog(int title, int message) {
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title).setMessage(message).setNeutralButton(getResources().getString(android.R.string.ok), null);
                builder.show();
            }
        });
    }

    /**
     * Returns true only when every permission is already granted. Otherwise it requests just the
     * missing ones and returns false, and the answer arrives in onRequestPermissionsResult. For
     * example, with BLUETOOTH held and both location permissions missing, only the two location
     * permissions are requested.
     */
    private boolean requestPermission(String[] permissions) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // The first result and the precise location result are checked before the scan starts.
            boolean fineDenied = false;
            for (int i = 0; i < grantResults.length && i < permissions.length; i++) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    fineDenied = true;
                }
            }
            // Scanning starts only when precise location was not refused and the first result is
            // granted. For example, results granted and denied for coarse and fine location show
            // the error. An empty result array, as from an interrupted request, also shows the
            // error.
            if (!fineDenied && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startManager();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getResources().getString(R.string.labpad_title_error))
                        .setMessage(getResources().getString(R.string.labpad_error_permission))
                        .setNeutralButton(android.R.string.ok, null);
                alert.show();
            }
        }
    }
    /**
     * Returns false with an alert when there is no adapter. When the adapter is off it returns
     * false after launching the system enable prompt and showing the connect button, so the user
     * can press it again once Bluetooth is on. It returns true only when Bluetooth is already
     * enabled.
     */
    private boolean requestBluetoothEnable() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_bluetooth_not_supported);
            return false;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            mConnectionBtn.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }
}
