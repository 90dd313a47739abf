/*
 * Runs the main appointments screen end to end against the LabServer. It covers row content,
 * refresh after the server books a visit, saving the sampler on pause, the replacement sampler's
 * spinner, each options-menu entry, a row's context menu, booking, the calendar, the map, the
 * about screen and re-authentication after a 401. Server-side changes and reads go through
 * server(...), an HTTP call with Basic auth that returns the whole parsed JSON body.
 * bookOnTheServer() adds a visit for today. Rows are reached by forcing a 1080 by 1920 layout, so
 * only positions that fit that height get view holders.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.AppTestCase;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.AboutActivity;
import fr.raldario.thuit.activities.AesActivity;
import fr.raldario.thuit.activities.AnalysisResultsActivity;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.BookingActivity;
import fr.raldario.thuit.activities.CalendarActivity;
import fr.raldario.thuit.activities.LoginActivity;
import fr.raldario.thuit.activities.MapActivity;
import fr.raldario.thuit.activities.OrdersActivity;
import fr.raldario.thuit.activities.PrivateSalesActivity;
import fr.raldario.thuit.activities.RenewablesPrescriptionsActivity;
import fr.raldario.thuit.activities.SettingsActivity;
import fr.raldario.thuit.activities.SynchronizeActivity;
import fr.raldario.thuit.activities.VideoActivity;
import fr.raldario.thuit.activities.analysis.catalog.CatalogAnalysActivity;
import fr.raldario.thuit.activities.dmdiv.LabpadSyncActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its menus and the screens it opens, against the server stand-in. */
public class MainScreenJobsTest extends AppTestCase {

