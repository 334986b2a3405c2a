/*
 * Image reference holding the name read from the "ImageName" key of a plist dictionary, null if
 * that read throws; ButtonObj and LogoImage build one each.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class ImageData extends BaseObject {
    protected static final String IMAGE_NAME = "ImageName";

    protected String imageName;

    public ImageData(PListDict dictionaryObject) {
        super(dictionaryObject);
        try {
            imageName = dictionaryObject.getString(IMAGE_NAME);
        } catch (PListException e) {
            e.printStackTrace();
        }
    }

    public String getImageName() {
        return imageName;
    }
}
