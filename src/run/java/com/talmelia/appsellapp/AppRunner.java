/*
 * Runs one app session inside a single test. run starts StandInServer, or points the JVM proxies
 * at a port where nothing listens. It then resets the process through AppHost, launches
 * SplashActivity with the optional link, and prints the dialogs shown, the services started and,
 * with the server, the registration request. If the splash opened MainActivity, showMain waits for
 * the selected tab's first screen, then prints the tabs, that screen, the side menu, and the
 * action bar's buttons and cart badge.
 */
package com.talmelia.appsellapp;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.talmelia.appsellapp.activities.MainActivity;
import com.talmelia.appsellapp.activities.SplashActivity;
import com.talmelia.appsellapp.fragments.CategoryFragment;
import com.talmelia.appsellapp.fragments.WebFragment;
import com.talmelia.appsellapp.models.DataObj;
import com.talmelia.appsellapp.models.GoogleObj;
import com.talmelia.appsellapp.models.SocialObj;
import com.talmelia.appsellapp.models.TabObj;
import com.talmelia.appsellapp.plist.PlistParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a user would, and prints what its screens show.
 * The stand-in server of stubs/ plays the shop's servers unless -Dstandin=off; -Dlink=... is
 * handed to SplashActivity as its URL_KEY extra. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        StandInServer server = null;
        if (!"off".equals(System.getProperty("standin"))) {
            server = new StandInServer(StandInServer.DATA).start(0);
            System.out.println("stand-in server on 127.0.0.1:" + server.getPort() + " (JVM HTTP and HTTPS proxy)");
        } else {
            // Nothing listens here: every request of the app fails, as with the servers down.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "9");
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "9");
        }
        // The process must be reset before the splash starts, so that permissions, parsed settings
        // and WorkManager are fresh.
        AppHost.newProcess();
        String link = System.getProperty("link");
        System.out.println("== SplashActivity" + (link == null ? "" : " (URL_KEY " + link + ")"));
        // The wait is bounded by 30 seconds of real time and returns either way; the checks below
        // cope with a splash that did neither.
        ActivityController<SplashActivity> splash = AppHost.startSplash(link, 30000);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog: " + AppHost.dialogText(dialog));
        }
        System.out.println("services started: " + String.join(", ", AppHost.runStartedServices()));
        if (server != null) {
            StandInServer standIn = server;
            // The wait is up to 10 seconds; only the first registration is printed next to each
            // register request.
            AppHost.runUntil(() -> !standIn.getRegistrations().isEmpty(), 10000);
            for (String request : standIn.getRequests()) {
                if (request.endsWith("/platformapp/register")) {
                    System.out.println("registration: " + request + " " + standIn.getRegistrations().get(0));
                }
            }
        }
        // peekNextStartedActivity leaves the intent in place, so openStarted can still take it
        // with getNextStartedActivity.
        if (shadowOf(splash.get()).peekNextStartedActivity() == null) {
            System.out.println("SplashActivity opened no other screen");
        } else {
            showMain(AppHost.openStarted(splash.get(), MainActivity.class).get());
        }
        // The server stops only at the very end, after MainActivity has had its chance to fetch.
        if (server != null) {
            server.stop();
        }
    }

    private void showMain(MainActivity main) throws InterruptedException {
        System.out.println("== MainActivity" + describeExtra(main));
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        // Let the selected tab make its screen (a category feed is fetched first).
        AppHost.runUntil(() -> firstScreen(main, tabs) != null, 10000);
        List<String> tabNames = new ArrayList<>();
        List<TabObj> tabObjs = PlistParser.getSharedInstance(main).getTabsViews().getTabObjects();
        // Tab tags are "tab" plus the plist index. A null spec means the host built no tab for
        // that entry, which the line reports as missing.
        for (int i = 0; i < tabObjs.size(); i++) {
            tabNames.add("tab" + i + " " + tabObjs.get(i).getType()
                    + (shadowOf(tabs).getSpecByTag("tab" + i) == null ? " (missing)" : ""));
        }
        System.out.println("tabs: " + String.join(", ", tabNames) + "; selected: " + tabs.getCurrentTabTag());
        System.out.println("screen of " + tabs.getCurrentTabTag() + ": " + describe(firstScreen(main, tabs), main, tabs));

        ListView menu = main.findViewById(R.id.navigationListView_MainActivity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            TextView title = menu.getAdapter().getView(i, null, menu).findViewById(R.id.rowTitle_NavigationMenuAdapter);
            // Colours print as eight hex ARGB digits; for example, opaque white, the int -1,
            // prints as #FFFFFFFF.
            rows.add(title.getText() + String.format(" (#%08X)", title.getCurrentTextColor()));
        }
        System.out.println("side menu: " + String.join(", ", rows) + String.format("; background #%08X",
                ((ColorDrawable) main.findViewById(R.id.navigationMenu_MainActivity).getBackground()).getColor()));
        System.out.println("side menu footer image: " + shown(main.findViewById(R.id.cardsImage_MainActivity)));

        View bar = main.getSupportActionBar().getCustomView();
        System.out.println("bar: menu " + shown(bar.findViewById(R.id.menuImageBtn_CustomActionBar))
                + ", back " + shown(bar.findViewById(R.id.backImageBtn_CustomActionBar))
                + ", search " + shown(bar.findViewById(R.id.searchImageBtn_CustomActionBar))
                + ", logo " + shown(bar.findViewById(R.id.logoImageView_CustomActionBar))
                + ", title " + shown(bar.findViewById(R.id.titleTextView_CustomActionBar))
                + ", cart " + shown(bar.findViewById(R.id.cartImageBtn_CustomActionBar)));
        TextView badge = bar.findViewById(R.id.countText_CustomActionBar);
        // The badge text is printed, in quotes, only while the badge is visible.
        System.out.println("cart badge: " + (badge.getVisibility() == View.VISIBLE ? "\"" + badge.getText() + "\"" : "hidden"));
    }

    private static String describeExtra(MainActivity main) {
        String link = main.getIntent().getStringExtra(MainActivity.URL_KEY);
        return link == null ? "" : " (URL_KEY " + link + ")";
    }

    /**
     * Gives the child fragment in the tab's frame if there is one. Otherwise it gives the tab
     * itself when its own list is visible, which is how social and link tabs show. It returns null
     * while the tab or its view does not exist yet, and the wait in showMain polls it.
     */
    private static Fragment firstScreen(MainActivity main, FragmentTabHost tabs) {
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
        if (tab == null || tab.getView() == null) {
            return null;
        }
        Fragment screen = tab.getChildFragmentManager().findFragmentById(R.id.frameLayout_ContentFragment);
        if (screen != null) {
            return screen;
        }
        ListView list = tab.getView().findViewById(R.id.dataList_ContentFragment);
        return list.getVisibility() == View.VISIBLE ? tab : null;
    }

    private static String describe(Fragment screen, MainActivity main, FragmentTabHost tabs) {
        if (screen == null) {
            return "nothing";
        }
        if (screen instanceof WebFragment) {
            // Relies on the WebFragment's root view being the WebView; the shadow reports the last
            // URL it loaded.
            return "web page " + shadowOf((android.webkit.WebView) screen.getView()).getLastLoadedUrl();
        }
        // A CategoryFragment keeps its rows in its own list; the tab's list serves social and link
        // tabs.
        ListView list = screen.getView().findViewById(screen instanceof CategoryFragment
                ? R.id.dataList_MenuFragment : R.id.dataList_ContentFragment);
        Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof DataObj) {
                // " >" marks a category with subcategories; since DataObj leaves children null
                // when empty, non-null means at least one.
                rows.add(((DataObj) item).getName() + (((DataObj) item).getChildren() == null ? "" : " >"));
            } else if (item instanceof SocialObj) {
                rows.add("[" + ((SocialObj) item).getButtonImage() + "] " + ((SocialObj) item).getSocialPageUrl());
            } else if (item instanceof GoogleObj) {
                rows.add(((GoogleObj) item).getTitle() + " -> " + ((GoogleObj) item).getUrl());
            }
        }
        return "list of " + rows.size() + ": " + String.join(", ", rows);
    }

    /**
     * Any visibility other than VISIBLE, whether INVISIBLE or GONE, prints as hidden.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
