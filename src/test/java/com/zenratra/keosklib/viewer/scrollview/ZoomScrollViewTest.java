/*
 * Drives ZoomScrollView under Robolectric: setUp lays out an 800 x 600 zoom view around a
 * ZoomContentFrameLayout that holds a 1600 x 600 child, and the tests feed it touch events through
 * dispatchTouchEvent. doubleTap and pinch build gestures from send and sendTwo, all timed from
 * mTime, which each gesture moves a second on. Changes that complete later are awaited with
 * Await.until or by idling the main looper.
 */
package com.zenratra.keosklib.viewer.scrollview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A double page of 1600 x 600 in a zoom view of 800 x 600: it fits at scale 0.5. */
@RunWith(RobolectricTestRunner.class)
public class ZoomScrollViewTest {

    private ZoomScrollView mZoom;
    private ZoomContentFrameLayout mContent;
    private long mTime;

    @Before
    public void setUp() {
        AppConfig.getInstance(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mZoom = new ZoomScrollView(activity);
        mContent = new ZoomContentFrameLayout(activity);
        mContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View pages = new View(activity);
        pages.setLayoutParams(new FrameLayout.LayoutParams(1600, 600));
        mContent.addView(pages);
        mZoom.setContentLayout(mContent);
        // The fit scale is the smaller of 800 / 1600 = 0.5 and 600 / 600 = 1, so the width decides
        // it.
        activity.setContentView(mZoom, new FrameLayout.LayoutParams(800, 600));
        ShadowLooper.idleMainLooper();
        mTime = SystemClock.uptimeMillis();
    }

    @Test
    public void theDoublePageFitsAndADoubleTapZoomsInAndBackOut() throws Exception {
        assertEquals(0.5f, mZoom.getScale(), 0.001f);
        assertEquals(0.5f, mContent.getScale(), 0.001f);

        doubleTap(400, 300);
        // Waits because the zoom may reach 4 only after dispatch returns; the condition compares
        // floats exactly, so the zoom must end on 4 itself, not merely near it.
        Await.until(() -> mZoom.getScale() == 4f);
        assertEquals(4f, mContent.getScale(), 0.001f);

        doubleTap(400, 300);
        Await.until(() -> mZoom.getScale() == 0.5f);
    }

    @Test
    public void aPinchStaysBetweenTheFitScaleAndEight() {
        // 0.5 becomes 1, a factor of 600 / 300 = 2, so the growth counts from the span at which
        // the pinch began, not from the first span of 200.
        pinch(200, 300, 600);
        assertEquals(1f, mZoom.getScale(), 0.01f);
        // A factor of 30000 / 300 = 100 would give 50, so the scale stops at the maximum, 8.
        pinch(200, 300, 30000);
        assertEquals(8f, mZoom.getScale(), 0.001f);
        // From 8, a factor of 200 / 5900 would give about 0.27, which is under the fit scale, so
        // the scale stops at 0.5.
        pinch(6000, 5900, 200);
        assertEquals(0.5f, mZoom.getScale(), 0.001f);
    }

    @Test
    public void aDelayedRescaleFitsAgainOnceTheViewSizeChanged() throws Exception {
        doubleTap(400, 300);
        Await.until(() -> mZoom.getScale() == 4f);

        // The view is still 800 x 600 right after rescale(true), so the scale stays at 4.
        mZoom.rescale(true);
        ShadowLooper.idleMainLooper();
        assertEquals(4f, mZoom.getScale(), 0.001f);

        // turned to portrait: the page fits the width now
        mZoom.setLayoutParams(new FrameLayout.LayoutParams(600, 800));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The width now gives 600 / 1600 = 0.375 and the height 800 / 600, about 1.33; the smaller
        // one, 0.375, wins.
        assertEquals(600f / 1600f, mZoom.getScale(), 0.001f);
    }

    private void doubleTap(float x, float y) {
        // A second past the previous gesture, so these taps are not taken as part of it.
        mTime += 1000;
        send(mTime, MotionEvent.ACTION_DOWN, x, y);
        send(mTime + 50, MotionEvent.ACTION_UP, x, y);
        // The second down comes 100 ms after the first up and 150 ms after the first down, within
        // Android's 300 ms double-tap timeout.
        send(mTime + 150, MotionEvent.ACTION_DOWN, x, y);
        send(mTime + 200, MotionEvent.ACTION_UP, x, y);
    }

    private void send(long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(mTime, time, action, x, y, 0);
        mZoom.dispatchTouchEvent(event);
        event.recycle();
    }

    /** two fingers around the middle, from span to begin past the slop, then to end */
    private void pinch(float start, float begin, float end) {
        mTime += 1000;
        send(mTime, MotionEvent.ACTION_DOWN, 400 - start / 2, 300);
        // Index 1 shifted into the action says that the second finger went down.
        sendTwo(mTime + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), start);
        sendTwo(mTime + 20, MotionEvent.ACTION_MOVE, begin);
        sendTwo(mTime + 30, MotionEvent.ACTION_MOVE, end);
        sendTwo(mTime + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), end);
        send(mTime + 50, MotionEvent.ACTION_UP, 400 - end / 2, 300);
    }

    private void sendTwo(long time, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit at 400 minus and plus half the span, so their distance is the span
            // and their focus stays at 400, 300, the middle of the view.
            coords[i].x = 400 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(mTime, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        mZoom.dispatchTouchEvent(event);
        event.recycle();
    }
}
