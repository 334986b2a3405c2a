package com.talmelia.appsellapp.utils;

import android.content.Context;

/**
 * Maps the screen density to the Android resource bucket name.
 */
public class DisplayMetrics {
    /**
     * A Constant that defines ldpi
     */
    public static final String LDPI = "ldpi";
    /**
     * A Constant that defines mdpi
     */
    public static final String MDPI = "mdpi";
    /**
     * A Constant that defines hdpi
     */
    public static final String HDPI = "hdpi";
    /**
     * A Constant that defines xhdpi
     */
    public static final String XHDPI = "xhdpi";
    /**
     * A Constant that defines xxhdpi
     */
    public static final String XXHDPI = "xxhdpi";
    /**
     * A Constant that defines xxxhdpi
     */
    public static final String XXXHDPI = "xxxhdpi";

    /**
     * Get the display density name
     *
     * @param context
     *            the application context
     * @return the display density name
     */
    public static String getDensityName(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Thresholds run from highest to lowest, so each bucket includes its lower bound. For
        // example, 2.625 gives xhdpi, 1.5 gives hdpi and 0.75 gives ldpi.
        if (density >= 4.0) {
            return XXXHDPI;
        }

        if (density >= 3.0) {
            return XXHDPI;
        }

        if (density >= 2.0) {
            return XHDPI;
        }

        if (density >= 1.5) {
            return HDPI;
        }

        if (density >= 1.0) {
            return MDPI;
        }
        return LDPI;
    }
}
