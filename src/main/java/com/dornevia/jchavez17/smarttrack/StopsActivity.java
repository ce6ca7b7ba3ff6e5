/*
 * Builds a screen for requesting a stops report. A table of five rows lets the user pick devices
 * from a list restored from shared preferences, then start and end dates and times, each shown as
 * button text. Choosing the accept menu item reads the four button texts, turns the times from
 * 12-hour into 24-hour form, collects the IMEIs of the chosen devices and posts them with Volley
 * to the reports endpoint. A successful reply carries a file URL and name, which are handed to a
 * DownloadHistoryReportTask. That task starts at once, or waits in pendingDownload until the user
 * answers the storage permission request.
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

public class StopsActivity extends AppCompatActivity {

    /**
     * Request code sent with PERMISSIONS_STORAGE when storage access is asked for, and matched in
     * onRequestPermissionsResult to release the waiting download.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Download that waits for the storage permission answer. Only one is held, so a second
     * successful reply that arrives before the user answers replaces the first. It is cleared once
     * the answer has been handled.
     */
    private DownloadHistoryReportTask pendingDownload;

    Context context;

    /**
     * Devices restored from preferences in onCreate. Positions in this list are the ids given to
     * the multi-select models, so the order must stay fixed while the dialog is in use.
     */
    private ArrayList<DeviceElement> devicesList;
    private ArrayList<MultiSelectModel> devicesMultiSelectList;
    /**
     * Devices chosen in the dialog, replaced as a whole on every submit. setupMultiSelectDialog
     * creates it empty, so the accept action sends nothing until at least one device has been
     * picked.
     */
    private ArrayList<DeviceElement> selectedDevicesList;

    private ArrayAdapter<String> adapter1;
    private MultiSelectDialog multiSelectDialog;

    private Button devicesButton;
    /**
     * The four picker buttons hold the start date, start time, end date and end time as text. That
     * text is what onOptionsItemSelected reads and sends, so its format must match the parsing
     * done there.
     */
    private Button spinnerButton1;
    private Button spinnerButton2;
    private Button spinnerButton3;
    private Button spinnerButton4;
    private TextView spinnerTextView;

    //Session
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stops);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Paradas");
        session = new SessionManager(getApplicationContext());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Type deviceListType = new TypeToken<List<DeviceElement>>() {}.getType();
        Gson gson = new Gson();
        String json = pref.getString("devicesListString", "");
        // If "devicesListString" was never stored, json is "" and Gson returns null, which then
        // stands for no devices.
        devicesList = gson.fromJson(json, deviceListType);
        if (devicesList == null) {
            devicesList = new ArrayList<>();
        }
        // Rows are inflated without a parent and appended in order, so the table reads: devices,
        // start date, start time, end date, end time.
        final TableLayout tableLayout = (TableLayout) findViewById(R.id.stopsTableLayout);
        TableRow row1 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerTextView = (TextView) row1.findViewById(R.id.dialogLabel);
        spinnerTextView.setText("Seleccione el Equipo");
        devicesButton = (Button) row1.findViewById(R.id.buttonSpinner);
        devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");
            }
        });
        // Each model id is the device's index in devicesList; for example, the third device gets
        // id 2. onSelected uses these ids to map choices back to devices.
        devicesMultiSelectList = new ArrayList<>();
        for(int i = 0; i < devicesList.size(); i++){
            DeviceElement device = devicesList.get(i);
            devicesMultiSelectList.add(new MultiSelectModel(i, device.getName()));
        }
        tableLayout.addView(row1);

        // Returns true for every touch, so the button's own press handling never runs. Opening
        // only on ACTION_UP gives one picker per tap. The button is assigned to the fragment's
        // spinnerButton right after show.
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton1;
                }
                return true;
            }
        };

        // Keyboard counterpart of the start-date touch listener. Other keys return false and keep
        // their default handling.
        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Fires on DPAD_CENTER's key up only, so a single press from a D-pad opens one
                // picker.
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton1;
                    handled = true;
                }
                return handled;
            }
        };

        TableRow row2 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, hence the +1. In March it returns 2 and the label shows
        // 3, as in 5/3/ followed by the year, with no zero padding.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        spinnerButton1 = (Button) row2.findViewById(R.id.buttonSpinner);
        spinnerButton1.setText(day + "/" + month + "/" +year);
        TextView row2Label = (TextView) row2.findViewById(R.id.dialogLabel);
        row2Label.setText("Fecha de Inicio");

        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);

        tableLayout.addView(row2);

        TableRow row3 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton2 = (Button) row3.findViewById(R.id.buttonSpinner);
        // Locale.ENGLISH fixes the AM/PM markers, so the same pattern and locale can parse this
        // text back when the report is requested. For instance, 14:05 shows as 02:05 PM.
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String currentDateTimeString = df.format(c.getTime());
        spinnerButton2.setText(currentDateTimeString);
        TextView row3Label = (TextView) row3.findViewById(R.id.dialogLabel);
        row3Label.setText("Hora de Inicio");

        // Same touch handling as the start date button, but it opens a TimePickerFragment bound to
        // spinnerButton2. The "date" tag is reused for every picker.
        View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton2;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton2;
                    handled = true;
                }
                return handled;
            }
        };
        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);

        tableLayout.addView(row3);

        TableRow row4 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        spinnerButton3 = (Button) row4.findViewById(R.id.buttonSpinner);
        // Starts at today, like the start date. Both time buttons also show the current time, so
        // an untouched form covers a range from now to the same moment.
        spinnerButton3.setText(day + "/" + month + "/" +year);
        TextView row4Label = (TextView) row4.findViewById(R.id.dialogLabel);
        row4Label.setText("Fecha de Fin");

        // Touch and key listeners for the end date mirror those of the start date, but point at
        // spinnerButton3.
        View.OnTouchListener Spinner_OnTouch3 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton3;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey3 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton3;
                    handled = true;
                }
                return handled;
            }
        };
        spinnerButton3.setOnTouchListener(Spinner_OnTouch3);
        spinnerButton3.setOnKeyListener(Spinner_OnKey3);

        tableLayout.addView(row4);

        TableRow row5 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton4 = (Button) row5.findViewById(R.id.buttonSpinner);
        spinnerButton4.setText(currentDateTimeString);
        TextView row5Label = (TextView) row5.findViewById(R.id.dialogLabel);
        row5Label.setText("Hora de Fin");

        // Touch and key listeners for the end time mirror those of the start time, but point at
        // spinnerButton4.
        View.OnTouchListener Spinner_OnTouch4 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton4;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey4 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton4;
                    handled = true;
                }
                return handled;
            }
        };
        spinnerButton4.setOnTouchListener(Spinner_OnTouch4);
        spinnerButton4.setOnKeyListener(Spinner_OnKey4);

        tableLayout.addView(row5);
        // Must run after devicesMultiSelectList is filled, since the dialog is built from that
        // list. It also creates selectedDevicesList, which the accept action reads.
        setupMultiSelectDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Home finishes the activity, but control still reaches the accept check below. Every item
        // returns true.
        switch (id){
            case android.R.id.home:
                finish();
                break;
        }

        if(id == R.id.acceptButton) {
            // Button text is cast to String. The two dates go to postReport unchanged; the two
            // times are reformatted first.
            String selectedStartDate = (String) spinnerButton1.getText();
            String selectedStartTime = (String) spinnerButton2.getText();
            String selectedEndDate = (String) spinnerButton3.getText();
            String selectedEndTime = (String) spinnerButton4.getText();
            // Times are parsed with the same pattern and locale the buttons use. Only hour and
            // minute matter, because the parsed Date carries no real day.
            DateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            try {
                Date startTime = df.parse(selectedStartTime);
                Date endTime = df.parse(selectedEndTime);

                Log.wtf("Parsed time", startTime + " " + endTime);

                // Rewrites the times in 24-hour form; for example, 02:05 PM becomes 14:05 and
                // 12:30 AM becomes 00:30. If parsing fails, the stack trace is printed and the
                // button text is kept as it was.
                SimpleDateFormat dfh = new SimpleDateFormat("HH:mm");
                selectedStartTime = dfh.format(startTime);
                selectedEndTime = dfh.format(endTime);

                Log.wtf("formatted time", selectedStartTime + " " + selectedEndTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // With no device chosen, nothing is sent and no message is shown.
            if(!selectedDevicesList.isEmpty()) {
                ArrayList<String> selectedImeis = new ArrayList<>();
                for (int i = 0; i < selectedDevicesList.size(); i++) {
                    DeviceElement deviceElement = selectedDevicesList.get(i);
                    selectedImeis.add(deviceElement.getImei());
                }
                Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                try {
                    postReport(selectedStartDate, selectedStartTime, selectedEndDate, selectedEndTime, selectedImeis);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.individual_report,menu);
        return true;
    }

    /**
     * Builds the JSON body and posts it with the session's headers. On success it either starts
     * the download of the produced file, or holds that download until storage permission is
     * granted. It throws JSONException only while building the body; errors in the reply are
     * caught inside the listeners.
     */
    public void postReport(String startDate, String startTime, String endDate, String endTime, ArrayList<String> deviceImeis) throws JSONException {

        String reportsURL = getResources().getString(R.string.rails_api_domain) + "reports";
        JSONObject settings = new JSONObject();
        settings.put("type", "xlsx");
        settings.put("report_type", "stops");
        settings.put("commit", "download");
        // Joins both ends into one string, e.g. 5/3/Y 14:05 - 6/3/Y 09:00, where Y is the year
        // shown on the buttons.
        settings.put("date_range", startDate+ " " + startTime + " - " + endDate + " " + endTime);
        // The IMEI list ends up nested twice in the body, as "imei": {"imei": [ ... ]}.
        JSONArray imeisJSONArray = new JSONArray(deviceImeis);
        JSONObject imeiJSONObject = new JSONObject();
        imeiJSONObject.put("imei", imeisJSONArray);
        settings.put("imei", imeiJSONObject);
        Log.wtf("Json debug", settings.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, reportsURL, settings,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a "success" value whose text is "true" starts a download;
                            // anything else takes the error branch. That branch also reads
                            // "errors" and drops into the catch if that key is absent.
                            if(response.getString("success").equals("true")){
                                Toast.makeText(getApplicationContext(), "Reporte en proceso", Toast.LENGTH_LONG).show();

                                // A missing report, url or file_name key throws JSONException.
                                // That exception is printed after the "in process" toast has
                                // already been shown.
                                JSONObject reportValuesJSONObject = response.getJSONObject("report");
                                String downloadUrl = reportValuesJSONObject.getString("url");
                                String fileName = reportValuesJSONObject.getString("file_name");

                                Log.wtf("downloadUrl", downloadUrl);
                                Log.wtf("jsonObject", reportValuesJSONObject.toString());

                                final DownloadHistoryReportTask downloadTask = new DownloadHistoryReportTask(StopsActivity.this, fileName);
                                int permissionCheckWrite = ContextCompat.checkSelfPermission(StopsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                int permissionCheckRead = ContextCompat.checkSelfPermission(StopsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

                                // If storage permission is missing, it is requested and the
                                // download waits for the user's answer.
                                if (permissionCheckRead != PackageManager.PERMISSION_GRANTED || permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
                                    pendingDownload = downloadTask.awaitPermission(downloadUrl);
                                    ActivityCompat.requestPermissions(StopsActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                                } else {
                                    downloadTask.execute(downloadUrl);
                                }
                            }
                            else {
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
                        // The generic error toast is shown only when the error has no network
                        // response attached.
                        if (error.networkResponse == null) {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        } else {
                            // When there is a response, its status is only logged. The user is
                            // logged out and the screen closed only when the body's error field
                            // equals the server's invalid-session message.
                            Log.e("Response Error", "Respuesta no nula: " + error.networkResponse.statusCode);
                            if ("Sesi\u00f3n inv\u00e1lida".equals(Utility.trimMessage(new String(error.networkResponse.data), "error"))) {
                                MapActivity.session.logoutUser();
                                StopsActivity.this.finish();
                            }
                        }
                    }
                }
        ) {
            @Override
            public HashMap<String, String> getHeaders() {
                // The device's ANDROID_ID is sent in the UUID header.
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<>();
                // Any exception while filling the headers is printed, and the map is returned with
                // the entries put so far.
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "dumaxst");
                    params.put("UUID", android_id);
                } catch(Exception e){
                    e.printStackTrace();
                }
                return params;
            }
        };
        // One attempt with a two-minute timeout (2 * 60 * 1000 = 120000 ms), zero retries and a
        // backoff multiplier of 1.0, so a slow report is not sent twice. Caching is off, so each
        // press reaches the server.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(2 * 60 * 1000, 0, 1.0f);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        Utility.getRequestQueue(this).add(jsonRequest);
    }

    /**
     * Builds the device dialog from devicesMultiSelectList, so it must be called after that list
     * is filled. It also starts selectedDevicesList as empty.
     */
    private void setupMultiSelectDialog(){
        selectedDevicesList = new ArrayList<>();
        multiSelectDialog = new MultiSelectDialog()
                .title("Seleccionar equipos") //setting title for dialog
                .titleSize(25)
                .positiveText("Aceptar")
                .negativeText("Cancelar")
                .setMinSelectionLimit(1) //you can set minimum checkbox selection limit (Optional)
                .multiSelectList(devicesMultiSelectList) // the multi select model list with ids and name
                .onSubmit(new MultiSelectDialog.SubmitCallbackListener() {
                    @Override
                    public void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString) {
                        // The list is rebuilt from scratch on each submit, so deselected devices
                        // drop out. Each selected id is used as an index into devicesList.
                        selectedDevicesList = new ArrayList<>();
                        for(int i = 0; i < selectedIds.size(); i++){
                            int selectedId = selectedIds.get(i);
                            selectedDevicesList.add(devicesList.get(selectedId));
                        }
                        // The button label reflects the count; for example, three devices give "3
                        // Dispositivos".
                        if(selectedDevicesList.isEmpty())
                            devicesButton.setText("Seleccionar");
                        else if(selectedDevicesList.size() == 1)
                            devicesButton.setText("1 Dispositivo");
                        else
                            devicesButton.setText(selectedDevicesList.size() + " Dispositivos");
                    }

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
