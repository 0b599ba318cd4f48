package com.zenratra.keosklib.viewer.pages;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageScene;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DoublePageFragment contains a horizontal scrolling view with the double page view and
 * overlying elements within it in a FrameLayout.
 */
public class DoublePageFragment extends Fragment {
  private DoublePageLayout mDoublePageLayout;
  private ZoomScrollView mZoomScrollView;
  private ZoomContentFrameLayout mContainerFrameLayout;
  private MagazineContent mMagContent;
  private int mPosition;
  private boolean mIsFragmentVisible;
  private boolean mIsRightPageVisible;
  /**
   * Page numbers from getPageNumber, not list indexes, of the pages here whose scene list is
   * non-null. Holds at most two entries.
   */
  private ArrayList<Integer> mPageScenesArray;
  /**
   * Left page showing texts adds 2, right page adds 1, e.g. texts on both pages give 3.
   */
  private int mTextPageVersionsValue;
  /**
   * Set when load() or preload() is called before the view exists; onStart replays them.
   */
  private boolean mLoadRequested = false;
  private boolean mPreloadRequested = false;
  private final ZoomScrollListener mZoomScrollListener = new ZoomScrollListener();
  /**
   * 0, 1 or 2. updateScale uses it to pick the portrait initial scale.
   */
  private int mNrOfPages = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!(getActivity() instanceof MagazineContainerInterface)) {
      throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
    }

    final Bundle args = getArguments();
    // Arguments take precedence over the saved state. With neither, the position stays 0.
    if (args != null) {
      mPosition = args.getInt("position");
    } else {
      if (savedInstanceState != null) {
        mPosition = savedInstanceState.getInt("position");
      }
    }

    this.mIsFragmentVisible = false;
    this.mIsRightPageVisible = false;

    if (mPageScenesArray == null) {
      mPageScenesArray = new ArrayList<Integer>();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (mZoomScrollView == null) {
      initialize(mPosition, getActivity());
    }

    return mZoomScrollView;

  }

  @Override
  public void onDestroyView() {
    unload();
    // unload() uses mZoomScrollView, so it runs before the view is cleared. The listener is
    // removed so the discarded view stops calling into this fragment.
    mZoomScrollView.removeListener(mZoomScrollListener);
    mDoublePageLayout = null;
    mZoomScrollView = null;

    super.onDestroyView();
  }

  @Override
  public void onStart() {
    Log.v("memory", "start view: " + mPosition);
    // Deferred preload runs before deferred load; preload also attaches the content layout.
    if (mPreloadRequested) {
      mDoublePageLayout.preload();
      mZoomScrollView.setContentLayout(mContainerFrameLayout);
      mPreloadRequested = false;
    }

    if (mLoadRequested) {
      mDoublePageLayout.load();
      mLoadRequested = false;
    }

    super.onStart();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("position", mPosition);

    super.onSaveInstanceState(outState);
  }

  /**
   * Sets up the layout including given pages and view elements for the given activity.
   *
   * @param position The position of the fragment, which represents the page number of the double
   *                 page.
   * @param activity The corresponding parent activity which is used as a context.
   */
  public void initialize(int position, Activity activity) {
    mZoomScrollView = new ZoomScrollView(activity);

    if (mPageScenesArray == null) {
      mPageScenesArray = new ArrayList<Integer>();
    }
    // a recreated view counts its pages again
    mPageScenesArray.clear();

    LinearLayout.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    mZoomScrollView.setLayoutParams(layoutParams);
    mZoomScrollView.setBackgroundColor(Color.TRANSPARENT);

    mContainerFrameLayout = new ZoomContentFrameLayout(activity);
    LinearLayout.LayoutParams frameLayoutParams =
            new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    mContainerFrameLayout.setLayoutParams(frameLayoutParams);

    mDoublePageLayout = new DoublePageLayout(activity);
    mContainerFrameLayout.addView(mDoublePageLayout);

    mNrOfPages = 0;
    boolean hasLeftTextVersion = false;
    boolean hasRightTextVersion = false;

    // Position p covers list indexes 2p and 2p+1, e.g. position 3 gives 6 and 7.
    int leftPageNr = position * 2;
    int rightPageNr = leftPageNr + 1;

    mMagContent = ((MagazineContainerInterface) activity).getMagazineContent();

    // if a magazine does not prefers two pages, the pages are shifted left. it starts with one
    // page
    if (mMagContent != null) {
      // Without a two-page start, both indexes shift left by one. Position 0 then has no left page
      // (-1) and only index 0 on the right; position 3 gets 5 and 6.
      if (!mMagContent.getSettings().startsWith2Pages()) {
        leftPageNr--;
        rightPageNr--;
      }

      // Past the last page the right side stays empty, so the final double page may hold a single
      // page.
      if (rightPageNr >= mMagContent.getPageCount()) {
        rightPageNr = -1;
      }

      // A negative or out-of-range index leaves that side unset and does not count toward
      // mNrOfPages.
      if (leftPageNr > -1 && leftPageNr < mMagContent.getPageList().size()) {
        MagazinePage leftPage = mMagContent.getPageList().get(leftPageNr);
        mDoublePageLayout.setLeftPage(leftPage);
        if (leftPage.getScenesList() != null) {
          mPageScenesArray.add(leftPage.getPageNumber());
        }

        if (leftPage.showTexts()) {
          hasLeftTextVersion = true;
        }

        mNrOfPages++;
      }

      if (rightPageNr > -1 && rightPageNr < mMagContent.getPageList().size()) {
        MagazinePage rightPage = mMagContent.getPageList().get(rightPageNr);
        mDoublePageLayout.setRightPage(rightPage);
        if (rightPage.getScenesList() != null) {
          mPageScenesArray.add(rightPage.getPageNumber());
        }

        if (rightPage.showTexts()) {
          hasRightTextVersion = true;
        }

        mNrOfPages++;
      }

      mDoublePageLayout.setUpPages();

      mTextPageVersionsValue = 0;

      if (hasLeftTextVersion) {
        mTextPageVersionsValue += 2;
      }

      if (hasRightTextVersion) {
        mTextPageVersionsValue += 1;
      }
    }

    mZoomScrollView.addListener(mZoomScrollListener);

    // Must run after mNrOfPages is counted above, since the portrait scale depends on it.
    updateScale(activity.getResources().getConfiguration());
  }

  /**
   * Looks up the first scene of the page whose number is contained in the given text.
   *
   * @param pageText Text containing a page number
   */
  public void simulateDoubleTap(String pageText) {
    MagazinePageScene pageScene;
    final Pattern p = Pattern.compile("\\d+");
    final Matcher m = p.matcher(pageText);

    // The first run of digits is read as a 1-based page number. Text without digits makes group()
    // throw IllegalStateException.
    m.find();
    String pageNumberText = m.group();

    final MagazinePage magazinePage =
            mMagContent.getPageList().get(Integer.parseInt(pageNumberText) - 1);

    if (magazinePage.getScenesList() != null && magazinePage.getScenesList().size() > 0) {
      pageScene = magazinePage.getScenesList().get(0);
    } else if (m.find()) {
      // the next number of the text, such as the right page of "6 - 7/48"
      pageNumberText = m.group();
      MagazinePage nextMagazinePage = mMagContent.getPageList().get(Integer.parseInt(pageNumberText) - 1);
      if (nextMagazinePage.getScenesList() != null && nextMagazinePage.getScenesList().size() > 0) {
        pageScene = nextMagazinePage.getScenesList().get(0);
      }
    }
  }

  /**
   * Returns an array list of integers representing the pages with scenes.
   *
   * @return the array list
   */
  public ArrayList<Integer> getScenesArray() {
    // Sorts the live list in place and returns it, not a copy.
    Collections.sort(mPageScenesArray);

    return mPageScenesArray;
  }

  /**
   * Returns an indicator value for text-only pages - if both pages have text-only versions, 3 is
   * returned; if only the left page has a text version 2 is returned; if only the right page has
   * a text version 1 is returned; if no page has a text version 0 is returned.
   *
   * @return The text version indicator value
   */
  public int getTextOnlyPagesIndicator() {
    return mTextPageVersionsValue;
  }

  /**
   * Get the doublePageConfiguration of this fragment.
   * Through getting this method the doublepage configuration of this fragment can be compared
   * with another fragment
   */
  public DoublePageLayout.DoublePageConfiguration getDoublePageConfiguration() {
    DoublePageLayout.DoublePageConfiguration doublePageConfiguration;
    if (mDoublePageLayout != null) {
      doublePageConfiguration = mDoublePageLayout.getDoublePageConfiguration();
    } else {
      // Without a layout, a throwaway DoublePageLayout supplies the default configuration. This
      // needs an attached activity.
      doublePageConfiguration = new DoublePageLayout(getActivity()).getDoublePageConfiguration();
    }
    return doublePageConfiguration;
  }

  /**
   * Returns the current scale of the content box.
   *
   * @return The current scale
   */
  public float getScale() {
    return mZoomScrollView.getScale();
  }

  /**
   * Returns the current vertical offset of the content box within the surrounding ZoomScrollView.
   *
   * @return The current vertical offset
   */
  public int getContentTopPadding() {
    return mZoomScrollView.getContentTopPadding();
  }

  /**
   * Returns the current horizontal offset of the content box within the surrounding ZoomScrollView.
   *
   * @return The current horizontal offset
   */
  public int getContentLeftPadding() {
    return mZoomScrollView.getContentLeftPadding();
  }

  /**
   * Refreshes the layout to suit the new screen configuration.
   *
   * @param newConfig The new screen configuration, read orientation from it.
   */
  public void configurationChanged(final Configuration newConfig) {
    mDoublePageLayout.configurationChanged(newConfig);
    updateScale(newConfig);
  }

  /**
   * Loads full size double page bitmaps and other resources into memory.
   */
  public void load() {
    if (mDoublePageLayout != null) {
      mDoublePageLayout.load();
    } else {
      mLoadRequested = true;
    }
  }

  /**
   * Preloads the double page and sets the content layout, or requests this for when the view exists.
   */
  public void preload() {
    // Both views are needed; otherwise the preload is deferred to onStart.
    if (mDoublePageLayout != null && mZoomScrollView != null) {
      mDoublePageLayout.preload();
      mZoomScrollView.setContentLayout(mContainerFrameLayout);
    } else {
      mPreloadRequested = true;
    }
  }

  public void unload() {
    if (mDoublePageLayout != null) {
      mDoublePageLayout.unload();
    }
    // mZoomScrollView is used without a check, so this only works while the view exists.
    // onDestroyView calls it before clearing the view.
    mZoomScrollView.setContentLayout(null);
  }

  /**
   * Sets all elements on the page visible or invisible.
   *
   * @param isVisible Whether the elements of the LinearLayout shall be set visible or not
   */
  public void setElementsVisible(boolean isVisible) {
    mIsFragmentVisible = isVisible;

    if (mDoublePageLayout != null) {
      mDoublePageLayout.setLayoutIsVisible(isVisible);
      // In portrait only one page is shown. The side last reported by onVisiblePageChanged is
      // restored and passed to the load progress handler.
      if (Util.deviceIsInPortrait(getActivity()) && isVisible) {
        mDoublePageLayout.onPageChangedInPortrait(mIsRightPageVisible, false);
        ((MagazineContainerInterface) getActivity()).getLoadProgressHandler()
                .setRightPageVisible(mIsRightPageVisible);
      } else {
        mDoublePageLayout.setBothPagesVisible(isVisible);
      }
    }
  }

  /**
   * Gets whether the underlying double page layout is visible or not.
   *
   * @return Whether the double page layout is visible or not
   */
  public boolean getElementsVisible() {
    return mIsFragmentVisible;
  }

  /**
   * Scrolls the view by half its width if it lies partly left of the screen.
   */
  public void setPageScrollValues() {
    final int[] myLoc = new int[2];

    mZoomScrollView.getLocationOnScreen(myLoc);

    // A negative x means the view starts left of the screen edge.
    if (myLoc[0] < 0) {
      // Arbitrary initial scroll value
      mZoomScrollView.updateScroll(mZoomScrollView.getMeasuredWidth() / 2, 0);
    }
  }

  /**
   * Scrolls to the right page in the double page.
   */
  public void scrollToRightPage() {
    mZoomScrollView.scrollToRightPage(true);
  }

  /**
   * Scrolls to the left page in the double page.
   */
  public void scrollToLeftPage() {
    mZoomScrollView.scrollToRightPage(false);
  }

  /**
   * Set the visibility of the right page.
   */
  public void setRightPage() {
    mZoomScrollView.setShowRightPage(true);
  }

  /**
   * Set the visibility of the left page.
   */
  public void setLeftPage() {
    mZoomScrollView.setShowLeftPage(true);
  }

  /**
   * Resets the scale of the underlying zoom scroll view to initial scale.
   */
  public void resetScale() {
    mZoomScrollView.rescale(false);
  }

  /**
   * Adds the provided view to the container frame layout.
   *
   * @param view The view to add
   * @param z_order The z order stored as tag of the view
   */
  public void addElementOrContentBoxView(View view, int z_order) {
    // A view can have only one parent, and addView throws if it is still attached elsewhere.
    if (view.getParent() != null) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    view.setTag(R.id.z_order, z_order);
    mContainerFrameLayout.addView(view);
    if (view instanceof MagazineElement) {
      // ensure correct z order
      MagazineElement element = (MagazineElement) view;
      // Moving the page layout to the front places elements that are not above the magazine
      // beneath the pages.
      if (!element.isAboveMagazine()) {
        mContainerFrameLayout.bringChildToFront(mDoublePageLayout);
      }
    }
  }

  /**
   * Updates the initial scale according to the number of pages and the given configuration
   * and rescales.
   *
   * @param newConfig The new screen configuration
   */
  private void updateScale(Configuration newConfig) {
    // Portrait fits half the width for two pages and the whole width for one; landscape always
    // fits the height. Any other orientation value leaves the scale unchanged and skips the rescale.
    switch (newConfig.orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        if (mNrOfPages == 2) {
          mZoomScrollView.setInitialScale((byte) (ZoomScrollView.SCALE_FIT_HALF_WIDTH | ZoomScrollView.SCALE_CENTER));
        } else {
          mZoomScrollView.setInitialScale((byte) (ZoomScrollView.SCALE_FIT_WIDTH | ZoomScrollView.SCALE_CENTER));
        }

        mZoomScrollView.rescale(true);
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        mZoomScrollView.setInitialScale((byte) (ZoomScrollView.SCALE_FIT_HEIGHT | ZoomScrollView.SCALE_CENTER));
        mZoomScrollView.rescale(true);
        break;
    }

    // change in zoom so set left page anyway
    mZoomScrollView.setShowLeftPage(true);
  }

  /**
   * ZoomScrollListener is used to inform the parent activity about changes at the layout like gestures or new set
   * pages.
   */
  private class ZoomScrollListener implements ZoomScrollView.ZoomScrollViewListener {

    @Override
    public void onSettle(String sourceReason) {
      //do nothing here
    }

    @Override
    public void onSingleTapUp(ZoomScrollView zoomScrollView) {
      ((MagazineContainerInterface) getActivity()).onSingleTapUp(zoomScrollView);
    }

    @Override
    public void onDominantPageChanged(boolean showRightPage) {
      ((MagazineContainerInterface) getActivity()).onPageSideChanged(showRightPage);
      ((MagazineContainerInterface) getActivity()).getLoadProgressHandler().setRightPageVisible(showRightPage);
    }

    @Override
    public void onVisiblePageChanged(boolean showRightPage) {
      // The side is recorded even while hidden, so setElementsVisible can apply it once the
      // fragment becomes visible.
      if (mIsFragmentVisible) {
        mDoublePageLayout.onPageChangedInPortrait(showRightPage, false);
      }
      mIsRightPageVisible = showRightPage;
    }
  }
}