    @Test
    public void mainScreenShowsTheDayRefreshesAndSavesTheSamplerOnPause() {
        final AppointmentsActivity main = login("ide1", "secret1");

        // Rows in time order: name, schedule, sex and the fasting flag of appointment 300.
        final View first = row(main, 0);
        assertEquals("LEROY Jeanne", ((TextView) first.findViewById(R.id.row_appointment_name)).getText().toString());
        // contains is used so the check holds whatever else the schedule text carries around the
        // time.
        assertTrue(((TextView) first.findViewById(R.id.row_appointment_schedule)).getText().toString().contains("8:30"));
        assertEquals(R.drawable.ic_patient_sex_f, shadowOf(((android.widget.ImageView) first.findViewById(R.id.row_appointment_sex)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, first.findViewById(R.id.row_appointment_fasting).getVisibility());
        assertEquals("MOREAU Paul", ((TextView) row(main, 1).findViewById(R.id.row_appointment_name)).getText().toString());
        // The replacement block stays hidden for this sampler. The ide2 test below expects it
        // visible.
        assertEquals(View.GONE, main.findViewById(R.id.apps_relative_remplacement).getVisibility());

        // The laboratory books one more visit today: pulling to refresh shows it.
        bookOnTheServer();
        // onRefresh is called directly, in place of a swipe gesture.
        main.onRefresh();
        waitFor(() -> list(main).getAdapter().getItemCount() == 3);

        // Leaving the screen saves the changed sampler, locally and on the server.
        final Environment environment = ((ThuitApplication) main.getApplication()).getEnvironment();
        environment.getSampler().setBleedingDaysNumber(9);
        environment.getSampler().setSync(false);
        // onPause is driven through the instrumentation, so the activity's own pause logic runs.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The fully qualified SamplerDaoImpl reads the local SQL copy of sampler 100.
        assertEquals(Integer.valueOf(9), new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(main).findByServerPK(environment, "100").getBleedingDaysNumber());
        // The imported SamplerDaoImpl comes from the REST package, so this polls the server's copy
        // until it reports 9.
        waitFor(() -> Integer.valueOf(9).equals(new SamplerDaoImpl(main).connect(environment).getBleedingDaysNumber()));
    }

    @Test
    public void replacementSamplerChoosesItsEstablishment() {
        final AppointmentsActivity main = login("ide2", "secret2");

        assertEquals(View.VISIBLE, main.findViewById(R.id.apps_relative_remplacement).getVisibility());
        final FloatLabelSpinner spinner = main.findViewById(R.id.spinner_remplacement);
        // The replacement sampler is offered a single establishment in the spinner.
        assertEquals(1, spinner.getSpinner().getAdapter().getCount());
        waitFor(() -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("FAURE Louis", ((TextView) row(main, 0).findViewById(R.id.row_appointment_name)).getText().toString());
    }

    @Test
    public void eachOptionsMenuItemOpensItsScreen() {
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

        // Each pair is a menu id and the activity class it must start. getNextStartedActivity
        // consumes each intent, so every iteration sees only its own.
        final Object[][] items = {{R.id.action_apps_calendar, CalendarActivity.class}, {R.id.action_apps_map, MapActivity.class},
                {R.id.action_apps_sync, SynchronizeActivity.class}, {R.id.action_apps_sync_labpad, LabpadSyncActivity.class},
                {R.id.action_apps_examens, CatalogAnalysActivity.class}, {R.id.action_apps_analysis_result, AnalysisResultsActivity.class},
                {R.id.action_apps_settings, SettingsActivity.class}, {R.id.action_apps_ordo, RenewablesPrescriptionsActivity.class},
                {R.id.action_apps_orders, OrdersActivity.class}, {R.id.action_apps_private_sales, PrivateSalesActivity.class},
                {R.id.action_apps_vod, VideoActivity.class}};
        // The DMDIV_LABPAD catalog is active, so its sync item shows.
        final Menu menu = new MenuBuilder(main);
        // Inflates into a standalone MenuBuilder, so the sync item's visibility can be read
        // directly.
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_apps_sync_labpad).isVisible());
        for (final Object[] item : items) {
            shadowOf(main).clickMenuItem((Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.action_apps_teleconsultation);
        // Teleconsultation starts no screen of the app; it is expected to start a store URI.
        assertEquals(Uri.parse("market://details?id=com.medadom.medadom"), shadowOf(main).getNextStartedActivity().getData());

        // The emergency call dials the default care establishment.
        shadowOf(main).clickMenuItem(R.id.action_apps_call);
        final Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0140000000"), call.getData());
    }

    /**
     * Uses row 0's context menu for a new sample, a phone call, the AES, results, GPS and storing
     * the position. Then row 1's unlock must clear the appointment's sampler on the server.
     */
    @Test
    public void appointmentMenuActions() {
        final AppointmentsActivity main = login("ide1", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);

        contextItem(main, 0, R.string.patient_menu_label_new_sample);
        next(main, AppointmentActivity.class);
        // The call item is found by its title, which is the patient's phone number.
        contextItem(main, 0, "0143000001");
        assertEquals(Uri.parse("tel:0143000001"), shadowOf(main).getNextStartedActivity().getData());
        contextItem(main, 0, R.string.patient_menu_label_aes);
        assertEquals(AesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The results title is a plural formatted for a count of 1, so it must match the
        // one-result form exactly.
        contextItem(main, 0, main.getResources().getQuantityString(R.plurals.patient_menu_label_analysis_result, 1, 1));
        assertEquals(AnalysisResultsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // GPS hands the address to the maps app only, and there is none here.
        contextItem(main, 0, R.string.patient_menu_label_gps);
        // Null means no activity was started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Storing the position keeps the device's last location on the patient.
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        // The last known GPS location is set on the shadow LocationManager before the item is
        // chosen. The confirmation dialog's positive button is then pressed.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        contextItem(main, 0, R.string.patient_menu_label_latlng);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        final Environment environment = ((ThuitApplication) main.getApplication()).getEnvironment();
        // The double is compared with == against the same literal set above, so the value must be
        // stored and reloaded unchanged.
        waitFor(() -> new PatientDaoImpl(main).findByServerPK(environment, "200").getLatitude() == 48.85);

        // Unlock hands the appointment back to the establishment, on the server too.
        contextItem(main, 1, R.string.patient_menu_label_unlock);
        // Unlocking is expected to leave samplerId null in the server's copy of appointment 301.
        waitFor(() -> server("GET", "appointment/301", null).path("beans").path(0).path("samplerId").isNull());
    }

    /**
     * Counts the sampler's appointments on the server before booking. Validating the booking
     * screen must finish it and raise that count by one.
     */
    @Test
    public void bookingSavesANewAppointmentOnTheServer() {
        final AppointmentsActivity main = login("ide1", "secret1");
        final int before = server("GET", "appointment/sampler/100", null).path("size").asInt();

        contextItem(main, 1, R.string.patient_menu_label_new_appointment);
        final BookingActivity booking = next(main, BookingActivity.class);
        shadowOf(booking).clickMenuItem(R.id.action_valid);
        assertTrue(booking.isFinishing());
        waitFor(() -> server("GET", "appointment/sampler/100", null).path("size").asInt() == before + 1);
    }

    @Test
    public void calendarCountsTheDaysAndOpensOne() {
        final AppointmentsActivity main = login("ide1", "secret1");

        shadowOf(main).clickMenuItem(R.id.action_apps_calendar);
        final CalendarActivity calendar = next(main, CalendarActivity.class);
        final RecyclerView days = calendar.findViewById(R.id.calendar_list);
        // Without a forced layout, findViewHolderForAdapterPosition returns null.
        layout(days);
        // Latest day first: tomorrow (1 visit), then today (2).
        final String[] counts = {"1", "2"};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(counts[i], ((TextView) days.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_calendar_count)).getText());
        }
        // Position 0 is the latest day. It opens a new AppointmentsActivity for that day, with its
        // single visit.
        days.findViewHolderForAdapterPosition(0).itemView.performClick();
        final AppointmentsActivity tomorrow = next(calendar, AppointmentsActivity.class);
        waitFor(() -> list(tomorrow).getAdapter().getItemCount() == 1);
        assertEquals("SIMON Marie", ((TextView) row(tomorrow, 0).findViewById(R.id.row_appointment_name)).getText().toString());
    }

    @Test
    public void mapPlacesTheDaysPatients() {
        final AppointmentsActivity main = login("ide1", "secret1");

        shadowOf(main).clickMenuItem(R.id.action_apps_map);
        final MapActivity map = next(main, MapActivity.class);
        final List<GoogleMap> maps = new ArrayList<>();
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(maps::add);
        // The map arrives through the async callback, so both the map and its camera are awaited
        // before the markers are read.
        waitFor(() -> !maps.isEmpty() && maps.get(0).getCamera() != null);
        // LEROY has coordinates; MOREAU has none and there is no geocoding service here.
        assertEquals(1, maps.get(0).getMarkers().size());
        assertEquals("LEROY Jeanne", maps.get(0).getMarkers().get(0).getTitle());
    }

    @Test
    public void aboutShowsTheVersionAndTheUrlOnTheLogosLongPress() {
        final LoginActivity login = startApp();
        shadowOf(login).clickMenuItem(R.id.action_about);
        final AboutActivity about = next(login, AboutActivity.class);
        assertEquals("Version 5.5.5 (10000115)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // the URL field stays hidden until the logo is long-pressed
        assertEquals(View.GONE, about.findViewById(R.id.about_url).getVisibility());
        // The URL field is revealed only by a long press on the logo.
        about.findViewById(R.id.about_logo).performLongClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_url).getVisibility());
    }

    @Test
    public void expiredSessionAsksThePasswordAgainAndResumes() {
        final AppointmentsActivity main = login("ide1", "secret1");

        // The laboratory changes the password: a refresh is answered 401, and the new password resumes the session.
        bookOnTheServer();
        // The server now holds a new password, so the next authenticated refresh gets a 401.
        LabServer.password("IDE1", "secret2");
        main.onRefresh();
        // The test waits for the dialog that holds the password field, not just any dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_login_password) != null);
        final androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_login_password)).setText("secret2");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The success toast signals that the new password was accepted.
        waitFor(() -> main.getString(R.string._label_reconnect_success).equals(ShadowToast.getTextOfLatestToast()));

        // A second refresh after reconnecting must load the visit booked above, making 3 rows.
        main.onRefresh();
        waitFor(() -> list(main).getAdapter().getItemCount() == 3);

        // the new password also opens the app offline
        LabServer.stop();
        // The new password is expected to work offline too, with the server stopped.
        final LoginActivity login = startApp();
        ((EditText) login.findViewById(R.id.login_password)).setText("secret2");
        login.findViewById(R.id.login_connect).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, AppointmentsActivity.class);
    }

    /** Opens the context menu of a row (its menu button) and chooses the item with this title. */
    private void contextItem(final AppointmentsActivity pMain, final int pRow, final Object pTitle) {
        // The menu opens from the row's menu button, not from a long press. A string-resource id
        // is resolved to its text, and any other title is used as given.
        row(pMain, pRow).findViewById(R.id.row_appointment_menu).performClick();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final String title = pTitle instanceof Integer ? pMain.getString((Integer) pTitle) : (String) pTitle;
        final ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                // Idling the main looper runs the work posted by the click before the caller
                // asserts. If no title matches, an AssertionError names it.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static RecyclerView list(final AppointmentsActivity pMain) {
        return pMain.findViewById(R.id.apps_list);
    }

    private static View row(final AppointmentsActivity pMain, final int pPosition) {
        // No null check is made, so a position outside the 1920-pixel layout gives a
        // NullPointerException.
        layout(list(pMain));
        return list(pMain).findViewHolderForAdapterPosition(pPosition).itemView;
    }

    private static void layout(final View pView) {
        pView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pView.layout(0, 0, 1080, 1920);
    }

    /** The laboratory books patient 202 for IDE1 today at 18:00. */
    private static void bookOnTheServer() {
        // Posts a new appointment for sampler "100" and patient 202 with workId -1, dated by
        // todayAt(18).
        server("POST", "appointment", "{\"samplerId\": \"100\", \"patient\": {\"id\": \"202\"}, \"establishmentSampleId\": \"20\","
                + " \"laboratoryCareId\": \"10\", \"workId\": -1, \"date\": \"" + todayAt(18) + "\"}");
    }

    /**
     * Takes the current local time and sets the hour and the minute to 0, keeping the current
     * seconds. It then formats in UTC with a literal 'Z'. For example, in a UTC+1 zone, hour 18
     * formats as 17:00 UTC, with whatever seconds the clock shows.
     */
    private static String todayAt(final int pHour) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, pHour);
        calendar.set(Calendar.MINUTE, 0);
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    /** A call to the server stand-in as the laboratory's own systems make it (sampler IDE1's credentials). */
    private static JsonNode server(final String pMethod, final String pPath, final String pJson) {
        // Requests Environment.URL, formatted with the laboratory, plus Environment.API and the
        // path, with Basic auth. A body is written only when pJson is non-null, which also
        // switches on output and sets the JSON content type. The whole response is parsed, not
        // only "beans". A 4xx or 5xx reply makes getInputStream throw, which becomes an
        // AssertionError.
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(String.format(Environment.URL, LabServer.laboratory())
                    + Environment.API + pPath).openConnection();
            connection.setRequestMethod(pMethod);
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("IDE1:secret1".getBytes(StandardCharsets.UTF_8)));
            if (pJson != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(pJson.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new ObjectMapper().readTree(in);
            }
        } catch (final IOException pE) {
            throw new AssertionError(pE);
        }
    }
}
