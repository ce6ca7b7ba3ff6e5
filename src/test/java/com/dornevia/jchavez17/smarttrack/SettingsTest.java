/*
 * Tests the settings screen round trip. After login, ConfigurationActivity is opened and shown
 * renders its table rows as text. The test changes the first row's spinner and the fifth row's
 * switch, clicks the save menu item and then checks three things: the toast, the first user's
 * settings as stored by the test server, and what a newly opened screen shows. open builds and
 * sets up the activity and calls settle, so the rows are read only after the screen has loaded its
 * values.
 */
package com.dornevia.jchavez17.smarttrack;

import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsAreLoadedChangedSavedAndReloaded() {
        logIn("demo", "demo123");
        ConfigurationActivity screen = open();
        // Six rows in table order; rows with a spinner give the selected item and the others give
        // the switch state.
        assertEquals("Unidades=Kilómetros, Zona Horaria=America/Monterrey, Temperatura=Celsius, "
                + "Formato de Fecha=DD/MM/AAAA, Agrupamiento de unidades=false, Notificaciones=true", shown(screen));

        // Rows are addressed by position: child 0 is "Unidades" and child 4 is "Agrupamiento de
        // unidades". Selection 0 turns Kilómetros into Millas, as the last assertion shows, and
        // the click flips the switch from false to true.
        ViewGroup table = screen.findViewById(R.id.configurationTableLayout);
        ((Spinner) table.getChildAt(0).findViewById(R.id.spinner)).setSelection(0);
        ((SwitchCompat) table.getChildAt(4).findViewById(R.id.showPreferenceSwitch)).performClick();
        // Spinner delivers its item-selected callback through a posted message, so the main looper
        // is run forward before saving; otherwise the save could still see the old choice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(screen).clickMenuItem(R.id.action_save);
        settle();

        assertEquals("Configuración guardada.", lastToast());
        synchronized (server) {
            // "mi" is what the server keeps for Millas. time_zone is checked too, to show that a
            // field the test left alone is saved unchanged.
            JsonObject settings = server.state().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("settings");
            assertEquals("mi", settings.get("odometer_unit").getAsString());
            assertTrue(settings.get("cluster").getAsBoolean());
            assertEquals("America/Monterrey", settings.get("time_zone").getAsString());
        }
        // open() builds a new activity, so these values are loaded again rather than read from the
        // first screen's views.
        assertEquals("Unidades=Millas, Zona Horaria=America/Monterrey, Temperatura=Celsius, "
                + "Formato de Fecha=DD/MM/AAAA, Agrupamiento de unidades=true, Notificaciones=true", shown(open()));
    }

    private static ConfigurationActivity open() {
        ConfigurationActivity screen = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        settle();
        return screen;
    }

    /** Each row as "label=choice". */
    private static String shown(ConfigurationActivity screen) {
        ViewGroup table = screen.findViewById(R.id.configurationTableLayout);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            Spinner spinner = row.findViewById(R.id.spinner);
            // The label is the row's first child. If a row has no spinner, it must hold the
            // switch; a row with neither would throw a NullPointerException. Example:
            // "Notificaciones=true".
            text.append(i > 0 ? ", " : "").append(((TextView) row.getChildAt(0)).getText()).append('=')
                    .append(spinner != null ? spinner.getSelectedItem()
                            : ((SwitchCompat) row.findViewById(R.id.showPreferenceSwitch)).isChecked());
        }
        return text.toString();
    }
}
