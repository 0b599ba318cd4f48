/*
 * Runs one magazine's download as a chain of callbacks. downloadNext either fetches the content
 * XML first or starts the file at mNextPage, and each completion advances mNextPage and calls
 * downloadNext again until all pages are done. mStopped is checked at every step, so stopDownload
 * silences callbacks already under way. A failure goes through Listener to downloadFailed, whose
 * connection check either pauses (mPaused) or aborts (mStopped); resumeDownload calls downloadNext
 * again with mNextPage untouched. The size reported at completion is summed from the files on
 * disk, whose names PageFileDownloader takes from the URLs.
 */
package com.zenratra.keosklib.magazine.download;

import android.content.Context;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.CheckForInternetConnection;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Downloads the page files of one magazine ({page}.pdf), one after the other, into the magazine's
 * folder (Paths.PathType.MAGAZINE) and tells its ProgressUpdate about each file. The page list
 * comes from the content XML, which is downloaded (and so stored) where it is not given. A file
 * that fails pauses the download when the connection is lost, and resumeDownload goes on with that
 * file; any other failure aborts it.
 */
public class MagazineDownload {

    private static final String LOG_TAG = MagazineDownload.class.getSimpleName();
    private static final String PAGE_FILE_EXTENSION = ".pdf";

    private final Context mContext;
    private final String mTitle;
    private final String mMagId;
    private final int mOwnerId;
    private final ProgressUpdate mProgressUpdate;
    private final int mMagazineSize;
    private final File mMagazineDir;
    private final TempInterface mTempInterface;
    private final PageFileDownloader mPageFileDownloader = new PageFileDownloader();
    /**
     * Created only when the content XML has to be fetched, and kept so stopDownload can cancel it.
     */
    private MagazineXmlDownloader mXmlDownloader;

    private MagazineContent mMagazineContent;
    /** The index in the page list of the next file to download. */
    private int mNextPage;
    /**
     * Set while a failure waits for the connection; isDownloadPaused reports it.
     */
    private boolean mPaused;
    /**
     * Once set, downloadNext and every callback return without acting, so the download cannot go
     * on.
     */
    private boolean mStopped;

    /**
     * @param magazineSize the magazine's download size, as the cover list gives it
     * @throws Paths.MediaNotMountedException where there is no storage for the magazine's folder
     */
    public MagazineDownload(Context context, String title, String magId, int ownerId,
                            ProgressUpdate progressUpdate, int magazineSize) throws Paths.MediaNotMountedException {
        mContext = context;
        mTitle = title;
        mMagId = magId;
        mOwnerId = ownerId;
        mProgressUpdate = progressUpdate;
        mMagazineSize = magazineSize;
        // Made here so the folder exists before the first page file is written into it.
        mMagazineDir = Paths.createFolder(Paths.getPath(context, Paths.PathType.MAGAZINE, magId));
        mTempInterface = DatabaseManager.getInstance().getDAOFactory().getTempDAO(context);
    }

    /**
     * Records the download as running (temp table) and starts it.
     *
     * @param magazineContent the magazine's content; null downloads the content XML first
     */
    public void downloadMagazine(MagazineContent magazineContent) {
        Log.i(LOG_TAG, "download of " + mTitle + " (" + mMagId + ") starts");
        // The temp row is written before any file arrives.
        mTempInterface.insert(mMagId, mOwnerId, mMagazineSize);
        mMagazineContent = magazineContent;
        // A new run always starts from the first page.
        mNextPage = 0;
        downloadNext();
    }

    /**
     * Goes on with a paused download from the file that failed.
     */
    public void resumeDownload(String magId) {
        Log.i(LOG_TAG, "download of " + magId + " resumes");
        // mNextPage still points at the file that failed, so that file is fetched again. Where the
        // content XML failed, mMagazineContent is still null and the XML is fetched first.
        mPaused = false;
        mProgressUpdate.magazineDownloadRestarted(magId);
        downloadNext();
    }

    /**
     * Cancels the download; its listener hears nothing more.
     */
    public void stopDownload() {
        // Set before cancelling so any completion already on its way sees it and does nothing.
        mStopped = true;
        mPaused = false;
        mPageFileDownloader.cancelDownloads(true);
        if (mXmlDownloader != null) {
            mXmlDownloader.cancelDownloads(true);
        }
    }

