/*
 * Runs a test screen that turns Bluetooth on, gets location and Bluetooth permissions, scans for a
 * device through LabPadManager, connects to the first device found and then sends button clicks to
 * it as commands. Control starts in onCreate. If Bluetooth is off or a permission is missing, the
 * matching system request is launched, and startManager runs later from onActivityResult or
 * onRequestPermissionsResult. didInitialize sets mLabPad and didDisconnect clears it, both on the
 * UI thread, and the click handlers need it to be set.
 */
package fr.raldario.labpad.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.raldario.labpad.LabPad;
import fr.raldario.labpad.LabPadManager;
import fr.raldario.labpad.LabPadManagerCallback;
import fr.raldario.labpad.R;
import fr.raldario.labpad.command.LockInformation;
import fr.raldario.labpad.command.ObservationInformation;
import fr.raldario.labpad.event.DeviceFunctioningStatus;
import fr.raldario.labpad.event.MeasureStatus;
import fr.raldario.labpad.event.Observation;
import fr.raldario.labpad.exception.LabPadException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LabpadActivity extends AppCompatActivity implements LabPadManagerCallback, LabPad.Callback, LabPad.Log {
    /**
     * Null until didInitialize runs and null again after didDisconnect, so the click handlers
     * below work only while a device is connected.
     */
    private LabPad mLabPad;
    private LabPadManager mLabPadManager;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labpad_test);
        mStatus = findViewById(R.id.status);

        // Because of the short-circuit, permissions are checked only once Bluetooth is already on;
        // otherwise the enable prompt is shown and onActivityResult carries the chain on.
        if(requestBluetoothEnable() && requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})) {
            startManager();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 belongs to the prompt from requestBluetoothEnable; if the user refuses,
        // resultCode is not RESULT_OK and no scan starts.
        if(requestCode == 0 && resultCode == RESULT_OK
                && requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})) {
            startManager();
        }
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise it asks for
     * just the denied ones with request code 0 and returns false, and the result arrives in
     * onRequestPermissionsResult; for example, if only the two location permissions are missing,
     * the request holds 2 entries.
     */
    private boolean requestPermission(String[] pPermission) {
        List<String> deniedPermission = new ArrayList<>();
        for (String permission : pPermission) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermission.add(permission);
            }
        }
        if(!deniedPermission.isEmpty()) {
            ActivityCompat.requestPermissions(this, deniedPermission.toArray(new String[deniedPermission.size()]),  0);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Starting the manager depends on every entry of grantResults; an empty array
            // means the request was cancelled.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    granted &= result == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    startManager();
                } else {
                    // On any denial only this dialog is shown, and nothing asks again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle("Erreur")
                            .setMessage("Permission insuffisante")
                            .setNeutralButton(android.R.string.ok, null);
                    builder.show();
                }
                return;
            }
        }
    }

    /**
     * Returns true when the default adapter is on; otherwise it opens the system enable prompt
     * with request code 0 and returns false.
     */
    private boolean requestBluetoothEnable() {
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            return false;
        }
        return true;
    }

    private void startManager() {
        // This path can be reached from the permission result, so the adapter is checked again;
        // the scan starts once Bluetooth has been enabled.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            requestBluetoothEnable();
            return;
        }
        mStatus.setText("Scanning device ...");
        // As the LabPadManagerCallback it implements, the activity receives onScanResult and
        // onScanFailed from this manager.
        mLabPadManager = new LabPadManager(this, this);
        mLabPadManager.startScan();
    }

    public void lock(View pView) {
        LockInformation request = new LockInformation();
        // The logo is not set here, so it stays null.
        request.setFlee("DEMO");
        mLabPad.lock(request);
    }

    public void getDeviceFunctioningStatus(View pView) {
        mLabPad.deviceStatus();
    }

    public void getObservations(View pView) {
        mLabPad.unsynchronizeResult();
    }

    public void startObservation(View pView) {
        ObservationInformation request = new ObservationInformation();
        List<String> availableObservationsCode = mLabPad.getAvailableTest();
        // Uses the last code in the device's list of available tests; an empty list makes get(-1)
        // throw IndexOutOfBoundsException.
        String observationCode = availableObservationsCode.get(availableObservationsCode.size() - 1);
        request.setLoinc(observationCode);
        // A random UUID with its 4 hyphens removed gives a 32-character hex accession number.
        request.setAccessionNumber(UUID.randomUUID().toString().replace("-", ""));
        request.setOperatorCode("PM");
        request.setOperatorLastName("Martin");
        request.setOperatorFirstName("Paul");
        request.setPatientId("002");
        request.setPatientLastName("Dupont");
        request.setPatientFirstName("Marc");
        // Apart from the generated accession number, every field holds a fixed demo value, and the
        // birth date is the current moment.
        request.setPatientBirthDate(new Date());
        request.setPatientSex('M');
        mLabPad.startMesure(request);
    }

    public void mesureStatus(View pView) {
        mLabPad.mesureStatus();
    }

    @Override
    public void didInitialize(LabPad pLabPad) {
        // The view update and the field write are posted to the UI thread, so mLabPad is only
        // written on the same thread as in didDisconnect.
        runOnUiThread(() -> {
            mStatus.setText("Connected to " + pLabPad.getName());
            mLabPad = pLabPad;
            // Registering the activity as LabPad.Log sends the device's messages to log(), under
            // the tag "labpad".
            pLabPad.setLog(this);
        });
    }

    @Override
    public void didReceiveDeviceStatus(LabPad pLabPad, DeviceFunctioningStatus pEvent) {
        // This callback and the ones below it only log through Log.wtf; nothing changes on screen.
        android.util.Log.wtf("didReceiveDeviceStatus", String.valueOf(pEvent));
    }

    @Override
    public void didReceiveMeasureResult(LabPad pLabPad, Observation pEvent) {
        android.util.Log.wtf("didReceiveMeasureResult", String.valueOf(pEvent));
    }

    @Override
    public void didReceiveUnsynchronizeObservation(LabPad pLabPad, Collection<Observation> pObservations) {
        android.util.Log.wtf("didReceiveUnsynchronizeObservation", pObservations.toString());
    }

    @Override
    public void didReceiveMeasureStatus(LabPad pLabPad, MeasureStatus pEvent) {
        android.util.Log.wtf("didReceiveMeasureStatus", String.valueOf(pEvent));
    }

    @Override
    public void didLock(LabPad pLabPad) {
        android.util.Log.wtf("didLock", String.valueOf(pLabPad.getFleet()));
    }

    @Override
    public void didReceiveError(LabPad pLabPad, LabPadException pException) {
        android.util.Log.wtf("didReceiveError", pException);
    }

    @Override
    public void didDisconnect(LabPad pLabPad) {
        runOnUiThread(() -> {
            mLabPad = null;
            mStatus.setText("Disconnected");
        });
    }

    @Override
    public void didConnect(LabPad pLabPad) {

    }

    @Override
    public void log(LabPad pLabPad, String pMessage) {
        android.util.Log.i("labpad", pMessage);
    }

    @Override
    public void onScanResult(LabPadManager pManager, List<LabPad> pLabPads) {
        // Only the first device found is used; an empty list is ignored.
        if (pLabPads.isEmpty()) {
            return;
        }
        mStatus.setText("Found labpad " + pLabPads.get(0).getName());
        // Passing the activity as LabPad.Callback means didInitialize later stores this device in
        // mLabPad.
        pLabPads.get(0).connect(this);
    }

    @Override
    public void onScanFailed(int errorCode) {
        mStatus.setText("Scan error " + errorCode);
    }

    /**
     * Builds the Intent that opens this screen; with FLAG_ACTIVITY_CLEAR_TOP, an instance already
     * in the task is brought back and the activities above it are finished.
     */
    public static Intent newInstance(Context pContext) {
        Intent intent = new Intent(pContext, LabpadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
