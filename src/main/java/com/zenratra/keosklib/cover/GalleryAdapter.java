/*
 * Supplies a Gallery with cover views for the current page of magazines. Outside the download and
 * search views it adds a back button in front when the datasource reports earlier pages, and a
 * forward button at the end when it reports later ones. getCount decides which buttons are present
 * and stores the answer in two flags, and getView repeats the same tests to decide whether a
 * position is a button or a cover. Cover images come through one ImageDownloader with grey
 * placeholders. A one-shot listener callback hands over the first cover once a second position has
 * been drawn, and notifyDataSetChanged rearms it.
 */
package com.zenratra.keosklib.cover;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

/**
 * Adapter for the Gallery-instance. Provides the cover items of the current page plus back and forward buttons
 */
public class GalleryAdapter extends BaseAdapter {

    private static final String COVER_IMAGE_FILE_EXTENSION = "png";

    // shown while a cover is loading
    private final Drawable mCoverLoadingImage;

    // shown when a cover is not available
    private final Drawable mLoadingFailedImage;

    private final Context mContainerContext;
    /**
     * Last position passed to getView, exposed through getPos.
     */
    private int mPos;
    private CoverItemList mCoverItemList;
    private final MagazineOverviewDatasource mMagazineOverviewDatasource;
    private final ImageDownloader mImageDownloader;

    // flags for keeping track of that the first item has been loaded
    private boolean mFirstItemLoaded = false;
    /**
     * Set once the listener has been called, so later getView calls do not call it again until
     * notifyDataSetChanged clears it.
     */
    private boolean mFirstItemLoadMessageDelivered = false;

    /**
     * Created on the constructing thread, so the delayed callback posted in getView runs on that
     * thread's looper.
     */
    private final Handler mHandler = new Handler();
    private GalleryItemLoadListener mListener;

    /**
     * Both flags are rewritten on every getCount call and only reflect the state of the last one.
     */
    private boolean isLessButtonShown;
    private boolean isMoreButtonShown;

    /**
     * Callback interface for item load events
     */
    public static interface GalleryItemLoadListener {

        /**
         * delivers the first loaded item
         *
         * @param first first loaded item
         */
        void onFirstItemLoaded(Object first);
    }

