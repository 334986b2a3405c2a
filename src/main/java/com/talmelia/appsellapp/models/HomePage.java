/*
 * Holds the home page URL read from the "URL" key of a plist dictionary; the URL stays null if
 * that read throws.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class HomePage extends BaseObject {
    private static final String URL = "URL";

    private String url;

    public HomePage(PListDict dictionaryObject) {
        super(dictionaryObject);
        try {
            url = dictionaryObject.getString(URL);
        } catch (PListException e) {
            e.printStackTrace();
        }
    }

    public String getUrl() {
        return url;
    }
}
