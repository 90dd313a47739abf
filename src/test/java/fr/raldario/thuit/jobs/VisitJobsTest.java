/*
 * Drives the clinic screen of a visit end to end through Robolectric and checks what reaches the
 * lab server over HTTP. Each test logs in, opens an appointment from the main list, fills the
 * clinic screen or its sub-screens, validates with the menu action, and then polls the server's
 * copy of the appointment, because sending runs in the background. The last test stops the server
 * while two visits are saved, so both stay unsent. It then restarts the server on the same port
 * and sends the visits from the synchronize screen, where a visit the server refuses stays listed
 * in red.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.AnticoagulantActivity;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.ClinicActivity;
import fr.raldario.thuit.activities.DrugActivity;
import fr.raldario.thuit.activities.PredefinedCommentActivity;
import fr.raldario.thuit.activities.SynchronizeActivity;
import fr.raldario.thuit.environment.Environment;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;

/** The clinic screen ends the visit, and unsent visits are sent by hand. */
public class VisitJobsTest extends VisitTestCase {

    /**
     * Weight, height, comment and kit barcode entered on the clinic screen must all arrive on
     * appointment 300 once the save returns to the appointment list.
     */
    @Test
    public void clinicSaveSendsTheVisit() {
        final AppointmentActivity visit = openAppointment(main(), "300");
        final ClinicActivity clinic = open(visit, R.id.appointment_clinic, ClinicActivity.class);
        ((EditText) clinic.findViewById(R.id.clinic_weight_value)).setText("72,5");
        ((EditText) clinic.findViewById(R.id.clinic_size_value)).setText("165");
        ((EditText) clinic.findViewById(R.id.clinic_comment_edittext)).setText("A jeun");
        scanKit(clinic, "LBD00000300");
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        next(clinic, AppointmentsActivity.class);

        // The send is asynchronous, so the test polls until the weight appears. The typed "72,5"
        // uses a decimal comma and is stored as 72500, a factor of 1000.
        waitFor(() -> server("appointment/300").path("patientWeight").asInt() == 72500);
        final JsonNode appointment = server("appointment/300");
        assertEquals(165, appointment.path("patientHeight").asInt());
        assertEquals("A jeun", appointment.path("clinicalInformation").asText());
        // The scanned kit becomes the first entry of the appointment's barcode list.
        assertEquals("LBD00000300", appointment.path("barcodeList").path(0).path("number").asText());
        assertEquals("IPE200", appointment.path("patient").path("externalPk").asText());
        // No date is typed, yet the saved visit must carry a collection date.
        assertTrue(appointment.hasNonNull("dateCollection"));
    }

    /**
     * Each sub-screen of the clinic screen returns its pick through an activity result, and the
     * clinic screen's labels reflect that pick before the whole visit is sent.
     */
    @Test
    public void clinicTakesDrugsAnticoagulantAndPredefinedComments() {
        final ClinicActivity clinic = open(openAppointment(main(), "300"), R.id.appointment_clinic, ClinicActivity.class);

        final DrugActivity drugs = open(clinic, R.id.clinic_medoc, DrugActivity.class);
        // Picks the first drug through a real spinner selection, so the screen's selection
        // listener fires as it would on a tap.
        select(((FloatLabelSpinner) drugs.findViewById(R.id.drug_name)).getSpinner(), 0);
        drugs.findViewById(R.id.drug_add).performClick();
        back(drugs, clinic);
        // The counter label confirms that the drug came back with the result.
        assertEquals("1 médicament", ((TextView) clinic.findViewById(R.id.clinic_medoc_label)).getText().toString());

        final AnticoagulantActivity anticoagulant = open(clinic, R.id.clinic_anticoa, AnticoagulantActivity.class);
        select(((FloatLabelSpinner) anticoagulant.findViewById(R.id.anticoagulant_name)).getSpinner(), 1);
        final EditText dosage = anticoagulant.findViewById(R.id.anticoagulant_dosage);
        dosage.performClick();
        // Advances the main looper clock by 200 ms so that work posted after the tap, such as
        // showing the custom keyboard, runs before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final ViewGroup keyboard = anticoagulant.findViewById(R.id.custom_keyboard_flow_layout);
        assertEquals(View.VISIBLE, anticoagulant.findViewById(R.id.keyboard_relative_layout).getVisibility());
        keyboard.getChildAt(0).performClick();
        assertEquals("1 cp", dosage.getText().toString());
        // The first back press only hides the open keyboard and leaves the screen up. The second,
        // inside back, finishes the screen and hands its result over.
        anticoagulant.onBackPressed();
        assertEquals(View.GONE, anticoagulant.findViewById(R.id.keyboard_relative_layout).getVisibility());
        back(anticoagulant, clinic);
        // A visible delete button is the sign that the anticoagulant came back to the clinic
        // screen.
        assertEquals(View.VISIBLE, clinic.findViewById(R.id.clinic_anticoa_delete).getVisibility());

        // Calls the click handler directly, with no view, to start the predefined comment list.
        clinic.onAddPredefinedCommentClick(null);
        final PredefinedCommentActivity comments = next(clinic, PredefinedCommentActivity.class);
        final RecyclerView list = comments.findViewById(R.id.comment_list);
        // The comment list fills asynchronously, so the test waits for at least one row before
        // tapping the first.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        click(list, 0);
        back(comments, clinic);
        assertEquals("Patient absent", ((TextView) clinic.findViewById(R.id.clinic_comment_predefined)).getText().toString());

        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        next(clinic, AppointmentsActivity.class);
        // One drug plus the anticoagulant are expected to make two entries in drugList, and the
        // chosen predefined comment makes one entry in sentenceList.
        waitFor(() -> server("appointment/300").path("drugList").size() == 2);
        assertEquals(1, server("appointment/300").path("sentenceList").size());
    }

