package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.AppTestCase;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.BarcodeScannerActivity;
import fr.raldario.thuit.activities.ClinicActivity;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.environment.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The visit jobs' common steps: from the main screen to an appointment and its screens, scans, the server's copy. */
public abstract class VisitTestCase extends AppTestCase {

    /** The main screen, after logging in as "ide1". */
    protected AppointmentsActivity main() {
        return login("ide1", "secret1");
    }

    /** Taps the main screen's row of that appointment. */
    protected AppointmentActivity openAppointment(final AppointmentsActivity pMain, final String pServerPK) {
        final RecyclerView list = pMain.findViewById(R.id.apps_list);
        final AppointmentsAdapter rows = (AppointmentsAdapter) list.getAdapter();
        waitFor(() -> position(rows, pServerPK) >= 0);
        click(list, position(rows, pServerPK));
        return next(pMain, AppointmentActivity.class);
    }

    private static int position(final AppointmentsAdapter pRows, final String pServerPK) {
        for (int i = 0; i < pRows.getItemCount(); i++) {
            if (pRows.getItem(i) != null && pServerPK.equals(pRows.getItem(i).getServerPK())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the list's row at that position. */
    static void click(final RecyclerView pList, final int pPosition) {
        row(pList, pPosition).performClick();
    }

    /** The list's row at that position, once the list is laid out. */
    static View row(final RecyclerView pList, final int pPosition) {
        pList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        pList.layout(0, 0, 1080, 20000);
        final RecyclerView.ViewHolder row = pList.findViewHolderForAdapterPosition(pPosition);
        assertNotNull("no row " + pPosition, row);
        return row.itemView;
    }

    /** Presses the button and builds the screen it started. */
    protected <T extends Activity> T open(final Activity pFrom, final int pButton, final Class<T> pClass) {
        pFrom.findViewById(pButton).performClick();
        return next(pFrom, pClass);
    }

    /** Presses back, and hands the screen's result to the screen that started it. */
    static void back(final Activity pFinished, final Activity pCaller) {
        pFinished.onBackPressed();
        result(pFinished, pCaller);
    }

    /** Hands the result of a finished screen to the screen that started it. */
    static void result(final Activity pFinished, final Activity pCaller) {
        assertTrue(pFinished.getClass().getSimpleName() + " not finished", pFinished.isFinishing());
        shadowOf(pCaller).receiveResult(shadowOf(pCaller).getNextStartedActivityForResult().intent,
                shadowOf(pFinished).getResultCode(), shadowOf(pFinished).getResultIntent());
    }

    /** Picks a spinner entry as a tap does: the spinner reports it with its row, once laid out. */
    static void select(final Spinner pSpinner, final int pPosition) {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            pSpinner.setSelection(pPosition);
            pSpinner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            pSpinner.layout(0, 0, 1080, 200);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** Scans a kit barcode on the clinic screen's first barcode row, as the camera would. */
    void scanKit(final ClinicActivity pClinic, final String pNumber) {
        shadowOf(pClinic.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(pClinic.findViewById(R.id.clinic_barcode), 0);
        final BarcodeScannerActivity scanner = next(pClinic, BarcodeScannerActivity.class);
        scan(scanner, pNumber, BarcodeFormat.CODE_128);
        result(scanner, pClinic);
    }

    /** Hands a decoded code to the screen's barcode callback. */
    static void scan(final BarcodeCallback pScreen, final String pText, final BarcodeFormat pFormat) {
        pScreen.barcodeResult(new BarcodeResult(new Result(pText, null, null, pFormat), null));
    }

    /** The bean the stand-in holds at that path, read as any client of the server would. */
    static JsonNode server(final String pPath) {
        try (InputStream in = connect(pPath).getInputStream()) {
            return new ObjectMapper().readTree(in).path("beans").path(0);
        } catch (final IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A request to the stand-in, signed in as "ide1". */
    static HttpURLConnection connect(final String pPath) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(
                String.format(Environment.URL, LabServer.laboratory()) + "/cxf/5.5/" + pPath).openConnection();
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("ide1:secret1".getBytes(StandardCharsets.UTF_8)));
        return connection;
    }
}
