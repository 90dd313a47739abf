/*
 * Walks one LabPad device through setup on a single screen. A serial number is read from a 1D
 * barcode or typed into the search bar, and DeviceTask loads or creates its record. The device is
 * then found over Bluetooth, connected and checked, and locked to the lab's fleet or unlocked.
 * DeviceSync saves the updated record, and OK returns to scanning. mDevice carries the record from
 * lookup to save and mLabPad holds the connected device. A record must be loaded before
 * connecting, because onScanResult and didInitialize compare the device against mDevice's serial
 * number.
 */
package fr.raldario.thuit.activities.dmdiv;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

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
import fr.raldario.labpad.command.LockInformation;
import fr.raldario.labpad.event.DeviceFunctioningStatus;
import fr.raldario.labpad.event.MeasureStatus;
import fr.raldario.labpad.event.Observation;
import fr.raldario.labpad.exception.LabPadErrorCode;
import fr.raldario.labpad.exception.LabPadException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.DeviceBeans;
import fr.raldario.thuit_core.dao.rest.DeviceDaoImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives results from four sources: barcode decodes through BarcodeCallback, Bluetooth scan
 * results through LabPadManagerCallback, connection, lock and error events through
 * LabPad.Callback, and device log lines through LabPad.Log, which are forwarded to Logger.
 */
public class LabpadInitActivity extends ThuitActivity implements BarcodeCallback, LabPadManagerCallback, LabPad.Callback, LabPad.Log {

    /**
     * Request codes passed to requestPermission; onRequestPermissionsResult switches on them to
     * resume the step that was waiting for the grant.
     */
    public static final int REQUEST_PERMISSION_CAMERA = 1;
    public static final int REQUEST_PERMISSION_BLUETOOTH = 2;

    /**
     * Fleet value written by onUnlockPress to mark a device as not locked to any lab;
     * didInitialize accepts it as a valid fleet and didLock uses it to set the device date.
     */
    private final String LABO_NOT_LOCK = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";

    /**
     * Created fresh by each startManager call; stopped and cleared in onDestroy.
     */
    private LabPadManager mLabPadManager;
    /**
     * Set only in onScanResult when a device name matches the serial number, and cleared in
     * didDisconnect, so a non-null value means a connection is in progress or established.
     */
    private LabPad mLabPad;

    private RelativeLayout mSerialNumberLayout;
    private TextView mSearchbar;
    private TextView mSerialNumberLabelTextView;
    private TextView mSerialNumberTextView;

    private RelativeLayout mBluetoothLayout;
    private Button mConnectionBtn;
    private Button mDisconnectionBtn;
    private TextView mStatusConnectTextView;
    private ProgressDialog mConnectProgressDialog;

    private Button mInitBtn;
    private Button mUnlockBtn;
    private ProgressDialog mConfigProgressDialog;
    private Button mOkBtn;

    private TextView mVersionLabelTextView;
    private TextView mVersionTextView;


    private RelativeLayout mBarcodeLayout;
    /**
     * Guards barcodeResult against handling a second decode while one is still being processed.
     */
    protected boolean reading;
    private CompoundBarcodeView mBarcodeView;
    /**
     * Record of the device being set up; null while scanning, filled by DeviceTask on success,
     * then updated by didInitialize and didLock before DeviceSync saves it.
     */
    private DeviceBeans mDevice;