    /**
     * Visits saved while the server is down must stay on the device and go out from the
     * synchronize screen. The refused visit must stay listed, marked in red, while the accepted
     * one leaves the list.
     */
    @Test
    public void synchronizeSendsUnsentVisitsAndShowsRefusedOnesInError() throws IOException {
        // Two visits saved while the server is out of reach stay unsent; the first reuses a kit
        // barcode that the server already holds for another appointment.
        final int port = new URL(String.format(Environment.URL, "")).getPort();
        final AppointmentActivity visit = openAppointment(main(), "300");
        // Stopping the server before either save makes both sends fail.
        LabServer.stop();
        ClinicActivity clinic = open(visit, R.id.appointment_clinic, ClinicActivity.class);
        scanKit(clinic, "LBD00000303");
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        AppointmentsActivity main = next(clinic, AppointmentsActivity.class);
        clinic = open(openAppointment(main, "301"), R.id.appointment_clinic, ClinicActivity.class);
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        main = next(clinic, AppointmentsActivity.class);
        // Lets the failed background sends finish before the server comes back, so neither visit
        // is sent early.
        awaitTasks();
        LabServer.start(port);

        shadowOf(main).clickMenuItem(R.id.action_apps_sync);
        final SynchronizeActivity sync = next(main, SynchronizeActivity.class);
        final RecyclerView rows = sync.findViewById(R.id.synchronize_list);
        // Both unsent visits are listed.
        assertEquals(2, rows.getAdapter().getItemCount());
        ((ViewGroup) rows.getParent()).getChildAt(1).performClick();
        // The synchronize screen reports RESULT_OK when the send pass is over.
        waitFor(() -> shadowOf(sync).getResultCode() == Activity.RESULT_OK);

        assertTrue(server("appointment/301").hasNonNull("dateCollection"));
        // An empty barcode list on appointment 300 shows that the server did not take that visit's
        // kit.
        assertTrue(server("appointment/300").path("barcodeList").isEmpty());
        // The accepted visit leaves the list, so only the refused one remains.
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        final TextView refused = row(rows, 0).findViewById(R.id.row_appointment_name);
        assertEquals("LEROY Jeanne", refused.getText().toString());
        // The refused row's name is drawn in the light red color.
        assertEquals(sync.getColor(R.color.holo_red_light), refused.getCurrentTextColor());

        // The manual sync is the last one: the sampler keeps its date.
        boolean lastSync = false;
        // ORs over every sampler key: the flag ends true only if some key is the last-download key
        // and carries a date.
        for (final UserKeyBeans key : ((ThuitApplication) sync.getApplication()).getEnvironment().getSampler().getKeys()) {
            lastSync |= UserKeyBeans.KEY_LAST_DOWNLOAD.equals(key.getFormFieldId()) && key.getDataDate() != null;
        }
        assertTrue(lastSync);
    }
}
