/*
 * Opens a URL in the inherited web screen, but with the main action bar. The bar shows logo and
 * back and hides search, title and menu. The cart badge is kept in step with the count saved under
 * "COUNT_NAME_KEY", and confirm-dialog requests from the web view are forwarded to
 * showConfirmDialog.
 */
package com.talmelia.appsellapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.talmelia.appsellapp.ObservableWebView;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.action_bar.MainBar;

public class NavigationWebActivity extends WebActivity implements MainBar.BlenderBarListener,
        ObservableWebView.SetAccountDataListener,
        ObservableWebView.SetConfirmAlertDialog {

    private MainBar mainBar;

    public static Intent getLaunchIntent(Context from, String url) {
        Intent i = new Intent(from, NavigationWebActivity.class);
        // The key string has the same value as MainActivity.URL_KEY.
        i.putExtra("URL_KEY", url);
        return i;

    }

    public static Intent getLaunchIntent(Context from, String url, boolean redirect) {
        // REDIRECT_KEY is inherited. putExtra returns the same Intent, so the call can be chained.
        return getLaunchIntent(from, url).putExtra(REDIRECT_KEY, redirect);
    }


    @Override
    protected int getActionBarViewId() {
        return R.layout.custom_action_bar;
    }

    @Override
    protected void attachActionBarViews(View view) {
        // initActionBarViews dereferences mainBar, so this must run before it.
        mainBar = new MainBar(view, getApplicationContext());
    }

    @Override
    protected void initActionBarViews() {
        super.initActionBarViews();
        mainBar.setIconImages();

        mainBar.setCartBadge();

        mainBar.setTitleEnabled(false);
        mainBar.setSearchEnabled(false);
        mainBar.setLogoEnabled(true);
        mainBar.setBackEnabled(true);
        mainBar.setMenuEnabled(false);
        mainBar.setBlenderBarListener(this);

    }

    @Override
    public void onBackClick() {
        // The bar's back button acts like the system back key.
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences =
                getSharedPreferences("COUNT_NAME_KEY", Context.MODE_PRIVATE);
        // Reads the same preference file and key as MainActivity, so both screens show the same
        // saved count, defaulting to 0.
        mainBar.setCartCount(preferences.getInt("COUNT_KEY", 0), false);
    }

    @Override
    public void setCartCount(int count, boolean isCountDone) {
        // Guarded because a count can arrive before the bar exists.
        if (mainBar != null) {
            mainBar.setCartCount(count, isCountDone);
        }
    }


    @Override
    public void setConnectCount(int count) {

    }


    @Override
    public void setConfirmAlertDialog() {
        showConfirmDialog();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d("NAVIGATION_WEB_ACTIVITY", "onPostCreate()");
    }
}
