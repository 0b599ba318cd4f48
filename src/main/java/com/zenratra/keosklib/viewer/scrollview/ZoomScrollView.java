/*
 * Hosts one content ViewGroup inside an inner ZoomContentLinearLayout container and lets the user
 * pan, fling, pinch-zoom and double-tap-zoom it. Touches reach TouchListener, which feeds a
 * GestureDetector and, with two or more pointers, a ScaleGestureDetector. Their callbacks update
 * the shared scroll, scale and pivot fields, and most changes end in
 * calculateAndApplyTransformations, which refits the initial scale, keeps the zoom pivot fixed,
 * clamps scrolling and then applies the result either as container properties (Honeycomb and
 * later) or through a canvas transform in dispatchDraw. Fling and double-tap animations are
 * self-reposting Runnables, and when a gesture or animation settles, listeners get onSettle and a
 * content implementing ZoomContentInterface gets the visible rect and scale. Touches on
 * ProgressBar children are mapped into content coordinates and dispatched to the container so
 * seeking still works.
 */
package com.zenratra.keosklib.viewer.scrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;

import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.ValueChangeRunnable;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentInterface;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentLinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/*******
 * zoomable and scrollable view.
 * this one here will support - beside scrolling and zooming - also the single-tap events onto the contents inside
 * also it will call the listeners back when zoom or scrolling is finished
 *******/
public class ZoomScrollView extends ZoomContentFrameLayout {

    private static final String LOG_TAG = "ZoomScrollView";

    /**
     * The initial scale values are bit flags and can be combined with OR. calculateInitialScale
     * tests fit width first, then fit half width, then fit height, and SCALE_CENTER can be added
     * to any of them. SCALE_DEFAULT is not tested there, so it keeps the current scale.
     */
    public static final byte SCALE_DEFAULT = 1;
    public static final byte SCALE_FIT_WIDTH = 2;
    public static final byte SCALE_FIT_HEIGHT = 4;
    public static final byte SCALE_FIT_HALF_WIDTH = 8;
    public static final byte SCALE_CENTER = 16;

    private final static int SMART_ZOOM_PADDING = 10;

    //
    // listeners
    //
    public static interface ZoomScrollViewListener {
        /**
         * The text argument names what settled: "ZoomRunnable finished", "ScrollRunnable
         * finished", "first onSettle" or "onTouch ACTION_UP".
         */
        void onSettle(String sourceReason);
        /**
         * Called with true when only the right half of the content is in view, and with false when
         * only the left half is.
         */
        void onVisiblePageChanged(boolean right);
        /**
         * Called with true when the right half of the content covers the horizontal centre of this
         * view.
         */
        void onDominantPageChanged(boolean right);
        /**
         * Fired only for a tap that the content did not consume and while no scroll, zoom or
         * animation is running.
         */
        void onSingleTapUp(ZoomScrollView caller);
    }
    /**
     * Created in initialize(), which every constructor runs, and iterated directly each time a
     * callback is delivered.
     */
    public ArrayList<ZoomScrollViewListener> mListeners = null;

    //
    // children that participate in guesture detection
    //
    private GestureDetector mGestureDetector = null;
    /**
     * Kept as a field so that scroll() can call its onScroll directly for each fling frame.
     */
    private GestureListener mGestureListener = null;
    /**
     * Fed only with events that have at least two pointers.
     */
    private ScaleGestureDetector mScaleGestureDetector = null;

    //
    // some utility Runnables
    //
    private ScrollRunnable mScrollRunnable = null;
    /**
     * Kept so that a new double tap can stop the zoom animation that is still running.
     */
    private ZoomRunnable mZoomRunnable = null;
    /**
     * The pending delayed rescale. It is replaced whenever rescale(true) is called again.
     */
    private ValueChangeRunnable<Integer> mRescaleRunnable = null;

    //
    // our inner zoom containers
    //
    private ZoomContentLinearLayout mContentLayoutContainer = null;
    /**
     * The caller's content, held as the only child that setContentLayout adds to the container. It
     * may be null.
     */
    private ViewGroup mContentLayout = null;

    //
    //values for scale and scrolling
    //
    private float mMinScale = 0.2f;
    /**
     * mMinScale is overwritten by calculateInitialScale with the fitted scale, while mMaxScale
     * caps pinch zoom at 8.
     */
    private final float mMaxScale = 8f;
    /**
     * mScrollX and mScrollY give the container's top-left corner in view pixels, already
     * multiplied by the scale. For content wider than the view, they lie between (view size −
     * scaled size) and 0, so scrolling toward the right makes mScrollX negative.
     */
    private float mScrollX = 0;
    private float mScrollY = 0;
    private float mScale = 1;
    /**
     * The zoom anchor point in view coordinates. updateScroll moves it by the same amount as the
     * content so that it stays on the same content point.
     */
    private float mScalePivotX = 0;
    private float mScalePivotY = 0;
    /**
     * The scale at the last pivot compensation. calculateScaleTranslate uses the change from this
     * value to shift the scroll.
     */
    private float mPrevScale = 1.0f;
    /**
     * Set when a pinch or double tap starts, and cleared only when a pass of
     * calculateScaleTranslate sees mScaleEnd.
     */
    public boolean mScaling = false;
    /**
     * One-shot flag: on the next pass, mPrevScale is synced to the current scale so the first zoom
     * step starts from zero change.
     */
    private boolean mScaleBegin = false;
    /**
     * Starts as true, so the first transform pass runs pivot compensation once and then leaves
     * zoom mode.
     */
    private boolean mScaleEnd = true;

    //
    // reading modes
    //
    private boolean mShowRightPage = false;
    /**
     * One-shot requests that calculateInitialScale consumes and clears after scrolling to that
     * page.
     */
    private boolean mShowLeftPage = false;
    private byte mInitialScale = SCALE_FIT_WIDTH;
    /**
     * Cleared by rescale(false) so that the next transform pass refits the scale to the current
     * sizes.
     */
    private boolean mInitialScaleUpdated = false;

    //
    // transformations
    //
    private GeometryTransformations mGeomTransforms = null;

    //
    // boundaries
    //
    private boolean mLeftBoundaryReached = false;
    /**
     * Recomputed on every calculateBoundaries pass. updateScroll reads the values from the
     * previous pass to decide whether a move is allowed.
     */
    private boolean mTopBoundaryReached = false;
    private boolean mRightBoundaryReached = false;
    private boolean mBottomBoundaryReached = false;

    /**
     * True when the last event dispatched into the container was consumed by it. While true,
     * scrolling and pinching are ignored.
     */
    private boolean mTouchHandledByContentLayout = false;
    /**
     * Set on a DOWN over a ProgressBar and cleared on every UP. While set, MOVE and UP events go
     * to the container and scroll and zoom are blocked.
     */
    private boolean mInSeekable = false;
    /**
     * Set whenever a scroll or zoom actually changes the view. It suppresses tap delivery and is
     * cleared once the gesture or animation has settled.
     */
    private boolean mTouchIsScrollingOrZooming = false;
    /**
     * Set by onScroll. On ACTION_UP, the end of the gesture is handled only when this is set.
     */
    private boolean mManualScrollStarted = false;
    /**
     * True while a fling or double-tap zoom animation is running. It blocks tap delivery and the
     * settle at touch end.
     */
    private boolean mRunnableStarted = false;


