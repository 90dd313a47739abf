/*
 * Drives the LabPad reader screens and the CoaguChek screen end to end, against a LabPadDevice
 * object installed as a Bluetooth device and against the LabServer stub. Before each test,
 * installDevice grants the permissions, turns on Bluetooth LE and installs a fresh mDevice. Each
 * test then reconfigures the device (fleet, offered tests, measuring flags, stored observations)
 * to steer what the app sees. Tests reach the screens through the login and appointment helpers,
 * act on views, then wait on dialogs, views or log tags until the answers arrive. The alert, busy
 * and loaded helpers read the dialog history Robolectric keeps, counting only dialogs shown after
 * a remembered index. Results are checked in the record each screen returns, in the device's
 * fields, in the server's beans and in the local database.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeResult;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.stub.labpad.LabPadBluetooth;
import fr.raldario.stub.labpad.LabPadDevice;
import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.AppTestCase;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.LoginActivity;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.activities.dmdiv.CoagucheckActivity;
import fr.raldario.thuit.activities.dmdiv.LabpadActivity;
import fr.raldario.thuit.activities.dmdiv.LabpadInitActivity;
import fr.raldario.thuit.activities.dmdiv.LabpadSyncActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The LabPad test reader and the CoaguChek meter, against the device and server stand-ins. */
public class DevicesJobsTest extends AppTestCase {

    /** The serial of the seeded device (stubs/server/seed.json). */
    private static final String SERIAL = "3760097000001";
    /**
     * The LOINC code the device offers as its test, given to observations and expected on the
     * analyses and results the screens produce.
     */
    private static final String INR = "46418-0";

    /**
     * JUnit builds a test object per method, so each test starts from a fresh device whose fields
     * it can set before or after installation.
     */
    private final LabPadDevice mDevice = new LabPadDevice();
    /**
     * The shadowed Bluetooth device whose GATT connections the set-up test inspects.
     */
    private BluetoothDevice mBluetooth;

    @Before
    public void installDevice() {
        // The permissions, the LE feature and an enabled adapter are set before the device is
        // installed, so the screens find Bluetooth available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The serial and offered tests are set before install; later tests change other fields
        // such as fleet after install, and the screens see those changes.
        mDevice.serialNumber = SERIAL;
        mDevice.tests = new String[]{INR};
        mBluetooth = LabPadBluetooth.install(mDevice);
    }

