/*
 * Loads one notification's detail rows from the API and shows them in a list, and offers a report
 * download when the server sends a link. The notification id and file name come from the arguments
 * set by newInstance and read in onCreate. onCreateView builds the list and starts
 * getNotificationData. Its Volley callback converts each row's value by its declared type,
 * refreshes the adapter and, if there is a link, calls setDownloadButton to show the hidden menu
 * item. Pressing that item runs downloadReport, which either starts the download or parks it in
 * pendingDownload until onRequestPermissionsResult hands it the user's answer.
 */
package com.dornevia.jchavez17.smarttrack.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dornevia.jchavez17.smarttrack.Adapters.NotificationDetailRecyclerAdapter;
import com.dornevia.jchavez17.smarttrack.DownloadHistoryReportTask;
import com.dornevia.jchavez17.smarttrack.Notifications.DataRow;
import com.dornevia.jchavez17.smarttrack.R;
import com.dornevia.jchavez17.smarttrack.SessionManager;
import com.dornevia.jchavez17.smarttrack.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetailFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate, so the id and file name
     * survive the fragment being recreated.
     */
    private static final String ARG_PARAM1 = "notificationId";
    private static final String ARG_PARAM2 = "fileName";

    private String notificationId;
    /**
     * Rows parsed from the response; the same list is handed to the adapter built in onCreateView
     * and to the one built after the response.
     */
    private ArrayList<DataRow> dataRows;
    private SessionManager session;
    private RecyclerView notificationDetailRecyclerView;
    private NotificationDetailRecyclerAdapter notificationDetailRecyclerAdapter;
    /**
     * Kept by onCreateOptionsMenu so setDownloadButton can reveal the download item once a link
     * arrives; it stays null until the menu has been created.
     */
    private Menu menu;
    /**
     * Full report URL built by setDownloadButton; it stays null until a response carries a
     * non-empty link.
     */
    private String linkUrl;
    private String fileName;

    private OnFragmentInteractionListener mListener;
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult to tell
     * this request apart from others.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Download prepared while the storage permission dialog is open; only one is kept, so a second
     * press before the answer replaces the first.
     */
    private DownloadHistoryReportTask pendingDownload;

    public NotificationDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both values as arguments rather than fields, because only the arguments bundle is
     * restored when the system recreates the fragment.
     */
    public static NotificationDetailFragment newInstance(String notificationId, String fileName) {
        NotificationDetailFragment fragment = new NotificationDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, notificationId);
        args.putString(ARG_PARAM2, fileName);
        fragment.setArguments(args);

        // Necessary to show menu button
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also here, because a fragment restored after a rotation is not made by newInstance.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            notificationId = getArguments().getString(ARG_PARAM1);
            fileName = getArguments().getString(ARG_PARAM2);
            Log.wtf("test", notificationId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_notification_detail, container, false);

        // Supplies the access token that getHeaders sends with the request.
        session = new SessionManager(getContext());

        notificationDetailRecyclerView = (RecyclerView) view.findViewById(R.id.notificationDetailRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        // A fresh list on every view creation, so a recreated view refetches instead of appending
        // to rows it already had.
        dataRows = new ArrayList<>();
        notificationDetailRecyclerAdapter = new NotificationDetailRecyclerAdapter(dataRows);

        // Initialize notification detail recycler view
        notificationDetailRecyclerView.setLayoutManager(linearLayoutManager);
        notificationDetailRecyclerView.setAdapter(notificationDetailRecyclerAdapter);
        // Starts the request only after the recycler and adapter exist, because the response
        // handler writes into them.
        getNotificationData();
        return view;
    }

    /**
     * Forwards the URI to the host activity only while attached; after onDetach the listener is
     * null and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        // Removes any items already in the menu before inflating, so only this fragment's items
        // appear.
        menu.clear();
        inflater.inflate(R.menu.notification_detail_menu, menu);
        // Hidden until a response with a link makes setDownloadButton show it, so linkUrl is set
        // by the time the user can press it.
        menu.findItem(R.id.downloadButton).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The download item starts the report download and reports the event as handled; other
            // items go to the default handling.
            case R.id.downloadButton:
                this.downloadReport();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void getNotificationData() {
        // The API base string must end with a slash, because the path is appended directly;
        // setDownloadButton relies on the same trailing slash.
        String notificationsURL = getResources().getString(R.string.rails_api_domain) +
                "notifications/" +
                this.notificationId;
        // Each attempt may take 15 seconds, and the request is retried up to 4 times with Volley's
        // default backoff multiplier.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(15000,
                4,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // Prepare the request
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, notificationsURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A screen the user has already left has no resources to fill.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            Log.wtf("Response", response.toString());
                            if (response.has("data")) {
                                JSONArray dataRowsJSONArray = response.getJSONArray("data");
                                for (int i = 0; i < dataRowsJSONArray.length(); i++) {
                                    JSONObject dataRowJSONObject = dataRowsJSONArray.getJSONObject(i);

                                    // getString throws a JSONException when title, type or value
                                    // is missing, which abandons the rest of the loop and the
                                    // adapter refresh and shows the generic error toast.
                                    String title = dataRowJSONObject.getString("title");
                                    String type = dataRowJSONObject.getString("type");

                                    // Remains empty for any type not listed below and when a date
                                    // value fails to parse, so such rows still appear with a blank
                                    // value.
                                    String value = "";

                                    // Type names are compared ignoring case, so "string" and
                                    // "STRING" both take this branch.
                                    if (type.equalsIgnoreCase("String")) {
                                        // Value will be a string
                                        value = dataRowJSONObject.getString("value");
                                    } else if (type.equalsIgnoreCase("Float")) {
                                        // Value will be a float
                                        value = Double.toString(dataRowJSONObject.getDouble("value"));
                                    } else if (type.equalsIgnoreCase("Fixnum")) {
                                        // Value will be an int
                                        value = Integer.toString(dataRowJSONObject.getInt("value"));
                                    } else if (type.equalsIgnoreCase("Time") || type.equalsIgnoreCase("Date") || type.equalsIgnoreCase("DateTime")) {
                                        // Value will be a Date
                                        try{
                                            // Expects milliseconds and a literal Z, and reads the
                                            // text as UTC; a value without milliseconds fails to
                                            // parse and leaves the value empty.
                                            SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                            fromUser.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm aa",Locale.getDefault());
                                            // Formats in the device's zone with a 12-hour clock,
                                            // so 18:30:00.000 UTC shows as 12:30 PM on a device
                                            // six hours behind UTC.
                                            myFormat.setTimeZone(TimeZone.getTimeZone(getCurrentTimeZone()));
                                            value = myFormat.format(fromUser.parse(dataRowJSONObject.getString("value")));
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    } else if (type.equalsIgnoreCase("image")) {
                                        // Value will be an image
                                        value = dataRowJSONObject.getString("value");
                                    }


                                    DataRow dataRow = new DataRow(title, value, type);
                                    dataRows.add(dataRow);
                                }
                            }
                            // An empty link string counts the same as no link, so the download
                            // item stays hidden.
                            if (response.has("link") && !response.getString("link").equalsIgnoreCase("")) {
                                // We have a link to download a report and therefore we
                                // need to provide the user with a button to do so
                                String linkUrl = response.getString("link");
                                setDownloadButton(linkUrl);
                            }
                            // A new adapter over the same list, attached to the recycler so the
                            // parsed rows appear.
                            notificationDetailRecyclerAdapter = new NotificationDetailRecyclerAdapter(dataRows);
                            notificationDetailRecyclerView.setAdapter(notificationDetailRecyclerAdapter);
                            notificationDetailRecyclerAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Toast.makeText(getContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only errors with no HTTP response, such as a timeout or no connection, show a
                // toast, and only while the screen is shown. Server error statuses are silent.
                if (error.networkResponse == null && isAdded()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                    System.out.println("Error: " + error.getMessage());
                    System.out.println("Error: " + error.getStackTrace());
                }
            }
        }
        ) {
            @Override
            public HashMap<String, String> getHeaders(){
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                HashMap<String,String> params = new HashMap<>();
                try {
                    params.put("Accept", "application/json");
                    // Any exception here leaves the headers added before it in place, and the
                    // request is still sent with them.
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "YOUR_APP_ID");
                    params.put("UUID", android_id);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // Responses are not cached, so every view creation fetches fresh detail from the server.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);

        // Make the request
        Utility.getRequestQueue(getContext()).add(jsonRequest);
    }

    /**
     * Returns the ID of the device's default time zone, which sets the zone the date values are
     * shown in.
     */
    private String getCurrentTimeZone() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        String current_timezone = tz.getID();

        return current_timezone;
    }

    private void setDownloadButton(String linkUrl) {
        // Needs the menu reference from onCreateOptionsMenu; if the response arrives before the
        // menu has been created, this line throws.
        this.menu.findItem(R.id.downloadButton).setVisible(true);
        String baseUrl = getResources().getString(R.string.rails_api_domain);

        // We have to remove the last slash in the url
        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        String url = baseUrl + linkUrl;

        Log.wtf("URL", url);
        this.linkUrl = url;
    }

    /**
     * Runs on the download item; the report is saved under the file name from the arguments and
     * fetched from linkUrl.
     */
    public void downloadReport() {
        // Instantiate the download report task
        DownloadReportTask downloadTask = new DownloadReportTask(getContext(), this.fileName);

        int permissionCheckWrite = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckRead = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        // Both storage permissions are needed. Otherwise permission is requested and the download
        // waits for the answer.
        if (permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
            // We can write to the disk
            downloadTask.execute(this.linkUrl);
        } else {
            // Ask for permission
            pendingDownload = downloadTask.awaitPermission(this.linkUrl);
            requestPermissions(
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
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