    /**
     * Each constructor runs initialize(), which builds the container, the detectors and the
     * listener list.
     */
    public ZoomScrollView(Context context) {
        super(context);
        initialize();
    }

    public ZoomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }


    public ViewGroup getContentLayout() {
        return mContentLayout;
    }

    /**
     * A square view counts as portrait.
     */
    public boolean isInPortrait() {
        return getWidth() <= getHeight();
    }

    /**
     * True while the absolute scroll plus the given distance stays under one view width. Example:
     * width 1080, mScrollX −500 and distance 400 give 900 < 1080, so the result is true.
     */
    public boolean isLeftPagePortrait(float distanceX) {
        return (Math.abs(mScrollX) + distanceX) < getWidth();
    }

    /**
     * Compares the distance with half of the scaled content width plus its scaled left offset,
     * rounded up. Example: width 1000, left 10 and scale 2 give (2000 + 20) / 2 = 1010.
     */
    public boolean isLeftPageLandscape(float distanceX) {
        return (distanceX < (((mContentLayout.getMeasuredWidth() * mScale) + ((int) Math.ceil(mContentLayout.getLeft() * mScale))) / 2f));
    }

    /**
     * Removes the previous content first, so the container never holds more than one content view.
     * Passing null only removes it.
     */
    public void setContentLayout(ViewGroup contentLayout) {
        if (mContentLayout != null) {
            mContentLayoutContainer.removeView(mContentLayout);
        }

        if (contentLayout == null) {
            mContentLayout = null;
        }
        else {
            mContentLayout = contentLayout;
            mContentLayoutContainer.addView(mContentLayout);
        }

    }

    public byte getInitialScale() {
        return mInitialScale;
    }

    /**
     * Takes effect the next time the scale is fitted. Once it has been fitted, that happens only
     * after rescale(false).
     */
    public void setInitialScale(byte initialScale) {
        mInitialScale = initialScale;
    }

    /**
     * calculateInitialScale handles the request even after the initial scale has been fitted,
     * because a pending page flag stops its early return.
     */
    public void setShowRightPage(boolean shouldShowRightPage) {
        mShowRightPage = shouldShowRightPage;
        calculateAndApplyTransformations();
    }

    public void setShowLeftPage(boolean shouldShowLeftPage) {
        mShowLeftPage = shouldShowLeftPage;
        calculateAndApplyTransformations();
    }


    public void addListener(ZoomScrollViewListener listener){
        mListeners.add(listener);
    }

    public void removeListener(ZoomScrollViewListener listener){
        mListeners.remove(listener);
    }


    /**
     * Turns the scroll into a rectangle of the content that starts at the negated padding plus
     * scroll and extends by the view size plus 50. Example: padding 0 and mScrollX −300 give left
     * 300 and right 300 + 1080 + 50 = 1430 for a 1080-wide view.
     */
    public Rect getVisibleRectInViewCoordinates() {
        float[] offset = calculatePadding();
        int left = -1 * (int) (offset[0] + mScrollX);
        int top = -1 * (int) (offset[1] + mScrollY);
        int right = left + getMeasuredWidth() + 50;
        int bottom = top + getMeasuredHeight() + 50;

        return new Rect(left, top, right, bottom);
    }


    /**
     * With a delay, posts a check that captures the current measured width and height. The
     * callback rescales only if either has changed by the time it runs. Nothing is posted while
     * the view has no handler.
     */
    public void rescale(boolean withDelay) {
        if (withDelay) {
            // Stops any earlier pending check so that only the latest captured size is compared.
            if (mRescaleRunnable != null) {
                mRescaleRunnable.stop();
                mRescaleRunnable = null;
            }
            if (getHandler() != null) {
                mRescaleRunnable = new ValueChangeRunnable<Integer>(getHandler(),
                        new ValueChangeRunnable.ValueChangeCallback<Integer>() {
                            @Override
                            public boolean valuesChanged(Integer... startValues) {
                                boolean valuesChanged = false;
                                int startWidth = startValues[0];
                                int startHeight = startValues[1];
                                if (startWidth != getMeasuredWidth() || startHeight != getMeasuredHeight()) {
                                    rescale(false);
                                    valuesChanged = true;
                                }
                                return valuesChanged;
                            }
                        }, new Integer[]{getMeasuredWidth(), getMeasuredHeight()});
                post(mRescaleRunnable);
            }
        } else {
            // Clearing the flag makes the next pass fit the scale again, and requestLayout
            // remeasures the content at that scale.
            mInitialScaleUpdated = false;
            calculateAndApplyTransformations();
            requestLayout();
        }
    }

    /**
     * After the base class handles the call, the current visible rect and scale are pushed to the
     * content.
     */
    @Override
    public void requestDrawRegion() {
        super.requestDrawRegion();
        sendDrawRegion();
    }

    @Override
    public float getScale() {
        return mScale;
    }

    public int getContentTopPadding() {
        // Returns the margin that SCALE_CENTER writes. It needs content whose layout params are
        // MarginLayoutParams.
        ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) mContentLayout.getLayoutParams();
        return contentParams.topMargin;
    }

    public int getContentLeftPadding() {
        ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) mContentLayout.getLayoutParams();
        return contentParams.leftMargin;
    }

    //############################################################
    // android overrides
    //############################################################
    @Override
    protected void onFinishInflate() {
        // Runs initialize() again once the view has been inflated from XML.
        super.onFinishInflate();
        initialize();
    }

    /**
     * Before Honeycomb, only the scale is fitted here, and the transform is drawn in dispatchDraw.
     * On later versions, the full transform is applied before the children are laid out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Since gingerbread doesn't support performing transformations, we don't apply them here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            calculateInitialScale();
        } else {
            calculateAndApplyTransformations();
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The container is measured UNSPECIFIED so that it takes its natural size whatever the
        // size of this view. All scale and boundary calculations use that measured size.
        mContentLayoutContainer.measure(FrameLayout.MeasureSpec.UNSPECIFIED, FrameLayout.MeasureSpec.UNSPECIFIED);
    }

    /**
     * The canvas is scaled first and then translated, so the translation is in scaled units. This
     * is why calculateGeometryTransformations divides the scroll by the scale on these versions.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Since gingerbread doesn't support performing transformations, perform them manually in onDraw.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            calculateGeometryTransformations();
            canvas.save();

            // Perform scale and translate
            canvas.scale(mGeomTransforms.getScale(), mGeomTransforms.getScale());
            canvas.translate(mGeomTransforms.getTranslateX(), mGeomTransforms.getTranslateY());

            // Draw child view contents, so they are effected by transformations.
            mContentLayoutContainer.draw(canvas);
            // Restore canvas, as children views will perform their own transformations.
            canvas.restore();
        } else {
            // On Honeycomb and later, the container already carries its own translation and scale,
            // so normal child drawing is enough.
            super.dispatchDraw(canvas);
        }
    }


    /**
     * Returning true makes this view take every touch. Children receive events only through the
     * explicit dispatchTouchEvent calls in this class.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        super.onInterceptTouchEvent(e);
        return true;
    }


    //############################################################
    // inner classes
    //############################################################

    private class TouchListener implements View.OnTouchListener {
        /**
         * Each event goes to the gesture detector first, then to the scale detector if it has two
         * or more pointers, and finally to the seeking logic, which also reapplies the transforms.
         * Returning true keeps the rest of the touch stream coming here.
         */
        @Override
        public boolean onTouch(View view, MotionEvent e) {


            //give the event to the gestureDetector which handles the gestures like scroll, tap or zoom
            this.handleEvent(e);

            //if there are at least two pointers existing (like two fingers), give the event to the Scale detector
            if (e.getPointerCount() >= 2) {
                this.handleMultitouch(e);
            }

            //handle seeking in videos
            this.handleSeeking(e);


            return true;
        }


        //#############################################################
        // Helper methods
        //#############################################################

        //################## GESTURES ###########################
        private void handleEvent(MotionEvent event) {

            // Scroll, fling, tap and double-tap callbacks in GestureListener are all driven from
            // here.
            mGestureDetector.onTouchEvent(event);


        }

        private void handleMultitouch(MotionEvent event) {
            mScaleGestureDetector.onTouchEvent(event);
        }


        /**
         * Maps the event into content coordinates, finds the leaf view under it and, for a
         * ProgressBar, forwards DOWN, MOVE and UP into the container so that the bar can seek.
         */
        private void handleSeeking(MotionEvent event){

            //copy the event to be able to give it to the contentLayout container (which itself also dispatches it further to its contents)
            MotionEvent contentEvent = copyMotionEventForContent(event);

            // Reset for each event. It becomes true again only if this event is dispatched to the
            // container and consumed.
            mTouchHandledByContentLayout = false;

            // The hit test uses the content-space copy, because the container's children are laid
            // out in unscaled and unscrolled coordinates.
            View seekable = getChildAtCoordinates(mContentLayoutContainer, (int) contentEvent.getX(), (int) contentEvent.getY());

            // getAction() is not masked, so pointer-down and pointer-up events of a second finger
            // carry index bits and match none of these cases.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // A new touch stops a fling. stop() only sets a flag, so the runnable ends on
                    // its next frame and sends its settle callback.
                    if(mScrollRunnable != null){
                        //stop a running scrolling operation
                        mScrollRunnable.stop();
                    }

                    //check - if the touch is onto a view inside the currentContentLayout which eats up the input, like the seekable - dispatch them to the contentLayout.
                    //so that the seekable - or others - can still operate
                    if (!mTouchIsScrollingOrZooming && seekable != null) {
                        //PROGRESSBAR: start a seeking operation
                        if (seekable instanceof ProgressBar) {
                            // Starting a seek also asks the container and this view's ancestors
                            // not to intercept, so the rest of the stream stays with the bar.
                            mInSeekable = true;

                            mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);

                            //dispatch the event to the contentLayout, to give it to the seeker
                            mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(contentEvent);
                        }
                    }


                    // prevent scroll view to take over touch events
                    ZoomScrollView.this.requestDisallowInterceptTouchEvent(true);

                    break;

                case MotionEvent.ACTION_UP:

                    //check if the touch is onto a view inside inside the currentContentLayout which eats up the input like the seekable
                    //dispatch them to the contentLayout so that it can still operate
                    if (seekable != null) {
                        // The UP is forwarded only if the seek started on a DOWN over a bar and
                        // the finger is still over some leaf view.
                        if (mInSeekable) {

                            mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);

                            //dispatch the event to the contentLayout, to give it to the seeker
                            mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(contentEvent);
                        }
                    }


                    // Cleared on every UP, so the next touch is free to scroll or zoom again.
                    mInSeekable = false;



                    // Taps are delivered through onSingleTapConfirmed instead. This path only ends
                    // a drag that onScroll started.
                    if(mManualScrollStarted){
                        //only if the manual scrolling had started (in onScroll()), the gesture end is handled here
						handleSingleTapOrGestureEnd(event);
                        mManualScrollStarted = false;
					}//END manual scrolling started condition

                    // tell scroll view to stop disallowing intercepting touch events; it can take over touch events now
                    requestDisallowInterceptTouchEvent(false);



                    // Releases the container's request so that it can intercept again on the next
                    // touch.
                    mContentLayoutContainer.requestDisallowInterceptTouchEvent(false);

                    //set the mTouchHandledByContentLayout to false here, because we reached an 'UP' event of touch-event-move
                    mTouchHandledByContentLayout = false;




                    break;

                // A MOVE is forwarded only while a seek is in progress and no scroll or zoom has
                // started.
                case MotionEvent.ACTION_MOVE:

                    //check - if the touch is onto a view inside the currentContentLayout which eats up the input, like the seekable - dispatch them to the contentLayout.
                    //so that the seekable - or others - can still operate
                    if (!mTouchIsScrollingOrZooming && seekable != null) {

                        //PROGRESSBAR: check if its in a seeking operation
                        if (mInSeekable) {


                            mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);

                            //dispatch the event to the contentLayout, to give it to the seeker
                            mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(contentEvent);
                        }
                    }


                    break;
            }



            // Logs the view-space position, the raw action and whether the content consumed the
            // event.
            Log.i(LOG_TAG, String.format(Locale.US, "onTouch: (%.1f, %.1f), %d, %b", event.getX(), event.getY(), event.getAction(),mTouchHandledByContentLayout));


            //update the scrolling (calculating with the scale if it has changed), and also update the scale
            calculateAndApplyTransformations();

        }//END handleSeeking

    }//END inner class TouchListener
    //###########################################################################################################################


    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Target scale when a double tap zooms in from the fitted scale.
         */
        final float mDoubleTapScale = 4f;
        /**
         * Reset to mMinScale on every double-tap event, so it always reflects the current fitted
         * scale.
         */
        float mOrigScale = mMinScale;

        /**
         * Remembered so that the dominant and visible page listeners fire only when the state
         * changes, not on every scroll step.
         */
        private boolean mRightPageDominant = false;
        private boolean mLeftPageDominant = false;
        private boolean mRightPageOnlyVisible = false;
        private boolean mLeftPageOnlyVisible = false;


        /**
         * Starts a Scroller-driven animation from the lift-off point with no limits. Edges are
         * enforced frame by frame by updateScroll and calculateBoundaries.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i(LOG_TAG, String.format(Locale.US, "onFling velocity (%.1f, %.1f), (%.1f, %.1f), %.1f, %.1f", e1.getX(), e1.getY(), e2.getX(), e2.getY(), velocityX, velocityY));

            if (mScrollRunnable != null) {
                mScrollRunnable.stop();
            }

            mScrollRunnable = new ScrollRunnable((int) e2.getX(), (int) e2.getY(), (int) velocityX, (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            post(mScrollRunnable);
            mRunnableStarted = true;
            // Marks the touch as a scroll so that the ACTION_UP path does not deliver a tap or
            // settle while the fling runs.
            mTouchIsScrollingOrZooming = true;
            return true;
        }

        /**
         * Per the GestureDetector convention, distance is the previous position minus the current
         * one, and updateScroll subtracts it. ScrollRunnable also calls this with null events,
         * which this method never reads.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags over a seeking bar or over content that consumed the touch do not move the
            // view, but the transforms are still reapplied below.
            if (!mTouchHandledByContentLayout && !mInSeekable) {


                mManualScrollStarted = true;

                // The view x of the content's horizontal middle, where the two halves meet.
                // Example: container 2000 wide, scale 0.5 and mScrollX 0 give 500, which is below
                // 540 in a 1080-wide view, so the right half is dominant.
                float leftPageXCoord = mScrollX + (((mContentLayoutContainer.getMeasuredWidth() * mScale) / 2));

                // getMeasuredWidth() / 2 is integer division, so 1081 gives 540.
                if (leftPageXCoord < (getMeasuredWidth() / 2)) {
                    if (!mRightPageDominant) {
                        mRightPageDominant = true;
                        mLeftPageDominant = false;
                        dominantPageChanged();
                    }
                } else {
                    if (!mLeftPageDominant) {
                        mRightPageDominant = false;
                        mLeftPageDominant = true;
                        dominantPageChanged();
                    }
                }

                // A middle point below one eighth of the width means only the right half shows,
                // and above seven eighths only the left half shows. Between the two, the previous
                // state is kept.
                if (leftPageXCoord < (getMeasuredWidth() / 8.0)) {
                    if (!mRightPageOnlyVisible) {
                        mRightPageOnlyVisible = true;
                        mLeftPageOnlyVisible = false;
                        visiblePageChanged();
                    }
                } else {
                    //only fire onVisiblePageChanged when the middle is beyond 87.5% of the width
                    if(leftPageXCoord > (getMeasuredWidth() * 0.875)){
                        if (!mLeftPageOnlyVisible) {
                            mRightPageOnlyVisible = false;
                            mLeftPageOnlyVisible = true;
                            visiblePageChanged();
                        }
                    }
                }
                // The move is applied only if the edge rules in updateScroll allow it.
                updateScroll(distanceX, distanceY);


            }
            //update the scrolling (calculating with the scale if it has changed), and also update the scale
            calculateAndApplyTransformations();
            return true;
        }

        /**
         * Taps that land on a ProgressBar are ignored here, because seeking is handled in
         * handleSeeking. The result reports whether the content consumed the tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            //copy the event to be able to give it to the contentLayout container (which itself also dispatches it further to its contents)
            MotionEvent contentEvent = copyMotionEventForContent(e);

            View childView = getChildAtCoordinates(mContentLayoutContainer, (int) contentEvent.getX(), (int) contentEvent.getY());

            //also don't treat this tap, when onto a progressbar!
            if((childView instanceof ProgressBar)){

                //do nothing
            }else {

                mTouchHandledByContentLayout = false;

                handleSingleTapOrGestureEnd(e);

            }

            return mTouchHandledByContentLayout;
        }

        /**
         * Returning false leaves double taps to onDoubleTapEvent, which receives the down, move
         * and up of the second tap.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

            mOrigScale = mMinScale;

            // Only the second tap's DOWN and UP matter. MOVE events fall through, and the method
            // still returns true.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mZoomRunnable != null) {
                        mZoomRunnable.stop();
                    }
                    // The zoom is anchored at the point of the second tap.
                    mScalePivotX = e.getX();
                    mScalePivotY = e.getY();

                    // The next transform pass syncs mPrevScale to the current scale, so the
                    // animation is compensated around this pivot from the start.
                    mScaleBegin = true;
                    mScaling = true;
                    calculateAndApplyTransformations();

                    Log.i(LOG_TAG, "onDoubleTap ACTION_DOWN");

                    break;
                case MotionEvent.ACTION_UP:
                    Log.i(LOG_TAG, String.format(Locale.US, "onDoubleTap (%.1f, %.1f), %.1f", mScalePivotX, mScalePivotY, mScale));
                    // Zooms back to the fitted scale when the current scale differs from it by at
                    // least 0.1, and zooms in to 4 otherwise. Example: fitted scale 0.5 and scale
                    // 0.5 give 4, while scale 4 gives 0.5.
                    float endScale = (mScale <= mOrigScale - 0.1f || mScale >= mOrigScale + 0.1f) ? mOrigScale : mDoubleTapScale;
                    mRunnableStarted = true;
                    mZoomRunnable = new ZoomRunnable(mScale, endScale);
                    post(mZoomRunnable);
                    break;
            }
            return true;
        }


        /**
         * Passes true when the right half is dominant.
         */
        private void dominantPageChanged() {
            for (ZoomScrollViewListener listener : mListeners) {
                listener.onDominantPageChanged(mRightPageDominant);
            }
        }

        /**
         * Passes true when only the right half is visible.
         */
        private void visiblePageChanged() {
            for (ZoomScrollViewListener listener : mListeners) {
                listener.onVisiblePageChanged(mRightPageOnlyVisible);
            }
        }
    }


    /**
     * Pinch zoom: the scale is multiplied by the ratio between the current and the previous finger
     * span, and the content follows the drift of the focal point.
     */
    private class SimpleScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Seeded in onScaleBegin so that the first ratio is relative to the span at gesture start.
         */
        private float mPreviousSpan = 0f;
        /**
         * Each zoom direction is tracked once, and again only after the pinch has reversed
         * direction.
         */
        private boolean mZoomInTrackEventSent = false;
        private boolean mZoomOutTrackEventSent = false;
        private float mDistanceX = 0.0f;
        private float mDistanceY = 0.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan();
            // Example: a span going from 300 to 330 gives a factor of 1.1, so scale 1.0 becomes
            // 1.1, which is then kept within the min and max scale.
            float scaleFactor = span / mPreviousSpan;

            if (!mTouchHandledByContentLayout && !mInSeekable) {

                mScale *= scaleFactor;
                mScale = Math.max(mMinScale, Math.min(mScale, mMaxScale));

                // How far the focus has moved from the pivot. updateScroll moves both the content
                // and the pivot by this amount, so the pivot catches up with the focus and the
                // next call measures only new drift.
                mDistanceX = detector.getFocusX() - mScalePivotX;
                mDistanceY = detector.getFocusY() - mScalePivotY;

                updateScroll(-mDistanceX, -mDistanceY);

                Log.i(LOG_TAG, String.format(Locale.US, "onScale %.1f, %.1f, %.1f, %.1f", mPreviousSpan, span, scaleFactor, mScale));

                // Equal spans send no tracking event.
                if (span > mPreviousSpan) {
                    if (!mZoomInTrackEventSent) {
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ZOOM_IN, null, 0);
                        mZoomInTrackEventSent = true;
                        mZoomOutTrackEventSent = false;
                    }
                } else if (span < mPreviousSpan) {
                    if (!mZoomOutTrackEventSent) {
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ZOOM_OUT, null, 0);
                        mZoomInTrackEventSent = false;
                        mZoomOutTrackEventSent = true;
                    }
                }

                // Lets the content react to the new scale before the transforms are applied.
                sendScaleChanged();

                calculateAndApplyTransformations();

                mTouchIsScrollingOrZooming = true;
            }

            // Updated even while zoom is blocked, so the next factor is relative to the latest
            // span and not to a stale one.
            mPreviousSpan = span;
            // The default return leaves the detector's own accumulated factor alone. That factor
            // is not used here, because the span ratio is computed directly.
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Setting this early suppresses tap delivery for the rest of the touch.
            mTouchIsScrollingOrZooming = true;

            mPreviousSpan = detector.getCurrentSpan();
            mScalePivotX = detector.getFocusX();
            mScalePivotY = detector.getFocusY();
            // Together these make the next pass sync mPrevScale and start pivot compensation
            // around the focal point.
            mScaleBegin = true;
            mScaling = true;
            calculateAndApplyTransformations();

            Log.i(LOG_TAG, "onScaleBegin");

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // The next pass compensates once more and then clears mScaling.
            mScaleEnd = true;
            calculateAndApplyTransformations();

            // With no event, nothing is dispatched to the content. Because the touch counts as
            // zooming, this sends onSettle and the draw region, unless an animation is running.
            handleSingleTapOrGestureEnd(null);

            super.onScaleEnd(detector);
        }

    }//END Class SimpleScaleGestureListener


    /**************
     * ZoomRunnable - This class implements the zoom animation when the user double taps
     **************/
    private class ZoomRunnable implements Runnable {

        /**
         * Animation length in milliseconds. The step size is derived from it.
         */
        private final float mDuration = 300;
        private float mStartScale = 1f;
        private float mEndScale = 1f;
        private float mCurrentScale = 1f;
        private float mStepSizePerMillisecond = 0f;
        /**
         * Zero means no frame has run yet, so the first frame adds no step.
         */
        private double mPrevTimestamp = 0;
        /**
         * Direction of the animation, used to detect when the end scale has been passed.
         */
        private boolean mIncrease = true;
        private boolean mStop = false;

        ZoomRunnable(float startScale, float endScale) {
            mStartScale = startScale;
            mEndScale = endScale;
            mCurrentScale = mStartScale;

            // A zoom to an equal scale is tracked as a zoom out.
            if (startScale < endScale) {
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ZOOM_IN, null, 0);
            } else {
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ZOOM_OUT, null, 0);
            }

            // Example: going from 0.5 to 4 gives 3.5 / 300 ≈ 0.0117 per millisecond, so a 16 ms
            // frame adds about 0.19.
            mStepSizePerMillisecond = (mEndScale - mStartScale) / mDuration;

            // Equal scales give a step of 0 with mIncrease left true, so the first run reaches the
            // end scale at once and finishes.
            if (mStepSizePerMillisecond < 0) {
                mIncrease = false;
            }
        }

        @Override
        public void run() {
            // Wall-clock milliseconds. The step is scaled by the real time between frames, not by
            // a fixed frame count.
            double timestamp = new Date().getTime();
            if (mPrevTimestamp == 0) {
                mPrevTimestamp = timestamp;
            }
            double millisecondsPassed = timestamp - mPrevTimestamp;
            mPrevTimestamp = timestamp;

            mCurrentScale += mStepSizePerMillisecond * millisecondsPassed;

            // Snaps to the exact end scale, because the last step usually overshoots it.
            if ((mIncrease && mCurrentScale >= mEndScale) || (!mIncrease && mCurrentScale <= mEndScale)) {
                mCurrentScale = mEndScale;
                mScale = mCurrentScale;
                sendScaleChanged();

                calculateAndApplyTransformations();
                onPostRun();

            } else {
                // A stop requested between frames ends the animation without applying this frame's
                // scale.
                if (mStop) {
                    onPostRun();
                } else {
                    mScale = mCurrentScale;
                    sendScaleChanged();

                    calculateAndApplyTransformations();
                    // Checked again because applying the transforms can run code that stops this
                    // animation.
                    if (mStop) {
                        onPostRun();
                    } else {
                        // Schedules the next frame on the view's handler.
                        ZoomScrollView.this.post(this);
                    }
                }
            }
        }

        /**
         * Takes effect on the next frame, which then calls onPostRun.
         */
        public void stop() {
            this.mStop = true;
        }

        /**
         * Clears the zoom and animation flags, sends the settle callback and pushes the final
         * visible region. Setting mScaleEnd makes the next pass leave zoom mode.
         */
        public void onPostRun() {
            mScaleEnd = true;
            mTouchIsScrollingOrZooming = false;
            mRunnableStarted = false;
            for (ZoomScrollViewListener listener : mListeners) {
                listener.onSettle("ZoomRunnable finished");
            }
            sendDrawRegion();

        }
    } //END class ZoomRunnable


    /*********
     * ScrollRunnable - This Class implements the scrolling animation when fling (i.e. slinging with the finger) is made
     *********/
    private class ScrollRunnable implements Runnable {

        /**
         * Between frames these hold the scroller's last position, and within run they briefly hold
         * the difference to the new position. Example: last 500 and current 520 give −20, which
         * updateScroll turns into +20 on the scroll.
         */
        private float mDistanceX = 0f;
        private float mDistanceY = 0f;
        private boolean mStop = false;
        private Scroller mScroller = null;

        /**
         * The fling starts at the lift-off point with the given velocity and bounds.
         */
        ScrollRunnable(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
            mScroller = new Scroller(getContext());
            mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);

            mDistanceX = mScroller.getStartX();
            mDistanceY = mScroller.getStartY();

            Log.i(LOG_TAG, String.format(Locale.US, "onFling: scroll runnable start distance (%.1f, %.1f)", mDistanceX, mDistanceY));
        }

        @Override
        public void run() {
            // A finished scroller and a stop request both end the animation through onPostRun.
            if (mScroller.isFinished() || mStop) {
                onPostRun();
            } else {
                // Advances the scroller to the current time before its position is read.
                mScroller.computeScrollOffset();
                mDistanceX -= mScroller.getCurrX();
                mDistanceY -= mScroller.getCurrY();

                Log.i(LOG_TAG, String.format(Locale.US, "onFling: scroll runnable distance (%.1f, %.1f)", mDistanceX, mDistanceY));

                if (mStop) {
                    onPostRun();
                } else {
                    // Going through onScroll updates the page dominance callbacks as a drag would.
                    // The manual flag is then cleared so that fling frames do not count as a drag
                    // on the next ACTION_UP.
                    scroll(mDistanceX, mDistanceY);
                    mManualScrollStarted = false;

                    // Stores the new position as the base for the next frame's difference.
                    mDistanceX = mScroller.getCurrX();
                    mDistanceY = mScroller.getCurrY();

                    Log.i(LOG_TAG, String.format(Locale.US, "onFling: scroll runnable current positon (%.1f, %.1f)", mDistanceX, mDistanceY));

                    if (mStop) {
                        onPostRun();
                    } else {
                        ZoomScrollView.this.post(this);
                    }
                }
            }
        }

        /**
         * Takes effect on the next frame, which then calls onPostRun.
         */
        public void stop() {
            this.mStop = true;
        }

        /**
         * Clears the scrolling flags, tells every listener the fling settled and pushes the final
         * visible region.
         */
        private void onPostRun() {
            mTouchIsScrollingOrZooming = false;
            mRunnableStarted = false;

            for (ZoomScrollViewListener listener : mListeners) {
                listener.onSettle("ScrollRunnable finished");
            }
            sendDrawRegion();
        }
    } //END class ScrollRunnable


    /**
     * Draw loop for versions before Honeycomb: every 40 ms it invalidates and relayouts the view,
     * and it reposts itself after each run.
     */
    private class DrawRunnable implements Runnable {
        @Override
        public void run() {
            ZoomScrollView.this.invalidate();
            ZoomScrollView.this.requestLayout();
            ZoomScrollView.this.postDelayed(this, 40);
        }
    }


    /**
     * Holds the scale and translation from the last calculation. Before Honeycomb, the translation
     * is in scaled units.
     */
    private class GeometryTransformations {
        private float mScale = 1f;
        private float mTranslateX = 0f;
        private float mTranslateY = 0f;

        public GeometryTransformations() {
        }

        public float getScale() {
            return mScale;
        }

        public void setScale(float scale) {
            this.mScale = scale;
        }

        public float getTranslateX() {
            return mTranslateX;
        }

        public void setTranslateX(float translateX) {
            this.mTranslateX = translateX;
        }

        public float getTranslateY() {
            return mTranslateY;
        }

        public void setTranslateY(float translateY) {
            this.mTranslateY = translateY;
        }
    }

    //##############################################################################
    // helper methods
    //##############################################################################

    private void initialize() {
        // No drawing of its own is needed, because content appears through dispatchDraw.
        setWillNotDraw(true);

        // The content is wrapped in this container, which is the only thing that gets translated
        // and scaled.
        mContentLayoutContainer = new ZoomContentLinearLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContentLayoutContainer.setLayoutParams(layoutParams);
        mContentLayoutContainer.setBackgroundColor(Color.TRANSPARENT);
        // Added as a child of this view, so it is measured and laid out by the FrameLayout.
        this.addView(mContentLayoutContainer);

        mListeners = new ArrayList<>();

        mGeomTransforms = new GeometryTransformations();

        //init the touch listener for the whole ZoomScrollView
        this.setOnTouchListener(new TouchListener());
        //init the gesture listener for the whole ZoomScrollView
        mGestureListener = new GestureListener();
        //init the GestureDetector for the whole ZoomScrollView and give it the gesture listener
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        //long press is not used
        mGestureDetector.setIsLongpressEnabled(false);
        //init the scalegesturedetector, to support pinch multitouch zooming
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new SimpleScaleGestureListener());
        //If we won't use transformations, add a draw loop to be able to draw canvas after the child canvas is drawn
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Started only where view transformation properties are unavailable, so the canvas
            // transform keeps being redrawn.
            post(new DrawRunnable());
        }
    }

    /**
     * Returns early once the scale has been fitted, unless a request to show the right or left
     * page is pending.
     */
    private void calculateInitialScale() {
        if (mInitialScaleUpdated && !mShowRightPage && !mShowLeftPage) {
            return;
        }
        Log.d(LOG_TAG, String.format(Locale.US, "Old scale: %.1f - parent size: (%d, %d)", mScale, getMeasuredWidth(), getMeasuredHeight()));

        // A zero size returns without marking the scale as fitted, so the fit is retried on the
        // next pass.
        if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
            return;
        }

        if (!mInitialScaleUpdated) {
            mInitialScaleUpdated = true;
            if (mContentLayout != null) {
                // Fit width: the view width divided by the content width, lowered to fit the
                // height if the result would be too tall. Example: a 1080×1920 view with 800×1200
                // content gives 1.35; with 800×1600 content, 2160 exceeds 1920, so the scale
                // becomes 1.2.
                if ((mInitialScale & SCALE_FIT_WIDTH) == SCALE_FIT_WIDTH) {
                    if (mContentLayout.getMeasuredWidth() != 0) {
                        mScale = (float) getMeasuredWidth() / mContentLayout.getMeasuredWidth();
                        if ((mScale * mContentLayout.getMeasuredHeight()) > getMeasuredHeight()) {
                            mScale = (float) getMeasuredHeight() / mContentLayout.getMeasuredHeight();
                        }
                        // The fitted scale becomes the floor for pinch zoom and the target for
                        // double-tap zoom out.
                        mMinScale = mScale;
                    }
                } else if ((mInitialScale & SCALE_FIT_HALF_WIDTH) == SCALE_FIT_HALF_WIDTH) {
                    if (mContentLayout.getMeasuredWidth() != 0) {
                        // Fit half width: fits one half of the content across the view. Example:
                        // 1080 / (1600 / 2) = 1.35, then it is lowered if the result is too tall.
                        mScale = (float) getMeasuredWidth() / (float) (mContentLayout.getMeasuredWidth() / 2.0);
                        if ((mScale * mContentLayout.getMeasuredHeight()) > getMeasuredHeight()) {
                            mScale = (float) getMeasuredHeight() / mContentLayout.getMeasuredHeight();
                        }
                        mMinScale = mScale;
                    }
                } else if ((mInitialScale & SCALE_FIT_HEIGHT) == SCALE_FIT_HEIGHT) {
                    if (mContentLayout.getMeasuredHeight() != 0) {
                        // Fit height: the view height divided by the content height, with no width
                        // check.
                        mScale = (float) getMeasuredHeight() / mContentLayout.getMeasuredHeight();
                        mMinScale = mScale;
                    }
                }

                // Centring margins are the free space in view pixels divided by the scale, so they
                // are in content units. Example: view 1080, content 800 and scale 1.2 give (1080 −
                // 960) / 2 = 60, so the margin is 50. Negative free space becomes 0.
                if ((mInitialScale & SCALE_CENTER) == SCALE_CENTER) {
                    float topX = (getMeasuredWidth() - (mContentLayout.getMeasuredWidth() * mScale)) / 2.0f;
                    topX = (topX < 0) ? 0 : topX;
                    float topY = (getMeasuredHeight() - (mContentLayout.getMeasuredHeight() * mScale)) / 2.0f;
                    topY = (topY < 0) ? 0 : topY;

                    ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) mContentLayout.getLayoutParams();
                    contentParams.leftMargin = (int) (topX / mScale);
                    contentParams.topMargin = (int) (topY / mScale);
                    contentParams.rightMargin = contentParams.leftMargin;
                    contentParams.bottomMargin = contentParams.topMargin;
                }
            }

        }
        Log.d(LOG_TAG, String.format(Locale.US, "New scale: %.1f - parent size: (%d, %d)", mScale, getMeasuredWidth(), getMeasuredHeight()) + " ; unformatedScale = " + mScale);

        // Moves the view left by half the scaled container width to show the right half, if the
        // edge rules in updateScroll allow it.
        if (mShowRightPage) {
            mShowRightPage = false;
            updateScroll((mContentLayoutContainer.getMeasuredWidth() * mScale) / 2.0f, 0);
            for (ZoomScrollViewListener listener : mListeners) {
                listener.onVisiblePageChanged(true);
            }
        } else if (mShowLeftPage) {
            mShowLeftPage = false;
            // Passing the current scroll makes the new scroll 0, which shows the left half if the
            // edge rules allow it.
            updateScroll(mScrollX, 0);
            for (ZoomScrollViewListener listener : mListeners) {
                listener.onVisiblePageChanged(false);
            }
        }

        // onSettle is sent after every pass that gets past the early returns, including page
        // switches.
        for (ZoomScrollViewListener listener : mListeners) {
            listener.onSettle("first onSettle");
        }
        sendScaleChanged();

        // This calls back into calculateInitialScale, which now returns at once because the fit
        // flag is set and the page flags are cleared.
        calculateAndApplyTransformations();
        sendDrawRegion();
    }



    /**
     * Half of the scaled width and height by which the container exceeds the content, never below
     * 0, and 0 without content. Example: container 1000, content 800 and scale 1.5 give (1500 −
     * 1200) / 2 = 150.
     */
    private float[] calculatePadding() {
        float paddingX = 0;
        float paddingY = 0;
        float[] out;
        if (mContentLayout != null) {
            paddingX = (mContentLayoutContainer.getMeasuredWidth() * mScale) - (mContentLayout.getMeasuredWidth() * mScale);
            paddingX /= 2.0f;
            paddingX = (paddingX < 0) ? 0 : paddingX;
            paddingY = (mContentLayoutContainer.getMeasuredHeight() * mScale) - (mContentLayout.getMeasuredHeight() * mScale);
            paddingY /= 2.0f;
            paddingY = (paddingY < 0) ? 0 : paddingY;
            out = new float[]{paddingX, paddingY};
        } else {
            out = new float[]{0, 0};
        }
        return out;
    }

    /**
     * Keeps the content point under the zoom pivot fixed while the scale changes. Example: pivot
     * 540, scroll 0, previous scale 1.0, new scale 1.1 and width 1000 give 0.54 of the width and
     * an offset of 1000 × (−0.1) × 0.54 = −54; the point at 540 then maps to 594 − 54 = 540.
     */
    private void calculateScaleTranslate() {
        float scalePivotXOffset = 0;
        float scalePivotYOffset = 0;
        float xPivotPercent = 0.0f;
        float yPivotPercent = 0.0f;
        // Runs during a zoom and once more after it ends. Outside a zoom, the scroll is left
        // alone.
        if (mScaling || mScaleEnd) {
            if (mScaleEnd) {
                mScaleEnd = false;
                mScaling = false;
            }
            if (mScaleBegin) {
                mScaleBegin = false;
                mPrevScale = mScale;
            }

            // The pivot in unscaled content coordinates, measured at the previous scale.
            float left = mScalePivotX - mScrollX;
            float top = mScalePivotY - mScrollY;
            left /= mPrevScale;
            top /= mPrevScale;

            if (left != 0) {
                xPivotPercent = (left / mContentLayoutContainer.getMeasuredWidth());
            }
            if (top != 0) {
                yPivotPercent = (top / mContentLayoutContainer.getMeasuredHeight());
            }

            if (xPivotPercent != 0) {
                scalePivotXOffset = mContentLayoutContainer.getMeasuredWidth() * (mPrevScale - mScale) * xPivotPercent;
            }
            if (yPivotPercent != 0) {
                scalePivotYOffset = mContentLayoutContainer.getMeasuredHeight() * (mPrevScale - mScale) * yPivotPercent;
            }

            mScrollX += scalePivotXOffset;
            mScrollY += scalePivotYOffset;

            // The next call measures only the scale change made since this one.
            mPrevScale = mScale;
        }
    }

    /**
     * Clamps the scroll and flags the edges it touches. Content smaller than the view stays within
     * [0, view − scaled size], and larger content stays within [view − scaled size, 0]. Example: a
     * view 1080 wide with content scaled to 900 allows x from 0 to 180.
     */
    private void calculateBoundaries() {
        mLeftBoundaryReached = false;
        mTopBoundaryReached = false;
        mRightBoundaryReached = false;
        mBottomBoundaryReached = false;

        // Calculate boundaries.
        if (mContentLayoutContainer.getMeasuredWidth() * mScale <= getMeasuredWidth()) {
            // Content view can be contained in ScrollView space without scrolling.
            if (mScrollX <= 0) {
                mLeftBoundaryReached = true;
                mScrollX = 0;
            }
            if (mScrollX + (mContentLayoutContainer.getMeasuredWidth() * mScale) >= getMeasuredWidth()) {
                mRightBoundaryReached = true;
                mScrollX = getMeasuredWidth() - (mContentLayoutContainer.getMeasuredWidth() * mScale);
            }
        } else if (mContentLayoutContainer.getMeasuredWidth() * mScale > getMeasuredWidth()) {
            // Content view can't be contained in ScrollView space without scrolling
            if (mScrollX >= 0) {
                mLeftBoundaryReached = true;
                mScrollX = 0;
            } else if (mScrollX + (mContentLayoutContainer.getMeasuredWidth() * mScale) <= getMeasuredWidth()) {
                mRightBoundaryReached = true;
                mScrollX = getMeasuredWidth() - (mContentLayoutContainer.getMeasuredWidth() * mScale);
            }
        }

        // The same rules applied vertically.
        if (mContentLayoutContainer.getMeasuredHeight() * mScale <= getMeasuredHeight()) {
            // Content view can be contained in ScrollView space without scrolling.
            if (mScrollY <= 0) {
                mTopBoundaryReached = true;
                mScrollY = 0;
            }
            if (mScrollY + (mContentLayoutContainer.getMeasuredHeight() * mScale) >= getMeasuredHeight()) {
                mBottomBoundaryReached = true;
                mScrollY = getMeasuredHeight() - (mContentLayoutContainer.getMeasuredHeight() * mScale);
            }
        } else if (mContentLayoutContainer.getMeasuredHeight() * mScale > getMeasuredHeight()) {
            // Content view can't be contained in ScrollView space without scrolling
            if (mScrollY >= 0) {
                mTopBoundaryReached = true;
                mScrollY = 0;
            } else if (mScrollY + (mContentLayoutContainer.getMeasuredHeight() * mScale) <= getMeasuredHeight()) {
                mBottomBoundaryReached = true;
                mScrollY = getMeasuredHeight() - (mContentLayoutContainer.getMeasuredHeight() * mScale);
            }
        }
    }

    /**
     * The order matters: the fitted scale feeds pivot compensation, and the clamp must see the
     * compensated scroll so that zooming cannot leave the content past an edge.
     */
    private void calculateGeometryTransformations() {
        calculateInitialScale();
        calculateScaleTranslate();
        calculateBoundaries();

        // Update scale and translate properties with in-scope parameters.
        mGeomTransforms.setScale(mScale);
        // Before Honeycomb, the canvas is translated after scaling, so the scroll is divided by
        // the scale there. Later versions set the translation in view pixels.
        float ratio = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? mScale : 1.0f;
        mGeomTransforms.setTranslateX(mScrollX / ratio);
        mGeomTransforms.setTranslateY(mScrollY / ratio);
    }

    /**
     * The container is scaled around its top-left corner, so the scroll alone sets where that
     * corner sits, which matches the boundary and pivot maths.
     */
    @SuppressLint("NewApi")
    private void calculateAndApplyTransformations() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            calculateGeometryTransformations();
            mContentLayoutContainer.setX(mGeomTransforms.getTranslateX());
            mContentLayoutContainer.setY(mGeomTransforms.getTranslateY());
            mContentLayoutContainer.setPivotX(0);
            mContentLayoutContainer.setPivotY(0);
            mContentLayoutContainer.setScaleX(mGeomTransforms.getScale());
            mContentLayoutContainer.setScaleY(mGeomTransforms.getScale());
        } else {
            // Before Honeycomb, only a redraw is requested, and dispatchDraw computes and draws
            // the transform.
            invalidate();
        }
    }

    /**
     * Routes fling frames through onScroll so that they follow the same edge rules and page
     * callbacks as a drag.
     */
    private void scroll(float distanceX, float distanceY){
            mGestureListener.onScroll(null, null, distanceX, distanceY);

    }

    /**
     * Shifts by one full view width in either direction, if the edge rules in updateScroll allow
     * it, and tells listeners which half is now shown.
     */
    public void scrollToRightPage(boolean shouldGoToRightPage) {
        if (shouldGoToRightPage) {
            updateScroll(getMeasuredWidth(), 0f);
            for (ZoomScrollViewListener listener : mListeners) {
                listener.onVisiblePageChanged(true);
            }
        } else {
            updateScroll(-getMeasuredWidth(), 0f);
            for (ZoomScrollViewListener listener : mListeners) {
                listener.onVisiblePageChanged(false);
            }
        }
        // the content is moved to the new scroll and drawn there, as after a layout
        calculateAndApplyTransformations();
        sendDrawRegion();
    }

    /**
     * Positive distances move the content left or up. The move is not clamped here; the next
     * boundary pass clamps it, using edge flags from the previous pass.
     */
    public void updateScroll(float distanceX, float distanceY){

        float newScrollX = mScrollX - distanceX;
        float newScrollY = mScrollY - distanceY;

        // When the content fits across, a move is taken only if exactly one edge is flagged and
        // the move goes away from that edge.
        if (mContentLayoutContainer.getMeasuredWidth() * mScale <= getMeasuredWidth()) {
            if ((mLeftBoundaryReached && newScrollX > mScrollX && !mRightBoundaryReached) || (mRightBoundaryReached && newScrollX < mScrollX && !mLeftBoundaryReached)) {
                mScrollX = newScrollX;
                // The pivot follows the content so that a later zoom stays anchored to the same
                // content point.
                mScalePivotX -= distanceX;
                mTouchIsScrollingOrZooming = true;
            } else if (mScale == mMinScale) {
                //at the minimum scale no scrolling is made; let the parent take over the touch events
                requestDisallowInterceptTouchEvent(false);
            }
        } else {
            // When the content is wider, a move is taken freely between the edges, but at an edge
            // only if it goes inward.
            if ((mLeftBoundaryReached && newScrollX < mScrollX) || (mRightBoundaryReached && newScrollX > mScrollX) || (!mLeftBoundaryReached && !mRightBoundaryReached)) {
                mScrollX = newScrollX;
                mScalePivotX -= distanceX;
                mTouchIsScrollingOrZooming = true;
            } else if (mScale == mMinScale) {
                requestDisallowInterceptTouchEvent(false);
            }
        }
        // Vertical moves follow the same rules, but a refused move never hands the touch to
        // ancestors.
        if (mContentLayoutContainer.getMeasuredHeight() * mScale <= getMeasuredHeight()) {
            if ((mTopBoundaryReached && newScrollY > mScrollY && !mBottomBoundaryReached) || (mBottomBoundaryReached && newScrollY < mScrollY && !mTopBoundaryReached)) {
                mScrollY = newScrollY;
                mScalePivotY -= distanceY;
                mTouchIsScrollingOrZooming = true;
            }
        } else {
            if ((mTopBoundaryReached && newScrollY < mScrollY) || (mBottomBoundaryReached && newScrollY > mScrollY) || (!mTopBoundaryReached && !mBottomBoundaryReached)) {
                mScrollY = newScrollY;
                mScalePivotY -= distanceY;
                mTouchIsScrollingOrZooming = true;
            }
        }
    }


    /**
     * Ends a tap or drag. It dispatches the event to the content if nothing is moving, fires
     * onSingleTapUp if nothing consumed it, and fires onSettle if a scroll or zoom has stopped
     * without an animation.
     */
    private boolean handleSingleTapOrGestureEnd(MotionEvent event) {
        mTouchHandledByContentLayout = false;

        if (event != null) {
            //copy the event to be able to give it to the contentLayout container (which itself also dispatches it further to its contents)
            MotionEvent contentEvent = copyMotionEventForContent(event);

            // The copied event is sent as received and then again as UP, so the content sees a
            // complete press for a confirmed tap whose event is a DOWN.
            if (!mTouchIsScrollingOrZooming && !mRunnableStarted) {
                //send the event to the contentLayout container
                mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(contentEvent);
                contentEvent.setAction(MotionEvent.ACTION_UP);
                mContentLayoutContainer.dispatchTouchEvent(contentEvent);
            }
        }

        // A tap is reported only if the content did not consume it and no scroll, zoom, animation
        // or drag is active.
        if (!mTouchHandledByContentLayout && !mTouchIsScrollingOrZooming && !mRunnableStarted && !mManualScrollStarted) {
            for (ZoomScrollViewListener listenerObject : mListeners) {
                listenerObject.onSingleTapUp(ZoomScrollView.this);
            }
        }

        // While an animation runs, the settle is left to the animation's own onPostRun.
        if (mTouchIsScrollingOrZooming && !mRunnableStarted) {
            mTouchIsScrollingOrZooming = false;
            for (ZoomScrollViewListener listener : mListeners) {
                listener.onSettle("onTouch ACTION_UP");
            }
            sendDrawRegion();
        }
        return mTouchHandledByContentLayout;
    }


    /**
     * Helper method, which searches for a child-view of a given viewGroup, which is placed on the given coordinates
     *
     * @param viewGroup - the viewGroup to search the view into (recursively)
     * @param x         - x-coord
     * @param y         - y-coord
     * @return the found view (like a video seeker view) or null if coordinates are not found
     */
    private View getChildAtCoordinates(ViewGroup viewGroup, int x, int y) {
        // Children are checked from last to first, so views drawn on top win. Only leaf views are
        // returned.
        int childrenCount = viewGroup.getChildCount();

        for (int i = childrenCount - 1; i >= 0; i--) {

            View viewChild = viewGroup.getChildAt(i);
            if (viewChild instanceof ViewGroup) {
                Rect rectChild = new Rect();
                viewChild.getHitRect(rectChild);

                // A group is entered without checking its own bounds. Its hit-rect origin is
                // subtracted so that the coordinates become relative to that group.
                View innerChild = getChildAtCoordinates((ViewGroup) viewChild, x - rectChild.left, y - rectChild.top);
                if (innerChild != null) {
                    return innerChild;
                }
            } else {
                Rect rectChild = new Rect();
                viewChild.getHitRect(rectChild);
                // The coordinates are relative to the parent group, as the hit rect is.
                if (rectChild.contains(x, y)) {
                    return viewChild;
                }
            }
        }
        return null;
    }


    /**
     * Content that does not implement ZoomContentInterface is skipped, and exceptions thrown by
     * the content are logged rather than propagated.
     */
    private void sendDrawRegion() {

        try {
            if (mContentLayout instanceof ZoomContentInterface) {
                ((ZoomContentInterface) mContentLayout).drawRegion(getVisibleRectInViewCoordinates(), mScale);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }


    /**
     * Exceptions thrown by the content are logged and do not interrupt the zoom step.
     */
    private void sendScaleChanged() {
        try {
            if (mContentLayout instanceof ZoomContentInterface) {
                ((ZoomContentInterface) mContentLayout).onScaleChanged(mScale);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }


    /**
     * Reverses the container transform: the scroll is subtracted and the result is divided by the
     * scale. Example: x 600, mScrollX −300 and scale 2 give (600 + 300) / 2 = 450.
     */
    private MotionEvent copyMotionEventForContent(MotionEvent event) {
        //copy the event to be able to use it in the contentLayout container for touch inside the inner contentLayout's children
        MotionEvent contentEvent = MotionEvent.obtain(event);

        //get the coordinates of event related to the scrolled view
        float eventX = contentEvent.getX();
        float eventY = contentEvent.getY();

        // event coords - mScrollX, mScrollY
        eventX -= mScrollX;
        eventY -= mScrollY;

        //scale the event back to content coordinates
        eventX /= mScale;
        eventY /= mScale;

        contentEvent.setLocation(eventX, eventY);

        return contentEvent;
    }

}//ZoomScrollView
