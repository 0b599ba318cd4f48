/*
 * A plain view that only carries whether a magazine object is drawn above the pages or beneath
 * them, fixed when the view is made and read back through isAboveMagazine.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.view.View;

/**
 * The view of an object of a magazine page (a link, a video), laid over the pages; the objects
 * that lie behind the pages of the whole magazine are laid under them.
 */
public class MagazineElement extends View {

    /**
     * Final, so an element cannot move between the layer above the pages and the one beneath them
     * after it is made.
     */
    private final boolean mIsAboveMagazine;

    /**
     * @param isAboveMagazine false for an object that lies behind the pages
     */
    public MagazineElement(Context context, boolean isAboveMagazine) {
        super(context);
        mIsAboveMagazine = isAboveMagazine;
    }

    /**
     * @return whether the element lies above the pages (else under them)
     */
    public boolean isAboveMagazine() {
        return mIsAboveMagazine;
    }
}
