/*
 * A FrameLayout that hosts its own objects container. The constructor lays every object of the
 * page object into the box and hides it; open loads the objects and shows them; close hides them
 * at once or after a 300 ms fade. mIsOpen is the one state these share, and the fade's end reads
 * it again so that an open during the fade keeps the objects shown.
 */
package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

/**
 * A content box of a magazine page: a box that holds objects of its own (a video, for example),
 * shown when the box opens and hidden when it closes.
 */
public class MagazineContentBox extends FrameLayout {

    /**
     * Fade length in milliseconds.
     */
    private static final long FADE_DURATION = 300L;

    private final BoxObjectsContainer mObjects;
    private boolean mIsOpen;

    public MagazineContentBox(Context context, MagazinePageObject pageObject) {
        super(context);
        // The steps run in this fixed order so the objects are in the box before they are hidden;
        // loading is left to open.
        mObjects = new BoxObjectsContainer(pageObject);
        mObjects.init(0, MagazineSettings.AnimationType.NONE);
        mObjects.preload();
        mObjects.addElementsToViewGroup();
        mObjects.setElementsVisible(false);
    }

    /**
     * Shows the box's objects.
     */
    public void open() {
        mIsOpen = true;
        // load runs on every open, not only the first.
        mObjects.load();
        mObjects.setElementsVisible(true);
    }

    /**
     * Hides the box's objects, faded out if animated.
     *
     * @return true where the box was open
     */
    public boolean close(boolean animated) {
        // Returns false when the box is already closed, so callers can tell whether the close did
        // anything.
        if (!mIsOpen) {
            return false;
        }
        // Cleared before the fade starts, so a second close during the fade returns false.
        mIsOpen = false;
        if (animated) {
            // Fades the whole box from full to no opacity. Without fillAfter the box draws at full
            // opacity again once the animation ends, so hiding the objects in onAnimationEnd is
            // what keeps them out of sight.
            final AlphaAnimation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(FADE_DURATION);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reads mIsOpen again: if open() ran during the fade it is true, and the
                    // objects stay shown.
                    mObjects.setElementsVisible(mIsOpen);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(fade);
        } else {
            mObjects.setElementsVisible(false);
        }
        return true;
    }

    /**
     * The objects of the box, laid into the box.
     */
    private class BoxObjectsContainer extends MagazineObjectsContainerAbstract {

        BoxObjectsContainer(MagazinePageObject pageObject) {
            super(pageObject, false);
        }

        /**
         * Empty: a box has only its own view group, so only doAddView places views.
         */
        @Override
        protected void doAddToLeftView(View view, int zAdjust) {
        }

        @Override
        protected void doAddToRightView(View view, int zAdjust) {
        }

        @Override
        protected void doAddView(View view, int zAdjust) {
            // Detaches the view from any earlier parent first, since addView throws for a view
            // that already has a parent; this also makes a repeated add of the same view harmless.
            doRemoveView(view);
            addView(view);
        }

        @Override
        protected void doSetBackgroundColor(int backgroundColor) {
            // Colors the box itself.
            setBackgroundColor(backgroundColor);
        }

        @Override
        protected void doRemoveView(View view) {
            final ViewParent parent = view.getParent();
            // Checks the type because getParent can be null or a ViewParent that is not a
            // ViewGroup.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }

        @Override
        protected Context doGetContext() {
            return getContext();
        }

        @Override
        protected boolean doIsContentBoxContainer() {
            return true;
        }

        /**
         * Load progress is not reported from a box.
         */
        @Override
        protected void onPageObjectLoaded(int loadedObjects, int totalObjects) {
        }
    }
}
