/*
 * Holds one side-menu entry, its URL, title and colour, read from a property-list dictionary. A
 * PListException is printed, and the fields not yet read stay null, or 0 for the colour.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class SideMenuRow extends BaseObject {
    private static final String URL = "URL";
    private static final String TITLE = "Title";
    private static final String COLOR = "Color";

    private String  url;
    private String  title;
    private int     color;

    public SideMenuRow(PListDict data) {
        super(data);
        try {
            this.url = data.getString(URL);
            this.title = data.getString(TITLE);
            // The colour comes from its own sub-dictionary and is turned into an int by the shared
            // BaseObject helper.
            this.color = BaseObject.getColorFromDictionaryObject(data.getPListDict(COLOR));
        } catch(PListException e) {
            e.printStackTrace();
        }
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }
}
