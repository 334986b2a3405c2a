/*
 * Shows a splash screen while it checks connectivity, starts push registration when Google Play
 * services are available, and brings downloaded assets up to date before opening the main
 * activity. onPostCreate records the start time and asks the version manager for the latest
 * version data; if that differs from the installed data, an asset download runs, and the new
 * version data is saved only when it succeeds. Each path that can go on ends in
 * launchMainActivity, which pads the wait so the splash stays up about SPLASH_TIME_OUT
 * milliseconds from the start time. Paths with nothing usable show a dialog whose OK button
 * finishes the activity, and onDestroy dismisses that dialog, stops any download and drops a
 * pending launch.
 */
package com.talmelia.appsellapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talmelia.appsellapp.TalmeliaApplication;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.assets.AssetsDownloader;
import com.talmelia.appsellapp.assets.AssetsVersionManager;
import com.talmelia.appsellapp.gcm.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private BroadcastReceiver registrationBroadcastReceiver;

    private ProgressBar registrationProgressBar;
    private ImageView screenImage;

    private AssetsVersionManager mAssetsVersionManager;

    /**
     * Duration of wait *
     */
    private static int SPLASH_TIME_OUT = 3000;

    /**
     * Set in onPostCreate and read by launchMainActivity and IntentLauncher to work out how much
     * of the splash time is left.
     */
    private long mStartTime;
    /**
     * Holds the dialog most recently built by createCloseAppDialog; each call replaces it, and
     * both onDestroy and the OK button dismiss whichever one is current.
     */
    private AlertDialog mCloseAlertDialog;
    private AssetsDownloader mAssetsDownloader;
    /**
     * Created while the activity is constructed, so posted launches run on that thread; onDestroy
     * clears its queue.
     */
    private final Handler mLaunchHandler = new Handler();

    @Override
    protected int getContentView() {
        return R.layout.activity_splash;
    }

    void attachActivityViews() {
        super.attachActivityViews();
        registrationProgressBar = findViewById(R.id.registrationProgressBar_SplashActivity);
        screenImage = findViewById(R.id.screenImage_SplashActivity);

        // A missing or unreadable splash drawable is only logged, and the image view keeps
        // whatever the layout gives it.
        try {
            int im_splash_screen = TalmeliaApplication.getDrawable( "splash_screen", getApplicationContext());
            screenImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),im_splash_screen,null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onRegistrationReceive() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            //registrationBroadcastReceiver wasn't registered
        }
    }

    void initActivityViews() {
        super.initActivityViews();

        // Registration starts only when checkPlayServices reports success; otherwise that method
        // has already shown a fix-up dialog or finished the activity.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A problem the user can resolve shows
     * the platform's error dialog, and any other problem finishes the activity; both failure cases
     * return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Blocking form of the launch: it sleeps off the rest of the splash time on its own thread,
     * then starts the main activity and finishes this one.
     */
    private class IntentLauncher extends Thread {

        @Override
        public void run() {
            try {
                long now = System.currentTimeMillis();
                // Elapsed time since onPostCreate. For example, with 1200 ms gone and
                // SPLASH_TIME_OUT at 3000, it sleeps 1800 ms; an elapsed time of zero or less, or
                // one already past the limit, skips the sleep.
                long delay = now - mStartTime;
                // Sleeping
                if (delay > 0 && delay < SPLASH_TIME_OUT) {
                    Thread.sleep(SPLASH_TIME_OUT - delay);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            Log.d("SPLASH", "Start main activity");
            // Start main activity
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(MainActivity.URL_KEY)) {
                String url = getIntent().getExtras().getString(MainActivity.URL_KEY);
                startActivity(MainActivity.getLaunchIntent(SplashActivity.this, url));
            } else {
                startActivity(MainActivity.getLaunchIntent(SplashActivity.this));
            }

            Log.d("SPLASH", "Finish splash activity");
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Schedules the main activity so the splash has shown for SPLASH_TIME_OUT ms since mStartTime.
     * For example, a call 2500 ms after start gives finalDelay 500, while a call 4000 ms after
     * start leaves finalDelay at 0 and posts the launch at once. Unlike IntentLauncher, it does
     * not finish this activity.
     */
    private void launchMainActivity() {
        long now = System.currentTimeMillis();
        long delay = now - mStartTime;
        long finalDelay = 0;
        if (delay > 0 && delay < SPLASH_TIME_OUT) {
            finalDelay = SPLASH_TIME_OUT - delay;
        }
        // The Handler is bound to the main thread's Looper; onDestroy removes a launch that has
        // not run yet.
        mLaunchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same URL forwarding as in IntentLauncher.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(MainActivity.URL_KEY)) {
                    String url = getIntent().getExtras().getString(MainActivity.URL_KEY);
                    startActivity(MainActivity.getLaunchIntent(SplashActivity.this, url));
                } else {
                    startActivity(MainActivity.getLaunchIntent(SplashActivity.this));
                }
            }
        }, finalDelay);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Taken before any network work, so the version check and download time count toward the
        // splash wait.
        mStartTime = System.currentTimeMillis();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected;
        // No active network, or one not in the CONNECTED state, counts as offline.
        if (activeNetwork != null) {
            isConnected = activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        } else {
            isConnected = false;
        }
        // When offline, it shows the close dialog and goes no further.
        if (!isConnected) {
            createCloseAppDialog("No connection");
            mCloseAlertDialog.show();
        } else {
            mAssetsVersionManager = new AssetsVersionManager(getApplicationContext());
            mAssetsVersionManager.getLastVersionData(new AssetsVersionManager.VersionDataResultListener() {
                @Override
                public void onSuccess(final AssetsVersionManager.VersionData lastVersionData) {
                    Log.d("SPLASH", "got last version data");
                    // Null means no version has been installed yet; that case, or any difference
                    // from the latest data by equals, triggers a download.
                    final AssetsVersionManager.VersionData currentData = mAssetsVersionManager.getInstalledVersionData();
                    if (currentData == null || !currentData.equals(lastVersionData)) {
                        Log.d("SPLASH", "need download");
                        mAssetsDownloader = new AssetsDownloader(getApplicationContext(), new AssetsDownloader.DownloadFinishedListener() {
                            @Override
                            public void onFinished() {
                                // The version is recorded only after the download finishes, so a
                                // download that never finishes leaves the old data in place and
                                // the comparison above asks for it again on the next start.
                                if (mAssetsVersionManager != null) {
                                    mAssetsVersionManager.saveVersionData(lastVersionData);
                                }
                                Log.d("SPLASH", "launching main");
                                launchMainActivity();
                            }
                        }, new AssetsDownloader.DownloadErrorListener() {
                            @Override
                            public void onError(final String message) {
                                Log.d("SPLASH", message);
                                // A failed download still launches the app if a version was
                                // installed before; with nothing installed, the close dialog is
                                // shown instead.
                                if (currentData != null) {
                                    Log.d("SPLASH", "launching main");
                                    launchMainActivity();
                                } else {
                                    createCloseAppDialog("No version files");
                                    mCloseAlertDialog.show();
                                }
                            }
                        }, lastVersionData.getAssetsUrl());
                        // Kept in a field so onDestroy can stop it.
                        mAssetsDownloader.start();
                    } else {
                        Log.d("SPLASH", "no download need");
                        Log.d("SPLASH", "launching main");
                        launchMainActivity();
                    }
                }

                @Override
                public void onError(String message) {
                    // Failing to fetch the latest version data is tolerated when some version is
                    // already installed; otherwise the close dialog is shown.
                    if (mAssetsVersionManager.getInstalledVersionData() == null) {
                        createCloseAppDialog("No version data");
                        mCloseAlertDialog.show();
                    } else {
                        Log.d("SPLASH", "launching main");
                        launchMainActivity();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("SPLASH", "onDestroy");
        try {
            if (mCloseAlertDialog != null && mCloseAlertDialog.isShowing()) {
                mCloseAlertDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mAssetsDownloader != null) {
            mAssetsDownloader.stop();
        }
        // A null token removes every pending callback and message, so a launch posted by
        // launchMainActivity cannot start the main activity after this activity is destroyed.
        mLaunchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the dialog but does not show it; callers must call show on mCloseAlertDialog
     * afterwards.
     */
    public void createCloseAppDialog(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (mCloseAlertDialog != null && mCloseAlertDialog.isShowing()) {
                                mCloseAlertDialog.dismiss();
                            }
                            SplashActivity.this.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        mCloseAlertDialog = alertDialogBuilder.create();
    }
}
