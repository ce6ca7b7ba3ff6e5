/*
 * Builds an upload form for one of three kinds of place (a single location, a polygonal zone or a
 * circular zone) and posts it as JSON to the Rails API. onCreate sets the action bar title from
 * the "title" extra. That same title string later decides both which form is filled and which
 * request the accept button sends, so the two switches must stay in step. The fill methods inflate
 * table rows into the shared row fields, and the perform methods read those rows back, wrap the
 * values under one key with addToJson and pass them to postRequest. The listeners hide the shared
 * progress dialog and, on success, return to ToolsActivity.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFormActivity extends AppCompatActivity {

    /**
     * Intent extras kept for performCircularZoneRequest, which reads the circle's centre and
     * radius from them.
     */
    private Bundle extras;
    /**
     * Static so the anonymous listeners can reach it; it is recreated in each onCreate, and the
     * listeners hide it rather than dismiss it.
     */
    public static ProgressDialog prgDialog;
    /**
     * Application context set in onCreate and used by the listeners for toasts and for the
     * ToolsActivity intent.
     */
    public static Context context;
    /**
     * Polygon vertices taken from the "pointsList" extra; only polygon mode fills it, and
     * pointsToJson iterates it.
     */
    ArrayList<LatLng> pointsList;
    /**
     * Filled by the fill methods and read back by the perform methods; the latitude and longitude
     * rows are only inflated in location mode.
     */
    TableRow nameEditTextRow, latitudeEditTextRow, longitudeEditTextRow, sharedSwitchRow;
    SessionManager session;
    String URL;
    /**
     * Holds the API domain resource, to which request paths such as "markers" are appended with no
     * separator, so the resource value supplies any trailing slash.
     */
    private String RAILS_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_form);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();

        // The dialog must exist before any request can show it.
        initProgessDialogInstance();

        RAILS_URL = URL = getResources().getString(R.string.rails_api_domain);
        context = getApplicationContext();

        extras = getIntent().getExtras();
        session = new SessionManager(getApplicationContext());

        // Without extras the layout's default title stays, and unless it equals one of the three
        // cases no form rows are added.
        if(extras != null){
            getSupportActionBar().setTitle(extras.getString("title"));
        }

        // Matches the exact title string, so any other title leaves the table empty and the accept
        // button sends nothing.
        switch(getSupportActionBar().getTitle().toString()){
            case "Ubicación":
                fillFormForLocation();
                break;
            case "Zona Poligonal":
                fillFormForPolygonalZone();
                break;
            case "Zona Circular":
                fillFormForCircularZone();
                break;
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it while a request is in flight; only the
     * response listeners hide it.
     */
    private void initProgessDialogInstance(){
        prgDialog = new ProgressDialog(this);
        prgDialog.setMessage("Por favor espere...");
        prgDialog.setCancelable(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // There is no return after finish, so execution falls through to the accept check, which
        // cannot match the same id.
        if(id == android.R.id.home)
            finish();
        if(id == R.id.acceptButton){
            // Chooses the request by the same title that chose the form, so each perform method
            // finds the rows it expects.
            try{
                switch (getSupportActionBar().getTitle().toString()){
                    case "Ubicación":
                        performLocationRequest();
                        break;
                    case "Zona Poligonal":
                        performPolygonalZoneRequest();
                        break;
                    case "Zona Circular":
                        performCircularZoneRequest();
                        break;
                }
            }catch(JSONException jsonException){
                // A JSON building failure is only logged; the user gets no message.
                Log.wtf("JsonObject Error", jsonException.getMessage());
            }
        }

        // Every item is reported as handled, including unknown ids.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.individual_report, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing releases the dialog window so it is not leaked if the activity ends while the
        // dialog is showing.
        prgDialog.dismiss();
    }

    /* Setup */

    private void fillFormForLocation(){
        // The coordinates come from the "latitude" and "longitude" extras; Bundle.getDouble
        // returns 0.0 for a missing key, so the fields would then show "0.0".
        TableLayout tableLayout = (TableLayout)findViewById(R.id.uploadFormTableLayout);
        Bundle extras = getIntent().getExtras();

        nameEditTextRow = (TableRow)getLayoutInflater().inflate(R.layout.edit_text_row, null);
        latitudeEditTextRow = (TableRow)getLayoutInflater().inflate(R.layout.edit_text_row, null);
        longitudeEditTextRow = (TableRow)getLayoutInflater().inflate(R.layout.edit_text_row, null);
        sharedSwitchRow = (TableRow)getLayoutInflater().inflate(R.layout.switch_row, null);

        TextView nameTextView = (TextView)nameEditTextRow.findViewById(R.id.editTextTextView);
        TextView latitudeTextView = (TextView)latitudeEditTextRow.findViewById(R.id.editTextTextView);
        TextView longitudeTextView = (TextView)longitudeEditTextRow.findViewById(R.id.editTextTextView);
        TextView switchTextView = (TextView)sharedSwitchRow.findViewById(R.id.switchTextView);

        EditText latitudeEditText = (EditText)latitudeEditTextRow.findViewById(R.id.editText);
        EditText longitudeEditText = (EditText)longitudeEditTextRow.findViewById(R.id.editText);

        // Set texts

        nameTextView.setText("Nombre");
        latitudeTextView.setText("Latitude");
        longitudeTextView.setText("Longitude");
        switchTextView.setText("Compartir");

        //Set values

        latitudeEditText.setText(String.valueOf(extras.getDouble("latitude")));
        longitudeEditText.setText(String.valueOf(extras.getDouble("longitude")));

        // The order of addView sets the on-screen order: name, latitude, longitude, then the share
        // switch.
        tableLayout.addView(nameEditTextRow);
        tableLayout.addView(latitudeEditTextRow);
        tableLayout.addView(longitudeEditTextRow);
        tableLayout.addView(sharedSwitchRow);
    }

    /*
    * Fill the form with one EditText and one Switch dynamically. The polygon points are taken from the Intent extras.
    * */

    private void fillFormForPolygonalZone(){
        TableLayout tableLayout = (TableLayout)findViewById(R.id.uploadFormTableLayout);
        Bundle extras = getIntent().getExtras();
        pointsList = new ArrayList<>();

        // The vertices are parcelled LatLng objects; they are not shown in the form and are sent
        // as received.
        pointsList = extras.getParcelableArrayList("pointsList");

        nameEditTextRow = (TableRow)getLayoutInflater().inflate(R.layout.edit_text_row, null);
        sharedSwitchRow = (TableRow)getLayoutInflater().inflate(R.layout.switch_row, null);

        TextView nameTextView = (TextView)nameEditTextRow.findViewById(R.id.editTextTextView);
        TextView sharedTextView = (TextView)sharedSwitchRow.findViewById(R.id.switchTextView);

        nameTextView.setText("Nombre");
        sharedTextView.setText("Compartir");

        tableLayout.addView(nameEditTextRow);
        tableLayout.addView(sharedSwitchRow);
    }

    /**
     * Only the name and sharing are asked for; the centre and radius are read from the extras when
     * the request is built.
     */
    private void fillFormForCircularZone(){
        TableLayout tableLayout = (TableLayout)findViewById(R.id.uploadFormTableLayout);

        nameEditTextRow = (TableRow)getLayoutInflater().inflate(R.layout.edit_text_row, null);
        sharedSwitchRow = (TableRow)getLayoutInflater().inflate(R.layout.switch_row, null);

        TextView nameTextView = (TextView)nameEditTextRow.findViewById(R.id.editTextTextView);
        TextView sharedTextView = (TextView)sharedSwitchRow.findViewById(R.id.switchTextView);

        nameTextView.setText("Nombre");
        sharedTextView.setText("Compartir");

        tableLayout.addView(nameEditTextRow);
        tableLayout.addView(sharedSwitchRow);

    }

    /* End setup */

    /* Setup Functionalities */

    private Intent getToolsActivityIntent(){
        // With CLEAR_TOP, if ToolsActivity is already in the task, the activities above it,
        // including this form, are finished and the user lands back on it.
        Intent toolsActivity = new Intent(context, ToolsActivity.class);
        toolsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return toolsActivity;
    }

    /**
     * Any successful HTTP response counts as a created marker; the body is not checked for an
     * "errors" key.
     */
    private Response.Listener<JSONObject> getMarkerSuccessHandler(){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                prgDialog.hide();
                Toast.makeText(context, R.string.success_marker_create, Toast.LENGTH_LONG).show();
                startActivity(getToolsActivityIntent());
            }
        };
    }

    /**
     * Sends {"marker": {name, latitude, longitude, shared}}; latitude and longitude go as the
     * strings typed in the fields, and shared goes as a boolean.
     */
    private void performLocationRequest() throws JSONException {

        EditText nameEditText = (EditText)nameEditTextRow.findViewById(R.id.editText);
        EditText latitudeEditText = (EditText)latitudeEditTextRow.findViewById(R.id.editText);
        EditText longitudeEditText = (EditText)longitudeEditTextRow.findViewById(R.id.editText);
        SwitchCompat sharedSwitch = (SwitchCompat)sharedSwitchRow.findViewById(R.id.showPreferenceSwitch);

        String name = nameEditText.getText().toString();
        String latitude = latitudeEditText.getText().toString();
        String longitude = longitudeEditText.getText().toString();

        JSONObject params = new JSONObject();

        params.put("name", name);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("shared", sharedSwitch.isChecked());

        // The params are built before this check, but they are posted only when all three fields
        // are non-empty; for example, an empty name gives the error toast and no request.
        if(name.length() > 0 && latitude.length() > 0 && longitude.length() > 0){
            prgDialog.show();
            postRequest(RAILS_URL + "markers", addToJson(params, "marker"), getMarkerSuccessHandler());
        }else
            Toast.makeText(context, R.string.error_tool_fields, Toast.LENGTH_LONG).show();
    }

    /**
     * Produces an array such as [{"lat":1.5,"lng":2.5},{"lat":3.0,"lng":4.0}] in list order; an
     * empty list yields [].
     */
    private JSONArray pointsToJson() throws JSONException{
        JSONArray polygon = new JSONArray();

        for(LatLng p : pointsList){
            JSONObject point = new JSONObject();
            point.put("lat", p.latitude);
            point.put("lng", p.longitude);
            polygon.put(point);
        }

        return polygon;
    }

    /**
     * Unlike the marker handler, this one checks for an "errors" array in a successful response.
     * printErrors toasts each entry, and the activity stays on the form so the user can retry.
     */
    private Response.Listener<JSONObject> getPolygonSuccessHandler(){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                prgDialog.hide();

                printErrors(response);

                if(!response.has("errors")){
                    Toast.makeText(context, R.string.success_geofence_create, Toast.LENGTH_LONG).show();
                    Intent toolsActivity = new Intent(context, ToolsActivity.class);
                    toolsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(toolsActivity);
                }
            }
        };
    }

    /**
     * The single POST path for all three forms; the caller supplies the URL, the wrapped body and
     * its own success listener, while the error listener is shared.
     */
    private void postRequest(String url, JSONObject params, Response.Listener<JSONObject> successResponse){
        // 15000 ms initial timeout, 4 retries and backoff multiplier 1.0. Volley adds timeout
        // times multiplier on each retry, so five attempts wait 15, 30, 60, 120 and 240 s.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 4, 1.0f);

        // Performing the request
        JsonObjectRequest request = new JsonObjectRequest (
                Request.Method.POST, url, params, successResponse, getErrorsHandler()
        ){

            // Passing headers
            @Override
            public HashMap<String, String> getHeaders() {
                // Getting UUID from AndroidID
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // The headers are rebuilt on each call, and ANDROID_ID is read fresh each time.
                HashMap<String, String> params = new HashMap<>();

                // If the session lookup throws, the catch still returns the map, holding only the
                // headers put before the failure; Accept is put first, so it is present in that
                // case.
                try{
                    params.put("Accept","application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "YOUR_APP_ID");
                    params.put("UUID", android_id);
                }catch(Exception e){
                    e.printStackTrace();
                }

                return params;
            }

        };
        // Caching is disabled, so every POST reaches the server.
        request.setShouldCache(false);
        request.setRetryPolicy(retryPolicy);

        // Queued on the queue from Utility; Volley delivers the listener callbacks on the main
        // thread, so they can touch views and show toasts.
        Utility.getRequestQueue(this).add(request);
    }

    /**
     * Shows one long toast per entry of the "errors" array and does nothing when the key is
     * absent; a malformed array is only logged.
     */
    private void printErrors(JSONObject response) {
        try {
            if(response.has("errors")){
                JSONArray errors = response.getJSONArray("errors");
                for(int i = 0; i < errors.length(); i++){
                    Toast.makeText(getApplicationContext(), errors.getString(i), Toast.LENGTH_LONG).show();
                }
            }
        }catch (JSONException je ){
            Log.wtf("PrintErrors error :v", je.getMessage());
        }
    }

    private Response.ErrorListener getErrorsHandler(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                prgDialog.hide();

                // A null networkResponse means no HTTP reply arrived (for example a timeout or no
                // connection), so only the generic message can be shown.
                if(error.networkResponse == null){
                    Toast.makeText(context, R.string.error_generic, Toast.LENGTH_LONG).show();
                    Log.wtf("Marker Error Message", error.getMessage());
                }else{

                    Log.e("NetworkResponse", String.valueOf(error.networkResponse.statusCode));

                    // The body bytes are decoded with the platform default charset and passed to
                    // Utility.trimMessage with the key "error"; the result is shown after "Error:
                    // ".
                    String errorMessage = new String(error.networkResponse.data);
                    errorMessage = Utility.trimMessage(errorMessage, "error");
                    // print "error" message from the server

                    Toast.makeText(context, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                    Log.wtf("Marker Error Message", errorMessage);

                }
            }
        };
    }

    /**
     * For example, addToJson({"name":"Casa"}, "marker") returns {"marker":{"name":"Casa"}}, the
     * nesting each endpoint receives.
     */
    private JSONObject addToJson(JSONObject params, String mainKey) throws JSONException{
        JSONObject mainObject = new JSONObject();
        mainObject.put(mainKey, params);
        return mainObject;
    }

    /*
    * This function gets the data in the form, and perform a POST request to the RAILS API.
    * */

    private void performPolygonalZoneRequest() throws JSONException {
        EditText nameEditText = (EditText)nameEditTextRow.findViewById(R.id.editText);
        SwitchCompat sharedSwitch = (SwitchCompat)sharedSwitchRow.findViewById(R.id.showPreferenceSwitch);

        String name = nameEditText.getText().toString();

        JSONObject params = new JSONObject();

        // The points are serialized before the name check, so a JSONException here stops the
        // method before anything is validated or shown.
        params.put("points", pointsToJson());
        params.put("name", name);
        params.put("shared", sharedSwitch.isChecked());

        // Only the name is validated; the polygon points are sent unchecked.
        if(name.length() > 0){
            prgDialog.show();
            postRequest(RAILS_URL + "geofences", addToJson(params, "geofence"), getPolygonSuccessHandler());
        }else
            Toast.makeText(context, R.string.error_tool_fields, Toast.LENGTH_LONG).show();
    }

    /**
     * As with markers, any successful response counts as created, and the message is a literal
     * string rather than a resource.
     */
    private Response.Listener<JSONObject> getCircularSuccessHandler(){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                prgDialog.hide();

                Toast.makeText(context, "Se ha agregado la nueva zona.", Toast.LENGTH_LONG).show();
                Intent toolsActivity = new Intent(context, ToolsActivity.class);
                toolsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(toolsActivity);
            }
        };
    }

    /**
     * Sends {"circular_geofence": {name, latitude, longitude, radius, shared}}, with the centre
     * from the "markerPosition" extra and the radius from "markerDistance".
     */
    private void performCircularZoneRequest() throws JSONException{
        EditText nameEditText = (EditText)nameEditTextRow.findViewById(R.id.editText);
        SwitchCompat sharedSwitch = (SwitchCompat) sharedSwitchRow.findViewById(R.id.showPreferenceSwitch);


        String name = nameEditText.getText().toString();

        if(name.length() > 0){
            // The extras are read only after the name passes the check; getDouble gives 0.0 for a
            // missing "markerDistance".
            LatLng center = extras.getParcelable("markerPosition");
            JSONObject params = new JSONObject();
            prgDialog.show();

            params.put("name", name);
            params.put("latitude", center.latitude);
            params.put("longitude", center.longitude);
            params.put("radius", extras.getDouble("markerDistance"));
            params.put("shared", sharedSwitch.isChecked());

            postRequest(RAILS_URL + "circular_geofences", addToJson(params, "circular_geofence"), getCircularSuccessHandler());
        }else
            Toast.makeText(context, R.string.error_tool_fields, Toast.LENGTH_LONG).show();

    }

    /* End setup functionalities */
}
