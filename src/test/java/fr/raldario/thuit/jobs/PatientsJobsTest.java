/*
 * Robolectric tests drive a logged-in sampler's patients screen: paging, search, filters, tapping
 * a row, the row's context menu, and the add and edit patient forms. Most tests begin with open,
 * which logs in and waits for the three own patients. Some tests first write patients straight
 * into the device database through the DAOs, to build paging and search cases. Rows are read after
 * scrolling to them and idling the main looper, and menu picks a context menu item by its id.
 * Outcomes are checked through started intents, through the device DAO and through the REST DAO
 * that reads the server.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.AppTestCase;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.AesActivity;
import fr.raldario.thuit.activities.AnalysisResultsActivity;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.BookingActivity;
import fr.raldario.thuit.activities.ClinicActivity;
import fr.raldario.thuit.activities.PatientActivity;
import fr.raldario.thuit.activities.PatientsActivity;
import fr.raldario.thuit.activities.menu.PatientMenu;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;
import fr.raldario.thuit_core.dao.sql.PatientSamplerDaoImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The patients screen: its list, search, filters, row tap, row menu and add button.
 * ide1's own patients are LEROY (200), MOREAU (201) and SIMON (202).
 */
public class PatientsJobsTest extends AppTestCase {

    /**
     * The patients screen is opened by the main screen's patient click handler. The method returns
     * once the list shows exactly the three own patients.
     */
    private PatientsActivity open() {
        final AppointmentsActivity main = login("ide1", "secret1");
        main.onPatientClick(null);
        final PatientsActivity patients = next(main, PatientsActivity.class);
        waitFor(() -> rows(patients) == 3);
        return patients;
    }

    private static RecyclerView list(final PatientsActivity pActivity) {
        return pActivity.findViewById(R.id.patients_list);
    }

    private static int rows(final PatientsActivity pActivity) {
        return list(pActivity).getAdapter().getItemCount();
    }

    private static String name(final PatientsActivity pActivity, final int pRow) {
        return ((TextView) row(pActivity, pRow).findViewById(R.id.row_patient_name)).getText().toString();
    }

    /**
     * Scrolling and then idling the main looper lets the RecyclerView bind that row before its
     * holder is read. A position still not bound gives a null holder and a NullPointerException.
     */
    private static View row(final PatientsActivity pActivity, final int pRow) {
        final RecyclerView list = list(pActivity);
        list.scrollToPosition(pRow);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(pRow).itemView;
    }

    /** Presses the row's menu icon and picks the item given, as the user does in the context menu. */
    private static void menu(final PatientsActivity pActivity, final int pRow, final int pItem) {
        // The icon opens an AlertDialog whose list holds MenuItem objects. The wanted item is
        // matched by id rather than by position, so reordering the menu does not break the helper.
        row(pActivity, pRow).findViewById(R.id.row_patient_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == pItem) {
                // With a null view and the item id as the row id, this is the click the dialog's
                // list listener receives. Idling then runs whatever that click posts.
                items.performItemClick(null, i, pItem);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item in the dialog has that id.
        fail("no menu item " + pItem);
    }

    /**
     * The application's environment, from which the DAOs and links here take the current sampler.
     */
    private static Environment environment() {
        return ((ThuitApplication) RuntimeEnvironment.getApplication()).getEnvironment();
    }

    /**
     * Paging is tested with 203 patients in all: the three own ones plus 200 written straight to
     * the device.
     */
    @Test
    public void listsPagesOfTwoHundredAndLoadsMoreOnScroll() {
        final AppointmentsActivity main = login("ide1", "secret1");
        // 200 more patients of the sampler's office on the device: the list must page
        final PatientDaoImpl patients = new PatientDaoImpl(main);
        // Each added patient gets a link to the current sampler at establishment 20, the same
        // value the search test uses. The links are stored in one batch after the loop.
        final List<PatientSamplerBeans> links = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            final PatientBeans patient = new PatientBeans();
            // The ZZ%03d format gives ZZ000 to ZZ199, names that sort after the three own
            // patients.
            patient.setName(String.format("ZZ%03d", i));
            patient.setFirstName("Test");
            patient.setSex("F");
            final PatientSamplerBeans link = new PatientSamplerBeans();
            link.setPatient(patients.create(environment(), patient));
            link.setSampler(environment().getSampler());
            link.setEstablishmentSampleId(20L);
            links.add(link);
        }
        new PatientSamplerDaoImpl(main).create(environment(), links);

        main.onPatientClick(null);
        final PatientsActivity screen = next(main, PatientsActivity.class);
        // The first page holds 200 of the 203, starting with the first own patient by name.
        waitFor(() -> rows(screen) == 200 && name(screen, 0).equals("LEROY Jeanne"));
        list(screen).scrollToPosition(199);
        // Scrolling to the last loaded row, 199, pulls the next page: 200 + 3 = 203 rows. Row 202
        // is then the last added patient, ZZ199.
        waitFor(() -> rows(screen) == 203);
        assertEquals("ZZ199 Test", name(screen, 202));
    }

