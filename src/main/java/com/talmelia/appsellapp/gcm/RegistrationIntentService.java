/*
 * Fetches the current messaging token and posts it, with the app's ncrn from the plist
 * configuration, to a registration endpoint. onHandleIntent asks for the token, and its completion
 * listener calls sendRegistrationToServer, whose Volley callbacks or catch blocks end in
 * registrationCompleted. That method records in default shared preferences whether the token
 * reached the server, then sends a local registrationComplete broadcast on success and on failure
 * alike.
 */
package com.talmelia.appsellapp.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.talmelia.appsellapp.plist.PlistParser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    /**
     * Used when the plist gives an empty server URL.
     */
    public static final String DEFAULT_SERVER_URL = "https://push.vendor.example";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Fetching the token and posting it are asynchronous, so the outcome is stored and the
        // "registrationComplete" broadcast sent once the server has answered or the attempt failed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed token fetch is recorded as not sent and still broadcasts completion.
                if (!task.isSuccessful()) {
                    Log.d(TAG, "Failed to get the token", task.getException());
                    registrationCompleted(false);
                    return;
                }
                String token = task.getResult();
                Log.d(TAG, "Current token: " + token);
                try {
                    sendRegistrationToServer(token);
                } catch (Exception e) {
                    Log.d(TAG, "Failed to complete token refresh", e);
                    registrationCompleted(false);
                }
            }
        });
    }

    /**
     * Stores whether the token has been sent to the server, then notifies that registration has
     * completed.
     */
    private void registrationCompleted(boolean sentToken) {
        // apply updates the in-memory value at once and writes to disk later, so a receiver of the
        // broadcast that reads the preference sees the new value.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RegistrationIntentService.this);
        sharedPreferences.edit().putBoolean("sentTokenToServer", sentToken).apply();
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
        try {
            PlistParser plist = PlistParser.getSharedInstance(getApplicationContext());

            String ncrn = plist.getNcrn();
            Log.d(TAG, "ncrn: " + ncrn);
            String sns_url = plist.getSnsUrl();
            if (sns_url.equals("")) {
                sns_url = DEFAULT_SERVER_URL;
            }

            // Example: an empty plist URL gives the default server URL followed by
            // /platformapp/register.
            String url = sns_url + "/platformapp/register";
            JSONObject postdata = new JSONObject();
            // The POST body carries ncrn, fcm_token and the platform label gcm.
            postdata.put("ncrn", ncrn);
            postdata.put("fcm_token", token);
            postdata.put("platform", "gcm");

            // Throws for a malformed URL
            new URL(url);

            // Each registration makes its own queue and stops it in whichever callback runs.
            final RequestQueue queue = Volley.newRequestQueue(this, new HurlStack());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postdata,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            queue.stop();
                            Log.d(TAG, "JSONObject response: " + response);
                            // Success is recorded for any JSON response; endpoint_id is only read
                            // afterwards, so its absence is logged but does not undo the recorded
                            // success.
                            registrationCompleted(true);
                            try {
                                response.getString("endpoint_id");
                            } catch (JSONException e) {
                                Log.d(TAG, "Some error:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            queue.stop();
                            Log.d(TAG, "Some error:" + error.getMessage());
                            error.printStackTrace();
                            registrationCompleted(false);
                        }
                    }
            );
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            registrationCompleted(false);
        }
    }

    /**
     * Declares an error callback and a success callback, each given the ncrn.
     */
    public interface OnRegisterEndpointResponseListener {
        void onError(String ncrn);
        void onSuccess(String ncrn);
    }
}
