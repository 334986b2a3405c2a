/*
 * Button model read from a plist dictionary: a target URL and the image in the nested
 * "ButtonImage" dictionary.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class ButtonObj extends BaseObject {
    private static final String URL = "URL";
    private static final String BUTTON_IMAGE = "ButtonImage";
    private String url;
    private ImageData image;

    public ButtonObj(PListDict dictionaryObject) {
        super(dictionaryObject);
        // The URL is read first, so if that read throws, the image is never built and both fields
        // stay null.
        try {
            url = dictionaryObject.getString(URL);
            image = new ImageData(dictionaryObject.getPListDict(BUTTON_IMAGE));
        } catch (PListException e) {
            e.printStackTrace();
        }
    }

    public String getUrl() {
        return url;
    }

    public ImageData getImage() {
        return image;
    }
}
