/*
 * Builds a screen where the user picks one or more devices plus a start and end date and time,
 * then asks the server for a time report spreadsheet and downloads it. The device list is read as
 * JSON from the default SharedPreferences and offered in a multi-select dialog whose ids are list
 * positions. Four buttons hold the chosen dates and times as text, rewritten by picker fragments.
 * The accept menu item reads them back, converts the times to 24-hour form, collects the selected
 * IMEIs and calls postReport. On a successful reply a DownloadHistoryReportTask runs at once, or
 * is parked in pendingDownload until onRequestPermissionsResult reports the storage permission
 * answer.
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

public class TimeActivity extends AppCompatActivity {

    Context context;
    /**
     * Created in onCreate; its access token becomes the X-Api-Key header of every report request.
     */
    SessionManager session;

    /**
     * The text of these four buttons is the only store of the chosen start date, start time, end
     * date and end time; onOptionsItemSelected reads it back, so the text format here must stay
     * parseable there.
     */
    private Button spinnerButton1;
    private Button spinnerButton2;
    private Button spinnerButton3;
    private Button spinnerButton4;

    /**
     * Opens the multi-select dialog; after each submit its label shows how many devices are
     * selected.
     */
    private Button devicesButton;
    private TextView spinnerTextView;

    private ArrayAdapter<String> adapter1;
    /**
     * Every device loaded from preferences; its indices double as the dialog ids, so its order
     * must not change once the dialog is built.
     */
    private ArrayList<DeviceElement> devicesList;
    /**
     * One entry per device, with id equal to the device's position in devicesList.
     */
    private ArrayList<MultiSelectModel> devicesMultiSelectList;
    /**
     * Starts empty in setupMultiSelectDialog and is replaced on each submit; while empty, the
     * accept item sends no request.
     */
    private ArrayList<DeviceElement> selectedDevicesList;
    /**
     * Built once in setupMultiSelectDialog and reused for every click on devicesButton.
     */
    private MultiSelectDialog multiSelectDialog;


    /*Storage permissions needed before downloading the report*/
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are asked for in one request with REQUEST_EXTERNAL_STORAGE as its code,
     * which onRequestPermissionsResult checks.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Holds at most one download waiting for the permission answer; a second report finishing
     * before that answer replaces the first.
     */
    private DownloadHistoryReportTask pendingDownload;



    /**
     * Order matters: devicesList is loaded before the option list is built from it, and
     * setupMultiSelectDialog runs last because it takes that finished option list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Tiempos");
        session = new SessionManager(getApplicationContext());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The TypeToken keeps the generic element type so Gson builds DeviceElement objects
        // instead of generic maps.
        Type deviceListType = new TypeToken<List<DeviceElement>>() {}.getType();
        Gson gson = new Gson();
        String json = pref.getString("devicesListString", "");
        // An empty or missing "devicesListString" makes Gson return null here, which then stands
        // for no devices.
        devicesList = gson.fromJson(json, deviceListType);
        if (devicesList == null) {
            devicesList = new ArrayList<>();
        }

        // Receives five rows in this order: device selector, start date, start time, end date, end
        // time.
        TableLayout item = (TableLayout) this.findViewById(R.id.timeTableLayout);

        /*Setup devices dialog*/
        final TableRow spinnerButtonRow = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerTextView = (TextView) spinnerButtonRow.findViewById(R.id.dialogLabel);
        spinnerTextView.setText("Seleccione el Equipo");
        devicesButton = (Button) spinnerButtonRow.findViewById(R.id.buttonSpinner);
        // The listener reads multiSelectDialog only when clicked, by which point the end of
        // onCreate has assigned it.
        devicesButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");
            }
        });

        /*Setup devices multi select options: id = position in list, name = device name*/
        devicesMultiSelectList = new ArrayList<>();
        // Ids are positions, e.g. the third device gets id 2 and onSelected later looks it up with
        // devicesList.get(2).
        for (int i = 0; i < devicesList.size(); i++){
            DeviceElement device = devicesList.get(i);
            devicesMultiSelectList.add(new MultiSelectModel(i, device.getName()));
        }


        item.addView(spinnerButtonRow);

        /*Date select start*/
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    // The target button is set just after show(); the fragment reads it only once
                    // the user picks a value, which happens later.
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;
                }
                return true;
            }
        };
        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // KEYCODE_DPAD_CENTER opens the picker for keyboard or D-pad users, once, on key
                // up.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP){
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;

                    consumed = true;
                }
                return consumed;
            }
        };
        final TableRow spinnerButtonRow2 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        // Read once, so both start and end default to today and to the current time.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1; e.g. day 5 with MONTH 2 shows as "5/3/"
        // followed by the year, with no zero padding.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        spinnerButton1 = (Button) spinnerButtonRow2.findViewById(R.id.buttonSpinner);
        spinnerButton1.setText(day + "/" + month + "/" + year);
        TextView row2Label = (TextView) spinnerButtonRow2.findViewById(R.id.dialogLabel);
        row2Label.setText("Fecha de Inicio");

        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);

        item.addView(spinnerButtonRow2);

        /*Start time select*/
        final TableRow spinnerButtonRow3 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton2 = (Button) spinnerButtonRow3.findViewById(R.id.buttonSpinner);
        // Gives text such as "02:30 PM"; the English locale keeps the AM/PM markers that
        // TimePickerFragment writes and onOptionsItemSelected parses with the same pattern.
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String currentDateTimeString = df.format(c.getTime());
        spinnerButton2.setText(currentDateTimeString);
        TextView row3Label = (TextView) spinnerButtonRow3.findViewById(R.id.dialogLabel);
        row3Label.setText("Hora de Inicio");

        // Same touch handling as the start date, but opens a TimePickerFragment bound to
        // spinnerButton2.
        View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton2;//Needed to modify button text
                }
                return true;
            }
        };
        View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP){
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton2;
                    consumed = true;
                }
                return consumed;
            }
        };

        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);
        item.addView(spinnerButtonRow3);


        /*Date select end */
        final TableRow spinnerButtonRow4 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton3 = (Button) spinnerButtonRow4.findViewById(R.id.buttonSpinner);
        spinnerButton3.setText(day + "/" + month + "/" + year);
        TextView row4Label = (TextView) spinnerButtonRow4.findViewById(R.id.dialogLabel);
        row4Label.setText("Fecha de Fin");

        // Opens a DatePickerFragment bound to spinnerButton3, the end date.
        View.OnTouchListener Spinner_OnTouch3 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3; //Needed to modify button text
                }
                return true;
            }
        };
        View.OnKeyListener Spinner_OnKey3 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP){
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3;
                    consumed = true;
                }
                return consumed;
            }
        };

        spinnerButton3.setOnTouchListener(Spinner_OnTouch3);
        spinnerButton3.setOnKeyListener(Spinner_OnKey3);

        item.addView(spinnerButtonRow4);


        /*End Time select*/
        final TableRow spinnerButtonRow5 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton4 = (Button) spinnerButtonRow5.findViewById(R.id.buttonSpinner);
        // End time starts equal to the start time, so the default range spans zero minutes until
        // the user changes it.
        spinnerButton4.setText(currentDateTimeString);
        TextView row5Label = (TextView) spinnerButtonRow5.findViewById(R.id.dialogLabel);
        row5Label.setText("Hora de Fin");

        // Opens a TimePickerFragment bound to spinnerButton4, the end time.
        View.OnTouchListener Spinner_OnTouch4 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton4;
                }
                return true;
            }
        };
        View.OnKeyListener Spinner_OnKey4 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP){
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton4;

                    consumed = true;
                }
                return consumed;
            }
        };

        spinnerButton4.setOnTouchListener(Spinner_OnTouch4);
        spinnerButton4.setOnKeyListener(Spinner_OnKey4);
        item.addView(spinnerButtonRow5);

        // Inicializando multi select dialog
        setupMultiSelectDialog();
    }

    /**
     * Home closes the screen; the accept item gathers the form and starts the report. True is
     * returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        }
        if (id == R.id.acceptButton){
            String selectedStartDate = (String) spinnerButton1.getText();
            String selectedStartTime = (String) spinnerButton2.getText();

            String selectedEndDate = (String) spinnerButton3.getText();
            String selectedEndTime = (String) spinnerButton4.getText();

            /*Convierte la hora del formato de 12 horas (hh:mm a) al de 24 horas (HH:mm)*/
            DateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date startTime = null;
            Date endTime = null;
            // For example "02:30 PM" parses to 14:30 and is reformatted as "14:30". If either
            // parse fails, both strings keep their 12-hour text, because reformatting happens only
            // after both parses succeed.
            try {
                startTime = df.parse(selectedStartTime);
                endTime = df.parse(selectedEndTime);
                Log.wtf("Parsed time", startTime + " " + endTime);

                SimpleDateFormat dfh = new SimpleDateFormat("HH:mm");
                selectedStartTime = dfh.format(startTime);
                selectedEndTime = dfh.format(endTime);

                Log.wtf("formatted time", selectedStartTime + " " + selectedEndTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // A request is built only when at least one device was chosen.
            if (!selectedDevicesList.isEmpty()){
                ArrayList<String> selectedImeis = new ArrayList<>();

                // IMEIs are sent in the order the dialog reported the selection.
                for(int i = 0; i < selectedDevicesList.size(); i++){
                    DeviceElement deviceElement = selectedDevicesList.get(i);
                    selectedImeis.add(deviceElement.getImei());
                }

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                try {
                    // A JSONException while building the body is printed here and no request is
                    // queued.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.individual_report, menu);
        return true;
    }




    /**
     * Builds the JSON body, posts it to the rails_api_domain resource plus "reports" through
     * Volley and handles the reply asynchronously in the listeners below.
     */
    public void postReport(String startDate, String startTime, String endDate, String endTime, ArrayList<String> deviceImeis) throws JSONException {
        String reportsURL = getResources().getString(R.string.rails_api_domain) + "reports";
        JSONObject settings = new JSONObject();
        settings.put("type", "xlsx");
        settings.put("report_type","time");
        settings.put("commit", "download");
        // Joined as "<startDate> <startTime> - <endDate> <endTime>", e.g. start 14:30 and end
        // 09:00 give "... 14:30 - ... 09:00" with the day/month/year text in front of each time.
        settings.put("date_range", startDate+" "+startTime+" - "+endDate+" "+endTime);

        JSONArray imeisJSONArray = new JSONArray(deviceImeis);
        JSONObject imeiJSONObject = new JSONObject();
        // The IMEIs end up nested twice, e.g. two devices give "imei":{"imei":["a","b"]}.
        imeiJSONObject.put("imei", imeisJSONArray);

        settings.put("imei", imeiJSONObject);

        Log.wtf("Json debug", settings.toString());

        // Volley delivers both callbacks on the main thread, which is why they can show toasts
        // directly.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, reportsURL, settings,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) { // response contiene los datos del reporte generado.
                        try {
                            // org.json's getString turns a boolean into text, so both true and
                            // "true" pass this check.
                            if (response.getString("success").equals("true")) {
                                Toast.makeText(getApplicationContext(), "Reporte en proceso", Toast.LENGTH_LONG).show();
                                // The report object must contain url and file_name; if either is
                                // missing, the JSONException is caught below and no download
                                // starts.
                                JSONObject reportValuesJSONObject = response.getJSONObject("report");
                                String downloadUrl = reportValuesJSONObject.getString("url");
                                String fileName = reportValuesJSONObject.getString("file_name");

                                Log.wtf("downloadUrl", downloadUrl);
                                Log.wtf("jsonObject", reportValuesJSONObject.toString());
                                /*Start of async download*/
                                DownloadHistoryReportTask downloadTask = new DownloadHistoryReportTask(TimeActivity.this, fileName);

                                int permissionCheckWrite = ContextCompat.checkSelfPermission(TimeActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                int permissionCheckRead = ContextCompat.checkSelfPermission(TimeActivity.this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE);
                                // Both read and write permissions are needed before the download
                                // starts. When permission is requested instead, the download waits
                                // for the answer.
                                if (permissionCheckRead == PackageManager.PERMISSION_GRANTED &&
                                        permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                                    downloadTask.execute(downloadUrl);
                                } else {
                                    // The returned task is kept until onRequestPermissionsResult
                                    // passes it the grant results.
                                    pendingDownload = downloadTask.awaitPermission(downloadUrl);
                                    ActivityCompat.requestPermissions(
                                            TimeActivity.this,
                                            PERMISSIONS_STORAGE,
                                            REQUEST_EXTERNAL_STORAGE);
                                }
                            }else{
                                // If "errors" is absent, the getString below throws and lands in
                                // the same catch.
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
                        // No networkResponse means no HTTP reply arrived, such as a timeout or no
                        // connection.
                        if(error.networkResponse == null) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        }
                        else {
                            Log.e("Response Error","Respuesta no nula: "+ error.networkResponse.statusCode);
                            // The body is decoded as a string, and the text Utility.trimMessage
                            // returns for the key "error" is compared with a fixed message; on a
                            // match the shared session in MapActivity is logged out and this
                            // screen closes. Other error replies are only logged.
                            if ("Sesión inválida".equals(Utility.trimMessage(new String(error.networkResponse.data), "error"))) {
                                MapActivity.session.logoutUser();
                                finish();
                            }
                        }
                    }
                }){
            // Called by Volley when the request is sent, so the token and device id are read at
            // that moment.
            @Override
            public HashMap<String, String> getHeaders() {
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                // Any exception while reading the token is printed, and whatever headers were
                // already put are still returned.
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "YOUR_APP_ID");
                    params.put("UUID", android_id);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                return params;
            }
        };

        // With zero retries there is a single attempt lasting up to two minutes, so the multiplier
        // has no effect.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(
                2*60*1000, // tiempo de espera inicial en milisegundos
                0, // cantidad de reintentos
                1); // mutiplicador de tiempo
        // Keeps Volley from storing or serving a cached reply for this report request.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);

        // Uses the queue that Utility supplies for this context.
        RequestQueue requestQueue = Utility.getRequestQueue(this);
        requestQueue.add(jsonRequest);
    }

    /**
     * Resets the selection to empty and builds the dialog from devicesMultiSelectList, which must
     * already be filled.
     */
    private void setupMultiSelectDialog(){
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

                        // A fresh list on each submit means devices unchecked in the dialog drop
                        // out of the selection.
                        selectedDevicesList = new ArrayList<>();

                        for (int i = 0; i < selectedIds.size(); i ++){
                            int selectedId = selectedIds.get(i);
                            selectedDevicesList.add(devicesList.get(selectedId));
                        }

                        // E.g. three ids give the label "3 Dispositivos"; one id uses the singular
                        // text.
                        if (selectedDevicesList.isEmpty()) {
                            devicesButton.setText("Seleccionar");
                        } else if (selectedDevicesList.size() == 1) {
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
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the report download that waited for the storage permissions.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && pendingDownload != null) {
            // Cleared after use so the same task is never handed results twice.
            pendingDownload.onPermissionsResult(grantResults);
            pendingDownload = null;
        }
    }
}
