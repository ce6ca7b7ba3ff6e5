package com.dornevia.jchavez17.smarttrack;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    private static RequestQueue requestQueue;

    /** The app's one request queue, made on first use; every screen adds its requests to it. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context, not the caller's, because this static queue outlives every
            // screen that asks for it.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, and a network that exists but is not connected also counts
        // as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** null, "" and whitespace-only text count as null. */
    public static boolean isNotNull(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * Returns the value of key in a JSON error body, e.g. {"error":"Sesión inválida"} gives
     * "Sesión inválida"; null when the key is missing or the body is not JSON.
     */
    public static String trimMessage(String body, String key) {
        try {
            return new JSONObject(body).getString(key);
        } catch (JSONException e) {
            return null;
        }
    }
}
