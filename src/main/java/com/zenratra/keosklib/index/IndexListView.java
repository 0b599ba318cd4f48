/*
 * Shows a magazine's index as a list. loadIndexList asks IndexXmlDownloader for the content XML,
 * and both the download's completion and its abort end in show, which stops the loading animation,
 * closes the timing and hands the index to IndexAdapter. On an abort that is not a cancel,
 * readKeptCopy parses the downloader's cache file directly. The adapter keeps the index of the
 * last setIndex. For each row it decodes the page image from the magazine's index folder where the
 * image lies there, and otherwise lets ImageDownloader fetch it into the row's ImageView.
 */
package com.zenratra.keosklib.index;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.simpleframework.xml.core.Persister;

/**
 * The list of a magazine's index: each entry's title and page with the image of its page. The
 * index comes from the magazine's content XML (or, without a connection, the copy of it that the
 * download kept); the images from the magazine's index folder ("page.png", filled by the
 * download), else from the server. Each row's view carries its IndexItem as tag.
 */
public class IndexListView extends ListView {

    private static final String LOG_TAG = IndexListView.class.getSimpleName();

    private static final int IMAGE_MEMORY_CACHE_SIZE = 20;
    private static final int IMAGE_MAX_CACHE_FILE_AGE = 7;

    private final IndexXmlDownloader mXmlDownloader;
    private final ImageDownloader mImageDownloader;
    private final IndexAdapter mAdapter = new IndexAdapter();

    public IndexListView(Context context) {
        super(context);
        mXmlDownloader = new IndexXmlDownloader(context.getCacheDir(), context);
        mImageDownloader = new ImageDownloader(true, context.getCacheDir(), IMAGE_MEMORY_CACHE_SIZE,
                IMAGE_MAX_CACHE_FILE_AGE, -1, "png");
        setAdapter(mAdapter);
    }

    /**
     * Loads the index of the magazine into the list. When it is shown (or could not be had), the
     * loading animation stops and the timing stops, as failed where there is no index.
     *
     * @param timeTrackingId the id of the running timing of the index, may be null
     */
    public void loadIndexList(final String magId, final String timeTrackingId) {
        final String url = Util.getMagazineContentXmlUrl(magId);
        mXmlDownloader.downloadXml(url, new BaseDataDownloadListener<IndexItemList>() {
            @Override
            public void onDownloadComplete(IndexItemList data, boolean memoryCacheHit) {
                show(magId, data, timeTrackingId);
            }

            @Override
            public void onDownloadAbort(boolean cancelled, String errorMessage) {
                // A cancel shows nothing but still stops the animation and records the timing as
                // failed. Other aborts, such as a lost connection, try the kept copy.
                show(magId, cancelled ? null : readKeptCopy(url), timeTrackingId);
            }
        });
    }

    /**
     * Cancels the downloads of the index and its images.
     */
    public void cancelAllDownloads() {
        mXmlDownloader.cancelDownloads(true);
        mImageDownloader.cancelDownloads(true);
    }

    private void show(String magId, IndexItemList index, String timeTrackingId) {
        Util.stopLoadingAnimation();
        // The second argument is true where no index could be had, so the timing counts as failed.
        TrackingManager.getInstance().stopTimeTrakingEvent(timeTrackingId, index == null);
        // A null index leaves whatever the list already shows.
        if (index != null) {
            mAdapter.setIndex(magId, index);
        }
    }

    /**
     * The copy of the content XML that the downloader kept, whatever its age, or null.
     */
    private IndexItemList readKeptCopy(String url) {
        // Looks up the file under the same name the XML downloader uses for this URL, built from
        // the cache folder, the URL and the XML cache extension.
        final File file = AbstractGenericDownloader.getCacheFile(getContext().getCacheDir(), url,
                AbstractXmlDownloader.CACHE_FILE_EXTENSION);
        if (!file.exists()) {
            return null;
        }
        try {
            final InputStream in = new FileInputStream(file);
            try {
                // Read with strict set to false, as IndexXmlDownloader does, so the pages and
                // other parts of the content XML are passed over.
                return new Persister().read(IndexItemList.class, in, false);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "index not readable: " + e);
            return null;
        }
    }

    /**
     * Keeps the index of the last setIndex. Until the first call the list is empty and getView is
     * not reached.
     */
    private class IndexAdapter extends BaseAdapter {

        private String mMagId;
        private int mOwnerId;
        private File mIndexFolder;
        private ArrayList<IndexItem> mItems = new ArrayList<IndexItem>();

        void setIndex(String magId, IndexItemList index) {
            mMagId = magId;
            mOwnerId = index.getOwnerId();
            // The adapter uses the IndexItemList's own list, not a copy.
            mItems = index.getIndexItems();
            try {
                mIndexFolder = new File(Paths.getPath(getContext(), Paths.PathType.MAG_INDEX, magId));
            } catch (Paths.MediaNotMountedException e) {
                // Without storage every image goes to the server.
                mIndexFolder = null;
            }
            // Makes the list redraw with the new entries.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public IndexItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row where the list offers one, so every field of the row is set
            // again below.
            final View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.index_item_layout, parent, false);
            final IndexItem item = mItems.get(position);
            // Replaced on each bind, so a recycled row never keeps the tag of its former entry.
            row.setTag(item);
            ((TextView) row.findViewById(R.id.headline_text)).setText(item.getTitle());
            ((TextView) row.findViewById(R.id.page_numbers_text))
                    .setText(getContext().getString(R.string.searchPage, item.getFrom()));
            final ImageView image = (ImageView) row.findViewById(R.id.item_image);
            // Example: an entry with from="3" looks for "3.png" in the index folder, else
            // downloads Util.getIndexImageUrl(ownerId, magId, "3.png").
            final String imageName = item.getFrom() + ".png";
            final File kept = mIndexFolder == null ? null : new File(mIndexFolder, imageName);
            if (kept != null && kept.exists()) {
                // The kept image is decoded anew each time the row is bound, without any cache.
                image.setImageBitmap(BitmapFactory.decodeFile(kept.getPath()));
            } else {
                mImageDownloader.downloadImage(Util.getIndexImageUrl(mOwnerId, mMagId, imageName), image, null, null);
            }
            return row;
        }
    }
}
