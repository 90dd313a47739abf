/*
 * Drives a Bluetooth LabPad analyser for one sample appointment: it connects to a device, sends
 * measure orders for the appointment and turns the device's observations into LabPad results.
 * Connection runs through a chain of callbacks: Bluetooth and permission checks, startManager's
 * scan, onScanResult choosing a device, and didInitialize checking version and fleet.
 * didInitialize then requests the device status, and the answer starts either a download of
 * unsynchronised observations or a wait for a running measure. Observations whose accession number
 * is this appointment's uuid are merged into the in-memory SampleRecord, and all others are
 * written to the database as unsynced results. The record, shared by every step through
 * mSampleRecord, is handed back to the caller when the activity returns.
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
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.labpad.LabPad;
import fr.raldario.labpad.LabPadManager;
import fr.raldario.labpad.LabPadManagerCallback;
import fr.raldario.labpad.command.ObservationInformation;
import fr.raldario.labpad.event.DeviceFunctioningStatus;
import fr.raldario.labpad.event.MeasureStatus;
import fr.raldario.labpad.event.Observation;
import fr.raldario.labpad.exception.LabPadErrorCode;
import fr.raldario.labpad.exception.LabPadException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.dmdiv.adapter.LabpadResultAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.view.PatientView;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.DmdivResultDaoImpl;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Serves as the manager's scan listener, the LabPad's event callback and its log sink at once, so
 * every device event lands in this activity. UI work inside those callbacks is posted with
 * runOnUiThread, so they can be called from any thread.
 */
public class LabpadActivity extends ThuitActivity implements LabPadManagerCallback, LabPad.Callback, LabPad.Log {

