/*
 * Lets the user pick a device, a start date and time, and an end date and time, then asks the
 * reports API for a historic xlsx report and downloads the file it points to. onCreate loads the
 * device list saved as JSON in the default shared preferences and builds five table rows: a device
 * spinner and four buttons whose visible text holds the chosen values. The accept menu item reads
 * that text back, converts the times to 24-hour form and calls postReport. The server reply
 * supplies a file URL that a DownloadHistoryReportTask fetches, either at once or, when storage
 * permissions are missing, after onRequestPermissionsResult passes it the user's answer through
 * the pendingDownload field.
 */
package com.dornevia.jchavez17.smarttrack;

import android.Manifest;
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
import android.widget.Spinner;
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

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Request code given to requestPermissions; onRequestPermissionsResult resumes the pending
     * download only when the result carries this same code.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, matching the check in the response
     * listener, which needs read and write both granted before downloading.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Download waiting on the permission dialog. It is set in the success listener only when
     * permissions are missing, and cleared once the result is delivered.
     */
    private DownloadHistoryReportTask pendingDownload;

    private Spinner deviceSpinner;
    /**
     * These four buttons act as pickers: their text is the only place the chosen start date, start
     * time, end date and end time are kept, and onOptionsItemSelected reads it back.
     */
    private Button spinnerButton1;
    private Button spinnerButton2;
    private Button spinnerButton3;
    private Button spinnerButton4;
    /**
     * Device names shown in the spinner are looked up in this list again to find the IMEI sent
     * with the report.
     */
    private ArrayList<DeviceElement> devicesList;
    private ArrayList<GroupElement> groupsList;


    /**
     * Supplies the access token sent as the X-Api-Key header of the report request.
     */
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_history));

        session = new SessionManager(getApplicationContext());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The TypeToken keeps the generic element type, so Gson builds DeviceElement objects
        // rather than plain maps.
        Type deviceListType = new TypeToken<List<DeviceElement>>() {
        }.getType();
        Gson gson = new Gson();
        // With no saved list the default "" makes Gson return null, which then stands for no
        // devices.
        String devicesJson = pref.getString("devicesListString", "");
        devicesList = gson.fromJson(devicesJson, deviceListType);
        if (devicesList == null) {
            devicesList = new ArrayList<>();
        }

        // Rows are added to this table in order: device, start date, start time, end date, end
        // time.
        TableLayout item = (TableLayout) findViewById(R.id.historyTableLayout);

        final TableRow row1 = (TableRow) getLayoutInflater().inflate(R.layout.dropdown_row, null);

        deviceSpinner = (Spinner) row1.findViewById(R.id.spinner);
        TextView row1TextView = (TextView) row1.findViewById(R.id.dialogLabel);

        row1TextView.setText("Selecciona el Equipo");

        // Index 0 holds the placeholder entry, so spinner position i+1 shows devicesList index i;
        // onOptionsItemSelected matches the selection by name, not by position.
        ArrayList<String> spinnerArray2 = new ArrayList<String>();
        spinnerArray2.add("Seleccionar");
        for (int i = 0; i < devicesList.size(); i++) {
            spinnerArray2.add(devicesList.get(i).getName());
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, spinnerArray2);

        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceSpinner.setAdapter(adapter2);

        item.addView(row1);

        final TableRow row2 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        // One calendar snapshot supplies both the default dates and the default times.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added: month index 2 is shown as 3. Day and
        // month are not zero padded, so the fifth of March reads 5/3 followed by the year.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        spinnerButton1 = (Button) row2.findViewById(R.id.buttonSpinner);
        // This day/month/year text is later sent to the server unchanged as the start date.
        spinnerButton1.setText(day + "/" + month + "/" + year);

        TextView row2Label = (TextView) row2.findViewById(R.id.dialogLabel);
        row2Label.setText("Fecha de Inicio");

        // Touch listener that opens the date picker
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Acting only on ACTION_UP opens one dialog per tap. Returning true for every
                // action consumes the touch, so the button's own click handling never runs.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    // The target button is assigned just after show(); the transaction from show()
                    // is committed asynchronously, so the field is in place before the dialog is
                    // built.
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;
                }
                return true;
            }
        };

        // Key listener that opens the same picker on D-pad center
        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the release of the D-pad center key is handled; other keys return false, so
                // normal focus navigation still works.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;
                    handled = true;
                }
                return handled;
            }
        };


        // Attach the touch and key listeners to the button
        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);

        item.addView(row2);

        final TableRow row3 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton2 = (Button) row3.findViewById(R.id.buttonSpinner);
        // 12-hour text with an English AM/PM marker, for example 02:30 PM. Text written to the
        // time buttons has to keep this pattern for the parse in onOptionsItemSelected to succeed.
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String formattedHour = df.format(c.getTime());
        spinnerButton2.setText(formattedHour);

        TextView row3Label = (TextView) row3.findViewById(R.id.dialogLabel);
        row3Label.setText("Hora de Inicio");

        // Touch listener that opens the time picker
        View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton2;
                }
                return true;
            }
        };

        // Key listener that opens the same picker on D-pad center
        View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton2;
                    handled = true;
                }
                return handled;
            }
        };


        // Attach the touch and key listeners to the button
        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);

        item.addView(row3);

        final TableRow row4 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        spinnerButton3 = (Button) row4.findViewById(R.id.buttonSpinner);
        // The end date defaults to today as well, and the end time below reuses the start time
        // text, so accepting without changes asks for a range whose start and end are equal.
        spinnerButton3.setText(day + "/" + month + "/" + year);

        TextView row4Label = (TextView) row4.findViewById(R.id.dialogLabel);
        row4Label.setText("Fecha de Fin");

        // Touch listener that opens the date picker
        View.OnTouchListener Spinner_OnTouch3 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3;
                }
                return true;
            }
        };

        // Key listener that opens the same picker on D-pad center
        View.OnKeyListener Spinner_OnKey3 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3;
                    handled = true;
                }
                return handled;
            }
        };


        // Attach the touch and key listeners to the button
        spinnerButton3.setOnTouchListener(Spinner_OnTouch3);
        spinnerButton3.setOnKeyListener(Spinner_OnKey3);

        item.addView(row4);

        final TableRow row5 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton4 = (Button) row5.findViewById(R.id.buttonSpinner);
        // Reuses the start time text computed from the same calendar snapshot.
        spinnerButton4.setText(formattedHour);

        TextView row5Label = (TextView) row5.findViewById(R.id.dialogLabel);
        row5Label.setText("Hora de Fin");

        // Touch listener that opens the time picker
        View.OnTouchListener Spinner_OnTouch4 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton4;
                }
                return true;
            }
        };

        // Key listener that opens the same picker on D-pad center
        View.OnKeyListener Spinner_OnKey4 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton4;
                    handled = true;
                }
                return handled;
            }
        };


        // Attach the touch and key listeners to the button
        spinnerButton4.setOnTouchListener(Spinner_OnTouch4);
        spinnerButton4.setOnKeyListener(Spinner_OnKey4);

        item.addView(row5);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String spinnerText1;
        String spinnerText2;
        String spinnerText3;
        String spinnerText4;
        String spinnerText5;
        int id = item.getItemId();
        // Home is the up arrow enabled in onCreate. Every item, handled or not, makes the method
        // return true.
        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.acceptButton) {
            spinnerText1 = (String) deviceSpinner.getSelectedItem();
            spinnerText2 = (String) spinnerButton1.getText();
            spinnerText3 = (String) spinnerButton2.getText();
            spinnerText4 = (String) spinnerButton3.getText();
            spinnerText5 = (String) spinnerButton4.getText();

            // Converts the 12-hour button text to 24-hour HH:mm, for example 02:30 PM becomes
            // 14:30. Only the times are converted; the date texts go to the server exactly as the
            // buttons show them.
            DateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date startTime = null;
            Date endTime = null;
            try {
                // Both texts are parsed before either is reassigned, so a failure on either one
                // leaves both times in their 12-hour form.
                startTime = df.parse(spinnerText3);
                endTime = df.parse(spinnerText5);
                Log.wtf("Parsed time", startTime + " " + endTime);
                SimpleDateFormat dfh = new SimpleDateFormat("HH:mm");
                String formattedStartTime = dfh.format(startTime);
                String formattedEndTime = dfh.format(endTime);
                spinnerText3 = formattedStartTime;
                spinnerText5 = formattedEndTime;
                Log.wtf("formatted time", spinnerText3 + " " + spinnerText5);
            } catch (ParseException e) {
                // A parse failure is only printed; the request below still runs with the
                // unconverted times.
                e.printStackTrace();
            }
            // The placeholder entry means no device was chosen, and then no request is made.
            if (spinnerText1.equals("Seleccionar")) {
            } else {
                // Matching is by display name with no early exit: with duplicate names the last
                // matching device wins, and "0" stays when none match.
                String selectedImei = "0";
                for (int i = 0; i < devicesList.size(); i++) {
                    DeviceElement device = devicesList.get(i);
                    if (device.getName().equals(spinnerText1)) {
                        selectedImei = device.getImei();
                    }
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                try {
                    // Arguments go in the order start date, start time, end date, end time, IMEI.
                    postReport(spinnerText2, spinnerText3, spinnerText4, spinnerText5, selectedImei);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.individual_report, menu);
        return true;
    }

    /**
     * Builds the request body, queues one POST to the reports endpoint and returns before the
     * server answers; the reply is handled later by the Volley listeners below. Dates arrive as
     * day/month/year text and times as HH:mm.
     */
    public void postReport(String actualDate, String actualStartHour, String finalDate, String finalHour, String imei) throws JSONException {

        String commit = "download";

        String reportsURL = getResources().getString(R.string.rails_api_domain) + "reports";
        JSONObject settings = new JSONObject();

        settings.put("type", "xlsx");
        settings.put("report_type", "historic");
        settings.put("commit", commit);
        // Joined as "start-date start-time - end-date end-time", for example "5/3/Y 08:00 - 6/3/Y
        // 14:30" where Y is the year.
        settings.put("date_range", actualDate + " " + actualStartHour + " - " + finalDate + " " + finalHour);
        // The IMEI is nested as {"imei": {"imei": value}} instead of being placed at the top
        // level.
        JSONObject imeiJSONObject = new JSONObject();
        imeiJSONObject.put("imei",imei);
        settings.put("imei", imeiJSONObject);

        Log.wtf("Json debug", settings.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, reportsURL, settings,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing success key throws JSONException, caught below, so neither
                            // toast is shown in that case.
                            if (response.getString("success").equals("true")) {
                                Toast.makeText(getApplicationContext(), "Reporte en proceso", Toast.LENGTH_LONG).show();
                                JSONObject reportValuesJSONObject = response.getJSONObject("report");
                                String downloadUrl = reportValuesJSONObject.getString("url");
                                String fileName = reportValuesJSONObject.getString("file_name");
                                Log.wtf("downloadUrl", downloadUrl);
                                Log.wtf("jsonObject", reportValuesJSONObject.toString());
                                // The task gets the file name from the reply; it is either run now
                                // or kept in pendingDownload.
                                DownloadHistoryReportTask downloadTask = new DownloadHistoryReportTask(HistoryActivity.this, fileName);
                                int permissionCheckWrite = ContextCompat.checkSelfPermission(HistoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                int permissionCheckRead = ContextCompat.checkSelfPermission(HistoryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

                                // The download starts when both storage permissions are granted;
                                // otherwise they are requested and it waits for the answer.
                                if (permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                                    downloadTask.execute(downloadUrl);
                                } else {
                                    // We don't have permission so prompt the user
                                    pendingDownload = downloadTask.awaitPermission(downloadUrl);
                                    ActivityCompat.requestPermissions(
                                            HistoryActivity.this,
                                            PERMISSIONS_STORAGE,
                                            REQUEST_EXTERNAL_STORAGE);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.error_success_report), Toast.LENGTH_LONG).show();
                                // Reading errors throws when that key is absent; the exception is
                                // caught below after the failure toast has already been shown.
                                Log.wtf("Server respuesta", response.getString("success"));
                                Log.wtf("Server respuesta errores", response.getString("errors"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No networkResponse means no HTTP reply arrived, such as on a timeout or lost
                // connection, so only a generic error toast is shown.
                if (error.networkResponse == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                    error.printStackTrace();
                } else {
                    Log.e("Response Error", "Respuesta no nula: " + error.networkResponse.statusCode);
                    // When the error message in the reply body equals the invalid-session text,
                    // the user is logged out through MapActivity's shared session and this screen
                    // closes; other HTTP errors are only logged.
                    if ("Sesión inválida".equals(Utility.trimMessage(new String(error.networkResponse.data), "error"))) {
                        MapActivity.session.logoutUser();
                        finish();
                    }
                }
            }
        }) {
            @Override
            public HashMap<String, String> getHeaders() {
                // ANDROID_ID identifies this device to the server as the UUID header.
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                // Any exception while filling the map is printed, and the headers gathered so far
                // are still returned.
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
        // 120000 ms lets the request wait up to two minutes for the server.
        int socketTimeout = 120000;//120 seconds
        // With 0 retries the POST is never resent, so a timeout cannot send a second report
        // request.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The response is not cached, so each accept sends a fresh request.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        Utility.getRequestQueue(this).add(jsonRequest);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the report download that waited for the storage permissions.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && pendingDownload != null) {
            // Clearing after delivery keeps a later permission result from running the same task
            // again.
            pendingDownload.onPermissionsResult(grantResults);
            pendingDownload = null;
        }
    }
}
