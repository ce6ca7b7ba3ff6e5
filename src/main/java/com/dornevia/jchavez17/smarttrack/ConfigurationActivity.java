/*
 * Shows and edits the user's settings for odometer unit, temperature unit, date format, time zone,
 * clustering and notifications, against the users/settings endpoint. Each onResume sends a GET
 * whose "settings" object is stored through SessionManager, and fillConfigurationView then reads
 * it back to rebuild the table of spinners and switches. The spinner and switch listeners only
 * update the selected* and should* fields. Nothing is sent until the save menu item calls
 * setSettingsData, which PATCHes those values mapped through the tag arrays and then fetches the
 * settings again. Both requests share one non-cancelable progress dialog, the same headers and the
 * same retry policy on Utility's request queue.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationActivity extends AppCompatActivity {

    /**
     * The three tag arrays hold the values sent to the server and share their index order with the
     * matching label arrays, so unitsTag[i] is what gets saved when unitsList[i] is chosen in the
     * spinner.
     */
    private String[] unitsTag;
    private String[] temperatureTag;
    private String[] dateTag;
    /**
     * Spinner labels. Each holds two entries, so the selected positions that index both a label
     * array and its tag array must be 0 or 1.
     */
    private String[] unitsList;
    private String[] dateFormatsList;
    private String[] temperatureList;
    /**
     * Time zone IDs as the runtime reports them, used both as spinner entries and as the
     * "time_zone" value sent, so no separate tag array is needed.
     */
    private String[] timeZonesList;

    private int selectedTemperature;
    private int selectedUnit;
    private String selectedTimeZone;
    /**
     * Index into timeZonesList that is kept when no stored zone matches during
     * fillConfigurationView, and that setSettingsData sends if the view was never filled.
     */
    private int selectedTimePosition = 163;
    private int selectedDateFormat;

    /** This screen's progress dialog; onDestroy dismisses it. */
    public ProgressDialog prgDialog;
    /**
     * Base address from resources. The endpoint is built by appending "users/settings" directly,
     * so this value must end with the path separator.
     */
    private String Rails_URL = "";

    /**
     * Built in onCreate from the application context. It supplies the access token for every
     * request header and holds the settings that fillConfigurationView reads.
     */
    SessionManager session;

    /**
     * Switch states, loaded from the session in fillConfigurationView and sent as JSON booleans.
     */
    private boolean shouldCluster;
    private boolean shouldNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_configuration));
        // The lists are built before onResume, because fillConfigurationView and setSettingsData
        // index into them.
        initArrayLists();
        // The dialog and session must exist before onResume, because getSettingsData shows the
        // dialog and builds headers from the session.
        prgDialog = new ProgressDialog(this);
        prgDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
        prgDialog.setCancelable(false);
        Rails_URL = getResources().getString(R.string.rails_api_domain);
        session = new SessionManager(getApplicationContext());
    }

    public void initArrayLists(){
        dateFormatsList = new String[]{
                getResources().getString(R.string.units_dateformat_usa),
                getResources().getString(R.string.units_dateformat_lat)
        };
        temperatureList = new String[]{
                getResources().getString(R.string.units_temperature_f),
                getResources().getString(R.string.units_temperature_c)
        };
        temperatureTag = new String[]{
                getResources().getString(R.string.units_temperature_f_tag),
                getResources().getString(R.string.units_temperature_c_tag)
        };
        timeZonesList = TimeZone.getAvailableIDs();
        unitsList =  new String[]{
                getResources().getString(R.string.units_distance_mi),
                getResources().getString(R.string.units_distance_km)
        };
        unitsTag = new String[]{
                getResources().getString(R.string.units_distance_mi_tag),
                getResources().getString(R.string.units_distance_km_tag)
        };
        dateTag =  new String[]{
                getResources().getString(R.string.units_dateformat_usa_tag),
                getResources().getString(R.string.units_dateformat_lat_tag)
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches on every resume, so the view reflects the server's current values whenever the
        // screen comes back into view.
        getSettingsData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.configuration, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation starts a fresh GET and then closes the screen; unsaved spinner or switch
        // changes are dropped because nothing is PATCHed.
        if (id == android.R.id.home){
            getSettingsData();
            finish();
        }
        // A JSONException while building the body is only printed, so a save that fails here shows
        // no message to the user.
        if (id == R.id.action_save){
            try {
                setSettingsData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Sends the current selections; the dialog is hidden again by whichever Volley listener runs.
     */
    public void setSettingsData() throws JSONException {
        prgDialog.show();

        String settingsURL = Rails_URL + "users/settings";
        JSONObject settings = new JSONObject();
        // Positions are turned into server values through the tag arrays, so a stored position of
        // 1 sends unitsTag[1], the km tag, rather than the label text.
        settings.put("odometer_unit",unitsTag[selectedUnit]);
        settings.put("temperature_unit",temperatureTag[selectedTemperature]);
        settings.put("date_format",dateTag[selectedDateFormat]);
        settings.put("time_zone",timeZonesList[selectedTimePosition]);
        settings.put("cluster",shouldCluster);
        settings.put("mobile_notification",shouldNotify);
        JSONObject postSettings = new JSONObject();
        // The body is wrapped as {"settings": {...}}, matching the object that getSettingsData
        // reads back.
        postSettings.put("settings",settings);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.PATCH, settingsURL, postSettings,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Fetches the settings again so the session and table are rebuilt from
                        // what the server now holds, and not from the local selections.
                        getSettingsData();
                        prgDialog.hide();
                        try {
                            // org.json getString turns a boolean true into "true", so either a
                            // boolean or a string flag passes. A missing "success" key throws and
                            // is only printed, so no message is shown.
                            if (response.getString("success").equals("true")){
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.success_settings),Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_success_settings),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                prgDialog.hide();
                // A null networkResponse means no HTTP reply arrived, for example a timeout after
                // the retries or no connection, so only the generic message can be shown.
                if (error.networkResponse == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                    System.out.println("Error: " + error.getMessage());
                }else {
                    System.out.println("Respuesta no nula: "+error.networkResponse.statusCode);
                    // The error body is decoded with the platform default charset and then reduced
                    // by Utility.trimMessage under the "error" key before it is shown.
                    String stringResponse = new String(error.networkResponse.data);
                    stringResponse = Utility.trimMessage(stringResponse, "error");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic)+stringResponse, Toast.LENGTH_LONG).show();
                    System.out.println("Error: " + stringResponse);
                    // Only this exact error text logs the user out through MapActivity's static
                    // session and closes the screen; any other server error just shows a message.
                    if("Sesi\u00f3n inv\u00e1lida".equals(stringResponse)){
                        MapActivity.session.logoutUser();
                        finish();
                    }
                }
            }
        }){
            @Override
            public HashMap<String, String> getHeaders() {
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key",session.getUserAccessToken());
                    params.put("App","YOUR_APP_ID");
                    params.put("UUID",android_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        int socketTimeout = 15000;//15 seconds
        // With a backoff multiplier of 1.0, Volley doubles the timeout on each retry, so the five
        // attempts time out at 15, 30, 60, 120 and 240 seconds.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 4, 1.0f);
        // Caching is turned off so each request goes to the server instead of being answered from
        // Volley's cache.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        RequestQueue mRequestQueue = Utility.getRequestQueue(this);
        mRequestQueue.add(jsonRequest);
    }

    /**
     * Loads the stored settings into the session and redraws the table; it is called from
     * onResume, from Up navigation and after each successful save.
     */
    public void getSettingsData() {
        prgDialog.show();

        String settingsURL = Rails_URL + "users/settings";
        int socketTimeout = 15000;//15 seconds
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 4, 1.0f);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.GET, settingsURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        prgDialog.hide();
                        try {
                            // A reply without "settings" changes nothing: the session and the
                            // table keep their previous contents.
                            if (response.has("settings")) {
                                JSONObject userValuesJSONObject = response.getJSONObject("settings");
                                // The session is written first because fillConfigurationView reads
                                // every value from it and not from the response.
                                session.addSettings(userValuesJSONObject);
                                fillConfigurationView();
                            }
                        } catch (JSONException e) {
                            // A malformed "settings" object gets the generic message, and the
                            // table is not rebuilt.
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_generic),Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                prgDialog.hide();
                if (error.networkResponse == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                    System.out.println("Error: " + error.getMessage());
                }else {
                    // A GET that failed with an HTTP status is only logged and shows no message,
                    // unlike a failed save.
                    System.out.println("Respuesta no nula: "+error.networkResponse.statusCode);
                }
            }
        }){
            @Override
            public HashMap<String, String> getHeaders() {
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key",session.getUserAccessToken());
                    params.put("App","YOUR_APP_ID");
                    params.put("UUID",android_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        RequestQueue mRequestQueue = Utility.getRequestQueue(this);
        mRequestQueue.add(jsonRequest);
    }

    /**
     * Rebuilds the whole settings table from the session. removeAllViews comes first, so repeated
     * calls from onResume or after a save replace the rows instead of adding to them.
     */
    private void fillConfigurationView() {
        TableRow tbrow;
        TextView textView;
        TableLayout configurationTableLayout = (TableLayout) findViewById(R.id.configurationTableLayout);
        configurationTableLayout.removeAllViews();

        // Session values are used as spinner positions as they stand, so the odometer, temperature
        // and date-format values must be 0 or 1 to match the two-entry arrays.
        selectedUnit = session.getOdometer();
        selectedTemperature = session.getTemperature();
        selectedDateFormat = session.getDateFormat();
        selectedTimeZone = session.getTimeZone();
        shouldCluster = session.getShouldCluster();
        shouldNotify = session.getShouldNotify();

        // Takes the ID equal to the stored zone; without one, the last ID that contains it, so a
        // stored "Mexico_City" matches "America/Mexico_City". If nothing matches, the previous
        // position stays.
        for (int i = 0;i < timeZonesList.length;i++){
            if(timeZonesList[i].contains(selectedTimeZone)){
                selectedTimePosition = i;
                if (timeZonesList[i].equals(selectedTimeZone)) {
                    break;
                }
            }
        }

        // Each spinner row follows the same steps: inflate a dropdown_row, set its label, fill an
        // adapter from one list, attach a listener that stores the position, then select the
        // stored index.
        tbrow = (TableRow) getLayoutInflater().inflate(R.layout.dropdown_row, null);
        textView = (TextView) tbrow.findViewById(R.id.dialogLabel);

        textView.setText("Unidades");

        List<String> spinnerArray =  new ArrayList<String>();
        for (int i = 0; i < unitsList.length;i++){
            spinnerArray.add(unitsList[i]);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);


        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner sItems = (Spinner) tbrow.findViewById(R.id.spinner);

        // The listener only records the position. Spinner also reports the selection made by
        // setSelection, which writes back the same stored value.
        sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedUnit = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        sItems.setAdapter(dataAdapter);

        // Selection is set after the adapter, because a spinner without an adapter has no
        // positions to select.
        sItems.setSelection(selectedUnit);

        configurationTableLayout.addView(tbrow);

        tbrow = (TableRow) getLayoutInflater().inflate(R.layout.dropdown_row, null);
        textView = (TextView) tbrow.findViewById(R.id.dialogLabel);

        textView.setText("Zona Horaria");

        spinnerArray =  new ArrayList<String>();
        for (int i = 0; i < timeZonesList.length;i++){
            spinnerArray.add(timeZonesList[i]);
        }

        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);


        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner sItems2 = (Spinner) tbrow.findViewById(R.id.spinner);

        sItems2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedTimePosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        sItems2.setAdapter(dataAdapter);

        // Restores the matched zone index, or the previous index when the search found no match.
        sItems2.setSelection(selectedTimePosition);

        configurationTableLayout.addView(tbrow);

        tbrow = (TableRow) getLayoutInflater().inflate(R.layout.dropdown_row, null);
        textView = (TextView) tbrow.findViewById(R.id.dialogLabel);

        textView.setText("Temperatura");

        spinnerArray =  new ArrayList<String>();
        for (int i = 0; i < temperatureList.length;i++){
            spinnerArray.add(temperatureList[i]);
        }

        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);


        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner sItems3 = (Spinner) tbrow.findViewById(R.id.spinner);

        sItems3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedTemperature = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        sItems3.setAdapter(dataAdapter);

        sItems3.setSelection(selectedTemperature);

        configurationTableLayout.addView(tbrow);

        tbrow = (TableRow) getLayoutInflater().inflate(R.layout.dropdown_row, null);
        textView = (TextView) tbrow.findViewById(R.id.dialogLabel);

        textView.setText("Formato de Fecha");

        spinnerArray =  new ArrayList<String>();
        for (int i = 0; i < dateFormatsList.length;i++){
            spinnerArray.add(dateFormatsList[i]);
        }

        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);


        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner sItems4 = (Spinner) tbrow.findViewById(R.id.spinner);

        sItems4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedDateFormat = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        sItems4.setAdapter(dataAdapter);

        sItems4.setSelection(selectedDateFormat);

        configurationTableLayout.addView(tbrow);

        // Each switch is checked before its listener is attached, so restoring the stored state
        // does not run the listener.
        tbrow = (TableRow) getLayoutInflater().inflate(R.layout.switch_row, null);
        textView = (TextView) tbrow.findViewById(R.id.switchTextView);
        textView.setText("Agrupamiento de unidades");
        ((SwitchCompat)tbrow.findViewById(R.id.showPreferenceSwitch)).setChecked(this.shouldCluster);

        ((SwitchCompat)tbrow.findViewById(R.id.showPreferenceSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                shouldCluster = isChecked;
                Log.wtf("Switch","Cluster switch changed");
            }
        });
        configurationTableLayout.addView(tbrow);

        tbrow = (TableRow) getLayoutInflater().inflate(R.layout.switch_row, null);
        textView = (TextView) tbrow.findViewById(R.id.switchTextView);
        textView.setText("Notificaciones");
        ((SwitchCompat)tbrow.findViewById(R.id.showPreferenceSwitch)).setChecked(this.shouldNotify);

        ((SwitchCompat)tbrow.findViewById(R.id.showPreferenceSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                shouldNotify = isChecked;
                Log.wtf("Switch","Notifications switch changed");
            }
        });
        configurationTableLayout.addView(tbrow);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Responses call hide, which keeps the dialog; it is dismissed here so its window does not
        // outlive the activity.
        prgDialog.dismiss();
    }

}
