/*
 * Turns a list of page objects into views and moves them through preload (which builds them) and
 * load (which opens content boxes and reports progress). The add and remove calls place the views
 * through the subclass's do methods, and unload releases them. The outer container keeps three
 * views per object in parallel lists: the shown one plus copies for the neighbouring double pages.
 * On the page, layout params hold origin and size in double-page pixels; the two prepare methods
 * convert to and from zoomed pixels, and mElementsOutside records the current form so each
 * conversion applies once.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.elements.MagazineElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the views of a list of magazine objects (the objects of a page, of a content box, or the
 * objects behind the pages of the whole magazine): a {@link MagazineContentBox} for a content box,
 * a {@link MagazineElement} for any other object. The subclass says where the views go.
 *
 * The objects of the outer container (behind the pages) lie under the pages and cover the double
 * page; they also get copies for the double pages left and right of the shown one, which portrait
 * shows in part while paging. A view's place is kept as its origin in content pixels of the double
 * page; on the page the view stands there, outside the page (while the pager moves) it stands where
 * the zoomed page shows that origin. The objects of a content box fill the box.
 */
public abstract class MagazineObjectsContainerAbstract {

    /** the content boxes among the views */
    protected final List<MagazineContentBox> mContentBoxes = new ArrayList<MagazineContentBox>();

    private final boolean mIsOuterContainer;
    private List<MagazinePageObject> mObjects;
    private int mZAdjust;
    private final List<View> mElements = new ArrayList<View>();
    private final List<View> mLeftElements = new ArrayList<View>();
    private final List<View> mRightElements = new ArrayList<View>();
    /** the views stand outside the page (prepareElementsForOutsidePositioning) */
    private boolean mElementsOutside;

    /**
     * @param pageObject       the content box whose objects these are, null for the objects of a
     *                         page (set by setPage)
     * @param isOuterContainer true for the objects behind the pages of the whole magazine
     */
    public MagazineObjectsContainerAbstract(MagazinePageObject pageObject, boolean isOuterContainer) {
        mIsOuterContainer = isOuterContainer;
        // For a page container the objects stay null until setPage, and preload makes no views
        // before then.
        mObjects = pageObject != null ? pageObject.getObjectList() : null;
    }

    /**
     * Takes the objects and the colour of a page (none where page is null).
     */
    public void setPage(MagazinePage page) {
        mObjects = page != null ? page.getObjectList() : null;
        if (page != null) {
            // A null page clears the objects but leaves the colour as it was.
            doSetBackgroundColor(page.getColorForView());
        }
    }

    /**
     * @param zAdjust       the z order of the first view; the others follow in the objects' order
     * @param animationType how the views come in when loaded; NONE: at once
     */
    public void init(int zAdjust, MagazineSettings.AnimationType animationType) {
        mZAdjust = zAdjust;
    }

    /**
     * Makes the views of the objects (and for the outer container their left and right copies).
     */
    public void preload() {
        // Unloading first removes the views of an earlier preload, so calling preload again
        // replaces them instead of adding duplicates.
        unload();
        if (mObjects == null) {
            return;
        }
        for (MagazinePageObject object : mObjects) {
            final View view = createView(object);
            mElements.add(view);
            // Only the shown views are collected as content boxes, never the copies.
            if (view instanceof MagazineContentBox) {
                mContentBoxes.add((MagazineContentBox) view);
            }
            if (mIsOuterContainer) {
                // Each copy is a separate view of the same object, since one view can have only
                // one parent.
                mLeftElements.add(createView(object));
                mRightElements.add(createView(object));
            }
        }
    }

    /**
     * Shows the objects (content boxes open) and reports each as loaded.
     */
    public void load() {
        final int total = mElements.size();
        for (int i = 0; i < total; i++) {
            if (mElements.get(i) instanceof MagazineContentBox) {
                ((MagazineContentBox) mElements.get(i)).open();
            }
            // Progress follows list order: with three views the subclass hears 1 of 3, 2 of 3,
            // then 3 of 3.
            onPageObjectLoaded(i + 1, total);
        }
        // An empty container still reports 0 of 0, so the subclass hears from it.
        if (total == 0) {
            onPageObjectLoaded(0, 0);
        }
    }

    /**
     * Takes every view out of its view group and lets them go.
     */
    public void unload() {
        // Views leave their groups before the lists are cleared, since afterwards nothing here
        // refers to them.
        removeElementsFromViewGroup();
        unloadOutsideObjects();
        mElements.clear();
        mContentBoxes.clear();
        // The next views are created in page form, so the flag starts over.
        mElementsOutside = false;
    }

    /**
     * Takes the copies for the double pages left and right out of their view groups and lets them
     * go.
     */
    public void unloadOutsideObjects() {
        removeLeftRightElementsFromViewGroups();
        mLeftElements.clear();
        mRightElements.clear();
    }

