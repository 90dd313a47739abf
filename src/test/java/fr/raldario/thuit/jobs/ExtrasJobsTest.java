/*
 * Drives the logged-in app through its secondary screens with Robolectric: analysis results, the
 * AES document, attachments, the analysis catalogue, videos, renewable prescriptions and settings.
 * It checks what the views show, what the local SQL DAOs hold and what the LabServer returns as
 * JSON. Each test starts from login(...) on the AppointmentsActivity and reaches the next screen
 * with next(...). Asynchronous loads are awaited with waitFor before any assertion. The shared
 * helpers lay out a RecyclerView to reach a row, open a row's context dialog and pick an item by
 * id, flatten a view tree's texts, and read beans from the server over HTTP with Basic auth.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.sql.VideoDaoImpl;
import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.AppTestCase;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.AesActivity;
import fr.raldario.thuit.activities.AnalysisResultsActivity;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.AttachmentsActivity;
import fr.raldario.thuit.activities.DepositActivity;
import fr.raldario.thuit.activities.PatientsActivity;
import fr.raldario.thuit.activities.RenewablesPrescriptionsActivity;
import fr.raldario.thuit.activities.SettingsActivity;
import fr.raldario.thuit.activities.VideoActivity;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.activities.analysis.AnalysisDetailActivity;
import fr.raldario.thuit.activities.analysis.catalog.CatalogAnalysActivity;
import fr.raldario.thuit.activities.menu.AppointmentMenu;
import fr.raldario.thuit.activities.menu.PatientMenu;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AesDaoImpl;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Results, AES, attachments, analysis catalogue, videos, renewals and settings. */
public class ExtrasJobsTest extends AppTestCase {

    /**
     * Checks results along two paths. From the options menu, the full list shows both results
     * under one sticky day header. From appointment 300's context menu, only that patient's single
     * result shows. Clicking that result lowers the unread count from 2 to 1 and fires the badge
     * broadcast.
     */
    @Test
    public void resultsByDayThenOnePatientsFromTheAppointmentMenuOpeningOneMarksItRead() {
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_apps_analysis_result);
        final RecyclerView all = next(main, AnalysisResultsActivity.class).findViewById(R.id.analysis_results_list);
        // The adapter fills asynchronously, so its count is awaited before the adapter is cast to
        // the sticky-header interface.
        waitFor(() -> all.getAdapter().getItemCount() == 2);
        final StickyRecyclerHeadersAdapter<?> days = (StickyRecyclerHeadersAdapter<?>) all.getAdapter();
        // Equal header ids mean the sticky adapter groups both results under the same day header.
        assertEquals(days.getHeaderId(0), days.getHeaderId(1));

        final RecyclerView rows = main.findViewById(R.id.apps_list);
        // appointment(...) finds the row by its server key, so the test does not depend on the
        // order of the rows.
        pick(rows, appointment(main, "300"), AppointmentMenu.ANALYSIS_RESULT);
        final AnalysisResultsActivity one = next(main, AnalysisResultsActivity.class);
        final RecyclerView list = one.findViewById(R.id.analysis_results_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        final View result = row(list, 0);
        assertTrue(text(result).contains("Hémoglobine glyquée = 6.4 %"));
        assertEquals(2, unreadResults());

        // Earlier broadcasts are cleared, so get(0) below is the intent fired by this click and
        // not one from login or sync.
        shadowOf(one.getApplication()).clearBroadcastIntents();
        result.performClick();
        assertEquals(1, unreadResults());
        final Intent badge = shadowOf(one.getApplication()).getBroadcastIntents().get(0);
        assertEquals(SyncService.BROADCAST_BADGE, badge.getAction());
        assertNotNull("the badge receiver skips intents without extras", badge.getExtras());
    }

