/*
 * Requests users/settings with the session token and this device's ANDROID_ID as headers, and on
 * success stores the response's "settings" object in the session. Each call builds a new request
 * and adds it to the queue from Utility. A call with attempt 1 makes at most three sends before
 * giving up.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the user's settings (the ones ConfigurationActivity shows) into the session. A request
 * that gets no answer at all is sent again, up to attempt 3.
 */
public class GetConfig {
    private static final int MAX_ATTEMPT = 3;
    private Context context;
    private SessionManager session;

    public GetConfig(Context context) {
        this.context = context;
        this.session = new SessionManager(context);
    }

    public void getConfiguration(final int attempt) {
        String settingsURL = context.getResources().getString(R.string.rails_api_domain) + "users/settings";
        // Volley retries up to 4 times within each send; with multiplier 1.0 each retry adds the
        // current timeout to itself, so 15 s becomes 30 s, then 60 s. The attempt-based resends
        // come on top of these.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 4, 1.0f);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, settingsURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without a settings object throws before addSettings runs,
                            // so the session keeps its previous settings and the error is only
                            // printed.
                            session.addSettings(response.getJSONObject("settings"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null only when no HTTP answer arrived, as on timeout or no
                // connection; an error status from the server is logged, not resent. Attempt 1
                // leads to sends 2 and 3.
                if (error.networkResponse == null && attempt < MAX_ATTEMPT) {
                    getConfiguration(attempt + 1);
                } else {
                    Log.e("GetConfig", "Configuración no cargada: " + error);
                }
            }
        }) {
            @Override
            public HashMap<String, String> getHeaders() {
                // Read on every header build, so the UUID header always carries this device's
                // ANDROID_ID.
                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<>();
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "dumaxst");
                    params.put("UUID", android_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // Caching is off so that every call reads the current settings from the server.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        Utility.getRequestQueue(context).add(jsonRequest);
    }
}