    @Test
    public void searchesByNameAndBirthDate() {
        final PatientsActivity screen = open();
        // The search view is the action view of the search item in the options menu, so setQuery
        // below goes through the same listener as typing.
        final SearchView search = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // a patient merged into another is not found, even by its first name
        final PatientBeans merged = new PatientBeans();
        merged.setName("DURAND");
        merged.setFirstName("Morgane");
        merged.setSex("F");
        // Its first name also matches the query mor, so only the merge flag keeps it out of the
        // single result expected below.
        merged.setUpperFirstName("#MORGANE");
        merged.setMerge(true);
        final PatientSamplerBeans link = new PatientSamplerBeans();
        link.setPatient(new PatientDaoImpl(screen).create(environment(), merged));
        link.setSampler(environment().getSampler());
        link.setEstablishmentSampleId(20L);
        new PatientSamplerDaoImpl(screen).create(environment(), Collections.singletonList(link));

        // Submit is false: the list must refilter on the text change alone.
        search.setQuery("mor", false);
        waitFor(() -> rows(screen) == 1);
        assertEquals("MOREAU Paul", name(screen, 0));

        // eight digits are a birth date, in the order of the device's date pattern
        final String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyy");
        // Separators are stripped from the locale's pattern, then each part is replaced with day
        // 20, month 02 and year 1982. For example, MM/dd/yyyy becomes MMddyyyy and then 02201982,
        // while dd/MM/yyyy gives 20021982.
        search.setQuery(pattern.replaceAll("[^dMy]", "").replace("dd", "20").replace("MM", "02").replace("yyyy", "1982"), false);
        waitFor(() -> rows(screen) == 1 && name(screen, 0).equals("SIMON Marie"));

        // An empty query restores the full list of three.
        search.setQuery("", false);
        waitFor(() -> rows(screen) == 3);
    }

    @Test
    public void filtersBySexAndDeceased() {
        final PatientsActivity screen = open();
        // clickMenuItem returns true only when the item was handled; the filter panel must then be
        // visible.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_filter));
        final ViewGroup filters = screen.findViewById(R.id.patients_filters);
        assertEquals(View.VISIBLE, filters.getVisibility());

        filters.getChildAt(0).performClick(); // men only
        waitFor(() -> rows(screen) == 1 && name(screen, 0).equals("MOREAU Paul"));
        filters.getChildAt(0).performClick(); // no sex chosen: every sex
        waitFor(() -> rows(screen) == 3);

        filters.getChildAt(3).performClick(); // the deceased only: none yet
        waitFor(() -> rows(screen) == 0);
        // A second click on the same filter turns it off again.
        filters.getChildAt(3).performClick();
        waitFor(() -> rows(screen) == 3);
    }

    @Test
    public void tapOpensAVisitWithANewRecord() {
        final PatientsActivity screen = open();
        // Row 1 is the second own patient, with server key 201.
        row(screen, 1).performClick();
        final AppointmentActivity visit = next(screen, AppointmentActivity.class);
        final SampleRecord record = (SampleRecord) visit.getIntent().getSerializableExtra(AppointmentActivity.EXTRA_RECORD);
        assertEquals("201", record.getAppointment().getPatient().getServerPK());
        // No server key and id 0 mean a new appointment that has not yet been saved anywhere.
        assertNull(record.getAppointment().getServerPK());
        assertEquals(0, record.getAppointment().getId());
    }

