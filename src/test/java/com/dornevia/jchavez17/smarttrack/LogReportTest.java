/*
 * Runs the log report end to end. Accepting with no group gives a toast. Choosing "Carretera" and
 * a date range then makes the server send a CSV named after the group and days. The test reads
 * that file from Downloads and checks that only the group's units appear and that no request URI
 * carries the token.
 */
package com.dornevia.jchavez17.smarttrack;

import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogReportTest extends ReportTestBase {

    @Test
    public void logReportOfTheChosenGroupIsDownloaded() throws Exception {
        openMap();
        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        accept(screen);
        assertEquals("Por favor seleccione el grupo", lastToast());

        Spinner groups = row(screen, "Seleccione el Grupo").findViewById(R.id.spinner);
        groups.setSelection(indexOf(groups.getAdapter(), "Carretera"));
        pickDates(screen);
        accept(screen);
        // Locale.US keeps the digits ASCII, matching the server's file name, whatever the default
        // locale is.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // The server names the file after the group id and the days it received.
        String file = downloaded("bitacora_2_" + day.format(START.getTime()) + "_" + day.format(END.getTime()) + ".csv");
        // Each row holds the unit name, its IMEI and the group name, separated by commas.
        assertTrue(file, file.contains(",Tractocamión 03,865123040033011,Carretera,"));
        assertTrue(file, file.contains(",Tractocamión 04,865123040044018,Carretera,"));
        assertFalse(file.contains("Camión 01") || file.contains("Refrigerado 05"));
        for (String uri : server.requestUris()) {
            assertFalse("el token viaja en la dirección: " + uri, uri.contains("access_token"));
        }
    }
}