    @Test
    public void adminLocksTheLabPadToTheLaboratoryThenUnlocksIt() throws Exception {
        final LabpadInitActivity init = adminLogin();
        // A scanned barcode ending in the serial is fed straight to the screen, and the test waits
        // until the serial text view shows SERIAL.
        init.barcodeResult(new BarcodeResult(new Result("(01)03760097080008(21)" + SERIAL, null, null, BarcodeFormat.CODE_128), null));
        waitFor(() -> SERIAL.contentEquals(((TextView) init.findViewById(R.id.labpad_init_text_view_serial_number)).getText()));
        connect(init);
        // Init then OK: the OK button showing marks the end of the lock.
        press(init, R.id.labpad_init_button_init, R.id.labpad_init_button_ok);

        // Locking wrote the laboratory as the device's fleet and the logo file's bytes to the
        // device. The server records the device's software version but no dateO yet.
        assertEquals(LabServer.laboratory(), mDevice.fleet);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/logo.png")), mDevice.logo);
        assertEquals("01.02-00", server("device?type=-70128&serialNumber=" + SERIAL).path("version").asText());
        assertFalse(server("device?type=-70128&serialNumber=" + SERIAL).hasNonNull("dateO"));

        // OK goes back to the serial; a device the server knows can be unlocked.
        init.findViewById(R.id.labpad_init_button_ok).performClick();
        type(init, SERIAL);
        connect(init);
        // Unlocking sets the device fleet to the value checked next and gives the server's device
        // bean a dateO.
        press(init, R.id.labpad_init_button_unlock, R.id.labpad_init_button_ok);
        assertEquals("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", mDevice.fleet);
        assertTrue(server("device?type=-70128&serialNumber=" + SERIAL).hasNonNull("dateO"));

        // The action bar's disconnect item asks, then leaves the set-up.
        final Menu bar = ((Toolbar) init.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // The menu is read from the support action bar's toolbar, and the handler must report the
        // item as consumed.
        assertTrue(init.onOptionsItemSelected(bar.findItem(R.id.action_disconnect)));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(init::isFinishing);
        // The last GATT link opened stays connected while the screen finishes and is closed only
        // once onDestroy runs.
        final List<BluetoothGatt> links = shadowOf(mBluetooth).getBluetoothGatts();
        assertTrue(shadowOf(links.get(links.size() - 1)).isConnected());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(init);
        assertFalse(shadowOf(links.get(links.size() - 1)).isConnected());
    }

    @Test
    public void aWrongSerialAForeignFleetOrABadVersionIsRefused() {
        final LabpadInitActivity init = adminLogin();
        // Replacing the first digit makes an unknown serial: 3760097000001 becomes 1760097000001,
        // which yields the serial error.
        type(init, "1" + SERIAL.substring(1));
        assertEquals(init.getString(R.string.labpad_error_serial_number), connect(init));

        type(init, SERIAL);
        // Each case changes one device field while the serial stays valid, and connect returns the
        // alert's message for comparison.
        mDevice.fleet = "AUTRELABO";
        assertEquals(init.getString(R.string.labpad_error_fleet), connect(init));

        // With the fleet cleared, the fleet error no longer shows, and the old software version
        // brings the version error.
        mDevice.fleet = null;
        mDevice.softwareVersion = "00.09-00";
        assertEquals(init.getString(R.string.labpad_error_version), connect(init));
    }

    @Test
    public void aMeasureDuringAVisitIsKeptInTheRecord() {
        final LabpadActivity labpad = labpadOfVisit300();
        final RecyclerView tests = labpad.findViewById(R.id.labpad_results);
        // The device offers only the INR test, so the list shows one row.
        assertEquals(1, tests.getAdapter().getItemCount());

        // The manual cycle keeps the measure running until completeCycle, so the test can see the
        // device measuring and the spinner up before ending it.
        mDevice.manualCycle = true;
        measure(tests);
        waitFor(() -> mDevice.measuring && busy());
        mDevice.completeCycle();
        waitFor(() -> !busy());
        // Back returns the visit's record in the result intent under EXTRA_RECORD.
        labpad.onBackPressed();

        final SampleRecord record = (SampleRecord) shadowOf(labpad).getResultIntent().getSerializableExtra(LabpadActivity.EXTRA_RECORD);
        final DmdivResultBeans result = record.getAppointment().getDmdivResultList().iterator().next();
        assertEquals(INR, result.getDmdivAnalysisCode());
        assertEquals("2.5", result.getResultValue1());
        // The visit's UUID is sent to the device as the observation's accession number and also
        // set as the result's appointment oid, tying the result to the visit.
        assertEquals(record.getAppointment().getUuid(), mDevice.observations.get(0).accessionNumber);
        assertEquals(record.getAppointment().getUuid(), result.getAppointmentOid());
        assertTrue(record.getAppointment().getAnalysisList().stream().anyMatch(a -> INR.equals(a.getAnalysis().getLoincCode())));
    }

    @Test
    public void deletingAMeasureRemovesItsAnalysisAndKeepsTheVisitsOthers() {
        // The visit holds the analysis of the INR test; the device offers a second test too.
        mDevice.tests = new String[]{INR, "94558-4"};
        final LabpadActivity labpad = labpadOfVisit300();
        final RecyclerView tests = labpad.findViewById(R.id.labpad_results);
        mDevice.manualCycle = true;
        // Row 1 is the second test; measuring it adds its analysis and result to the visit.
        row(tests, 1).findViewById(R.id.labpad_result_measure).performClick();
        waitFor(() -> mDevice.measuring && busy());
        mDevice.completeCycle();
        waitFor(() -> !busy());

        // The trash button asks first; confirming deletes the measure.
        row(tests, 1).findViewById(R.id.labpad_result_trash).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Leaving asks first, the INR test having no result.
        labpad.onBackPressed();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(labpad::isFinishing);

        final SampleRecord record = (SampleRecord) shadowOf(labpad).getResultIntent().getSerializableExtra(LabpadActivity.EXTRA_RECORD);
        // No result remains and the analysis list holds only the INR analysis, so the second
        // test's analysis went with its measure.
        assertTrue(record.getAppointment().getDmdivResultList().isEmpty());
        assertEquals(1, record.getAppointment().getAnalysisList().size());
        assertEquals(INR, record.getAppointment().getAnalysisList().iterator().next().getAnalysis().getLoincCode());
    }

    @Test
    public void aMeasureTheDeviceIsNotReadyForOrThatGivesNoObservationIsTold() {
        final LabpadActivity labpad = labpadOfVisit300();
        final RecyclerView tests = labpad.findViewById(R.id.labpad_results);

        // A device already measuring makes a new measure fail with the not-ready alert; counting
        // the dialogs first makes alert read only the new one.
        mDevice.measuring = true;
        final int alerts = ShadowDialog.getShownDialogs().size();
        measure(tests);
        waitFor(() -> alert(alerts) != null);
        assertEquals(labpad.getString(R.string.labpad_error_not_ready), alert(alerts));

        mDevice.measuring = false;
        mDevice.noSample = true;
        final int later = ShadowDialog.getShownDialogs().size();
        // Reconnecting with noSample set reloads the screen. Waiting for loaded from the new count
        // makes sure the two spinners of this reload are counted, not the earlier ones.
        labpad.findViewById(R.id.labpad_connection).performClick();
        waitFor(() -> loaded(labpad, later));
        measure(tests);
        waitFor(() -> alert(later) != null);
        assertEquals(labpad.getString(R.string.labpad_error_no_observation), alert(later));
    }

    @Test
    public void unsentObservationsAreCountedStoredAndSent() throws Exception {
        // The device belongs to this laboratory and holds two stored observations with accession
        // numbers of their own.
        mDevice.fleet = LabServer.laboratory();
        mDevice.observations.add(observation("AUTRE-1"));
        mDevice.observations.add(observation("AUTRE-2"));
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_apps_sync_labpad);
        final LabpadSyncActivity sync = next(main, LabpadSyncActivity.class);
        final TextView count = sync.findViewById(R.id.labpad_sync_text_view_not_sync);
        // The label is compared with the plural string built for 2 from the same resource, so the
        // check follows the screen's wording.
        waitFor(() -> count.getText().toString().equals(unsent(sync, 2)));

        sync.findViewById(R.id.labpad_sync_button_synchronize).performClick();
        // After the sync, the label must read the zero form and no spinner may show.
        waitFor(() -> count.getText().toString().equals(unsent(sync, 0)) && !busy());

        // The results are read straight from the database: both were stored, marked synced, given
        // a server key and tagged as LabPad results.
        final List<DmdivResultBeans> saved = DatabaseHelper.getInstance(sync, ((ThuitApplication) sync.getApplication()).getEnvironment())
                .getDao(DmdivResultBeans.class).queryForAll();
        assertEquals(2, saved.size());
        for (final DmdivResultBeans result : saved) {
            assertTrue(result.isSync());
            assertNotNull("sent to the server", result.getServerPK());
            assertEquals(CatalogDao.DMDIV_LABPAD, result.getDmdivId());
        }
    }

