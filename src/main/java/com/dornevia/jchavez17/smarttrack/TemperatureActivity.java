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
 * Screen for requesting a temperature report: the user picks one or more devices plus a start and
 * end date and time, and the accept menu item posts the report and downloads the file it returns.
 */
public class TemperatureActivity extends AppCompatActivity{
    private Button spinnerButton1;
    private Button spinnerButton2;
    private Button spinnerButton3;
    private Button spinnerButton4;
    private TextView spinnerTextView;
    Context context;
    private Button devicesButton;
    private ArrayList<MultiSelectModel> devicesMultiSelectList;
    private ArrayList<DeviceElement> devicesList;
    private ArrayList<DeviceElement> selectedDevicesList;
    private MultiSelectDialog multiSelectDialog;
    SessionManager session;
    private ArrayAdapter<String> adapter1;
    // Request code for READ/WRITE permission
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, and the download starts only when both are
     * granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private DownloadHistoryReportTask pendingDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature);

        //Enable home as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Set title
        getSupportActionBar().setTitle("Temperatura");

        // Session class instance
        session = new SessionManager(getApplicationContext());

        //Get list of devices from shared preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A TypeToken is needed so Gson keeps the element type of the generic list, which is
        // otherwise erased at runtime.
        Type deviceListType = new TypeToken<List<DeviceElement>>() {}.getType();
        Gson gson = new Gson();
        String json = pref.getString("devicesListString", "");
        devicesList = gson.fromJson(json, deviceListType);
        if (devicesList == null) {
            devicesList = new ArrayList<>();
        }

        //Main table layout
        TableLayout item = (TableLayout) findViewById(R.id.temperatureTableLayout);
        TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        //Main spinner "Select Equipos"
        spinnerTextView = (TextView) row.findViewById(R.id.dialogLabel);
        spinnerTextView.setText("Seleccione el Equipo");

        //Devices button (Spinner) to select multiple devices
        devicesButton = (Button) row.findViewById(R.id.buttonSpinner);
        devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // multiSelectDialog is created by setupMultiSelectDialog at the end of onCreate,
                // so it exists before any click can reach this listener.
                multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");
            }
        });

        //Convert deviceList to devicesMultiSelectList
        devicesMultiSelectList = new ArrayList<MultiSelectModel>();
        for(int i=0; i < devicesList.size(); i++){
            DeviceElement device = devicesList.get(i);
            // The model id is the device's index in devicesList, and onSubmit uses the selected
            // ids to index back into that list. Reordering either list breaks the mapping.
            devicesMultiSelectList.add(new MultiSelectModel(i, device.getName()));
        }

        //Add first row to view
        item.addView(row);

        //On touch listener for "Fecha de Inicio"
        final View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_UP)
                {
                    DialogFragment newFragment = new DatePickerFragment();
                    // The date picker writes the chosen date back into the button assigned to it
                    // just below, so each picker updates only its own row.
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;
                }

                // Returning true consumes every touch event, so the button's own press handling
                // never runs. The picker opens once per tap, on ACTION_UP only.
                return true;
            }
        };

        final View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // If the key is the D-pad center button
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // Perform action on key press
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;
                    handled = true;
                }
                // Only D-pad center's key up is consumed. Other keys return false so focus
                // navigation keeps working.
                return handled;
            }
        };

        //Create row two with labels in column one and buttons in column two
        row = (TableRow)getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        //Obtain fecha de hoy
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH starts at 0. For example, day 5 with MONTH 2 gives "5/3/" followed by the
        // year, with no zero padding.
        int month = c.get(Calendar.MONTH) + 1; //Jan is 0
        int day = c.get(Calendar.DAY_OF_MONTH);

        spinnerButton1 = (Button) row.findViewById(R.id.buttonSpinner);
        // Start and end dates both begin as today in the same d/M/year form, and the picker output
        // is sent to the server in this same text form.
        spinnerButton1.setText(day+"/"+month +"/"+year);

        //Label for row 2
        TextView row2Label = (TextView) row.findViewById(R.id.dialogLabel);
        row2Label.setText("Fecha de Inicio");
        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);
        //Add row 2 to view
        item.addView(row);


        //Create row three for hora de inicio
        row = (TableRow)getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        //First button for row 3
        spinnerButton2 = (Button) row.findViewById(R.id.buttonSpinner);

        // Locale.ENGLISH fixes the AM/PM markers, so the text parses with the identical pattern in
        // onOptionsItemSelected whatever the device locale is. For example, 14:30 shows as "02:30
        // PM".
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String formattedDate = df.format(c.getTime());
        spinnerButton2.setText(formattedDate);

        //Label for row 3
        TextView row3Label = (TextView) row.findViewById(R.id.dialogLabel);
        row3Label.setText("Hora de Inicio");

        //On touch listener for "Hora de Inicio"
        final View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_UP)
                {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton2;
                }

                return true;
            }
        };
        //On key listener for "Hora de Inicio"
        final View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // If the key is the D-pad center button
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // Perform action on key press
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton2;
                    handled = true;
                }
                return handled;
            }
        };


        //Handle touch events on spinnerButton2
        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        //Handle key events on spinnerButton2
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);

        //Add row 3 to view
        item.addView(row);


        //Create row four
        row = (TableRow)getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        //First button for row four
        spinnerButton3 = (Button) row.findViewById(R.id.buttonSpinner);
        spinnerButton3.setText(day+"/"+month +"/"+year);

        //Label for row four
        TextView row4Label = (TextView) row.findViewById(R.id.dialogLabel);
        row4Label.setText("Fecha de Fin");

        //On touch listener for "Fecha de Fin"
        final View.OnTouchListener Spinner_OnTouch3 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_UP)
                {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3;
                }

                return true;
            }
        };
        //On key listener for "Fecha de Fin"
        final View.OnKeyListener Spinner_OnKey3 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // If the key is the D-pad center button
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // Perform action on key press
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3;
                    handled = true;
                }
                return handled;
            }
        };

        //Handle touch events on spinnerButton3
        spinnerButton3.setOnTouchListener(Spinner_OnTouch3);
        //Handle key events on spinnerButton3
        spinnerButton3.setOnKeyListener(Spinner_OnKey3);

        //Add row four to view
        item.addView(row);

        //Create row five
        row = (TableRow)getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        spinnerButton4 = (Button) row.findViewById(R.id.buttonSpinner);
        // The end time starts as the same formatted current time as the start, so the default
        // range is empty until the user changes it.
        spinnerButton4.setText(formattedDate);

        //Label for row 5
        TextView row5Label = (TextView) row.findViewById(R.id.dialogLabel);
        row5Label.setText("Hora de Fin");

        //On touch listener for "Hora de Fin"
        final View.OnTouchListener Spinner_OnTouch4 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_UP)
                {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton4;
                }

                return true;
            }
        };
        //On key listener for "Hora de Fin"
        final View.OnKeyListener Spinner_OnKey4 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // If the key is the D-pad center button
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // Perform action on key press
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton4;
                    handled = true;
                }
                return handled;
            }
        };

        //Handle touch events on spinnerButton4
        spinnerButton4.setOnTouchListener(Spinner_OnTouch4);
        //Handle key events on spinnerButton4
        spinnerButton4.setOnKeyListener(Spinner_OnKey4);

        //Add row five to view
        item.addView(row);

        // This must run after devicesMultiSelectList is filled, because the dialog is built from
        // that list.
        setupMultiSelectDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();
        // After finish() the method still falls through and returns true.
        if(id == android.R.id.home){
            finish();
        }
        if (id == R.id.acceptButton) {
            // The button texts are read back as the values to send. The dates go unchanged; the
            // times are converted below.
            String selectedStartDate = (String) spinnerButton1.getText();
            String selectedStartTime = (String) spinnerButton2.getText();
            String selectedEndDate = (String) spinnerButton3.getText();
            String selectedEndTime = (String) spinnerButton4.getText();


            // Convert the 12hr times of spinnerButton2 and 4 to 24hr format
            DateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            try {
                Date startTime = df.parse(selectedStartTime);
                Date endTime = df.parse(selectedEndTime);
                Log.wtf("Parsed time", startTime+" "+endTime);
                // This converts 12-hour text to 24-hour. For example, "02:30 PM" becomes "14:30"
                // and "12:15 AM" becomes "00:15".
                SimpleDateFormat dfh = new SimpleDateFormat("HH:mm");
                selectedStartTime = dfh.format(startTime);
                selectedEndTime = dfh.format(endTime);
                Log.wtf("formatted time", selectedStartTime+" "+selectedEndTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // No request is sent until at least one device has been chosen. selectedDevicesList is
            // created in setupMultiSelectDialog, so it is never null here.
            if(!selectedDevicesList.isEmpty()) {
                //ArrayList that will hold imeis from selected devices
                ArrayList<String> selectedImeis = new ArrayList<String>();
                for (int i = 0; i < selectedDevicesList.size(); i++) {
                    //Obtenemos el dispositivo correspondiente a cada posicion de nuestra lista de IDs
                    DeviceElement deviceElement = selectedDevicesList.get(i);
                    // The server identifies devices by IMEI, not by the list index used in the
                    // dialog.
                    selectedImeis.add(deviceElement.getImei());
                }
                //Prompt user to wait
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                // Aqui se envia el reporte
                try {
                    postReport(selectedStartDate, selectedStartTime, selectedEndDate, selectedEndTime, selectedImeis);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The method returns true for every item, including ones it does not handle.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.individual_report, menu);
        return true;
    }

    /**
     * Builds the report request and posts it with Volley. On success it downloads the returned
     * file, or asks for storage permission if it is missing. The JSONException comes from building
     * the request body.
     */
    public void postReport(String startDate, String startTime, String endDate, String endTime, ArrayList<String> deviceImeis)throws JSONException {
        //Dumaxst servers URL
        String reportsURL = getResources().getString(R.string.rails_api_domain)+"reports";
        JSONObject jsonObjectSend = new JSONObject();

        //Json with values to send
        jsonObjectSend.put("type", "xlsx");
        jsonObjectSend.put("report_type", "temperature");
        jsonObjectSend.put("commit", "download");
        // This produces a single range string. For example, "5/3/Y 14:30 - 6/3/Y 09:00", with Y
        // standing for the year.
        jsonObjectSend.put("date_range", startDate+" "+startTime+" - "+endDate+" "+endTime);

        // The IMEI array is nested inside an object under the same key, giving
        // {"imei":{"imei":[...]}}.
        JSONArray imeisJSONArray = new JSONArray(deviceImeis);
        JSONObject imeiJSONObject = new JSONObject();
        imeiJSONObject.put("imei", imeisJSONArray);
        jsonObjectSend.put("imei", imeiJSONObject);
        Log.wtf("Json debug", jsonObjectSend.toString());
        //Post the report with Volley
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, reportsURL, jsonObjectSend, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Reading "success" with getString turns a JSON boolean into the text "true",
                    // so both a string and a boolean value match.
                    if (response.getString("success").equals("true")) {
                        Toast.makeText(getApplicationContext(), "Reporte en proceso",
                                Toast.LENGTH_LONG).show();
                        // The url and file_name keys are required. If either is missing, getString
                        // throws and the catch below skips the download.
                        JSONObject reportValuesJSONObject = response.getJSONObject("report");
                        String downloadUrl = reportValuesJSONObject.getString("url");
                        String fileName = reportValuesJSONObject.getString("file_name");
                        Log.wtf("downloadUrl", downloadUrl);
                        Log.wtf("jsonObject",reportValuesJSONObject.toString());
                        //Launch Download Report task
                        DownloadHistoryReportTask downloadTask = new DownloadHistoryReportTask(TemperatureActivity.this, fileName);

                        // check permissions we need to request
                        int permissionCheckWrite = ContextCompat.checkSelfPermission(TemperatureActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permissionCheckRead = ContextCompat.checkSelfPermission(TemperatureActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE);

                        // The download starts when both permissions are granted. The else branch
                        // asks for them and the download waits for the answer.
                        if (permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                                //Execute the download with downloadUrl as a parameter
                                downloadTask.execute(downloadUrl);
                        } else {
                            // We don't have permission so prompt the user
                            pendingDownload = downloadTask.awaitPermission(downloadUrl);
                            ActivityCompat.requestPermissions(
                                    TemperatureActivity.this,
                                    PERMISSIONS_STORAGE,
                                    REQUEST_EXTERNAL_STORAGE
                            );
                        }
                    } else {
                        //Show error message
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_success_report),
                                Toast.LENGTH_LONG).show();
                        //Logcat print
                        Log.wtf("Server respuesta", response.getString("success"));
                        Log.wtf("Server respuesta errores", response.getString("errors"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP reply was received, such as on a timeout or
                // no connection, so only the generic error is shown.
                if (error.networkResponse == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic),
                            Toast.LENGTH_LONG).show();
                    error.printStackTrace();
                } else {
                    // When the server did answer with an error status, only the status code is
                    // logged.
                    Log.e("Response Error", "Respuesta no nula: " + error.networkResponse.statusCode);
                    //finish current activity and stop sending previous data to login when a user does not have an active session
                    if("Sesión inválida".equals(Utility.trimMessage(new String(error.networkResponse.data), "error"))){
                        MapActivity.session.logoutUser();
                        finish();
                    }
                }
            }
        }) {
            //Override method to add headers
            @Override
            public HashMap<String, String> getHeaders() {
                // The device's ANDROID_ID is sent as the UUID header alongside the user's access
                // token.
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                // If any header fails to build, the map is returned with only the entries put
                // before the failure.
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "dumaxst");
                    params.put("UUID",android_id);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return params;
            }
        };
        //Send petition with volley
        // Set very long timeout, no retries
        RetryPolicy retryPolicy = new DefaultRetryPolicy(120000, 0, 1.0f);
        // Caching is disabled so every submit reaches the server and produces a new report.
        jsonObjectRequest.setShouldCache(false);
        // A 120000 ms timeout with 0 retries and a backoff of 1.0 gives slow report generation two
        // minutes, and the same report is never posted twice by a retry.
        jsonObjectRequest.setRetryPolicy(retryPolicy);
        Utility.getRequestQueue(this).add(jsonObjectRequest);
    }

    /**
     * Builds the device picker. At least one device must be chosen to submit, and each submit
     * replaces the whole previous selection instead of adding to it.
     */
    private void setupMultiSelectDialog() {
        //List of selected devices de ID en devicesList
        selectedDevicesList = new ArrayList<DeviceElement>();
        // The ids in devicesMultiSelectList are indices into devicesList, which onSelected relies
        // on to find the devices.
        multiSelectDialog = new MultiSelectDialog()
                .title("Seleccionar equipos") //setting title for dialog
                .titleSize(25)
                .positiveText("Aceptar")
                .negativeText("Cancelar")
                .setMinSelectionLimit(1)
                .multiSelectList(devicesMultiSelectList) // the multi select model list with ids and name
                .onSubmit(new MultiSelectDialog.SubmitCallbackListener() {
                    // A new list is built on each submit so that devices from an earlier selection
                    // do not remain. The button text then shows the count, using the singular form
                    // for one device.
                    @Override
                    public void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString) {
                        //Clear selectedDevicesList before storing selected devices on it
                        selectedDevicesList = new ArrayList<DeviceElement>();
                        //After getting selected IDs, collect the corresponding devices
                        for(int i=0;i<selectedIds.size();i++) {
                            //Obtenemos el ID correspondiente a cada posicion de nuestra lista de IDs
                            int selectedId = selectedIds.get(i);
                            //Use ID to get the corresponding device in our device list, then attach it to our selected selectedDevicesList
                            selectedDevicesList.add(devicesList.get(selectedId));
                        }

                        //Change the text in our button according to selected devices

                        if(selectedDevicesList.isEmpty()){
                            //Empty list of selected devices, restore the default text to our button
                            devicesButton.setText("Seleccionar");
                        }
                        else if(selectedDevicesList.size()==1){
                            //List of selected devices contains only 1, use the singular "Dispositivo" to show the quantity of devices
                            devicesButton.setText("1 Dispositivo");
                        }
                        else{
                            //List of selected devices contains many devices, use the plural  "Dispositivos" to show the quantity of devices
                            devicesButton.setText(selectedDevicesList.size()+" Dispositivos");
                        }

                    }

                    // Cancelling leaves the previous selection and the button text unchanged.
                    @Override
                    public void onCancel() {
                        Log.d("MultiSelect","Dialog cancelled");
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the report download that waited for the storage permissions.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && pendingDownload != null) {
            pendingDownload.onPermissionsResult(grantResults);
            pendingDownload = null;
        }
    }
}
