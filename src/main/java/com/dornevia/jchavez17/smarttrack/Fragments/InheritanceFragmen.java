/*
 * Gives subclass fragments a session, a progress dialog and both API base URLs, plus three helpers
 * that pass requests and error output to the host activity. Request handling thus stays in the
 * activity, and the fragment only supplies the URL, body and listener.
 */
package com.dornevia.jchavez17.smarttrack.Fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.dornevia.jchavez17.smarttrack.Inheritance;
import com.dornevia.jchavez17.smarttrack.R;
import com.dornevia.jchavez17.smarttrack.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment counterpart of Inheritance: session, progress dialog and API URLs are ready once
 * onCreateView has run. Requests go through the host activity, which must extend Inheritance.
 */
public abstract class InheritanceFragmen extends Fragment {
    protected SessionManager session;
    protected ProgressDialog prgDialog;
    protected String railsURL;
    protected String goURL;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getActivity() serves as the context, so this needs the fragment attached; the session
        // and dialog are rebuilt each time the view is recreated.
        session = new SessionManager(getActivity());
        prgDialog = new ProgressDialog(getActivity());
        prgDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
        // The back key cannot dismiss the dialog.
        prgDialog.setCancelable(false);
        railsURL = getResources().getString(R.string.rails_api_domain);
        goURL = getResources().getString(R.string.go_api_domain);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The cast throws ClassCastException for a host that is not an Inheritance, and getActivity()
     * is null once the fragment is detached, so a call made then throws NullPointerException.
     */
    protected void getRequest(String url, JSONObject jsonRequest,
                              Response.Listener<JSONObject> jsonResponse, boolean showProgress) {
        ((Inheritance) getActivity()).getRequest(url, jsonRequest, jsonResponse, showProgress);
    }

    protected void postRequest(String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> jsonResponse, boolean showProgress) {
        ((Inheritance) getActivity()).postRequest(url, jsonRequest, jsonResponse, showProgress);
    }

    /**
     * A JSONException thrown by the activity while reading the response passes on to the caller.
     */
    protected void printErrors(JSONObject response) throws JSONException {
        ((Inheritance) getActivity()).printErrors(response);
    }
}
