/*
 * Parses side-menu settings from a property-list dictionary: a footer image, background and
 * separator colours, and the list of menu rows. The constructor reads these in order and turns
 * each dictionary in the MenuArray array into a SideMenuRow, keeping array order. A PListException
 * is printed and swallowed, leaving the fields not yet read at their defaults.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListArray;
import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

import java.util.ArrayList;
import java.util.List;

public class SideMenu extends BaseObject {
    private static final String BG_COLOR = "BgColor";
    private static final String SEPARATOR_COLOR = "SeparatorColor";
    private static final String FOOTER_IMAGE = "FooterImage";
    private static final String MENU_ARRAY = "MenuArray";

    private String footerImageUrl   = "";
    private ImageDataExtended   footerImage;
    private int separatorColor;
    private int bgColor;
    private List<SideMenuRow> listObjects;

    public SideMenu(PListDict data) {
        super(data);
        // MenuArray is read last, so any earlier failure leaves listObjects null, and
        // getListObjects can then return null.
        try {
            this.footerImage = new ImageDataExtended(data.getPListDict(FOOTER_IMAGE));
            this.separatorColor = BaseObject.getColorFromDictionaryObject(data.getPListDict(SEPARATOR_COLOR));
            this.bgColor = BaseObject.getColorFromDictionaryObject(data.getPListDict(BG_COLOR));
            this.listObjects = getAttributesFromArray(data.getPListArray(MENU_ARRAY));
        } catch(PListException e) {
            e.printStackTrace();
        }
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getSeparatorColor() {
        return separatorColor;
    }

    public ImageDataExtended getFooterImage() {
        return footerImage;
    }

    //------------------------helper methods
    private List<SideMenuRow> getAttributesFromArray(PListArray attributesArray) throws PListException {
        // Builds one row per entry, index 0 first. If reading any entry throws, the partial list
        // is dropped and the exception reaches the constructor's catch.
        List<SideMenuRow> rows = new ArrayList<>();
        for(int i = 0; i < attributesArray.size(); i++) {
            PListDict dict = attributesArray.getPListDict(i);
            SideMenuRow row = new SideMenuRow(dict);
            rows.add(row);
        }
        return rows;
    }

    public List<SideMenuRow> getListObjects() {
        return listObjects;
    }
}
