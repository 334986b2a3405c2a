/*
 * Robolectric tests drive the app's web screens by handing URLs straight to each WebView's client
 * through tap, then checking which screen loaded the URL or which activity intent was started.
 * MainActivity keeps links on the current tab's stack. WebActivity sends its links on to
 * NavigationWebActivity, which loads them in place. Each test begins in setUp with AppHost's fresh
 * process and settings. The helpers tap and settle run the main looper so that work posted in
 * response to a link or a scroll has finished before the assertions read the views.
 */
package com.talmelia.appsellapp.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talmelia.appsellapp.AppHost;
import com.talmelia.appsellapp.ObservableWebView;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.fragments.ChildWebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static com.talmelia.appsellapp.activities.MainActivityTest.loaded;
import static com.talmelia.appsellapp.activities.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Where links go from each web screen, the tab bar on scrolling, WebActivity,
 * NavigationWebActivity, SearchActivity and the dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Before
    public void setUp() throws Exception {
        // This runs before every test, so no test sees screens, preferences or dialogs left by
        // another.
        AppHost.newProcess();
        // Passing null leaves the settings as installed; TabListsTest passes a function that
        // rewrites the plist text.
        AppHost.installSettings(null);
    }

    @Test
    public void linksGoOnTheTabsStackAndWebActivityOpensNavigationWebActivityWithoutRedirects() {
        MainActivity main = AppHost.startMain(null).get();
        // The home page is the first screen of the current tab; screen and loaded are shared
        // helpers from MainActivityTest.
        ChildWebFragment home = (ChildWebFragment) screen(main);
        tap((WebView) home.getView(), "http://shop.example/dresses");
        // The link must push a new screen onto the tab's stack rather than load into home, so the
        // current screen must differ from home.
        assertNotSame(home, screen(main));
        assertEquals("http://shop.example/dresses", loaded(screen(main)));
        TextView badge = main.getSupportActionBar().getCustomView().findViewById(R.id.countText_CustomActionBar);
        tap((WebView) screen(main).getView(), "ecom://cart/2");
        assertEquals("2", badge.getText().toString());
        assertEquals(null, badge.getAnimation());
        WebView page = (WebView) screen(main).getView();
        // This link is handled without idling the looper, so the badge animation for the
        // inc/success form has to be started during URL handling itself.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ecom://cart/3/inc/success");
        assertNotNull(badge.getAnimation());

        // The two-argument launch intent carries the page URL that the activity's single fragment
        // loads.
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                WebActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), "http://shop.example/help")).setup().get();
        assertEquals("http://shop.example/help", shadowOf((WebView) web.fragment.getView()).getLastLoadedUrl());
        tap((WebView) web.fragment.getView(), "http://shop.example/faq");
        // WebActivity does not load the tapped link itself; it starts NavigationWebActivity with
        // the URL in the URL_KEY extra.
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(NavigationWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://shop.example/faq", next.getStringExtra("URL_KEY"));

        // Recreated, as on rotation, it keeps its one page, which still hands links on.
        web = Robolectric.buildActivity(WebActivity.class,
                WebActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), "http://shop.example/help")).setup().recreate().get();
        // Counting the fragments catches a second page added on top of the restored one.
        assertEquals(1, web.getSupportFragmentManager().getFragments().size());
        assertEquals("http://shop.example/help", shadowOf((WebView) web.fragment.getView()).getLastLoadedUrl());
        tap((WebView) web.fragment.getView(), "http://shop.example/faq");
        assertEquals(NavigationWebActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        // The intent captured above is replayed as-is, so this checks the extras that WebActivity
        // really sends.
        NavigationWebActivity navigation = Robolectric.buildActivity(NavigationWebActivity.class, next).setup().get();
        WebView navigationWeb = (WebView) navigation.fragment.getView();
        tap(navigationWeb, "http://shop.example/faq/shipping");
        // Here the link loads in the same WebView and is not handed on to another activity.
        assertEquals("http://shop.example/faq/shipping", shadowOf(navigationWeb).getLastLoadedUrl());
    }

    @Test
    public void scrollingDownHidesTheTabBarAndUpOrNearTheTopShowsIt() {
        MainActivity main = AppHost.startMain(null).get();
        View tabBar = main.findViewById(R.id.tabContainer);
        // The bar's resting y is the reference for the checks below; a larger y means it has slid
        // down out of view.
        float rest = tabBar.getY();
        WebView web = (WebView) screen(main).getView();

        web.scrollTo(0, 300);
        settle();
        // A 300 px scroll down from the top hides the bar.
        assertTrue(tabBar.getY() > rest);
        web.scrollTo(0, 250);
        settle();
        // Scrolling back up by 50 px, from 300 to 250, shows it again; the 0.5 tolerance absorbs
        // float rounding in the position.
        assertEquals(rest, tabBar.getY(), 0.5);
        web.scrollTo(0, 600);
        settle();
        // An upward move of only 10 px, from 600 to 590, leaves the bar hidden, so the upward
        // distance that shows it lies between 10 and 50 px.
        web.scrollTo(0, 590);
        settle();
        assertTrue(tabBar.getY() > rest);
        // Scrolling to y 3, close to the top, brings the bar back.
        web.scrollTo(0, 3);
        settle();
        assertEquals(rest, tabBar.getY(), 0.5);
    }

    @Test
    public void webActivityShowsThePlistsCloseAndLogoAndCloseFinishes() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                WebActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), "http://shop.example/help", false)).setup().get();
        View bar = web.getSupportActionBar().getCustomView();
        ImageView close = bar.findViewById(R.id.closeImageBtn_CustomWebViewActionBar);
        ImageView logo = bar.findViewById(R.id.logoImageView_CustomWebViewActionBar);
        // The casts fail the test if either image is not a BitmapDrawable; the logo must also be
        // 80 px wide.
        assertEquals(80, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertTrue(close.getDrawable() instanceof BitmapDrawable);

        close.performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void navigationWebActivityHasBackLogoAndBadgeButNoSearchOrMenu() {
        // The count is committed synchronously before the activity is built, so the badge can show
        // the stored value from its first layout.
        RuntimeEnvironment.getApplication().getSharedPreferences(ObservableWebView.COUNT_NAME_KEY, 0).edit()
                .putInt(ObservableWebView.COUNT_KEY, 5).commit();
        NavigationWebActivity navigation = Robolectric.buildActivity(NavigationWebActivity.class,
                NavigationWebActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), "http://shop.example/faq", false)).setup().get();
        View bar = navigation.getSupportActionBar().getCustomView();
        assertEquals("http://shop.example/faq", shadowOf((WebView) navigation.fragment.getView()).getLastLoadedUrl());
        // This action bar keeps back, logo and badge but hides the search and menu buttons.
        assertEquals(View.GONE, bar.findViewById(R.id.searchImageBtn_CustomActionBar).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.menuImageBtn_CustomActionBar).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.logoImageView_CustomActionBar).getVisibility());
        assertEquals("5", ((TextView) bar.findViewById(R.id.countText_CustomActionBar)).getText().toString());

        bar.findViewById(R.id.backImageBtn_CustomActionBar).performClick();
        assertTrue(navigation.isFinishing());
    }

    @Test
    public void searchLoadsTheSearchUrlWithTheTextAndItsLinksOpenNavigationWebActivity() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.getLaunchIntent(RuntimeEnvironment.getApplication())).setup().get();
        View bar = search.getSupportActionBar().getCustomView();
        EditText text = bar.findViewById(R.id.editTextSearch_CodeFragment);
        WebView web = (WebView) search.fragment.getView();
        // Nothing is loaded before the text changes: on a device, Log.v("loadUrl", null) throws.
        assertTrue(ShadowLog.getLogsForTag("loadUrl").isEmpty());

        // Each text change loads the search URL with the current text as the q parameter.
        text.setText("a");
        assertEquals("http://shop.example/search?q=a", shadowOf(web).getLastLoadedUrl());
        text.setText("ab");
        assertEquals("http://shop.example/search?q=ab", shadowOf(web).getLastLoadedUrl());
        // Clearing the text still loads the URL, now with an empty q, rather than skipping the
        // load.
        text.setText("");
        assertEquals("http://shop.example/search?q=", shadowOf(web).getLastLoadedUrl());

        tap(web, "http://shop.example/product/7");
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(NavigationWebActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes the test fail when the REDIRECT_KEY extra is missing, as well
        // as when it is true.
        assertFalse(next.getBooleanExtra("REDIRECT_KEY", true));
        bar.findViewById(R.id.cancelBtn_SearchActivity).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void confirmDialogOpensTheCartAndTheWaitingDialogComesAndGoes() {
        MainActivity main = AppHost.startMain(null).get();
        main.setConfirmAlertDialog();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The cart is opened by the negative button.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets any work the click posts run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent cart = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals("http://shop.example/checkout/cart/", cart.getStringExtra("URL_KEY"));

        // The waiting dialog must be a ProgressDialog, and dismissing it hides that same instance.
        main.showWaitingDialog("Loading");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        main.dismissWaitingDialog();
        assertFalse(waiting.isShowing());
    }

    /**
     * This acts like a tap on a link in the page and ignores the client's boolean result; idling
     * afterwards lets screen changes and started activities finish.
     */
    private static void tap(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing the main looper's clock by one second lets anything scheduled within that time,
     * such as a delayed move of the tab bar, complete.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
