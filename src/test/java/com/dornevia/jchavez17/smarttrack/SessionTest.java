/*
 * Checks two ways a session ends, and that both leave the app logged out. In the first, the
 * close-session item is chosen in the account screen's navigation drawer. In the second, the test
 * server forgets the token. Both tests finish with assertLoggedOut: SessionManager must no longer
 * report a login, and LoginActivity must be among the activities started. The first test also
 * checks that the server's sessions no longer hold the token.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppTestBase {

    @Test
    public void closeSessionFromTheDrawerEndsTheToken() {
        logIn("demo", "demo123");
        // The token is read before the drawer action, so the server check below looks for the
        // token that was live at login.
        String token = new SessionManager(RuntimeEnvironment.getApplication()).getUserAccessToken();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        NavigationView nav = account.findViewById(R.id.nav_view);
        account.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_close_session));
        settle();

        // The server's state is read while holding the server object's monitor, the same lock
        // every test here takes before reading it.
        synchronized (server) {
            assertFalse(server.state().getAsJsonObject("sessions").has(token));
        }
        assertLoggedOut();
    }

    @Test
    public void aForbiddenAnswerLogsOut() {
        Intent map = logIn("demo", "demo123");
        server.reset(); // the server forgets the token: its answers are now 403
        Robolectric.buildActivity(MapActivity.class, map).setup();
        settle();

        assertLoggedOut();
    }

    private static void assertLoggedOut() {
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        String opened = "";
        // getNextStartedActivity pops one intent per call, so the loop drains them all.
        // LoginActivity is then found even if other screens were started after it. The joined
        // class names are the assertion message, so a failure shows what opened instead.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened += i.getComponent().getClassName() + " ";
        }
        assertTrue(opened, opened.contains(LoginActivity.class.getName()));
    }
}
