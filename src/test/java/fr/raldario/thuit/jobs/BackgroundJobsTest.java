/*
 * Runs the sync, record and purge jobs through runJob after driving the app into the state each
 * one acts on, then checks what the LabServer stub, the notification manager, the broadcasts, the
 * log directory and the local DAOs hold afterwards. Three of the four tests pause the appointments
 * screen first, so the app is in the background when the job runs. validateOffline prepares both
 * record-job tests: it saves a visit while the server is stopped, then restarts the server on the
 * same port. The tests start, stop and reset the server themselves, and each test that stops it
 * restarts it before running the job.
 */
package fr.raldario.thuit.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evernote.android.job.Job;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.ClinicActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.PurgeService;
import fr.raldario.thuit.services.RecordService;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.PrescriptionDaoImpl;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The jobs that the login schedules, run as android-job runs them. Unsent orders: OrdersJobsTest. */
public class BackgroundJobsTest extends VisitTestCase {

    /** The action ShortcutBadger's default badger sends to the launcher first. */
    private static final String LAUNCHER_BADGE = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";

    @Test
    public void syncJobPushesThePendingSamplerNotifiesResultsUploadsLogsAndBadgesTheLauncher() throws Exception {
        final AppointmentsActivity main = main();
        final Application app = main.getApplication();
        final Environment environment = environment();
        // The app goes to the background; a refused sampler push is left to the job.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The clone leaves the environment's own sampler unchanged. The copy carries an average of
        // 25 and is flagged unsynchronized, and the server is expected to hold 25 only after the
        // job has run.
        final SamplerBeans sampler = environment.getSampler().clone();
        sampler.setAverageSampling(25);
        sampler.setSync(false);
        SyncService.sampler(sampler);
        // Writing an ERROR entry makes the log directory non-empty, so the later check that it
        // holds no file shows that the sync sent and removed the logs.
        Logger.log(LogLevel.ERROR, app, environment, "before the sync", getClass(), "sync");
        final File logs = new File(app.getFilesDir(), "log");
        assertTrue(logs.list().length > 0);
        // A resolver for the badge action gives the launcher badge broadcast a target package; the
        // test later reads the broadcast intents for that action.
        final ResolveInfo launcher = new ResolveInfo();
        launcher.resolvePackageName = "launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(LAUNCHER_BADGE), launcher);
        // The laboratory publishes its results again: a stand-in seeded anew dates its beans anew.
        awaitTasks();
        // Waiting a second before reseeding keeps the new dates apart from those of the first
        // download. The port comes from Environment.URL formatted with an empty laboratory, so the
        // server restarts where the app expects it.
        Thread.sleep(1000);
        LabServer.reset();
        LabServer.start(URI.create(String.format(Environment.URL, "")).getPort());

        assertEquals(Job.Result.SUCCESS, runJob(SyncService.TAG));
        assertEquals(25, server("sampler/100").path("averageSampling").asInt());
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification -1 carries the results count: two unread results give number 2, and its
        // channel must exist for it to show on Android versions that use channels.
        final Notification results = shadowOf(notifications).getNotification(-1);
        assertEquals(2, results.number);
        assertNotNull(notifications.getNotificationChannel(results.getChannelId()));
        // 2 unread results + 1 unseen video + 0 unsent LabPad results
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent badge = null;
        // The loop keeps the last intent with the badge action, so when several badge broadcasts
        // were sent, the latest count is the one checked.
        for (final Intent intent : sent) {
            badge = LAUNCHER_BADGE.equals(intent.getAction()) ? intent : badge;
        }
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(0, logs.list().length);
        UserKeyBeans lastSync = null;
        // Picks the last key whose form field is the last-download key; a non-null data date on it
        // shows that the sync recorded its download.
        for (final UserKeyBeans key : environment.getSampler().getKeys()) {
            lastSync = UserKeyBeans.KEY_LAST_DOWNLOAD.equals(key.getFormFieldId()) ? key : lastSync;
        }
        assertNotNull(lastSync.getDataDate());
    }

