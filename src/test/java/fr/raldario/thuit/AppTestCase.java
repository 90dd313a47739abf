package fr.raldario.thuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.stub.server.LabServer;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.LoginActivity;
import fr.raldario.thuit.environment.Environment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the app as its host does: ThuitApplication from the manifest, the launcher activity, then
 * each screen from the intent that the one before started, against the laboratory server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTestCase {

    /** Starts the stand-in on the "server.port" setting, else on a free port. */
    @Before
    public void startServer() throws IOException {
        Environment.URL = "http://localhost:" + LabServer.start(Integer.getInteger("server.port", 0)) + "/%1$s";
    }

    /** Lets the server calls that the test's screens started end before the next test's server starts. */
    @After
    public void stopServer() {
        awaitTasks();
        LabServer.reset();
        final Environment environment = ((ThuitApplication) RuntimeEnvironment.getApplication()).getEnvironment();
        if (environment != null) {
            DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), environment).close();
        }
    }

    /** The manifest's launcher activity, as the host starts it. */
    protected LoginActivity startApp() {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity", launch);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /**
     * Types the login, password and the stand-in's laboratory, presses connect and waits for the main screen and the end
     * of its first load, which stores the sampler's visits that the other screens read.
     */
    protected AppointmentsActivity login(final String pLogin, final String pPassword) {
        final LoginActivity login = startApp();
        ((EditText) login.findViewById(R.id.login_login)).setText(pLogin);
        ((EditText) login.findViewById(R.id.login_password)).setText(pPassword);
        ((EditText) login.findViewById(R.id.login_labo)).setText(LabServer.laboratory());
        login.findViewById(R.id.login_connect).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        final AppointmentsActivity main = next(login, AppointmentsActivity.class);
        awaitTasks();
        return main;
    }

    /** Waits until the tasks that the app has handed to AsyncTask's serial executor (its server calls) have ended. */
    protected void awaitTasks() {
        final AtomicBoolean ended = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
        waitFor(ended::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that {@code pFrom} started last, after checking its class. */
    protected <T extends Activity> T next(final Activity pFrom, final Class<T> pClass) {
        final Intent intent = shadowOf(pFrom).getNextStartedActivity();
        assertNotNull(pFrom.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(pClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(pClass, intent).setup().get();
    }

    /**
     * Runs the job scheduled under that tag as the platform's job service does, off the main thread; a FAILURE is run
     * again, as android-job does later (three runs at most).
     */
    protected Job.Result runJob(final String pTag) {
        final JobRequest request = JobManager.instance().getAllJobRequestsForTag(pTag).iterator().next();
        final AtomicReference<Job.Result> result = new AtomicReference<>();
        for (int run = 0; run < 3 && result.get() != Job.Result.SUCCESS; run++) {
            final Thread job = new Thread(() -> result.set(new JobProxy.Common(RuntimeEnvironment.getApplication(),
                    new JobCat("test"), request.getJobId()).executeJobRequest(request, null)));
            job.start();
            waitFor(() -> !job.isAlive());
        }
        return result.get();
    }

    /** Runs the main looper while background tasks work, until the condition holds (90 s at most, for a loaded machine). */
    protected void waitFor(final BooleanSupplier pCondition) {
        final long end = System.currentTimeMillis() + 90000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pCondition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (final InterruptedException pE) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    /** Draws a PDF view at the page size of the stand-in's PDFs (595 x 842): their black box (100..300 x 242..442) on white. */
    protected static void assertShowsBox(final View pView) {
        pView.measure(View.MeasureSpec.makeMeasureSpec(595, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(842, View.MeasureSpec.EXACTLY));
        pView.layout(0, 0, 595, 842);
        final Bitmap drawn = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888);
        pView.draw(new Canvas(drawn));
        assertEquals(Color.BLACK, drawn.getPixel(200, 342));
        assertEquals(Color.WHITE, drawn.getPixel(500, 700));
    }
}
