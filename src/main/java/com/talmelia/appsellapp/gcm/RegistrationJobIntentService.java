package com.talmelia.appsellapp.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.talmelia.appsellapp.plist.PlistParser;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs queued registration work: sends the FCM token from the "token" extra to the registration
 * endpoint and, once the server has answered or the attempt failed, records "sentTokenToServer" in
 * default preferences, then broadcasts "registrationComplete" locally.
 */
public class RegistrationJobIntentService extends JobIntentService {
    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    static final int JOB_ID = 1000;

    /**
     * Every enqueue for this service uses JOB_ID 1000, so all registration work shares one job.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RegistrationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Perform registration
        Log.i(TAG, "Executing work: " + intent);
        String token = intent.getStringExtra("token");
        // With no "token" extra, nothing is sent, no preference is written and no broadcast goes
        // out; only the completion log runs.
        if (token != null) {
            Log.d(TAG, "Current token: " + token);

            // sendRegistrationToServer returns before the server answers; the outcome is recorded
            // when it does, or when the attempt fails.
            try {
                sendRegistrationToServer(token);
            } catch (Exception e) {
                Log.d(TAG, "Failed to complete token refresh", e);
                registrationCompleted(false);
            }
        }
        Log.i(TAG, "Completed service @ " + SystemClock.elapsedRealtime());
    }

    /**
     * Stores whether the token has been sent to the server, then notifies that registration has
     * completed.
     */
    private void registrationCompleted(boolean sentToken) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putBoolean("sentTokenToServer", sentToken).apply();
        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent on both outcomes, so receivers read "sentTokenToServer" to learn the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    public static final String DEFAULT_SERVER_URL = "http://push.pushservice.example";

    /**
     * POSTs {"ncrn", "fcm_token", "platform":"gcm"} to <snsUrl>/platformapp/register. An empty
     * snsUrl falls back to DEFAULT_SERVER_URL. Example: "" gives DEFAULT_SERVER_URL +
     * "/platformapp/register". Any exception, including a malformed URL, is printed and recorded as
     * not sent.
     */
    private void sendRegistrationToServer(String token) {
        try {
            PlistParser plistParser = PlistParser.getSharedInstance(getApplicationContext());
            String ncrn = plistParser.getNcrn();
            Log.d(TAG, "ncrn: " +ncrn);
            String snsUrl = plistParser.getSnsUrl();
            if (snsUrl.equals("")) {
                snsUrl = DEFAULT_SERVER_URL;
            }
            String url = snsUrl+"/platformapp/register";
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("ncrn", ncrn);
            jsonBody.put("fcm_token", token);
            jsonBody.put("platform", "gcm");

            // Throws if the URL is malformed
            new URL(url);
            // Instantiate the RequestQueue; it is stopped once the server has answered.
            final RequestQueue queue = Volley.newRequestQueue(this, new HurlStack());
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    queue.stop();
                    Log.d(TAG, "JSONObject response: " + response);
                    registrationCompleted(true);
                    // The endpoint id is read only to check that it is present; a missing key is
                    // just logged.
                    try {
                        response.getString("endpoint_id");
                    } catch (JSONException e) {
                        Log.d(TAG, "Some error:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    Log.d(TAG, "Some error:" + error.getMessage());
                    error.printStackTrace();
                    registrationCompleted(false);
                }
            };

            // Post the registration as a JSON request.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    jsonBody,
                    listener,
                    errorListener);
            // The request runs asynchronously, so onHandleWork can complete before either listener
            // fires.
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            registrationCompleted(false);
        }
    }

    public interface OnRegisterEndpointResponseListener {
        void onSuccess(String endpointId);
        void onError(String message);
    }
}
