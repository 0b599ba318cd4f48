/*
 * Lays out up to two page frames side by side and takes each through three stages. setUpPages
 * builds the frames. preload opens the page file on a worker thread and inserts a MuPDFPageView
 * once the main thread gets the result. load enables quality rendering of the part that the zoom
 * view reports through drawRegion. unload reverses the last two stages but keeps the opened
 * document ids, so a later preload shows a page again without reopening it. Each side's state
 * lives in a PageSlot.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magelements.MuPDFCore;
import com.zenratra.keosklib.magelements.MuPDFPageView;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentLinearLayout;

/**
 * The pages of one double page side by side, inside the zoom view: a frame per page in the page's
 * colour, in which the page's file ({page}.pdf in the magazine's folder) is shown through a
 * {@link MuPDFPageView} once it is open. The part of a page that the zoom view shows is rendered
 * in the quality of the zoom, for the pages that are shown (in portrait one of them).
 */
public class DoublePageLayout extends ZoomContentLinearLayout {

    private static final String LOG_TAG = DoublePageLayout.class.getSimpleName();

    /** width to height of a page (DIN A4) */
    private static final float PAGE_ASPECT = (float) (1 / Math.sqrt(2));

    /**
     * Which pages a double page holds: both, or only one (the cover has only a right page, the
     * last page of a magazine may have only a left one).
     */
    public enum DoublePageConfiguration {
        BOTH_PAGES,
        LEFT_PAGE_ONLY,
        RIGHT_PAGE_ONLY
    }

    /**
     * Worker threads post their results here so that frames and page views are only touched on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PageSlot mLeftSlot = new PageSlot(false);
    private final PageSlot mRightSlot = new PageSlot(true);
    private DoublePageConfiguration mConfiguration = DoublePageConfiguration.BOTH_PAGES;
    /** preload() was called and unload() not since: the page files are opened and shown */
    private boolean mPreloaded;
    /** load() was called and unload() not since: the shown parts are rendered in full quality */
    private boolean mLoaded;
    /** this is the shown double page: it reports its loading to the progress handler */
    private boolean mIsVisible;
    /** the region that the zoom view shows, and its scale, as last told */
    private Rect mVisibleRect;
    private float mVisibleScale;

    public DoublePageLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * The size of a page in content pixels for a screen configuration: as high as the screen's
     * longer side, in the pages' format.
     */
    public static Point getPageSize(Configuration config) {
        // A density of 0 means undefined, so the default density is used. The longer side is
        // converted from dp to pixels, multiplying before dividing. Example: 800 by 1280 dp at 320
        // dpi gives 1280 * 320 / 160 = 2560 high and round(2560 * 0.7071) = 1810 wide.
        final int density = config.densityDpi != 0 ? config.densityDpi : DisplayMetrics.DENSITY_DEFAULT;
        final int height = Math.max(config.screenWidthDp, config.screenHeightDp) * density
                / DisplayMetrics.DENSITY_DEFAULT;
        return new Point(Math.round(height * PAGE_ASPECT), height);
    }

    public void setLeftPage(MagazinePage page) {
        mLeftSlot.mPage = page;
    }

    public void setRightPage(MagazinePage page) {
        mRightSlot.mPage = page;
    }

    /**
     * Makes the frames of the pages set, left before right, and the configuration from them.
     */
    public void setUpPages() {
        // Old frames go before new ones are made. Frames are added left before right and only for
        // a side with a page, so a single page is the only child; with neither page set, the else
        // branch below leaves BOTH_PAGES.
        removeAllViews();
        final Point size = getPageSize(getResources().getConfiguration());
        for (PageSlot slot : new PageSlot[] {mLeftSlot, mRightSlot}) {
            if (slot.mPage != null) {
                slot.mFrame = new FrameLayout(getContext());
                slot.mFrame.setBackgroundColor(slot.mPage.getColorForView());
                addView(slot.mFrame, new LinearLayout.LayoutParams(size.x, size.y));
            }
        }
        if (mLeftSlot.mPage == null && mRightSlot.mPage != null) {
            mConfiguration = DoublePageConfiguration.RIGHT_PAGE_ONLY;
        } else if (mRightSlot.mPage == null && mLeftSlot.mPage != null) {
            mConfiguration = DoublePageConfiguration.LEFT_PAGE_ONLY;
        } else {
            mConfiguration = DoublePageConfiguration.BOTH_PAGES;
        }
    }

    public DoublePageConfiguration getDoublePageConfiguration() {
        return mConfiguration;
    }

