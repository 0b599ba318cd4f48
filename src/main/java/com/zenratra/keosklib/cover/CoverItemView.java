/*
 * A cover flow cell that carries its magazine with it, so click and selection handlers can tell a
 * cover from a navigation button by whether getCoverItem() returns null.
 */
package com.zenratra.keosklib.cover;

import android.content.Context;
import android.widget.ImageView;

/**
 * One item of the cover flow: the cover image of a magazine, which keeps its CoverItem, or a back
 * or forward button, which keeps none.
 */
public class CoverItemView extends ImageView {

    private CoverItem mCoverItem;

    public CoverItemView(Context context) {
        super(context);
    }

    /**
     * @return the magazine shown, null for a back or forward button
     */
    public CoverItem getCoverItem() {
        return mCoverItem;
    }

    public void setCoverItem(CoverItem coverItem) {
        mCoverItem = coverItem;
    }
}
