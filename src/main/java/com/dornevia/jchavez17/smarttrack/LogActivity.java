/*
 * Screen for requesting the log report. onCreate builds three table rows: a group spinner filled
 * from a Gson-encoded list in default shared preferences, and start and end date buttons that open
 * a date picker. The accept menu item maps the chosen group name back to its id, normalizes both
 * dates, and builds the report URL. It then runs a download task with the session token, asking
 * first for the storage permissions when they are missing. onRequestPermissionsResult hands the
 * grant results to the task held in pendingDownload.
 */
package com.dornevia.jchavez17.smarttrack;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LogActivity extends AppCompatActivity {

    /**
     * Its first entry is the "Seleccionar" placeholder, so group entries start at position 1.
     */
    Spinner groupSpinner;

    Button spinnerButton1;
    Button spinnerButton2;

    /**
     * Keeps the same order as the spinner entries after the placeholder. The accept handler looks
     * ids up here by name.
     */
    private ArrayList<GroupElement> groupsList;
    SessionManager session;

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Holds the task waiting for a permission answer. It is null otherwise and is cleared once the
     * answer is delivered.
     */
    private DownloadHistoryReportTask pendingDownload;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        // The up arrow is handled in onOptionsItemSelected, which finishes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_log));

        session = new SessionManager(getApplicationContext());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Type groupListType = new TypeToken<List<GroupElement>>(){}.getType();

        TableLayout logTableLayout = (TableLayout) findViewById(R.id.logTableLayout);

        TableRow row0 = (TableRow) getLayoutInflater().inflate(R.layout.dropdown_row, null);
        groupSpinner = (Spinner)  row0.findViewById(R.id.spinner);
        TextView row0Label = (TextView) row0.findViewById(R.id.dialogLabel);
        row0Label.setText("Seleccione el Grupo");

        List<String> spinnerArray1 =  new ArrayList<String>();
        spinnerArray1.add("Seleccionar");

        Gson gson = new Gson();
        // A missing key yields "", which Gson turns into null; the check below replaces that with
        // an empty list.
        String jsonText = pref.getString("groupsListString", "");
        this.groupsList = gson.fromJson(jsonText, groupListType);
        // With no stored groups the spinner holds only the placeholder, so accept always shows the
        // select-group toast.
        if (this.groupsList == null) {
            this.groupsList = new ArrayList<>();
        }

        for (int i=0; i<this.groupsList.size(); i++) {
            spinnerArray1.add(this.groupsList.get(i).groupName);
        }

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(adapter1);
        logTableLayout.addView(row0);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added. Nothing is zero-padded: day 5 with month
        // index 2 shows "5/3/" followed by the year.
        int month =  calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);


        TableRow row1 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton1 = (Button) row1.findViewById(R.id.buttonSpinner);
        spinnerButton1.setText(day + "/" + month + "/" + year);
        TextView row1Label = (TextView) row1.findViewById(R.id.dialogLabel);
        row1Label.setText("Fecha de Inicio");

        // Creamos El Listener OnTouch Para Los Spinner
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Only lifting the finger opens the picker. Returning true for every touch event
                // keeps the button's own press handling from seeing them.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    // Tells the new picker which button it belongs to, right after show().
                    newFragment.spinnerButton = spinnerButton1;
                }
                return true;
            }
        };

        // Creamos El Listener OnKeyListener Para Los Spinner
        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Lets a D-pad center release open the picker. Other keys return false and keep
                // their normal handling.
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    newFragment.spinnerButton = spinnerButton1;
                    return true;
                }
                return false;
            }
        };

        spinnerButton1.setOnTouchListener(Spinner_OnTouch);
        spinnerButton1.setOnKeyListener(Spinner_OnKey);
        logTableLayout.addView(row1);

        TableRow row2 = (TableRow) getLayoutInflater().inflate(R.layout.spinner_button_row, null);
        spinnerButton2 = (Button) row2.findViewById(R.id.buttonSpinner);
        spinnerButton2.setText(day + "/" + month + "/" + year);

        TextView row2Label = (TextView) row2.findViewById(R.id.dialogLabel);
        row2Label.setText("Fecha de Fin");

        // Creamos El Listener OnTouch Para Los Spinner
        View.OnTouchListener Spinner_OnTouch2 = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    // Same as the first pair of listeners, but tied to the end-date button.
                    newFragment.spinnerButton = spinnerButton2;
                }
                return true;
            }
        };

        // Creamos El Listener OnKeyListener Para Los Spinner
        View.OnKeyListener Spinner_OnKey2 = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "date");
                    newFragment.spinnerButton = spinnerButton2;
                    return true;
                }
                return false;
            }
        };

        spinnerButton2.setOnTouchListener(Spinner_OnTouch2);
        spinnerButton2.setOnKeyListener(Spinner_OnKey2);
        logTableLayout.addView(row2);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Up finishes the screen. The id is then checked against the accept button below.
        if(id == android.R.id.home) {
            finish();
        }

        if (id == R.id.acceptButton){

            String selectedGroupName = (String) groupSpinner.getSelectedItem();
            String selectedStartDate = (String) spinnerButton1.getText();
            String selectedEndDate = (String) spinnerButton2.getText();

            int selectedGroupId = 0;
            String selectedStartDateAPIFormat = "";
            String selectedEndDateAPIFormat = "";

            // The placeholder means no group was chosen, so nothing is requested.
            if (!selectedGroupName.equals("Seleccionar")){
                String accessToken = session.getUserAccessToken();
                for (int i=0; i<this.groupsList.size(); i++) {
                    GroupElement group = this.groupsList.get(i);
                    // There is no break, so with duplicate names the last match's id wins. If
                    // nothing matches, the id stays 0.
                    if (group.groupName.equals(selectedGroupName)) {
                       selectedGroupId = group.groupId;
                    }
                }
                try {
                    SimpleDateFormat inputDateFormat1 = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat inputDateFormat2 = new SimpleDateFormat("dd/MM/yyyy");
                    // Both dates are parsed before either is formatted with the same pattern,
                    // which pads "5/3/…" to "05/03/…". If either parse fails, both stay "".
                    Date startDate = inputDateFormat1.parse(selectedStartDate);
                    Date endDate = inputDateFormat2.parse(selectedEndDate);
                    SimpleDateFormat outputDateFormat1 = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat outputDateFormat2 = new SimpleDateFormat("dd/MM/yyyy");
                    selectedStartDateAPIFormat = outputDateFormat1.format(startDate);
                    selectedEndDateAPIFormat = outputDateFormat2.format(endDate);
                }catch(Exception e){
                    System.out.println("Error: "+e);
                }
                final DownloadLogReportTask downloadTask = new DownloadLogReportTask(this, accessToken);

                //Codificar fechas para enviarlas al servidor en el formato correcto
                final String convertedSelectedStartDate = Uri.encode(selectedStartDateAPIFormat);
                final String convertedSelectedEndDate = Uri.encode(selectedEndDateAPIFormat);

                // For example, group 7 gives the domain followed by
                // "reports/bitacora_report?group_id=7&initial=05%2F03%2F…&final=…".
                final String downloadUrl = getResources().getString(R.string.rails_api_domain) + "reports/bitacora_report?" +
                        "group_id="+selectedGroupId+"&initial="+
                        convertedSelectedStartDate + "&final=" + convertedSelectedEndDate;

                int permissionCheckWrite = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                int permissionCheckRead = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                // Both storage permissions must already be granted to download at once.
                if (permissionCheckRead == PackageManager.PERMISSION_GRANTED &&
                permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                    downloadTask.execute(downloadUrl);
                } else {
                    // We don't have permission so prompt the user
                    pendingDownload = downloadTask.awaitPermission(downloadUrl);
                    ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
                }
            }else{
                // Shown when the placeholder is still selected; no request is made.
                Toast.makeText(getApplicationContext(),"Por favor seleccione el grupo",
                        Toast.LENGTH_LONG).show();
            }

        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.individual_report, menu);
        return true;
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
