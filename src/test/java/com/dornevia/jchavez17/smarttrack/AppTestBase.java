package com.dornevia.jchavez17.smarttrack;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import apiserver.ApiServer;
import host.StartApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the phone does, against the server stand-in started in this process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;

    @Before
    public void startServerAndPhone() throws Exception {
        // The server is static and started once per test run, on the port read from the app's
        // resources.
        if (server == null) {
            // The port the app's resources name; the websocket listens on the next one.
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.rails_api_domain)).getPort();
            server = new ApiServer(Paths.get("stubs/server/fleet-data.json"));
            server.start(port, port + 1);
        }
        // Reset before every test so data changed by an earlier test does not carry over.
        server.reset();
        StartApp.preparePhone();
        // Storage for the downloaded reports and fine location for the map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Lets the requests in flight reach the server and their answers run on the main thread. */
    protected static void settle() {
        // 40 rounds of 25 ms give about one second. Volley answers on its own threads, so the
        // sleep lets them finish, and idle runs the responses they post to the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the download's toast and returns the saved file's content; its name starts with prefix. */
    protected static String downloaded(String prefix) throws Exception {
        String toast = String.valueOf(lastToast());
        // Up to 30 settle rounds, about 30 s, until the download's toast appears.
        for (int i = 0; i < 30 && !toast.startsWith("Reporte descargado: " + prefix); i++) {
            settle();
            toast = String.valueOf(lastToast());
        }
        assertTrue(toast, toast.startsWith("Reporte descargado: " + prefix));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                toast.substring("Reporte descargado: ".length()));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in through the login form and returns the intent of the screen it opened. */
    protected static Intent logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.enterButton).performClick();
        settle();
        // Null when the login opened no screen, which is how the failure tests detect a refused
        // login.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in as the demo user and opens the map screen with the units loaded. */
    protected static MapActivity openMap() {
        // Started with the intent the login produced, as the app does.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, logIn("demo", "demo123")).setup().get();
        settle();
        return map;
    }
}
