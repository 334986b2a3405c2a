/*
 * Builds the home screen from the shared PlistParser configuration: one tab per configured TabObj,
 * each a ContentFragment whose bundle depends on the tab type, plus a side drawer filled from
 * SideMenu. An optional URL in the launch intent is stored for analytics, can choose the first tab
 * and is passed into the matching tab's fragment. initActivityViews and initActionBarViews use the
 * view fields and mainBar set in attachActivityViews and attachActionBarViews, so each attach step
 * must run first. Scroll callbacks slide the tab bar in and out, and the cart badge is reloaded
 * from preferences on every resume.
 */
package com.talmelia.appsellapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.talmelia.appsellapp.TalmeliaApplication;
import com.talmelia.appsellapp.ObservableWebView;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.action_bar.MainBar;
import com.talmelia.appsellapp.adapters.NavigationMenuAdapter;
import com.talmelia.appsellapp.analytics.TalmeliaAnalytics;
import com.talmelia.appsellapp.fragments.ContentFragment;
import com.talmelia.appsellapp.fragments.OnBackPressedListener;
import com.talmelia.appsellapp.models.AnalyticsObj;
import com.talmelia.appsellapp.models.ImageData;
import com.talmelia.appsellapp.models.SideMenu;
import com.talmelia.appsellapp.models.SideMenuRow;
import com.talmelia.appsellapp.models.TabObj;
import com.talmelia.appsellapp.models.TabType;
import com.talmelia.appsellapp.models.TabsViews;
import com.talmelia.appsellapp.plist.PlistParser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity implements ObservableWebView.OnScrollChangedCallback,
                                                            ObservableWebView.SetAccountDataListener,
                                                            ObservableWebView.SetConfirmAlertDialog,
                                                            View.OnTouchListener {

    private static final String TAG = "MainActivity";
    /**
     * Extra key written by getLaunchIntent(Context, String) and read in initActivityViews.
     */
    public static String URL_KEY = "URL_KEY";

    private MainBar mainBar;

    private DrawerLayout navigationMenu;
    private LinearLayout navigationMenuListContainer;
    private ListView navigationMenuList;
    private ImageView cardsImage;

    private TabWidget tabWidget;
    private FragmentTabHost tabs;
    private LinearLayout tabContentLayout;
    private FrameLayout tabWidgetContainer;

    /**
     * Set in initActivityViews. Read later by the footer image click listener and by
     * DrawerItemClickListener.
     */
    private SideMenu sideMenu;

    @Override
    protected int getContentView(){
            return R.layout.activity_main;
    }

    public static Intent getLaunchIntent(Context from) {
        return new Intent(from, MainActivity.class);
    }

    /**
     * The URL can choose the first tab and is handed to one tab's fragment. See initActivityViews.
     */
    public static Intent getLaunchIntent(Context from, String url) {
        Intent i = new Intent(from, MainActivity.class);
        i.putExtra(URL_KEY, url);
        return i;
    }


    @Override
    void attachActivityViews() {
        super.attachActivityViews();

            // The fields looked up here stay null until this runs, and initActivityViews
            // dereferences them all.
            navigationMenu = findViewById(R.id.drawerLayout_MainActivity);

            navigationMenuListContainer = findViewById(R.id.navigationMenu_MainActivity);
            navigationMenuList = findViewById(R.id.navigationListView_MainActivity);
            cardsImage = findViewById(R.id.cardsImage_MainActivity);

            // The framework ids android.R.id.tabs and android.R.id.tabhost are the ids a TabHost
            // looks up for its widget.
            tabWidget = findViewById(android.R.id.tabs);
            tabs = findViewById(android.R.id.tabhost);
            tabContentLayout = findViewById(R.id.tabcontent_MainActivity);

            tabWidgetContainer = findViewById(R.id.tabContainer);

    }

    @Override
    void initActivityViews() {
        super.initActivityViews();

            PlistParser parser = PlistParser.getSharedInstance(getApplicationContext());
            TabsViews tab = parser.getTabsViews();
            int backgroundColor = tab.getBackgroundColor();
            // This configured default is kept unless a valid tab number is found in the launch
            // URL.
            int selectedTabNumber = tab.getSelectedTabIndex();

            String applicationLogUrl = null;
            // Without the extra, applicationLogUrl stays null and every tab is built without a
            // URL.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(URL_KEY)) {
                applicationLogUrl = getIntent().getExtras().getString(URL_KEY);
            }

            if( applicationLogUrl != null ) {
                saveAnalyticsData(applicationLogUrl);
                Log.d("LINKAPP", applicationLogUrl);
                // Only "tab" followed by a digit names a tab; that digit is the tab number.
                Matcher tabMatcher = Pattern.compile("tab(\\d)").matcher(applicationLogUrl);
                // Only the first match counts, and it is one digit. For "app/tab2?x=1" with four
                // tabs, group(1) is "2" and tab 2 starts selected. With two tabs, the check below
                // fails and the configured default stays.
                if( tabMatcher.find()) {

                    String tbNumber = tabMatcher.group(1);

                    int nextTabNumber = Integer.parseInt(tbNumber);
                    if( nextTabNumber < tab.getTabObjects().size() && nextTabNumber >= 0) {
                        selectedTabNumber = nextTabNumber;
                    }
                } else if ( applicationLogUrl.contains("custom?curl=")) {
                        tab.getTabObjects().size();
                }
            }

            List<TabObj> listOfTab = tab.getTabObjects();
            for (int index = 0; index < listOfTab.size() ; index++) {

                //setup
                TabObj tabObject = listOfTab.get(index);

                // This is a plain substring test on "tab" plus the index. Everything after the
                // first "?" is passed on: "app/tab0?page=a&b=c" gives "page=a&b=c". With no "?",
                // indexOf returns -1 and the whole URL is passed.
                if( applicationLogUrl != null && applicationLogUrl.contains("tab" + String.valueOf(index))) {
                    String url = applicationLogUrl.substring(applicationLogUrl.indexOf("?") + 1);
                    initTabHost("tab" + String.valueOf(index), tabObject, url);
                } else if (applicationLogUrl != null && applicationLogUrl.contains("custom?curl=") && index == selectedTabNumber) {
                    String url = applicationLogUrl.substring(applicationLogUrl.indexOf("?") + 1);
                    if (url.contains("&")) {
                        url = url.substring(0, url.indexOf("&"));
                    }
                    initTabHost("tab" + String.valueOf(index), tabObject, url);
                } else {
                    // Tabs not addressed by the URL get null, so their fragments open their
                    // configured content.
                    initTabHost("tab" + String.valueOf(index), tabObject, null);
                }
            }

            // This runs after all tabs are added, so there is one indicator view per tab. The tag
            // "tab<index>" equals the tab spec name, which lets onTouch compare it with
            // getCurrentTabTag.
            for (int index = 0; index < tabWidget.getChildCount(); ++index) {
                tabWidget.getChildTabViewAt(index);
                tabWidget.getChildAt(index).setBackgroundResource(
                        android.R.color.transparent);
                tabWidget.getChildAt(index).setTag("tab" + String.valueOf(index));
                tabWidget.getChildAt(index).setOnTouchListener(this);
            }

            tabs.setBackgroundColor(backgroundColor);

            // This must come after the loop above. Before that, the tab at this index does not
            // exist yet.
            tabs.setCurrentTab(selectedTabNumber);
            tabWidgetContainer.setBackgroundColor(backgroundColor);

            sideMenu = PlistParser.getSharedInstance(getApplicationContext()).getSideMenu();

            navigationMenuListContainer.setBackgroundColor(sideMenu.getBgColor());

            // A NullPointerException here, such as a missing footer image or name, skips both
            // listeners. An empty image name skips them too.
            try {
                String backgroundImage = sideMenu.getFooterImage().getImageName();

                if (!backgroundImage.isEmpty()) {
                    TalmeliaApplication.getAssetsManager().setImageViewBackground(cardsImage,
                            backgroundImage, getApplicationContext());
                    cardsImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String url = sideMenu.getFooterImage().getImageUrl();
                            // An empty footer URL makes the tap do nothing.
                            if (!url.isEmpty()) {
                                startActivity(WebActivity.getLaunchIntent(MainActivity.this, url, false));
                            }
                        }
                    });
                    // A long press shares the messaging token through a chooser. The try covers
                    // only the token request; the completion callback runs later, outside it, and
                    // shares nothing when the token could not be had.
                    cardsImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            try {
                                FirebaseMessaging.getInstance().getToken()
                                        .addOnCompleteListener(new OnCompleteListener<String>() {
                                            @Override
                                            public void onComplete(Task<String> task) {
                                                if (!task.isSuccessful()) {
                                                    Log.d(TAG, "No device token", task.getException());
                                                    return;
                                                }
                                                String deviceToken = "Here is your device token: " + task.getResult();

                                                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                sendIntent.setType("text/plain");
                                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Device token");
                                                sendIntent.putExtra(Intent.EXTRA_TEXT, deviceToken);
                                                startActivity(Intent.createChooser(sendIntent, getResources()
                                                        .getString(R.string.share_using)));
                                            }
                                        });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Returning true consumes the long press, so the click listener does
                            // not also open the footer URL.
                            return true;
                        }
                    });
                }
            } catch (NullPointerException e) {
                // no footer image configured
            }

            // The adapter and the click listener share the same SideMenu instance.
            NavigationMenuAdapter adapter = new NavigationMenuAdapter(this, sideMenu);
            navigationMenuList.setAdapter(adapter);
            navigationMenuList.setOnItemClickListener(new DrawerItemClickListener());

    }

    /**
     * Maps a row position straight into sideMenu.getListObjects(). It relies on the adapter
     * showing one row per list object, in the same order.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SideMenuRow row = sideMenu.getListObjects().get(position);
            String url = row.getUrl();
            startActivity(WebActivity.getLaunchIntent(MainActivity.this, url, false));
        }
    }



    /**
     * Parses the launch URL into an AnalyticsObj. An empty result stores and sends nothing.
     * Otherwise its string form and the current time in milliseconds overwrite the previous values
     * in "ANALYTICS_DATA_KEY". apply() writes asynchronously, then a notification-open event is
     * sent through the inherited mTracker.
     */
    private void saveAnalyticsData(String applicationLogUrl) {
        AnalyticsObj analyticsObj = AnalyticsObj.getInstanceFromUrl(applicationLogUrl);

        if (analyticsObj.isEmpty()) {
            return;
        }

        SharedPreferences pref = getSharedPreferences("ANALYTICS_DATA_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ANALYTICS_PARAMS", analyticsObj.toString());
        editor.putLong("ANALYTICS_TIMESTAMP", new Date().getTime());
        editor.apply();

        TalmeliaAnalytics.sendNotificationOpenEvent(mTracker, analyticsObj.getNotificationId());
    }


    /**
     * Called once per tab, in index order, so the tab's position equals its index. Each tab hosts
     * a ContentFragment in R.id.realtabcontent, with a bundle built from the tab type and URL.
     */
    private void initTabHost(String tabName, TabObj object, String url) {
        Log.d("initTabHost", (url == null ? "null" : url) + " ; " + object.getCategoryPath());
        tabs.setup(this, this.getSupportFragmentManager(), R.id.realtabcontent);
        tabs.addTab(createTab(tabName, getTabStates(object)), ContentFragment.class, getBundleForTab(object, url));
    }

    /**
     * The label is empty, so only the state icon shows.
     */
    private TabHost.TabSpec createTab(String tabName, StateListDrawable drawable) {
        TabHost.TabSpec tabSpec = tabs.newTabSpec(tabName);
        tabSpec.setIndicator("", drawable);
        return tabSpec;
    }


    /**
     * Each known TabType chooses its own ContentFragment factory, and all of them receive the URL.
     * Any other type gets an empty Bundle.
     */
    private Bundle getBundleForTab(TabObj object, String url) {
        Bundle bundle = new Bundle();
        if(object.getType() == TabType.WEBVIEW) {
            bundle = ContentFragment.getBundleWeb(object.getPageUrl(), url);
        } else if (object.getType() == TabType.SOCIAL) {
            bundle = ContentFragment.getBundleSocial((ArrayList)object.getSocialObjects(), url);
        } else if (object.getType() == TabType.MENU) {
            bundle = ContentFragment.getBundleCategory(object.getCategoryUrl(), object.getCategoryPath(), url);
        } else if (object.getType() == TabType.WEBVIEW_WITH_WIDGET) {
            bundle = ContentFragment.getBundleCategoryGoogle((ArrayList)object.getGoogleObjs(), url);
        }
        return bundle;
    }

    /**
     * The selected state shows the "on" icon. The negated attribute matches every unselected
     * state, so the two entries cover both cases.
     */
    private StateListDrawable getTabStates(TabObj object) {
        ImageData onImageData = object.getIconOn();
        ImageData offImageData = object.getIconOff();

        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] {android.R.attr.state_selected},
                TalmeliaApplication.getAssetsManager().getImage(onImageData.getImageName(), getApplicationContext()));
        sld.addState(new int[] {-android.R.attr.state_selected},
                TalmeliaApplication.getAssetsManager().getImage(offImageData.getImageName(), getApplicationContext()));

        return sld;
    }

    @Override
    protected int getActionBarViewId() {
        return R.layout.custom_action_bar;
    }

    @Override
    protected void attachActionBarViews(View view) {
        super.attachActionBarViews(view);

            // mainBar is created only here, and initActionBarViews below uses it without a null
            // check.
            mainBar = new MainBar(view, getApplicationContext());

    }

    @Override
    protected void initActionBarViews() {
        super.initActionBarViews();

            mainBar.setIconImages();

            mainBar.setCartBadge();

            mainBar.setTitleEnabled(false);
            mainBar.setSearchEnabled(true);
            mainBar.setLogoEnabled(true);
            mainBar.setBackEnabled(false);

            // This activity receives the bar's menu, search, logo and back callbacks.
            mainBar.setBlenderBarListener(this);


    }

    public MainBar getMainBar() {
        return mainBar;
    }

    /**
     * Connect counts are ignored on this screen.
     */
    @Override
    public void setConnectCount(int count) {

    }

    @Override
    public void showNavBar() {
        // Resting position is tabs height minus widget height, which puts the bar at the bottom.
        // For example, 1000 - 100 = 900, so a bar at 1100 animates back to 900.
        if (tabWidgetContainer.getY() > tabs.getHeight() - tabWidget.getHeight()) {
            tabWidgetContainer.animate().y(tabs.getHeight() - tabWidget.getHeight());
        }
    }

    @Override
    public void hideNavBar() {

        // Hides only when the bar is exactly at rest, which is not the case mid-animation. It
        // moves to tabs height plus the container's own height, e.g. 1000 + 100 = 1100, below the
        // visible area.
        if (tabWidgetContainer.getY() == tabs.getHeight() - tabWidget.getHeight()) {
            tabWidgetContainer.animate().y(tabs.getHeight() + tabWidgetContainer.getHeight());
        }
    }

    @Override
    public void setConfirmAlertDialog() {
        showConfirmDialog();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch on the indicator of the tab already shown resets that tab's ContentFragment to
        // its first page.
        if (tabs.getCurrentTabTag().equals(v.getTag())) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            if (fragment instanceof ContentFragment) {
                ((ContentFragment) fragment).clearBackStack();
            }

        }
        // Returning false leaves the event to the tab widget, so normal tab switching still
        // happens.
        return false;
    }


    @Override
    public void onMenuClick() {
        // Toggles the left drawer.
        if (navigationMenu.isDrawerOpen(Gravity.LEFT)) {
            navigationMenu.closeDrawer(Gravity.LEFT);
        } else {
            navigationMenu.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onSearchClick() {
        startActivity(SearchActivity.getLaunchIntent(this));
    }

    @Override
    public void onLogoClick() {
        // Starts MainActivity without a URL, so it opens on the configured default tab.
        startActivity(MainActivity.getLaunchIntent(this));
    }

    @Override
    public void onBackClick() {
        // FragmentTabHost tags each tab fragment with its tab name, so this finds the fragment of
        // the current tab.
        Fragment current = getCurrentFragment();

        OnBackPressedListener listener = null;

        if( current instanceof OnBackPressedListener) {
            listener = (OnBackPressedListener) current;
        }

        if ( listener != null) {
            listener.onBackPressed();
        } else {
            // This calls super, not onBackPressed, because this class's onBackPressed calls back
            // into onBackClick.
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key and the bar's back button take the same route.
        onBackClick();
    }

    private int getResourceIdByImageData(ImageData data) {
        String image = data.getImageName();
        // Drops everything from the first dot, e.g. "icon.png" gives "icon". getIdentifier returns
        // 0 when no drawable has that name.
        String imageNameWithOutFormat = image.split("\\.")[0];
        return getResources().getIdentifier(imageNameWithOutFormat,"drawable", getPackageName());
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
    }

    @Override
    public void setCartCount(int count, boolean isCountDone) {
        // Guarded because the count can be pushed before attachActionBarViews has created the bar.
        if (mainBar != null) {
            mainBar.setCartCount(count, isCountDone);
        }
    }

    @Override
    protected void onDestroy() {
        if (mainBar != null) {
            // Detaches this activity from the bar before the activity is torn down.
            mainBar.removeBlenderBarListener();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is kept on and shown over the lock screen while this activity is resumed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        SharedPreferences preferences =
                getSharedPreferences("COUNT_NAME_KEY", Context.MODE_PRIVATE);
        // Restores the cart badge from the stored count, with 0 when none is stored. The count is
        // not marked as done.
        mainBar.setCartCount(preferences.getInt("COUNT_KEY", 0), false);
    }
}
