/*
 * Lets the user pick one saved device and a start and end date and time, then asks the server for
 * that device's connection history in that window. onCreate rebuilds the device list from JSON in
 * the default shared preferences and adds five rows to the table: the device spinner, then start
 * date, start time, end date and end time buttons. Each button opens a date or time picker
 * fragment, and the text the picker leaves on the button is the only place the chosen value is
 * kept. The accept menu item reads those texts back, finds the device id by name, encodes the
 * window and calls getHistoryReportData. That method sends an authenticated Volley GET and turns
 * the "device_connections" array of the reply into ConnectionElement objects.
 */
package com.dornevia.jchavez17.smarttrack;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryToolActivity extends AppCompatActivity {
    //ProgressBar
    ProgressDialog prgDialog;
    //layout elements
    Button spinnerButton1;
    Button spinnerButton2;
    Button spinnerButton3;
    Button spinnerButton4;
    /**
     * Its item 0 is the "Seleccionar" placeholder, so position i of the spinner matches
     * devicesList.get(i-1).
     */
    Spinner deviceSpinner;
    //SessionManager
    SessionManager session;
    /**
     * Filled once in onCreate and read again by the accept handler to map the chosen name back to
     * an id. It is never null after onCreate.
     */
    private ArrayList<DeviceElement> devicesList;

    //Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Storage permission names, kept with request code 1 above.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The rows are added to historyTableLayout in the order they are built, so the screen
        // order is device, start date, start time, end date, end time.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_tool);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_history));
        session = new SessionManager(getApplicationContext());
        prgDialog = new ProgressDialog(this);
        // Se muestra el dialog cuando inicia a obtener los datos
        prgDialog.setMessage(getResources().getString(R.string.loading));
        prgDialog.setCancelable(false);

        TableLayout historyTableLayout = (TableLayout) findViewById(R.id.historyTableLayout);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Type deviceListType = new TypeToken<List<DeviceElement>>() {}.getType();
        Gson gson=new Gson();
        // With no saved list the key yields "", Gson returns null for that, and the check below
        // replaces it with an empty list. The spinner then holds only the placeholder.
        String json=pref.getString("devicesListString","");
        devicesList = gson.fromJson(json, deviceListType);
        if (devicesList == null) {
            devicesList = new ArrayList<>();
        }
        // Inflated with a null parent and attached to the table later by addView, so the table
        // owns the row.
        final TableRow dropdownRow = (TableRow) getLayoutInflater().inflate(R.layout.dropdown_row, null);
        deviceSpinner = (Spinner) dropdownRow.findViewById(R.id.spinner);
        final TextView spinnerTextView = (TextView) dropdownRow.findViewById(R.id.dialogLabel);
        spinnerTextView.setText("Seleccione el Equipo");

        List<String> spinnerArray1 =  new ArrayList<String>();
        // The placeholder goes in first so the spinner opens on it. The accept handler treats this
        // exact text as "no device chosen".
        spinnerArray1.add("Seleccionar");
        for (int i=0;i<devicesList.size();i++) {
            spinnerArray1.add(devicesList.get(i).getName());
        }

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray1);

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so month index 2 becomes 3 on the button. The text is not
        // zero-padded, for example "5/3/" followed by the year.
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceSpinner.setAdapter(adapter1);
        historyTableLayout.addView(dropdownRow);

        final TableRow dateRow1 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton1 = (Button) dateRow1.findViewById(R.id.buttonSpinner);
        spinnerButton1.setText(day+"/"+month+"/"+year);
        final TextView row1Label = (TextView) dateRow1.findViewById(R.id.dialogLabel);
        row1Label.setText("Fecha de Inicio");
        
        // Returns true for every touch event, so the button consumes all touches itself and never
        // gets the usual click handling. The picker opens only on finger lift.
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    // The target button is set just after show(). show() only queues a fragment
                    // transaction, so the field is filled before the picker's dialog is built.
                    newFragment.spinnerButton = spinnerButton1;
                }
                return true;
            }
        };
        
        // Covers D-pad and keyboard use. Only a D-pad center release opens the picker; other keys
        // return false and keep their default behaviour.
        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean eventConsumed = false;
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton1;
                    eventConsumed = true;// event has been consumed
                }
                return eventConsumed;
            }
        };
        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);
        historyTableLayout.addView(dateRow1);

        final TableRow timeRow2 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton2 = (Button) timeRow2.findViewById(R.id.buttonSpinner);
        // 12-hour clock with an AM/PM marker, so 14:05 shows as "02:05 PM". The one formatted
        // string is the default for both the start and end time buttons.
        SimpleDateFormat df = new SimpleDateFormat("hh:mm aa");
        String formattedDate = df.format(c.getTime());
        spinnerButton2.setText(formattedDate);
        final TextView row2Label = (TextView) timeRow2.findViewById(R.id.dialogLabel);
        row2Label.setText("Hora de Inicio");

        View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    // The time pickers reuse the fragment tag "date". The tag only names the
                    // fragment in the manager.
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton2;
                }
                return true;
            }
        };

        View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean eventConsumed = false;
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton2;
                    eventConsumed = true;// event has been consumed
                }
                return eventConsumed;
            }
        };
        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);
        historyTableLayout.addView(timeRow2);

        final TableRow dateRow3 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton3 = (Button) dateRow3.findViewById(R.id.buttonSpinner);
        // End date starts equal to the start date, so an untouched form asks for a zero-length
        // window.
        spinnerButton3.setText(day+"/"+month+"/"+year);
        final TextView row3Label = (TextView) dateRow3.findViewById(R.id.dialogLabel);
        row3Label.setText("Fecha de Fin");

        View.OnTouchListener Spinner_OnTouch3 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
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
                boolean eventConsumed = false;
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton3;
                    eventConsumed = true;// event has been consumed
                }
                return eventConsumed;
            }
        };
        spinnerButton3.setOnTouchListener(Spinner_OnTouch3);
        spinnerButton3.setOnKeyListener(Spinner_OnKey3);
        historyTableLayout.addView(dateRow3);

        final TableRow timeRow4 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton4 = (Button) timeRow4.findViewById(R.id.buttonSpinner);
        spinnerButton4.setText(formattedDate);
        final TextView row4Label = (TextView) timeRow4.findViewById(R.id.dialogLabel);
        row4Label.setText("Hora de Fin");

        View.OnTouchListener Spinner_OnTouch4 = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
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
                boolean eventConsumed = false;
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.show(getSupportFragmentManager(),"date");
                    newFragment.spinnerButton = spinnerButton4;
                    eventConsumed = true;// event has been consumed
                }
                return eventConsumed;
            }
        };
        spinnerButton4.setOnTouchListener(Spinner_OnTouch4);
        spinnerButton4.setOnKeyListener(Spinner_OnKey4);
        historyTableLayout.addView(timeRow4);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.individual_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == android.R.id.home) {
            // There is no return here, so the id is also compared with acceptButton below before
            // the method returns true.
            finish();
        }
        if (id == R.id.acceptButton) {
            //request history data from ISSAT API

            String selectedDeviceName = (String) deviceSpinner.getSelectedItem();
            // These button texts are the only record of what the pickers chose. They are read here
            // in the same date, time, date, time order as the rows.
            String selectedStartDate = (String) spinnerButton1.getText();
            String selectedStartTime = (String) spinnerButton2.getText();
            String selectedEndDate = (String) spinnerButton3.getText();
            String selectedEndTime = (String) spinnerButton4.getText();
            String selectedDeviceId;
            String selectedStartDateMySqlFormat = "";
            String selectedEndDateMySqlFormat = "";
            String initialStringEncoded; //date_time-encoded
            String finalStringEncoded;

            // Ends with a toast and no request when the placeholder is still chosen.
            if (!selectedDeviceName.equals("Seleccionar")) {
                selectedDeviceId = "";
                // Matches on display name. If two devices share a name the later one wins, and
                // with no match the id stays "".
                for (int i=0;i<devicesList.size();i++) {
                    DeviceElement deviceElement = devicesList.get(i);
                    if (deviceElement.getName().equals(selectedDeviceName)) {
                        selectedDeviceId = deviceElement.getId();
                    }

                }
                // Parses and re-formats with the same pattern to zero-pad the fields, so "5/3/"
                // plus a year comes back as "05/03/" plus that year.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    Date date1 = sdf.parse(selectedStartDate);
                    Date date2 = sdf.parse(selectedEndDate);
                    SimpleDateFormat desiredFormat = new SimpleDateFormat(
                            "dd/MM/yyyy");
                    selectedStartDateMySqlFormat = desiredFormat.format(date1);
                    selectedEndDateMySqlFormat = desiredFormat.format(date2);
                }
                catch (Exception e) {
                    // If either parse fails, both MySqlFormat strings can stay "". The request is
                    // still sent, with empty date parts.
                    System.out.println("Error: "+e);
                }
                // Uri.encode escapes the slashes, colon and space, so "05/03/…" starts
                // "05%2F03%2F" and "02:05 PM" becomes "02%3A05%20PM".
                String selectedStartDateEncoded = Uri.encode(selectedStartDateMySqlFormat);
                String selectedStartTimeEncoded = Uri.encode(selectedStartTime);
                String selectedEndDateEncoded = Uri.encode(selectedEndDateMySqlFormat);
                String selectedEndTimeEncoded = Uri.encode(selectedEndTime);
                // Date and time are joined by a literal "+". It is added after encoding, so it is
                // not escaped.
                initialStringEncoded = selectedStartDateEncoded+"+"+selectedStartTimeEncoded; //date_time-encoded
                finalStringEncoded = selectedEndDateEncoded+"+"+selectedEndTimeEncoded;

                // The ""+ prefix turns the id into a string even if the lookup never assigned a
                // real one.
                getHistoryReportData(""+selectedDeviceId,initialStringEncoded,finalStringEncoded);
            }
            else {
                Toast.makeText(getApplicationContext(), "Por favor seleccione dispositivo", Toast.LENGTH_LONG).show();
            }
        }

        // Returns true for every item, including ones that match neither branch, so no menu event
        // is passed to the superclass.
        return true;
    }

    /**
     * Expects the device id and the start and end values already URL-encoded, because they are
     * pasted into the query string unchanged. It shows the progress dialog, queues the request and
     * returns at once; the listeners below run later on the main thread.
     */
    private void getHistoryReportData(final String deviceIdString, String initialString, String finalString) {

        // group_id is sent with an empty value. Only device_id, initial and final carry the
        // selection.
        String downloadUrl = getResources().getString(R.string.rails_api_domain) + "reports/draw_route?group_id="+"&device_id="+deviceIdString+"&initial="+initialString+"&final="+finalString;
        int socketTimeout = 15000;//15 seconds
        // Volley's DefaultRetryPolicy grows the timeout by timeout×multiplier on each retry, so a
        // multiplier of 1 doubles it. That gives up to 5 tries with timeouts of 15, 30, 60, 120
        // and 240 seconds before the error listener runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,4,1);

        // The dialog is not cancelable, so the screen stays blocked until one of the two listeners
        // hides it.
        prgDialog.show();
        // A new list for each request, filled only inside onResponse. Earlier results are not
        // kept.
        final ArrayList<ConnectionElement> historyConnectionElementsList = new ArrayList<>();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                downloadUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hide Progress Dialog
                        prgDialog.hide();
                        System.out.println("RESPONSE: "+response);
                        try {
                            JSONObject connectionsJsonObject;
                            // A reply without a "device_connections" array, or an entry
                            // ConnectionElement cannot build from, lands in the catch below.
                            // Elements added before the failure are dropped with the list.
                            JSONArray connectionsArray = response.getJSONArray("device_connections");
                            for (int i=0;i<connectionsArray.length();i++) {
                                connectionsJsonObject = connectionsArray.getJSONObject(i);
                                historyConnectionElementsList.add(new ConnectionElement(connectionsJsonObject));
                            }

                            // Reached only once every entry has been converted.
                            showMarkersInMapActivity(historyConnectionElementsList);

                        }  catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Ha ocurrido un error.", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                } ,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Hide Progress Dialog
                        prgDialog.hide();
                        // A null networkResponse means no HTTP reply arrived at all, for example a
                        // timeout after the last retry, so there is no body to show.
                        if(error.networkResponse == null){
                            Toast.makeText(getApplicationContext(), "Ha ocurrido un error.", Toast.LENGTH_LONG).show();
                            System.out.println("Error: "+error.getMessage());
                        } else {
                            System.out.println("Respuesta no nula: "+error.networkResponse.statusCode);
                            // The raw reply bytes are decoded with the platform default charset
                            // before the "error" message is taken from them.
                            String errorMessage = Utility.trimMessage(new String(error.networkResponse.data),"error");
                            Toast.makeText(getApplicationContext(), "Error: "+errorMessage, Toast.LENGTH_LONG).show();
                            System.out.println("Error: "+errorMessage);
                            try {
                                // Only this exact server message ends the session. It logs out
                                // through MapActivity's static session and closes this screen.
                                if (errorMessage.equals("Sesión inválida")) {
                                    //Si ejecutar me deja hago un logout
                                    MapActivity.session.logoutUser();
                                    finish();
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public HashMap<String, String> getHeaders() {
                    // Volley calls this when it builds the request, so the token and device id are
                    // read at send time. ANDROID_ID goes out as the UUID header.
                    String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    HashMap<String, String> headers = new HashMap<String, String>();
                    try {
                        headers.put("Accept", "application/json");
                        // A failure while filling the map is only logged, and any headers already
                        // put are still returned.
                        headers.put("X-Api-Key", session.getUserAccessToken());
                        headers.put("App", "dumaxst");
                        headers.put("UUID", android_id);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return headers;
                }
        };

        // Keeps the reply out of Volley's cache, so each accept fetches fresh data instead of
        // reusing an earlier answer for the same URL.
        jsObjRequest.setShouldCache(false);
        //Add it to volley queue so that this actual request is sent
        jsObjRequest.setRetryPolicy(policy);
        // The queue comes from Utility rather than being created here. Adding the request is what
        // makes Volley send it.
        RequestQueue queue = Utility.getRequestQueue(HistoryToolActivity.this);
        queue.add(jsObjRequest);
    }

    private void showMarkersInMapActivity (ArrayList<ConnectionElement> historyConnectionElementsList) {
        // Prints the list to standard output and does nothing else with it.
        System.out.println("items: "+historyConnectionElementsList);
    }
}
