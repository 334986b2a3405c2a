/*
 * Posts the device token to the registration endpoint as a WorkManager job and reports the outcome
 * as the job's result. doWork reads the "server_url" and "token" input values and passes them to
 * sendRegistrationToServer. That method builds the JSON body and blocks on a Volley future for up
 * to sixty seconds. An answer maps to success; an error, interrupt, timeout or any other exception
 * maps to failure, and the request queue is stopped on every path that follows the request.
 */
package com.talmelia.appsellapp.gcm;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.talmelia.appsellapp.plist.PlistParser;

import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class RegistrationWork extends Worker {
    public static final String SERVER_URL = "server_url";
    public static final String TOKEN = "token";
    private static final String TAG = "RegistrationWork";

    public RegistrationWork(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Data inputData = getInputData();
        String serverUrl = inputData.getString(SERVER_URL);
        String token = inputData.getString(TOKEN);

        return sendRegistrationToServer(serverUrl, token);
    }

    private Result sendRegistrationToServer(String serverUrl, String token) {
        try {
            PlistParser plistParser = PlistParser.getSharedInstance(getApplicationContext());
            String ncrn = plistParser.getNcrn();
            Log.d(TAG, "ncrn: " +ncrn);
            String snsUrl = plistParser.getSnsUrl();
            if (snsUrl.equals("")) {
                snsUrl = serverUrl;
            }
            String url = snsUrl+"/platformapp/register";
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("ncrn", ncrn);
            jsonBody.put("fcm_token", token);
            jsonBody.put("platform", "gcm");

            // Throws if the URL is malformed
            new URL(url);
            // One future serves as both the success and the error listener, so a Volley error
            // comes out of get as an ExecutionException. Blocking is possible here because
            // WorkManager runs doWork off the main thread.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            // Instantiate the RequestQueue.
            RequestQueue queue = Volley.newRequestQueue(getApplicationContext(), new HurlStack());

            // Post the registration as a JSON request.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    jsonBody,
                    future,
                    future);
            queue.add(jsonObjectRequest);

            // The queue is stopped once the answer, an error or the timeout has come.
            try {
                // Only the arrival of an answer matters: the body is logged and not inspected, so
                // any JSON response counts as success.
                JSONObject response = future.get(60, TimeUnit.SECONDS);
                Log.d(TAG, response.toString());
            } catch (InterruptedException e) {
                e.printStackTrace();
                return Result.failure();
            } catch (ExecutionException e) {
                e.printStackTrace();
                return Result.failure();
            } catch (TimeoutException e) {
                e.printStackTrace();
                return Result.failure();
            } finally {
                queue.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }

        return Result.success();
    }
}
