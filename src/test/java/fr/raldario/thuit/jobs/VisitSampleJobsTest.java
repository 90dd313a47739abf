/*
 * Covers what a visit's analyses do to its tubes and how those tubes are recorded. The first test
 * searches the analysis lexicon, adds an analysis through a comment shortcut, and deletes the
 * other analysis. It then checks the tube rows, and checks that the clinic save is blocked until
 * the weight the analysis needs is typed. The next tests record tubes through the standard and
 * Greiner scanner screens, feeding decoded codes straight into their barcode callbacks, and read
 * each tube row's number and increment labels. Every screen change goes through the shared
 * helpers, which hand the finished screen's result back to its caller by hand.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.ClinicActivity;
import fr.raldario.thuit.activities.analysis.AnalysisActivity;
import fr.raldario.thuit.activities.analysis.AnalysisDetailActivity;
import fr.raldario.thuit.activities.analysis.AnalysisPagerActivity;
import fr.raldario.thuit.activities.sample.EditGreinerScanActivity;
import fr.raldario.thuit.activities.sample.TubeScanGreinerActivity;
import fr.raldario.thuit.activities.sample.TubeScanStandardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The analyses of a visit, and the tubes that follow them. */
public class VisitSampleJobsTest extends VisitTestCase {

    /**
     * Adding and removing analyses must update the analysis count on the appointment button, the
     * tube rows, and the checks the clinic screen runs before saving.
     */
    @Test
    public void analysesAreAddedCommentedAndRemovedAndTheVisitFollows() {
        final AppointmentActivity visit = openAppointment(main(), "300");
        final AnalysisActivity analyses = open(visit, R.id.appointment_analysis, AnalysisActivity.class);
        final AnalysisPagerActivity pager = open(analyses, R.id.analysis_add, AnalysisPagerActivity.class);

        // The lexicon tab, searched; the analysis added offers its answers in the comment dialog.
        final Menu menu = new MenuBuilder(pager);
        // Builds the options menu into a standalone MenuBuilder, since the search action's view is
        // reached through that menu item.
        pager.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        final SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The query is set without submitting, so the list filters on the text alone.
        search.setQuery("glyc", false);
        // The tag "android:switcher:<pager id>:0" is the one a FragmentPagerAdapter gives its
        // first page, here the lexicon tab.
        final RecyclerView lexicon = pager.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.analysis_pager + ":0").getView().findViewById(R.id.analysis_list);
        // Filtering is asynchronous, and exactly one analysis is expected to match the query.
        waitFor(() -> lexicon.getAdapter().getItemCount() == 1);
        click(lexicon, 0);
        // Tapping the row opened the comment dialog, which is the latest dialog shown.
        final AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) comment.findViewById(R.id.analysis_comment_input_shortcut)).getChildAt(0)).getChildAt(0).performClick();
        // Confirms the dialog, which adds the analysis with the shortcut's text as its comment.
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(pager, analyses);

        final RecyclerView list = analyses.findViewById(R.id.analysis_list);
        // One analysis was already on the visit, so the added one makes two and sits at position
        // 1.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 1).findViewById(R.id.row_analysis_detail).performClick();
        final AnalysisDetailActivity detail = next(analyses, AnalysisDetailActivity.class);
        assertEquals("Glycémie à jeun", ((TextView) detail.findViewById(R.id.analysis_detail_label)).getText().toString());
        // Selecting row 0 and then deleting removes the analysis the visit started with, leaving
        // only the added one.
        click(list, 0);
        shadowOf(analyses).clickMenuItem(R.id.action_delete);
        assertEquals(1, list.getAdapter().getItemCount());
        back(analyses, visit);
        // The appointment button's text is built from the analysis count, here 1.
        assertEquals(visit.getString(R.string.appointment_button_analysis, 1),
                ((Button) visit.findViewById(R.id.appointment_analysis)).getText().toString());

        // GLY takes the EDTA or the heparin tube: the first, whose rows come first.
        final RecyclerView tubes = visit.findViewById(R.id.appointment_tube_list);
        assertEquals("1", tubeCount(tubes, 0));
        // Only the first tube choice is counted, so another row stays at zero.
        assertEquals("0", tubeCount(tubes, 2));

        // GLY asks for the weight: the save waits for it.
        final ClinicActivity clinic = open(visit, R.id.appointment_clinic, ClinicActivity.class);
        // The first validation must stop on a message about the missing value and start no screen.
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        assertEquals(clinic.getString(R.string.clinic_error_missing_value),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(clinic).getNextStartedActivity());
        ((EditText) clinic.findViewById(R.id.clinic_weight_value)).setText("60");
        // With the weight filled in, the second validation goes through.
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        next(clinic, AppointmentsActivity.class);
        // The typed "60" reaches the server as 60000, the same factor of 1000 applied to any
        // weight.
        waitFor(() -> server("appointment/300").path("patientWeight").asInt() == 60000);
        assertEquals("403", server("appointment/300").path("analysisList").path(0).path("analysisId").asText());
        // The shortcut text is stored with a trailing space, as it was tapped into the comment.
        assertEquals("A jeun ", server("appointment/300").path("analysisList").path(0).path("comment").asText());
    }

    /**
     * Appointment 301 has an EDTA tube and a pot. Each must be recorded once, by scanning or
     * through its dialog, and both must reach the server's sample list.
     */
    @Test
    public void tubesAreCountedPottedAndScanned() {
        final AppointmentActivity visit = openAppointment(main(), "301");
        final RecyclerView tubes = visit.findViewById(R.id.appointment_tube_list);
        assertEquals("1", tubeCount(tubes, 1));

        // The EDTA tube is scanned: a code counts once, and only one-dimensional codes count.
        shadowOf(visit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        row(tubes, 0).performClick();
        final TubeScanStandardActivity scanner = next(visit, TubeScanStandardActivity.class);
        // A repeated code is ignored and a QR code is refused, so only the first scan is kept.
        scan(scanner, "EDTA0001", BarcodeFormat.CODE_128);
        scan(scanner, "EDTA0001", BarcodeFormat.CODE_128);
        scan(scanner, "EDTA0002", BarcodeFormat.QR_CODE);
        assertEquals(1, ((RecyclerView) scanner.findViewById(R.id.tube_list_scan)).getAdapter().getItemCount());
        // The home action finishes the scanner so its result can be handed back.
        shadowOf(scanner).clickMenuItem(android.R.id.home);
        result(scanner, visit);
        // The tube row's increment shows the one recorded tube.
        assertEquals("1", increment(tubes, 0));

        // The swab of COVPCR is a pot: its dialog records it.
        row(tubes, 1).performClick();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.personnalized_alert_tube_pot_button_ok).performClick();
        // Confirming the pot dialog records the swab without a scanner.
        assertEquals("1", increment(tubes, 1));

        final ClinicActivity clinic = open(visit, R.id.appointment_clinic, ClinicActivity.class);
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        next(clinic, AppointmentsActivity.class);
        // Both recorded samples, the tube and the pot, are sent with the visit.
        waitFor(() -> server("appointment/301").path("sampleList").size() == 2);
    }

    /**
     * Greiner tubes match scanned codes by prefix. A recorded scan can be removed on an edit
     * screen and replaced by a new one.
     */
    @Test
    public void greinerTubesAreScannedByTheirCodeAndEdited() {
        // Appointment 306 is reached as user ide3 rather than the default ide1.
        final AppointmentActivity visit = openAppointment(login("ide3", "secret3"), "306");
        final RecyclerView tubes = visit.findViewById(R.id.appointment_tube_list);
        shadowOf(visit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Tapping this row opens the Greiner scanner, not the standard one.
        row(tubes, 0).performClick();
        final TubeScanGreinerActivity scanner = next(visit, TubeScanGreinerActivity.class);

        // A code is a tube's when it starts with the tube's code; another one is refused.
        scan(scanner, "GR000123", BarcodeFormat.CODE_128);
        // A code with no matching tube prefix is refused with an error dialog and is not kept.
        scan(scanner, "ZZ000123", BarcodeFormat.CODE_128);
        assertEquals(scanner.getString(R.string.sample_greiner_error_no_tube),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The remove action opens the edit screen, which lists the scans kept so far.
        shadowOf(scanner).clickMenuItem(R.id.action_remove);
        final EditGreinerScanActivity edit = next(scanner, EditGreinerScanActivity.class);
        final RecyclerView scans = edit.findViewById(R.id.edit_greiner_list_scan);
        assertEquals(1, scans.getAdapter().getItemCount());
        assertEquals("GR000123", ((TextView) row(scans, 0).findViewById(R.id.edit_greiner_scan_adapter_sample_number)).getText().toString());
        // Removing the only scan empties the list.
        row(scans, 0).findViewById(R.id.edit_greiner_scan_adapter_sample_remove).performClick();
        assertEquals(0, scans.getAdapter().getItemCount());
        shadowOf(edit).clickMenuItem(android.R.id.home);
        result(edit, scanner);
        // After the edit, a fresh matching code is recorded in place of the removed one.
        scan(scanner, "GR000124", BarcodeFormat.CODE_128);
        shadowOf(scanner).clickMenuItem(android.R.id.home);
        result(scanner, visit);
        // One scan remains, so the count is 1.
        assertEquals("1", increment(tubes, 0));
    }

    /**
     * Idles the main looper first, so the row shows the count updated after a result, then reads
     * the increment label.
     */
    private static String increment(final RecyclerView pTubes, final int pPosition) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) row(pTubes, pPosition).findViewById(R.id.tube_label_increment)).getText().toString();
    }

    /**
     * Reads the row's tube number label as laid out, without idling the looper.
     */
    private static String tubeCount(final RecyclerView pTubes, final int pPosition) {
        return ((TextView) row(pTubes, pPosition).findViewById(R.id.tube_label_number)).getText().toString();
    }
}
