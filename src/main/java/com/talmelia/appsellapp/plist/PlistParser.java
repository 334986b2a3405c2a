/*
 * Loads app_configurations.plist through the application's assets manager and turns its root
 * dictionary into the app's configuration: home page, navigation, tabs, search bar and side menu
 * models, a loader color, and the NCRN and SNS_URL strings. All parsing happens once, in the
 * private constructor. getSharedInstance creates and caches one instance, and the getters then
 * return the stored values. If loading or parsing fails, no instance is cached and the next
 * getSharedInstance call tries again.
 */
package com.talmelia.appsellapp.plist;

import android.content.Context;

import com.talmelia.appsellapp.TalmeliaApplication;
import com.talmelia.appsellapp.assets.AssetsException;
import com.talmelia.appsellapp.models.BaseObject;
import com.talmelia.appsellapp.models.HomePage;
import com.talmelia.appsellapp.models.Navigation;
import com.talmelia.appsellapp.models.SearchBar;
import com.talmelia.appsellapp.models.SideMenu;
import com.talmelia.appsellapp.models.TabsViews;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;
import io.keiji.plistparser.PListParser;

import java.io.IOException;
import java.io.InputStream;

public class PlistParser {

    /**
     * Keys looked up in the plist's root dictionary; the file must use exactly these spellings.
     */
    private static final String NCRN = "NCRN";
    private static final String SNS_URL = "SNS_URL";
    private static final String PLATFORM = "Platform";
    private static final String LOADER_COLOR = "LoaderColor";
    private static final String SEARCH_BAR = "SearchBar";
    private static final String SIDE_MENU = "SideMenu";
    private static final String MAIN_URL = "MainUrl";
    private static final String NAVIGATION = "Navigation";
    private static final String TABS = "Tabs";

    private static PlistParser mInstance = null;

    /**
     * Start as empty strings and are replaced by the plist's values once construction succeeds.
     */
    private String ncrn = "";
    private String snsUrl = "";
    private int loaderColor;
    private SideMenu sideMenu;
    private Navigation navigation;
    private TabsViews tabsViews;
    private SearchBar searchBar;
    private HomePage homePage;

    private PlistParser(Context context) throws PListException, AssetsException {
        context.getResources();
        InputStream is = TalmeliaApplication.getAssetsManager().getPlist("app_configurations.plist", context);

        try {
            // The root is cast to PListDict, so the file's top level must be a dictionary.
            PListDict pListDict = (PListDict) PListParser.parse(is);
            ncrn = pListDict.getString(NCRN);
            snsUrl = pListDict.getString(SNS_URL);
            pListDict.getInt(PLATFORM);
            PListDict loaderColorDict = pListDict.getPListDict(LOADER_COLOR);
            PListDict searchBarDict = pListDict.getPListDict(SEARCH_BAR);
            PListDict sideMenuDict = pListDict.getPListDict(SIDE_MENU);
            PListDict navDict = pListDict.getPListDict(NAVIGATION);
            // The home page model is built from the dictionary stored under MainUrl.
            PListDict homePageDict = pListDict.getPListDict(MAIN_URL);
            PListDict tabsDict = pListDict.getPListDict(TABS);

            homePage = new HomePage(homePageDict);
            navigation = new Navigation(navDict);
            tabsViews = new TabsViews(tabsDict);
            searchBar = new SearchBar(searchBarDict);
            sideMenu = new SideMenu(sideMenuDict);
            loaderColor = BaseObject.getColorFromDictionaryObject(loaderColorDict);

        } catch (PListException ex) {
            // The exception is rethrown as a new PListException carrying only the message, so the
            // original stack trace survives only in this printed output.
            ex.printStackTrace();
            throw new PListException(ex.getMessage());
        } finally {
            // Runs after both success and failure; a close error is only logged, so it cannot
            // replace a parsing exception.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when construction throws; because mInstance stays null, the next call retries
     * loading instead of keeping the failure.
     */
    public static PlistParser getSharedInstance(Context context) {
        if (mInstance == null) {
            try {
                mInstance = new PlistParser(context);
            } catch (PListException | AssetsException e) {
                mInstance = null;
            }
        }
        return mInstance;
    }

    public SideMenu getSideMenu() {
        return sideMenu;
    }

    public Navigation getNavigation() {
        return navigation;
    }

    public TabsViews getTabsViews() {
        return tabsViews;
    }

    public SearchBar getSearchBar() {
        return searchBar;
    }

    public HomePage getHomePage() {
        return homePage;
    }

    public int getLoaderColor() {
        return loaderColor;
    }

    public String getNcrn() {
        return ncrn;
    }

    public String getSnsUrl() {
        return snsUrl;
    }
}
