/*
 * Checks MainActivity's side drawer, action bar buttons and cart badge. Each test starts
 * MainActivity through AppHost after installing the plist, which one test edits to switch features
 * off. Started activities are read from the shadow's queue of started intents. The drawer and
 * long-press cases drive the main looper by hand, because their work is posted to it.
 */
package com.talmelia.appsellapp.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talmelia.appsellapp.AppHost;
import com.talmelia.appsellapp.ObservableWebView;
import com.talmelia.appsellapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

import standin.ShadowFirebaseMessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's side menu and action bar, on the stand-in server's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuAndBarTest {

    @Before
    public void setUp() throws Exception {
        // Only a process reset happens here. Each test installs its own settings, since one of
        // them edits the plist first.
        AppHost.newProcess();
    }

    @Test
    public void menuButtonTogglesTheDrawerWhoseRowsOpenWebActivity() throws Exception {
        AppHost.installSettings(null);
        MainActivity main = AppHost.startMain(null).get();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout_MainActivity);
        View menuButton = bar(main).findViewById(R.id.menuImageBtn_CustomActionBar);

        menuButton.performClick();
        // The drawer slides over time, so it reports open only after its animation has been run to
        // the end.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // A second tap on the same button closes the drawer again.
        menuButton.performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        ListView rows = main.findViewById(R.id.navigationListView_MainActivity);
        assertEquals(0xFF1F3A5F, ((ColorDrawable) main.findViewById(R.id.navigationMenu_MainActivity).getBackground()).getColor());
        // Builds the row view straight from the adapter; no layout pass of the list is needed.
        View first = rows.getAdapter().getView(0, null, rows);
        TextView title = first.findViewById(R.id.rowTitle_NavigationMenuAdapter);
        assertEquals("My account", title.getText().toString());
        // The colours here and below come from the plist's menu settings.
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        View separator = first.findViewById(R.id.lineView_NavigationMenuAdapter);
        assertEquals(0x80FFFFFF, ((ColorDrawable) separator.getBackground()).getColor());
        assertEquals(View.VISIBLE, separator.getVisibility());
        // The row at position 2 hides its separator while keeping its space, unlike the first row.
        assertEquals(View.INVISIBLE, rows.getAdapter().getView(2, null, rows)
                .findViewById(R.id.lineView_NavigationMenuAdapter).getVisibility());

        // Clicks the row at position 1 through the ListView, so its item listener runs.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertWebActivity(shadowOf(main).getNextStartedActivity(), "http://shop.example/orders");
    }

    @Test
    public void footerImageOpensItsPageAndALongPressSharesTheToken() throws Exception {
        AppHost.installSettings(null);
        MainActivity main = AppHost.startMain(null).get();
        View footer = main.findViewById(R.id.cardsImage_MainActivity);

        // A plain click opens the footer's page in WebActivity.
        footer.performClick();
        assertWebActivity(shadowOf(main).getNextStartedActivity(), "http://shop.example/cards");
        // true means the long press was consumed.
        assertTrue(footer.performLongClick());
        // The token comes from an asynchronous task whose result is delivered on the main looper,
        // so the share starts only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent that carries the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Here is your device token: " + FirebaseMessaging.getInstance().getToken().getResult(),
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Without a token, as offline, the long press shares nothing.
        ShadowFirebaseMessaging.setFailure(new IOException("SERVICE_NOT_AVAILABLE"));
        // After setFailure the next token request fails, so this long press must start no activity
        // at all.
        assertTrue(footer.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void barButtonsOpenTheirScreens() throws Exception {
        AppHost.installSettings(null);
        MainActivity main = AppHost.startMain(null).get();
        View bar = bar(main);

        bar.findViewById(R.id.searchImageBtn_CustomActionBar).performClick();
        // Search opens SearchActivity rather than a web page.
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        bar.findViewById(R.id.cartImageBtn_CustomActionBar).performClick();
        assertWebActivity(shadowOf(main).getNextStartedActivity(), "http://shop.example/checkout/cart/");
        // The logo starts MainActivity again.
        bar.findViewById(R.id.logoImageView_CustomActionBar).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cartBadgeShowsTheStoredCountTintedAndPlacedFromCartProp() throws Exception {
        AppHost.installSettings(null);
        ActivityController<MainActivity> controller = AppHost.startMain(null);
        TextView badge = bar(controller.get()).findViewById(R.id.countText_CustomActionBar);
        // No count is stored yet, so the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(0xFF212121, badge.getCurrentTextColor());
        assertEquals(0xFFFFC107, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) badge.getLayoutParams();
        // Placed by the plist's cart settings: shifted right and level with the top.
        assertTrue(place.leftMargin > 0);
        assertEquals(0, place.topMargin);

        storeCartCount(controller.get(), 3);
        // The badge reads the stored count on resume, so the stored value shows only after a pause
        // and a resume.
        controller.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
    }

    @Test
    public void plistSwitchesOffSearchAndTheCartBadge() throws Exception {
        // Flips the two flags in the plist text before it is installed. The replaced strings must
        // match the plist exactly, or nothing changes.
        AppHost.installSettings(plist -> plist.replace("<key>ShowSearch</key><true/>", "<key>ShowSearch</key><false/>")
                .replace("<key>ShowCartTotal</key><true/>", "<key>ShowCartTotal</key><false/>"));
        ActivityController<MainActivity> controller = AppHost.startMain(null);
        storeCartCount(controller.get(), 3);
        controller.pause().resume();

        View bar = bar(controller.get());
        assertEquals(View.GONE, bar.findViewById(R.id.searchImageBtn_CustomActionBar).getVisibility());
        // The badge stays hidden even with a count of 3 stored.
        assertEquals(View.GONE, bar.findViewById(R.id.countText_CustomActionBar).getVisibility());
    }

    private static void storeCartCount(MainActivity main, int count) {
        // commit writes synchronously, so the count is in place before the activity resumes.
        main.getSharedPreferences(ObservableWebView.COUNT_NAME_KEY, 0).edit().putInt(ObservableWebView.COUNT_KEY, count).commit();
    }

    private static View bar(MainActivity main) {
        return main.getSupportActionBar().getCustomView();
    }

    /** Runs the drawer's slide to its end, as the frames that draw it do. */
    private static void settle(DrawerLayout drawer) {
        // 30 frames of 40 ms move the clock 1.2 s. computeScroll after each frame carries the
        // settle on, since nothing draws the drawer here.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            drawer.computeScroll();
        }
    }

    private static void assertWebActivity(Intent started, String url) {
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        // The URL travels as the "URL_KEY" string extra.
        assertEquals(url, started.getStringExtra("URL_KEY"));
    }
}
