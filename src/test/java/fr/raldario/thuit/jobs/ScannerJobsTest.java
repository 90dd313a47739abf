/*
 * The tests exercise RecordScannerActivity with each kind of code it accepts. open logs in, grants
 * the camera permission, keeps the main screen in mMain and presses the QR code or barcode button.
 * scan and type then deliver a code either through the camera callback or through the search bar.
 * Each outcome is checked in one of two ways. opened expects the scanner to finish and start
 * AppointmentActivity with a SampleRecord. expect expects a new toast, with the scanner still open
 * and no activity started. LabServer.stop is used to test the offline cases. Dates inside the
 * codes are computed from the current time by day, so that age limits give the same results on any
 * run day.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import fr.raldario.core.utils.DateEditText;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.AppTestCase;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.RecordScannerActivity;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AnalysisBeans;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The record scanner: each code leads to AppointmentActivity with the right patient, and each
 * unknown, malformed, foreign or offline code shows its own message and leaves the scanner reading.
 * Seed: ide1's laboratory content is "LABODEMO", its performer's FINESS 750000001; ide2 must confirm birth dates.
 */
public class ScannerJobsTest extends AppTestCase {

    /**
     * 24 * 3600 * 1000 = 86,400,000 milliseconds. The trailing L makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * mMain is set by open and read by reopen, so within a test reopen works only after open has
     * been called.
     */
    private AppointmentsActivity mMain;

    private RecordScannerActivity open(final String pLogin, final String pPassword, final boolean pQrcode) {
        // The permission is granted before the scanner is opened, so the scanner can use the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mMain = login(pLogin, pPassword);
        return reopen(pQrcode);
    }

    /** The main screen's QR code or barcode button. */
    private RecordScannerActivity reopen(final boolean pQrcode) {
        if (pQrcode) {
            mMain.onQrcodeClick(null);
        } else {
            mMain.onBarcodeClick(null);
        }
        return next(mMain, RecordScannerActivity.class);
    }

    /** Hands a code to the scanner's barcode callback, as the camera does. */
    private static void scan(final RecordScannerActivity pScanner, final BarcodeFormat pFormat, final String pText) {
        // Only the text and the format are filled in. The raw bytes, result points and source data
        // are null, so the scanner's handling must rely on the text and the format alone.
        pScanner.barcodeResult(new BarcodeResult(new Result(pText, null, null, pFormat), null));
    }

    private static void qr(final RecordScannerActivity pScanner, final String pText) {
        scan(pScanner, BarcodeFormat.QR_CODE, pText);
    }