    @Test
    public void recordJobSendsAVisitSavedOffline() throws Exception {
        // The visit is saved locally but unsent, which the server's missing collection date
        // confirms before the job runs.
        final int port = validateOffline("301");
        assertFalse(server("appointment/301").hasNonNull("dateCollection"));

        assertEquals(Job.Result.SUCCESS, runJob(RecordService.TAG));
        // The server is polled until visit 301 carries a collection date, rather than read once.
        waitFor(() -> server("appointment/301").hasNonNull("dateCollection"));
        // the app is in the background: the sent visit is notified
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification -2 tells of a sent visit; it is expected because validateOffline left the
        // app paused.
        waitFor(() -> shadowOf(notifications).getNotification(-2) != null);
        assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getNotification(-2).getChannelId()));
        // a restarted server keeps what it was sent
        LabServer.stop();
        LabServer.start(port);
        assertTrue(server("appointment/301").hasNonNull("dateCollection"));
    }

    @Test
    public void purgeJobDeletesVisitsWithTheirPrescriptionFileAndResultsOlderThanTheSamplersDays() throws Exception {
        final AppointmentsActivity main = main();
        final Environment environment = environment();
        final AppointmentDaoImpl appointments = new AppointmentDaoImpl(main);
        final AnalysisResultHeaderDaoImpl results = new AnalysisResultHeaderDaoImpl(main);
        // The first download must have stored visit 305 and at least one result of sampler 100, or
        // the purge would have nothing to delete.
        waitFor(() -> appointments.findByServerPK(environment, "305") != null && results.count(environment, "100", null, null) > 0);
        final PrescriptionBeans prescription = appointments.findByServerPK(environment, "305").getPrescription();
        // Linking the prescription and creating an empty file of that name in the app's files
        // directory lets the test check that the purge deletes the file along with the visit.
        prescription.setLink("prescription305");
        new PrescriptionDaoImpl(main).update(environment, prescription);
        final File file = main.getFileStreamPath("prescription305");
        assertTrue(file.createNewFile());
        // Five days: the visits of 7 and 30 days ago and the results of 6 days ago are past it.
        environment.getSampler().setBleedingDaysNumber(5);

        assertEquals(Job.Result.SUCCESS, runJob(PurgeService.TAG));
        assertNull(appointments.findByServerPK(environment, "305"));
        assertFalse(file.exists());
        assertNotNull("a prescription still to renew is kept", appointments.findByServerPK(environment, "303"));
        // Visit 300 falls inside the five days and stays.
        assertNotNull(appointments.findByServerPK(environment, "300"));
        // Every result of sampler 100 is past the limit, so none remain.
        assertEquals(0, results.count(environment, "100", null, null));
    }

    @Test
    public void recordJobCountsAVisitTheServerNoLongerHoldsAsNotSentAndTriesItAgainLater() throws Exception {
        validateOffline("301");
        // The HTTP DELETE, answered with 200, removes the visit from the server, so the job's send
        // of 301 has nothing to match.
        final HttpURLConnection delete = connect("appointment/301");
        delete.setRequestMethod("DELETE");
        assertEquals(200, delete.getResponseCode());

        assertEquals(Job.Result.SUCCESS, runJob(RecordService.TAG));
        awaitTasks();
        // No sent-visit notification -2 appears, since the server accepted nothing.
        assertNull(shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-2));
        final AppointmentBeans visit = new AppointmentDaoImpl(RuntimeEnvironment.getApplication()).findByServerPK(environment(), "301");
        // The visit is neither flagged in error nor marked synchronized, so it stays pending for a
        // later run of the record job.
        assertFalse(visit.isError());
        assertNotEquals(AppointmentBeans.Status.SYNCHRONIZED, visit.getStatus());
    }

    /** Validates the visit's clinic screen with the server out of reach, then puts the app in the background; the server's port. */
    private int validateOffline(final String pServerPK) throws Exception {
        final int port = URI.create(String.format(Environment.URL, "")).getPort();
        final AppointmentActivity visit = openAppointment(main(), pServerPK);
        // Stopping the server before validating forces the clinic screen to save the visit
        // offline.
        LabServer.stop();
        final ClinicActivity clinic = open(visit, R.id.appointment_clinic, ClinicActivity.class);
        shadowOf(clinic).clickMenuItem(R.id.action_valid);
        // Validating leads back to the appointments screen. Pausing that screen puts the app in
        // the background, and awaiting the tasks lets the offline save finish before the server
        // comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(next(clinic, AppointmentsActivity.class));
        awaitTasks();
        LabServer.start(port);
        return port;
    }

    /**
     * The running application's environment, which the DAO lookups take as their first argument.
     */
    private static Environment environment() {
        return ((ThuitApplication) RuntimeEnvironment.getApplication()).getEnvironment();
    }
}
