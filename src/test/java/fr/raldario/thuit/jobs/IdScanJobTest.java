/*
 * Starts the identity scan from a new patient form. The scan SDK reports it is not activated, and
 * the capture screen shows that message in an AlertDialog. Confirming the dialog finishes the
 * capture with RESULT_CANCELED. Handing that result back to the form leaves the form open, with
 * the name typed before the scan still in place.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fr.raldario.thuit.AppTestCase;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.IdcheckioActivity;
import fr.raldario.thuit.activities.PatientActivity;
import fr.raldario.thuit.activities.PatientsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class IdScanJobTest extends AppTestCase {

    /** The licence server refuses the licence: the scan screen tells why and gives the form back as typed. */
    @Test
    public void scanBehindTheLicenceReportsNotActivated() {
        AppointmentsActivity main = login("ide1", "secret1");
        main.onPatientClick(null);
        PatientsActivity patients = next(main, PatientsActivity.class);
        patients.findViewById(R.id.patients_add).performClick();
        PatientActivity form = next(patients, PatientActivity.class);
        ((EditText) form.findViewById(R.id.patient_name)).setText("DUPONT");

        // The phone-state permission is granted before the scan button is pressed, and the button
        // must be visible.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        View scan = form.findViewById(R.id.patient_scan_identity);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        // Peeking leaves the intent queued for next(...). The intent is kept because receiveResult
        // needs it to match the original request.
        Intent scanIntent = shadowOf(form).peekNextStartedActivityForResult().intent;
        IdcheckioActivity capture = next(form, IdcheckioActivity.class);

        // The not-activated dialog appears asynchronously, so the test waits until it is both
        // created and showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The idcheckiosdk is not activated. Look at Idcheckio.activate(...)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button is what finishes the capture activity.
        waitFor(capture::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        // Robolectric does not pass results between activities by itself, so the capture's result
        // code and intent are fed back to the form by hand.
        shadowOf(form).receiveResult(scanIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertFalse(form.isFinishing());
        assertEquals("DUPONT", ((EditText) form.findViewById(R.id.patient_name)).getText().toString());
    }
}