    @Test
    public void coagucheckShowsThePatientCodeThenReadsTheInr() throws Exception {
        final CoagucheckActivity coagucheck = open(openAppointment("300"), R.id.appointment_coagucheck, CoagucheckActivity.class);
        // The screen's barcode image is decoded back from its pixels with ZXing to check its
        // format and the patient code it encodes.
        final Bitmap code = ((BitmapDrawable) ((ImageView) coagucheck.findViewById(R.id.codeBarreImage)).getDrawable()).getBitmap();
        final int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        final Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))));
        assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
        assertEquals("IPE200", read.getText());

        coagucheck.findViewById(R.id.nextButton).performClick();
        assertEquals(View.VISIBLE, coagucheck.findViewById(R.id.coagu_scanner).getVisibility());
        // The meter's text is parsed by field: SN gives the serial UP12345678, INR 2,5 becomes 2.5
        // with a decimal point, and DT is read with the pattern yyyyMMddHHmm, as the date
        // assertion below shows.
        coagucheck.barcodeResult(new BarcodeResult(new Result("SN:UP12345678;DT:202401151030;INR:2,5", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals("2.5 INR", ((TextView) coagucheck.findViewById(R.id.inrTextField)).getText().toString());
        // Home closes the screen and returns the record with the CoaguChek result.
        shadowOf(coagucheck).clickMenuItem(android.R.id.home);

        final SampleRecord record = (SampleRecord) shadowOf(coagucheck).getResultIntent().getSerializableExtra(CoagucheckActivity.EXTRA_RECORD);
        final DmdivResultBeans inr = record.getAppointment().getDmdivResultList().iterator().next();
        assertEquals(CatalogDao.DMDIV_COAGUCHECK, inr.getDmdivId());
        assertEquals("2.5", inr.getResultValue1());
        assertEquals("UP12345678", inr.getSerialNumber());
        assertEquals(new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT).parse("202401151030"), inr.getResultDate());
    }

    @Test
    public void theLibrarysTestScreenDrivesTheDevice() throws Exception {
        // The library's own test activity must be declared in the manifest; the package manager
        // checks this before the activity is launched with the intent its newInstance builds.
        final ComponentName screen = new ComponentName(RuntimeEnvironment.getApplication(), fr.raldario.labpad.activities.LabpadActivity.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(screen, 0));
        mDevice.observations.add(observation("AUTRE-1"));
        final fr.raldario.labpad.activities.LabpadActivity test = Robolectric.buildActivity(fr.raldario.labpad.activities.LabpadActivity.class,
                fr.raldario.labpad.activities.LabpadActivity.newInstance(RuntimeEnvironment.getApplication())).setup().get();
        final TextView status = test.findViewById(fr.raldario.labpad.R.id.status);
        // A status text starting with Connected to shows the activity has reached the device.
        waitFor(() -> status.getText().toString().startsWith("Connected to"));

        // Each button is followed by a wait for its callback tag in the log, then a check of the
        // device field it changed. Lock sets the fleet, status subscribes, observations marks the
        // stored one read, and start adds a second observation.
        click(test, R.id.labpad_test_lock, "didLock");
        assertEquals("DEMO", mDevice.fleet);
        click(test, R.id.labpad_test_status, "didReceiveDeviceStatus");
        assertTrue(mDevice.subscribed);
        click(test, R.id.labpad_test_observations, "didReceiveUnsynchronizeObservation");
        assertTrue(mDevice.observations.get(0).read);
        click(test, R.id.labpad_test_start, "didReceiveMeasureResult");
        assertEquals(2, mDevice.observations.size());
        click(test, R.id.labpad_test_measure_status, "didReceiveMeasureStatus");
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in as the administrator, who is sent to the LabPad set-up. */
    private LabpadInitActivity adminLogin() {
        // The admin account is sent to the LabPad set-up instead of the appointments list; the
        // test waits until an activity has been started before taking it.
        final LoginActivity login = startApp();
        ((EditText) login.findViewById(R.id.login_login)).setText("admin");
        ((EditText) login.findViewById(R.id.login_password)).setText("admin1");
        ((EditText) login.findViewById(R.id.login_labo)).setText(LabServer.laboratory());
        login.findViewById(R.id.login_connect).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, LabpadInitActivity.class);
    }

    /** Types the serial in the search bar and waits for the server's answer. */
    private void type(final LabpadInitActivity pInit, final String pSerial) {
        final EditText search = pInit.findViewById(R.id.labpad_scanner_searchbar);
        search.setText(pSerial);
        // The IME search action triggers the lookup. The wait requires both the serial shown and
        // the connection button visible, the sign that the server answered.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> pSerial.equals(((TextView) pInit.findViewById(R.id.labpad_init_text_view_serial_number)).getText().toString())
                && pInit.findViewById(R.id.labpad_init_button_connection).getVisibility() == View.VISIBLE);
    }

    /** Presses connect and waits for the device to be ready, or for an alert, whose message it returns. */
    private String connect(final LabpadInitActivity pInit) {
        // Dialogs shown so far are counted so that only alerts raised by this connection are read;
        // when the status fills without an alert, null is returned.
        final int alerts = ShadowDialog.getShownDialogs().size();
        pInit.findViewById(R.id.labpad_init_button_connection).performClick();
        final TextView status = pInit.findViewById(R.id.labpad_init_text_view_status_connection);
        waitFor(() -> status.length() > 0 || alert(alerts) != null);
        return alert(alerts);
    }

    /** Presses the button and waits until the other one shows. */
    private void press(final Activity pActivity, final int pButton, final int pShown) {
        pActivity.findViewById(pButton).performClick();
        waitFor(() -> pActivity.findViewById(pShown).getVisibility() == View.VISIBLE);
    }

    /** Presses the test screen's button and waits for the callback that it logs. */
    private void click(final Activity pActivity, final int pButton, final String pCallback) {
        // ShadowLog keeps every entry, so the count before the click is the baseline and one more
        // entry means the callback ran.
        final int before = ShadowLog.getLogsForTag(pCallback).size();
        pActivity.findViewById(pButton).performClick();
        waitFor(() -> ShadowLog.getLogsForTag(pCallback).size() > before);
    }

    /** Logs in as "ide1" and taps the main screen's row of that appointment. */
    private AppointmentActivity openAppointment(final String pServerPK) {
        final AppointmentsActivity main = login("ide1", "secret1");
        final RecyclerView list = main.findViewById(R.id.apps_list);
        final AppointmentsAdapter rows = (AppointmentsAdapter) list.getAdapter();
        waitFor(() -> rows.getItemCount() > 0);
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (rows.getItem(i) != null && pServerPK.equals(rows.getItem(i).getServerPK())) {
                // Measuring and laying out the list at 1080 by 20000 pixels binds the matched
                // row's view holder; without layout, findViewHolderForAdapterPosition returns
                // null.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 20000);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        return next(main, AppointmentActivity.class);
    }

    private <T extends Activity> T open(final Activity pFrom, final int pButton, final Class<T> pClass) {
        // The button must be visible first, so a hidden entry point fails here rather than later.
        assertEquals(View.VISIBLE, pFrom.findViewById(pButton).getVisibility());
        pFrom.findViewById(pButton).performClick();
        return next(pFrom, pClass);
    }

    /** Presses the measure button of the first test offered. */
    private static void measure(final RecyclerView pTests) {
        row(pTests, 0).findViewById(R.id.labpad_result_measure).performClick();
    }

    /** The row at that position, laid out. */
    private static View row(final RecyclerView pTests, final int pPosition) {
        // Laying the list out at 1080 by 1920 binds the rows that fit, so the holder at pPosition
        // exists for the first rows.
        pTests.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pTests.layout(0, 0, 1080, 1920);
        return pTests.findViewHolderForAdapterPosition(pPosition).itemView;
    }

    /** The bean that the server stand-in holds at that path. */
    private static JsonNode server(final String pPath) throws IOException {
        // Builds the laboratory's URL, adds the cxf path and authenticates as admin with HTTP
        // Basic. path on the JSON tree returns a missing node instead of null, so a reply without
        // beans makes hasNonNull false and asInt 0.
        final HttpURLConnection connection = (HttpURLConnection) new URL(
                String.format(Environment.URL, LabServer.laboratory()) + "/cxf/5.5/" + pPath).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin1".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new ObjectMapper().readTree(in).path("beans").path(0);
        }
    }

    private static LabPadDevice.Record observation(final String pAccession) {
        // An INR observation valued 3.1 with the given accession number, as stored on the device
        // before a sync.
        final LabPadDevice.Record record = new LabPadDevice.Record();
        record.loinc = INR;
        record.value = 3.1f;
        record.accessionNumber = pAccession;
        return record;
    }

    private static String unsent(final Activity pActivity, final int pCount) {
        // Uses the same plural resource as the sync screen, so the expected text matches its
        // wording for the count.
        return pActivity.getResources().getQuantityString(R.plurals.labpad_sync_label_no_sync, pCount, pCount);
    }

    /** The LabPad screen of visit 300, connected to the device of this laboratory and loaded. */
    private LabpadActivity labpadOfVisit300() {
        // The fleet is set to this laboratory first so that connecting is accepted; the dialog
        // count taken before opening is the start index for loaded.
        mDevice.fleet = LabServer.laboratory();
        final AppointmentActivity visit = openAppointment("300");
        final int from = ShadowDialog.getShownDialogs().size();
        final LabpadActivity labpad = open(visit, R.id.appointment_labpad, LabpadActivity.class);
        waitFor(() -> loaded(labpad, from));
        return labpad;
    }

    /** Whether the visit's LabPad screen is connected and has read the device's stored observations (after its two spinners since pFrom). */
    private static boolean loaded(final Activity pLabpad, final int pFrom) {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The status text must be filled and no spinner may show. At least two progress dialogs
        // must also have been shown since pFrom, so a check made before the observations were read
        // does not pass early.
        return ((TextView) pLabpad.findViewById(R.id.labpad_status)).length() > 0 && !busy()
                && dialogs.subList(pFrom, dialogs.size()).stream().filter(d -> d instanceof ProgressDialog).count() >= 2;
    }

    /** Whether a progress dialog is up. */
    private static boolean busy() {
        // True while any progress dialog in the history is still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** The message of the last alert shown after the first pFrom dialogs, if any. */
    private static String alert(final int pFrom) {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks the history from the newest dialog down to index pFrom, skipping progress dialogs
        // and those without a message view, so the newest alert's text is returned.
        for (int i = dialogs.size() - 1; i >= pFrom; i--) {
            final TextView message = dialogs.get(i).findViewById(android.R.id.message);
            if (!(dialogs.get(i) instanceof ProgressDialog) && message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }
}
