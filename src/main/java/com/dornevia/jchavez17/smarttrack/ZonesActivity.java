/*
 * Collects a zone report request and submits it to the server, then downloads the resulting file.
 * onCreate builds five form rows from session and preference data: a device picker, a zone picker,
 * and start and end date and time buttons. Each picker dialog's submit callback replaces the
 * matching selected list. The accept menu item reads those lists and the four button texts, turns
 * the chosen zones into ids, and posts them through postReport. A successful response starts a
 * DownloadHistoryReportTask at once or parks it in pendingDownload until
 * onRequestPermissionsResult receives the storage permission answer.
 */
package com.dornevia.jchavez17.smarttrack;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.abdeveloper.library.MultiSelectDialog;
import com.abdeveloper.library.MultiSelectModel;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Una clase que genera un reporte por zonas
 * <p>
 * <p>
 * - Esta clase encargada de la funcionalidad del activity para generar un reporte por zonas.
 * **/
public class ZonesActivity extends AppCompatActivity{

    /**
     * Its text changes to "Seleccionar", "1 Dispositivo" or "N Dispositivos" in the device dialog
     * callback, so it also shows how many devices are selected.
     */
    private Button devicesButton;
    /**
     * Position matters: the id given to each MultiSelectModel is the index into this list, and the
     * submit callback maps the chosen ids back through devicesList.get.
     */
    private ArrayList<DeviceElement> devicesList;
    private MultiSelectDialog multiSelectDialog;
    /**
     * Holds the circular zones first, then the polygonal ones; as with devicesList, a zone's index
     * here is its id in the zones dialog.
     */
    private ArrayList<LocationElement> zonesList;
    /**
     * Reused for both picker labels; after onCreate it refers to the zones row label.
     */
    private TextView spinnerTextView;
    /**
     * The texts of these four buttons are the form values; onOptionsItemSelected reads them back
     * when the report is requested.
     */
    private Button spinnerButton1;
    private Button spinnerButton2;
    private Button spinnerButton3;
    private Button spinnerButton4;
    /**
     * Built from devicesList in onCreate before setupMultiSelectDialog hands it to the dialog, so
     * it must be filled first.
     */
    private ArrayList<MultiSelectModel> devicesMultiSelectList;
    private ArrayAdapter<String> adapter1;
    private Button zonesButton;
    /**
     * Kept apart from zonesList because onOptionsItemSelected checks each list separately to
     * decide which id form a selected zone gets.
     */
    private ArrayList<LocationElement> polygonalZonesList;
    private ArrayList<LocationElement> circularZonesList;
    private MultiSelectDialog zonesMultiSelectDialog;
    private ArrayList<MultiSelectModel> zonesMultiSelectList;
    Context context;
    /**
     * Replaced by a new list on every submit of the zones dialog; it starts empty, so the report
     * cannot be sent until a zone has been chosen.
     */
    private ArrayList<LocationElement> selectedZonesList;
    private ArrayList<DeviceElement> selectedDevicesList ;
    SessionManager session;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this code.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Set only when a report is ready but the storage permissions are missing; it is cleared once
     * the permission result has been passed on.
     */
    private DownloadHistoryReportTask pendingDownload;

