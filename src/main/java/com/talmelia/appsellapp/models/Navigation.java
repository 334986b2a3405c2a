/*
 * Builds the navigation-bar settings from a property-list dictionary: four buttons, a middle logo,
 * a background image and colour, and cart settings. Each part is parsed from its own
 * sub-dictionary by the matching model class. All parsing happens in the constructor, and the
 * getters only return what it stored. A PListException never escapes the constructor: it is
 * printed and swallowed, so the object may be left partly filled.
 */
package com.talmelia.appsellapp.models;

import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;

public class Navigation extends BaseObject {
    private static final String LEFT_BUTTON = "LeftButton";
    private static final String RIGHT_BUTTON = "RightButton";
    private static final String CLOSE_BUTTON = "CloseButton";
    private static final String BACK_BUTTON = "BackButton";
    private static final String MIDDLE_LOGO = "MiddleLogo";
    private static final String BACKGROUND_IMAGE = "BackgroundImage";
    private static final String BG_COLOR = "BgColor";
    private static final String CART_PROP = "CartProp";

    private ButtonObj leftButton;
    private ButtonObj rightButton;
    private ButtonObj closeButton;
    private ButtonObj backButton;
    private LogoImage  middleLogo;
    private ImageData backgroundImage;
    private int backgroundColor;
    private CartProp     cartProp;

    public Navigation(PListDict data) {
        super(data);
        // Reads run in this order and stop at the first PListException, so every field after the
        // failing read keeps its default. For example, a failure on CloseButton leaves
        // closeButton, backButton, middleLogo, backgroundImage and rightButton null and
        // backgroundColor 0, while leftButton and cartProp are already set.
        try {
            this.leftButton = new ButtonObj(data.getPListDict(LEFT_BUTTON));
            this.cartProp = new CartProp(data.getPListDict(CART_PROP));
            this.closeButton = new ButtonObj(data.getPListDict(CLOSE_BUTTON));
            this.backButton = new ButtonObj(data.getPListDict(BACK_BUTTON));
            this.middleLogo = new LogoImage(data.getPListDict(MIDDLE_LOGO));
            this.backgroundImage = new ImageData(data.getPListDict(BACKGROUND_IMAGE));
            this.backgroundColor = BaseObject.getColorFromDictionaryObject(data.getPListDict(BG_COLOR));
            this.rightButton = new ButtonObj(data.getPListDict(RIGHT_BUTTON));
        } catch(PListException e) {
            e.printStackTrace();
        }
    }

    public ButtonObj getLeftButton() {
        return leftButton;
    }

    public ButtonObj getCloseButton() {
        return closeButton;
    }

    public ButtonObj getBackButton() {
        return backButton;
    }

    public LogoImage getMiddleLogo() {
        return middleLogo;
    }

    public ImageData getBackgroundImage() {
        return backgroundImage;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public CartProp getCartProp() {
        return cartProp;
    }

    public ButtonObj getRightButton() {
        return rightButton;
    }
}
