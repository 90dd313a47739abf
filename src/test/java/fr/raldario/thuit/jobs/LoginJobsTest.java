/*
 * Exercises login with the LabServer running and stopped. The cases are a successful online login
 * that fills local data and schedules jobs, a refused password and an unknown laboratory, offline
 * wrong passwords that lead to a lock, and an offline login from stored data. connect(...) types
 * the fields, presses connect and returns the text of the error AlertDialog the attempt produces.
 * It also asserts the password field stays enabled and no activity was started. The offline cases
 * first log in online, then call LabServer.stop().
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.JobManager;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.AppTestCase;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.LoginActivity;
import fr.raldario.thuit.environment.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Logging in online and offline, and the login's error paths. */
public class LoginJobsTest extends AppTestCase {

    @Test
    public void onlineLoginLoadsTheDataAndShowsTheDaysAppointments() {
        final AppointmentsActivity main = login("ide1", "secret1");

        // The progress dialog showed the load labels, up to the last one (the lands).
        assertEquals(main.getString(R.string.login_label_load_land), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // loadData filled SQLite and Services.startJobs scheduled the sync, record and purge jobs.
        final Environment environment = ((ThuitApplication) main.getApplication()).getEnvironment();
        // Sampler "100" is the record the server holds for this user, now stored in the
        // environment.
        assertEquals("100", environment.getSampler().getServerPK());
        assertNotNull(environment.getOffice());
        assertNotNull(new CatalogDaoImpl(main).findByServerPK(environment, CatalogDao.DMDIV_LABPAD.toString()));
        assertNotNull(new PatientDaoImpl(main).findByServerPK(environment, "201"));
        // The job scheduler must hold exactly three requests after login.
        assertEquals(3, JobManager.instance().getAllJobRequests().size());

        // The day's appointments load asynchronously, so the two rows are awaited.
        waitFor(() -> rows(main).getAdapter().getItemCount() == 2);
    }

    @Test
    public void wrongCredentialsShowTheirErrorsAndOfflineFailuresLockTheLogin() {
        // Online: the server refuses the password; an unknown laboratory is told as such.
        LoginActivity login = startApp();
        assertEquals(msg(R.string.login_error_info_connexion), connect(login, "ide1", "wrong", LabServer.laboratory()));
        // An empty password gets the same connection error as a wrong one.
        assertEquals(msg(R.string.login_error_info_connexion), connect(login, "ide1", "", LabServer.laboratory()));
        // A laboratory code the server does not know gets its own message, distinct from the
        // credentials error.
        assertEquals(msg(R.string.login_error_unknow_laboratory), connect(login, "ide1", "secret1", "nolab"));

        // Offline, after a first login: each wrong password counts; the third (loginQuantityMax) locks for loginDelay.
        login("ide1", "secret1");
        LabServer.stop();
        login = startApp();
        // The first two offline failures give the ordinary connection error.
        assertEquals(msg(R.string.login_error_info_connexion), connect(login, "ide1", "wrong", null));
        assertEquals(msg(R.string.login_error_info_connexion), connect(login, "ide1", "wrong", null));
        // The third failure returns the lock message formatted with 5, and the lock state is then
        // checked on the same screen.
        assertEquals(login.getString(R.string.login_error_lock_connexion, 5), connect(login, "ide1", "wrong", null));
        assertLocked(login);

        // A cold start (no environment in the application yet) opens on the locked screen.
        ((ThuitApplication) login.getApplication()).setEnvironment(null);
        // Restarting with no environment must still show the locked screen.
        assertLocked(startApp());
    }

    @Test
    public void offlineLoginUsesTheLocalData() {
        login("ide1", "secret1");
        LabServer.stop();

        final LoginActivity login = startApp();
        // The offline start prefills the stored login, upper-cased, so only the password is typed.
        assertEquals("IDE1", ((EditText) login.findViewById(R.id.login_login)).getText().toString());
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        login.findViewById(R.id.login_connect).performClick();
        // The main screen starts asynchronously, so the test waits for a started-activity intent
        // before next(...) takes it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        final AppointmentsActivity main = next(login, AppointmentsActivity.class);
        waitFor(() -> rows(main).getAdapter().getItemCount() == 2);
    }

    /** Types the fields (a null laboratory keeps the remembered one), presses connect, returns the error shown. */
    private String connect(final LoginActivity pLogin, final String pUser, final String pPassword, final String pLabo) {
        ((EditText) pLogin.findViewById(R.id.login_login)).setText(pUser);
        ((EditText) pLogin.findViewById(R.id.login_password)).setText(pPassword);
        if (pLabo != null) {
            ((EditText) pLogin.findViewById(R.id.login_labo)).setText(pLabo);
        }
        // The previous dialog is remembered, so the wait accepts only a new dialog. A
        // ProgressDialog is not an androidx AlertDialog, so one shown during the attempt does not
        // end the wait.
        final Dialog before = ShadowDialog.getLatestDialog();
        pLogin.findViewById(R.id.login_connect).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // After any failure the password field must be editable again, and no screen may have been
        // started.
        assertTrue(pLogin.findViewById(R.id.login_password).isEnabled());
        assertNull(shadowOf(pLogin).peekNextStartedActivity());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The error dialog is dismissed, so the next connect call starts without it on screen.
        dialog.dismiss();
        return message;
    }

    private static void assertLocked(final LoginActivity pLogin) {
        final Button connect = pLogin.findViewById(R.id.login_connect);
        assertFalse(connect.isEnabled());
        // Only the part of the lock-time string before its first '%' placeholder is compared. The
        // check therefore holds whatever remaining time is formatted into the button text.
        assertTrue(connect.getText().toString(), connect.getText().toString().startsWith(msg(R.string.login_error_lock_connexion_time).split("%")[0]));
    }

    private static String msg(final int pId) {
        return RuntimeEnvironment.getApplication().getString(pId);
    }

    /**
     * This accessor is package-private, so other classes in this package can reach the main list
     * too.
     */
    static RecyclerView rows(final AppointmentsActivity pMain) {
        return pMain.findViewById(R.id.apps_list);
    }
}
