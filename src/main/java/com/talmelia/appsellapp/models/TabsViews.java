/*
 * Parses the tab-bar settings from a property-list dictionary: a background image and colour, the
 * index of the tab selected at start, and every tab in the TabsObjectsArray array as a TabObj, in
 * array order. A PListException is printed and swallowed, so fields not yet read keep their
 * defaults.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListArray;
import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

import java.util.ArrayList;
import java.util.List;

public class TabsViews extends BaseObject {
    private static final String DEFAULT_TAB = "DeafaultTab";
    private static final String TABS_OBJECTS_ARRAY = "TabsObjectsArray";
    private static final String BACKGROUND_IMAGE = "BackgroundImage";
    private static final String BG_COLOR = "BgColor";

    private ImageData backgroundImage;
    private int backgroundColor;
    private int selectedTabIndex;
    /**
     * Starts empty and is only ever replaced by a new list, so getTabObjects never returns null.
     */
    private List<TabObj> tabObjects = new ArrayList<>();

    public TabsViews(PListDict data) {
        super(data);
        try {
            this.backgroundImage = new ImageData(data.getPListDict(BACKGROUND_IMAGE));
            this.backgroundColor = BaseObject.getColorFromDictionaryObject(data.getPListDict(BG_COLOR));
            // The index is taken as stored and is not checked against the number of tabs. It stays
            // 0 if an earlier read throws.
            this.selectedTabIndex = data.getInt(DEFAULT_TAB);
            // Assigned last, so it stays empty if any earlier read threw.
            this.tabObjects = getTabsAttributesFromTabs(data.getPListArray(TABS_OBJECTS_ARRAY));
        } catch(PListException e) {
            e.printStackTrace();
        }
    }

    //---------------helper methods

    private List<TabObj> getTabsAttributesFromTabs(PListArray tabsArray) throws PListException {
        // If reading any entry's dictionary throws, the partly built list is dropped and
        // tabObjects stays empty.
        List<TabObj> tabs = new ArrayList<>();
        for(int i = 0; i < tabsArray.size(); i++) {
            PListDict dict = tabsArray.getPListDict(i);
            TabObj tabObjects = new TabObj(dict);
            tabs.add(tabObjects);
        }
        return tabs;
    }

    //-----------------getters
    public ImageData getBackgroundImage() {
        return backgroundImage;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    public List<TabObj> getTabObjects() {
        return tabObjects;
    }
}
