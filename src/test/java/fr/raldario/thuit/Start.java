package fr.raldario.thuit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.raldario.thuit.activities.LoginActivity;
import fr.raldario.thuit.environment.Environment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command's launcher: does the host's part. Starts the server stand-in on the "server.port" setting (a
 * free port if unset), starts the app under Robolectric pointed at it and prints what the first screen shows.
 */
public final class Start {

    public static void main(final String[] pArgs) {
        final Result result = new JUnitCore().run(FirstScreen.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Run by main, in Robolectric's sandbox. */
    public static class FirstScreen extends AppTestCase {

        @Test
        public void show() {
            final LoginActivity login = startApp();
            System.out.println("Server stand-in: " + Environment.URL + " (laboratory \"" + fr.raldario.stub.server.LabServer.laboratory() + "\")");
            System.out.println(login.getClass().getSimpleName() + " shows:");
            print(login.findViewById(android.R.id.content));
        }

        private static void print(final View pView) {
            if (pView instanceof TextView && pView.getVisibility() == View.VISIBLE) {
                final TextView text = (TextView) pView;
                System.out.println("  " + pView.getClass().getSimpleName() + " [" + (text.getText().length() > 0 ? text.getText() : text.getHint()) + "]");
            } else if (pView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                    print(((ViewGroup) pView).getChildAt(i));
                }
            }
        }
    }
}
