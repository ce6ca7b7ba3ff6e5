/*
 * Builds a speeding-report screen where the user picks devices, enters a speed value and chooses a
 * start and end date and time, and then asks a server to produce the report. onCreate reads the
 * saved device list and adds the input rows to a table. It wires each date or time button to a
 * picker fragment and finally builds the device multi-select dialog. When the accept menu item is
 * chosen, onOptionsItemSelected checks and reformats the input and hands it to postReport.
 * postReport sends a JSON POST through Volley and then downloads the returned file, first asking
 * for storage permissions if needed and finishing the download in onRequestPermissionsResult.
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
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class SpeedActivity extends AppCompatActivity {

    Context context;

    SessionManager session;

    /**
     * Full device list, in the order it was stored. Positions in this list are the ids shown in
     * the multi-select dialog, so it must not be reordered after onCreate.
     */
    private ArrayList<DeviceElement> devicesList;
    private ArrayAdapter<String> adapter1;
    private EditText speedEditText;

    //Variables para los Multi Selects
    private MultiSelectDialog multiSelectDialog;
    /**
     * Devices chosen in the dialog. Set to an empty list in setupMultiSelectDialog and replaced on
     * each submit, so it is non-null once onCreate has finished.
     */
    private ArrayList<DeviceElement> selectedDevicesList;
    /**
     * Dialog entries built from devicesList, where entry i has id i and the name of device i.
     */
    private ArrayList<MultiSelectModel> devicesMultiSelectList;

    /**
     * Opens the device dialog, and its text is replaced with a count of the chosen devices after
     * each submit.
     */
    private Button devicesButton;


    private TextView spinnerTextView;

    // Declare Spinner buttons
    private Button spinnerButton1;
    /**
     * spinnerButton1 and spinnerButton3 show dates as d/M/yyyy, and spinnerButton2 and
     * spinnerButton4 show times as "hh:mm a". Their text is the only place the chosen range is
     * kept, and onOptionsItemSelected reads it back from there.
     */
    private Button spinnerButton2;
    private Button spinnerButton3;
    private Button spinnerButton4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Velocidad");

        // The session supplies the access token sent as the X-Api-Key header in postReport.
        session = new SessionManager(getApplicationContext());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Type deviceListType = new TypeToken<List<DeviceElement>>(){}.getType();
        Gson gson = new Gson();
        String json = pref.getString("devicesListString", "");
        // The device list is read from the JSON that was stored under "devicesListString". If that
        // key is absent, the default "" makes Gson return null, which then stands for no devices.
        devicesList = gson.fromJson(json, deviceListType);
        if (devicesList == null) {
            devicesList = new ArrayList<>();
        }

        // Rows are appended in order: devices, speed, start date, start time, end date, end time.
        final TableLayout tableLayout = (TableLayout) findViewById(R.id.speedTableLayout);

        //Seleccionar dispositivos
        final TableRow devicesRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        // spinner_button_row is reused for every picker row, so each row's label and button are
        // found through that row rather than through the activity.
        spinnerTextView = (TextView) devicesRow.findViewById(R.id.dialogLabel);
        spinnerTextView.setText("Seleccione el Equipo");
        devicesButton = (Button) devicesRow.findViewById(R.id.buttonSpinner);
        devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // multiSelectDialog is only created by setupMultiSelectDialog at the end of
                // onCreate. This works because no click can arrive before onCreate returns.
                multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");
            }
        });

        devicesMultiSelectList = new ArrayList<>();
        // The index i is used as the dialog id so that onSelected can map each chosen id straight
        // back with devicesList.get(id).
        for (int i = 0; i < devicesList.size(); i++){
            DeviceElement device = devicesList.get(i);
            devicesMultiSelectList.add(new MultiSelectModel(i, device.getName()));
        }

        tableLayout.addView(devicesRow);

        final TableRow speedRow = (TableRow) getLayoutInflater().inflate(R.layout.edit_text_row, null);
        TextView editTextTextView = (TextView) speedRow.findViewById(R.id.editTextTextView);
        editTextTextView.setText("Velocidad");
        speedEditText = (EditText) speedRow.findViewById(R.id.editText);
        // The keyboard accepts a sign and a decimal point, but the value is later read with
        // Integer.parseInt, so an entry such as "12.5" ends in the numeric-value error toast.
        speedEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        tableLayout.addView(speedRow);

        //Seleccionar fechas y horas
        // Declare Touch Listener
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The picker opens only on ACTION_UP. Returning true for every event consumes the
                // whole touch sequence, so the button's own touch handling never runs.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");

                    // The fragment gets the button through a public field, which is assigned just
                    // after show() is called.
                    newFragment.spinnerButton = spinnerButton1;
                }
                return true;
            }
        };

        // Declare Key Listener
        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean keyWasUsed = false;

                // Gives keyboard and D-pad users the same picker as a touch. Other keys return
                // false so that focus movement still works.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");

                    newFragment.spinnerButton = spinnerButton1;

                    keyWasUsed = true;
                }
                return keyWasUsed;
            }
        };

        final TableRow startDateRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        // Add current date to row
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so March (2) is shown as 3.
        int month = calendar.get(Calendar.MONTH) + 1; // January is 0 based
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        spinnerButton1 = (Button) startDateRow.findViewById(R.id.buttonSpinner);
        // The date has no zero padding: day 5 of March is shown as "5/3/" followed by the year.
        spinnerButton1.setText(day + "/" + month + "/" + year);
        final TextView row2Label = (TextView) startDateRow.findViewById(R.id.dialogLabel);
        row2Label.setText("Fecha de Inicio");

        // Set Listeners
        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);

        tableLayout.addView(startDateRow);

        //Selecionar hora de inicio
        final TableRow startTimeRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        spinnerButton2 = (Button) startTimeRow.findViewById(R.id.buttonSpinner);
        // English locale and a 12-hour pattern, so 15:07 is shown as "03:07 PM".
        // onOptionsItemSelected parses this text with the same pattern and locale.
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        // Add current time to row
        String currentDateTimeString = df.format(calendar.getTime());
        spinnerButton2.setText(currentDateTimeString);
        final TextView row3Label = (TextView) startTimeRow.findViewById(R.id.dialogLabel);
        row3Label.setText("Hora de Inicio");

        // Time Listeners
        // Declare Touch Listener
        View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    // The time pickers reuse the tag "date".
                    newFragment.show(getSupportFragmentManager(), "date");

                    newFragment.spinnerButton = spinnerButton2;
                }
                return true;
            }
        };

        // Declare Key Listener
        View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean keyWasUsed = false;

                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");

                    newFragment.spinnerButton = spinnerButton2;

                    keyWasUsed = true;
                }
                return keyWasUsed;
            }
        };

        // Set Listeners
        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);

        tableLayout.addView(startTimeRow);

        //Seleccionar fecha de fin
        final TableRow endDateRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton3 = (Button) endDateRow.findViewById(R.id.buttonSpinner);

        // The end date starts on the same day as the start date.
        spinnerButton3.setText(day + "/" + month + "/" + year);
        final TextView row4Label = (TextView) endDateRow.findViewById(R.id.dialogLabel);
        row4Label.setText("Fecha de Fin");

        // Declare Touch Listener
        View.OnTouchListener Spinner_OnTouch3 = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");

                    newFragment.spinnerButton = spinnerButton3;
                }
                return true;
            }
        };

        // Declare Key Listener
        View.OnKeyListener Spinner_OnKey3 = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean keyWasUsed = false;

                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");

                    newFragment.spinnerButton = spinnerButton3;

                    keyWasUsed = true;
                }
                return keyWasUsed;
            }
        };


        // Set Listeners
        spinnerButton3.setOnTouchListener(Spinner_OnTouch3);
        spinnerButton3.setOnKeyListener(Spinner_OnKey3);

        tableLayout.addView(endDateRow);

        //Selecionar hora de fin
        final TableRow endTimeRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        spinnerButton4 = (Button) endTimeRow.findViewById(R.id.buttonSpinner);

        // The end time starts equal to the start time, so the default range has zero length until
        // the user changes it.
        spinnerButton4.setText(currentDateTimeString);
        final TextView row5Label = (TextView) endTimeRow.findViewById(R.id.dialogLabel);
        row5Label.setText("Hora de Fin");

        // Time Listeners
        // Declare Touch Listener
        View.OnTouchListener Spinner_OnTouch4 = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");

                    newFragment.spinnerButton = spinnerButton4;
                }
                return true;
            }
        };

        // Declare Key Listener
        View.OnKeyListener Spinner_OnKey4 = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean keyWasUsed = false;

                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");

                    newFragment.spinnerButton = spinnerButton4;

                    keyWasUsed = true;
                }
                return keyWasUsed;
            }
        };

        // Set Listeners
        spinnerButton4.setOnTouchListener(Spinner_OnTouch4);
        spinnerButton4.setOnKeyListener(Spinner_OnKey4);

        tableLayout.addView(endTimeRow);

        // Runs last because it needs devicesMultiSelectList filled in above.
        setupMultiSelectDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation closes the screen, and the method still returns true below.
        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.acceptButton) {
            // Only the speed field is checked here, because the date and time buttons always have
            // text from onCreate.
            if (speedEditText.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Favor de llenar todos los campos.", Toast.LENGTH_LONG).show();
            } else {

                String selectedStartDate = (String) spinnerButton1.getText();
                String selectedStartTime = (String) spinnerButton2.getText();
                String selectedEndDate = (String) spinnerButton3.getText();
                String selectedEndTime = (String) spinnerButton4.getText();

                //Formatear las horas
                DateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                try {
                    Date startTime = df.parse(selectedStartTime);
                    Date endTime = df.parse(selectedEndTime);

                    Log.wtf("Parsed time", startTime + " " + endTime);

                    // Converts to 24-hour form, so "03:07 PM" becomes "15:07". This pattern uses
                    // the default locale.
                    SimpleDateFormat dfh = new SimpleDateFormat("HH:mm");

                    selectedStartTime = dfh.format(startTime);
                    selectedEndTime = dfh.format(endTime);

                    Log.wtf("formatted time", selectedStartTime + " " + selectedEndTime);

                } catch (ParseException e) {
                    // If parsing fails, the original 12-hour text is kept and sent as is.
                    e.printStackTrace();
                }

                // With no device selected, nothing is sent and the user sees no message.
                if (!selectedDevicesList.isEmpty()) {
                    ArrayList<String> selectedImeis = new ArrayList<>();
                    for (int i = 0; i < selectedDevicesList.size(); i++) {
                        DeviceElement deviceElement = selectedDevicesList.get(i);
                        selectedImeis.add(deviceElement.getImei());
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                    try {
                        // Speed must be a whole number. A JSONException from postReport also shows
                        // the same numeric-value message.
                        int speedValue = Integer.parseInt(speedEditText.getText().toString());
                        postReport(speedValue, selectedStartDate, selectedStartTime, selectedEndDate, selectedEndTime, selectedImeis);
                    } catch (JSONException | NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "La velocidad tiene que ser un valor numérico.", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        }
        // Every menu item is reported as handled, including unknown ones.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu provides the acceptButton item that onOptionsItemSelected reacts to.
        getMenuInflater().inflate(R.menu.individual_report, menu);
        return true;
    }

    /**
     * Builds the report settings as JSON and queues a POST to the reports endpoint. The request
     * runs asynchronously, so success and failure come back only through the listeners below, on
     * Volley's response thread. A JSONException is thrown only while the body is being built.
     */
    public void postReport(int speedValue, String startDate, String startTime, String endDate, String endTime, ArrayList<String> deviceImeis) throws JSONException {

        // The endpoint is the rails_api_domain string resource with "reports" appended, so the
        // resource needs a trailing separator.
        String reportsURL = getResources().getString(R.string.rails_api_domain) + "reports";

        JSONObject settings = new JSONObject();

        settings.put("type", "xlsx");
        settings.put("report_type", "speeding");
        settings.put("commit", "download");
        // Produces one string such as "5/3/YYYY 08:00 - 5/3/YYYY 15:45", with dates as d/M/yyyy
        // and times as the values passed in, which are 24-hour unless parsing failed.
        settings.put("date_range", (startDate + " " + startTime + " - " + endDate + " " + endTime));
        settings.put("max_speed", speedValue);

        JSONArray imeisJSONArray = new JSONArray(deviceImeis);
        JSONObject imeiJSONObject = new JSONObject();
        // The IMEIs are nested twice, giving "imei": {"imei": [...]} in the body.
        imeiJSONObject.put("imei", imeisJSONArray);

        //Poner imei en settings
        settings.put("imei", imeiJSONObject);

        Log.wtf("Json debug", settings.toString());

        // The settings object is sent as the JSON body, and the reply must itself be a JSON
        // object.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, reportsURL, settings,
                new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // success is read as a string and compared with "true". Any other value goes
                    // to the error branch, and a missing key ends in the JSONException catch with
                    // nothing shown.
                    if (response.getString("success").equals("true")) {
                        Toast.makeText(getApplicationContext(), "Reporte en proceso", Toast.LENGTH_LONG).show();

                        // A success reply must contain report.url and report.file_name. If either
                        // is missing, the catch below only prints the stack trace.
                        JSONObject reportValuesJSONObject = response.getJSONObject("report");
                        String downloadUrl = reportValuesJSONObject.getString("url");
                        String fileName = reportValuesJSONObject.getString("file_name");
                        Log.wtf("downloadUrl", downloadUrl);
                        Log.wtf("jsonObject", reportValuesJSONObject.toString());

                        // The task is built with the server's file name before the permission
                        // check, so the same task serves both the immediate path and the deferred
                        // path.
                        DownloadHistoryReportTask downloadTask = new DownloadHistoryReportTask(SpeedActivity.this, fileName);

                        int permissionCheckWrite = ContextCompat.checkSelfPermission(SpeedActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permissionCheckRead = ContextCompat.checkSelfPermission(SpeedActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

                        // The download starts when both storage permissions are granted.
                        // Otherwise they are requested and the report URL is kept until the
                        // user answers.
                        if (permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                            downloadTask.execute(downloadUrl);
                        } else {
                            pendingDownload = downloadTask.awaitPermission(downloadUrl);
                            ActivityCompat.requestPermissions(SpeedActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                        }
                    } else {
                        // This path also reads "errors". If that key is absent, the JSONException
                        // is caught after the toast has already been shown.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_success_report), Toast.LENGTH_LONG).show();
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
                // A null networkResponse means no HTTP reply arrived, for example on a timeout or
                // with no connection, so only a generic message is shown.
                if (error.networkResponse == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                    error.printStackTrace();
                } else {
                    Log.e("Response Error", "Respuesta no nula: " + error.networkResponse.statusCode);
                    // When the message taken from the body's "error" field is "Sesión inválida",
                    // the user is logged out through MapActivity's session and this screen closes.
                    // Other HTTP errors are only logged.
                    if ("Sesión inválida".equals(Utility.trimMessage(new String(error.networkResponse.data), "error"))) {
                        MapActivity.session.logoutUser();
                        finish();
                    }
                }
            }
        }) {

            @Override
            public HashMap<String, String> getHeaders() {
                // ANDROID_ID is sent as the UUID header to identify the device.
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<>();
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "APP_ID_PLACEHOLDER");
                    params.put("UUID", android_id);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        // Allows up to 120000 ms (two minutes) for the report to be generated.
        int socketTimeout = 120000;
        // Zero retries, so a slow report is never requested twice. The backoff multiplier has no
        // effect because there are no retries.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        // Caching is off so that each POST reaches the server.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        // The queue comes from Utility instead of being created here.
        com.android.volley.RequestQueue requestQueue = Utility.getRequestQueue(SpeedActivity.this);
        requestQueue.add(jsonRequest);
    }

    //Permisos de almacenamiento necesarios para poder descargar el documento
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested together in one prompt. REQUEST_EXTERNAL_STORAGE is the code that
     * onRequestPermissionsResult checks.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Holds a download that is waiting for the storage-permission answer. It is null when nothing
     * is waiting, and a newer report replaces an older one that is still waiting.
     */
    private DownloadHistoryReportTask pendingDownload;

    /**
     * Resets the selection and builds the dialog over devicesMultiSelectList. The submit callback
     * turns the chosen ids back into devices and updates the button label.
     */
    private void setupMultiSelectDialog() {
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
                        //will return list of selected IDS
                        selectedDevicesList = new ArrayList<>();
                        // Each id is an index into devicesList, which works because both lists
                        // were built in the same order in onCreate.
                        for (int i = 0; i < selectedIds.size(); i++){
                            int selectedId = selectedIds.get(i);
                            selectedDevicesList.add(devicesList.get(selectedId));
                        }
                        // Label rule: none gives "Seleccionar", one gives "1 Dispositivo", and
                        // three gives "3 Dispositivos".
                        if (selectedDevicesList.isEmpty()){
                            devicesButton.setText("Seleccionar");
                        } else if (selectedDevicesList.size() == 1){
                            devicesButton.setText("1 Dispositivo");
                        } else {
                            devicesButton.setText(selectedDevicesList.size() + " Dispositivos");
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling keeps the previous selection.
                        Log.d("MultiSelect", "Dialog cancelled");
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass call comes first so that fragments can still receive their own permission
        // results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the report download that waited for the storage permissions.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && pendingDownload != null) {
            pendingDownload.onPermissionsResult(grantResults);
            // Cleared so that a later permission result cannot pass grant results to the same task
            // a second time.
            pendingDownload = null;
        }
    }
}
