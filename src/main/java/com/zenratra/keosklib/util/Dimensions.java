/*
 * Static helpers that size views by the screen's size class; getPopupWindowWidth builds on
 * isTablet.
 */
package com.zenratra.keosklib.util;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen dependent dimensions.
 */
public final class Dimensions {

    private Dimensions() {
    }

    /**
     * @return true on a large or extra large screen
     */
    public static boolean isTablet(Resources resources) {
        // Masks out the size class of screenLayout; large and xlarge compare at or above
        // SCREENLAYOUT_SIZE_LARGE, while small, normal and undefined fall below it.
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the width of a popup window: half the screen on a tablet, the whole screen else
     */
    public static int getPopupWindowWidth(Resources resources) {
        final int screenWidth = resources.getDisplayMetrics().widthPixels;
        // Integer division: a tablet 1281 pixels wide gives 640.
        return isTablet(resources) ? screenWidth / 2 : screenWidth;
    }
}
