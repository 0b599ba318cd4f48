/*
 * Forwards the zoom view's calls through a FrameLayout. drawRegion and onScaleChanged go down to
 * every direct child that implements ZoomContentInterface, and requestDrawRegion goes up to the
 * parent. The last scale from either call is kept for getScale. The static helpers take the group
 * or view as an argument, so they can serve any view group in the package.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout inside the zoom view: it hands the visible region and the scale on to its
 * children that are zoom content, each in the child's own coordinates, and passes a child's
 * request for the region up to the zoom view.
 */
public class ZoomContentFrameLayout extends FrameLayout implements ZoomContentInterface {

    /** the scale the zoom view told last */
    private float mScale = 1f;

    public ZoomContentFrameLayout(Context context) {
        super(context);
    }

    public ZoomContentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomContentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void drawRegion(Rect visibleRect, float scale) {
        mScale = scale;
        dispatchDrawRegion(this, visibleRect, scale);
    }

    @Override
    public void onScaleChanged(float scale) {
        mScale = scale;
        dispatchScaleChanged(this, scale);
    }

    @Override
    public void requestDrawRegion() {
        requestDrawRegionOfParent(this);
    }

    @Override
    public float getScale() {
        return mScale;
    }

    /**
     * Sends the region to each child that is zoom content, moved by the child's scaled position:
     * a child at left 100 sees the region at scale 2 starting 200 pixels further left.
     */
    static void dispatchDrawRegion(ViewGroup group, Rect visibleRect, float scale) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ZoomContentInterface) {
                // Each child gets its own copy, since offset changes the Rect in place and the
                // region must stay unmoved for the next child.
                Rect childRect = new Rect(visibleRect);
                // Top is moved the same way as left. Only direct children are visited, so deeper
                // content gets the region only if its parent forwards it in turn.
                childRect.offset(-(int) (child.getLeft() * scale), -(int) (child.getTop() * scale));
                ((ZoomContentInterface) child).drawRegion(childRect, scale);
            }
        }
    }

    static void dispatchScaleChanged(ViewGroup group, float scale) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The scale needs no offset, so each child gets it unchanged.
            if (child instanceof ZoomContentInterface) {
                ((ZoomContentInterface) child).onScaleChanged(scale);
            }
        }
    }

    /**
     * Passes the request to the parent if it is zoom content; the zoom view at the top answers
     * it, a parent outside the zoom view ends it.
     */
    static void requestDrawRegionOfParent(View view) {
        if (view.getParent() instanceof ZoomContentInterface) {
            ((ZoomContentInterface) view.getParent()).requestDrawRegion();
        }
    }
}
