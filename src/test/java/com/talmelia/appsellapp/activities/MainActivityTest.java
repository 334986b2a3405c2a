/*
 * Drives MainActivity through Robolectric against the test server's data: tabs built from the
 * plist, web screens stacked inside a tab, back handling, and start links that pick a tab and a
 * page. Each tab is a fragment tagged with its tab tag, and the current screen is that fragment's
 * child in frameLayout_ContentFragment. The static helpers screen, loaded and rows find it, and
 * SideMenuAndBarTest reuses them. Fragment transactions run on the main looper, so the helpers
 * idle it before looking.
 */
package com.talmelia.appsellapp.activities;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.talmelia.appsellapp.AppHost;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.StandIn;
import com.talmelia.appsellapp.fragments.CategoryFragment;
import com.talmelia.appsellapp.fragments.ChildWebFragment;
import com.talmelia.appsellapp.models.AnalyticsObj;
import com.talmelia.appsellapp.models.DataObj;
import com.talmelia.appsellapp.models.GoogleObj;
import com.talmelia.appsellapp.models.SocialObj;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tabs of MainActivity and the screens they stack, on the stand-in
 * server's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs around each test: a new app process and a server started on a free port, stopped
     * afterwards.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        // The unedited plist, so the tab names, rows and colours checked below come from the
        // server's data.
        AppHost.installSettings(null);
    }

    @Test
    public void oneTabPerPlistTabEachShowingItsFirstScreen() throws Exception {
        MainActivity main = AppHost.startMain(null).get();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);

        assertEquals("tab0", tabs.getCurrentTabTag());
        // Tabs are tagged from tab0 upward, and this plist gives none past tab3.
        assertNull(shadowOf(tabs).getSpecByTag("tab4"));
        assertEquals("http://shop.example/", loaded(screen(main)));
        StateListDrawable icon = (StateListDrawable) shadowOf(shadowOf(tabs).getSpecByTag("tab0")).getIndicatorIcon();
        // The indicator icon is a state list. Setting the selected state makes getCurrent return
        // the drawable used when the tab is selected.
        icon.setState(new int[]{android.R.attr.state_selected});
        assertEquals(32, ((BitmapDrawable) icon.getCurrent()).getBitmap().getWidth());
        assertEquals(0xFFF5F5F5, ((ColorDrawable) main.findViewById(R.id.tabContainer).getBackground()).getColor());
        tabs.setCurrentTab(1);
        // tab1 is a category tab, whose rows are DataObj names.
        assertEquals(Arrays.asList("Women", "Men", "Sale"), rows(main));
        tabs.setCurrentTab(2);
        // Social rows give their page URLs.
        assertEquals(Arrays.asList("http://social.example/facebook/shop", "http://social.example/instagram/shop"), rows(main));
        tabs.setCurrentTab(3);
        // The rows here are GoogleObj items, mapped to their URLs.
        assertEquals(Arrays.asList("http://shop.example/about", "http://shop.example/stores"), rows(main));
    }

    @Test
    public void touchingTheSelectedTabReturnsItToItsFirstScreen() throws Exception {
        MainActivity main = AppHost.startMain(null).get();
        Fragment home = screen(main);
        // Each link pushes a new screen onto tab0's stack.
        tapLink(main, "http://shop.example/product/1");
        tapLink(main, "http://shop.example/product/2");
        assertEquals("http://shop.example/product/2", loaded(screen(main)));

        // Robolectric's TabHost makes no tab views (the TabWidget stays empty), so the view that
        // MainActivity would tag "tab0" is made here.
        View tab = new View(main);
        tab.setTag("tab0");
        // A down touch on the tab that is already selected resets that tab's stack.
        main.onTouch(tab, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        // This is the same fragment object, not a new one, so the stack was popped back to its
        // first screen instead of being rebuilt.
        assertEquals(home, screen(main));
    }

    @Test
    public void backPopsTheTabsScreenThenClosesTheApp() throws Exception {
        MainActivity main = AppHost.startMain(null).get();
        tapLink(main, "http://shop.example/product/1");
        // The back button shows once a screen sits above the tab's first one.
        View back = main.getSupportActionBar().getCustomView().findViewById(R.id.backImageBtn_CustomActionBar);
        assertEquals(View.VISIBLE, back.getVisibility());

        // Pops one screen but leaves the activity open.
        back.performClick();
        assertEquals("http://shop.example/", loaded(screen(main)));
        assertFalse(main.isFinishing());
        // With only the first screen left, back closes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void deepLinksSelectTheTabAndOpenWhatFollows() throws Exception {
        // url= gives the address in the clear, and it is loaded in the tab's screen.
        MainActivity main = AppHost.startMain("tab0?url=http://shop.example/sale").get();
        assertEquals("http://shop.example/sale", loaded(screen(main)));

        // curl= carries a percent-encoded address, which is decoded here to the product page with
        // its query intact.
        main = AppHost.startMain("tab0?curl=http%3A%2F%2Fshop.example%2Fproduct%3Fid%3D9").get();
        assertEquals("http://shop.example/product?id=9", loaded(screen(main)));
        // The curl page sits above tab0's first screen, so back returns to the home page.
        main.onBackPressed();
        assertEquals("http://shop.example/", loaded(screen(main)));

        // paths= walks the category tree of tab1 by the given numbers.
        MainActivity menu = AppHost.startMain("tab1?paths=13/3/5").get();
        assertEquals("tab1", ((FragmentTabHost) menu.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        // The category feed is read in the background, so the web screen appears only after it
        // arrives.
        AppHost.runUntil(() -> screen(menu) instanceof ChildWebFragment, 10000);
        assertEquals("http://shop.example/women/dresses", loaded(screen(menu)));

        // tab7 does not exist, so the link falls back to tab0 and its home page, and the url is
        // ignored.
        main = AppHost.startMain("tab7?url=http://shop.example/sale").get();
        assertEquals("tab0", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals("http://shop.example/", loaded(screen(main)));

        // "tab" without a digit names no tab.
        main = AppHost.startMain("custom?curl=http%3A%2F%2Fshop.example%2Ftablets").get();
        // With no tab named, the page opens in the current tab.
        assertEquals("http://shop.example/tablets", loaded(screen(main)));

        main = AppHost.startMain("custom?curl=http%3A%2F%2Fshop.example%2Foffer&utm_source=push").get();
        // The link's utm values are stored, and the shop's own pages get them.
        assertEquals("http://shop.example/offer?utm_source=push&utm_medium=&utm_campaign=&utm_content=", loaded(screen(main)));
    }

    @Test
    public void linkAnalyticsAreStoredWithTheirTime() throws Exception {
        // Taken before the start, so the stored timestamp can be bounded from below.
        long before = System.currentTimeMillis();
        MainActivity main = AppHost.startMain("tab0?utm_source=push&utm_campaign=winter&notification_id=77").get();

        // utm_medium and utm_content are filled in empty, in a fixed order, and notification_id
        // follows them.
        String params = "utm_source=push&utm_medium=&utm_campaign=winter&utm_content=&notification_id=77";
        SharedPreferences stored = main.getSharedPreferences(AnalyticsObj.ANALYTICS_DATA_KEY, 0);
        assertEquals(params, stored.getString(AnalyticsObj.ANALYTICS_PARAMS, null));
        assertTrue(stored.getLong(AnalyticsObj.ANALYTICS_TIMESTAMP, 0) >= before);
        // A link without utm values keeps the stored ones.
        AppHost.startMain("tab0?url=http://shop.example/");
        assertEquals(params, stored.getString(AnalyticsObj.ANALYTICS_PARAMS, null));
    }

    private static void tapLink(MainActivity main, String url) {
        WebView web = (WebView) screen(main).getView();
        // Calls the client as a page link would, then idles so that any fragment transaction the
        // tap starts is applied.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
    }

    public static void idle() {
        // Runs every task already due on the main looper, such as pending fragment commits and
        // posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment screen(MainActivity main) {
        // Idling first applies pending transactions, so the fragment found is the one actually
        // showing.
        idle();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
        // Returns null while a tab has no child screen, as with a list tab before any link; rows
        // relies on that.
        return tab.getChildFragmentManager().findFragmentById(R.id.frameLayout_ContentFragment);
    }

    public static String loaded(Fragment screen) {
        return shadowOf((WebView) screen.getView()).getLastLoadedUrl();
    }

    /** The rows of the current tab's list screen: names, or the URLs that the rows open. */
    public static List<String> rows(MainActivity main) throws InterruptedException {
        idle();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
        // A list tab is its own first screen; a category tab's screen comes once its feed is read.
        AppHost.runUntil(() -> screen(main) != null
                || tab.getView().findViewById(R.id.dataList_ContentFragment).getVisibility() == View.VISIBLE, 10000);
        // Falls back to the tab fragment itself when it is a list tab with no child.
        Fragment screen = screen(main) != null ? screen(main) : tab;
        // A CategoryFragment keeps its rows in a different list view from the content screens.
        ListView list = screen.getView().findViewById(screen instanceof CategoryFragment ? R.id.dataList_MenuFragment : R.id.dataList_ContentFragment);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Any other item type makes the GoogleObj cast throw.
            rows.add(item instanceof DataObj ? ((DataObj) item).getName()
                    : item instanceof SocialObj ? ((SocialObj) item).getSocialPageUrl() : ((GoogleObj) item).getUrl());
        }
        return rows;
    }
}