    /**
     * Bundle key for the serialized SampleRecord, used alike for the launch intent from
     * newInstance, the saved instance state and the result intent sent back by returnAppointment.
     */
    public final static String EXTRA_RECORD = "fr.raldario.thuit.activities.dmdiv.LabpadActivity.record";
    /**
     * Both request codes are 1. They do not clash, because one goes to startActivityForResult and
     * the other to the permission request, and each reports back through its own callback.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int REQUEST_PERMISSION = 1;

    /**
     * The device currently chosen or connected. It is set in onScanResult before connect and
     * cleared by didDisconnect, onDestroy or the connect dialog's cancel button, and most methods
     * read null here as "no device".
     */
    private LabPad mLabPad;
    private LabPadManager mLabPadManager;
    private Button mConnectionBtn;
    private Button mDisconnectionBtn;
    private TextView mStatus;
    private RecyclerView mResultsRecycler;
    private LabpadResultAdapter mResultsAdapter;
    private TextView mObservationsText;
    private TextView mNoTest;
    /**
     * Count of observations stored for other appointments during this activity's life. createDmdiv
     * increments it, and it feeds the plural text in mObservationsText.
     */
    private Integer mObservations = 0;
    private ProgressDialog mConnectProgressDialog;
    private ProgressDialog mMeasureProgressDialog;
    private ProgressDialog mObservationProgressDialog;
    private SampleRecord mSampleRecord;
    /**
     * Name of the first device that passed didInitialize. Once set, later scans connect only to a
     * device whose name contains it.
     */
    private String mLabPadName;
    private String mDateSample;
    /**
     * True from onCreate until returnAppointment. Dialogs opened from device callbacks check it,
     * so none is shown while the activity is finishing.
     */
    boolean isActualActivity = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labpad);

        // A restored state takes precedence over the launch extras. On a first launch the intent
        // bundle built by newInstance is used in its place, so the record is read the same way in
        // both cases.
        Bundle bundle = getIntent().getExtras();
        if (savedInstanceState == null) {
            savedInstanceState = bundle;
        }

        isActualActivity = true;

        mSampleRecord = (SampleRecord) savedInstanceState.getSerializable(EXTRA_RECORD);

        mConnectionBtn = findViewById(R.id.labpad_connection);
        mDisconnectionBtn = findViewById(R.id.labpad_disconnection);
        mStatus = findViewById(R.id.labpad_status);

        mResultsRecycler = findViewById(R.id.labpad_results);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mResultsRecycler.setLayoutManager(layoutManager);

        // The adapter is built on the appointment, and mSelectedListener routes its measure and
        // trash presses back to this activity.
        mResultsAdapter = new LabpadResultAdapter(this, mEnvironment, mSampleRecord.getAppointment());
        mResultsAdapter.setSelectedListener(mSelectedListener);

        mResultsRecycler.setAdapter(mResultsAdapter);
        ViewCompat.setNestedScrollingEnabled(mResultsRecycler, false);

        mObservationsText = findViewById(R.id.labpad_observations);
        mNoTest = findViewById(R.id.labpad_noTest);

        PatientView patientView = findViewById(R.id.labpad_patient);
        patientView.setEnabled(false);
        patientView.setPatient(mSampleRecord.getAppointment().getPatient());


        // Patient id used when the patient has no external id: "patpad" + sample date
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", this.getResources().getConfiguration().locale);
        mDateSample = "patpad" + dateFormat.format(mSampleRecord.getAppointment().getDateSample());

        // For a finished appointment no connection is attempted automatically. reloadResult still
        // runs, and with no device yet it sets an empty test list and shows the list view.
        if (mLabPad == null) {
            if (!mSampleRecord.getAppointment().isOver()) {
                enableBluetooth();
            }
            reloadResult();
        }
    }

    /**
     * Rebuilds the tests offered from the connected device and the appointment. Each LOINC the
     * device reports, and each LOINC already held in the record's results, is looked up in the
     * catalogue for the laboratory and tube form. Found entries go into a HashSet, so a test
     * listed by both sources appears once by the bean's equals and hashCode. Lookups run on the
     * calling thread; only the view update is posted to the UI thread.
     */
    private void reloadResult() {
        final Set<BiologyAnalysisBeans> additional = new HashSet<>();
        if (mLabPad != null) {
            Long sampleType = mEnvironment.getSampler().getPhoneSamplePK();
            // The tube form follows the sampler's phone sample type: the Greiner sample type maps
            // to the Greiner tube form, and any other value, null included, maps to the standard
            // form. fillDmdiv makes the same choice.
            Long tubeType = (CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(sampleType)
                    ? CatalogDao.TUBE_FORM_GREINER
                    : CatalogDao.TUBE_FORM_STANDARD);

            List<String> loincCode = mLabPad.getAvailableTest();
            for (String loinc : loincCode) {
                BiologyAnalysisBeans labPadTest = new BiologyAnalysisDaoImpl(this).findByLoinc(mEnvironment, loinc, mEnvironment.getLaboratoryPerformerPK(), tubeType);
                // LOINC codes with no catalogue entry are dropped without notice.
                if (labPadTest != null) {
                    additional.add(labPadTest);
                }
            }
            for (DmdivResultBeans dmdiv : mSampleRecord.getAppointment().getDmdivResultList()) {
                BiologyAnalysisBeans labPadTest = new BiologyAnalysisDaoImpl(this).findByLoinc(mEnvironment, dmdiv.getDmdivAnalysisCode(), mEnvironment.getLaboratoryPerformerPK(), tubeType);
                if (labPadTest != null) {
                    additional.add(labPadTest);
                }
            }
        }
        runOnUiThread(() -> {
            // With no device the list stays visible and holds the empty test list. With a device,
            // an empty set shows the no-test label instead of the list.
            if (mLabPad == null) {
                mNoTest.setVisibility(View.GONE);
                mResultsRecycler.setVisibility(View.VISIBLE);
            } else {
                if (additional.isEmpty()) {
                    mNoTest.setVisibility(View.VISIBLE);
                    mResultsRecycler.setVisibility(View.GONE);
                } else {
                    mNoTest.setVisibility(View.GONE);
                    mResultsRecycler.setVisibility(View.VISIBLE);
                }
            }
            List<BiologyAnalysisBeans> tests = new ArrayList<>(additional);
            // Sorting by label gives a fixed order, since the HashSet has none. The comparison is
            // case-sensitive String order, so for example "Zinc" sorts before "albumin".
            Collections.sort(tests, (o1, o2) -> o1.getLabel().compareTo(o2.getLabel()));

            mResultsAdapter.setAvailableTests(tests);
            mResultsAdapter.notifyDataSetChanged();
        });

    }

    /**
     * Runs from onCreate. With no Bluetooth adapter it shows an error and stops. When Bluetooth is
     * on and every permission is already granted, it starts the scan at once, and it then warns
     * about missing BLE support or offers to switch Bluetooth on.
     */
    private void enableBluetooth() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_bluetooth_not_supported);
            return;
        }

        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
        // The && short-circuits. While Bluetooth is off, requestBluetoothEnable launches the
        // system enable request and returns false, so permissions are not asked yet. When
        // permissions are missing they are requested, and the scan starts later from
        // onRequestPermissionsResult.
        if (requestBluetoothEnable() && requestPermission(permissions)) {
            startManager();
        }

        // Checks if Bluetooth is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_bluetooth_low_energy_not_supported);
        } else if (adapter == null) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_bluetooth_not_supported);
        } else if (!adapter.isEnabled()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LabpadActivity.this);
            alertBuilder.setTitle(R.string._error)
                    .setMessage(R.string.labpad_label_bluetooth_alert_message)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> adapter.enable())
                    .setNegativeButton(android.R.string.no, (dialog, which) -> LabpadActivity.this.alertDialog(R.string.labpad_title_error, R.string.labpad_error_dismiss_permission));
            alertBuilder.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Enter view labpad", getClass(), "onStart");
    }

    @Override
    protected void onDestroy() {
        // Disconnects the device and stops any scan when the activity is destroyed, clearing both
        // references so later checks see no device.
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
     * Connect button handler, gated the same way as enableBluetooth: the scan starts only when
     * Bluetooth is on and all four permissions are granted. Otherwise the system enable request or
     * the permission callback takes over.
     */
    public void onConnectionPress(View pView) {
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
        if (requestBluetoothEnable() && requestPermission(permissions)) {
            startManager();
        }
    }

    /**
     * Only asks for the disconnect. mLabPad is cleared and the UI reset when didDisconnect
     * arrives, and the manager is kept for the next connection.
     */
    public void onDisconnectionPress(View pView) {
        if (mLabPad != null) {
            mLabPad.disconnect();
        }
        if (mLabPadManager != null) {
            mLabPadManager.stopScan();
        }
    }

    /**
     * Shows the connecting spinner and starts a scan. Results come back through onScanResult; the
     * manager is created on first use and reused after that.
     */
    private void startManager() {
        // Test if bluetooth is enabled
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            requestBluetoothEnable();
        }

        mConnectProgressDialog = new ProgressDialog(this);
        // Back and outside touches cannot close the spinner, so until didInitialize or
        // didDisconnect dismisses it, the cancel button is the user's way out. Cancel resets the
        // buttons, stops the scan and drops any half-connected device.
        mConnectProgressDialog.setCancelable(false);
        mConnectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mConnectProgressDialog.setMessage(getString(R.string.labpad_label_connecting));
        mConnectProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            mStatus.setText(null);
            mConnectionBtn.setVisibility(View.VISIBLE);
            mDisconnectionBtn.setVisibility(View.GONE);
            if (mLabPadManager != null) {
                mLabPadManager.stopScan();
            }
            if (mLabPad != null) {
                mLabPad.disconnect();
                mLabPad = null;
            }
        });
        mConnectProgressDialog.show();

        if (mLabPadManager == null) {
            mLabPadManager = new LabPadManager(LabpadActivity.this, LabpadActivity.this);
        }
        mLabPadManager.startScan();
    }

    @Override
    public void didConnect(LabPad pLabPad) {
        // Only logs; the screen is updated from didInitialize onward.
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Connected to " + pLabPad.getName(), getClass(), "didConnect");
    }

    @Override
    public void didInitialize(LabPad pLabPad) {
        // Keeps the device only if it passes two checks, and disconnects it otherwise. When a
        // version is configured, checkVersion must accept it; when Environment.DEBUG is false, the
        // fleet must equal the laboratory ignoring case, and a null fleet is refused. On a pass it
        // records the device name, switches the buttons and asks for the device status, which
        // arrives in didReceiveDeviceStatus.
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Connected to " + pLabPad.getName(), getClass(), "didInitalize");
        if (mEnvironment.getParams().getAvalunLabpadVersion() != null) {
            // mLabPad is checked here, not the parameter; onScanResult set it to the chosen device
            // before calling connect.
            if (!mLabPad.checkVersion(mEnvironment.getParams().getAvalunLabpadVersion())) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_version);
                mLabPad.disconnect();
                return;
            }
        }

        if (!Environment.DEBUG) {
            if (mLabPad.getFleet() == null || !mLabPad.getFleet().equalsIgnoreCase(mEnvironment.getLabo())) {
                alertDialog(R.string.labpad_title_error, R.string.labpad_error_fleet);
                mLabPad.disconnect();
                return;
            }

        }
        mLabPadName = pLabPad.getName();
        runOnUiThread(() -> {
            mConnectProgressDialog.dismiss();
            mStatus.setText(getResources().getString(R.string.labpad_label_connected, pLabPad.getName()));
            mConnectionBtn.setVisibility(View.GONE);
            mDisconnectionBtn.setVisibility(View.VISIBLE);
            mLabPad.deviceStatus();
        });
        // With the device now set, this fills the list with the tests it offers.
        reloadResult();
    }

    @Override
    public void didLock(LabPad pLabPad) {

    }

    @Override
    public void didDisconnect(LabPad pLabPad) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Disconnected", getClass(), "didDisconnect");
        // Cleared first, so the reloadResult below treats the activity as unconnected.
        mLabPad = null;
        runOnUiThread(() -> {
            if (mConnectProgressDialog != null && mConnectProgressDialog.isShowing()) {
                mConnectProgressDialog.dismiss();
            }
            if (mObservationProgressDialog != null && mObservationProgressDialog.isShowing()) {
                mObservationProgressDialog.dismiss();
            }
            if (mMeasureProgressDialog != null && mMeasureProgressDialog.isShowing()) {
                mMeasureProgressDialog.dismiss();
            }

            mStatus.setText(null);
            mConnectionBtn.setVisibility(View.VISIBLE);
            mDisconnectionBtn.setVisibility(View.GONE);
            // The list is hidden here, but the reloadResult call after this block runs with
            // mLabPad null and makes it visible again with an empty test list.
            mResultsRecycler.setVisibility(View.GONE);
        });
        reloadResult();
    }

    @Override
    public void didReceiveDeviceStatus(LabPad pLabPad, DeviceFunctioningStatus pEvent) {
        // Routes on the two status fields. Functioning status 0 with getTsmartPresence 0 requests
        // the unsynchronised observations and opens a spinner that
        // didReceiveUnsynchronizeObservation closes. Status 1 opens the measure spinner that
        // didReceiveMeasureResult closes. Any other combination, such as status 0 with presence 1,
        // shows the busy error.
        if (pEvent.getFunctioningStatus() == 0 && pEvent.getTsmartPresence() == 0) {
            pLabPad.unsynchronizeResult();
            runOnUiThread(() -> {
                if (isActualActivity) {
                    mObservationProgressDialog = new ProgressDialog(LabpadActivity.this);
                    mObservationProgressDialog.setCancelable(false);
                    mObservationProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mObservationProgressDialog.setMessage(getString(R.string.labpad_label_observations));
                    mObservationProgressDialog.show();
                }
            });
        } else if (pEvent.getFunctioningStatus() == 1) {
            runOnUiThread(() -> {
                if (isActualActivity) {
                    mMeasureProgressDialog = new ProgressDialog(LabpadActivity.this);
                    mMeasureProgressDialog.setCancelable(false);
                    mMeasureProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mMeasureProgressDialog.setMessage(getString(R.string.labpad_label_measure_started));
                    mMeasureProgressDialog.show();
                }
            });
        } else {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_busy);
        }
    }

    @Override
    public void didReceiveMeasureResult(LabPad pLabPad, Observation pObservationEvent) {
        // A null observation only closes the spinner.
        if (pObservationEvent != null) {
            // startMeasure sends the appointment uuid as accession number, so a match means the
            // measure was ordered here and the result is merged into the record. Any other
            // observation is saved to the database, linked to its own accession number.
            if (mSampleRecord.getAppointment().getUuid().equals(pObservationEvent.getAccessionNumber())) {
                runOnUiThread(() -> {
                    updateRecord(pObservationEvent);
                    reloadResult();
                });

            } else {
                runOnUiThread(() -> {
                    createDmdiv(pObservationEvent);
                    // createDmdiv has already incremented mObservations, so the count includes
                    // this observation. getQuantityString picks the plural form for the count and
                    // also formats the count into the text.
                    mObservationsText.setText(getResources().getQuantityString(R.plurals.labpad_label_observations_recovered, mObservations, mObservations));
                    mObservationsText.setVisibility(View.VISIBLE);
                });
            }

        }
        // The spinner is closed whatever the observation was, null included.
        if (mMeasureProgressDialog != null && mMeasureProgressDialog.isShowing()) {
            mMeasureProgressDialog.dismiss();
        }
    }

    @Override
    public void didReceiveUnsynchronizeObservation(LabPad pLabPad, Collection<Observation> pObservations) {
        if (pObservations != null && !pObservations.isEmpty()) {
            for (Observation event : pObservations) {
                if (mSampleRecord.getAppointment().getUuid().equals(event.getAccessionNumber())) {
                    runOnUiThread(() -> {
                        updateRecord(event);
                        reloadResult();
                    });
                } else {
                    runOnUiThread(() -> {
                        createDmdiv(event);
                        mObservationsText.setText(getResources().getQuantityString(R.plurals.labpad_label_observations_recovered, mObservations, mObservations));
                        mObservationsText.setVisibility(View.VISIBLE);
                    });
                }
            }
        }
        // The observation spinner closes even when the collection is null or empty.
        if (mObservationProgressDialog != null && mObservationProgressDialog.isShowing()) {
            mObservationProgressDialog.dismiss();
        }
    }

    @Override
    public void didReceiveError(LabPad pLabPad, LabPadException pException) {
        // Maps each known error code to its message; any other code is only logged. The device is
        // disconnected in every case, including a null exception.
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
    public void didReceiveMeasureStatus(LabPad pLabPad, MeasureStatus pEvent) {

    }


    /**
     * Sends one measure order for the given LOINC. The appointment is identified by its uuid as
     * accession number, which is the key didReceiveMeasureResult matches on, the sampler as
     * operator, and the patient with the external id when set, otherwise mDateSample. mLabPad is
     * used directly, so a device must be connected, and the spinner opened here is closed by
     * didReceiveMeasureResult.
     */
    private void startMeasure(String pLoinc) {
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        PatientBeans patient = appointment.getPatient();
        SamplerBeans sampler = mEnvironment.getSampler();
        ObservationInformation information = new ObservationInformation();
        information.setLoinc(pLoinc);

        information.setAccessionNumber(appointment.getUuid());
        information.setOperatorCode(sampler.getExternalId());
        information.setOperatorLastName(sampler.getName());
        information.setOperatorFirstName(sampler.getFirstName());
        if (patient.getExternalPk() == null) {
            information.setPatientId(mDateSample);
        } else {
            information.setPatientId(patient.getExternalPk());
        }
        information.setPatientLastName(patient.getName());
        information.setPatientFirstName(patient.getFirstName());
        information.setPatientBirthDate(patient.getBirthday());
        // Only 'M' and 'F' are sent as they are; anything else, or no sex, becomes 'U'.
        char patientSex = patient.getSex() != null && !patient.getSex().isEmpty() ? patient.getSex().charAt(0) : 'U';
        // The check is case-sensitive: a sex of "Male" gives 'M', but "male" gives 'm' and is sent
        // as 'U'.
        if (patientSex == 'M' || patientSex == 'F') {
            information.setPatientSex(patientSex);
        } else {
            information.setPatientSex('U');
        }
        mLabPad.startMesure(information);
        runOnUiThread(() -> {
            if (isActualActivity) {
                mMeasureProgressDialog = new ProgressDialog(LabpadActivity.this);
                mMeasureProgressDialog.setCancelable(false);
                mMeasureProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mMeasureProgressDialog.setMessage(getString(R.string.labpad_label_measure_started));
                mMeasureProgressDialog.show();
            }
        });
    }

    /**
     * Merges an observation for this appointment into the record. An existing LabPad result with
     * the same primary LOINC is overwritten in place, so measuring a test twice keeps only the
     * latest values; otherwise a new result is appended. The analysis found from the analysisId
     * set by fillDmdiv is then added to the appointment if it is not already there.
     */
    private DmdivResultBeans updateRecord(Observation pObservationEvent) {
        DmdivResultBeans dmdivResult = getResult(pObservationEvent.getPrimaryLOINC());
        if (dmdivResult == null) {
            dmdivResult = new DmdivResultBeans();
            mSampleRecord.getAppointment().getDmdivResultList().add(dmdivResult);
        }
        fillDmdiv(dmdivResult, pObservationEvent);
        BiologyAnalysisBeans biologyAnalysis = new BiologyAnalysisDaoImpl(this).findByServerPK(mEnvironment, dmdivResult.getAnalysisId().toString());
        addAnalysis(biologyAnalysis);
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Dmdiv added " + dmdivResult.getResultValue1(), getClass(), "setRecord");
        return dmdivResult;
    }

    /**
     * Builds a result for an observation of another appointment and stores it through the DAO with
     * sync false; it is not added to mSampleRecord. The write is posted to the UI thread, while
     * the counter is incremented at once.
     */
    private DmdivResultBeans createDmdiv(Observation pObservationEvent) {
        DmdivResultBeans result = new DmdivResultBeans();
        fillDmdiv(result, pObservationEvent);
        result.setSync(false);
        runOnUiThread(() -> {
            new DmdivResultDaoImpl(this).create(mEnvironment, result);
            Logger.log(LogLevel.DEBUG, this, mEnvironment, "Dmdiv added " + result.getResultValue1(), getClass(), "didReceiveEvent");
        });
        mObservations++;
        return result;
    }

    /**
     * Copies an observation into a result bean: codes, date, values, batch, serial, the accession
     * number as appointment link, and the analysisId. The analysisId is the server id of the
     * catalogue entry that matches the primary LOINC, laboratory and tube form, and updateRecord
     * resolves it back with findByServerPK.
     */
    private void fillDmdiv(DmdivResultBeans dmdivResult, Observation pObservationEvent) {
        dmdivResult.setDmdivId(CatalogDao.DMDIV_LABPAD);
        dmdivResult.setDmdivAnalysisCode(pObservationEvent.getPrimaryLOINC());
        dmdivResult.setDmdivAnalysisSecondaryCode(pObservationEvent.getSecondaryLOINC());
        dmdivResult.setResultDate(pObservationEvent.getMeasureDate());

        // This LOINC is stored as a coded result with result type 10. Measure value 0 maps to the
        // negative constant, 1 to the positive constant, and any other value, such as 0.5, to
        // COVID_RESULT_INDEFINIED. Every other LOINC keeps both numeric values with result type 7.
        if (pObservationEvent.getPrimaryLOINC().equals("94558-4")) {

            if (pObservationEvent.getMeasureValue1() == 0.00F) {
                dmdivResult.setResultValue1(String.valueOf(CatalogDao.COVID_RESULT_NEGATIVE));
            } else if (pObservationEvent.getMeasureValue1() == 1.00F) {
                dmdivResult.setResultValue1(String.valueOf(CatalogDao.COVID_RESULT_POSITIVE));
            } else {
                dmdivResult.setResultValue1(String.valueOf(CatalogDao.COVID_RESULT_INDEFINIED));
            }
            dmdivResult.setResultType1(10);
        } else {
            // Values are rounded to one decimal and printed with at least one fraction digit:
            // 12.34 gives Math.round(123.4) = 123, then "12.3", and 5.0 gives "5.0". Halves round
            // up, so 2.25 becomes "2.3". The format follows the default locale, so the separator
            // may be a comma and grouping may appear, as in "1,234.5".
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMinimumFractionDigits(1);

            dmdivResult.setResultValue1(decimalFormat.format(Math.round((pObservationEvent.getMeasureValue1() * 10)) / 10f));
            dmdivResult.setResultValue2(decimalFormat.format(Math.round((pObservationEvent.getMeasureValue2() * 10)) / 10f));
            dmdivResult.setResultType1(7);
        }
        dmdivResult.setBatchNumber(String.valueOf(pObservationEvent.getBatchNumber()));
        dmdivResult.setSerialNumber(pObservationEvent.getLabPadSerialNumber());
        // The software version is read from mLabPad, so it is set only while a LabPad is connected.
        LabPad labPad = mLabPad;
        if (labPad != null) {
            dmdivResult.setVersion(labPad.getSoftwareVersionNumber());
        }
        dmdivResult.setAppointmentOid(pObservationEvent.getAccessionNumber());

        Long sampleType = mEnvironment.getSampler().getPhoneSamplePK();
        Long tubeType = (CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(sampleType)
                ? CatalogDao.TUBE_FORM_GREINER
                : CatalogDao.TUBE_FORM_STANDARD);
        BiologyAnalysisBeans biologyAnalysis = new BiologyAnalysisDaoImpl(this).findByLoinc(mEnvironment, pObservationEvent.getPrimaryLOINC(), mEnvironment.getLaboratoryPerformerPK(), tubeType);
        dmdivResult.setAnalysisId(biologyAnalysis.getServerId());

    }

    /**
     * Adds the analysis to the appointment unless an entry already holds an equal analysis bean,
     * so repeated results for one test add it once. The new entry links back to the appointment
     * and takes the analysis's server PK.
     */
    private void addAnalysis(BiologyAnalysisBeans pBiologyAnalysis) {
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        Collection<AnalysisBeans> analysisList = appointment.getAnalysisList();
        for (AnalysisBeans analysis : analysisList) {
            if (pBiologyAnalysis.equals(analysis.getAnalysis())) {
                return;
            }
        }
        AnalysisBeans analysis = new AnalysisBeans();
        analysis.setAnalysis(pBiologyAnalysis);
        analysis.setAnalysisPK(pBiologyAnalysis.getServerPK());
        analysis.setAppointment(appointment);

        analysisList.add(analysis);
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Analysis added " + analysis.getAnalysis().getCode(), getClass(), "add");
    }

    @Override
    public void log(LabPad labPad, String log) {
        // Forwards the device library's log lines to the app logger at DEBUG level.
        Logger.log(LogLevel.DEBUG, this, mEnvironment, log, getClass(), "log");
    }

    //region -- LabpadManagerCallBack --
    @Override
    public void onScanResult(LabPadManager pManager, List<LabPad> pLabPads) {
        // Handles a scan batch only while no device is held, the batch is non-empty and the
        // manager still scans, and it stops the scan before choosing. A remembered name selects
        // the first device whose name contains it, a single result is taken directly, and several
        // results open a picker.
        Logger.log(LogLevel.INFO, this, mEnvironment, "Labpad detecté " + pLabPads.toString(), getClass(), "onScanResult");
        if (mLabPad != null) {
            Logger.log(LogLevel.WARNING, this, mEnvironment, mLabPad.getName() + " est déjà connecté", getClass(), "onScanResult");
        } else if (!pLabPads.isEmpty() && pManager.isScanning()) {
            pManager.stopScan();
            for (LabPad labpad : pLabPads) {
                Logger.log(LogLevel.INFO, this, mEnvironment, "result = " + labpad.getName(), getClass(), "onScanResult");
            }
            // Containment is used, so a remembered "LabPad-01" also matches "LabPad-012". If no
            // device matches, nothing connects and the connecting spinner stays open until it is
            // cancelled.
            if (mLabPadName != null) {
                for (LabPad labPad : pLabPads) {
                    if (labPad.getName().contains(mLabPadName)) {
                        mLabPad = labPad;
                        mLabPad.setCallback(this);
                        mLabPad.setLog(this);
                        mLabPad.connect(this);
                        break;
                    }
                }
            } else if (pLabPads.size() == 1) {
                mLabPad = pLabPads.get(0);
                mLabPad.setCallback(this);
                mLabPad.setLog(this);
                mLabPad.connect(this);
            } else {
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
                for (LabPad labPad : pLabPads) {
                    adapter.add(labPad.getName());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.labpad_label_devices_alert);
                builder.setCancelable(false);
                // mLabPad is checked again because the picker is answered later; a device
                // connected meanwhile is kept and the choice is ignored. which is the row index,
                // and it matches pLabPads because the adapter was filled in the same order.
                builder.setAdapter(adapter, (dialog, which) -> {
                    if (mLabPad == null) {
                        mLabPad = pLabPads.get(which);
                        mLabPad.setCallback(LabpadActivity.this);
                        mLabPad.setLog(LabpadActivity.this);
                        mLabPad.connect(LabpadActivity.this);
                    }
                    dialog.dismiss();
                });
                builder.show();
            }
        }
    }

    @Override
    public void onScanFailed(int pErrorCode) {
        // Only logs the code; the connecting spinner is not closed here.
        Logger.log(LogLevel.WARNING, this, mEnvironment, "errorCode = " + pErrorCode, getClass(), "onScanFailed");
    }
    //endregion


    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord) {
        // Builds the launch intent. The record travels as a Serializable extra under EXTRA_RECORD,
        // which onCreate reads back.
        Intent intent = new Intent(pContext, LabpadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, pSampleRecord);
        intent.putExtras(bundle);
        return intent;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_labpad, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up button follows the same path as back, including the missing-tests prompt.
            case android.R.id.home:
                onBackPressed();
                return (true);

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Collects the offered tests that have no LabPad result in the record, looked up by LOINC
        // through getResult. If any are missing, the user must confirm leaving, with the labels
        // joined as in "A, B"; No keeps the activity open.
        List<String> missingTests = new ArrayList<>();
        if (mResultsAdapter != null) {
            for (BiologyAnalysisBeans test : mResultsAdapter.getAvailableTests()) {
                if (getResult(test.getLoincCode()) == null) {
                    missingTests.add(test.getLabel());
                }
            }
        }
        if (!missingTests.isEmpty()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LabpadActivity.this);
            alertBuilder.setTitle(R.string.labpad_label_back_alert_title)
                    .setMessage(getResources().getString(R.string.labpad_label_back_alert_message, TextUtils.join(", ", missingTests)))
                    .setPositiveButton(R.string._yes, (dialog, which) -> returnAppointment())
                    .setNegativeButton(R.string._no, null);
            alertBuilder.show();
        } else {
            returnAppointment();
        }
    }

    private void returnAppointment() {
        // Cleared first, so dialogs posted by late device callbacks are not shown over the
        // finishing activity. The record, with all in-memory changes, goes back as RESULT_OK under
        // EXTRA_RECORD.
        isActualActivity = false;
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, mSampleRecord);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private DmdivResultBeans getResult(String pLoinc) {
        // Returns the first LabPad result whose analysis code equals the LOINC, or null. Results
        // from other dmdiv sources with the same code are skipped.
        Collection<DmdivResultBeans> dmdivResultList = mSampleRecord.getAppointment().getDmdivResultList();
        DmdivResultBeans result = null;
        for (DmdivResultBeans dmdiv : dmdivResultList) {
            if (dmdiv.getDmdivId().equals(CatalogDao.DMDIV_LABPAD) && dmdiv.getDmdivAnalysisCode().equals(pLoinc)) {
                result = dmdiv;
                break;
            }
        }
        return result;
    }

    private void alertDialog(int pTitle, int pContent) {
        // Can be called from device callbacks: the dialog is built on the UI thread, and nothing
        // is shown once isActualActivity is false.
        runOnUiThread(() -> {

            if (isActualActivity) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LabpadActivity.this);
                alertBuilder.setTitle(pTitle)
                        .setMessage(pContent)
                        .setNeutralButton(getResources().getString(android.R.string.ok), null);
                alertBuilder.show();
            }
        });

    }

    private boolean requestPermission(String[] p_permissions) {
        // Returns true only when every listed permission is already granted. Otherwise it requests
        // only the missing ones and returns false, and onRequestPermissionsResult then starts the
        // scan itself.
        List<String> permissions = new ArrayList<>();
        for (String permission : p_permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(LabpadActivity.this, permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {

        if (pRequestCode == REQUEST_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            // The first result and the precise location result are checked before the scan starts.
            boolean fineDenied = false;
            for (int i = 0; i < pGrantResults.length && i < pPermissions.length; i++) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(pPermissions[i]) && pGrantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    fineDenied = true;
                }
            }
            // The arrays hold only the permissions that were requested. If coarse and fine
            // location were missing and only coarse is granted, fine counts as denied and the
            // error shows. If only the Bluetooth admin permission was missing and it is granted,
            // the scan starts.
            if (!fineDenied && pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startManager();
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(getResources().getString(R.string.labpad_title_error))
                        .setMessage(getResources().getString(R.string.labpad_error_permission))
                        .setNeutralButton(android.R.string.ok, null);
                alertBuilder.show();
            }

        }
    }

    private boolean requestBluetoothEnable() {
        // Returns true only when an adapter exists and is on. When it is off, the system enable
        // request is launched and the connect button is shown, so after enabling Bluetooth the
        // user starts the connection by pressing it.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            alertDialog(R.string.labpad_title_error, R.string.labpad_error_bluetooth_not_supported);
            return false;
        }
        if (!adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
            mConnectionBtn.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the in-memory record, results included, so a recreated activity restores it in
        // onCreate instead of the launch extras.
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Bridges adapter row presses to device actions. Positions index the sorted test list that
     * reloadResult gave the adapter.
     */
    private final LabpadResultAdapter.LabPadResultSelectedListerner mSelectedListener = new LabpadResultAdapter.LabPadResultSelectedListerner() {

        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pView, int pPosition) {

        }

        @Override
        public void onSelectedMeasureItem(Context pContext, Environment pEnvironment, View pView, int pPosition) {

            // Starts a measure for the row's LOINC; the device must be connected.
            BiologyAnalysisBeans analysisBeans = mResultsAdapter.getItem(pPosition);
            startMeasure(analysisBeans.getLoincCode());

        }

        @Override
        public void onSelectedTrashItem(Context pContext, Environment pEnvironment, View pView, int pPosition) {
            // After confirmation, removes the LabPad result for this test and the matching
            // analyses from the record, then rebuilds the list.
            final BiologyAnalysisBeans analysisBeans = mResultsAdapter.getItem(pPosition);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LabpadActivity.this);
            alertBuilder.setMessage(getString(R.string.labpad_label_delete_result, analysisBeans.getLabel()))
                    .setPositiveButton(R.string._yes, (dialog, which) -> {
                        DmdivResultBeans dmdiv = getResult(analysisBeans.getLoincCode());
                        mSampleRecord.getAppointment().getDmdivResultList().remove(dmdiv);
                        Iterator<AnalysisBeans> it = mSampleRecord.getAppointment().getAnalysisList().iterator();
                        while (it.hasNext()) {
                            AnalysisBeans analysis = it.next();
                            // The analysis of the deleted test is removed unless its rdvAssignId
                            // is YES; the other analyses of the appointment stay. The Iterator is
                            // used so removal during the loop does not throw
                            // ConcurrentModificationException.
                            if(!CatalogDao.YES.equals(analysis.getRdvAssignId()) && analysisBeans.equals(analysis.getAnalysis())){
                                mSampleRecord.removeAnalysisAnswered(analysisBeans);
                                it.remove();
                                Logger.log(LogLevel.DEBUG, LabpadActivity.this, mEnvironment, "Analysis deleted " + analysis.getAnalysis().getCode(), getClass(),
                                        "remove");
                            }

                        }
                        // With a device connected, a test that was offered only because of its
                        // deleted result drops out unless the device also reports it.
                        reloadResult();
                    })
                    .setNegativeButton(R.string._no, null);
            alertBuilder.show();
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pView, int pPosition) {
            return false;
        }
    };
}
