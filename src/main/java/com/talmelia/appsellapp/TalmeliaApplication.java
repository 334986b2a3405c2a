/*
 * An Application subclass that, at startup, reads the Facebook application id from manifest
 * meta-data and initializes the Facebook SDK and app-event activation only when that id is
 * present. It also offers static helpers that look up drawable, string and raw resource ids by
 * name in the app's own package, returns the ExternalAssets instance, and creates one Google
 * Analytics tracker on first request and reuses it.
 */
package com.talmelia.appsellapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talmelia.appsellapp.assets.Assets;
import com.talmelia.appsellapp.assets.ExternalAssets;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Assert;

public class TalmeliaApplication extends android.app.Application {

    public static final String ENDPOINT_ID = "endpointId";
    /**
     * Stays "" unless onCreate finds a non-empty id in the manifest.
     */
    protected String mFacebookAppId = "";

    @Override
    public void onCreate() {
        super.onCreate();

        String appId = getMetadata(getApplicationContext(), "com.facebook.sdk.ApplicationId");

        // A null result, meaning no meta-data, no such key or a failed lookup, or an empty id
        // skips Facebook setup entirely.
        if (appId != null && !appId.equals("")) {
            mFacebookAppId = appId;
            FacebookSdk.sdkInitialize(getApplicationContext());
            if (FacebookSdk.isInitialized()) {
                AppEventsLogger.activateApp(this);
            }
        }
    }

    public String getFacebookAppId() {
        return mFacebookAppId;
    }


    /**
     * Strips everything from the first dot, so "icon.png" becomes "icon" and "a.b.png" becomes
     * "a". getIdentifier returns 0 when no drawable has that name.
     */
    public static int getDrawable(String drawableName, Context context) {
        //Explode, if context is null
        Assert.assertNotNull(context);
        //Explode, if drawableName is null
        Assert.assertNotNull(drawableName);

        //Clean drawable name from extension
        String drawableNameCleaned = drawableName;
        int indexOfDot = drawableName.indexOf(".");
        if (indexOfDot != -1) {
            drawableNameCleaned = drawableName.substring(0, indexOfDot);
        }
        return context.getResources().getIdentifier(drawableNameCleaned, "drawable", context.getPackageName());
    }

    /**
     * The name is used as given, with no extension stripping; the result is 0 if no such string
     * exists.
     */
    public static int getStringResourceId(String stringName, Context context) {
        //Explode, if context is null
        Assert.assertNotNull(context);
        //Explode, if stringName is null
        Assert.assertNotNull(stringName);

        return context.getResources().getIdentifier(stringName, "string", context.getPackageName());
    }

    /**
     * Same first-dot stripping as getDrawable, so "intro.mp3" looks up raw resource "intro".
     */
    public static int getRawResourceId(String rawName, Context context) {
        //Explode, if context is null
        Assert.assertNotNull(context);
        //Explode, if rawName is null
        Assert.assertNotNull(rawName);

        //Clean raw name from extension
        String rawNameCleaned = rawName;
        int indexOfDot = rawName.indexOf(".");
        if (indexOfDot != -1) {
            rawNameCleaned = rawName.substring(0, indexOfDot);
        }
        return context.getResources().getIdentifier(rawNameCleaned, "raw", context.getPackageName());
    }


    public static Assets getAssetsManager() {
        return ExternalAssets.getInstance();
    }


    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    private Tracker mTracker;

    /**
     * Returns null when the package lookup fails, there is no meta-data bundle, or the key is
     * absent or not a string.
     */
    public static String getMetadata(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return null;
            }
            return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