    /**
     * Opens the AES from the first patient's context menu twice. The first opening must store a
     * file byte-identical to the fixture PDF. The second must come back with the same stored file
     * name.
     */
    @Test
    public void aesFromThePatientMenuIsDownloadedOnlyWhenItChanged() throws IOException {
        final AppointmentsActivity main = login("ide1", "secret1");
        main.onPatientClick(null);
        final PatientsActivity patients = next(main, PatientsActivity.class);
        final RecyclerView list = patients.findViewById(R.id.patients_list);
        // Three patients are expected before row 0 is picked, so the list must be bound first.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        final String pdf = openAes(patients, list);
        // Reads the fixture from a path relative to the working directory and compares it with the
        // file in the app's files directory, named by the AES DAO record.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/aes.pdf")),
                Files.readAllBytes(new File(patients.getFilesDir(), pdf).toPath()));
        // Opened again: the stored copy's MD5 matches, so the server sends nothing new.
        assertEquals(pdf, openAes(patients, list));
    }

    /**
     * Opens appointment 300's detail screen, then its attachments. The single row's preview must
     * become visible, and clicking the preview must add a view to the attachments_main
     * FrameLayout, taking its child count to 2.
     */
    @Test
    public void attachmentsOfAnAppointmentShowTheirPreviews() {
        final AppointmentsActivity main = login("ide1", "secret1");
        row(main.findViewById(R.id.apps_list), appointment(main, "300")).performClick();
        final AppointmentActivity visit = next(main, AppointmentActivity.class);
        visit.findViewById(R.id.appointment_attachments).performClick();
        final AttachmentsActivity attachments = next(visit, AttachmentsActivity.class);

        final RecyclerView list = attachments.findViewById(R.id.attachments_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        final View row = row(list, 0);
        // The preview is shown only after an asynchronous load, so its visibility is awaited
        // before the type text and the click are checked.
        waitFor(() -> row.findViewById(R.id.row_attachment_preview).getVisibility() == View.VISIBLE);
        assertEquals("Carte vitale", ((TextView) row.findViewById(R.id.row_attachment_type)).getText().toString());
        row.findViewById(R.id.row_attachment_preview).performClick();
        assertEquals(2, ((FrameLayout) attachments.findViewById(R.id.attachments_main)).getChildCount());
    }

    /**
     * Waits for the catalogue's swipe refresh to stop and types a query into the action-bar
     * SearchView. The list must narrow to one row. That row's detail screen must then launch an
     * ACTION_VIEW intent on the analysis's documentation address.
     */
    @Test
    public void catalogueListsSearchesAndOpensTheDocumentation() {
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_apps_examens);
        final CatalogAnalysActivity catalog = next(main, CatalogAnalysActivity.class);
        final RecyclerView list = catalog.findViewById(R.id.catalog_list);
        waitFor(() -> !((SwipeRefreshLayout) catalog.findViewById(R.id.scan_refresh)).isRefreshing());
        assertTrue(list.getAdapter().getItemCount() > 1);

        ((SearchView) shadowOf(catalog).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("glyq", false);
        // The query is set without submitting (second argument false), so the list is expected to
        // narrow while the text changes alone.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.row_analysis_detail).performClick();
        final AnalysisDetailActivity detail = next(catalog, AnalysisDetailActivity.class);
        detail.findViewById(R.id.analysis_detail_link).performClick();
        final Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.labodemo.test/examens/hba1c", link.getDataString());
    }

    /**
     * The all filter shows 2 videos and the unread filter shows 1, matching the DAO's unseen
     * count. Playing the unread video starts ACTION_VIEW on its relative path. Afterwards the
     * unread list and the DAO count both fall to 0, and the server's videoSeen beans hold the
     * played video's id.
     */
    @Test
    public void playingAnUnseenVideoRecordsItAsSeen() {
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_apps_vod);
        final VideoActivity videos = next(main, VideoActivity.class);
        final RecyclerView list = videos.findViewById(R.id.video_list);
        waitFor(() -> !((SwipeRefreshLayout) videos.findViewById(R.id.video_swipe_container)).isRefreshing());
        videos.findViewById(R.id.video_all).performClick();
        // The filter clicks change the adapter synchronously, so these counts are asserted without
        // waiting.
        assertEquals(2, list.getAdapter().getItemCount());
        videos.findViewById(R.id.video_unread).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, new VideoDaoImpl(videos).count(environment(), false));

        row(list, 0).performClick();
        final Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("videos/labpad.mp4", play.getDataString());
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, new VideoDaoImpl(videos).count(environment(), false));
        // Jackson's path() returns a missing node instead of null, so an absent second entry reads
        // as 0 and fails the equality rather than throwing.
        assertEquals(71, beans("videoSeen").path(1).path("videoId").asInt());
    }

    /**
     * Presses the download button, waits for the ProgressDialog to close and checks that its last
     * message counts 2 of 2 files. Then every downloaded file must exist in the files directory:
     * the renewable's prescription and each attachment enclosure.
     */
    @Test
    public void renewablesDownloadFetchesTheirFiles() {
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_apps_ordo);
        final RenewablesPrescriptionsActivity ordo = next(main, RenewablesPrescriptionsActivity.class);
        final RecyclerView list = ordo.findViewById(R.id.renewable_list);
        assertEquals(1, list.getAdapter().getItemCount());

        // find(...) scans only direct children, so the download Button must be an immediate child
        // of renewable_main, and the first one found is pressed.
        find((ViewGroup) ordo.findViewById(R.id.renewable_main), Button.class).performClick();
        // The latest dialog is taken right after the click and cast to ProgressDialog, so the
        // download's dialog must be the most recent one shown.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(ordo.getString(R.string.renewables_prescriptions_label_download_renewable_count, 2, 2),
                shadowOf(progress).getMessage().toString());
        final AppointmentBeans renewable = new AppointmentDaoImpl(ordo).findRenewables(environment(), environment().getSampler()).get(0);
        assertTrue(new File(ordo.getFilesDir(), renewable.getPrescription().getLink()).exists());
        // If findAttachments returns an empty list, this loop asserts nothing, and only the
        // prescription file is checked.
        for (final FactBeans fact : new FactDaoImpl(ordo).findAttachments(environment())) {
            assertTrue(new File(ordo.getFilesDir(), fact.getEnclosure().getLink()).exists());
        }
    }

    /**
     * Changes four settings: the appointment subtitle, laboratory care, pharmacy and deposit. Each
     * must reach the server's sampler 100 as a user key. The subtitle choice also changes the text
     * of row 300 on the main screen.
     */
    @Test
    public void settingsAreKeptAsUserKeysAndSentWithTheSampler() {
        final AppointmentsActivity main = login("ide1", "secret1");
        final RecyclerView rows = main.findViewById(R.id.apps_list);
        // The main list is loaded before settings open, so the later text wait watches rows that
        // already exist.
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        shadowOf(main).clickMenuItem(R.id.action_apps_settings);
        final SettingsActivity settings = next(main, SettingsActivity.class);

        settings.findViewById(R.id.settings_block_appointment_subtitle).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 of the subtitle choice dialog must come back as the address label in the
        // settings value field.
        assertEquals(settings.getString(R.string.settings_label_appointment_subtitle_address),
                ((TextView) settings.findViewById(R.id.settings_label_appointment_subtitle_value)).getText().toString());
        // The main activity stays alive behind settings, and its row for appointment 300 is
        // expected to pick up the patient's street address.
        waitFor(() -> text(row(rows, appointment(main, "300"))).contains("14 rue des Lilas"));

        // The laboratory care is mandatory: unticked by check-all, it can't be left empty.
        settings.findViewById(R.id.settings_block_laboratory_care).performClick();
        final DepositActivity care = next(settings, DepositActivity.class);
        // The first tap unticks every care. With nothing ticked, back leaves the activity running.
        // Ticking again lets back finish it.
        care.findViewById(R.id.deposit_checkbox).performClick();
        care.onBackPressed();
        assertFalse(care.isFinishing());
        care.findViewById(R.id.deposit_checkbox).performClick();
        care.onBackPressed();
        assertTrue(care.isFinishing());

        settings.findViewById(R.id.settings_block_pharmacy).performClick();
        // Pharmacy is opened and left unchanged. Its key is still checked on the server below.
        next(settings, DepositActivity.class).onBackPressed();
        settings.findViewById(R.id.settings_block_deposit).performClick();
        final DepositActivity deposit = next(settings, DepositActivity.class);
        // Selects the first deposit row as the new deposit.
        row(deposit.findViewById(R.id.deposit_list), 0).performClick();
        deposit.onBackPressed();

        // Leaving settings is what the server wait depends on. The deposit key is polled because
        // it is the last setting changed.
        settings.onBackPressed();
        waitFor(() -> key(beans("sampler/100").path(0), UserKeyBeans.SAMPLER_KEY_DEPOSIT) == 11);
        final JsonNode sampler = beans("sampler/100").path(0);
        // key(...) returns long, so the constant is cast to long to use the long-long assertEquals
        // overload.
        assertEquals((long) UserKeyBeans.APPOINTMENT_SUBTITLE_ADDRESS, key(sampler, UserKeyBeans.APPOINTMENT_SUBTITLE));
        assertEquals(10, key(sampler, UserKeyBeans.SAMPLER_KEY_LABORATORYCARE));
        assertEquals(11, key(sampler, UserKeyBeans.SAMPLER_KEY_PHARMACY));
        // The sampler row stored in SQL must hold as many keys as the in-memory sampler, so none
        // were dropped on save.
        assertEquals(environment().getSampler().getKeys().size(),
                new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(settings).findByServerPK(environment(), "100").getKeys().size());
    }

    // ---------------------------------------------------------------- helpers

    /** Picks the AES item of the first patient's menu and waits for the download; returns the stored file name. */
    private String openAes(final PatientsActivity pPatients, final RecyclerView pList) {
        pick(pList, 0, PatientMenu.AES);
        final AesActivity aes = next(pPatients, AesActivity.class);
        // The progress view going GONE marks the end of the download. Only then must the PDF view
        // be visible and showing its box.
        waitFor(() -> aes.findViewById(R.id.aes_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, aes.findViewById(R.id.aes_pdf).getVisibility());
        assertShowsBox(aes.findViewById(R.id.aes_pdf));
        // The stored name comes from the AES DAO, not from the view, so the caller can open the
        // file under getFilesDir.
        final AesBeans stored = new AesDaoImpl(aes).find(environment());
        return stored.getPdf();
    }

    /**
     * Counts analysis result headers for sampler "100" and the environment's office with the false
     * flag. The first test relies on this count dropping from 2 to 1 once a result is opened.
     */
    private long unreadResults() {
        return new AnalysisResultHeaderDaoImpl(RuntimeEnvironment.getApplication()).count(environment(), "100",
                environment().getOffice().getServerPK(), false);
    }

    /**
     * Casts the Robolectric application to ThuitApplication. Its environment is set by login, so
     * callers run after a completed login.
     */
    private static Environment environment() {
        return ((ThuitApplication) RuntimeEnvironment.getApplication()).getEnvironment();
    }

    /** Waits for the main screen's row of that appointment and tells its position. */
    private int appointment(final AppointmentsActivity pMain, final String pServerPK) {
        // Reads the main list's adapter once; the polling below reuses this reference.
        final AppointmentsAdapter rows = (AppointmentsAdapter) ((RecyclerView) pMain.findViewById(R.id.apps_list)).getAdapter();
        // A one-cell array holds the position, because the lambda can only capture effectively
        // final locals.
        final int[] position = {-1};
        waitFor(() -> {
            // The scan does not stop at the first match, so the last row with that server key
            // wins. Rows whose getItem is null are skipped.
            for (int i = 0; i < rows.getItemCount(); i++) {
                if (rows.getItem(i) != null && pServerPK.equals(rows.getItem(i).getServerPK())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        return position[0];
    }

    /** Lays the list out and gives its row at that position. */
    private static View row(final RecyclerView pList, final int pPosition) {
        // Measures the list at exactly 1080 by 20000 pixels, so the RecyclerView binds far more
        // rows than a screen's height would. Positions deep in the list then have view holders.
        pList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        pList.layout(0, 0, 1080, 20000);
        final RecyclerView.ViewHolder row = pList.findViewHolderForAdapterPosition(pPosition);
        // An unbound position gives a null holder, and the assertion names the missing position.
        assertNotNull("no row " + pPosition, row);
        return row.itemView;
    }

    /** Long-presses the row and picks the item of that id in the context menu it opens. */
    private static void pick(final RecyclerView pList, final int pPosition, final int pItem) {
        // A long press opens an AlertDialog whose list adapter items are MenuItems. The item is
        // matched by id and clicked by its index. If no item matches, an AssertionError names the
        // id.
        row(pList, pPosition).performLongClick();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == pItem) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + pItem);
    }

    /** All the texts shown under that view. */
    private static String text(final View pView) {
        // Walks the tree depth-first. Each TextView, EditText included, adds its text plus a
        // newline, and other non-group views add nothing. For example, a row holding TextViews "A"
        // and "B" yields "A\nB\n".
        if (pView instanceof TextView) {
            return ((TextView) pView).getText() + "\n";
        }
        final StringBuilder text = new StringBuilder();
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                text.append(text(((ViewGroup) pView).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * Returns the first direct child of that class and does not descend into nested groups. If
     * none is found, it fails with the class's simple name.
     */
    private static <T extends View> T find(final ViewGroup pParent, final Class<T> pClass) {
        for (int i = 0; i < pParent.getChildCount(); i++) {
            if (pClass.isInstance(pParent.getChildAt(i))) {
                return pClass.cast(pParent.getChildAt(i));
            }
        }
        throw new AssertionError("no " + pClass.getSimpleName());
    }

    /** The data id of the sampler's key for that form field, or -1. */
    private static long key(final JsonNode pSampler, final Long pFormField) {
        // A missing "keys" field reads as a missing node that iterates as empty, so the method
        // returns -1. pFormField is unboxed for the comparison, so a null argument throws.
        for (final JsonNode key : pSampler.path("keys")) {
            if (key.path("formFieldId").asLong() == pFormField) {
                return key.path("dataId").asLong();
            }
        }
        return -1;
    }

    /** The beans the stand-in serves at that path, read as any client of the server would. */
    private static JsonNode beans(final String pPath) {
        // Builds the address from Environment.URL formatted with the laboratory, plus a fixed API
        // prefix and the path. It sends Basic auth and returns only the "beans" field of the JSON
        // body. IOExceptions, including HttpURLConnection's error on 4xx and 5xx replies, become
        // AssertionErrors, so lambdas passed to waitFor need no throws clause.
        try {
            final java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                    String.format(Environment.URL, LabServer.laboratory()) + "/cxf/5.5/" + pPath).openConnection();
            connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                    .encodeToString("ide1:secret1".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            try (java.io.InputStream in = connection.getInputStream()) {
                return new com.fasterxml.jackson.databind.ObjectMapper().readTree(in).path("beans");
            }
        } catch (final IOException e) {
            throw new AssertionError(e);
        }
    }
}
