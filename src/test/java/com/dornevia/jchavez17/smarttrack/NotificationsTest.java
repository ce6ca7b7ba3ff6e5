/*
 * Robolectric tests for the notifications screen, each starting from a logged-in demo user and
 * touching the fake server's state only under its lock. The list and the detail both live in
 * whichever fragment fills notifications_frame_layout. list() finds the RecyclerView there, and
 * rows() turns every adapter position into one string by binding a fresh view holder and joining
 * its TextViews through text(). openAlert holds the server lock while the activity is set up and
 * one 100 ms frame passes, then calls settle(), so the menu exists before the detail arrives.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevia.jchavez17.smarttrack.Notifications.NotificationsActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

    /**
     * The first page yields 15 rows. Scrolling far past the end pulls in one more page of 6, so 21
     * rows follow and position 15 is that page's first alert.
     */
    @Test
    public void listShowsFifteenAndLoadsTheNextPageNearTheEnd() {
        logIn("demo", "demo123");
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        settle();
        RecyclerView list = list(screen, R.id.notificationsRecyclerView);

        List<String> rows = rows(list);
        assertEquals(15, rows.size());
        assertEquals("Botón de pánico Camión 02", rows.get(0));
        // The trailing space comes from text(): the empty second TextView still contributes its
        // leading space, and rows() strips only the first one.
        assertEquals("Reporte programado listo ", rows.get(2)); // an alert without a unit

        // Scrolling by 100000 pixels reaches the last rows whatever their height, which is what
        // triggers the next-page load checked below.
        list.scrollBy(0, 100000);
        settle();
        rows = rows(list);
        assertEquals(21, rows.size());
        assertEquals("Exceso de velocidad Tractocamión 04", rows.get(15));
    }

    /**
     * Alert 5 in the server state gets one extra Boolean entry before the screen opens. The
     * default time zone is switched to Mexico City only while the detail is built and bound, and
     * the expected date is then formatted with the same zone and pattern.
     */
    @Test
    public void detailFromAnAlertShowsTypedRowsAndDownloadsTheReport() throws Exception {
        logIn("demo", "demo123");
        long time;
        // The server state is edited under its lock, so the edit cannot interleave with a request
        // being served.
        synchronized (server) {
            JsonObject alert = server.state().getAsJsonArray("notifications").get(4).getAsJsonObject(); // id 5
            alert.getAsJsonArray("extra").add(JsonParser.parseString("[\"Nota\", \"Boolean\", true]"));
            time = alert.get("time").getAsLong();
        }
        TimeZone zone = TimeZone.getDefault();
        // Rows are read inside the try, because rows() binds them and any date formatting during
        // binding must see this zone; finally restores the original zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        List<String> rows;
        NotificationsActivity screen;
        try {
            screen = openAlert(new Intent().putExtra("notificationId", "5"));
            rows = rows(list(screen, R.id.notificationDetailRecyclerView));
        } finally {
            TimeZone.setDefault(zone);
        }

        // Same instant, zone and 12-hour pattern with an AM/PM marker, so a mismatch points at how
        // the screen formats the time.
        String date = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.getDefault())
                .format(Instant.ofEpochMilli(time).atZone(ZoneId.of("America/Mexico_City")));
        assertEquals("Unidad: Refrigerado 05", rows.get(0));
        assertEquals(date, rows.get(2));
        // Battery is only checked as a label followed by digits; the assertion message shows the
        // actual row on failure.
        assertTrue(rows.get(6), rows.get(6).matches("Batería: \\d+"));
        assertEquals("Temperatura máxima: 8.5", rows.get(10));
        // The Boolean extra added at the start of the test binds as this row, with no value text
        // after the label.
        assertEquals("Nota: ", rows.get(11));
        assertEquals("[separador]", rows.get(12));
        assertEquals("[imagen]", rows.get(13));

        // Download is offered on the detail's menu; clicking it writes alerta_5.csv, whose text
        // must hold the temperature extra shown above.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.downloadButton).isVisible());
        shadowOf(screen).clickMenuItem(R.id.downloadButton);
        String csv = downloaded("alerta_5.csv");
        assertTrue(csv, csv.contains("Temperatura máxima") && csv.contains("8.5"));
    }

    /**
     * A login intent whose data extra names notification 4 goes first to the map, and the intent
     * the map then starts opens the notifications screen; that second intent is opened like any
     * alert.
     */
    @Test
    public void loginIntentOpensTheMapThenTheAlert() {
        logIn("demo", "demo123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("data", "{\"notification_id\": \"4\"}")).setup().get();
        Intent toMap = shadowOf(login).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), toMap.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap).setup().get();
        Intent toAlert = shadowOf(map).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), toAlert.getComponent().getClassName());

        NotificationsActivity screen = openAlert(toAlert);
        assertTrue(rows(list(screen, R.id.notificationDetailRecyclerView)).contains("Atendida por: Centro de monitoreo"));
    }

    /**
     * Recreating the activity while the server lock is held means the detail's answer arrives only
     * after the rotation. The back stack must then hold one entry, not one per creation, and the
     * detail must still show alert 5.
     */
    @Test
    public void turningTheAlertKeepsOneDetailOverTheList() {
        logIn("demo", "demo123");
        ActivityController<NotificationsActivity> alert;
        synchronized (server) {
            alert = Robolectric.buildActivity(NotificationsActivity.class, new Intent().putExtra("notificationId", "5")).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            alert.recreate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
        assertEquals(1, alert.get().getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(rows(list(alert.get(), R.id.notificationDetailRecyclerView)).contains("Unidad: Refrigerado 05"));
    }

    /**
     * The activity is set up, given one frame and destroyed while its answer is held back. There
     * is no assertion: the test passes if settle() completes without an exception once the answer
     * arrives.
     */
    @Test
    public void leavingTheAlertBeforeItsAnswerArrivesShowsNothing() {
        logIn("demo", "demo123");
        synchronized (server) {
            ActivityController<NotificationsActivity> alert = Robolectric.buildActivity(NotificationsActivity.class,
                    new Intent().putExtra("notificationId", "5")).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            alert.pause().stop().destroy();
        }
        settle(); // the answer reaches a screen that is gone
    }

    /** As on a phone, the menu is built (next frame) before the detail arrives: the server waits meanwhile. */
    private static NotificationsActivity openAlert(Intent intent) {
        NotificationsActivity screen;
        synchronized (server) {
            screen = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
        return screen;
    }

    /**
     * List and detail share the frame layout, so the id decides which RecyclerView is returned;
     * findViewById gives null if the current fragment lacks that id.
     */
    private static RecyclerView list(NotificationsActivity screen, int id) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.notifications_frame_layout).getView().findViewById(id);
    }

    /** Each row's text as bound; rows without text show as [imagen] or [separador]. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        // Each position gets its own newly created and bound holder, so all items are read
        // whichever ones the RecyclerView has laid out on screen.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            String text = text(holder.itemView);
            // substring(1) drops the space that text() put before the first TextView. An empty
            // result means the item has no TextView at all, and the presence of cellImageView
            // decides between the two placeholders.
            rows.add(!text.isEmpty() ? text.substring(1)
                    : holder.itemView.findViewById(R.id.cellImageView) != null ? "[imagen]" : "[separador]");
        }
        return rows;
    }

    /**
     * Works depth-first, and each TextView contributes a space plus its text. For example,
     * TextViews "Unidad:" and "X" give " Unidad: X", which rows() trims to "Unidad: X"; other
     * views that are not groups add nothing.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return " " + ((TextView) view).getText();
        }
        String text = "";
        // The instanceof test in the loop condition stops at once for leaves that are not
        // ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
