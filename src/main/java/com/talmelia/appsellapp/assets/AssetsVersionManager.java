/*
 * Tracks the app's asset version against the server's latest. getLastVersionData fetches JSON for
 * this package and hands a VersionData holding the version name, generation stamp and assets URL
 * to a listener. getInstalledVersionData and saveVersionData read and write the same three values
 * in the ASSETS_VERSION shared preferences. VersionData.equals compares a fetched and an installed
 * version by name and stamp.
 */
package com.talmelia.appsellapp.assets;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsVersionManager {

    public interface VersionDataResultListener {
        void onSuccess(VersionData versionData);
        void onError(String description);
    }

    public static class VersionData {
        public VersionData(String versionName, String generated, String assetsUrl) {
            setVersionName(versionName);
            setGenerated(generated);
            setAssetsUrl(assetsUrl);
        }
        /**
         * Matches on version name and generated stamp only, ignoring the assets URL, and returns
         * false for a null argument; it overloads rather than overrides Object.equals, so it is
         * used only when the argument's static type is VersionData.
         */
        public boolean equals(VersionData versionData) {
            return (versionData != null && versionData.getVersionName().equals(mVersionName) && versionData.getGenerated().equals(mGenerated));
        }

        protected String mVersionName;
        protected String mGenerated;
        protected String mAssetsUrl;

        public String getVersionName() {
            return mVersionName;
        }
        public void setVersionName(String versionName) {
            mVersionName = versionName;
        }

        public String getGenerated() {
            return mGenerated;
        }
        public void setGenerated(String generated) {
            mGenerated = generated;
        }

        public String getAssetsUrl() {
            return mAssetsUrl;
        }
        public void setAssetsUrl(String assetsUrl) {
            mAssetsUrl = assetsUrl;
        }
    }

    public static final String VERSION_DATA_URL = "https://assets.example/lastversion/android/";

    public static final String ASSETS_VERSION_KEY = "ASSETS_VERSION";
    public static final String VERSION_NAME_KEY = "VERSION_NAME";
    public static final String GENERATED_KEY = "GENERATED";
    public static final String ASSETS_URL_KEY = "ASSETS_URL";

    protected Context mContext;
    protected VersionData mCurrentVersionData;
    protected VersionData mLastVersionData;

    public AssetsVersionManager(Context context)
    {
        mContext = context;
    }

    public void getLastVersionData(final VersionDataResultListener listener) {
        // Each call builds its own queue and stops it in both callbacks, so nothing keeps running
        // after the single request completes.
        final RequestQueue requestQueue = Volley.newRequestQueue(mContext, new HurlStack());

        // The URL ends with the package name, and the expected body is data.appDataVersion with
        // string fields versionName, generated and assetsUrl.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, VERSION_DATA_URL + mContext.getPackageName(),
            null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                requestQueue.stop();
                // A missing object or key throws JSONException, which is reported as No version
                // data just like a network failure; with a null listener both outcomes are dropped
                // silently.
                try {
                    JSONObject jsonVersionData = response.getJSONObject("data")
                            .getJSONObject("appDataVersion");
                    String versionName = jsonVersionData.getString("versionName");
                    String generated = jsonVersionData.getString("generated");
                    String assetsUrl = jsonVersionData.getString("assetsUrl");

                    if (listener != null)
                    {
                        VersionData versionData = new VersionData(versionName, generated, assetsUrl);
                        listener.onSuccess(versionData);
                    }
                } catch (JSONException e)
                {
                    if (listener != null)
                    {
                        listener.onError("No version data");
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                if (listener != null)
                {
                    listener.onError("No version data");
                }
            }
        });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns null unless all three values have been saved, e.g. before the first saveVersionData.
     */
    public VersionData getInstalledVersionData() {
        SharedPreferences pref = mContext.getSharedPreferences(ASSETS_VERSION_KEY, Context.MODE_PRIVATE);
        String versionName = pref.getString(VERSION_NAME_KEY, null);
        String generated = pref.getString(GENERATED_KEY, null);
        String assetsUrl = pref.getString(ASSETS_URL_KEY, null);
        VersionData versionData = null;
        if (versionName != null && generated != null && assetsUrl != null)
            versionData = new VersionData(versionName, generated, assetsUrl);
        return versionData;
    }

    public void saveVersionData(VersionData versionData) {
        if (versionData != null) {
            SharedPreferences pref = mContext.getSharedPreferences(ASSETS_VERSION_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(VERSION_NAME_KEY, versionData.getVersionName());
            editor.putString(GENERATED_KEY, versionData.getGenerated());
            editor.putString(ASSETS_URL_KEY, versionData.getAssetsUrl());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background; a null versionData is ignored.
            editor.apply();
        }
    }
}
