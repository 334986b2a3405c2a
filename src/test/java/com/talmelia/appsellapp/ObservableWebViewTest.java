/*
 * Checks how ObservableWebView adds stored utm values to the URLs it loads, and how its link
 * handling sorts tapped URLs. Settings links change private path fields. Cart and connect links
 * reach the account listener. An outside scheme starts another activity. Shop links either load in
 * place or go to the URL listener. The test class is both listeners, so each callback lands as a
 * line of text in reported, which the assertions compare in order. Taps go straight to the WebView
 * client that the view installs, and Robolectric's shadow records the last URL loaded.
 */
package com.talmelia.appsellapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.talmelia.appsellapp.models.AnalyticsObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The utm values that ObservableWebView adds, and the links that it takes from pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservableWebViewTest implements ObservableWebView.SetAccountDataListener, ObservableWebView.SetUrlDataListener {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Callback lines in the order they arrive, such as "cart 4 true". The list is fresh for each
     * test because JUnit makes a new instance for each test method.
     */
    private final List<String> reported = new ArrayList<>();
    private Activity screen;
    private ObservableWebView web;

    @Before
    public void setUp() throws Exception {
        // Resets app state as a new process would, then installs the settings plist with no edits,
        // so the home host and paths that the view reads come from the same data in every test.
        AppHost.newProcess();
        AppHost.installSettings(null);
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        web = new ObservableWebView(screen);
        web.setSetAccountDataListener(this);
        web.setUrlDataListener(this);
        // With redirects allowed, links to other pages of the shop go to setUrlData instead of
        // loading here. The last test turns this off to show the other case.
        web.setAllowRedirect(true);
    }

    @Test
    public void storedUtmValuesGoOnTheHomeHostsUrlsUntilTheyExpire() {
        // Stored 24 hours and one minute ago, so still fresh: the stored params are appended, with
        // an empty utm_content added after them.
        storeUtm(24);
        web.loadUrl("http://shop.example/shoes");
        assertEquals("http://shop.example/shoes?utm_source=push&utm_medium=app&utm_campaign=winter&utm_content=", loaded());
        web.loadUrl("http://shop.example/shoes?size=40");
        // A URL that already has a query gets the params joined with "&" instead of "?".
        assertEquals("http://shop.example/shoes?size=40&utm_source=push&utm_medium=app&utm_campaign=winter&utm_content=", loaded());
        web.loadUrl("http://social.example/shop");
        // A host other than the shop's is loaded unchanged.
        assertEquals("http://social.example/shop", loaded());

        // Stored 25 hours and one minute ago, which is past the limit, so the limit lies between
        // these two ages.
        storeUtm(25);
        web.loadUrl("http://shop.example/shoes");
        assertEquals("http://shop.example/shoes", loaded());
        // Expired params are removed from the preferences, not just skipped.
        assertFalse(utm().contains(AnalyticsObj.ANALYTICS_PARAMS));
    }

    @Test
    public void shopCallbacksSetPathsCountTheCartAndReportConnects() throws Exception {
        // Query values are percent-decoded before they are stored, so shop%2Fadd becomes shop/add.
        // A key left out keeps the field's default, as addToCartUrlPath shows.
        tap("ecom://settings?Product-Add-To-Cart-Alt=shop%2Fadd&Product-Remove-From-Cart=shop%2Fremove");
        assertEquals("shop/add", field("addToCartUrlPathAlt"));
        assertEquals("checkout/cart/add", field("addToCartUrlPath"));
        assertEquals("shop/remove", field("removeFromCartUrlPath"));

        tap("ecom://cart/3");
        // The path after the count marks the outcome: a plain count reports false, while the
        // inc/success form reports true.
        tap("ecom://cart/4/inc/success");
        tap("ecom://connect/2");
        assertEquals(List.of("cart 3 false", "cart 4 true", "connect 2"), reported);
        // The count is also persisted, and the later value, 4, replaces 3.
        assertEquals(4, app.getSharedPreferences(ObservableWebView.COUNT_NAME_KEY, 0).getInt(ObservableWebView.COUNT_KEY, 0));
    }

    @Test
    public void whatsappLinksOpenOutside() {
        tap("whatsapp://send?text=hello");
        // The link is handed to the system as an ACTION_VIEW intent with the same URI instead of
        // being loaded in the view.
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("whatsapp://send?text=hello", outside.getDataString());
    }

    @Test
    public void samePathCheckoutAndCartLoadInPlaceOtherLinksGoToTheScreen() {
        web.loadUrl("http://shop.example/shoes");
        // The same path with another query, the one-page checkout and the cart page all load in
        // the view, and none of them reaches the listener, as the single reported entry below
        // proves.
        tap("http://shop.example/shoes?page=2");
        tap("http://shop.example/onepagecheckout");
        tap("http://shop.example/checkout/cart/");
        assertEquals("http://shop.example/checkout/cart/", loaded());
        // A different path on the shop's host is handed to setUrlData, where the screen that owns
        // the view can open it.
        tap("http://shop.example/dresses");
        assertEquals(List.of("screen http://shop.example/dresses"), reported);

        // Without redirects, the same kind of link loads in place and reported stays at one entry.
        web.setAllowRedirect(false);
        tap("http://shop.example/hats");
        assertEquals("http://shop.example/hats", loaded());
        assertEquals(1, reported.size());
    }

    private void tap(String url) {
        // Calls the client's String overload directly, as the WebView does when a page link is
        // followed, so no page has to be rendered.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private String loaded() {
        return shadowOf((WebView) web).getLastLoadedUrl();
    }

    private Object field(String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on ObservableWebView itself, private ones
        // included, and setAccessible then opens them for reading.
        java.lang.reflect.Field field = ObservableWebView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(web);
    }

    private SharedPreferences utm() {
        return app.getSharedPreferences(AnalyticsObj.ANALYTICS_DATA_KEY, 0);
    }

    private void storeUtm(int hoursAgo) {
        // commit writes synchronously, so the view sees the values on the very next loadUrl. The
        // extra 60 000 ms puts the age one minute past the whole-hour mark.
        utm().edit().putString(AnalyticsObj.ANALYTICS_PARAMS, "utm_source=push&utm_medium=app&utm_campaign=winter")
                .putLong(AnalyticsObj.ANALYTICS_TIMESTAMP, System.currentTimeMillis() - hoursAgo * 3600_000L - 60_000).commit();
    }

    @Override
    public void setCartCount(int cartCount, boolean isSuccessful) {
        reported.add("cart " + cartCount + " " + isSuccessful);
    }

    @Override
    public void setConnectCount(int unread) {
        reported.add("connect " + unread);
    }

    @Override
    public void setUrlData(String urlData) {
        reported.add("screen " + urlData);
    }
}
