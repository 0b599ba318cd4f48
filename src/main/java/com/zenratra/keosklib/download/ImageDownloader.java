/*
 * Binds downloads to ImageViews. downloadImage cancels a view's earlier request for another URL
 * and shows an image held in the LRU memory cache at once. Otherwise it shows the loading drawable
 * and starts a task whose listener sets the bitmap or the failure drawable only if the view still
 * waits for that same task. In the background, readCache decodes a fresh file named after the URL,
 * and processData scales the download down by powers of two, stores the original bytes as a file
 * and keeps the bitmap in memory. The weak map from views to tasks is touched only on the UI
 * thread.
 */
package com.zenratra.keosklib.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.zenratra.keosklib.misc.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Downloads images into ImageViews: a loading drawable while it runs, the failure drawable where
 * it fails. Images are kept in memory and as files in the cache folder.
 */
public class ImageDownloader extends AbstractGenericDownloader<Bitmap> {

    /**
     * 86,400,000 ms; as a long it keeps maxCacheFileAge times this from overflowing.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * sizeOf is not overridden, so LruCache counts each bitmap as 1 and memoryCacheSize is a
     * number of images.
     */
    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mCacheDir;
    private final long mMaxCacheAgeMillis;
    private final int mMaxImageSize;
    private final String mFileExtension;
    /** The download that each view waits for; on the UI thread only. */
    private final Map<ImageView, DataDownloaderTask> mViewTasks = new WeakHashMap<ImageView, DataDownloaderTask>();

    /**
     * @param useMemoryCache  whether images are kept in memory
     * @param cacheDir        the folder for the image files; null keeps no files
     * @param memoryCacheSize how many images are kept in memory
     * @param maxCacheFileAge how long an image file is reused, in days
     * @param maxImageSize    the longest side an image is scaled down to (by powers of two), -1 for none
     * @param fileExtension   the extension of the image files
     */
    public ImageDownloader(boolean useMemoryCache, File cacheDir, int memoryCacheSize, int maxCacheFileAge,
                           int maxImageSize, String fileExtension) {
        mMemoryCache = useMemoryCache ? new LruCache<String, Bitmap>(memoryCacheSize) : null;
        mCacheDir = cacheDir;
        // Converted from days to milliseconds; for example, 7 gives 604,800,000.
        mMaxCacheAgeMillis = maxCacheFileAge * MILLIS_PER_DAY;
        mMaxImageSize = maxImageSize;
        mFileExtension = fileExtension;
    }

    /**
     * Shows the image of url in imageView; call it on the UI thread.
     *
     * @param loadingDrawable shown until the image is there
     * @param failedDrawable  shown where the image can't be had
     */
    public void downloadImage(String url, final ImageView imageView, Drawable loadingDrawable,
                              final Drawable failedDrawable) {
        final DataDownloaderTask pending = mViewTasks.get(imageView);
        if (pending != null) {
            // A view that asks again for the URL it already waits for is left alone, so repeated
            // binds start no duplicate download.
            if (pending.getUrl().equals(url)) {
                return;
            }
            // Unlinking before cancelling means the old task's late callbacks find a different
            // task, or none, for the view and cannot overwrite the new image.
            mViewTasks.remove(imageView);
            pending.cancel(false);
        }
        // A memory hit needs no task, and the old request was already unlinked above, so nothing
        // can later replace this bitmap.
        final Bitmap kept = mMemoryCache == null ? null : mMemoryCache.get(url);
        if (kept != null) {
            imageView.setImageBitmap(kept);
            return;
        }
        // Stays until the listener sets a result, and also stays on cancellation, because the
        // abort branch sets nothing then.
        imageView.setImageDrawable(loadingDrawable);
        startDownload(url, new BaseDataDownloadListener<Bitmap>() {

            // Identifies this request: the view still wants this image only while its map entry is
            // this same task.
            private DataDownloaderTask mTask;

            @Override
            public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
                mTask = downloaderTask;
                // Called from onPreExecute, before any result can arrive, so the identity checks
                // below always have an entry to compare.
                mViewTasks.put(imageView, downloaderTask);
            }

            @Override
            public void onDownloadComplete(Bitmap data, boolean memoryCacheHit) {
                // A view rebound to another URL, for example a recycled list row, holds a
                // different task, so this bitmap is dropped.
                if (mViewTasks.get(imageView) == mTask) {
                    mViewTasks.remove(imageView);
                    imageView.setImageBitmap(data);
                }
            }

            @Override
            public void onDownloadAbort(boolean cancelled, String errorMessage) {
                if (mViewTasks.get(imageView) == mTask) {
                    mViewTasks.remove(imageView);
                    // A cancelled download leaves the view as it is; only a real failure shows
                    // failedDrawable.
                    if (!cancelled) {
                        imageView.setImageDrawable(failedDrawable);
                    }
                }
            }
        });
    }

    @Override
    protected Bitmap readCache(String url) {
        if (mCacheDir == null) {
            return null;
        }
        final File file = getCacheFile(mCacheDir, url, mFileExtension);
        // The file holds the original bytes, so it is decoded at full size without the scaling in
        // processData. A file that cannot be decoded gives null, which makes the task download the
        // image again.
        return isYoungerThan(file, mMaxCacheAgeMillis) ? keep(url, BitmapFactory.decodeFile(file.getPath())) : null;
    }

    @Override
    protected Bitmap processData(String url, InputStream data) throws Exception {
        final byte[] image = Util.readBytes(data);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (mMaxImageSize > 0) {
            // The first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            final int longestSide = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            // inSampleSize doubles while halving once more still keeps the longest side at or
            // above the limit. For example, with a longest side of 3000 and a limit of 700: 1500
            // is at least 700, so 2; 750 is at least 700, so 4; 375 is below, so it stops at 4,
            // about 750 px. If the bounds pass fails, the sides are -1 and the sample stays 1.
            while (longestSide / (options.inSampleSize * 2) >= mMaxImageSize) {
                options.inSampleSize *= 2;
            }
        }
        final Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        // A failed decode becomes an IOException, so the task reports a failure instead of
        // completing with null.
        if (bitmap == null) {
            throw new IOException("no image at " + url);
        }
        if (mCacheDir != null) {
            // The file is written only after a successful decode, and it holds the unscaled bytes.
            writeFile(getCacheFile(mCacheDir, url, mFileExtension), image);
        }
        return keep(url, bitmap);
    }

    private Bitmap keep(String url, Bitmap bitmap) {
        // A null bitmap from a failed file decode is not kept.
        if (mMemoryCache != null && bitmap != null) {
            mMemoryCache.put(url, bitmap);
        }
        return bitmap;
    }
}
