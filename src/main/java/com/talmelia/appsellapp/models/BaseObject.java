/*
 * Base of the plist-backed models, with a helper that turns a colour dictionary into a packed ARGB
 * int.
 */
package com.talmelia.appsellapp.models;

import android.graphics.Color;
import android.os.Parcel;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;
import io.keiji.plistparser.PListObject;

public class BaseObject {
    private static final String OPACITY = "opacity";
    private static final String R = "R";
    private static final String G = "G";
    private static final String B = "B";

    public BaseObject(PListDict dictionaryObject) {}

    public BaseObject(Parcel in) {}

    /**
     * R, G and B are read as ints. Opacity may be an Int or a Real, and any other type keeps the
     * default of 1. It is clamped to 0..1 and scaled to alpha: 0.5 gives round(127.5) = 128, and
     * an Int of 2 gives 255.
     */
    public static int getColorFromDictionaryObject(PListDict dictionaryObject) throws PListException {
        int r = dictionaryObject.getInt(R);
        int g = dictionaryObject.getInt(G);
        int b = dictionaryObject.getInt(B);
        PListObject obj = dictionaryObject.get(OPACITY);
        float opacity = 1F;
        switch(obj.getType()) {
            case Int:
                opacity = (float) obj.getInt();
                break;
            case Real:
                opacity = (float) obj.getReal();
                break;
            default:
                break;
        }

        opacity = opacity<0? 0: opacity;
        opacity = opacity>1? 1: opacity;
        return Color.argb(Math.round(255*opacity), r, g, b);
    }
}
