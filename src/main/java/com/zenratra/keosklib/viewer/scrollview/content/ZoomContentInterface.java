package com.zenratra.keosklib.viewer.scrollview.content;

import android.graphics.Rect;

/**
 * Content inside a {@link com.zenratra.keosklib.viewer.scrollview.ZoomScrollView}: it learns
 * which part of it is visible at which scale, so it can draw just that region in the quality of
 * the zoom, and it can ask the zoom view to tell it again.
 */
public interface ZoomContentInterface {

    /**
     * Tells the content the region of it that is visible.
     *
     * @param visibleRect the visible region, in content pixels multiplied by the scale, measured
     *                    from the content's top left corner
     * @param scale       the zoom scale of the content
     */
    void drawRegion(Rect visibleRect, float scale);

    /**
     * Tells the content that the zoom scale changed.
     */
    void onScaleChanged(float scale);

    /**
     * Asks the zoom view that holds this content to send the visible region again.
     */
    void requestDrawRegion();

    /**
     * @return the zoom scale the content is shown at
     */
    float getScale();
}
