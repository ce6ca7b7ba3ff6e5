/*
 * Shared helpers that drive the report screens through their visible controls. row finds a
 * TableRow by the text of its label, and button returns that row's selection button. pick, choose
 * and accept open the picker, the multi-select dialog or the accept action, each followed by
 * idling the main looper or by settle(). pickRange sets the fixed START-to-END range, and sent()
 * parses the last logged request, so accept must come before sent.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Drives the report screens as the user does: rows by their label, pickers, dialogs, accept. */
abstract class ReportTestBase extends AppTestBase {
    /** The range every report test picks: two days ago 02:30 PM to today 12:15 AM. */
    static final Calendar START = at(2, 14, 30);
    /**
     * Both are computed once, when the class loads, in the default time zone, and every dmy and
     * pick call reads these same instances.
     */
    static final Calendar END = at(0, 0, 15);

    /**
     * Moves back by whole days first, then sets the clock fields. For example, at(2, 14, 30) on 1
     * March 2024 gives 28 February at 14:30:00.000, because Calendar.add carries into the previous
     * month.
     */
    static Calendar at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String dmy(Calendar c) {
        // Calendar months are 0-based, hence the +1; nothing is zero-padded, so 3 January 2024
        // gives "3/1/2024".
        return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a report from the reports screen's list and checks which screen its item starts. */
    static Activity openFromReports(String item, Class<? extends Activity> screen) {
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        ListView list = reports.findViewById(R.id.reportsListView);
        int i = indexOf(list.getAdapter(), item);
        // Clicking with a view taken from the adapter fires the list's item listener the way a tap
        // would. The next started intent is then used to build the screen, so its extras reach it.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Intent intent = shadowOf(reports).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static int indexOf(Adapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares each item's String.valueOf form and returns the first match; a missing item
            // fails the test with an AssertionError instead of returning -1.
            if (text.equals(String.valueOf(adapter.getItem(i)))) return i;
        }
        throw new AssertionError("No hay \"" + text + "\" en la lista");
    }

    /** The table row whose label reads label. */
    static TableRow row(Activity a, String label) {
        TableRow row = find(a.getWindow().getDecorView(), label);
        if (row == null) throw new AssertionError("No hay fila \"" + label + "\"");
        return row;
    }

    private static TableRow find(View v, String label) {
        // Only the two label ids count, and the text must match exactly. The match's parent is
        // cast to TableRow, so the label must sit directly inside one.
        if ((v.getId() == R.id.dialogLabel || v.getId() == R.id.editTextTextView)
                && label.equals(((TextView) v).getText().toString())) {
            return (TableRow) v.getParent();
        }
        // Searches depth-first from the decor view, so the first matching label in child order
        // wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TableRow row = find(((ViewGroup) v).getChildAt(i), label);
            if (row != null) return row;
        }
        return null;
    }

    static Button button(Activity a, String label) {
        return row(a, label).findViewById(R.id.buttonSpinner);
    }

    /** Taps a date or time button and sets the picker that opens (values: y, m, d or h, min). */
    static void pick(Activity a, String label, int... values) {
        // The button gets a bare touch-up event, where choose uses performClick; idle() lets the
        // picker dialog show before it is read.
        button(a, label).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Any dialog that is not a date picker is treated as a time picker; the months passed in
        // are 0-based, like Calendar's.
        if (dialog instanceof DatePickerDialog) {
            ((DatePickerDialog) dialog).updateDate(values[0], values[1], values[2]);
        } else {
            ((TimePickerDialog) dialog).updateTime(values[0], values[1]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickDates(Activity a) {
        pick(a, "Fecha de Inicio", START.get(Calendar.YEAR), START.get(Calendar.MONTH), START.get(Calendar.DAY_OF_MONTH));
        pick(a, "Fecha de Fin", END.get(Calendar.YEAR), END.get(Calendar.MONTH), END.get(Calendar.DAY_OF_MONTH));
    }

    static void pickRange(Activity a) {
        pickDates(a);
        // These times match START and END, which RANGE in the tests expects as 14:30 and 00:15.
        pick(a, "Hora de Inicio", 14, 30);
        pick(a, "Hora de Fin", 0, 15);
    }

    /** Opens the multi-select dialog of the row, checks the named items and accepts. */
    static void choose(Activity a, String label, String... names) {
        button(a, label).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (String name : names) {
            int i = indexOf(list.getAdapter(), name);
            // Each click toggles the named item in the multi-choice list, so a name given twice
            // would end up unchecked.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses the screen's accept action and lets the request complete. */
    static void accept(Activity a) {
        // Toasts are cleared first, so a toast read afterwards comes from this accept.
        ShadowToast.reset();
        // The menu handler is called directly with a RoboMenuItem carrying acceptButton, so the
        // options menu never has to be shown.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.acceptButton));
        settle();
    }

    /** The report request the screen posted last, as it logs it before sending. */
    static JSONObject sent() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Json debug");
        assertFalse("no se envió ningún reporte", logs.isEmpty());
        // Only the last log entry is parsed, so after several accepts it reflects the latest
        // request.
        return new JSONObject(logs.get(logs.size() - 1).msg);
    }
}