    /** Types a code into the search bar and presses search. */
    private static void type(final RecordScannerActivity pScanner, final String pText) {
        final EditText bar = pScanner.findViewById(R.id.patient_scanner_searchbar);
        bar.setText(pText);
        // Calls the search bar's editor action with the search action, as pressing the keyboard's
        // search key would.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The scan's message: runs the scan, then checks the message it shows. */
    private void expect(final RecordScannerActivity pScanner, final Runnable pScan, final int pMessage, final Object... pArgs) {
        // The toast count is taken before the scan runs, so an older toast cannot satisfy the
        // wait, and the latest toast is the one the scan produced.
        final int shown = ShadowToast.shownToastCount();
        pScan.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(pScanner.getString(pMessage, pArgs), ShadowToast.getTextOfLatestToast());
        assertFalse(pScanner.isFinishing());
        // peekNextStartedActivity leaves the intent in the queue, so this check does not consume
        // anything a later step needs.
        assertNull(shadowOf(pScanner).peekNextStartedActivity());
    }

    /** The record the scanner opened AppointmentActivity with. */
    private SampleRecord opened(final RecordScannerActivity pScanner) {
        // The scanner may resolve the code asynchronously, so the test waits for an activity to be
        // started before checking that the scanner finished.
        waitFor(() -> shadowOf(pScanner).peekNextStartedActivity() != null);
        assertTrue(pScanner.isFinishing());
        // next consumes the started intent and builds AppointmentActivity from it. The record is
        // then read back from its extra.
        final AppointmentActivity visit = next(pScanner, AppointmentActivity.class);
        return (SampleRecord) visit.getIntent().getSerializableExtra(AppointmentActivity.EXTRA_RECORD);
    }

    private static String day(final long pOffset) {
        // The date is formatted as yyyyMMdd in UTC. For example, day(-2 * DAY) gives the UTC
        // calendar date from 48 hours before now.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + pOffset));
    }

    @Test
    public void patientQrCodeOpensTheServersPatient() {
        final RecordScannerActivity scanner = open("ide1", "secret1", true);
        // Fields are key:value pairs separated by semicolons. The IPE IPE202 resolves to the
        // server's patient 202, whose name comes back from the server.
        qr(scanner, "SLCPAT:LBRTR:LABODEMO;IPE:IPE202;NM:SIMON;PRNM:MARIE;SX:F;DTNSS:19820220");
        final PatientBeans patient = opened(scanner).getAppointment().getPatient();
        assertEquals("202", patient.getServerPK());
        assertEquals("SIMON", patient.getName());
    }

    @Test
    public void patientQrCodeUnknownToTheServerOrOfflineUsesTheCodeOrTheDevice() {
        RecordScannerActivity scanner = open("ide1", "secret1", true);
        // With this prefix and an IPE unknown to the server, the patient is built from the code's
        // own fields. It has no server key, it is not synced, and the IPE is kept as its external
        // key.
        qr(scanner, "SPATIENT:LBRTR:LABODEMO;IPE:IPE777;NM:NOUVEAU;PRNM:Lea;SX:F;DTNSS:20010304");
        PatientBeans patient = opened(scanner).getAppointment().getPatient();
        assertNull(patient.getServerPK());
        assertEquals("NOUVEAU", patient.getName());
        assertEquals("IPE777", patient.getExternalPk());
        assertFalse(patient.isSync());

        // With the server stopped, a code with a known IPE still produces patient 201 with its
        // name, so the lookup falls back to data already stored on the device.
        LabServer.stop();
        scanner = reopen(true);
        qr(scanner, "SLCPAT:LBRTR:LABODEMO;IPE:IPE201");
        patient = opened(scanner).getAppointment().getPatient();
        assertEquals("201", patient.getServerPK());
        assertEquals("MOREAU", patient.getName());
    }

    @Test
    public void patientQrCodeAsksTheBirthDateWhenTheSamplerMustCheckIt() {
        // The second account has to confirm birth dates, so a patient code opens a confirmation
        // dialog instead of the visit.
        final RecordScannerActivity scanner = open("ide2", "secret2", true);
        qr(scanner, "SLCPAT:LBRTR:LABODEMO;IPE:IPE203");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        answerBirthDate("01/01/1940");
        // A date that does not match shows a toast and leaves the scanner open, ready for the same
        // code to be scanned again.
        assertEquals(scanner.getString(R.string.patient_scanner_error_birthdate_no_match), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());

        // Scanning the same code again asks for the birth date again, and this time the matching
        // date opens the patient.
        qr(scanner, "SLCPAT:LBRTR:LABODEMO;IPE:IPE203");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        answerBirthDate("30/07/1939");
        assertEquals("203", opened(scanner).getAppointment().getPatient().getServerPK());
    }

    /** Types the date (dd/MM/yyyy) in the birth-date dialog, in the field's own pattern, and presses OK. */
    private static void answerBirthDate(final String pDate) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final DateEditText input = find(dialog.getWindow().getDecorView(), DateEditText.class);
        // The date is written in the field's own pattern and the device locale, so the field
        // parses it the same way it would parse user input.
        final SimpleDateFormat pattern = new SimpleDateFormat(input.getDateFormatPattern(), Locale.getDefault());
        try {
            input.setText(pattern.format(new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).parse(pDate)));
        } catch (final java.text.ParseException e) {
            // A malformed date passed by a test fails that test instead of being ignored.
            throw new AssertionError(e);
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the OK click's handling run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first in child order and returns the first view of the class, or null if
     * there is none.
     */
    private static <T extends View> T find(final View pView, final Class<T> pClass) {
        if (pClass.isInstance(pView)) {
            return pClass.cast(pView);
        }
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                final T found = find(((ViewGroup) pView).getChildAt(i), pClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void infPatQrCodeOpensTheAppointmentWithTheChosenCovidTest() {
        final RecordScannerActivity scanner = open("ide1", "secret1", true);
        // The code is dated two days ago, which is inside the age limit. The scanner then asks, in
        // a list dialog, which test to use.
        qr(scanner, "SLCINFPAT:VRSN:1;DT:" + day(-2 * DAY) + ";DNNS:R301");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        final ListView tests = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The list has two entries. Clicking position 1 must add analysis 402 to the appointment.
        assertEquals(2, tests.getCount());
        assertEquals("SARS-CoV-2 antigène (TDR)", tests.getItemAtPosition(1));
        tests.performItemClick(null, 1, 1);
        final SampleRecord record = opened(scanner);
        assertEquals("301", record.getAppointment().getServerPK());
        assertEquals("201", record.getAppointment().getPatient().getServerPK());
        // The loop checks whether any analysis of the appointment has the key 402.
        boolean chosen = false;
        for (final AnalysisBeans analysis : record.getAppointment().getAnalysisList()) {
            chosen |= "402".equals(analysis.getAnalysisPK());
        }
        assertTrue(chosen);
    }

    @Test
    public void transferQrCodeOpensThePatient() {
        final RecordScannerActivity scanner = open("ide1", "secret1", true);
        qr(scanner, "SLCPATTRSCHF:VRSN:1;DNNS:IPE200");
        assertEquals("200", opened(scanner).getAppointment().getPatient().getServerPK());
    }

    @Test
    public void ipeBarcodeWithItsFinessOpensThePatient() {
        final RecordScannerActivity scanner = open("ide1", "secret1", false);
        // The barcode reads the FINESS, then #, then the IPE. An unknown FINESS gives the
        // laboratory error and the scanner stays open, so the seeded FINESS can then open patient
        // 201.
        expect(scanner, () -> scan(scanner, BarcodeFormat.CODE_128, "999999999#IPE201"), R.string.patient_scanner_error_barcode_laboratory);
        scan(scanner, BarcodeFormat.CODE_128, "750000001#IPE201");
        assertEquals("201", opened(scanner).getAppointment().getPatient().getServerPK());
    }

    @Test
    public void typedIpeIsConfirmedWithTheBirthDate() {
        final RecordScannerActivity scanner = open("ide1", "secret1", false);
        // The unknown-IPE message includes the typed IPE as its format argument. A blank entry
        // gives the format error instead.
        expect(scanner, () -> type(scanner, "IPE999"), R.string.patient_scanner_error_ipe, "IPE999");
        expect(scanner, () -> type(scanner, " "), R.string.patient_scanner_error_barcode_format);
        type(scanner, "IPE200");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected text formats the birth instant with the device's date format in UTC, so it
        // does not depend on the host's time zone.
        final java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(scanner);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(scanner.getString(R.string.patient_scanner_label_confirm_birthdate, "LEROY", "Jeanne", format.format(new Date(-682905600000L))),
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("200", opened(scanner).getAppointment().getPatient().getServerPK());
    }

    @Test
    public void eachUnknownMalformedOrForeignCodeShowsItsMessage() throws Exception {
        final RecordScannerActivity s = open("ide1", "secret1", true);
        // A prefix that the scanner does not know gives the unknown-QR-code message.
        expect(s, () -> qr(s, "HELLO:1"), R.string.patient_scanner_error_qrcode_unknow);
        // patient codes: no laboratory while it is required, another laboratory, a bad field
        expect(s, () -> qr(s, "SLCPAT:IPE:IPE201"), R.string.patient_scanner_error_qrcode_format);
        expect(s, () -> qr(s, "SLCPAT:LBRTR:AUTRELABO;IPE:IPE201"), R.string.patient_scanner_error_qrcode_laboratory);
        expect(s, () -> qr(s, "SLCPAT:LBRTR:LABODEMO;IPE:IPE201;SX:X"), R.string.patient_scanner_error_qrcode_format);
        expect(s, () -> qr(s, "SLCPAT:LBRTR:LABODEMO"), R.string.patient_scanner_error_qrcode_format);
        // appointment codes: too old, a bad date, unknown to the server
        expect(s, () -> qr(s, "SLCINFPAT:VRSN:1;DT:" + day(-40 * DAY) + ";DNNS:R301"), R.string.patient_scanner_error_qrcode_infpat_too_old);
        // A date written as dd/MM/yyyy rather than yyyyMMdd counts as a format error.
        expect(s, () -> qr(s, "SLCINFPAT:VRSN:1;DT:31/12/2024;DNNS:R301"), R.string.patient_scanner_error_qrcode_format);
        final int shown = ShadowToast.shownToastCount();
        qr(s, "SLCINFPAT:VRSN:1;DT:" + day(0) + ";DNNS:R999");
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        // An appointment code unknown to the server shows this literal text instead of a string
        // resource.
        assertEquals("Nothing found for this code", ShadowToast.getTextOfLatestToast());
        // ciphered codes: too old, not Base64, not deciphered by the laboratory's key
        expect(s, () -> qr(s, "SLCINFPATDRV:DT:" + day(-33 * DAY) + ";DNNS:QUJD"), R.string.patient_scanner_error_qrcode_infpat_too_old);
        expect(s, () -> qr(s, "SLCINFPATDRV:DT:" + day(0) + ";DNNS:not base64!"), R.string.patient_scanner_error_qrcode_format);
        final String other = Base64.getEncoder().encodeToString(cipher("{\"exm\":[\"94531-1\"]}"));
        // The value is valid Base64 but was not ciphered with the laboratory's key, so it is
        // rejected with the same format error as data that is not Base64.
        expect(s, () -> qr(s, "SLCINFPATDRV:DT:" + day(0) + ";DNNS:" + other), R.string.patient_scanner_error_qrcode_format);
        // transfer codes: no data, unknown patient
        expect(s, () -> qr(s, "SLCPATTRSCHF:VRSN:1"), R.string.patient_scanner_error_qrcode_format);
        final int shown2 = ShadowToast.shownToastCount();
        qr(s, "SLCPATTRSCHF:VRSN:1;DNNS:NOBODY");
        waitFor(() -> ShadowToast.shownToastCount() > shown2);
        assertEquals("Nothing found for this code", ShadowToast.getTextOfLatestToast());
    }

    /** Another laboratory's ciphered code: AES-256 with a key that is not the one the app passes. */
    private static byte[] cipher(final String pJson) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A 32-byte key selects AES-256. The 16-byte IV matches the AES block size that CBC
        // requires.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(pJson.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void offlineCodesShowTheNetworkMessage() {
        final RecordScannerActivity s = open("ide1", "secret1", true);
        // With the server stopped, appointment codes and transfer codes each show their own
        // network message. A typed IPE is still checked on the device: an unknown one gives the
        // IPE error, and patient 201 is confirmed and opened.
        LabServer.stop();
        expect(s, () -> qr(s, "SLCINFPAT:VRSN:1;DT:" + day(0) + ";DNNS:R301"), R.string.patient_scanner_error_qrcode_infpat_nonetwork);
        expect(s, () -> qr(s, "SLCPATTRSCHF:VRSN:1;DNNS:IPE200"), R.string.patient_scanner_error_qrcode_pattrschf_nonetwork);
        expect(s, () -> type(s, "IPE999"), R.string.patient_scanner_error_ipe, "IPE999");
        type(s, "IPE201");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("201", opened(s).getAppointment().getPatient().getServerPK());
    }
}
