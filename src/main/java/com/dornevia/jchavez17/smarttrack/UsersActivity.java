/*
 * Fetches the registered users from the Rails API once in onCreate and lists each one as a row in
 * a table. getUsersData shows a non-cancelable progress dialog and sends a GET with the same
 * header set the upload form uses. On a response it toasts any "errors" entries, parses the
 * "users" array into UserElement objects and only then inflates one row per user. Transport and
 * server failures both end in a generic toast, with the details printed to standard output.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersActivity extends AppCompatActivity {

    private String Rails_URL;
    /**
     * Static; hidden by both listeners and dismissed in onDestroy.
     */
    public static ProgressDialog prgDialog;
    SessionManager session;
    /**
     * Rebuilt on each response and read only while the rows are built.
     */
    ArrayList<UserElement> usersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_users));

        /* Progress Dialog Config */
        prgDialog = new ProgressDialog(this);
        prgDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
        prgDialog.setCancelable(false);

        session = new SessionManager(getApplicationContext());
        Rails_URL = getResources().getString(R.string.rails_api_domain);

        getUsersData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation finishes the activity; every item is reported as handled.
        if(id == android.R.id.home)
            finish();

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prgDialog.dismiss();
    }

    /*
    * This function sends a GET request to the server in order to retrieve the users registered to the service. If the
    * response contains users, a TableLayout row is added for each of them.
    * UserElement objects are used as containers for the server JSON response data.
    * */

    private void getUsersData(){
        // Shown before the request is queued; each listener hides it.
        prgDialog.show();

        String usersURL = Rails_URL + "users";

        // Same policy as the upload form: a 15 s first timeout and four retries, with Volley
        // doubling the timeout each retry because the multiplier is 1.0.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 4, 1.0f);

        // Performing the request
        JsonObjectRequest request = new JsonObjectRequest (
                Request.Method.GET, usersURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                prgDialog.hide();

                try {

                    usersList = new ArrayList<>();

                    // The errors and users keys are checked independently, so one response can
                    // show error toasts and still list users.
                    if(response.has("errors")){
                        JSONArray keyErrors = response.getJSONArray("errors");

                        for(int i = 0; i < keyErrors.length(); i++){
                            Toast.makeText(getApplicationContext(), keyErrors.getString(i), Toast.LENGTH_LONG).show();
                        }
                    }
                    if(response.has("users")){

                        JSONArray users = response.getJSONArray("users");

                        // An empty array adds no rows and shows no message.
                        if(users.length() > 0){
                            for(int i = 0; i < users.length(); i++){
                                // getInt and getString throw JSONException when a key is missing
                                // or cannot be converted. Rows are built only after the whole
                                // array parses, so if the third of five users lacks "full_name",
                                // no rows appear and the generic toast is shown.
                                JSONObject userJSONObject = users.getJSONObject(i);

                                UserElement userElement = new UserElement();

                                userElement.userId = userJSONObject.getInt("id");
                                userElement.userName = userJSONObject.getString("username");
                                userElement.fullName = userJSONObject.getString("full_name");
                                userElement.roleName = userJSONObject.getString("role_name");
                                userElement.devicesCount = userJSONObject.getInt("devices_count");

                                usersList.add(userElement);
                            }

                            TableLayout tableLayout = (TableLayout)findViewById(R.id.usersTableLayout);

                            for(int i = 0; i < usersList.size(); i++){
                                UserElement userElement = usersList.get(i);

                                TableRow tableRow = (TableRow)getLayoutInflater().inflate(R.layout.user_table_row, null);

                                TextView userFullNameTextView = (TextView)tableRow.findViewById(R.id.userFullNameTextView);
                                userFullNameTextView.setText(userElement.fullName);

                                TextView userNameTextView = (TextView)tableRow.findViewById(R.id.userNameTextView);
                                userNameTextView.setText(userElement.userName);

                                TextView userIdTextView = (TextView)tableRow.findViewById(R.id.userIdTextView);
                                // For example, id 7 shows "ID 7" and a devices_count of 3 shows "3
                                // Equipos".
                                userIdTextView.setText("ID " + userElement.userId);

                                TextView userDevicesTextView = (TextView)tableRow.findViewById(R.id.userDevicesTextView);
                                userDevicesTextView.setText(userElement.devicesCount + " Equipos");

                                tableLayout.addView(tableRow);

                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        prgDialog.hide();

                        // A null networkResponse means no HTTP reply arrived, so there is no body
                        // to read.
                        if(error.networkResponse == null){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                            System.out.println("Error: " + error.getMessage());
                        }else{
                            System.out.println("Respuesta no nula: " + error.networkResponse.statusCode);

                            // The server message is decoded and trimmed but only printed; the user
                            // sees the same generic toast in both branches.
                            String errorMessage = new String(error.networkResponse.data);
                            errorMessage = Utility.trimMessage(errorMessage, "error");
                            // print "error" message from the server

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                            System.out.println("Error: " + errorMessage);
                        }
                    }
                }
        ){

            // Passing headers
            @Override
            public HashMap<String, String> getHeaders() {
                // Getting UUID from AndroidID
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // Same headers as UploadFormActivity.postRequest; if the token lookup throws, only
                // Accept is sent.
                HashMap<String, String> params = new HashMap<>();

                try{
                    params.put("Accept","application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "YOUR_APP_ID");
                    params.put("UUID", android_id);
                }catch(Exception e){
                    e.printStackTrace();
                }

                return params;
            }

        };
        // Caching is off, so each opening of the screen fetches a fresh list.
        request.setShouldCache(false);
        request.setRetryPolicy(retryPolicy);

        Utility.getRequestQueue(this).add(request);
    }

}
