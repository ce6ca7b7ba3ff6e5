/*
 * Tests for the quick-report buttons on the map panel and for MapFragment.isInteger, which guards
 * the speed entry. With one unit tapped, each button press must download a file with its own
 * prefix. The speed button instead opens a dialog that answerSpeedDialog fills, confirms and
 * idles.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dornevia.jchavez17.smarttrack.Fragments.MapFragment;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuickReportsTest extends MapScreenBase {
    /**
     * The speed dialog is used twice: "abc" only raises the toast, then 37 posts the report, and
     * the file carries the speed as 37.0.
     */
    @Test
    public void panelButtonsPostReportsAndDownloadTheFiles() throws Exception {
        MapActivity map = openMap();
        tap(map, "Camión 01");
        map.odometerButtonWasPressed(null);
        downloaded("odometer_");
        map.stopsButtonWasPressed(null);
        downloaded("stops_");
        map.temperatureButtonWasPressed(null);
        downloaded("temperature_");

        map.speedButtonWasPressed(null);
        answerSpeedDialog("abc");
        assertEquals("Escriba un valor numérico para la velocidad", lastToast());
        map.speedButtonWasPressed(null);
        answerSpeedDialog("37");
        assertTrue(downloaded("speeding_").contains(",37.0,"));
    }

    @Test
    public void speedMustBeAWholeNumber() {
        assertFalse(MapFragment.isInteger(""));
        assertFalse(MapFragment.isInteger("-"));
        assertTrue(MapFragment.isInteger("-5"));
        assertFalse(MapFragment.isInteger("12a"));
        assertTrue(MapFragment.isInteger("\u0663"));
    }

    /**
     * Reads the newest dialog, so it must follow the button press that opened it; idle() runs what
     * the positive button posted.
     */
    private static void answerSpeedDialog(String speed) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(speed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
