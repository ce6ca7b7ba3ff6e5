/*
 * Lets the user choose stored devices and a start and end date and time, asks the server for an
 * odometer spreadsheet report, and downloads the file the server names. onCreate reads the device
 * list from shared preferences and builds five table rows: the device picker and four date/time
 * buttons. It then sets up the multi-select dialog, whose submit callback fills
 * selectedDevicesList. The accept menu item reads the four button texts, converts the times to
 * 24-hour form and hands everything to postReport, which sends a Volley POST. A successful reply
 * either starts a DownloadHistoryReportTask at once or parks it in pendingDownload until
 * onRequestPermissionsResult delivers the storage permission answer.
 */
package com.dornevia.jchavez17.smarttrack;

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
import com.android.volley.RequestQueue;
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

public class OdometerActivity extends AppCompatActivity {

    /**
     * Request code for the storage permission dialog; onRequestPermissionsResult only acts on
     * results that carry this code.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, because the download runs only when both
     * are granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Holds at most one download waiting for the permission answer; a second report that arrives
     * before the answer replaces the first one.
     */
    private DownloadHistoryReportTask pendingDownload;

    SessionManager session;
    Context context;

    private TextView spinnerTextView;
    private Button devicesButton;
    private ArrayAdapter<String> adapter1;

    /**
     * Loaded from shared preferences in onCreate. The index of each entry is also the id of its
     * MultiSelectModel, so the dialog's selected ids are positions in this list.
     */
    private ArrayList<DeviceElement> devicesList;
    /**
     * Replaced with a new list on every dialog submit and read by the accept handler to collect
     * IMEIs. It is non-null once setupMultiSelectDialog has run.
     */
    private ArrayList<DeviceElement> selectedDevicesList;

    private MultiSelectDialog multiSelectDialog;
    private ArrayList<MultiSelectModel> devicesMultiSelectList;

    /**
     * The text of the four buttons is the only record of the chosen range: start date, start time,
     * end date and end time, in that order.
     */
    private Button spinnerButton1;
    private Button spinnerButton2;
    private Button spinnerButton3;
    private Button spinnerButton4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odometer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Odómetro");
        // session manager
        session = new SessionManager(getApplicationContext());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Type deviceListType = new TypeToken<List<DeviceElement>>(){}.getType();
        Gson gson = new Gson();
		// The device list is stored as Gson JSON text under "devicesListString" in the default
		// preferences; a missing key falls back to the empty string.
		String json = pref.getString("devicesListString", "");
		// An empty stored string makes Gson return null here, which then stands for no devices.
		devicesList = gson.fromJson(json, deviceListType);
		if (devicesList == null) {
			devicesList = new ArrayList<>();
		}

        TableLayout odometerTable = (TableLayout) findViewById(R.id.odometerTableLayout);

        // All five rows inflate the same layout without a parent. Each findViewById call is scoped
        // to its own row, so the repeated ids do not clash, and the rows are attached to the table
        // afterwards with addView.
        TableRow devicesRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        this.spinnerTextView = (TextView)devicesRow.findViewById(R.id.dialogLabel);
        spinnerTextView.setText("Seleccione el Equipo");

