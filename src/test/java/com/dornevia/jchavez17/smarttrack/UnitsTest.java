/*
 * Tests the unit filter on the map screen and the round trip through UnitsActivity. Typing
 * "Camión" in the filter leaves five visible rows, and clearing the filter shows all eight. The
 * sync menu item starts UnitsActivity for a result, and tapping the row tagged with IMEI_04 sets
 * RESULT_OK with that id. The result is then handed back to the map, which must show its info
 * panel for that unit.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UnitsTest extends MapScreenBase {
    /**
     * The units screen tags each unit row with this id, which findViewWithTag uses to find the
     * row.
     */
    private static final String IMEI_04 = "865123040044018";

    @Test
    public void caseSensitiveFilterAndTheUnitChosenOnTheUnitsScreenIsSelectedOnTheMap() {
        MapActivity map = openMap();
        ((EditText) map.findViewById(R.id.filter_field)).setText("Camión");
        // The match is case-sensitive. "Tractocamión 04" holds "camión" in lower case, so it is
        // left out. The other three names kept show that shownRows lists group headers along with
        // unit names.
        assertEquals(Arrays.asList("Reparto Monterrey", "Camión 01", "Camión 02", "Carretera", "Refrigerados"), shownRows(map));
        ((EditText) map.findViewById(R.id.filter_field)).setText("");
        assertEquals(8, shownRows(map).size());

        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        // The intent is kept because receiveResult below looks up the request code by this same
        // intent.
        Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(UnitsActivity.class.getName(), request.getComponent().getClassName());
        UnitsActivity units = Robolectric.buildActivity(UnitsActivity.class, request).setup().get();
        units.findViewById(R.id.unitsTableLayout).findViewWithTag(IMEI_04).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(units).getResultCode());
        assertEquals(IMEI_04, shadowOf(units).getResultIntent().getStringExtra("selectedDeviceId"));

        shadowOf(map).receiveResult(request, Activity.RESULT_OK, shadowOf(units).getResultIntent());
        // Lets the map's reaction to the result run before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(map, R.id.info_view_layout));
        assertEquals("Tractocamión 04", text(map, R.id.nameTextView));
    }

    /** Group headers and unit names of the visible rows, top to bottom. */
    private static List<String> shownRows(Activity activity) {
        TableLayout table = (TableLayout) activity.findViewById(R.id.unitsTableLayout);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Only VISIBLE rows count, so the filter hides rows rather than removing them. Each
            // row's label is its first child.
            if (row.getVisibility() == View.VISIBLE) rows.add(((TextView) row.getChildAt(0)).getText().toString());
        }
        return rows;
    }
}
