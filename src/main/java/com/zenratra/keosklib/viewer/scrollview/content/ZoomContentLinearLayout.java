/*
 * Keeps the last scale it was given and forwards every zoom call through ZoomContentFrameLayout's
 * static helpers. drawRegion and onScaleChanged record the scale and hand it to the children,
 * requestDrawRegion goes up through the parent, and getScale returns the recorded value.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.graphics.Rect;
import android.widget.LinearLayout;

/**
 * A LinearLayout inside the zoom view (the zoom view's container of its content): it hands the
 * visible region and the scale on to its children that are zoom content and passes a child's
 * request for the region up to the zoom view, as {@link ZoomContentFrameLayout} does.
 */
public class ZoomContentLinearLayout extends LinearLayout implements ZoomContentInterface {

    /** the scale the zoom view told last */
    private float mScale = 1f;

    public ZoomContentLinearLayout(Context context) {
        super(context);
    }

    @Override
    public void drawRegion(Rect visibleRect, float scale) {
        // Stored before the dispatch so getScale reports the scale of the region being handed on.
        mScale = scale;
        ZoomContentFrameLayout.dispatchDrawRegion(this, visibleRect, scale);
    }

    @Override
    public void onScaleChanged(float scale) {
        mScale = scale;
        ZoomContentFrameLayout.dispatchScaleChanged(this, scale);
    }

    @Override
    public void requestDrawRegion() {
        ZoomContentFrameLayout.requestDrawRegionOfParent(this);
    }

    @Override
    public float getScale() {
        // Returns 1 until drawRegion or onScaleChanged has been called.
        return mScale;
    }
}
