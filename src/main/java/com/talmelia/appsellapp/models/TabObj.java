/*
 * Parses one tab from a property-list dictionary: its type, its off and on icons, and the content
 * that type needs. The constructor first turns the integer TabType into a TabType value. It then
 * lets setupPageLayoutFromDictionary read only the keys for that type, so a tab fills at most one
 * group of content fields and leaves the rest null. Social tabs become a SocialObj list and widget
 * web-view tabs a GoogleObjArray, both read from ContentList. A PListException is printed and
 * swallowed, leaving later fields unset.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListArray;
import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

import java.util.ArrayList;
import java.util.List;

public class TabObj extends BaseObject {
    private static final String TAB_TYPE      = "TabType";
    private static final String ICON_OFF      = "IconOff";
    private static final String ICON_ON      = "IconOn";
    private static final String PAGE_URL      = "PageUrl";
    private static final String CATEGORY_URL  = "categoryUrl";
    private static final String CATEGORY_PATH = "CategoryPath";
    private static final String CONTENT_LIST  = "ContentList";

    private TabType type;
    private ImageData iconOff;
    private ImageData iconOn;
    private String    pageUrl;
    private String    categoryUrl;
    private String    categoryPath;
    private List<SocialObj> socialObjects;
    private List<GoogleObj> googleObjs;

    public TabObj(PListDict data) {
        super(data);
        try {
            // type must be set before the layout step, which switches on it. getTypeFromInt never
            // returns null, so that switch always has a value once it is reached.
            this.type = getTypeFromInt(data.getInt(TAB_TYPE));
            this.iconOff = new ImageData(data.getPListDict(ICON_OFF));
            this.iconOn = new ImageData(data.getPListDict(ICON_ON));
            setupPageLayoutFromDictionary(data);
        } catch(PListException e) {
            e.printStackTrace();
        }
    }

    //--------------------helper methods

    private TabType getTypeFromInt(int type) {
        // Maps 1 to 5 onto the known tab types; any other number, such as 0 or 6, gives UNKNOWN
        // instead of failing.
        switch(type) {
            case 1:
                return TabType.WEBVIEW;
            case 2:
                return TabType.MENU;
            case 3:
                return TabType.SOCIAL;
            case 4:
                return TabType.WEBVIEW_WITH_WIDGET;
            case 5:
                return TabType.MENU_WITH_WIDGET;
            default:
                return TabType.UNKNOWN;
        }
    }

    private void setupPageLayoutFromDictionary(PListDict data) throws PListException {
        // For example, TabType 3 gives SOCIAL, so only ContentList is read, as SocialObj entries,
        // while pageUrl, categoryUrl, categoryPath and googleObjs stay null. MENU_WITH_WIDGET and
        // UNKNOWN read nothing here.
        switch(type) {
            case WEBVIEW:
                this.pageUrl = data.getString(PAGE_URL);
                break;
            case MENU:
                this.categoryUrl = data.getString(CATEGORY_URL);
                this.categoryPath = data.getString(CATEGORY_PATH);
                break;
            case WEBVIEW_WITH_WIDGET:
                this.googleObjs = parseArrayObjToGoogleObj(data.getPListArray(CONTENT_LIST));
                break;
            case SOCIAL:
                this.socialObjects = setSocialObjFromArray(data.getPListArray(CONTENT_LIST));
                break;
            default:
                break;
        }
    }

    private List<SocialObj> setSocialObjFromArray(PListArray array) throws PListException {
        // Keeps array order. A failure reading any entry drops the whole list, and the exception
        // reaches the constructor's catch.
        List<SocialObj> socialObjs =  new ArrayList<>();
        for(int i = 0; i < array.size(); i++) {
            PListDict dict = array.getPListDict(i);
            socialObjs.add(new SocialObj(dict));
        }
        return socialObjs;
    }

    private GoogleObjArray parseArrayObjToGoogleObj(PListArray array) {
        return new GoogleObjArray(array);
    }

    //---------------------getters
    public TabType getType() {
        return type;
    }

    public ImageData getIconOff() {
        return iconOff;
    }

    public ImageData getIconOn() {
        return iconOn;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getCategoryUrl() {
        return categoryUrl;
    }

    public String getCategoryPath() {
        return categoryPath;
    }

    public List<SocialObj> getSocialObjects() {
        return socialObjects;
    }

    public List<GoogleObj> getGoogleObjs() {
        return googleObjs;
    }
}
