/*
 * Image reference that adds a page URL, read from "PageUrl" after the base class has read
 * "ImageName"; the URL stays an empty string if its read throws.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class ImageDataExtended extends ImageData {
    protected static final String PAGE_URL = "PageUrl";

    protected String imageUrl = "";

    public ImageDataExtended(PListDict dictionaryObject) {
        super(dictionaryObject);
        try {
            imageUrl = dictionaryObject.getString(PAGE_URL);
        } catch (PListException e) {
            e.printStackTrace();
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
