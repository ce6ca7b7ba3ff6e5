/*
 * Drives the history tool end to end, opening it from the tools menu. Accepting with no unit
 * chosen must show the validation toast. The test then picks a unit and a range, accepts, and
 * captures standard output, where the screen prints its parsed items. The item count must equal
 * the number of positions the server holds for that unit in the range, and no request URI may
 * carry the access token.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryToolTest extends ReportTestBase {

    @Test
    public void historyToolFetchesAndParsesTheUnitsRoute() throws Exception {
        openMap();
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        shadowOf(tools).clickMenuItem(R.id.action_history_tool);
        Intent intent = shadowOf(tools).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(HistoryToolActivity.class, intent).setup().get();
        accept(screen);
        assertEquals("Por favor seleccione dispositivo", lastToast());

        Spinner units = row(screen, "Seleccione el Equipo").findViewById(R.id.spinner);
        units.setSelection(indexOf(units.getAdapter(), "Camión 01"));
        pickRange(screen);
        // The screen reports its parsed connections only on System.out, so that output is the only
        // place to count them.
        String printed = printedWhileAccepting(screen);
        Matcher items = Pattern.compile("items: \\[(.*)\\]").matcher(printed);
        assertTrue(printed, items.find());
        // Splitting an empty string still gives one element, so "items: []" is counted as 0 here;
        // otherwise "[a, b, c]" counts 3.
        int parsed = items.group(1).isEmpty() ? 0 : items.group(1).split(", ").length;
        assertTrue("ninguna conexión", parsed > 0);
        assertEquals(positionsOfUnit101(), parsed);
        // The access token must not appear in any URI the server received.
        for (String uri : server.requestUris()) {
            assertFalse("el token viaja en la dirección: " + uri, uri.contains("access_token"));
        }
    }

    /** What the screen prints to System.out from accept until it shows the route's items. */
    private static String printedWhileAccepting(Activity screen) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make each print land in the buffer at once, with accented text
        // intact.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            accept(screen);
            // Allows up to 10 settle rounds of about one second each for the items line to appear.
            for (int i = 0; i < 10 && !buffer.toString("UTF-8").contains("items: "); i++) settle();
        } finally {
            // Restored in finally so that later tests print normally even if this one fails.
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /** The positions the server keeps for unit 101 within the picked range (its end minute whole). */
    private static int positionsOfUnit101() {
        // Adding 59999 ms keeps the whole end minute: a range ending at 10:30 counts positions up
        // to 10:30:59.999.
        long from = START.getTimeInMillis(), to = END.getTimeInMillis() + 59999;
        int count = 0;
        synchronized (server) {
            for (JsonElement u : server.state().getAsJsonArray("units")) {
                if (((JsonObject) u).get("id").getAsInt() != 101) continue;
                for (JsonElement p : ((JsonObject) u).getAsJsonArray("positions")) {
                    long time = ((JsonObject) p).get("time").getAsLong();
                    if (time >= from && time <= to) count++;
                }
            }
        }
        return count;
    }
}