    /**
     * The whole text must match: "(01)", one of two fixed 14-digit codes, "(21)", then exactly 13
     * digits; for example "(01)03760097080008(21)1234567890123" matches, while a 12-digit tail or
     * any trailing character does not.
     */
    private final Pattern mBarcodePattern = Pattern.compile("\\(01\\)(03760097080008|03760097080015)\\(21\\)[0-9]{13}");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labpad_init);

        mSerialNumberLayout = findViewById(R.id.labpad_init_layout_serial_number);
        mSearchbar = findViewById(R.id.labpad_scanner_searchbar);
        mSearchbar.bringToFront();
        mSearchbar.setOnEditorActionListener(searchAction);
        mSerialNumberLabelTextView = findViewById(R.id.labpad_init_text_view_serial_number_label);
        mSerialNumberTextView = findViewById(R.id.labpad_init_text_view_serial_number);

        mBluetoothLayout = findViewById(R.id.labpad_init_layout_bluetooth);
        mConnectionBtn = findViewById(R.id.labpad_init_button_connection);
        mDisconnectionBtn = findViewById(R.id.labpad_init_button_disconnection);
        mStatusConnectTextView = findViewById(R.id.labpad_init_text_view_status_connection);

        mInitBtn = findViewById(R.id.labpad_init_button_init);
        mUnlockBtn = findViewById(R.id.labpad_init_button_unlock);
        mOkBtn = findViewById(R.id.labpad_init_button_ok);

        mVersionLabelTextView = findViewById(R.id.labpad_init_text_view_version_label);
        mVersionTextView = findViewById(R.id.labpad_init_text_view_version);

        mBarcodeLayout = findViewById(R.id.labpad_init_layout_barcode);
        mBarcodeView = findViewById(R.id.labpad_init_scanner);

        // If the inflated layout has no scanner view, the content is replaced by a full-screen
        // container holding a newly built scanner, so the rest of onCreate can rely on
        // mBarcodeView being non-null.
        if (mBarcodeView == null) {
            RelativeLayout rl = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mBarcodeView = new CompoundBarcodeView(this);
            mBarcodeView.setLayoutParams(params);
            rl.addView(mBarcodeView);
            setContentView(rl, params);
        }
        mBarcodeView.setStatusText("");
        // Keeps decoding until paused; each decode arrives in barcodeResult with this activity as
        // the callback.
        mBarcodeView.decodeContinuous(this);

        // Scanning starts here only if the camera permission is already held; otherwise the grant
        // arrives in onRequestPermissionsResult, which calls startScan.
        if (requestPermission(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA)) {
            startScan();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_labpad_init, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_disconnect) {
            disconnect();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does not close the screen directly; it asks for confirmation through the same dialog as
     * the menu action.
     */
    @Override
    public void onBackPressed() {
        disconnect();
    }

    /**
     * Only the positive button finishes the activity; the Bluetooth link is released afterwards in
     * onDestroy, not here.
     */
    private void disconnect() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.labpad_init_label_disconnect_title))
                .setMessage(getString(R.string.labpad_init_label_disconnect))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(LogLevel.DEBUG, this, mEnvironment,
                "Enter view labpad admin",
                getClass(), "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner's camera follows the activity lifecycle: resumed here and paused in onPause.
        mBarcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    /**
     * Releases the device link and stops any running Bluetooth scan, then drops both references.
     */
    @Override
    protected void onDestroy() {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first result and the precise location result are checked before the scan starts.
        boolean fineDenied = false;
        // Bounded by both arrays, so a result array shorter than the permission array cannot index
        // past either one.
        for (int i = 0; i < grantResults.length && i < permissions.length; i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                fineDenied = true;
            }
        }
        // requestPermission asks only for permissions that were missing, so grantResults[0] is the
        // first missing one rather than always the first permission listed by the caller.
        if (!fineDenied && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_PERMISSION_CAMERA:
                    startScan();
                    break;
                case REQUEST_PERMISSION_BLUETOOTH:
                    startManager();
                    break;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.labpad_title_error))
                    .setMessage(getResources().getString(R.string.labpad_error_permission))
                    .setNeutralButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Restarts the barcode step, asking for the camera permission first if needed.
     */
    public void onScanPress(View view) {
        if (requestPermission(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA)) {
            startScan();
        }
    }

    /**
     * startManager runs here only when Bluetooth is already on and all four permissions are held;
     * otherwise this call only triggers the prompt, and the permission path continues in
     * onRequestPermissionsResult.
     */
    public void onConnectionPress(View view) {
        // The && short-circuits, so permissions are requested only once Bluetooth is enabled.
        if (requestBluetoothEnable()
                && requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_PERMISSION_BLUETOOTH)) {
            startManager();
        }
    }

    /**
     * Shows a non-cancelable spinner, then builds a new LabPadManager with this activity as
     * context and callback and starts scanning; found devices arrive in onScanResult.
     */
    private void startManager() {
        // Also reached from the permission callback, where Bluetooth may have been switched off
        // after onConnectionPress checked it.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            requestBluetoothEnable();
        }
        mConnectProgressDialog = new ProgressDialog(this);
        mConnectProgressDialog.setCancelable(false);
        mConnectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mConnectProgressDialog.setMessage(getString(R.string.labpad_init_label_connecting));
        // The cancel button restores the not-connected state: only the connection button shows,
        // and the running scan is stopped.
        mConnectProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            mStatusConnectTextView.setText(null);
            mConnectionBtn.setVisibility(View.VISIBLE);
            mDisconnectionBtn.setVisibility(View.GONE);
            mInitBtn.setVisibility(View.GONE);
            mUnlockBtn.setVisibility(View.GONE);
            mOkBtn.setVisibility(View.GONE);
            if (mLabPadManager != null) {
                mLabPadManager.stopScan();
            }
        });
        mConnectProgressDialog.show();
        mLabPadManager = new LabPadManager(this, this);
        mLabPadManager.startScan();
    }

    /**
     * Resets the screen to the barcode step: clears the loaded record and serial fields, shows the
     * scanner, hides the Bluetooth section, and drops any current connection.
     */
    private void startScan() {
        mDevice = null;
        mSerialNumberLayout.setVisibility(View.GONE);
        mSerialNumberLabelTextView.setVisibility(View.GONE);
        mSerialNumberTextView.setText("");
        mSearchbar.setText("");
        mBarcodeView.resume();
        mBarcodeLayout.setVisibility(View.VISIBLE);
        mBluetoothLayout.setVisibility(View.INVISIBLE);
        if (mLabPad != null) {
            mLabPad.disconnect();
        }
    }

    public void onDisconnectionPress(View view) {
        mLabPad.disconnect();
    }

    /**
     * Locks the connected device to the current lab, sending the lab value as fleet and a logo
     * file from the app's files directory. The outcome arrives in didLock on success, or in
     * didReceiveError or didDisconnect otherwise.
     */
    public void onInitPress(View view) {
        mConfigProgressDialog = new ProgressDialog(this);
        mConfigProgressDialog.setCancelable(false);
        mConfigProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mConfigProgressDialog.setMessage(getString(R.string.labpad_init_label_config));
        mConfigProgressDialog.show();
        if (mLabPad != null) {
            LockInformation info = new LockInformation();
            info.setFlee(this.mEnvironment.getLabo());
            info.setLogo(new File(this.getFilesDir().getAbsolutePath() + "/avalun.jpg"));
            mLabPad.lock(info);
        }
    }

    /**
     * Unlocks by sending LABO_NOT_LOCK as the fleet, with no logo; completion arrives through the
     * same didLock path as onInitPress.
     */
    public void onUnlockPress(View view) {
        mConfigProgressDialog = new ProgressDialog(this);
        mConfigProgressDialog.setCancelable(false);
        mConfigProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mConfigProgressDialog.setMessage(getString(R.string.labpad_init_label_config));
        mConfigProgressDialog.show();
        if (mLabPad != null) {
            LockInformation info = new LockInformation();
            info.setFlee(LABO_NOT_LOCK);
            mLabPad.lock(info);
        }
    }

    /**
     * Performs the same reset as startScan and also clears the firmware version shown for the
     * previous device, ready for the next one.
     */
    public void onOkPress(View view) {
        mDevice = null;
        mSerialNumberLayout.setVisibility(View.GONE);
        mSerialNumberLabelTextView.setVisibility(View.GONE);
        mSerialNumberTextView.setText("");
        mSearchbar.setText("");
        mBarcodeView.resume();
        mBarcodeLayout.setVisibility(View.VISIBLE);
        mBluetoothLayout.setVisibility(View.INVISIBLE);
        if (mLabPad != null) {
            mLabPad.disconnect();
        }

        mVersionLabelTextView.setVisibility(View.GONE);
        mVersionTextView.setText("");
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // A decode arriving while the flag is set is dropped rather than queued.
        if (reading) {
            return;
        }

        String theContents = result.getText();

        reading = true;
        final String format = result.getBarcodeFormat().name();

        // on gère que les codes barres 1D
        if (IntentIntegrator.ONE_D_CODE_TYPES.contains(format)) {

            Logger.log(LogLevel.DEBUG, LabpadInitActivity.this, mEnvironment, "Barcode scanned : " + theContents, getClass(), "barcodeResult");

            Matcher matcher = mBarcodePattern.matcher(theContents);
            if (matcher.matches()) {
                mBarcodeView.pause();
                // The serial is everything after the last ')'; for
                // "(01)03760097080008(21)1234567890123" that is "1234567890123".
                String serialNumber = theContents.substring(theContents.lastIndexOf(')') + 1);
                // The scanner stays paused while the lookup runs. It resumes through the failure
                // dialog in DeviceTask, or the layout switches to the Bluetooth step on success.
                new DeviceTask(this, mEnvironment).execute(serialNumber);
            }
        }
        // Cleared whether or not the code matched, so non-1D or non-matching codes leave the
        // scanner ready for the next decode.
        reading = false;
    }

    /**
     * Manual entry path: on the keyboard's search action the typed text is looked up as-is,
     * without the barcode pattern check, so any text including an empty one reaches DeviceTask.
     */
    private final TextView.OnEditorActionListener searchAction = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                mBarcodeView.pause();
                String serialNumber = mSearchbar.getText().toString();
                new DeviceTask(LabpadInitActivity.this, mEnvironment).execute(serialNumber);
                return true;
            }
            return false;
        }
    };

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing instance in the back stack come to the front,
     * closing the activities above it, instead of stacking a second copy.
     */
    public static Intent newInstance(Context pContext) {
        Intent intent = new Intent(pContext, LabpadInitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        // Do nothing
    }

    @Override
    public void didConnect(LabPad labPad) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment,
                "Connected to " + labPad.getName(),
                getClass(), "didConnect");
    }

    /**
     * Runs three checks in order: firmware version against the configured one, fleet (skipped when
     * Environment.DEBUG is set), and serial number against mDevice. The first failure shows an
     * error and disconnects, and didDisconnect then resets the UI. For example, a device whose
     * fleet is another lab fails, while a null fleet, this lab, or LABO_NOT_LOCK passes.
     */
    @Override
    public void didInitialize(final LabPad labPad) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment,
                "Connected to " + labPad.getName(),
                getClass(), "didInitalize");

        if (mEnvironment.getParams().getAvalunLabpadVersion() != null && !mLabPad.checkVersion(mEnvironment.getParams().getAvalunLabpadVersion())) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_version);
            mLabPad.disconnect();
            return;
        }
        if(!Environment.DEBUG && (mLabPad.getFleet() != null && !mLabPad.getFleet().equalsIgnoreCase(mEnvironment.getLabo()) && !mLabPad.getFleet().equalsIgnoreCase(LABO_NOT_LOCK))) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_fleet);
            mLabPad.disconnect();
            return;
        }
        // A device that reports no serial number passes; only a reported serial that differs from
        // the loaded record is rejected.
        if (mLabPad.getSerialNumber() != null && !mLabPad.getSerialNumber().equals(mDevice.getSerialNumber())) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_serial_number);
            mLabPad.disconnect();
            return;
        }
        // Stored on the record so the save made by DeviceSync after locking carries the device's
        // firmware version.
        mDevice.setVersion(labPad.getSoftwareVersionNumber());
        runOnUiThread(() -> {
            mConnectProgressDialog.dismiss();
            mConnectionBtn.setVisibility(View.GONE);
            mDisconnectionBtn.setVisibility(View.VISIBLE);
            mStatusConnectTextView.setText(getResources().getString(R.string.labpad_init_label_connected, labPad.getName()));

            mInitBtn.setVisibility(View.VISIBLE);
            // Unlock is offered only for records with a server id; records newly created in
            // DeviceTask.doIt never set one, so for them only the init button appears.
            if (mDevice.getServerId() != null) {
                mUnlockBtn.setVisibility(View.VISIBLE);
            }

            mVersionLabelTextView.setVisibility(View.VISIBLE);
            mVersionTextView.setText(labPad.getSoftwareVersionNumber());
        });
    }

    /**
     * Returns the screen to the not-connected state, whatever caused the disconnect: user action,
     * a failed check, an error, or the device dropping.
     */
    @Override
    public void didDisconnect(LabPad labPad) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment,
                "Disconnected",
                getClass(), "didDisconnect");
        // Cleared at once, not only inside the UI runnable, so a scan result arriving before that
        // runnable runs is not ignored as "already connected".
        mLabPad = null;
        runOnUiThread(() -> {
            if (mConnectProgressDialog != null && mConnectProgressDialog.isShowing()) {
                mConnectProgressDialog.dismiss();
            }
            mLabPad = null;
            mConnectionBtn.setVisibility(View.VISIBLE);
            mDisconnectionBtn.setVisibility(View.GONE);
            mStatusConnectTextView.setText("");

            mInitBtn.setVisibility(View.GONE);
            mUnlockBtn.setVisibility(View.GONE);
            mOkBtn.setVisibility(View.GONE);

            mVersionLabelTextView.setVisibility(View.GONE);
            mVersionTextView.setText("");

            // A config dialog still showing means the link dropped during a lock or unlock, so the
            // user is told to retry before the dialog is dismissed.
            if (mConfigProgressDialog != null && mConfigProgressDialog.isShowing()) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_retry);
                mConfigProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void didReceiveDeviceStatus(LabPad pLabPad, DeviceFunctioningStatus pEvent) {

    }

    @Override
    public void didReceiveMeasureResult(LabPad labPad, Observation observation) {

    }

    @Override
    public void didReceiveUnsynchronizeObservation(LabPad pLabPad, Collection<Observation> pObservations) {

    }

    /**
     * Sets the record's date when the device was unlocked and clears it when locked to a lab,
     * copies the model reported by the device, and marks the record as not synced. It then hands
     * the record to DeviceSync to save.
     */
    @Override
    public void didLock(final LabPad pLabPad) {
        if (pLabPad.getFleet().equals(LABO_NOT_LOCK)) {
            mDevice.setDateO(new Date());
        } else {
            mDevice.setDateO(null);
        }
        mDevice.setModel(mLabPad.getModel());
        mDevice.setSync(false);
        runOnUiThread(() -> {
            // DeviceSync starts only if a lock or unlock was started from this screen, since only
            // onInitPress and onUnlockPress create this dialog.
            if (mConfigProgressDialog != null) {
                mConfigProgressDialog.dismiss();
                new DeviceSync(this, mEnvironment).execute(mDevice);
            }
        });
    }

    @Override
    public void didReceiveMeasureStatus(LabPad pLabPad, MeasureStatus pEvent) {

    }

    /**
     * Maps known error codes to messages; other codes are only logged. Every call ends by
     * disconnecting the device, including when the exception is null, so the UI resets through
     * didDisconnect.
     */
    @Override
    public void didReceiveError(LabPad pLabPad, LabPadException pException) {
        if (pException != null) {
            Logger.log(LogLevel.ERROR, this, mEnvironment,
                    pException.getLabPadErrorCode().toString(),
                    getClass(), "onError");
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
    public void log(LabPad labPad, String log) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment,
                log,
                getClass(), "log");
    }

    /**
     * Results are ignored while a device is already held, and an empty list leaves the scan
     * running. Otherwise the scan is stopped before a match is searched, so at most one connection
     * attempt follows each scan.
     */
    @Override
    public void onScanResult(LabPadManager pManager, List<LabPad> pLabPads) {
        Logger.log(LogLevel.INFO, this, mEnvironment, Integer.toString(pLabPads.size()), getClass(), "onScanResult");
        if (mLabPad != null) {
            Logger.log(LogLevel.WARNING, this, mEnvironment, mLabPad.getName() + " est déjà connecté", getClass(), "onScanResult");
            return;
        }
        if (pLabPads.isEmpty()) {
            return;
        }
        pManager.stopScan();
        for (LabPad labpad : pLabPads) {
            Logger.log(LogLevel.INFO, this, mEnvironment, "result = " + labpad.getName(), getClass(), "onScanResult");
        }

        // connect to the first LabPad whose name contains the last 9 characters of the serial number
        String sn = "";
        // Serials of 9 characters or fewer leave sn empty and nothing connects; for
        // "1234567890123" the suffix is "567890123".
        if (mDevice != null && mDevice.getSerialNumber().length() > 9) {
            sn = mDevice.getSerialNumber().substring(mDevice.getSerialNumber().length() - 9);
        }
        if (!sn.isEmpty()) {
            for (LabPad labpad : pLabPads) {
                if (labpad.getName().contains(sn)) {
                    mLabPad = labpad;
                    // Callbacks and logging are attached before connect so the first connection
                    // events reach this activity.
                    mLabPad.setCallback(LabpadInitActivity.this);
                    mLabPad.setLog(LabpadInitActivity.this);
                    mLabPad.connect(this);
                    break;
                }
            }
        }
    }

    /**
     * Only logged; no dialog is shown here.
     */
    @Override
    public void onScanFailed(int errorCode) {
        Logger.log(LogLevel.WARNING, this, mEnvironment, "errorCode = " + errorCode, getClass(), "onScanFailed");
    }

    /**
     * Posts to the UI thread, so it can be called from device and scan callbacks; it uses the
     * framework AlertDialog builder rather than the AppCompat one used elsewhere.
     */
    private void alertDialog(final int title, final int message) {
        runOnUiThread(() -> {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LabpadInitActivity.this);
            builder.setTitle(title).setMessage(message).setNeutralButton(getResources().getString(android.R.string.ok), null);
            builder.show();
        });
    }

    /**
     * Returns true only when every listed permission is already granted, which is also the case
     * for an empty array. Otherwise it requests just the missing ones and returns false, and the
     * answer arrives in onRequestPermissionsResult with the given request code.
     */
    private boolean requestPermission(String[] permissions, int pRequestPermission) {
        List<String> permissionsRequests = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequests.add(permission);
            }
        }
        if (!permissionsRequests.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsRequests.toArray(new String[permissionsRequests.size()]),
                    pRequestPermission);
            return false;
        }
        return true;
    }

    /**
     * Returns false in two cases: the device has no Bluetooth adapter (an error is shown), or
     * Bluetooth is off (the system enable prompt is opened). In both cases the caller does not
     * start the manager.
     */
    private boolean requestBluetoothEnable() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_bluetooth_not_supported);
            return false;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            return false;
        }
        return true;
    }

    /**
     * Looks up a device record by serial number in the background behind a spinner. On success the
     * record becomes mDevice and the screen moves to the Bluetooth step; on failure an error is
     * shown and the scanner resumes.
     */
    class DeviceTask extends PadAsyncTask<String, String, DeviceBeans> {

        private ProgressDialog mProgressDialog;

        private DeviceTask(Context pContext, Environment pEnvironment) {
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
            // Only the first progress value is shown; doIt publishes a single message.
            mProgressDialog.setMessage(values[0]);
        }

        @Override
        protected DeviceBeans doIt(String... params) throws DaoException, LoginException, UpdateException, ResetException {
            publishProgress(LabpadInitActivity.this.getString(R.string.labpad_init_load_data));
            DeviceBeans result;
            String value = params[0];
            DeviceDaoImpl dao = new DeviceDaoImpl(getContext());
            // Searches by LabPad device type and serial number; a null result means the device is
            // unknown, so a new unsynced record is created with that serial and type.
            result = dao.find(getEnvironment(), CatalogDao.TYPE_DEVICE_LABPAD, value);
            if (result == null) {
                result = new DeviceBeans();
                result.setSync(false);
                result.setSerialNumber(value);
                result.setType(CatalogDao.TYPE_DEVICE_LABPAD);
            }
            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<DeviceBeans> pResult) {
            super.onPostExecute(pResult);
            // Dismisses the spinner on both outcomes, before the success or failure handling runs.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        @Override
        protected void onSuccessExecute(final DeviceBeans pResult) {
            super.onSuccessExecute(pResult);
            mDevice = pResult;
            mSerialNumberLayout.setVisibility(View.VISIBLE);
            mSerialNumberLabelTextView.setVisibility(View.VISIBLE);
            mSerialNumberTextView.setText(pResult.getSerialNumber());
            mBarcodeLayout.setVisibility(View.GONE);
            mBluetoothLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onFailExecute(Exception e) {
            super.onFailExecute(e);
            new AlertDialog.Builder(getContext())
                    .setMessage(LabpadInitActivity.this.getString(R.string._error))
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                            mBarcodeView.resume())
                    .setOnCancelListener(dialogInterface ->
                            mBarcodeView.resume()).create()
                    .show();
        }
    }

    /**
     * Saves the updated device record in the background behind a spinner. On success the init and
     * unlock buttons are replaced by OK; on failure a generic error is shown.
     */
    class DeviceSync extends PadAsyncTask<DeviceBeans, String, Void> {

        private ProgressDialog mProgressDialog;

        private DeviceSync(Context pContext, Environment pEnvironment) {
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
        protected Void doIt(DeviceBeans... params) throws DaoException, LoginException, UpdateException, ResetException {
            publishProgress(LabpadInitActivity.this.getString(R.string.labpad_init_send_data));
            DeviceBeans beans = params[0];
            DeviceDaoImpl deviceDao = new DeviceDaoImpl(getContext());
            // Saves the record as prepared by didInitialize and didLock, with its version, model,
            // date and sync flag.
            deviceDao.save(getEnvironment(), beans);
            return null;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Void> pResult) {
            super.onPostExecute(pResult);
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        @Override
        protected void onSuccessExecute(final Void pResult) {
            super.onSuccessExecute(pResult);
            // Hiding init and unlock leaves OK as the only action, and it resets the screen for
            // the next device.
            mInitBtn.setVisibility(View.GONE);
            mUnlockBtn.setVisibility(View.GONE);
            mOkBtn.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onFailExecute(Exception e) {
            // Shows the generic error; both the OK button and cancelling the dialog resume the
            // scanner.
            super.onFailExecute(e);
            new AlertDialog.Builder(getContext())
                    .setMessage(LabpadInitActivity.this.getString(R.string._error))
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                            mBarcodeView.resume())
                    .setOnCancelListener(dialogInterface ->
                            mBarcodeView.resume()).create()
                    .show();
        }
    }
} // end class
