/*
 * Base screen class whose final onCreate runs a fixed sequence: it sets the layout from
 * getContentView, passes the extras to onGetExtras, takes the application's analytics tracker,
 * records a first run, activates Facebook app events when that SDK is initialized, and asks for
 * the notification permission. onPostCreate then calls attachActivityViews, initActivityViews and,
 * when a support action bar exists, setupActionBar. Subclasses therefore shape themselves by
 * overriding these hooks instead of onCreate. The class also answers the bar's click callbacks by
 * opening the cart page in WebActivity, and it manages one reusable waiting dialog.
 */
package com.talmelia.appsellapp.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talmelia.appsellapp.TalmeliaApplication;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.action_bar.MainBar;
import com.talmelia.appsellapp.analytics.TalmeliaAnalytics;
import com.talmelia.appsellapp.plist.PlistParser;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;

public abstract class BaseActivity extends AppCompatActivity implements MainBar.BlenderBarListener {

    /**
     * Preferences file and key for the first-run flag that checkFirstRun reads and clears.
     */
    public static final String BASE_PREFS = "com.talmelia.appsellapp.prefs";
    public static final String IS_FIRST_RUN_PREFS_KEY = "isFirstRun";

    protected Tracker mTracker;
    private ProgressDialog progressDialog;

    // The permission result is not used.
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    /**
     * On Android 13 and later there are three paths: do nothing when the permission is granted,
     * show a rationale dialog whose OK button launches the request, or request it directly. Older
     * versions have no such runtime permission, so nothing is asked.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Already granted.
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Explain first, then request the permission if the user agrees.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.runtime_perm_title));
                builder.setPositiveButton(getString(R.string.runtime_perm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                });
                builder.setNegativeButton(getString(R.string.runtime_perm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Layout resource passed to setContentView; a value of zero or less skips that call.
     */
    protected abstract int getContentView();

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int contentView = getContentView();
        if (contentView > 0) {
            setContentView(contentView);
        }
        // onGetExtras runs before onPostCreate's view hooks, so any values it stores are ready
        // when those hooks run.
        onGetExtras(getExtras(savedInstanceState));
        TalmeliaApplication application = (TalmeliaApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // checkFirstRun sends its event through mTracker, so it must run after the tracker is
        // assigned above.
        checkFirstRun();

        if(FacebookSdk.isInitialized())
            AppEventsLogger.activateApp(application);

        askNotificationPermission();
    }

    public void checkFirstRun(){
        // A missing key reads as true, so the install event is sent only on the first creation;
        // apply then stores false asynchronously.
        if(getSharedPreferences(BASE_PREFS, MODE_PRIVATE).getBoolean(IS_FIRST_RUN_PREFS_KEY, true)) {
            TalmeliaAnalytics.sendNewInstallEvent(mTracker);
            getSharedPreferences(BASE_PREFS, MODE_PRIVATE).edit().putBoolean(IS_FIRST_RUN_PREFS_KEY,false).apply();
        }
    }

    /**
     * After recreation the saved-state bundle is passed instead of the intent extras, so anything
     * onGetExtras reads must also have been saved there.
     */
    private Bundle getExtras(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return getIntent().getExtras();
        return savedInstanceState;
    }

    void onGetExtras(Bundle extras) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // attachActivityViews runs before initActivityViews, so init code can use the views that
        // the attach step looked up.
        attachActivityViews();
        initActivityViews();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupActionBar(actionBar);
        }
    }

    void attachActivityViews() {
    }

    void initActivityViews() {
    }

    /**
     * The custom bar view is inflated from getActionBarViewId and handed to attachActionBarViews
     * before initActionBarViews runs. It then replaces the default home icon and title, and the
     * bar background is set to the configured navigation colour.
     */
    void setupActionBar(ActionBar actionBar) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View customActionBarView = inflater.inflate(getActionBarViewId(), null);
        attachActionBarViews(customActionBarView);
        initActionBarViews();
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0f);

        PlistParser parser = PlistParser.getSharedInstance(this);
        actionBar.setBackgroundDrawable(new ColorDrawable(parser.getNavigation().getBackgroundColor()));
    }

    protected void attachActionBarViews(View customActionBarView) {
    }

    protected void initActionBarViews() {
    }

    /**
     * setupActionBar inflates this id whenever a support action bar exists, so subclasses that
     * show one return their bar layout here.
     */
    protected int getActionBarViewId() {
        return -1;
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closing the keyboard needs the focused view's window token, so nothing is done when no
        // view has focus.
        View view = getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * One dialog is created on first use and then reused. A null message keeps the previous text,
     * and the dialog is not shown while the activity is finishing.
     */
    public void showWaitingDialog(String message, boolean cancelable) {
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(cancelable);
        if (message != null) progressDialog.setMessage(message);
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void showWaitingDialog(String message) {
        showWaitingDialog(message, false);
    }

    public void showWaitingDialog() {
        showWaitingDialog("");
    }

    public void dismissWaitingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The waiting dialog's window must not outlive the activity.
        dismissWaitingDialog();
        super.onDestroy();
    }

    @Override
    public void onMenuClick() {

    }

    @Override
    public void onSearchClick() {

    }

    @Override
    public void onCartClick() {
        // Opens WebActivity on the URL of the configured right navigation button, the same button
        // whose image MainBar shows on the cart button.
        startActivity(WebActivity.getLaunchIntent(BaseActivity.this, PlistParser.getSharedInstance(getApplicationContext()).getNavigation().getRightButton().getUrl(), false));
    }

    @Override
    public void onLogoClick() {

    }

    @Override
    public void onBackClick() {

    }

    /**
     * The negative button opens the cart page, while the positive button only closes the dialog.
     */
    public void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.observable_web_view_alert_title));
        builder.setPositiveButton(getString(R.string.observable_web_view_alert_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.observable_web_view_alert_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = PlistParser.getSharedInstance(getApplicationContext()).getNavigation().getRightButton().getUrl();
                startActivity(WebActivity.getLaunchIntent(BaseActivity.this, url, false));
            }
        });
        builder.show();
    }
}
