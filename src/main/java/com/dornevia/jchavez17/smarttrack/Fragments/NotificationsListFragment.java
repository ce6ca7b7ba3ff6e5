/*
 * Shows notifications in a list that loads 15 at a time from the API and fetches the next page as
 * the user scrolls near the end. onCreateView resets the page counter to 1, builds an empty list
 * and adapter, attaches the scroll listener and requests the first page. getNotificationsData sets
 * isLoading, which the scroll listener checks so only one request runs at a time. Its callbacks
 * clear the flag again. A successful response also advances the page counter and appends that
 * page's notifications to the list the adapter shows.
 */
package com.dornevia.jchavez17.smarttrack.Fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dornevia.jchavez17.smarttrack.Adapters.NotificationsRecyclerAdapter;
import com.dornevia.jchavez17.smarttrack.Notification;
import com.dornevia.jchavez17.smarttrack.R;
import com.dornevia.jchavez17.smarttrack.SessionManager;
import com.dornevia.jchavez17.smarttrack.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a paged list of notifications.
 * <p/>
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link NotificationsListFragment.OnFragmentInteractionListener} interface to handle interaction events.
 * Use the {@link NotificationsListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationsListFragment extends Fragment {

    /**
     * Argument keys for the two values passed to newInstance and read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Notifications from every page loaded so far, in arrival order; each response appends to it.
     */
    private ArrayList<Notification> notifications;
    private SessionManager session;
    private RecyclerView notificationsRecyclerView;
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;
    /**
     * Number of the next page to request: 1 after onCreateView, advanced once per successful
     * response.
     */
    private int notificationsPage;

    public NotificationsListFragment() {
        // Required empty public constructor
    }

    /**
     * True while a page request is in flight, so scroll events that come in the meantime do not
     * start a duplicate request.
     */
    private boolean isLoading = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NotificationsListFragment.
     */
    public static NotificationsListFragment newInstance(String param1, String param2) {
        NotificationsListFragment fragment = new NotificationsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restarts paging whenever the view is recreated, matching the new empty list below.
        this.notificationsPage = 1;
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_notifications_list, container, false);

        session = new SessionManager(getContext());

        notificationsRecyclerView = (RecyclerView) view.findViewById(R.id.notificationsRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        notifications = new ArrayList<>();
        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(notifications);

        // Initialize notifications recycler view
        notificationsRecyclerView.setLayoutManager(linearLayoutManager);
        notificationsRecyclerView.setAdapter(notificationsRecyclerAdapter);
        // Scroll events fire many times during one fling, and this listener relies on isLoading to
        // turn them into at most one request at a time.
        notificationsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();

                // Loads ahead when the last visible row is within 5 of the end; with 15 rows
                // loaded, reaching position 10 gives 10 + 5 >= 15 and requests the next page.
                boolean endHasBeenReached = lastVisible + 5 >= totalItemCount;
                // With no rows, findLastVisibleItemPosition returns -1 and -1 + 5 >= 0 would be
                // true, so the count check keeps scrolling from firing before the first page
                // arrives.
                if (totalItemCount > 0 && endHasBeenReached) {
                    //you have reached to the bottom of your recycler view
                    if (!isLoading) {
                        getNotificationsData();
                    }
                }
            }
        });
        // The first page is requested directly because an empty list produces no scroll events to
        // trigger it.
        getNotificationsData();
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private OnFragmentInteractionListener mListener;

    /**
     * Returns the attached activity as listener, or null before onAttach and after onDetach.
     */
    public OnFragmentInteractionListener getmListener(){
        return this.mListener;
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void getNotificationsData() {
        // Set before the request is queued so the scroll listener sees it straight away.
        this.isLoading = true;
        // Requests 15 items per page; the page number is read now, so a later increment does not
        // change a request already built.
        String notificationsURL = getResources().getString(R.string.rails_api_domain) + "notifications?per_page=15&page=" + this.notificationsPage;
        // A 15-second timeout with no retries; on failure the next scroll near the end asks again
        // for the same page.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // Prepare the request
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, notificationsURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Advances even when the page is empty or fails to parse, so when the
                        // server has no more items each later scroll near the end asks for a
                        // higher page number.
                        notificationsPage++;
                        Log.wtf("PAGE", "PAGE: " + notificationsPage);
                        try {
                            Log.wtf("Response", response.toString());
                            if (response.has("notifications")) {
                                JSONArray notificationsJSONArray = response.getJSONArray("notifications");
                                for (int i = 0; i < notificationsJSONArray.length(); i++) {
                                    JSONObject notificationJSONObject = notificationsJSONArray.getJSONObject(i);

                                    // Every item needs all five fields; a missing one throws a
                                    // JSONException that skips the rest of this page and the
                                    // adapter update, although items already appended stay in the
                                    // list.
                                    String id = notificationJSONObject.getString("id");
                                    String title = notificationJSONObject.getString("title");
                                    String icon = notificationJSONObject.getString("icon");
                                    String deviceName = notificationJSONObject.getString("device_name");
                                    boolean seen = notificationJSONObject.getBoolean("seen");
                                    Notification notification = new Notification(id, title, icon, deviceName, seen);
                                    notifications.add(notification);
                                }
                            }
                            // Passes the same list the adapter was built with, then notifies it so
                            // the new rows are drawn.
                            notificationsRecyclerAdapter.updateNotifications(notifications);
                            notificationsRecyclerAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed after the catch so the flag is cleared even when parsing fails.
                        isLoading = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cleared for every error, and the page counter is not advanced, so the same page
                // can be requested again.
                isLoading = false;
                // The toast needs the screen, so none is shown once the user has left it.
                if (error.networkResponse == null && isAdded()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                    System.out.println("Error: " + error.getMessage());
                }
            }
        }
        ) {
            @Override
            public HashMap<String, String> getHeaders(){
                // Built when Volley sends the request; any exception leaves the headers added
                // before it and the request still goes out.
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                HashMap<String,String> params = new HashMap<>();
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "YOUR_APP_ID");
                    params.put("UUID", android_id);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // Not cached, so each page comes from the server and newly arrived notifications are
        // picked up.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);

        // Make the request
        Utility.getRequestQueue(getContext()).add(jsonRequest);
    }
}
