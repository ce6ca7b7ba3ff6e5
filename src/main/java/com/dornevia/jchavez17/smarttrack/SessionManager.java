/*
 * Keeps the signed-in user's session in the app's default SharedPreferences: login data, map
 * toggles, unit and display settings, and Gson-serialized lists of zones, devices and groups.
 * createLoginSession and addSettings fill it from server JSON, each with its own editor that
 * commits only after every key has been read. The other setters use the editor field created in
 * the constructor. checkLogin and logoutUser send the user to LoginActivity. performLogoutRequest
 * sends a DELETE to the API's logout path and calls logoutUser whether it succeeds or fails, which
 * wipes every stored preference. Getters return fixed defaults for keys never stored.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    public SharedPreferences pref;
    /**
     * Created once in the constructor and shared by the list setters, setMapObjectSettings and
     * logoutUser, each of which commits or applies right after its own puts.
     */
    public SharedPreferences.Editor editor;
    public Context context;

    /**
     * These strings are the names already written on devices, so renaming one makes previously
     * saved values unreadable under the new key.
     */
    private static final String IS_LOGIN = "is_logged_in";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String WEB_SOCKET_URL = "ws_url";
    private static final String FULL_NAME = "userFullName";
    private static final String CIRCULAR_ZONE_LIST = "circular_zone_list";
    private static final String POLYGONAL_ZONE_LIST = "polygonal_zone_list";
    private static final String USER_CODE = "user_code";
    private static final String COMPANY = "user_company";
    private static final String DEVICE_LIST = "devicesListString";
    private static final String GROUP_LIST = "groupsListString";
    private static final String SOCKET_ACCESS_TOKEN = "socket_token";
    private static final String DEVICES_COUNT = "devices_count";
    private static final String ODOMETER_UNITS = "odometer_units";
    private static final String TEMPERATURE_UNITS = "temperature_units";
    private static final String DATE_FORMAT = "date_format";
    private static final String TIME_ZONE = "time_zone";
    private static final String SHOULD_SHOW_TEMPERATURE = "temperature";
    private static final String SHOULD_SHOW_BATTERY = "battery";
    private static final String SHOULD_CLUSTER = "should_cluster";
    private static final String SHOULD_NOTIFY = "should_notify";

    public SessionManager(Context context){
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public String getUserAccessToken() {
        return pref.getString(KEY_ACCESS_TOKEN, null);
    }

    public String getSocketAccessToken() {
        return pref.getString(SOCKET_ACCESS_TOKEN, null);
    }

    public String getUserCode() {
        return pref.getString(USER_CODE, null);
    }

    public String getWebSocketUrl(){
       return pref.getString(WEB_SOCKET_URL, null);
    }

    /**
     * Returns 0 before any login has stored devices_count.
     */
    public Integer getDevicesCount(){
        return pref.getInt(DEVICES_COUNT, 0);
    }

    /**
     * Falls back to "Anonimo" when no name is stored, for example after logout has cleared
     * everything.
     */
    public String getFullName() {
        return pref.getString(FULL_NAME, "Anonimo");
    }

    public void createLoginSession(JSONObject params) throws JSONException {
        // Its own editor, so the puts of a call that throws are dropped with it.
        SharedPreferences.Editor editor = pref.edit();
        // Paired by index with paramKeys, so "token" lands under access_token and "company" under
        // user_company; a new field must be added at the same position in both arrays.
        String preferenceKeys[] = {KEY_ACCESS_TOKEN, WEB_SOCKET_URL, USER_CODE, FULL_NAME,
                COMPANY };

        String paramKeys[] = { "token", "ws_url", "code", "full_name", "company",  };

        for (int i = 0; i < preferenceKeys.length; i++){
            // getString throws JSONException when the response lacks a field, which propagates to
            // the caller before commit is reached.
            editor.putString(preferenceKeys[i], params.getString( paramKeys[ i ] ) );
        }

       editor.putBoolean(IS_LOGIN, true);
       editor.putInt(DEVICES_COUNT, params.getInt("devices_count"));

        // commit writes synchronously, so isLoggedIn already returns true for any code that runs
        // after this call.
        editor.commit();
    }

    public void setMapObjectSettings(boolean showDevices, boolean showRoutes,
                                     boolean showZones, boolean showMarkers) {
        // Stored under literal keys rather than the constants; showMarkers, showGeofences and
        // showDevices read three of them back by the same strings.
        editor.putBoolean("showDevices", showDevices);
        editor.putBoolean("showRoutes", showRoutes);
        editor.putBoolean("showZones", showZones);
        editor.putBoolean("showPointsOfInterest", showMarkers);
        // apply writes asynchronously, unlike the commit used elsewhere, but in-memory reads see
        // the new values immediately.
        editor.apply();
    }

    /**
     * Points of interest and zones default to hidden, while devices default to shown when nothing
     * has been saved.
     */
    public boolean showMarkers(){
        return pref.getBoolean("showPointsOfInterest", false);
    }

    public boolean showGeofences(){
        return pref.getBoolean("showZones", false);
    }

    public boolean showDevices(){
        return pref.getBoolean("showDevices", true);
    }

    /**
     * Any missing key ends the try block before commit, so none of the settings from that call are
     * saved; the puts already made are dropped with the call's own editor.
     */
    public void addSettings(JSONObject settings){
         SharedPreferences.Editor editor = pref.edit();
         try {

             editor.putString(ODOMETER_UNITS , settings.getString("odometer_unit"));
             editor.putString(TEMPERATURE_UNITS , settings.getString("temperature_unit"));
             editor.putString(DATE_FORMAT , settings.getString("date_format"));
             editor.putString(TIME_ZONE , settings.getString("time_zone"));
             editor.putBoolean(SHOULD_CLUSTER, settings.getBoolean("cluster"));
             editor.putBoolean(SHOULD_NOTIFY, settings.getBoolean("mobile_notification"));

             if ( settings.getJSONArray("report_columns") != null){

                 JSONArray reportColumnsJSONArray = settings.getJSONArray("report_columns");

                 boolean shouldShowTemperatures = false;
                 boolean shouldShowBattery = false;

               //I set 2 flags so I can loop thought report_columns JSONArray, check if the string temperature or battery exists
               //if they exist set the proper value on shouldShow X flags

                 for (int i = 0; i < reportColumnsJSONArray.length(); i++) {

                     // Matching ignores case, so report_columns ["Speed", "BATTERY"] leaves
                     // temperature false and sets battery true.
                     if (reportColumnsJSONArray.getString( i ).equalsIgnoreCase( "temperature" ) )
                         shouldShowTemperatures = true;

                     if (reportColumnsJSONArray.getString( i ).equalsIgnoreCase( "battery" ) )
                         shouldShowBattery = true;
                 }

                 editor.putBoolean(SHOULD_SHOW_TEMPERATURE, shouldShowTemperatures );
                 editor.putBoolean(SHOULD_SHOW_BATTERY, shouldShowBattery );

             }else{
                 editor.putBoolean(SHOULD_SHOW_TEMPERATURE, false);
                 editor.putBoolean(SHOULD_SHOW_BATTERY, false);
             }

             editor.commit();
         } catch (JSONException e) {
             e.printStackTrace();
         }
    }

    /**
     * The context is cast to Activity when the user is not logged in, so callers must construct
     * this manager with an Activity to use this method.
     */
    public void checkLogin(){
        if (!isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(context, LoginActivity.class);

            // CLEAR_TOP plus NEW_TASK lets the login screen start from the given context, and
            // finish then removes the calling screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);

            ((Activity)context).finish();
        }
    }

    public void setCircularZoneList( ArrayList<LocationElement> circularZoneList ) {

        Gson gson = new Gson();

        // Gson turns the list into a JSON array string; a null list is stored as the text "null".
        String circularZoneListString = gson.toJson( circularZoneList );

        editor.putString( CIRCULAR_ZONE_LIST, circularZoneListString );

        // commit writes synchronously, so a getter called right after sees the new list.
        editor.commit();
    }

    public void setPolygonalZoneList( ArrayList<LocationElement> polygonalZoneList ) {

        Gson gson = new Gson();

        String polygonalZoneListString = gson.toJson( polygonalZoneList );

        editor.putString( POLYGONAL_ZONE_LIST, polygonalZoneListString );

        editor.commit();
    }

    public ArrayList<LocationElement> getCircularZoneList() {

        // The TypeToken keeps the element type for Gson, which builds an ArrayList for a List
        // type; that is what lets the result be returned as ArrayList.
        Type circularZoneListType = new TypeToken<List<LocationElement>>() {}.getType();

        String json = pref.getString( CIRCULAR_ZONE_LIST, "" );

        // With nothing stored the default "" makes Gson return null, so callers get null rather
        // than an empty list.
        return new Gson().fromJson( json, circularZoneListType );
    }

    public ArrayList<LocationElement> getPolygonalZoneList() {

        Type polygonalZoneListType = new TypeToken<List<LocationElement>>() {}.getType();

        String json = pref.getString( POLYGONAL_ZONE_LIST, "" );

        return new Gson().fromJson( json, polygonalZoneListType );
    }

    public void setDeviceList( ArrayList<DeviceElement> deviceList ) {

        Gson gson = new Gson();

        String deviceListString = gson.toJson( deviceList );

        editor.putString( DEVICE_LIST, deviceListString );

        editor.commit();
    }

    public ArrayList<DeviceElement> getDeviceList() {

        Type deviceListType = new TypeToken<List<DeviceElement>>() {}.getType();

        String json = pref.getString( DEVICE_LIST, "" );

        // Returns null when no device list has been saved, as with the zone getters.
        return new Gson().fromJson( json, deviceListType );
    }

    public void setGroupList( ArrayList<GroupElement> groupsList ) {

        Gson gson = new Gson();

        String groupsListString = gson.toJson( groupsList );

        editor.putString( GROUP_LIST, groupsListString );

        editor.commit();
    }

    public ArrayList<GroupElement> getGroupList() {

        Type groupListType = new TypeToken<List<GroupElement>>() {}.getType();

        String json = pref.getString( GROUP_LIST, "" );

        ArrayList<GroupElement> groupList = new Gson().fromJson( json, groupListType );

        // Unlike the other list getters, a missing group list is turned into an empty list so
        // callers can iterate without a null check.
        if ( groupList == null )
            groupList = new ArrayList<>();

        return groupList;
    }


    //Sends the logout request; the user is logged out locally whether it succeeds or fails
    public void performLogoutRequest(){

        // The path is appended directly, so the rails_api_domain resource must end with a slash.
        String destinationUrl =
                context.getResources().getString( R.string.rails_api_domain )
                        + "logout";

        // 15 s first timeout and up to 4 retries; with multiplier 1.0 Volley doubles the timeout
        // on each retry (15 s, 30 s, 60 s, ...), so the error listener can run minutes after the
        // request.
        RetryPolicy retryPolicy = new DefaultRetryPolicy( 15000,
                4, 1.0f );

        JsonObjectRequest jsObjectRequest = new JsonObjectRequest( Request.Method.DELETE,
                destinationUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse( JSONObject response ) {

               try {
                   // The response body is ignored; reaching the server is enough to clear the
                   // local session.
                   logoutUser();
               } catch (Exception e) {
                   Toast.makeText(context, context.getResources().getString( R.string.error_generic ), Toast.LENGTH_LONG).show();
                   e.printStackTrace();
               }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error ) {

               try {
                   // A failed or timed-out request still logs the user out locally, so logout
                   // never depends on the network.
                   logoutUser();
               } catch (Exception e) {
                   Toast.makeText(context, context.getResources().getString( R.string.error_generic ), Toast.LENGTH_LONG).show();
                   e.printStackTrace();
               }

           }
        }  ){

            @Override
            public HashMap<String, String> getHeaders() {

                // The device's ANDROID_ID goes out as the UUID header alongside the access token
                // to identify which device is signing out.
                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);


                HashMap<String,String> headers = new HashMap<>();

                try {
                    headers.put( "Accept", "application/json" );
                    // The token is read when Volley builds the headers, which happens before any
                    // response and so before logoutUser clears it.
                    headers.put( "X-Api-Key", getUserAccessToken() );
                    headers.put( "App", "dumaxst" );
                    headers.put( "UUID", android_id );
                }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }

                return headers;
            }

        };

        // Caching is off so each logout really reaches the server.
        jsObjectRequest.setShouldCache( false );
        jsObjectRequest.setRetryPolicy( retryPolicy );

        RequestQueue requestQueue = Utility.getRequestQueue( context );

        requestQueue.add( jsObjectRequest );

    }

    /**
     * Drops the Firebase instance id, clears all preferences and opens LoginActivity on a fresh
     * task.
     */
    public void logoutUser() {

        try {
            // The Firebase calls block, so they run on a separate thread; the preferences are
            // cleared and LoginActivity started without waiting for them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                        // Requesting a token right after the delete makes Firebase issue a new
                        // instance id for the next login.
                        FirebaseInstanceId.getInstance().getToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }catch ( Exception ex ){
            Log.wtf("Firebase" ,"Instance id delete failed" );
            ex.printStackTrace();
        }

        Intent i = new Intent(context, LoginActivity.class);
        // clear wipes every key in the default preferences, including settings and lists, and
        // commit makes isLoggedIn false before the login screen starts.
        editor.clear().commit();

        // CLEAR_TASK with NEW_TASK removes the existing back stack, so Back cannot return to
        // signed-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);

    }

    public Integer getOdometer(){
        // Returns 0 only for "mi" (any case) and 1 otherwise, so the default "km" gives 1.
        return !pref.getString(ODOMETER_UNITS, "km").equalsIgnoreCase("mi") ? 1 :0;
    }

    public Integer getTemperature(){
        // Returns 0 only for "f" (any case); the default "c" gives 1.
        return !pref.getString(TEMPERATURE_UNITS, "c").equalsIgnoreCase("f") ? 1 :0;
    }

    public Integer getDateFormat(){
        // Returns 0 only for "usa" (any case); the default "lat" and any other value give 1.
        return !pref.getString(DATE_FORMAT, "lat").equalsIgnoreCase("usa") ? 1 :0;
    }

    public String getTimeZone(){
        // Falls back to America/Monterrey when addSettings has not stored a time zone.
        return pref.getString( TIME_ZONE, "America/Monterrey");
    }

    public boolean getShouldShowTemperature(){
        return pref.getBoolean(SHOULD_SHOW_TEMPERATURE, false);
    }

    public boolean getShouldShowBattery(){
        return pref.getBoolean(SHOULD_SHOW_BATTERY, false);
    }

    public boolean getShouldCluster(){
        return pref.getBoolean(SHOULD_CLUSTER, false);
    }

    public boolean getShouldNotify(){
        return pref.getBoolean(SHOULD_NOTIFY, false);
    }
}
