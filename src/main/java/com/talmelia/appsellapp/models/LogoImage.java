/*
 * Wraps the nested "LogoImage" dictionary of a plist dictionary as an ImageData, leaving the image
 * null if that dictionary can't be read.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class LogoImage {
    private static final String LOGO_IMAGE = "LogoImage";
    private ImageData image;

    public LogoImage(PListDict dictionaryObject) {
        try {
            image = new ImageData(dictionaryObject.getPListDict(LOGO_IMAGE));
        } catch (PListException e) {
            e.printStackTrace();
        }
    }

    public ImageData getImage() {
        return image;
    }
}