    /**
     * Método que inicializa la clase, change the activity view, gets user preferences, and sets up some table item views through an addView call to a TableLayout.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zones);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Zonas");

        // Session class instance
        session = new SessionManager(getApplicationContext());

        // Get shared preferences
        SharedPreferences pref     = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A TypeToken is needed because List<DeviceElement> loses its element type at runtime, and
        // Gson would otherwise not build DeviceElement objects.
        Type deviceListType        = new TypeToken<List<DeviceElement>>() {}.getType();
        Gson gson                  = new Gson();
        String json                = pref.getString("devicesListString", "");
        // The preference holds a JSON device list, iterated right below to fill the devices dialog;
        // without one there are no devices.
        devicesList                = gson.fromJson(json, deviceListType);
        if (devicesList == null) {
            devicesList = new ArrayList<>();
        }

        // Rows are added to this table in the order built below, which sets their top-to-bottom
        // order on screen.
        TableLayout mainTableLayout =  (TableLayout)this.findViewById(R.id.zonesTableLayout);

        // Tanle layout for Devices Multiselection
        TableRow devicesRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        // Set a text label
        spinnerTextView = (TextView) devicesRow.findViewById(R.id.dialogLabel);
        spinnerTextView.setText("Seleccione el Equipo");

        // Button to show the spinner dialog
        devicesButton = (Button) devicesRow.findViewById(R.id.buttonSpinner);

        // The dialog is looked up only when the button is clicked; it is created by
        // setupMultiSelectDialog at the end of onCreate.
        devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");
            }
        });

        // Add items to the devices multi select dialog list
        devicesMultiSelectList = new ArrayList<>();
        // The loop index becomes the model id, which keeps ids equal to positions in devicesList.
        for (int i = 0; i < devicesList.size(); i++) {
            DeviceElement device          = devicesList.get(i);

            devicesMultiSelectList.add(new MultiSelectModel(i, device.getName()));
        }

        mainTableLayout.addView(devicesRow);
        // End of Devices Multiselection table layout

        // Table layout for device zones button
        TableRow zonesRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        // Set a text label
        spinnerTextView = (TextView) zonesRow.findViewById(R.id.dialogLabel);
        spinnerTextView.setText("Seleccione las zonas");

        // Must run before the loop that fills zonesMultiSelectList, since that loop reads
        // zonesList.
        setupZonesList();
        // Button to show the spinner dialog
        zonesButton = (Button) zonesRow.findViewById(R.id.buttonSpinner);

        zonesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zonesMultiSelectDialog.show(getSupportFragmentManager(), "zonesMultiSelectDialog");
            }
        });

        // Add items to the zones multi select dialog list
        zonesMultiSelectList = new ArrayList<>();
        for (int i = 0; i < zonesList.size(); i++) {
            LocationElement locationElement = zonesList.get(i);

            zonesMultiSelectList.add(new MultiSelectModel(i, locationElement.getLocationElementName()));
        }

        mainTableLayout.addView(zonesRow);
        // End of table layout for device zones button

        /// Spinner onTouch listener
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Opens the date picker only when the finger lifts, so a press-and-release gives
                // one dialog, and gives the new fragment the start-date button.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;
                }
                // Returning true consumes every touch event, including ACTION_DOWN, so the
                // button's own click handling never runs; the picker is the only response to a
                // touch.
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean eventIntercepted = false;

                // The D-pad center key lets devices without a touch screen open
                // the same picker.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;
                    eventIntercepted = true;
                }

                return eventIntercepted;
            }
        };
        // Date layout 1
        TableRow startDateRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        // One Calendar reading supplies the initial text for both date buttons and both time
        // buttons.
        final Calendar c  = Calendar.getInstance();
        final int year    = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to show the usual month number; a MONTH
        // value of 2 is shown as 3.
        final int month   = c.get(Calendar.MONTH) + 1;
        final int day     = c.get(Calendar.DAY_OF_MONTH);

        spinnerButton1 = (Button) startDateRow.findViewById(R.id.buttonSpinner);
        // Day, month and year have no zero padding, so the ninth day of a month whose MONTH value
        // is 2 shows as 9/3/ followed by the year.
        spinnerButton1.setText(day + "/" + month + "/" + year);

        TextView startDateLabel = (TextView) startDateRow.findViewById(R.id.dialogLabel);
        startDateLabel.setText("Fecha de Inicio");

        // Set OnTouchListener and Onkey listener for the start date spinner
        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);

        mainTableLayout.addView(startDateRow);
        // First date row end

        // Time row
        TableRow startTimeRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        spinnerButton2 = (Button) startTimeRow.findViewById(R.id.buttonSpinner);
        // Twelve-hour text with English AM/PM markers; onOptionsItemSelected parses with this same
        // pattern and locale, so for example 15:05 shows here as "03:05 PM" and parses back there.
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String currentDateTimeString = df.format(c.getTime());
        spinnerButton2.setText(currentDateTimeString);

        TextView startTimeLabel = (TextView) startTimeRow.findViewById(R.id.dialogLabel);
        startTimeLabel.setText("Hora de Inicio");

        View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Same touch handling as the start date, but with a time picker bound to the
                // start-time button.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton2;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean eventIntercepted = false;

                // Lets D-pad devices open the start-time picker, as the start-date key listener
                // does.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton   = spinnerButton2;
                    eventIntercepted = true;
                }

                return eventIntercepted;
            }
        };

        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);
        mainTableLayout.addView(startTimeRow);
        // Time row end

        // Date layout 2
        TableRow endDateRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        spinnerButton3 = (Button) endDateRow.findViewById(R.id.buttonSpinner);
        // The end date starts equal to the start date, so an untouched form asks for a range
        // within the current day.
        spinnerButton3.setText(day + "/" + month + "/" + year);
        TextView endDateLabel = (TextView) endDateRow.findViewById(R.id.dialogLabel);
        endDateLabel.setText("Fecha de Fin");

        // Set OnTouchListener and Onkey listener for the end spinner button
        View.OnTouchListener Spinner_OnTouch3 = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey3 = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean eventIntercepted = false;

                // D-pad center release opens the end-date picker.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3;
                    eventIntercepted = true;
                }

                return eventIntercepted;
            }
        };

        spinnerButton3.setOnTouchListener(Spinner_OnTouch3);
        spinnerButton3.setOnKeyListener(Spinner_OnKey3);
        mainTableLayout.addView(endDateRow);
        // Second date row end

        // Time row 2
        TableRow endTimeRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        spinnerButton4        = (Button) endTimeRow.findViewById(R.id.buttonSpinner);
        // Starts with the same time text as the start time, so an untouched form gives a
        // zero-length time range.
        spinnerButton4.setText(currentDateTimeString);

        TextView endTimeLabel = (TextView) endTimeRow.findViewById(R.id.dialogLabel);
        endTimeLabel.setText("Hora de Fin");

        View.OnTouchListener Spinner_OnTouch4 = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton4;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey4 = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean eventIntercepted = false;

                // D-pad center release opens the end-time picker.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton   = spinnerButton4;
                    eventIntercepted = true;
                }

                return eventIntercepted;
            }
        };

        spinnerButton4.setOnTouchListener(Spinner_OnTouch4);
        spinnerButton4.setOnKeyListener(Spinner_OnKey4);
        mainTableLayout.addView(endTimeRow);
        // Second time row end

        setupMultiSelectDialog();
        // Both dialogs are built last, after devicesMultiSelectList and zonesMultiSelectList are
        // filled.
        setupZonesMultiSelectDialog();
    } // End of onCreate

    /**
     * Sets up the zones list used to fill the corresponding multiselect section.
     *
     * Uses the session library to get the underlying zones information.
     *
     **/
    private void setupZonesList() {
        // A fresh list on each call, so zones are not added twice.
        zonesList         = new ArrayList<>();
        polygonalZonesList = session.getPolygonalZoneList();
        circularZonesList  = session.getCircularZoneList();

        // The session may return null for either kind of zone; empty lists stand in so the addAll
        // calls and the name matching at submit need no null checks.
        if (polygonalZonesList == null) {
            polygonalZonesList = new ArrayList<>();
        }
        if (circularZonesList == null) {
            circularZonesList = new ArrayList<>();
        }
        // Circular zones go first and polygonal ones after, and the zones dialog ids follow this
        // order.
        zonesList.addAll(circularZonesList);
        zonesList.addAll(polygonalZonesList);
    } // End of setupZonesList