    public GalleryAdapter(Context context, MagazineOverviewDatasource datasource, CoverItemList coverItemList) {
        mContainerContext = context;
        mMagazineOverviewDatasource = datasource;
        mCoverItemList = coverItemList;
        // Stays null when external media is not mounted, and the downloader is then built with a
        // null cache folder.
        File coverImageCacheDir = null;
        try {
            coverImageCacheDir = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        mImageDownloader = new ImageDownloader(true,
                coverImageCacheDir, 17, 30, -1, COVER_IMAGE_FILE_EXTENSION);

        // Both placeholders are the platform dark grey at alpha 150 of 255, which makes them
        // partly transparent.
        mCoverLoadingImage = context.getResources().getDrawable(android.R.color.darker_gray);
        mCoverLoadingImage.setAlpha(150);
        mLoadingFailedImage = context.getResources().getDrawable(android.R.color.darker_gray);
        mLoadingFailedImage.setAlpha(150);
    }

    public void setCoverItemList(CoverItemList coverItemList) {
        mCoverItemList = coverItemList;
    }

    public boolean isLessButtonShown() {
        return isLessButtonShown;
    }

    public boolean isMoreButtonShown() {
        return isMoreButtonShown;
    }

    public GalleryItemLoadListener getItemLoadListener() {
        return mListener;
    }

    public void setItemLoadListener(GalleryItemLoadListener listener) {
        this.mListener = listener;
    }

    public int getPos() {
        return mPos;
    }

    @Override
    public int getCount() {
        // Reset first so the flags never carry over from an earlier page or category.
        isLessButtonShown = false;
        isMoreButtonShown = false;

        int listCount = mCoverItemList.getCoverItems().size();
        int magazineCount = mMagazineOverviewDatasource.getMagazineNumberInCategory();
        int magazineCoverOffset = mMagazineOverviewDatasource.getMagazineCoverOffset();

        boolean isDownloadOrSearch = mMagazineOverviewDatasource.isInDownloadCategory() || mMagazineOverviewDatasource
                .isInSearchResults();
        if (magazineCoverOffset != 0 && !isDownloadOrSearch) {
            isLessButtonShown = true;
        }
        // Pages hold 15 covers. For example, 40 magazines at offset 1 gives 30 < 40, so a forward
        // button follows; with the back button as well, the count is 15 + 2 = 17.
        int magazineNumberInNextPage = (magazineCoverOffset + 1) * 15;

        if (magazineNumberInNextPage < magazineCount && !isDownloadOrSearch) {
            isMoreButtonShown = true;
        }
        if (isLessButtonShown && isMoreButtonShown) {
            listCount += 2;
        }
        else if (isLessButtonShown || isMoreButtonShown) {
            listCount += 1;
        }

        return listCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mPos = position;

        // Counts the magazines from the current page onward. More than 15 means a later page
        // exists, which is the same test getCount makes with (offset + 1) * 15.
        int magazinesFromThisPage = mMagazineOverviewDatasource.getMagazineNumberInCategory()
                - (mMagazineOverviewDatasource.getMagazineCoverOffset() * 15);

        boolean isDownloadOrSearch = false;

        if (mMagazineOverviewDatasource.isInDownloadCategory() || mMagazineOverviewDatasource.isInSearchResults()) {
            isDownloadOrSearch = true;
        }
        CoverItemView view = null;
        if (convertView == null) {
            view = new CoverItemView(mContainerContext);
        }
        else {
            view = (CoverItemView) convertView;
        }

        // Position 0 becomes the back button whenever the offset is non-zero. The cover item is
        // cleared so that a recycled view does not keep an old cover.
        if (position == 0 && mMagazineOverviewDatasource.getMagazineCoverOffset() != 0 && !isDownloadOrSearch) {
            view.setLayoutParams(new Gallery.LayoutParams(CoverflowItemValues.getMagazineWidth(mContainerContext)
                    , Gallery.LayoutParams.WRAP_CONTENT));
            view.setImageResource(R.drawable.coverflow_back_button);
            view.setPadding(0, 125, CoverflowItemValues.getMagazineWidth(mContainerContext) / 2, 100);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setCoverItem(null);
        }
        else if (position >= getCount() - 1 && magazinesFromThisPage > 15 && !isDownloadOrSearch) {
            view.setLayoutParams(new Gallery.LayoutParams(CoverflowItemValues.getMagazineWidth(mContainerContext)
                    , Gallery.LayoutParams.WRAP_CONTENT));
            view.setImageResource(R.drawable.coverflow_forword_button);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setPadding(CoverflowItemValues.getMagazineWidth(mContainerContext) / 2, 125, 0, 100);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setCoverItem(null);
        }
        else if (!isDownloadOrSearch) {
            CoverItem coverItem = null;

            // With the back button at position 0, covers start at position 1, so position 1 maps
            // to list index 0 and position 15 to index 14.
            if (mMagazineOverviewDatasource.getMagazineCoverOffset() > 0) {
                coverItem = mCoverItemList.getCoverItems()
                        .get(position - 1);
            }
            else {
                coverItem = mCoverItemList.getCoverItems()
                        .get(position);
            }
            view.setCoverItem(coverItem);
            view.setScaleType(ImageView.ScaleType.FIT_END);
            view.setLayoutParams(new Gallery.LayoutParams(CoverflowItemValues
                    .getMagazineWidth(mContainerContext), CoverflowItemValues
                    .getMagazineHeight(mContainerContext)));
            mImageDownloader.downloadImage(coverItem.getMediumCoverUrl(), view, mCoverLoadingImage, mLoadingFailedImage);
        }
        else if (isDownloadOrSearch) {
            CoverItem coverItem = mCoverItemList.getCoverItems()
                    .get(position);
            view.setCoverItem(coverItem);
            view.setScaleType(ImageView.ScaleType.FIT_END);
            view.setLayoutParams(new Gallery.LayoutParams(CoverflowItemValues
                    .getMagazineWidth(mContainerContext), CoverflowItemValues
                    .getMagazineHeight(mContainerContext)));
            mImageDownloader.downloadImage(coverItem.getMediumCoverUrl(), view, mCoverLoadingImage,
                   mLoadingFailedImage);
        }

        // notify the listener once the first item has been loaded
        if (position == 0 && getCount() != 1) {
            mFirstItemLoaded = true;
        }
        else if (getCount() != 1) {
            firstItemLoaded(position);
        }
        else {
            mFirstItemLoaded = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstItemLoaded(1);
                }
            }, 50);
        }
        return view;
    }

    /**
     * stops current downloads
     */
    public void stopDownloads() {
        this.mImageDownloader.cancelDownloads(false);
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing both flags lets the first-cover callback fire again for the new data.
        mFirstItemLoaded = false;
        mFirstItemLoadMessageDelivered = false;
        super.notifyDataSetChanged();
    }

    /**
     * gives a message through the listener
     *
     * @param position position of the lastly loaded item
     */
    private void firstItemLoaded(int position) {
        // Delivers list index 0, whichever position triggered the call, and at most once per data
        // set.
        if (mFirstItemLoaded && position != 0 && !mFirstItemLoadMessageDelivered) {
            mFirstItemLoadMessageDelivered = true;
            CoverItem coverItem = mCoverItemList.getCoverItems()
                    .get(0);
            if (coverItem != null) {
                mListener.onFirstItemLoaded(mCoverItemList.getCoverItems()
                        .get(0));
            }
        }
    }
}
