/*
 * Searches the page texts of a TextXmlMap and builds one SearchItem per page with a hit, holding
 * the page key, a preview around the first hit and the number of hits. Any search with hits then
 * calls downloadImages. Where the magazine's thumbnail folder is empty, it fills the folder from
 * the thumbnails zip through ZipFileDownloader and tells the listener once extraction finishes.
 */
package com.zenratra.keosklib.magazine.search;

import android.content.Context;

import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The text search in a magazine: finds a text in the texts of its pages (a TextXmlMap), one
 * SearchItem per page that holds it. The hits show the pages' thumbnails; where the magazine's
 * thumbnail folder is still empty, the search fetches the thumbnails archive into it and tells
 * its SearchImagesDownloadListener when the images are there.
 */
public class MagazineSearch {

    private static final String LOG_TAG = MagazineSearch.class.getSimpleName();

    /** How many characters of the page text the preview shows on each side of the hit. */
    private static final int PREVIEW_CONTEXT_LENGTH = 40;
    private static final String ELLIPSIS = "...";

    /**
     * Told when the thumbnails of the hits' pages have been downloaded.
     */
    public interface SearchImagesDownloadListener {
        void onSearchImagesDownloaded();
    }

    private final Context mContext;
    private final String mMagId;
    private final int mOwnerId;
    /**
     * May stay null. It is read only when a thumbnails download completes, so it can be set after
     * the search started.
     */
    private SearchImagesDownloadListener mSearchImagesDownloadListener;

    public MagazineSearch(Context context, String magId, int ownerId) {
        mContext = context;
        mMagId = magId;
        mOwnerId = ownerId;
    }

    public void setSearchImagesDownloadListener(SearchImagesDownloadListener listener) {
        mSearchImagesDownloadListener = listener;
    }

    /**
     * Finds searchText (ignoring case) in the texts of the pages.
     *
     * @return one item per page that holds the text, in page order; empty where none does
     */
    public List<SearchItem> getItemList(TextXmlMap textXmlMap, String searchText) {
        final List<SearchItem> items = new ArrayList<SearchItem>();
        // Pages come in the map's iteration order.
        for (Map.Entry<Integer, String> page : textXmlMap.getPageTexts().entrySet()) {
            final String text = page.getValue();
            int first = -1;
            int occurrences = 0;
            // Every start index is tried and a page with null text is skipped, so hits may
            // overlap: "aa" in "aaaa" counts 3. Where searchText is longer than the text, the loop
            // never runs.
            for (int i = 0; text != null && i + searchText.length() <= text.length(); i++) {
                // The true makes the comparison ignore case, so "Wind" matches "wind".
                if (text.regionMatches(true, i, searchText, 0, searchText.length())) {
                    // Only the first hit goes into the preview.
                    if (first < 0) {
                        first = i;
                    }
                    occurrences++;
                }
            }
            if (occurrences > 0) {
                items.add(new SearchItem(page.getKey(), preview(text, first, searchText.length()), occurrences));
            }
        }
        // No hits means no thumbnails download.
        if (!items.isEmpty()) {
            downloadImages();
        }
        return items;
    }

    /**
     * The text around a hit, on one line, with an ellipsis where the page text goes on.
     */
    private static String preview(String text, int start, int length) {
        // Example: a hit of length 5 at index 100 in a 300-character text gives from 60 and to
        // 145, so the preview has an ellipsis on both sides. A hit at index 10 gives from 0 and no
        // leading ellipsis.
        final int from = Math.max(0, start - PREVIEW_CONTEXT_LENGTH);
        final int to = Math.min(text.length(), start + length + PREVIEW_CONTEXT_LENGTH);
        // Runs of whitespace, line breaks included, become single spaces so the preview stays on
        // one line.
        return (from > 0 ? ELLIPSIS : "") + text.substring(from, to).replaceAll("\\s+", " ").trim()
                + (to < text.length() ? ELLIPSIS : "");
    }

    /**
     * Fetches the thumbnails archive into the magazine's thumbnail folder where that is empty.
     */
    private void downloadImages() {
        final File folder;
        try {
            // Makes the folder where it is missing, so the count below works on a fresh magazine.
            folder = Paths.createFolder(Paths.getPath(mContext, Paths.PathType.MAG_THUMBNAILS, mMagId));
        } catch (Paths.MediaNotMountedException e) {
            Log.w(LOG_TAG, "no thumbnails for the search: " + e.getMessage());
            return;
        }
        // A folder with anything in it counts as filled; then no download starts and the listener
        // is not called.
        if (Paths.getFolderContentCount(folder) > 0) {
            return;
        }
        // A new downloader per search, extracting straight into the folder.
        new ZipFileDownloader().downloadAndExtract(Util.getThumbnailsZipFileUrl(mOwnerId, mMagId),
                new BaseDataDownloadListener<Void>() {
                    @Override
                    public void onDownloadComplete(Void data, boolean memoryCacheHit) {
                        if (mSearchImagesDownloadListener != null) {
                            mSearchImagesDownloadListener.onSearchImagesDownloaded();
                        }
                    }

                    @Override
                    public void onDownloadAbort(boolean cancelled, String errorMessage) {
                        // The listener hears nothing of a failure or a cancel.
                        Log.w(LOG_TAG, "thumbnails for the search not downloaded: " + errorMessage);
                    }
                }, folder);
    }
}
