/*
 * Checks that the cover sizes on a 1280-wide landscape mdpi window come from the shorter side of
 * the visible window. The height is 69 % of that side, the width is 65 % of that height, and the y
 * coordinate is computed from both and from the value passed in.
 */
package com.zenratra.keosklib.cover;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zenratra.keosklib.misc.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CoverflowItemValuesTest {

    @After
    public void reset() {
        // Clears what CoverflowItemValues holds after each test, so a later test computes from its
        // own window.
        CoverflowItemValues.onDestroy();
    }

    @Test
    public void coverSizesFollowTheActivityWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int visibleHeight = Util.getScreenHeight(activity, true);
        int shorterSide = Math.min(visibleHeight, Util.getScreenWidth(activity));

        assertEquals(1280, Util.getScreenWidth(activity));
        assertEquals(shorterSide * 69 / 100, CoverflowItemValues.getMagazineHeight(activity));
        assertEquals(shorterSide * 69 / 100 * 65 / 100, CoverflowItemValues.getMagazineWidth(activity));
        assertEquals(-128, CoverflowItemValues.getMagazineOverlapSize(activity));
        int magazineHeight = shorterSide * 69 / 100;
        assertEquals(-((shorterSide / 2 - magazineHeight / 2) - (56 - 15)),
                CoverflowItemValues.getMagazineCoverflowYCoordonate(activity, 56));
    }
}
