/*
 * Lets the user pick tracking devices and a start and end date and time, then asks the server for
 * an xlsx route report and downloads it. onCreate loads the device list cached as JSON in shared
 * preferences, fills a table with a device row and four picker rows, and binds each date or time
 * button to a picker fragment that receives that button. The accept menu item reads the button
 * texts back, turns the times from 12-hour into 24-hour form and passes them with the selected
 * devices' IMEIs to postReport. On a successful reply the report URL goes to a
 * DownloadHistoryReportTask, started at once or parked in pendingDownload until
 * onRequestPermissionsResult forwards the storage-permission answer.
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
import android.view.MenuInflater;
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

public class RouteActivity extends AppCompatActivity {

    private TextView spinnerTextView;
    private Button devicesButton;
    private Button spinnerButton1; //start date
    private Button spinnerButton2; //start time
    private Button spinnerButton3; //end date
    private Button spinnerButton4; //end time

    private MultiSelectDialog multiSelectDialog;
    /**
     * One entry per devicesList element, whose id is that element's index; onSelected relies on
     * this to map chosen ids back into devicesList.
     */
    private ArrayList<MultiSelectModel> devicesMultiSelectList ;
    private ArrayList<DeviceElement> devicesList;
    /**
     * Replaced on every dialog submit and first created in setupMultiSelectDialog, so it is
     * non-null once onCreate has finished.
     */
    private ArrayList<DeviceElement> selectedDevicesList;


    Context context;
    SessionManager session;

    private ArrayAdapter<String> adapter1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ruta");

        session = new SessionManager(getApplicationContext());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Type deviceListType = new TypeToken<List<DeviceElement>>() {
        }.getType();
        Gson gson = new Gson();
        // An empty default string makes Gson return null rather than a list, which the check below
        // turns into an empty list so the loops and the dialog still work with no cached devices.
        String json = pref.getString("devicesListString", "");
        devicesList = gson.fromJson(json, deviceListType);
        if (devicesList == null) {
            devicesList = new ArrayList<>();
        }

        final TableLayout item = (TableLayout) findViewById(R.id.routeTableLayout);

        // Every row is inflated from the same layout with the ids dialogLabel and buttonSpinner,
        // so views are looked up on the row itself and not on the activity.
        TableRow child0 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);

        spinnerTextView = (TextView) child0.findViewById(R.id.dialogLabel);
        spinnerTextView.setText("Seleccione el Equipo");

        devicesButton = (Button) child0.findViewById(R.id.buttonSpinner);

        // multiSelectDialog is only built by setupMultiSelectDialog at the end of onCreate, which
        // is finished before any click can arrive.
        devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");
            }
        });

        devicesMultiSelectList = new ArrayList<>();

        // The loop index is used as the model id, keeping ids equal to positions in devicesList.
        for (int i=0; i<devicesList.size();i++){
            DeviceElement device = devicesList.get(i);
            devicesMultiSelectList.add(new MultiSelectModel(i,device.getName()));
        }

        item.addView(child0);

        // Returns true for every event, so the button's own press and click handling never sees
        // touches; the picker opens only on ACTION_UP, once per completed tap.
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    // show() only commits a fragment transaction that runs later, so the
                    // spinnerButton assignment after it still happens before the fragment builds
                    // its dialog.
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;
                }
                return true;
            }
        };

        // Only a DPAD_CENTER release opens the picker and is consumed; other keys return false so
        // default focus navigation keeps working.
        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton1;
                    return true;
                }
                return false;
            }
        };

        TableRow child2 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, hence the +1; day and month are not zero-padded, and
        // this d/M/yyyy text is later sent unchanged in date_range.
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);


        spinnerButton1 = (Button) child2.findViewById(R.id.buttonSpinner);
        spinnerButton1.setText(day + "/" + month + "/" + year);


        TextView row2Label = (TextView) child2.findViewById(R.id.dialogLabel);
        row2Label.setText("Fecha de Inicio");

        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);

        item.addView(child2);

        TableRow child3 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton2 = (Button) child3.findViewById(R.id.buttonSpinner);


        // With Locale.ENGLISH the AM/PM marker stays in English on any device, and
        // onOptionsItemSelected parses the text back with this same pattern, so the two must
        // match.
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String currentDateTimeString = df.format(c.getTime());
        spinnerButton2.setText(currentDateTimeString);

        TextView row3Label = (TextView) child3.findViewById(R.id.dialogLabel);
        row3Label.setText("Hora de Inicio");

        // Same scheme as the date listeners but opens a TimePickerFragment bound to
        // spinnerButton2; the tag "date" is reused for time pickers as well.
        View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton2;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton2;
                    return true;
                }
                return false;
            }
        };

        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);
        item.addView(child3);

        TableRow child4 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton3 = (Button) child4.findViewById(R.id.buttonSpinner);
        spinnerButton3.setText(day + "/" + month + "/" + year);

        TextView row4Label = (TextView) child4.findViewById(R.id.dialogLabel);
        row4Label.setText("Fecha de Fin");

        View.OnTouchListener Spinner_OnTouch3 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey3 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((DatePickerFragment) newFragment).spinnerButton = spinnerButton3;
                    return true;
                }
                return false;
            }
        };

        spinnerButton3.setOnTouchListener(Spinner_OnTouch3);
        spinnerButton3.setOnKeyListener(Spinner_OnKey3);
        item.addView(child4);

        TableRow child5 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton4 = (Button) child5.findViewById(R.id.buttonSpinner);

        // The end time starts equal to the start time because both come from the same Calendar
        // instant.
        spinnerButton4.setText(currentDateTimeString);

        TextView row5Label = (TextView) child5.findViewById(R.id.dialogLabel);
        row5Label.setText("Hora de Fin");

        View.OnTouchListener Spinner_OnTouch4 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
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
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DialogFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    ((TimePickerFragment) newFragment).spinnerButton = spinnerButton4;
                    return true;
                }
                return false;
            }
        };

        spinnerButton4.setOnTouchListener(Spinner_OnTouch4);
        spinnerButton4.setOnKeyListener(Spinner_OnKey4);
        item.addView(child5);

        // Must run after devicesMultiSelectList is filled, since the dialog takes that list as its
        // options.
        setupMultiSelectDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // finish() does not return here; the id cannot also match acceptButton, so the block below
        // is skipped.
        if (id==android.R.id.home) {
            finish();
        }
        if (id == R.id.acceptButton) {
            // The button texts are the only record of the chosen dates and times.
            String selectedStartDate = spinnerButton1.getText().toString();
            String selectedStartTime = spinnerButton2.getText().toString();
            String selectedEndDate = spinnerButton3.getText().toString();
            String selectedEndTime = spinnerButton4.getText().toString();

            //HH converts hour in 24 hours format (0-23)

            SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);


            try {
                // Both times are parsed before either is reassigned, so on a ParseException both
                // keep their 12-hour text and are sent that way; otherwise "02:30 PM" parses and
                // is reformatted as "14:30".
                Date startTime = df.parse(selectedStartTime);
                Date endTime = df.parse(selectedEndTime);
                Log.wtf("Parsed time", startTime + " " + endTime);
                // No locale is given, so this formatter uses the device default; "HH:mm" yields
                // digits only.
                SimpleDateFormat dfh = new SimpleDateFormat("HH:mm");
                selectedStartTime = dfh.format(startTime);
                selectedEndTime = dfh.format(endTime);
                Log.wtf("formatted time", selectedStartTime + " " + selectedEndTime);

            } catch (ParseException e) {
                e.printStackTrace();
            }


            // With no device selected nothing is sent and no message is shown.
            if (!selectedDevicesList.isEmpty()) {
                ArrayList<String> selectedImeis = new ArrayList<>();

                for (int i = 0; i < selectedDevicesList.size(); i++) {
                    DeviceElement deviceElement = selectedDevicesList.get(i);
                    selectedImeis.add(deviceElement.getImei());
                }

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();

                try {
                    // A JSONException can only come from building the request body; network
                    // failures arrive in the error listener instead.
                    postReport(selectedStartDate, selectedStartTime, selectedEndDate, selectedEndTime, selectedImeis);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Return true to consume menu item clicks
        return true;
    }

    /**
     * Returning true makes the inflated menu visible; its items are handled in
     * onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.individual_report, menu);

        return true;
    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's storage
     * request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Holds the task that waits for the permission answer; a second successful report before that
     * answer overwrites it.
     */
    private DownloadHistoryReportTask pendingDownload;



    public void postReport(String startDate, String startTime, String endDate, String endTime, ArrayList<String>  deviceImeis) throws JSONException {
        // The endpoint is the domain string resource with "reports" appended.
        String reportsURL = getResources().getString(R.string.rails_api_domain) + "reports";

        JSONObject settings = new JSONObject();

        settings.put("type","xlsx");
        settings.put("report_type","route");
        settings.put("commit","download");
        // Joins the four texts as "<start date> <start time> - <end date> <end time>", for example
        // dates in d/M/yyyy with "08:00" and "17:30".
        settings.put("date_range",startDate + " " + startTime + " - " + endDate + " " + endTime);

        // The IMEI array is nested one level down, giving a body of the form
        // {"imei":{"imei":[...]}}.
        JSONArray imeisJSONArray = new JSONArray(deviceImeis);
        JSONObject imeiJSONObject = new JSONObject();
        imeiJSONObject.put("imei",imeisJSONArray);
        settings.put("imei",imeiJSONObject);
        Log.wtf("Json debug",settings.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, reportsURL, settings, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // getString turns a JSON boolean true into "true", so either a boolean or a
                    // string value passes; a missing key throws a JSONException that is only
                    // printed, with no toast.
                    if (response.getString("success").equals("true")) {
                        Toast.makeText(getApplicationContext(), "Reporte en proceso", Toast.LENGTH_LONG).show();

                        // If report, url or file_name is missing the exception is thrown after the
                        // "Reporte en proceso" toast has already been shown.
                        JSONObject reportValuesJSONObject = response.getJSONObject("report");

                        String downloadUrl = reportValuesJSONObject.getString("url");
                        String fileName = reportValuesJSONObject.getString("file_name");

                        Log.wtf("downloadUrl",downloadUrl);
                        Log.wtf("jsonObject",reportValuesJSONObject.toString());

                        // The task is created with the file name before the permission check and
                        // is then either executed or handed over through awaitPermission.
                        DownloadHistoryReportTask downloadTask = new DownloadHistoryReportTask(RouteActivity.this,fileName);

                        int permissionCheckWrite = ContextCompat.checkSelfPermission(RouteActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permissionCheckRead = ContextCompat.checkSelfPermission(RouteActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

                        // When storage permission is missing, it is requested and the download
                        // waits for the user's answer.
                        if (permissionCheckRead != PackageManager.PERMISSION_GRANTED || permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
                            // We don't have permission so prompt the user
                            pendingDownload = downloadTask.awaitPermission(downloadUrl);
                            ActivityCompat.requestPermissions(
                                    RouteActivity.this,
                                    PERMISSIONS_STORAGE,
                                    REQUEST_EXTERNAL_STORAGE
                            );
                        }else{
                            // Both storage permissions are already granted, so the download starts
                            // right away.
                            downloadTask.execute(downloadUrl);
                        }

                    } else {
                        // getString("errors") below throws when the reply has no errors key; the
                        // catch block absorbs it after this toast is shown.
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
                // A null networkResponse means no HTTP reply came back, such as a timeout or no
                // connection, and only the generic error toast is shown.
                if (error.networkResponse == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                    error.printStackTrace();

                } else {
                    Log.e("Response Error", "Respuesta no nula: " + error.networkResponse.statusCode);

                    // The body is decoded with the platform default charset and its "error" field
                    // is extracted; only the exact text "Sesión inválida" logs the user out
                    // through MapActivity's static session and closes this screen, any other
                    // status is just logged.
                    if ("Sesión inválida".equals(Utility.trimMessage(new String(error.networkResponse.data), "error"))) {
                        MapActivity.session.logoutUser();
                        finish();
                    }
                }
            }
        }){

            @Override
            public HashMap<String, String> getHeaders() {
                // Headers are rebuilt for each request, so the access token is read from
                // SessionManager at send time.
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                // Any exception is caught and the map is returned with whatever headers were added
                // before it.
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "dumaxst");
                    params.put("UUID",android_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        // One attempt with a 120000 ms (120 s) timeout and zero retries, so the POST is sent only
        // once; the 1.0 backoff multiplier has no effect without retries.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(120000, 0, 1.0f);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        // The request goes to the queue obtained from Utility for this context, with response
        // caching turned off above.
        Utility.getRequestQueue(this).add(jsonRequest);
    }

    private void setupMultiSelectDialog() {
        // Created here so the isEmpty check in onOptionsItemSelected never meets null, even before
        // any submit.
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

                        // A new list replaces the previous selection entirely; with ids [0, 2] it
                        // holds the first and third elements of devicesList.
                        selectedDevicesList = new ArrayList<>();
                        for (int i = 0; i < selectedIds.size(); i++) {
                            int selectedId = selectedIds.get(i);
                            selectedDevicesList.add(devicesList.get(selectedId));
                        }

                        // The label shows the count: 0 gives "Seleccionar", 1 gives "1
                        // Dispositivo", 3 gives "3 Dispositivos".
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
            pendingDownload.onPermissionsResult(grantResults);
            // Cleared so that a later permission result cannot hand the same task its answer
            // twice.
            pendingDownload = null;
        }
    }
}