    @Test
    public void menuOpensTheSampleBookingResultsAndAesScreens() {
        final PatientsActivity screen = open();
        // Each pick starts one activity, and that intent is consumed before the next pick so the
        // checks do not mix. Row 0 is the patient with server key 200.
        menu(screen, 0, PatientMenu.NEW_SAMPLE);
        assertEquals("200", ((SampleRecord) next(screen, AppointmentActivity.class).getIntent()
                .getSerializableExtra(AppointmentActivity.EXTRA_RECORD)).getAppointment().getPatient().getServerPK());
        menu(screen, 0, PatientMenu.NEW_APPOINTMENT);
        assertStarted(screen, BookingActivity.class, BookingActivity.EXTRA_PATIENT, "200");
        menu(screen, 0, PatientMenu.ANALYSIS_RESULT);
        assertStarted(screen, AnalysisResultsActivity.class, AnalysisResultsActivity.EXTRA_PATIENT, "200");
        menu(screen, 0, PatientMenu.AES);
        assertStarted(screen, AesActivity.class, AesActivity.EXTRA_PATIENT, "200");
    }

    /**
     * Consumes the next started intent. It checks the target class by name and that the given
     * extra holds the patient with the given server key.
     */
    private static void assertStarted(final PatientsActivity pFrom, final Class<?> pClass, final String pExtra, final String pPatient) {
        final Intent intent = shadowOf(pFrom).getNextStartedActivity();
        assertEquals(pClass.getName(), intent.getComponent().getClassName());
        final Object patient = intent.getExtras().getSerializable(pExtra);
        assertEquals(pPatient, ((PatientBeans) patient).getServerPK());
    }

