/*
 * Tests the login screen. A valid login opens the map, stores the session and records the phone on
 * the server: its model, Wi-Fi MAC address and Firebase token. Blank, wrong and offline attempts
 * each give their own toast and open nothing. A stored session skips the form, and the privacy
 * link opens a document viewer.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void logInSendsThePhoneAndOpensTheMap() {
        // Fixed build values make the model string sent at login predictable.
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("SM-G950F");
        Intent next = logIn("demo", "demo123");

        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Bienvenido.", lastToast());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        synchronized (server) {
            JsonObject user = server.state().getAsJsonArray("users").get(0).getAsJsonObject();
            // The token kept by SessionManager must be a key in the server's sessions.
            assertTrue(server.state().getAsJsonObject("sessions").has(session.getUserAccessToken()));
            // The manufacturer is upper-cased and joined to the model with a space: "Samsung" and
            // "SM-G950F" give "SAMSUNG SM-G950F".
            assertEquals("SAMSUNG SM-G950F", user.get("model").getAsString());
            assertEquals(wifi.getConnectionInfo().getMacAddress(), user.get("identifier").getAsString());
            assertEquals(FirebaseInstanceId.getInstance().getToken(), user.get("fcm_token").getAsString());
        }
    }

    @Test
    public void blankFieldsNoNetworkAndBadCredentialsGiveTheirMessages() {
        // A whitespace-only password fails Utility.isNotNull's trim check, so no screen opens.
        assertNull(logIn("demo", "   "));
        assertEquals("Escriba su usuario y contraseña.", lastToast());

        assertNull(logIn("demo", "equivocada"));
        assertEquals("No ha sido posible entrar a sesión con sus datos.", lastToast());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Utility.isNetworkAvailable returns false, and login stops before
        // any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(logIn("demo", "demo123"));
        assertEquals("No hay conexión a internet.", lastToast());
        // None of the three failures may leave a stored session.
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void anExistingSessionSkipsTheForm() {
        logIn("demo", "demo123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // With a session already stored, LoginActivity finishes itself and starts the map straight
        // away.
        assertTrue(login.isFinishing());
        assertEquals(MapActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyLinkOpensAViewer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.privacy_policy).performClick();

        Intent viewer = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/html", viewer.getType());
        // The policy address from resources goes to the document viewer as its url parameter and
        // opens as text/html.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + login.getString(R.string.privacy_policy),
                viewer.getDataString());
    }
}