    /**
     * Closes the activity when the up button is pressed and posts the zone report when the accept button is pressed.
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home closes the activity; the method still goes on to return true.
        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.acceptButton) {
            // All four values are read from the button texts, which the picker fragments or the
            // initial onCreate values supply.
            String selectedStartDate = (String) spinnerButton1.getText();
            String selectedStartTime = (String) spinnerButton2.getText();
            String selectedEndDate = (String) spinnerButton3.getText();
            String selectedEndTime = (String) spinnerButton4.getText();

            DateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            try {
                // Both times must match "hh:mm a" with English AM/PM, the format onCreate writes.
                Date startTime = df.parse(selectedStartTime);
                Date endTime = df.parse(selectedEndTime);
                Log.wtf("Parsed time", "" + startTime + " " + endTime);

                // Converts to 24-hour form for the request: "03:45 PM" becomes "15:45", and "12:10
                // AM" becomes "00:10".
                SimpleDateFormat dfh = new SimpleDateFormat("HH:mm");
                selectedStartTime = dfh.format(startTime);
                selectedEndTime = dfh.format(endTime);
                Log.wtf("formatted time", selectedStartTime + " " + selectedEndTime);

            } catch (ParseException e) {
                // If either time does not parse, both keep their original text and that text goes
                // into the request.
                e.printStackTrace();
            }
            // Nothing is sent and no message is shown unless at least one device and one zone are
            // selected.
            if( !selectedDevicesList.isEmpty() && !selectedZonesList.isEmpty() ) {
                // Devices are sent by IMEI, in the order they were selected.
                ArrayList<String> selectedImeis = new ArrayList<>();
                for (int i = 0; i < selectedDevicesList.size(); i++) {
                    DeviceElement deviceElement = selectedDevicesList.get(i);

                    selectedImeis.add(deviceElement.getImei());
                }
                ArrayList<String> zoneIds = new ArrayList<>();

                for( int i = 0; i< selectedZonesList.size(); i++ ){
                    LocationElement selectedLocationElement    = selectedZonesList.get(i);
                    // Each selected zone is compared by name with every polygonal zone.
                    for (int j = 0; j < polygonalZonesList.size(); j++) {
                        LocationElement locationElement = polygonalZonesList.get(j);
                        // Zones are matched by name, ignoring case, and the id is taken from the
                        // selected element. A name found in both the polygonal and the circular
                        // list adds one id for each match. Polygonal matches get the "3_" prefix;
                        // circular ids already carry "4_" from LocationElement.
                        if( locationElement.getLocationElementName().equalsIgnoreCase( selectedLocationElement.getLocationElementName() )){
                            zoneIds.add("3_" + selectedLocationElement.getLocationElementId());
                        }
                    }
                    for (int j = 0; j < circularZonesList.size(); j++) {
                        LocationElement locationElement = circularZonesList.get(j);
                        if( locationElement.getLocationElementName().equalsIgnoreCase( selectedLocationElement.getLocationElementName() )){
                            zoneIds.add(selectedLocationElement.getLocationElementId());
                        }
                    }
                }
                // Shown before the request is queued; the outcome is reported later by the
                // response or error listener.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                try {
                    // postReport only queues the request, so this returns before any response
                    // arrives.
                    postReport(selectedStartDate, selectedStartTime, selectedEndDate, selectedEndTime, selectedImeis, zoneIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns true for every item, so the menu event is always treated as handled here.
        return true;
    } // End of onOptionsItemSelected

    /**
     * Overriden to infle the individual report menu into the toolbar.
     *
     * @param menu Menu
     *
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Provides the acceptButton item that triggers the report in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.individual_report, menu);
        return true;
    }
    // End onCreateOptionsMenu

    /**
     * Builds and receives a response from a volley custom jsonobjectrequest.
     *
     * Getting the response, it parses the data required to build the url to download the file, and once it's build it creates an instance of another class
     * that will handle the File download.
     *
     * @param startDate    String
     * @param startTime    String
     * @param endDate      String
     * @param endTime      String
     * @param deviceImeis  ArrayList
     * @param zoneIds      ArrayList
     **/
    public void postReport(final String startDate, final String startTime, final String endDate,  final String endTime, ArrayList<String> deviceImeis, ArrayList<String> zoneIds) throws JSONException {
        // The endpoint is the API domain string resource with "reports" appended.
        String reportsURL = getResources().getString(R.string.rails_api_domain) + "reports";
        JSONObject settings = new JSONObject();
        settings.put("type", "xlsx");
        settings.put("report_type", "zone");
        settings.put("commit", "download");
        // A single string of the form start date, space, start time, " - ", end date, space, end
        // time, for example "<start date> 08:00 - <end date> 17:30".
        settings.put("date_range", "" + startDate + " " + startTime + " - " + endDate + " " + endTime);
        // Settings imeis
        JSONArray imeisJSONArray = new JSONArray(deviceImeis);
        JSONObject imeiJSONObject   = new JSONObject();
        imeiJSONObject.put("imei", imeisJSONArray);
        settings.put("imei", imeiJSONObject);

        // Settings zones
        JSONArray geofencesArray = new JSONArray(zoneIds);
        settings.put("geofence", geofencesArray);
        Log.wtf("Json debug", settings.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, reportsURL, settings,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {

                        try {
                            // Only a "success" value reading "true" counts as success; any other
                            // value shows the report error message and logs the server's "errors"
                            // field.
                            if (response.getString("success").equals("true")) {
                                Toast.makeText(getApplicationContext(), "Reporte en proceso", Toast.LENGTH_LONG).show();

                                // Parsing the JSON response to get the download data
                                JSONObject reportValuesJSONObject   = response.getJSONObject("report");
                                final String downloadUrl           = reportValuesJSONObject.getString("url");
                                final String fileName              = reportValuesJSONObject.getString("file_name");

                                Log.wtf("downloadUrl", downloadUrl);
                                Log.wtf("jsonObject",  reportValuesJSONObject.toString());

                                // Calling the asyncTask to download the file
                                DownloadHistoryReportTask downloadTask = new DownloadHistoryReportTask(ZonesActivity.this, fileName);
                                // Verify permissions
                                int permissionCheckWrite = ContextCompat.checkSelfPermission(ZonesActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                int permissionCheckRead = ContextCompat.checkSelfPermission(ZonesActivity.this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE);

                                // The download starts when both storage permissions are granted.
                                // Otherwise the permissions are requested, and the download waits
                                // for the answer.
                                if (permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                                    downloadTask.execute(downloadUrl);
                                } else {
                                    // The task is not run here; awaitPermission's result is stored
                                    // so onRequestPermissionsResult can resume it once the user
                                    // answers.
                                    pendingDownload = downloadTask.awaitPermission(downloadUrl);
                                    ActivityCompat.requestPermissions(ZonesActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_success_report), Toast.LENGTH_LONG).show();
                                Log.wtf("Server respuesta", response.getString("success"));
                                Log.wtf("Server respuesta errores", response.getString("errors"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No network response means no HTTP reply came back, for example a timeout
                        // or no connection, so only a generic error is shown.
                        if (error.networkResponse == null) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        } else {
                            Log.e("Response Error", "Respuesta no nula: " + error.networkResponse.statusCode);
                            // With an HTTP reply, the session is ended only when the body's
                            // "error" message is exactly "Sesión inválida"; other errors are just
                            // logged by status code.
                            if( "Sesión inválida".equals(Utility.trimMessage(new String(error.networkResponse.data), "error")) ){
                                MapActivity.session.logoutUser();
                                finish();
                            }
                        }
                    }
                }

        ) {
            // Each request carries a JSON Accept header, the user's access token as X-Api-Key, a
            // fixed App value and the device's ANDROID_ID as UUID.
            public HashMap<String, String> getHeaders() {
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                HashMap<String, String> params = new HashMap<String, String>();
                // Any exception while filling the map is printed and the headers added so far are
                // still returned.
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
        // 120000 ms gives the server two minutes to answer; with zero retries the report request
        // is sent only once, so the backoff multiplier has no effect.
        final int DELAY_MS = 120000;
        final int MAX_RETRIES = 0;
        final float BACKOFF_MULT = 1f;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(DELAY_MS, MAX_RETRIES, BACKOFF_MULT);
        // Caching is turned off so each report request goes to the server.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        // The request goes onto the queue from Utility.getRequestQueue; the listeners above run
        // when it completes.
        Utility.getRequestQueue(this).add(jsonRequest);
    }  // End of postReport

    /**
     * Generates a multiselect dialog for devices selection.
     *
     **/
    private void setupMultiSelectDialog() {
        // Starts empty so onOptionsItemSelected can check it before the user has opened the
        // dialog.
        selectedDevicesList = new ArrayList<>();
        multiSelectDialog = new MultiSelectDialog()
                .title("Seleccionar equipos") //setting title for dialog
                .titleSize(25)
                .positiveText("Aceptar")
                .negativeText("Cancelar")
                .setMinSelectionLimit(1)
                .multiSelectList(devicesMultiSelectList) // the multi select model list with ids and name
                .onSubmit(new MultiSelectDialog.SubmitCallbackListener() {
                    @Override
                    public void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString) {

                        // Each submit replaces the whole selection rather than adding to the
                        // previous one.
                        selectedDevicesList   = new ArrayList<>();

                        for (int i = 0; i < selectedIds.size(); i++) {
                            int selectedId = selectedIds.get(i);
                            // Works because each dialog id was set to its index in devicesList in
                            // onCreate.
                            selectedDevicesList.add(devicesList.get(selectedId));
                        }

                        // Button text shows the count: zero gives "Seleccionar", one "1
                        // Dispositivo", three "3 Dispositivos".
                        if(selectedDevicesList.isEmpty()) {
                            devicesButton.setText("Seleccionar");
                        } else if( selectedDevicesList.size() == 1 ) {
                            devicesButton.setText("1 Dispositivo");
                        } else {
                            devicesButton.setText(selectedDevicesList.size() + " Dispositivos");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d("MultiSelect", "Dialog cancelled");
                    }
                });
    } // End of setupMultiSelectDialog

    /**
     * Generates a multiselect dialog for zones selection.
     *
     **/
    private void setupZonesMultiSelectDialog() {
        // Starts empty, which keeps the accept action from posting until zones are picked.
        selectedZonesList   = new ArrayList<>();
        zonesMultiSelectDialog = new MultiSelectDialog()
                .title("Seleccionar zonas") //setting title for dialog
                .titleSize(25)
                .positiveText("Aceptar")
                .negativeText("Cancelar")
                .setMinSelectionLimit(1)
                .multiSelectList(zonesMultiSelectList) // the multi select model list with ids and name
                .onSubmit(new MultiSelectDialog.SubmitCallbackListener() {
                    @Override
                    public void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString) {

                        // As with devices, each submit replaces the previous zone selection.
                        selectedZonesList   = new ArrayList<>();

                        for (int i = 0; i < selectedIds.size(); i++) {
                            int selectedId = selectedIds.get(i);
                            // Ids index zonesList, circular zones first, so an id equal to the
                            // number of circular zones is the first polygonal zone.
                            selectedZonesList.add(zonesList.get(selectedId));
                        }

                        // Zero selected gives "Seleccionar", one "1 Zona", four "4 Zonas".
                        if(selectedZonesList.isEmpty()) {
                            zonesButton.setText("Seleccionar");
                        } else if( selectedZonesList.size() == 1 ) {
                            zonesButton.setText("1 Zona");
                        } else {
                            zonesButton.setText(selectedZonesList.size() + " Zonas");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d("MultiSelect", "Dialog cancelled");
                    }
                });
    } // End of setupZonesMultiSelectDialog

    /**
     * Passes the user's answer to the storage permission request on to the download that
     * postReport left waiting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the report download that waited for the storage permissions.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && pendingDownload != null) {
            // The task receives the raw grant results and decides itself whether to run the
            // download.
            pendingDownload.onPermissionsResult(grantResults);
            // Cleared so a later result carrying the same request code does not act on this
            // download again.
            pendingDownload = null;
        }
    }
}
