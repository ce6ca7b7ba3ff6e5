/*
 * Checks that the navigation drawer and the account screen open the expected screens, and that
 * building several screens reuses one Volley queue rather than starting new dispatcher threads.
 * Each test logs in first, so the stored session is there when a screen is built with Robolectric.
 * After a click, opened reads the next started intent from the activity's shadow and reduces it to
 * a simple class name. choose hands a menu item straight to onNavigationItemSelected instead of
 * tapping the drawer.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dornevia.jchavez17.smarttrack.Notifications.NotificationsActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestBase {

    @Test
    public void drawerShowsTheUserAndOpensEachScreen() {
        logIn("demo", "demo123");
        ReportsActivity screen = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        // Setup must leave the screen open; if the check that runs during setup had closed it,
        // isFinishing would already be true.
        assertFalse("la revisión de Google Play cerró la pantalla", screen.isFinishing());

        View header = ((NavigationView) screen.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header shows the name and unit count of the logged-in demo user, as held in the
        // server's fleet data.
        assertEquals("Laura Garza Treviño", ((TextView) header.findViewById(R.id.textView)).getText().toString());
        assertEquals("5 unidades", ((TextView) header.findViewById(R.id.textView2)).getText().toString());
        header.findViewById(R.id.notificationsButton).performClick();
        assertEquals("NotificationsActivity", opened(screen));

        // Selecting the screen's own item starts nothing, so opened gets no intent and returns
        // null.
        assertNull("la pantalla actual no se abre otra vez", choose(screen, R.id.nav_reports));
        assertEquals("MapActivity", choose(screen, R.id.nav_map));
        assertEquals("ShowActivity", choose(screen, R.id.nav_show));
        assertEquals("ToolsActivity", choose(screen, R.id.nav_tools));
        assertEquals("AccountActivity", choose(screen, R.id.nav_account));
    }

    @Test
    public void accountLeadsToSettingsAndUsers() {
        logIn("demo", "demo123");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();

        account.findViewById(R.id.configurationButton).performClick();
        assertEquals("ConfigurationActivity", opened(account));
        account.findViewById(R.id.usersButton).performClick();
        assertEquals("UsersActivity", opened(account));
    }

    @Test
    public void screensSendThroughOneRequestQueue() {
        openMap();
        // Utility.getRequestQueue creates the queue on first use, so the count is taken after one
        // map has run; later screens should add no NetworkDispatcher threads.
        int dispatchers = volleyDispatchers();
        openMap();
        Robolectric.buildActivity(ConfigurationActivity.class).setup();
        Robolectric.buildActivity(UsersActivity.class).setup();
        // Holds the server object's monitor while the notifications screen is built and 100 ms of
        // main-looper time pass.
        synchronized (server) {
            Robolectric.buildActivity(NotificationsActivity.class, new Intent().putExtra("notificationId", "5")).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
        assertEquals(dispatchers, volleyDispatchers());
    }

    /**
     * Counts the live NetworkDispatcher threads in the JVM. Volley starts a set of them for each
     * queue, so a second queue would raise this number.
     */
    private static int volleyDispatchers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher && thread.isAlive()) count++;
        }
        return count;
    }

    /**
     * Inheritance is the screen type that handles the drawer menu through
     * onNavigationItemSelected.
     */
    private static String choose(Inheritance screen, int item) {
        NavigationView nav = screen.findViewById(R.id.nav_view);
        screen.onNavigationItemSelected(nav.getMenu().findItem(item));
        return opened(screen);
    }

    private static String opened(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The greedy pattern removes everything up to the last dot, so a full class name ending in
        // ".MapActivity" becomes "MapActivity".
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }
}
