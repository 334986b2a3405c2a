/*
 * Robolectric tests open one tab of MainActivity and drive its list: the category menu in tab 1,
 * the social list in tab 2 and the link list in tab 3. Each test installs settings before the
 * activity starts, sometimes rewriting the plist text to change the category path or the feed. The
 * helpers open, listOf and click, together with rows, screen, loaded and idle from
 * MainActivityTest, switch tabs, find the list and tap rows, and they idle so that loads and
 * screen changes finish before the checks.
 */
package com.talmelia.appsellapp.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.talmelia.appsellapp.AppHost;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.StandIn;
import com.talmelia.appsellapp.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.talmelia.appsellapp.activities.MainActivityTest.idle;
import static com.talmelia.appsellapp.activities.MainActivityTest.loaded;
import static com.talmelia.appsellapp.activities.MainActivityTest.rows;
import static com.talmelia.appsellapp.activities.MainActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

/**
 * The category menu, social and link lists in MainActivity's tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class TabListsTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void categoryWithChildrenOpensThemTitledAndALeafOpensItsLink() throws Exception {
        // The settings must be in place before startMain so that the activity reads them.
        AppHost.installSettings(null);
        MainActivity main = open(1);
        // The first category has children, so tapping it pushes a menu of them and shows its name
        // as the action bar title.
        click(main, 0);
        assertEquals(Arrays.asList("Dresses", "Shoes"), rows(main));
        TextView title = main.getSupportActionBar().getCustomView().findViewById(R.id.titleTextView_CustomActionBar);
        assertEquals("Women", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());

        // Shoes has no children, so tapping it opens its link in the tab.
        click(main, 1);
        assertEquals("http://shop.example/women/shoes", loaded(screen(main)));
        // Back from the page returns to the child list, not to the top level.
        main.onBackPressed();
        assertEquals(Arrays.asList("Dresses", "Shoes"), rows(main));
    }

    @Test
    public void categoryPathChoosesTheListedLevel() throws Exception {
        // Setting CategoryPath to 13/4 makes the menu open at that path's level of the feed, which
        // lists only Shirts.
        AppHost.installSettings(plist -> plist.replace("<key>CategoryPath</key><string></string>",
                "<key>CategoryPath</key><string>13/4</string>"));
        assertEquals(Collections.singletonList("Shirts"), rows(open(1)));
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesTheListEmpty() throws Exception {
        // Renaming the feed makes its fetch fail.
        AppHost.installSettings(plist -> plist.replace("categories.json", "missing.json"));
        MainActivity main = open(1);
        // Waiting for a screen ensures the empty list is checked after the failed fetch has been
        // handled, not before the menu exists.
        AppHost.runUntil(() -> screen(main) != null, 10000);
        assertEquals(Collections.emptyList(), rows(main));
    }

    @Test
    public void socialAndLinkRowsOpenTheirUrlInTheTabAndBackReturnsToTheList() throws Exception {
        AppHost.installSettings(null);
        MainActivity main = open(2);
        ListView social = listOf(main);
        // The click goes to the image inside row 1, not to the row itself.
        social.getAdapter().getView(1, null, social).findViewById(R.id.imageView_SocialListAdapter).performClick();
        assertEquals("http://social.example/instagram/shop", loaded(screen(main)));
        main.onBackPressed();
        // Back pops the page, leaving no pushed screen, and the menu button shows again.
        assertNull(screen(main));
        View menu = main.getSupportActionBar().getCustomView().findViewById(R.id.menuImageBtn_CustomActionBar);
        assertEquals(View.VISIBLE, menu.getVisibility());

        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        idle();
        ListView links = listOf(main);
        // Row 0 of the link list is tapped through the list, with position 0 and id 0.
        links.performItemClick(links.getAdapter().getView(0, null, links), 0, 0);
        assertEquals("http://shop.example/about", loaded(screen(main)));
        main.onBackPressed();
        assertNull(screen(main));
        // Back from a link page returns to the list and does not finish the activity.
        assertFalse(main.isFinishing());
    }

    private static MainActivity open(int tab) {
        MainActivity main = AppHost.startMain(null).get();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        // Idling after the tab switch lets the tab's fragment attach before its views are read.
        idle();
        return main;
    }

    private static ListView listOf(MainActivity main) {
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        // The social and link tabs keep their list under dataList_ContentFragment, while the menu
        // screen used by click uses dataList_MenuFragment.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
        return tab.getView().findViewById(R.id.dataList_ContentFragment);
    }

    private static void click(MainActivity main, int position) throws InterruptedException {
        // The result of rows is discarded; the call only ensures rows has returned before the
        // menu's list is read.
        rows(main);
        ListView list = screen(main).getView().findViewById(R.id.dataList_MenuFragment);
        // The position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
