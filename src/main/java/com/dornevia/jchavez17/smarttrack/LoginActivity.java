/*
 * Shows a login form, checks for a network connection and two non-blank fields, then POSTs the
 * username, password, device model, Wi-Fi MAC address and Firebase token as JSON to the API's
 * "login" path through Volley. A reply holding a "user" object is stored through SessionManager
 * and the map screen is opened. Any other reply shows a toast. The progress dialog is built once
 * in onCreate, shown for each request, hidden in both listeners and dismissed in onDestroy. A
 * session that is already logged in skips the form, and the map route falls back to the Play Store
 * when Google Maps support is absent.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dornevia.jchavez17.smarttrack.Notifications.NotificationsActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText username;
    private EditText password;
    private Button enterButton;
    private TextView privacy;
    /**
     * Application context, used for toasts and the SessionManager. The ProgressDialog is built
     * with the activity instead, because a dialog needs an activity window.
     */
    private Context context;
    private static final int toastDuration = Toast.LENGTH_LONG;
    /**
     * Base API address read from resources. loginRequest appends "login" straight onto it, so any
     * path separator has to be part of this value.
     */
    private String URL;
    SessionManager session;
    ProgressDialog prgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setTitle("Login");
        this.URL = getResources().getString(R.string.rails_api_domain);
        this.context = getApplicationContext();
        session = new SessionManager(context);
        // A stored login skips the form: navigateToMapActivity starts the next screen and calls
        // finish(), but the rest of onCreate still runs because finish() does not return early.
        if (session.isLoggedIn()) {
            navigateToMapActivity();
        }
        this.username = (EditText) findViewById(R.id.usernameEditText);
        this.password = (EditText) findViewById(R.id.passwordEditText);
        this.enterButton = (Button) findViewById(R.id.enterButton);
        this.privacy = (TextView) findViewById(R.id.privacy_policy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the privacy-policy address from resources inside the Google Docs viewer as
                // text/html, so a document file can be shown in a browser.
                intent.setDataAndType(Uri.parse("https://docs.google.com/gview?embedded=true&url="+getResources().getString(R.string.privacy_policy)), "text/html");
                startActivity(intent);
            }
        });

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginUser();
            }
        });
        // setCancelable(false) keeps back presses and outside taps from closing the dialog while a
        // login request is pending.
        this.prgDialog = new ProgressDialog(this);
        prgDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
        prgDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so that its window is not left attached
        // to a destroyed activity.
        this.prgDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Left empty, so the back key does nothing on the login screen.
     */
    @Override
    public void onBackPressed() {
    }

    //Opens the notification detail when the intent carries notification data
    private void checkForIntent() {
        Intent currentIntent = getIntent();
        Log.wtf("HNGLogin", "Check for intent");
        if (currentIntent.getExtras() != null) {
            Log.wtf("HNGLogin", currentIntent.getExtras().getString("data"));
        }
        if (currentIntent.getExtras() != null) {
            if (currentIntent.hasExtra("data")) {
                Bundle bundle = currentIntent.getExtras();
                if (session.isLoggedIn()) {
                    String notificationId = bundle.getString("notification_id");
                    //Remove intent extras
                    getIntent().removeExtra("notification_id");
                    //Notify UI
                    showNotificationDetail(notificationId);
                }
            }
        }
    }

    /* Starts NotificationsActivity*/

    private void showNotificationDetail(String notificationId) {

        // The id travels under "notificationId", the same key that MapActivity.checkForIntent
        // reads.
        Intent intent = new Intent(this,NotificationsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("notificationId",notificationId);

        startActivity(intent);
    }

    /**
     * A missing connection is checked first, so blank fields are only reported when the device is
     * online. Utility.isNotNull decides what counts as blank.
     */
    public void loginUser() {
        //First check if both fields have text as well as a network connection exists
        String usuario = this.username.getText().toString();
        String contrasena = this.password.getText().toString();
        HashMap<String, String> parametros = new HashMap<>();
        if (!Utility.isNetworkAvailable(this.context)) {
            Toast.makeText(this.context, R.string.error_network_unavailable, Toast.LENGTH_LONG).show();
        } else if (Utility.isNotNull(usuario) && Utility.isNotNull(contrasena)) {
            parametros.put("username", usuario);
            parametros.put("password", contrasena);
            // Model, MAC address and FCM token go with the credentials so that the server can tie
            // this login to the device and its push token.
            parametros.put("model", getCellphoneModel());
            parametros.put("identifier", getMACAddress());
            parametros.put("fcm_token", FirebaseInstanceId.getInstance().getToken());
            loginRequest(parametros);
        } else {
            Toast.makeText(this.context, R.string.error_login_field_blank, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Avoids repeating the brand. For manufacturer "Acme": model "Acme X1" gives "ACME X1", and
     * model "x1" gives "ACME x1". The match is case-sensitive, and only the brand part is
     * uppercased in the second branch.
     */
    private String getCellphoneModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }

    /**
     * Reads the MAC address of the current Wi-Fi connection info and sends it as the "identifier"
     * field.
     */
    private String getMACAddress() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        String macAddress = wm.getConnectionInfo().getMacAddress();
        return macAddress;
    }

    /* Sends the login request using the Volley Library.
     If the response contains a user, the session is created and the map is opened.
     @param parametros login data sent as the JSON body
    */
    public void loginRequest(HashMap parametros) {
        // The dialog is shown before the request is queued, and each listener hides it.
        prgDialog.show();
        String loginURL = this.URL + "login";
        // Volley adds timeout × multiplier to the timeout on each retry, so with a multiplier of
        // 1.0 the timeout doubles: 30, 60, 120, 240 and 480 seconds across one try and four
        // retries.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(30000, // 30 seconds
                4,
                (float) 1.0);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, loginURL,
                new JSONObject(parametros), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseFromServer) {
                //Close progreess dialog
                prgDialog.hide();
                try {
                    // The presence of "user" is the only test for success, so a 2xx reply without
                    // it is treated as wrong credentials.
                    if (responseFromServer.has("user")) {
                        session.createLoginSession(responseFromServer.getJSONObject("user"));
                        // Resets the map display settings to the fixed flags passed here on every
                        // new login.
                        session.setMapObjectSettings(true, false, false, false);
                        Toast.makeText(context, R.string.success_login_code_200, Toast.LENGTH_LONG).show();
                        navigateToMapActivity();
                    } else {
                        Toast.makeText(context, "Usuario o contraseña inválida", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, R.string.error_login_code_500, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Close progress dialog
                prgDialog.hide();
                // Volley gives no networkResponse when no HTTP reply arrived, such as a timeout
                // after every retry or no connection. Real HTTP error statuses take the else
                // branch, where the code is logged.
                if (error.networkResponse == null) {
                    Toast.makeText(context, R.string.error_login_code_401, Toast.LENGTH_LONG).show();
                    System.out.println("Error: " + error.getMessage());
                } else {
                    Log.d("HTTP Status Code", String.valueOf(error.networkResponse.statusCode));
                    Toast.makeText(context, "No ha sido posible entrar a sesión con sus datos.", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public HashMap<String, String> getHeaders() {
                // No API key is sent here; the request carries only the Accept, App and device
                // ANDROID_ID headers.
                String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put("Accept", "application/json");
                    params.put("App", "dumaxst");
                    params.put("UUID", deviceId);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return params;
            }
        };

        // Turning off the cache means a login reply is never served from Volley's cache and always
        // comes from the server.
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(retryPolicy);
        // add the request object to the queue to be executed
        RequestQueue rq = Utility.getRequestQueue(this);
        rq.add(jsObjRequest);
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the Google Maps package is absent, and
     * that exception is the "not installed" signal.
     */
    public boolean isGoogleMapsInstalled() {
        boolean isGoogleMapsInstalled = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            isGoogleMapsInstalled = true;

        } catch (PackageManager.NameNotFoundException e) {
            isGoogleMapsInstalled = false;
        }
        return isGoogleMapsInstalled;
    }

    private Intent getGooglePlayIntent() {
        // Showing the toast is a side effect of building the intent, so the message appears
        // whenever this fallback is chosen.
        Toast.makeText(this.context, R.string.google_maps_app_required_message, Toast.LENGTH_LONG).show();
        String link = "https://play.google.com/store/apps/details?id=com.google.android.apps.maps";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return intent;
    }

    /**
     * Copies notification_id from the JSON "data" extra into "notificationId" for MapActivity. If
     * "data" is missing or cannot be parsed, the exception is caught and a plain map intent is
     * returned. CLEAR_TOP reuses an existing MapActivity.
     */
    private Intent getMapActivityIntent() {
        Intent currentIntent = getIntent();
        Intent intent = new Intent(this.context, MapActivity.class);
        try {
            String dataString = currentIntent.getStringExtra("data");
            JSONObject dataJSONObject = new JSONObject(dataString);
            if (getIntent() != null) {
                if (getIntent().getExtras() != null) {
                    intent.putExtra("notificationId", dataJSONObject.getString("notification_id"));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Uses the MapActivity intent if the maps library class loads. If not, it uses that intent
     * only when the Google Maps app is installed, and otherwise the Play Store listing.
     */
    public Intent validateGoogleMapServices() {
        Intent intent;
        try {
            Class.forName("com.google.android.maps.MapActivity");
            intent = getMapActivityIntent();
        } catch (Exception e) {
            //Check if Google Maps is installed
            if (isGoogleMapsInstalled()) {
                intent = getMapActivityIntent();
            } else {
                intent = getGooglePlayIntent();
            }
        }
        return intent;
    }

    private void navigateToMapActivity() {
        startActivity(validateGoogleMapServices());
        // finish() removes login from the back stack, so pressing back on the map does not return
        // here.
        finish();
    }
}
