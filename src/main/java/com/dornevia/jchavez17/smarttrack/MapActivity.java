/*
 * Hosts the tracking map and the units list fragments inside the navigation drawer layout, and
 * forwards XML button handlers and row taps to MapFragment or UnitsFragment. Each resume starts
 * GetConfig, fetches user settings into the session using its access token, and opens any pending
 * notification. Between onStart and onStop it receives MessageEvents on the main thread and
 * attaches each rendered marker to its cluster item, refreshing the info view when that unit is
 * selected. A 401 or 403 reply from the settings call logs the user out.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.TableRow;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dornevia.jchavez17.smarttrack.EventBus.MessageEvent;
import com.dornevia.jchavez17.smarttrack.Fragments.MapFragment;
import com.dornevia.jchavez17.smarttrack.Fragments.UnitsFragment;
import com.dornevia.jchavez17.smarttrack.Interfaces.Papyrus;
import com.dornevia.jchavez17.smarttrack.Notifications.NotificationsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/*
*  This is the main map screen.
* */
public class MapActivity
        extends Inheritance
        implements
        GoogleMap.OnInfoWindowCloseListener,
        Papyrus {

    /**
     * Looked up by id after setContentView, so it is null until onCreate has run. Almost every
     * handler below dereferences it.
     */
    MapFragment mapFragment;
    UnitsFragment unitsFragment;
    ArrayList<GroupElement> groupsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        //Create Navigation drawer
        initNavigationToolBar();

        FragmentManager fragmentManager = getSupportFragmentManager();
        mapFragment = (MapFragment) fragmentManager.findFragmentById(R.id.tracking_fragment);
        unitsFragment = (UnitsFragment) fragmentManager.findFragmentById(R.id.unit_fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Configuration and settings are fetched again on every resume, not only on creation, so
        // returning to the screen refreshes them.
        GetConfig getConfig = new GetConfig(context);
        getConfig.getConfiguration(0);
        getSettingsData();
        // Runs after the settings request is queued but before it answers, so the notification
        // screen can open while settings are still loading.
        checkForIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration in onStart is paired with unregistration in onStop, so MessageEvents arrive
        // only while the activity is visible and the bus drops its reference afterwards.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, back closes it first, and only a second press leaves the
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //Opens the notification detail when the intent carries a notification id
    private void checkForIntent() {
        // "notificationId" is the key set by LoginActivity.getMapActivityIntent. The extra is
        // removed after use, so the next onResume does not open the same notification again.
        Intent currentIntent = getIntent();
        Log.wtf("HNGMAP", "Check for intent");
        if (currentIntent.getExtras() != null) {
            if (currentIntent.hasExtra("notificationId")) {
                Bundle bundle = currentIntent.getExtras();
                if (session.isLoggedIn()) {
                    String notificationId = bundle.getString("notificationId");
                    //Remove intent extras
                    getIntent().removeExtra("notificationId");
                    //Notify UI
                    showNotificationDetail(notificationId);
                }
            }
        }
    }

    /* Starts NotificationsActivity*/

    private void showNotificationDetail(String notificationId) {

        Intent intent = new Intent(this, NotificationsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("notificationId", notificationId);

        startActivity(intent);
    }

    /*
    * @Returns a String with the name of the activity
    * */
    @Override
    String activityName() {
        return "map";
    }

    /*
    * Called whenever a MessageEvent is posted on the EventBus.
    * Attaches the rendered marker to its cluster item.
    * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Items are matched by their device's id, so only the rendered unit's item gets the marker.
        for (int i = 0; i < mapFragment.clusterItems.size(); i++) {
            MyClusterItem myClusterItem = mapFragment.clusterItems.get(i);
            // Cluster items are compared by device id string, not by object identity, to find the
            // list entry for the rendered unit.
            if (myClusterItem.getDeviceElement().getId().equals(event.getClusterItem().getDeviceElement().getId())) {
                Log.wtf("Rendered", myClusterItem.getTitle());
                myClusterItem.setMarker(event.getMarker());
                // When the rendered unit is the selected device, its new marker refills the info
                // view and the camera pans to it, so a re-render keeps the selection on screen.
                if (mapFragment.selectedDevice != null) {
                    if (mapFragment.selectedDevice.getId().equals(myClusterItem.getDeviceElement().getId())) {
                        mapFragment.fillMapInfoView(event.getMarker());
                        mapFragment.panMap(event.getMarker());
                    }
                }
            }
        }
    }

    /* Selects the device returned by a started activity*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                //Select marker when it's sent
                String imei = data.getStringExtra("selectedDeviceId");
                // The info window is closed on any successful result, even when no device id is
                // returned.
                mapFragment.infoWindowHide();
                if (imei != null) {
                    mapFragment.selectMarker(imei);
                }
            }
        }
    }

    private void getSettingsData() {
        // Same base address as login, with "users/settings" appended.
        String settingsURL = getResources().getString(R.string.rails_api_domain) + "users/settings";
        // Doubling timeouts: 15, 30, 60, 120 and 240 seconds across one try and four retries.
        RetryPolicy retryPolicy = new
                DefaultRetryPolicy(
                15000, // 15 seconds
                4,
                (float) 1.0);
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        Request.Method.GET,
                        settingsURL,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject responseFromServer) {
                                try {
                                    // A reply without "settings" leaves the stored settings
                                    // unchanged.
                                    if (responseFromServer.has("settings")) {
                                        JSONObject userValuesJSONObject = responseFromServer.getJSONObject("settings");
                                        session.addSettings(userValuesJSONObject);
                                    }
                                } catch (JSONException jsonException) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                                    jsonException.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // No networkResponse means no HTTP reply arrived, so only a
                                // generic toast is shown and the session is kept.
                                if (error.networkResponse == null) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                                    System.out.println("Error: " + error.getMessage());
                                } else {
                                    System.out.println("Respuesta no nula: " + error.networkResponse.statusCode);
                                    // HTTP Status Code: 401 Unauthorized, 403 Forbidden
                                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                                        // Only an authorization failure ends the session; other
                                        // statuses are just printed.
                                        session.logoutUser();
                                    }

                                }
                            }
                        }
                ){
                    @Override
                    public HashMap<String, String> getHeaders(){
                        // The session access token, the App name and the device ANDROID_ID are
                        // sent with every settings fetch. Any exception while building the headers
                        // is caught, and the headers already added are still returned.
                        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        HashMap<String, String> params = new HashMap<String, String>();
                        try{
                            params.put("Accept", "application/json");
                            // This authenticates with the session's access token in X-Api-Key.
                            params.put("X-Api-Key", session.getUserAccessToken());
                            params.put("App", "dumaxst");
                            params.put("UUID", deviceId);
                        } catch (Exception exception){
                            exception.printStackTrace();
                        }
                        return params;
                    }
                };
        // Caching is disabled so that settings always come fresh from the server.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(retryPolicy);
        //Add request to Volley Queue
        RequestQueue rqueue = Utility.getRequestQueue(this);
        rqueue.add(jsonObjectRequest);
    }

    /*Button handlers forwarded to the MapFragment.*/
    public void odometerButtonWasPressed(View view) {
        mapFragment.odometerButtonWasPressed(view);
    }

    public void speedButtonWasPressed(View view) {
        mapFragment.speedButtonWasPressed(view);
    }

    public void stopsButtonWasPressed(View view) {
        mapFragment.stopsButtonWasPressed(view);
    }

    public void temperatureButtonWasPressed(View view) {
        mapFragment.temperatureButtonWasPressed(view);
    }

    public void historyButtonWasPressed(View view) {
        mapFragment.historyButtonWasPressed(view);
    }

    public void selectMapViewMode(View view) {
        mapFragment.selectMapViewMode(view);
    }

    public void showStreetView(View view) {
        mapFragment.showStreetView(view);
    }

    public void closeInfoWindowWasPresse(View view) {
        mapFragment.infoWindowHide();
    }

    /**
     * Street View gets its position only through the "latitude" and "longitude" double extras.
     */
    public void showStreetViewActivity(double latitude, double longitude) {
        Intent myIntent = new Intent(this, StreetViewActivity.class);
        myIntent.putExtra("latitude", latitude);
        myIntent.putExtra("longitude", longitude);
        startActivity(myIntent);
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        mapFragment.infoWindowHide();
    }

    @Override
    public SessionManager getSession() {
        return session;
    }

    /*
    * Papyrus callback; messages are not handled here.
    * @Returns boolean
    * */
    @Override
    public boolean sendMessage(String from, HashMap<String, Object> messageData) {
        // Always returns false: messages sent to this activity are not handled.
        return false;
    }

    /*Selects the marker of the tapped unit row*/
    public void didSelectUnit(View view) {
        // The tapped view must be a TableRow whose tag is a String device id, otherwise the cast
        // throws. It is the same kind of id that onActivityResult passes to selectMarker.
        TableRow myRow = (TableRow) view;
        mapFragment.selectMarker((String) myRow.getTag());
    }

    public void updateDeviceGroupList(DeviceElement deviceElement) {
        // A null device is ignored, so UnitsFragment only receives real updates.
        if (deviceElement != null) {
            unitsFragment.updateDeviceInfo(deviceElement);
        }
    }

    public void updateDevices() {
        unitsFragment.fillUnitsTable();
    }

    public void deleteHistoryRoutes(View view) {
        System.out.println("deleteHistory Activity");
        mapFragment.deleteHistoryRoutes(view);
    }
}
