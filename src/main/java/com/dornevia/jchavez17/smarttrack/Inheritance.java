/*
 * Base activity for the app's screens. onCreate builds a shared progress dialog, replaces the
 * static session and checks login, reads the two API domains from resources, and then checks
 * Google Play services. Subclasses that call initNavigationToolBar get a toolbar, a drawer, and a
 * header showing the session's unit count and full name. Drawer choices start the chosen screen
 * and finish this one, or log out. Every HTTP call goes through genericRequest, which adds session
 * headers, a fixed retry policy and one shared error handler that hides the dialog and logs the
 * user out on a 403.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dornevia.jchavez17.smarttrack.Notifications.NotificationsActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Inheritance extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set by initToolbar and null until then, so onOptionsItemSelected needs initToolbar to have
     * run before any menu item other than sync is handled.
     */
    protected ActionBarDrawerToggle toggle;
    protected ProgressDialog prgDialog;
    protected String railsURL;
    protected String goURL;
    protected Context context;
    protected DrawerLayout drawer;
    /**
     * Static, so every subclass instance shares it. Each onCreate replaces it with a manager bound
     * to the newest activity, and request headers read it at send time.
     */
    protected static SessionManager session;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because checkPlayServices runs last and its store-page toast uses this
        // context.
        this.context = getApplicationContext();
        this.initProgessDialogInstance();
        this.initSession();
        this.initApiUrls();
        this.checkPlayServices();
    }

    /**
     * The key onCreateOptionsMenu compares with "tool_map" and "map" to choose which menu to
     * inflate.
     */
    abstract String activityName();

    protected void initSession(){
        Inheritance.session = new SessionManager(this);
        // Runs on every creation of any screen built on this base, not only at app start.
        Inheritance.session.checkLogin();
    }

    private void initApiUrls(){
        this.railsURL = getResources().getString(R.string.rails_api_domain);
        this.goURL = getResources().getString(R.string.go_api_domain);
    }

    private void initProgessDialogInstance(){
        prgDialog = new ProgressDialog(this);
        prgDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
        // Not cancelable, so the user cannot dismiss it with back while a request runs. The shared
        // error handler hides it on failure.
        prgDialog.setCancelable(false);
    }

    protected void initNavigationToolBar(){
        this.initToolbar();
        this.initNavigationView();
        // The title and up arrow are turned off so the drawer toggle is the only navigation
        // control on the toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().show();
    }

    protected void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Kept in a field because onNavigationItemSelected closes it. It stays null until this
        // method runs.
        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        setSupportActionBar(toolbar);
        drawer.setDrawerListener(toggle);
        // Draws the toggle icon to match the drawer's current open or closed state.
        toggle.syncState();
    }

    protected void initNavigationView(){
        // initializing declare view
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Uses the first header view. That header must contain textView2, textView and
        // notificationsButton, or a lookup returns null and the following setText or listener call
        // throws.
        View header= navigationView.getHeaderView(0);
        TextView unitsCounterTextView = header.findViewById(R.id.textView2);
        TextView nameTextView = header.findViewById(R.id.textView);

        navigationView.setNavigationItemSelectedListener(this);
        // setting elements

        unitsCounterTextView.setText(this.session.getDevicesCount() + " " + getResources().getString(R.string.units));
        nameTextView.setText(this.session.getFullName());

        ImageButton notificationsButton;
        notificationsButton = header.findViewById(R.id.notificationsButton);
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Starts notifications from the clicked view's context without finishing this
                // screen, unlike the drawer choices below.
                Intent myIntent = new Intent(view.getContext(), NotificationsActivity.class);
                view.getContext().startActivity(myIntent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Looks the drawer up by id instead of using the field, so back handling does not depend
        // on initToolbar having run.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Any other name inflates no menu but still returns true.
        if (this.activityName().equals("tool_map")){
            getMenuInflater().inflate(R.menu.tool_map, menu);
        } else if (this.activityName().equals("map")) {
            getMenuInflater().inflate(R.menu.map, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            // After opening the units screen, sync falls through and returns the result of super.
            this.unitsButtonWasPressed();
        }
        else if (toggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void unitsButtonWasPressed() {
        Intent intent = new Intent(this.context, UnitsActivity.class);
        // The result of the units screen comes back to this activity under request code 1.
        startActivityForResult(intent, 1);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent = null;
        switch (id) {
            case R.id.nav_map:
                intent = new Intent(this, MapActivity.class);
                break;
            case R.id.nav_show:
                intent = new Intent(this, ShowActivity.class);
                break;
            case R.id.nav_tools:
                intent = new Intent(this, ToolsActivity.class);
                break;
            case R.id.nav_reports:
                intent = new Intent(this, ReportsActivity.class);
                break;
            case R.id.nav_account:
                intent = new Intent(this, AccountActivity.class);
                break;
            case R.id.nav_close_session:
                // Logout leaves intent null, so the only other step is closing the drawer.
                session.performLogoutRequest();
                break;
        }

        if (intent != null){
            // Choosing the screen already shown does nothing, because the target class name equals
            // this class name. Otherwise the new screen starts and this one finishes, so back does
            // not return to it.
            if (!intent.getComponent().getClassName().equals(this.getClass().getName())){
                startActivity(intent);
                finish();
            }
        }

        // Uses the field set by initToolbar, so subclasses that never call it would fail here.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /* * * * * * * PETICIONES HTTP * * * * * * */

    private RetryPolicy getRetryPolicy(){
        int initialTimeoutMS = 15000;
        int maxNumberRetries = 4;
        // Volley's default policy grows the timeout by the current timeout times this multiplier
        // on each retry. With 1.0 the timeout doubles, so the first try and four retries wait 15,
        // 30, 60, 120 and 240 seconds.
        float backOffMultiplier = 1.0f;

        return new DefaultRetryPolicy(
                initialTimeoutMS, maxNumberRetries, backOffMultiplier
        );
    }

    private void genericRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, boolean showProgress){
        // The dialog is shown before the request is queued, so it is already visible if a fast
        // error hides it.
        if (showProgress) {
            prgDialog.show();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                method, url, jsonRequest, listener, getErrorsHandler()
        ){
            @Override
            public HashMap<String, String> getHeaders(){
                // The device's ANDROID_ID is read each time the headers are built, not once per
                // activity.
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                HashMap<String,String> params = new HashMap<>();
                try {
                    params.put("Accept" , "application/json");
                    // The token comes from the static session when the request is sent, so a newer
                    // activity's session is used.
                    params.put("X-Api-Key", Inheritance.session.getUserAccessToken());
                    params.put("App","dumaxst");
                    params.put("UUID",android_id);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                return params;
            }
        };

        // Caching is off, so every call reaches the server.
        request.setShouldCache(false);
        request.setRetryPolicy(getRetryPolicy());

        Utility.getRequestQueue(this).add(request);
    }

    public void postRequest(String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> jsonResponse, boolean showProgress){
        this.genericRequest(Request.Method.POST, url, jsonRequest, jsonResponse, showProgress);
    }

    public void getRequest(String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> jsonResponse, boolean showProgress){
        this.genericRequest(Request.Method.GET, url, jsonRequest, jsonResponse, showProgress);
    }

    protected void patchRequest(String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> jsonResponse, boolean showProgress){
        this.genericRequest(Request.Method.PATCH, url, jsonRequest, jsonResponse, showProgress);
    }

    private Response.ErrorListener getErrorsHandler(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is hidden on every error, whether or not this request showed it.
                prgDialog.hide();
                // No networkResponse means no HTTP reply arrived (for example, a timeout after all
                // retries or no connection), so the user gets the generic error toast.
                if (error.networkResponse == null) {
                    Toast.makeText(Inheritance.this.context, getResources().getString(R.string.error_generic) ,
                            Toast.LENGTH_LONG).show();
                    Log.wtf("Marker Error Message", error.getMessage());
                } else {
                    String errorMessage;
                    // A 403 logs the user out, then still falls through to log the status and body
                    // below.
                    if (error.networkResponse.statusCode == 403){
                        Log.e("Error sesion expirada", error.networkResponse.toString());
                        Inheritance.session.logoutUser();
                    }
                    Log.e("NetworkResponse", String.valueOf(error.networkResponse.statusCode));
                    // The body is decoded with the platform default charset and passed with the
                    // key "error" to Utility.trimMessage.
                    errorMessage = Utility.trimMessage(new String(error.networkResponse.data),"error");
                    Log.wtf("Error en la peticion", errorMessage);
                }
            }
        };
    }

    public void printErrors(JSONObject response) throws JSONException {
        // A response without "errors" shows nothing. Each entry gets its own long toast, so three
        // errors produce three toasts shown one after another.
        if (response.has("errors")){
            JSONArray errors = response.getJSONArray("errors");
            for (int i=0; i< errors.length(); i++){
                Toast.makeText(this.getApplicationContext(),errors.getString(i), Toast.LENGTH_LONG).show();
            }
        }
    }

    /* * * * * * * GOOGLE PLAY SERVICES * * * * * * */

    private boolean checkPlayServices(){
        boolean result = true;
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        // Any code other than SUCCESS makes the result false.
        if (resultCode != ConnectionResult.SUCCESS) {
            result = false;

            if (googleAPI.isUserResolvableError(resultCode)) {
                Dialog dialog = googleAPI.getErrorDialog(
                        this, resultCode, 9000
                );
                dialog.setCancelable(false);
                dialog.show();
                // The store page opens right after the dialog is shown, on top of it.
                startActivity(getGooglePlayIntent());
            } else {
                Log.i("TAG", "This device is not supported.");
                // When the user cannot resolve the error, this activity finishes.
                finish();
            }
        }
        return result;
    }

    private Intent getGooglePlayIntent(){
        String message = getResources().getString(R.string.google_maps_app_required_message);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // Store listing for the maps app, opened by the ACTION_VIEW intent below.
        String playServicesUrl = "https://play.google.com/store/apps/details?id=com.google.android.apps.maps";
        return new Intent(Intent.ACTION_VIEW, Uri.parse(playServicesUrl));
    }
}
