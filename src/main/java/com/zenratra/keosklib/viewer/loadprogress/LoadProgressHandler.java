/*
 * Keeps loaded and total counts for three parts of the shown double page (left page, right page,
 * outer objects) in two parallel arrays indexed by the constants below. Every setter stores its
 * value and calls update, which recomputes the sums from scratch and shows or hides the bar, so
 * callers may report in any order.
 */
package com.zenratra.keosklib.viewer.loadprogress;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows in the viewer's progress bar how far the shown double page is loaded: its pages and the
 * objects around them. In portrait only the half that is shown counts. The bar is hidden when
 * everything counted is loaded.
 */
public class LoadProgressHandler {

    private static final int LEFT_PAGE = 0;
    private static final int RIGHT_PAGE = 1;
    private static final int OUTER_OBJECTS = 2;

    private final ProgressBar mProgressBar;
    private final int[] mLoaded = new int[3];
    private final int[] mTotal = new int[3];
    private boolean mIsInPortrait;
    private boolean mIsRightPageVisible;

    public LoadProgressHandler(ProgressBar progressBar) {
        mProgressBar = progressBar;
        // Runs once with all counts at zero, so the bar starts hidden.
        update();
    }

    public void setIsInPortrait(boolean isInPortrait) {
        mIsInPortrait = isInPortrait;
        update();
    }

    /**
     * Which half of the double page is shown in portrait.
     */
    public void setRightPageVisible(boolean isRightPageVisible) {
        mIsRightPageVisible = isRightPageVisible;
        update();
    }

    /**
     * The loading of one page of the shown double page: loaded of total parts (0 of 0 for a side
     * without a page).
     */
    public void updatePageProgress(boolean rightPage, int loaded, int total) {
        set(rightPage ? RIGHT_PAGE : LEFT_PAGE, loaded, total);
    }

    /**
     * The loading of the objects around the pages: loaded of total objects.
     */
    public void updateOuterObjectsProgress(int loaded, int total) {
        set(OUTER_OBJECTS, loaded, total);
    }

    /**
     * Forgets every progress and hides the bar.
     */
    public void reset() {
        for (int i = 0; i < mTotal.length; i++) {
            mLoaded[i] = 0;
            mTotal[i] = 0;
        }
        update();
    }

    private void set(int part, int loaded, int total) {
        mLoaded[part] = loaded;
        mTotal[part] = total;
        update();
    }

    /**
     * Sums the parts that count: the outer objects, and both pages, or in portrait the shown one.
     */
    private void update() {
        int loaded = mLoaded[OUTER_OBJECTS];
        int total = mTotal[OUTER_OBJECTS];
        for (int page = LEFT_PAGE; page <= RIGHT_PAGE; page++) {
            // In landscape both pages count; in portrait a page counts only when its being the
            // right page matches the visible side. Example: outer 2 of 3, left 1 of 1 and right 0
            // of 1 give 3 of 5 in landscape, and 2 of 4 in portrait with the right page shown.
            if (!mIsInPortrait || (page == RIGHT_PAGE) == mIsRightPageVisible) {
                loaded += mLoaded[page];
                total += mTotal[page];
            }
        }
        // A null bar is allowed: the counts are still kept and only nothing is shown.
        if (mProgressBar != null) {
            // Equal counts hide the bar, including 0 of 0 when nothing has been reported. setMax
            // comes before setProgress so the progress is not clamped to an older, smaller
            // maximum.
            if (loaded < total) {
                mProgressBar.setMax(total);
                mProgressBar.setProgress(loaded);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
