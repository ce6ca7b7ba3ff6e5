/*
 * Robolectric unit tests for the settings that SessionManager stores and for Utility.trimMessage.
 * Each settings test builds a complete settings JSON with settings(), varying only the units, the
 * date format and the report columns. It passes that JSON to addSettings and reads the result back
 * through choices(), which joins the odometer, temperature and date-format getters.
 */
package com.dornevia.jchavez17.smarttrack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /**
     * A new instance is made for each test, against the application that Robolectric sets up for
     * that test.
     */
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    @Test
    public void unitAndFormatChoicesFollowTheStoredTags() throws JSONException {
        assertEquals("km, C, DD/MM por omisión", "1 1 1", choices());
        session.addSettings(settings("MI", "F", "USA", "[]"));
        assertEquals("0 0 0", choices());
        session.addSettings(settings("leguas", "k", "iso", "[]"));
        assertEquals("otro valor cuenta como km, C y DD/MM", "1 1 1", choices());
    }

    @Test
    public void reportColumnsSetTheShownValuesAndIncompleteSettingsSaveNothing() throws JSONException {
        session.addSettings(settings("mi", "f", "usa", "[\"speed\", \"Temperature\"]"));
        assertTrue(session.getShouldShowTemperature());
        assertFalse(session.getShouldShowBattery());

        session.addSettings(settings("km", "c", "lat", "[\"battery\"]"));
        assertFalse(session.getShouldShowTemperature());
        assertTrue(session.getShouldShowBattery());

        JSONObject withoutColumns = settings("mi", "f", "usa", "[]");
        withoutColumns.remove("report_columns");
        session.addSettings(withoutColumns);
        assertEquals("1 1 1", choices());
        assertTrue(session.getShouldShowBattery());
    }

    @Test
    public void serverErrorMessagesAreReadFromTheBody() {
        assertEquals("Sesión inválida", Utility.trimMessage("{\"error\":\"Sesión inválida\"}", "error"));
        assertNull(Utility.trimMessage("{\"errors\":[\"x\"]}", "error"));
        assertNull(Utility.trimMessage("<html>502</html>", "error"));
    }

    private String choices() {
        // For example, "1 1 1" stands for km, C and DD/MM, per the first assertion's message.
        return session.getOdometer() + " " + session.getTemperature() + " " + session.getDateFormat();
    }

    private static JSONObject settings(String odometer, String temperature, String date, String columns)
            throws JSONException {
        return new JSONObject().put("odometer_unit", odometer).put("temperature_unit", temperature)
                .put("date_format", date).put("time_zone", "America/Monterrey").put("cluster", true)
                .put("mobile_notification", true).put("report_columns", new JSONArray(columns));
    }
}