    @Test
    public void menuCallsDrivesToAndLocatesThePatient() {
        // Call and location permissions are granted up front, before the menu actions that use
        // them are picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A resolve info registered for the navigation intent on the first patient's address, with
        // the maps package set, so the package manager reports an app that can handle it.
        final ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "MapsActivity";
        final PatientsActivity screen = open();
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("google.navigation:q=14 rue des Lilas, Paris, 75011")).setPackage(maps.activityInfo.packageName), maps);

        // The call intent dials the first patient's number directly, with ACTION_CALL rather than
        // a dial screen.
        menu(screen, 0, PatientMenu.PHONE);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:0143000001", intent.getDataString());

        menu(screen, 0, PatientMenu.NAVIGATION);
        intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("google.navigation:q=14 rue des Lilas, Paris, 75011", intent.getDataString());

        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.75);
        here.setLongitude(4.85);
        here.setTime(System.currentTimeMillis());
        // A simulated GPS fix with the current time, to be stored on the second patient once the
        // confirmation dialog is accepted.
        shadowOf((LocationManager) screen.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        menu(screen, 1, PatientMenu.LOCATION);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs the save posted by the dialog button before the device is read.
        shadowOf(Looper.getMainLooper()).idle();
        final PatientBeans stored = new PatientDaoImpl(screen).findByServerPK(environment(), "201");
        // The tolerance of 1e-9 allows only a negligible difference from the simulated fix.
        assertEquals(45.75, stored.getLatitude(), 1e-9);
        assertEquals(4.85, stored.getLongitude(), 1e-9);
    }

    @Test
    public void menuDeclaresDeceasedThenRevives() throws Exception {
        final PatientsActivity screen = open();
        // Row 2 is the third own patient, key 202. The date picker's months are zero-based, so
        // 2024, 0, 15 must be stored as 2024-01-15.
        menu(screen, 2, PatientMenu.DCD);
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 0, 15);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // hidden from the living, on the device and then on the server
        waitFor(() -> rows(screen) == 2);
        // The REST DAO reads the patient from the server by external key, while the SQL DAO below
        // reads the device copy.
        final fr.raldario.slc_med_core.dao.rest.PatientDaoImpl server = new fr.raldario.slc_med_core.dao.rest.PatientDaoImpl(screen);
        waitFor(() -> server.findByExternalPK(environment(), "IPE202").getDeathday() != null);
        assertEquals("2024-01-15", new SimpleDateFormat("yyyy-MM-dd").format(
                new PatientDaoImpl(screen).findByServerPK(environment(), "202").getDeathday()));

        final ViewGroup filters = screen.findViewById(R.id.patients_filters);
        // The fourth filter shows only deceased patients: now just the one declared above.
        filters.getChildAt(3).performClick();
        waitFor(() -> rows(screen) == 1 && name(screen, 0).equals("SIMON Marie"));
        // The same menu item on a deceased patient revives it: it leaves the deceased list, and
        // its death day is cleared on the server.
        menu(screen, 0, PatientMenu.DCD);
        waitFor(() -> rows(screen) == 0);
        waitFor(() -> server.findByExternalPK(environment(), "IPE202").getDeathday() == null);
    }

    /**
     * Reads the field's background tint. The test compares it with red for a missing required
     * value, orange for a recommended one, and blue otherwise.
     */
    private static int tint(final PatientActivity pForm, final int pField) {
        return ((com.google.android.material.textfield.TextInputEditText) pForm.findViewById(pField))
                .getSupportBackgroundTintList().getDefaultColor();
    }

    /** Presses validate (or back) and checks the form refused, with the missing-value error. */
    private static void assertRefused(final PatientActivity pForm, final Runnable pPress) {
        // The press is passed as a Runnable so the same check serves both the validate item and
        // back.
        pPress.run();
        final Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(pForm.getString(R.string.patient_error_missing_value),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
        // A refusal must leave the form open, with its values kept for correction.
        assertFalse(pForm.isFinishing());
    }

    @Test
    public void createsAPatientFromTheFormRulesThenSavesItWithItsVisit() {
        final PatientsActivity screen = open();
        screen.findViewById(R.id.patients_add).performClick();
        final PatientActivity form = next(screen, PatientActivity.class);
        // The three tint colors are resolved from the form's own resources, so the comparisons
        // follow any theme change.
        final int red = form.getColor(R.color.holo_red_light);
        final int orange = form.getColor(R.color.holo_orange_light);
        final int blue = form.getColor(R.color.holo_blue_light);
        // form "-2": name, first name, sex and birth date required, birth name recommended
        assertEquals(red, tint(form, R.id.patient_name));
        assertEquals(orange, tint(form, R.id.patient_birthname));
        assertEquals(blue, tint(form, R.id.patient_city));
        assertRefused(form, () -> shadowOf(form).clickMenuItem(R.id.action_valid));

        ((EditText) form.findViewById(R.id.patient_name)).setText("NOUVEAU");
        ((EditText) form.findViewById(R.id.patient_firstname)).setText("Lea");
        // Filling the name turns its tint from red to blue.
        assertEquals(blue, tint(form, R.id.patient_name));
        form.findViewById(R.id.patient_sex_f).performClick();
        assertRefused(form, () -> shadowOf(form).clickMenuItem(R.id.action_valid)); // no birth date yet

        form.findViewById(R.id.patient_birthdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 2 is March, so the birthday must come out as 2001-03-04.
        picker.updateDate(2001, 2, 4);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(blue, tint(form, R.id.patient_birthdate));
        ((EditText) form.findViewById(R.id.patient_email)).setText("lea@");
        assertRefused(form, () -> shadowOf(form).clickMenuItem(R.id.action_valid)); // a bad email
        ((EditText) form.findViewById(R.id.patient_email)).setText("lea@example.fr");

        shadowOf(form).clickMenuItem(R.id.action_valid);
        // A valid form finishes and opens a visit carrying the new, unsaved patient in its record.
        assertTrue(form.isFinishing());
        final AppointmentActivity visit = next(form, AppointmentActivity.class);
        final PatientBeans patient = ((SampleRecord) visit.getIntent().getSerializableExtra(AppointmentActivity.EXTRA_RECORD))
                .getAppointment().getPatient();
        assertEquals("F", patient.getSex());
        assertEquals("2001-03-04", new SimpleDateFormat("yyyy-MM-dd").format(patient.getBirthday()));

        // the visit's save keeps the patient on the device, then on the server, which numbers it
        visit.findViewById(R.id.appointment_clinic).performClick();
        // The clinic screen's validation is what saves the visit, and with it the patient.
        final ClinicActivity clinic = next(visit, ClinicActivity.class);
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        final PatientDaoImpl device = new PatientDaoImpl(clinic);
        // The server key appears only once the server has saved the patient, so this one wait
        // covers both the device and the server steps.
        waitFor(() -> saved(device, "NOUVEAU") != null && saved(device, "NOUVEAU").getServerPK() != null);
        assertEquals("lea@example.fr", saved(device, "NOUVEAU").getMail());

        // the laboratory makes it one of the sampler's patients: a refresh lists it, and the search finds it by its
        // name, also once renamed and saved again
        screen.onRefresh();
        // The list reaches 4 rows only after the laboratory has linked the new patient to the
        // sampler.
        waitFor(() -> rows(screen) == 4);
        final SearchView search = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("nouv", false);
        waitFor(() -> rows(screen) == 1 && name(screen, 0).equals("NOUVEAU Lea"));
        row(screen, 0).performClick();
        final AppointmentActivity again = next(screen, AppointmentActivity.class);
        again.findViewById(R.id.patient_edit).performClick();
        // The edit intent is peeked rather than consumed, so next can still open the form and the
        // same intent can carry the result back.
        final Intent edit = shadowOf(again).peekNextStartedActivity();
        final PatientActivity rename = next(again, PatientActivity.class);
        ((EditText) rename.findViewById(R.id.patient_name)).setText("DURANDE");
        // Back on a valid form finishes it with RESULT_OK and the edited patient. The result is
        // then handed to the visit by hand.
        rename.onBackPressed();
        shadowOf(again).receiveResult(edit, android.app.Activity.RESULT_OK, shadowOf(rename).getResultIntent());
        again.findViewById(R.id.appointment_clinic).performClick();
        shadowOf(next(again, ClinicActivity.class)).clickMenuItem(R.id.action_valid);
        // The new name reaches the device through a second clinic validation.
        waitFor(() -> saved(device, "DURANDE") != null);
        search.setQuery("dura", false);
        waitFor(() -> rows(screen) == 1 && name(screen, 0).equals("DURANDE Lea"));
    }

    /**
     * Walks every device patient of the sampler and compares the name exactly. It returns null
     * when none matches, which the waits above treat as not yet saved.
     */
    private static PatientBeans saved(final PatientDaoImpl pDao, final String pName) {
        for (final PatientBeans patient : pDao.findBySampler(environment(), null)) {
            if (pName.equals(patient.getName())) {
                return patient;
            }
        }
        return null;
    }

    @Test
    public void editFormLocksTheKnownIdentityAndReturnsTheEditedPatient() {
        final PatientsActivity screen = open();
        row(screen, 1).performClick();
        final AppointmentActivity visit = next(screen, AppointmentActivity.class);
        visit.findViewById(R.id.patient_edit).performClick();
        // Peeked for the same reason as in the creation test: to hand the form's result back to
        // this visit.
        final Intent edit = shadowOf(visit).peekNextStartedActivity();
        final PatientActivity form = next(visit, PatientActivity.class);
        // MOREAU came from the laboratory (external key IPE201): its identity is locked
        assertEquals(View.VISIBLE, form.findViewById(R.id.patient_id_lock_identity).getVisibility());
        // The identity fields are disabled while contact fields such as the email stay editable.
        assertFalse(form.findViewById(R.id.patient_name).isEnabled());
        assertFalse(form.findViewById(R.id.patient_sex_m).isEnabled());
        assertTrue(form.findViewById(R.id.patient_email).isEnabled());

        ((EditText) form.findViewById(R.id.patient_email)).setText("paul@");
        // Back also validates the form, so a bad email is refused and the form stays open.
        assertRefused(form, form::onBackPressed);
        ((EditText) form.findViewById(R.id.patient_email)).setText("paul@example.fr");
        form.onBackPressed();
        assertTrue(form.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(form).getResultCode());
        final PatientBeans edited = (PatientBeans) shadowOf(form).getResultIntent().getSerializableExtra(PatientActivity.EXTRA_PATIENT);
        assertEquals("201", edited.getServerPK());
        assertEquals("paul@example.fr", edited.getMail());

        // Handing the result back to the visit must refresh its displayed email.
        shadowOf(visit).receiveResult(edit, android.app.Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals("paul@example.fr", ((TextView) visit.findViewById(R.id.patient_mail)).getText().toString());
    }
}
