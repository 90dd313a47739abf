/*
 * Boots the app through startApp and checks that it lands on a ready login screen, with the
 * application's badge receiver registered.
 */
package fr.raldario.thuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import fr.raldario.thuit.activities.LoginActivity;

import org.junit.Test;

/** The app starts from its manifest to the login screen. */
public class StartTest extends AppTestCase {

    @Test
    public void startsToTheLoginScreen() {
        final LoginActivity login = startApp();

        // ThuitApplication.onCreate ran: it registered the badge receiver.
        assertTrue(shadowOf(login.getApplication()).hasReceiverForIntent(new Intent("fr.raldario.thuit.BADGE")));
        // Each of the four login views is checked for both visibility and enabled state, so a
        // hidden or disabled one fails the test.
        for (final int id : new int[] {R.id.login_login, R.id.login_password, R.id.login_labo, R.id.login_connect}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
            assertTrue(login.findViewById(id).isEnabled());
        }
    }
}