        this.devicesButton = (Button) devicesRow.findViewById(R.id.buttonSpinner);
        devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // multiSelectDialog is assigned later in this same onCreate, so it already exists
                // by the time a click can arrive.
                multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");
            }
        });

        devicesMultiSelectList = new ArrayList<>();

        // The id given to each model is its position i. onSelected depends on this to map selected
        // ids back to devicesList entries, so reordering either list breaks the mapping.
        for (int i=0; i <devicesList.size(); i++){
            DeviceElement device = devicesList.get(i);
            devicesMultiSelectList.add(new MultiSelectModel(i, device.getName()));
        }
        odometerTable.addView(devicesRow);

        // Returning true for every touch event consumes the gesture, so the button never runs its
        // own click handling. The picker opens once, on finger-up (ACTION_UP).
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    // The target button is handed to the fragment after show() returns, so the
                    // fragment can write the picked value into spinnerButton1.
                    newFragment.spinnerButton = spinnerButton1;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Lets a D-pad centre press open the same picker. Any other key returns false so
                // the default key handling still applies.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP)
                {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    newFragment.spinnerButton = spinnerButton1;
                    return true;
                }
                return false;
            }
        };

        TableRow startDateRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        //Date to string
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so the third month reads 2 and is shown as 3. With day
        // 5 the button reads "5/3/" followed by the year, with no zero padding.
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        this.spinnerButton1 = (Button) startDateRow.findViewById(R.id.buttonSpinner);
        spinnerButton1.setText(""+day+"/"+month+"/"+year);

        TextView row2Label = (TextView) startDateRow.findViewById(R.id.dialogLabel);
        row2Label.setText("Fecha de Inicio");

        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);
        odometerTable.addView(startDateRow);

        TableRow startTimeRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        this.spinnerButton2 = (Button) startTimeRow.findViewById(R.id.buttonSpinner);
        //Time to string
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String currentDateTimeString = df.format(calendar.getTime());
        spinnerButton2.setText(currentDateTimeString);

        TextView row3Label = (TextView) startTimeRow.findViewById(R.id.dialogLabel);
        row3Label.setText("Hora de Inicio");

        View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    newFragment.spinnerButton = spinnerButton2;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP)
                {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    newFragment.spinnerButton = spinnerButton2;
                    return true;
                }
                return false;
            }
        };

        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);
        odometerTable.addView(startTimeRow);


        TableRow endDateRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        //spinnerButton3 setup
        this.spinnerButton3 = (Button) endDateRow.findViewById(R.id.buttonSpinner);
        // The end date and end time start from the same moment as the start values, so the initial
        // range is empty until the user changes it.
        spinnerButton3.setText(""+day+"/"+month+"/"+year);

        TextView row4Label = (TextView) endDateRow.findViewById(R.id.dialogLabel);
        row4Label.setText("Fecha de Fin");

        View.OnTouchListener Spinner_OnTouch3 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    newFragment.spinnerButton = spinnerButton3;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey3 = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP)
                {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    newFragment.spinnerButton = spinnerButton3;
                    return true;
                }
                return false;
            }
        };
        spinnerButton3.setOnTouchListener(Spinner_OnTouch3);
        spinnerButton3.setOnKeyListener(Spinner_OnKey3);

        odometerTable.addView(endDateRow);

        TableRow endTimeRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        //spinnerButton4 setup
        this.spinnerButton4 = (Button) endTimeRow.findViewById(R.id.buttonSpinner);
        spinnerButton4.setText(currentDateTimeString);

        TextView row5Label = (TextView) endTimeRow.findViewById(R.id.dialogLabel);
        row5Label.setText("Hora de Fin");

        View.OnTouchListener Spinner_OnTouch4 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    newFragment.spinnerButton = spinnerButton4;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey4 = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP)
                {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    newFragment.spinnerButton = spinnerButton4;
                    return true;
                }
                return false;
            }
        };

        spinnerButton4.setOnTouchListener(Spinner_OnTouch4);
        spinnerButton4.setOnKeyListener(Spinner_OnKey4);
        odometerTable.addView(endTimeRow);

        setupMultiSelectDialog();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home){
            finish();
        }

        if (id == R.id.acceptButton){
            String selectedStartDate = (String) spinnerButton1.getText();
            String selectedStartTime = (String) spinnerButton2.getText();
            String selectedEndDate = (String) spinnerButton3.getText();
            String selectedEndTime = (String) spinnerButton4.getText();

            // Converts the button times to 24-hour form, for example "02:30 PM" becomes "14:30".
            // If either time fails to parse, the exception is only printed and the original
            // 12-hour text goes into the request unchanged.
            DateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            try {
                Date startTime = df.parse(selectedStartTime);
                Date endTime = df.parse(selectedEndTime);
                Log.wtf("Parsed time",startTime + " " + endTime);
                SimpleDateFormat dfh = new SimpleDateFormat("HH:mm");
                selectedStartTime = dfh.format(startTime);
                selectedEndTime = dfh.format(endTime);

                Log.wtf("formatted time", selectedStartTime + " " + selectedEndTime);
            }catch (ParseException e){
                e.printStackTrace();
            }
            // With no devices selected, no request is sent and no message is shown.
            if(!selectedDevicesList.isEmpty()) {
                ArrayList<String> selectedImeis = new ArrayList<String>();

                for (int i = 0; i < selectedDevicesList.size(); i++) {
                    DeviceElement deviceElement = (selectedDevicesList.get(i));
                    selectedImeis.add(deviceElement.getImei());
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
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

        // The menu resource supplies R.id.acceptButton, which onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.individual_report, menu);
        return true;
    }

    /**
     * Builds the JSON body from the range and IMEIs, then queues a POST to the "reports" path of
     * the configured domain. The dates are sent exactly as they appear on the buttons. The outcome
     * is handled in the listeners: a successful reply starts or parks the download, and an HTTP
     * error message of "Sesión inválida" ends the session.
     */
    public void postReport(final String startDate, final String startTime, final String endDate, final String endTime, ArrayList<String> deviceImeis) throws JSONException {
        final String reportsURL = getResources().getString(R.string.rails_api_domain) + "reports";

        JSONObject settings = new JSONObject();
        settings.put("type","xlsx");
        settings.put("report_type","odometer");
        settings.put("commit","download");
        // For example: "5/3/Y 14:30 - 6/3/Y 09:00", where Y stands for the year shown on the
        // buttons.
        settings.put("date_range",startDate + " " + startTime + " - " + endDate + " " + endTime);
        //For setting multiple imeis
        JSONArray imeisJSONArray = new JSONArray(deviceImeis);
        JSONObject imeiJSONObject = new JSONObject();
        imeiJSONObject.put( "imei", imeisJSONArray);
        settings.put("imei", imeiJSONObject);

        Log.wtf("Json debug", settings.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                reportsURL, settings, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The "success" value is compared as text. A missing "success", "report",
                    // "url" or "file_name" key throws JSONException, which is caught below and
                    // only printed.
                    if(response.getString("success").equals("true")) {
                        Toast.makeText(getApplicationContext(),"Reporte en proceso", Toast.LENGTH_LONG).show();

                        JSONObject reportValuesJSONObject = response.getJSONObject("report");
                        final String downloadUrl = reportValuesJSONObject.getString("url");
                        String fileName = reportValuesJSONObject.getString("file_name");

                        Log.wtf("downloadUrl",downloadUrl);
                        Log.wtf("jsonObject",reportValuesJSONObject.toString());

                        // The task is built before the permission check, so the same object is
                        // either run now or stored until the permission answer arrives.
                        DownloadHistoryReportTask downloadTask = new DownloadHistoryReportTask(OdometerActivity.this, fileName);
                        //Permission check for reading and writing storage
                        int permissionCheckWrite = ContextCompat.checkSelfPermission(OdometerActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permissionCheckRead = ContextCompat.checkSelfPermission(OdometerActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        // When permission is missing, the download waits for the answer to the
                        // request dialog.
                        if(permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED){
                            downloadTask.execute(downloadUrl);
                        }
                        else {
                            pendingDownload = downloadTask.awaitPermission(downloadUrl);
                            ActivityCompat.requestPermissions(OdometerActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_success_report), Toast.LENGTH_LONG);
                        toast.show();
                        Log.wtf("Server respuesta", "" + response.getString("success"));
                        Log.wtf("Server respuesta errores", "" + response.getString("errors"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No networkResponse means no HTTP reply arrived at all, such as a timeout
                        // or no connection. In that case only a generic message is shown.
                        if(error.networkResponse == null) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        }
                        else {
                            Log.e("Response Error", "Respuesta no nula: " + error.networkResponse.statusCode);
                            // The response body is decoded with the platform default charset and
                            // its "error" message is extracted. Only the exact "Sesión inválida"
                            // message logs the user out and closes the screen; other errors are
                            // only logged with their status code.
                            if("Sesión inválida".equals(Utility.trimMessage(new String(error.networkResponse.data), "error"))){
                                MapActivity.session.logoutUser();
                                finish();
                            }
                        }
                    }
                }
        ) {
            @Override
            public HashMap<String, String> getHeaders() {
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                try{
                    params.put( "Accept", "application/json" );
                    params.put( "X-Api-Key", session.getUserAccessToken() );
                    params.put("App","YOUR_APP_ID");
                    params.put("UUID",android_id);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return params;

            }
        };

        // Long timeout, no retries
        RetryPolicy retryPolicy = new DefaultRetryPolicy(120000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // Caching is turned off so each accept press reaches the server. With zero retries, a POST
        // that times out after 120000 ms (two minutes) is not sent a second time.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        RequestQueue queue = Utility.getRequestQueue(this);
        queue.add(jsonRequest);
    }

    /**
     * The submit callback rebuilds the selection from the ids and updates the button label to
     * "Seleccionar", "1 Dispositivo" or "N Dispositivos". Cancelling only logs and keeps the
     * previous selection.
     */
    private void setupMultiSelectDialog() {
        this.selectedDevicesList = new ArrayList<>();
        multiSelectDialog =
                new MultiSelectDialog()
                        .title("Seleccionar equipos")
                        .titleSize(25)
                        .positiveText("Aceptar")
                        .negativeText("Cancelar")
                        .setMinSelectionLimit(1)
                        .multiSelectList(devicesMultiSelectList) // the multi select model list with ids and name
                        .onSubmit(new MultiSelectDialog.SubmitCallbackListener() {
                            @Override
                            public void onSelected(
                                    ArrayList<Integer> selectedIds,
                                    ArrayList<String> selectedNames,
                                    String dataString) {
                                int selectedId;
                                selectedDevicesList = new ArrayList<DeviceElement>();
                                for (int i = 0; i < selectedIds.size(); i++){
                                    selectedId = selectedIds.get(i);
                                    selectedDevicesList.add(devicesList.get(selectedId));
                                }

                                if (selectedDevicesList.isEmpty()){
                                    devicesButton.setText("Seleccionar");
                                }
                                else if (selectedDevicesList.size() == 1){
                                    devicesButton.setText("1 Dispositivo");
                                }
                                else{
                                    devicesButton.setText(selectedDevicesList.size()+" Dispositivos");
                                }
                            }

                            @Override
                            public void onCancel() {
                                Log.d("MultiSelect", "Dialog cancelled");
                            }
                        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the report download that waited for the storage permissions.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && pendingDownload != null) {
            pendingDownload.onPermissionsResult(grantResults);
            // Cleared after delivery, so a later permission result cannot start the same download
            // again.
            pendingDownload = null;
        }
    }
}
