/*
 * Holds search-bar settings parsed from a property-list dictionary: the search URL, the button
 * image and whether search is shown.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class SearchBar extends BaseObject {
    private static final String SEARCH_URL    = "searchUrl";
    private static final String BUTTON_IMAGE  = "ButtonImage";
    private static final String SHOW_SEARCH   = "ShowSearch";

    private String     searchUrl   = "";
    private ImageData  buttonImage;
    private Boolean    showSearch  = true;

    public SearchBar(PListDict data) {
        super(data);
        // Reads stop at the first PListException, so a failure on the URL leaves searchUrl as "",
        // buttonImage null and showSearch true.
        try {
            this.searchUrl = data.getString(SEARCH_URL);
            this.buttonImage = new ImageData(data.getPListDict(BUTTON_IMAGE));
            this.showSearch = data.getBool(SHOW_SEARCH);
        } catch(PListException e) {
            e.printStackTrace();
        }
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public ImageData getButtonImage() {
        return buttonImage;
    }

    public Boolean getShowSearch() {
        return showSearch;
    }
}
