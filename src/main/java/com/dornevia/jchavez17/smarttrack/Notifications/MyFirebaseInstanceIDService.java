/*
 * Keeps the server informed of this device's Firebase messaging token. When the token is
 * refreshed, onTokenRefresh stores it in the fcmToken field and, only if the session reports a
 * logged-in user, patchFirebaseToken wraps it in a JSON body and hands it to genericRequest.
 * genericRequest sends a PATCH with session headers through the shared Volley queue. No success
 * listener is attached, so only failures reach the error handler, which logs them.
 */
package com.dornevia.jchavez17.smarttrack.Notifications;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dornevia.jchavez17.smarttrack.R;
import com.dornevia.jchavez17.smarttrack.SessionManager;
import com.dornevia.jchavez17.smarttrack.Utility;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private String fcmToken = "";
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(VolleyLog.TAG, "Refreshed token: " + refreshedToken);
        fcmToken = refreshedToken;

        SessionManager session = new SessionManager(this.getApplicationContext());

        // When logged out, the token is only kept in the field and is not sent; nothing in this
        // class resends it later.
        if (session.isLoggedIn()) {
            // Enviar el token al servidor
            patchFirebaseToken(fcmToken);
            Log.d("FIREBASE", "Trying to patch: " + fcmToken);
        } else {
            Log.d("FIREBASE", "Failed to patch: user is logged off.");
        }


    }

    private void genericRequest(int method, String url, JSONObject requestJSON, Response.Listener<JSONObject> successCallback, boolean shouldCache) {
        // Specify request data
        JsonObjectRequest request = new JsonObjectRequest(method, url, requestJSON, successCallback, getErrorsHandler()) {
            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                SessionManager session = new SessionManager(getApplicationContext());

                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "dumaxst");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        request.setShouldCache(shouldCache);
        request.setRetryPolicy(getRetryPolicy());

        Utility.getRequestQueue(getApplicationContext()).add(request);
    }

    private RetryPolicy getRetryPolicy() {
        // The first timeout is 15000 ms, with up to 4 retries; with a backoff multiplier of 1.0
        // Volley doubles the timeout after each failure, giving 15, 30, 60, 120 and 240 seconds
        // over five attempts.
        return new DefaultRetryPolicy(15000, 4, 1.0f);
    }

    private Response.ErrorListener getErrorsHandler() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Sin respuesta del servidor (p. ej. tiempo de espera agotado)
                if (error.networkResponse == null) {
                    Log.wtf("Error en la peticion", String.valueOf(error));
                    return;
                }
                // The error body is decoded with the platform default charset, and
                // Utility.trimMessage is asked for its "error" entry.
                String errorStringMessage = new String(error.networkResponse.data);
                String errorMessage = Utility.trimMessage(errorStringMessage, "error");
                Log.wtf("Error en la peticion", errorMessage);
            }
        };
    }

    private void patchFirebaseToken(String fcmToken) {
        JSONObject parameters = new JSONObject();

        try {
            parameters.put("fcm_token", fcmToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Caching is turned off for this request, and the null success listener leaves a
        // successful reply unhandled.
        genericRequest(Request.Method.PATCH, getResources().getString(R.string.rails_api_domain) + "firebase", parameters, null, false);
    }

    public String getFcmToken() {
        return fcmToken;
    }
}