    /**
     * Opens the page files, one at a time on the container's load manager for them, and shows each
     * in its frame.
     */
    public void preload() {
        // Set before the open tasks start, so a result that arrives after unload finds it false
        // and is only stored, not shown.
        mPreloaded = true;
        final MagazineContainerInterface container = (MagazineContainerInterface) getContext();
        for (final PageSlot slot : new PageSlot[] {mLeftSlot, mRightSlot}) {
            // Skips a side without a page, with a view already in place, or whose file is still
            // being opened, so repeated calls never start a second open of the same file.
            if (slot.mPage == null || slot.mView != null || slot.mOpening) {
                continue;
            }
            // unload keeps the document id, so the page view is rebuilt at once without opening
            // the file again.
            if (slot.mDocID != 0) {
                slot.showPage();
                continue;
            }
            slot.mOpening = true;
            final String folder = container.getMagazinePath();
            final String file = slot.mPage.getPageNumber() + ".pdf";
            container.getDecryptPdfLoadManager().addTask(new Runnable() {
                @Override
                public void run() {
                    int docID = 0;
                    try {
                        // An exception leaves docID at 0, which the posted block treats as a
                        // failure.
                        docID = MuPDFCore.openPDF(folder, file);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, e.getMessage());
                    }
                    final int openedID = docID;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed side keeps mDocID 0 and is tried again by the next preload.
                            // Meanwhile it counts as loaded, so the progress bar can still hide.
                            slot.mOpening = false;
                            slot.mDocID = openedID;
                            slot.mFailed = openedID == 0;
                            if (mPreloaded && !slot.mFailed) {
                                slot.showPage();
                            }
                            reportProgress();
                        }
                    });
                }
            });
        }
    }

    /**
     * Starts rendering the shown parts of the pages in full quality.
     */
    public void load() {
        // Nothing renders until mLoaded is set. requestDrawRegion passes a request up toward the
        // zoom view, which answers through drawRegion.
        mLoaded = true;
        renderVisibleRegion();
        requestDrawRegion();
    }

    /**
     * Lets the page views and their renderings go; the files stay open for the next preload.
     */
    public void unload() {
        mPreloaded = false;
        mLoaded = false;
        for (PageSlot slot : new PageSlot[] {mLeftSlot, mRightSlot}) {
            if (slot.mView != null) {
                // Resources are released before the view leaves its frame. Resetting mRendered
                // drops the progress back to 0, and clearing mLastPatch makes the next load render
                // the same region again.
                slot.mView.releaseResources();
                slot.mFrame.removeView(slot.mView);
                slot.mView = null;
            }
            slot.mRendered = false;
            slot.mLastPatch = null;
        }
        reportProgress();
    }

    /**
     * Sizes the pages for the new screen; the shown parts are rendered again.
     */
    public void configurationChanged(Configuration newConfig) {
        // Only existing frames are resized. Clearing mLastPatch makes the next drawRegion render
        // even a region equal to the old one.
        final Point size = getPageSize(newConfig);
        for (PageSlot slot : new PageSlot[] {mLeftSlot, mRightSlot}) {
            if (slot.mFrame != null) {
                slot.mFrame.setLayoutParams(new LinearLayout.LayoutParams(size.x, size.y));
                slot.mLastPatch = null;
            }
        }
        requestDrawRegion();
    }

    /**
     * Marks this as the shown double page (or not); the shown one reports its loading.
     */
    public void setLayoutIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
        reportProgress();
    }

    /**
     * Shows both pages (landscape), or neither.
     */
    public void setBothPagesVisible(boolean visible) {
        mLeftSlot.mShown = visible;
        mRightSlot.mShown = visible;
        renderVisibleRegion();
    }

    /**
     * Shows one page in portrait: the right one or the left one. In landscape both stay shown.
     *
     * @param forceRedraw render the shown part again even if the shown page stays the same
     */
    public void onPageChangedInPortrait(boolean showRightPage, boolean forceRedraw) {
        // In landscape the call is ignored and both pages keep their shown state.
        if (!Util.deviceIsInPortrait(getContext())) {
            return;
        }
        // It counts as changed unless the right page already matches the request and the left one
        // shows the opposite. Example: after setBothPagesVisible(true), asking for the right page
        // finds the left page also shown, so both patches are cleared and rendered again.
        final boolean changed = mRightSlot.mShown != showRightPage || mLeftSlot.mShown == showRightPage;
        mRightSlot.mShown = showRightPage;
        mLeftSlot.mShown = !showRightPage;
        if (changed || forceRedraw) {
            mLeftSlot.mLastPatch = null;
            mRightSlot.mLastPatch = null;
            renderVisibleRegion();
        }
    }

    @Override
    public void drawRegion(Rect visibleRect, float scale) {
        // The region is stored so that load, showPage and page changes can render later from the
        // last one told.
        super.drawRegion(visibleRect, scale);
        mVisibleRect = new Rect(visibleRect);
        mVisibleScale = scale;
        renderVisibleRegion();
    }

    /**
     * Asks each shown page view for the part of its page that lies in the visible region, unless
     * it has just been asked for the same at the same scale.
     */
    private void renderVisibleRegion() {
        // Nothing renders before load, or before the zoom view has told any region.
        if (!mLoaded || mVisibleRect == null) {
            return;
        }
        final float scale = mVisibleScale;
        for (PageSlot slot : new PageSlot[] {mLeftSlot, mRightSlot}) {
            // A frame that has not been laid out yet has width 0 and is skipped until a later
            // drawRegion.
            if (slot.mView == null || !slot.mShown || slot.mFrame.getWidth() == 0) {
                continue;
            }
            // Frame positions are unscaled layout pixels while the region is in scaled pixels, so
            // the position is scaled before the region is moved into the frame's coordinates.
            // Example: a right frame at left 1810 with scale 2 turns region 3000..4000 into
            // -620..380, and the cut to the frame area 0..3620 gives 0..380.
            final int left = (int) (slot.mFrame.getLeft() * scale);
            final int top = (int) (slot.mFrame.getTop() * scale);
            final Rect viewArea = new Rect(0, 0, (int) (slot.mFrame.getWidth() * scale),
                    (int) (slot.mFrame.getHeight() * scale));
            final Rect patch = new Rect(mVisibleRect);
            patch.offset(-left, -top);
            // intersect changes patch only when it overlaps the frame, so a frame outside the
            // region asks for nothing. A patch and scale equal to the last request are skipped as
            // well.
            if (patch.intersect(viewArea) && (!patch.equals(slot.mLastPatch) || scale != slot.mLastScale)) {
                slot.mLastPatch = patch;
                slot.mLastScale = scale;
                slot.mView.addHq(viewArea, patch, scale, false);
            }
        }
    }

    /**
     * Tells the progress handler how far the pages are loaded, if this is the shown double page.
     */
    private void reportProgress() {
        if (!mIsVisible || !(getContext() instanceof MagazineContainerInterface)) {
            return;
        }
        // Each side reports 1 of 1 when rendered or failed, 0 of 1 while pending, and 0 of 0
        // without a page, so a missing side never holds the bar open.
        for (PageSlot slot : new PageSlot[] {mLeftSlot, mRightSlot}) {
            ((MagazineContainerInterface) getContext()).getLoadProgressHandler().updatePageProgress(
                    slot.mRight, slot.mRendered || slot.mFailed ? 1 : 0, slot.mPage != null ? 1 : 0);
        }
    }

    /**
     * One side of the double page: its page, frame, opened file and page view.
     */
    private class PageSlot implements MuPDFPageView.MuPDFPageViewRenderProgressListener {
        final boolean mRight;
        MagazinePage mPage;
        FrameLayout mFrame;
        MuPDFPageView mView;
        /**
         * mDocID is 0 while no file is open. mOpening blocks a second open task. mShown starts
         * true so that both pages render until portrait picks one.
         */
        int mDocID;
        boolean mOpening;
        boolean mFailed;
        boolean mRendered;
        boolean mShown = true;
        /** the part last asked for and its scale */
        Rect mLastPatch;
        float mLastScale;

        PageSlot(boolean right) {
            mRight = right;
        }

        /**
         * Puts a page view of the opened file into the frame.
         */
        void showPage() {
            // The view takes the page size of the current configuration and renders the opened
            // document by its id. Clearing mLastPatch makes the next region render into this new
            // view.
            final Point size = getPageSize(getResources().getConfiguration());
            mView = new MuPDFPageView(getContext(), size, mDocID);
            mView.setRenderListener(this);
            mFrame.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mLastPatch = null;
            // Before load there is nothing to render, so only a loaded layout asks for a region.
            if (mLoaded) {
                requestDrawRegion();
            }
        }

        @Override
        public void onPDFRendered(Rect viewArea, Rect patchArea, float scale, boolean isTransparentPDF) {
            // Any finished rendering marks the page as loaded, and it stays so until unload.
            mRendered = true;
            reportProgress();
        }

        @Override
        public void onPDFRenderedEntire(Bitmap entireRendering) {
        }
    }
}