    public void setElementsVisible(boolean visible) {
        for (List<View> views : allViews()) {
            for (View view : views) {
                // INVISIBLE keeps each view's layout space.
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Puts the views onto the page (doAddView).
     */
    public void addElementsToViewGroup() {
        for (int i = 0; i < mElements.size(); i++) {
            // The z order grows with list position from mZAdjust: with mZAdjust 5 the third view
            // gets 7.
            doAddView(mElements.get(i), mZAdjust + i);
        }
    }

    /**
     * Puts the views into parent, right above the view above (outside the page).
     */
    public void addElementsToViewGroup(ViewGroup parent, View above) {
        for (View view : mElements) {
            // Each view is taken off the page first and then inserted just above `above`, so later
            // views push earlier ones up. Views A, B, C end in child order as above, C, B, A.
            doRemoveView(view);
            parent.addView(view, parent.indexOfChild(above) + 1);
        }
    }

    public void addLeftElementsToViewGroup() {
        for (int i = 0; i < mLeftElements.size(); i++) {
            doAddToLeftView(mLeftElements.get(i), mZAdjust + i);
        }
    }

    public void addRightElementsToViewGroup() {
        for (int i = 0; i < mRightElements.size(); i++) {
            doAddToRightView(mRightElements.get(i), mZAdjust + i);
        }
    }

    public void removeElementsFromViewGroup() {
        for (View view : mElements) {
            doRemoveView(view);
        }
    }

    public void removeLeftRightElementsFromViewGroups() {
        for (View view : mLeftElements) {
            doRemoveView(view);
        }
        for (View view : mRightElements) {
            doRemoveView(view);
        }
    }

    /**
     * Brings views that stand outside back to their origin on the page: their place outside,
     * multiplied by scale (the inverse of the page's zoom), less the content's offsets.
     */
    public void prepareElementsForPagePositioning(float scale, int leftPadding, int topPadding) {
        // Views of a content box fill their box and are never moved, but the flag is still
        // cleared.
        if (mElementsOutside && !doIsContentBoxContainer()) {
            for (View view : mElements) {
                // Example: a view outside at left 300, with scale 0.5 for a zoom of 2 and left
                // padding 50, returns to 300 * 0.5 - 50 = 100. Width and height are scaled the
                // same way.
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                place(view, Math.round(params.leftMargin * scale) - leftPadding,
                        Math.round(params.topMargin * scale) - topPadding,
                        Math.round(params.width * scale), Math.round(params.height * scale));
            }
        }
        mElementsOutside = false;
    }

    /**
     * Places views that stand on the page where the zoomed page shows them: their origin moved by
     * the content's offsets and multiplied by scale (the page's zoom).
     */
    public void prepareElementsForOutsidePositioning(float scale, int leftPadding, int topPadding) {
        if (!mElementsOutside && !doIsContentBoxContainer()) {
            for (View view : mElements) {
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                // This is the inverse of the page positioning: origin 100 with padding 50 at zoom
                // 2 gives (100 + 50) * 2 = 300, which the page positioning maps back to 100.
                place(view, Math.round((params.leftMargin + leftPadding) * scale),
                        Math.round((params.topMargin + topPadding) * scale),
                        Math.round(params.width * scale), Math.round(params.height * scale));
            }
        }
        mElementsOutside = true;
    }

    /**
     * Sets the views' origin for the shown double page: an object behind the pages covers the
     * double page, which starts a page further left where only the right page is there.
     */
    public void updateOriginForConfiguration(Configuration config,
            DoublePageLayout.DoublePageConfiguration doublePageConfiguration) {
        // Views standing outside keep their zoomed places, so only views in page form get the new
        // origin.
        if (!mElementsOutside) {
            updateOrigin(mElements, config, doublePageConfiguration);
        }
    }

    public void updateLeftElementsOriginForConfiguration(Configuration config,
            DoublePageLayout.DoublePageConfiguration doublePageConfiguration) {
        // The prepare methods only move mElements, so the copies are always in page form and are
        // always placed.
        updateOrigin(mLeftElements, config, doublePageConfiguration);
    }

    public void updateRightElementsOriginForConfiguration(Configuration config,
            DoublePageLayout.DoublePageConfiguration doublePageConfiguration) {
        updateOrigin(mRightElements, config, doublePageConfiguration);
    }

    private void updateOrigin(List<View> views, Configuration config,
            DoublePageLayout.DoublePageConfiguration doublePageConfiguration) {
        if (doIsContentBoxContainer()) {
            return;
        }
        final Point page = DoublePageLayout.getPageSize(config);
        // With only a right page, the double page begins one page width further left, so the view
        // also spans the missing left page. Example: pages of 1810 by 2560 give left -1810 and
        // width 3620; in any other case left is 0.
        final int left = doublePageConfiguration == DoublePageLayout.DoublePageConfiguration.RIGHT_PAGE_ONLY
                ? -page.x : 0;
        for (View view : views) {
            place(view, left, 0, 2 * page.x, page.y);
        }
    }

    private static void place(View view, int left, int top, int width, int height) {
        // LEFT and TOP gravity make the margins count from the parent's top-left corner, which the
        // origin arithmetic relies on.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,
                Gravity.LEFT | Gravity.TOP);
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    private View createView(MagazinePageObject object) {
        final View view;
        if (object.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
            view = new MagazineContentBox(doGetContext(), object);
        } else {
            // Objects of pages and of content boxes go above the pages, and those of the outer
            // container go beneath them.
            view = new MagazineElement(doGetContext(), !mIsOuterContainer);
        }
        // Views of a content box fill it; all others start with size 0 at the origin until
        // updateOrigin or a prepare method places them.
        if (doIsContentBoxContainer()) {
            place(view, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            place(view, 0, 0, 0, 0);
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private List<View>[] allViews() {
        // Java cannot create a generic array, so a raw List array is returned under the suppressed
        // unchecked warning.
        return new List[] {mElements, mLeftElements, mRightElements};
    }

    protected abstract void doAddToLeftView(View view, int zAdjust);

    protected abstract void doAddToRightView(View view, int zAdjust);

    /**
     * Adds the view to the page, with the z order zAdjust.
     */
    protected abstract void doAddView(View view, int zAdjust);

    protected abstract void doSetBackgroundColor(int backgroundColor);

    protected abstract void doRemoveView(View view);

    protected abstract Context doGetContext();

    /**
     * @return true for the objects of a content box, which fill the box
     */
    protected abstract boolean doIsContentBoxContainer();

    /**
     * loadedObjects of totalObjects are loaded.
     */
    protected abstract void onPageObjectLoaded(int loadedObjects, int totalObjects);
}
