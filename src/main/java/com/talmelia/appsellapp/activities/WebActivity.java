/*
 * Shows a URL in the content screen inherited from ContentActivity, under a custom action bar
 * whose close button finishes the activity. Callers build the launch intent with getLaunchIntent,
 * and onGetExtras copies the URL and redirect flag from it into inherited fields.
 * attachActionBarViews sets the close button and middle logo to images named in the shared plist
 * navigation, and keeps the layout's images when a name is absent. Each URL handed to setUrlData
 * is also opened in a new NavigationWebActivity with redirect set to false.
 */
package com.talmelia.appsellapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talmelia.appsellapp.TalmeliaApplication;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.models.Navigation;
import com.talmelia.appsellapp.plist.PlistParser;

public class WebActivity extends ContentActivity implements View.OnClickListener {

    protected static final String URL_KEY = "URL_KEY";
    protected static final String REDIRECT_KEY = "REDIRECT_KEY";

    public static Intent getLaunchIntent(Context from, String url) {
        Intent intent = new Intent(from, WebActivity.class);
        intent.putExtra(URL_KEY, url);

        return intent;
    }

    /**
     * Same as the two-argument form, but also stores whether redirects are allowed.
     */
    public static Intent getLaunchIntent(Context from, String url, boolean redirect) {
        Intent intent = new Intent(from, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(REDIRECT_KEY, redirect);

        return intent;
    }

    @Override
    void onGetExtras(Bundle extras) {
        super.onGetExtras(extras);
        // With null extras, the inherited url and allowRedirect keep their current values.
        if (extras != null) {
            url = extras.getString(URL_KEY);
            // Redirects default to allowed when the intent has no REDIRECT_KEY, as with the
            // two-argument getLaunchIntent.
            allowRedirect = extras.getBoolean(REDIRECT_KEY, true);
        }
    }

    protected int getActionBarViewId() {
        return R.layout.custom_web_view_action_bar;
    }

    @Override
    protected void attachActionBarViews(View customActionBarView) {
        super.attachActionBarViews(customActionBarView);

        final ImageView logoImageView = customActionBarView.findViewById(R.id.logoImageView_CustomWebViewActionBar);
        ImageButton closeImageBtn = customActionBarView.findViewById(R.id.closeImageBtn_CustomWebViewActionBar);
        closeImageBtn.setOnClickListener(this);

        PlistParser plist = PlistParser.getSharedInstance(getApplicationContext());
        Navigation navigation = plist.getNavigation();
        String closeButtonImgName = getCloseButtonImgName(navigation);
        // An empty name, which is returned when the navigation lacks that image, leaves the
        // layout's default image in place.
        if (!closeButtonImgName.isEmpty()) {
            TalmeliaApplication.getAssetsManager().setImageViewImage(closeImageBtn, closeButtonImgName, getApplicationContext());
        }
        String logoImgName = getLogoImgName(navigation);
        if (!logoImgName.isEmpty()) {
            TalmeliaApplication.getAssetsManager().setImageViewImage(logoImageView, logoImgName, getApplicationContext());
        }
    }

    /**
     * A null anywhere along the chain from the navigation to the image name is caught and yields
     * an empty name instead of a crash.
     */
    private String getCloseButtonImgName(Navigation nav) {
        try {
            return nav.getCloseButton().getImage().getImageName();

        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Same null handling as getCloseButtonImgName, but for the middle logo.
     */
    private String getLogoImgName(Navigation nav) {
        try {
            return nav.getMiddleLogo().getImage().getImageName();

        } catch (NullPointerException e) {
            return "";
        }
    }

    @Override
    public void onClick(View view) {
        // This listener is attached here only to the close button, so any click ends the activity.
        finish();
    }

    @Override
    public void setUrlData(String url) {
        super.setUrlData(url);
        // Each URL passed here also opens a NavigationWebActivity, with redirect set to false.
        startActivity(NavigationWebActivity.getLaunchIntent(this, url, false));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d("WEB_ACTIVITY", "onPostCreate()");
    }
}