    public boolean isDownloadPaused() {
        return mPaused;
    }

    public int getOwnerId() {
        return mOwnerId;
    }

    public int getMagazineSize() {
        return mMagazineSize;
    }

    private void downloadNext() {
        if (mStopped) {
            return;
        }
        if (mMagazineContent == null) {
            // A fresh downloader per fetch; the field holds the latest one for stopDownload.
            mXmlDownloader = new MagazineXmlDownloader(mContext.getCacheDir(), mContext);
            mXmlDownloader.downloadXml(Util.getMagazineContentXmlUrl(mMagId), new Listener<MagazineContent>() {
                @Override
                public void onDownloadComplete(MagazineContent data, boolean memoryCacheHit) {
                    if (!mStopped) {
                        mMagazineContent = data;
                        downloadNext();
                    }
                }
            });
            return;
        }
        final List<MagazinePage> pages = mMagazineContent.getPageList();
        // Example: with 8 pages and mNextPage at 2, the third page's file is fetched; at 8 the
        // else branch finishes.
        if (mNextPage < pages.size()) {
            final String url = Util.getContentFilePathUrl(mOwnerId, mMagId)
                    + pages.get(mNextPage).getPageNumber() + PAGE_FILE_EXTENSION;
            mPageFileDownloader.download(url, new Listener<File>() {
                @Override
                public void onDownloadComplete(File data, boolean memoryCacheHit) {
                    if (!mStopped) {
                        // Advanced only after the file arrived, so a failed file is the one a
                        // resume retries. After the first file, updateProgress gets 1 of 8.
                        mNextPage++;
                        mProgressUpdate.updateProgress(mMagId, mNextPage, pages.size());
                        downloadNext();
                    }
                }
            });
        } else {
            // Reads the lengths of the files under the names built here, which match the names
            // PageFileDownloader gives them; a missing file adds 0.
            int downloadedSize = 0;
            for (MagazinePage page : pages) {
                downloadedSize += new File(mMagazineDir, page.getPageNumber() + PAGE_FILE_EXTENSION).length();
            }
            Log.i(LOG_TAG, "download of " + mMagId + " complete: " + downloadedSize + " bytes");
            mProgressUpdate.magazineDownloadComplete(mMagId, downloadedSize);
        }
    }

    /**
     * A failed file or content XML: the connection check tells a loss (pause) from a server
     * error (abort).
     */
    private void downloadFailed(String errorMessage) {
        Log.w(LOG_TAG, "download of " + mMagId + " failed: " + errorMessage);
        // The answer comes later through the listener, so the stop check inside repeats.
        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionChecked(boolean hasInternetConnection) {
                // A stop during the check wins over both outcomes.
                if (mStopped) {
                    return;
                }
                if (hasInternetConnection) {
                    Log.w(LOG_TAG, "download of " + mMagId + " aborted");
                    // Stopped instead of paused: a later resumeDownload returns at once from
                    // downloadNext.
                    mStopped = true;
                } else {
                    Log.i(LOG_TAG, "download of " + mMagId + " paused until the connection returns");
                    mPaused = true;
                }
                // Called for both outcomes; isDownloadPaused tells the two apart.
                mProgressUpdate.magazineDownloadInterupted(mMagId);
            }
        });
    }

    /** Completion as the subclasses say; a failure goes to downloadFailed, a cancel nowhere. */
    private abstract class Listener<T> extends BaseDataDownloadListener<T> {
        @Override
        public void onDownloadAbort(boolean cancelled, String errorMessage) {
            // A cancel comes from stopDownload, and a stopped download reports nothing more.
            if (!cancelled && !mStopped) {
                downloadFailed(errorMessage);
            }
        }
    }

    /**
     * Writes the answer of a page file URL into the magazine's folder, under the URL's file name.
     */
    private class PageFileDownloader extends AbstractGenericDownloader<File> {

        void download(String url, Listener<File> listener) {
            startDownload(url, listener);
        }

        @Override
        protected File processData(String url, InputStream data) throws Exception {
            // Example: a URL ending in "/3.pdf" is written to "3.pdf" in the magazine's folder,
            // the same name the completion sums.
            final File file = new File(mMagazineDir, url.substring(url.lastIndexOf('/') + 1));
            // A file of the same name is overwritten, so a retried page starts afresh.
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = data.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
            return file;
        }
    }
}
