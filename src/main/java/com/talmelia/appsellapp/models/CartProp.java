/*
 * Cart-total display settings read from a plist dictionary: whether to show the total, its
 * left/top position, and its background and text colours. The colours are decoded by
 * BaseObject.getColorFromDictionaryObject.
 */
package com.talmelia.appsellapp.models;

import android.graphics.Point;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class CartProp extends BaseObject {
    private static final String SHOW_CART_TOTAL = "ShowCartTotal";
    private static final String CART_TOTAL_POSITION = "CartTotalPosition";
    private static final String LEFT = "Left";
    private static final String TOP = "Top";
    private static final String CART_TOTAL_BG_COLOR = "CartTotalBgColor";
    private static final String CART_TOTAL_TEXT_COLOR = "CartTotalTextColor";

    private Point cartTotalPosition;
    private Boolean showCartTotal = true;
    private int cartTotalBgColor;
    private int cartTotalTextColor;

    public CartProp(PListDict dictionaryObject) {
        super(dictionaryObject);
        // Fields are filled in order. If a read throws, the fields not yet reached keep their
        // defaults: true for showCartTotal, null for the position, and 0, fully transparent, for
        // the colours.
        try {
            showCartTotal = dictionaryObject.getBool(SHOW_CART_TOTAL);
            PListDict dictionaryObjectPosition = dictionaryObject.getPListDict(CART_TOTAL_POSITION);
            cartTotalPosition = new Point(dictionaryObjectPosition.getInt(LEFT), dictionaryObjectPosition.getInt(TOP));
            cartTotalBgColor = getColorFromDictionaryObject(dictionaryObject.getPListDict(CART_TOTAL_BG_COLOR));
            cartTotalTextColor = getColorFromDictionaryObject(dictionaryObject.getPListDict(CART_TOTAL_TEXT_COLOR));
        } catch (PListException e) {
            e.printStackTrace();
        }
    }

    public Point getCartTotalPosition() {
        return cartTotalPosition;
    }

    public Boolean getShowCartTotal() {
        return showCartTotal;
    }

    public int getCartTotalBgColor() {
        return cartTotalBgColor;
    }

    public int getCartTotalTextColor() {
        return cartTotalTextColor;
    }
}
