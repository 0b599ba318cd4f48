/*
 * Runs the XML, image and zip downloaders against a StandInServer and temporary cache folders. A
 * Recorder listener keeps what each callback delivered, and await polls it while idling the main
 * looper so callbacks posted there run. The tests stop the server part way through, then check
 * where a second request is answered from: the downloader's memory, the cache file, or, once the
 * file is too old, nowhere.
 */
package com.zenratra.keosklib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverXmlDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.standin.StandInServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadersTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Keeps what a download tells its listener. */
    private static class Recorder<T> extends BaseDataDownloadListener<T> {
        /**
         * mDone is set by completion and abort alike, so a wait ends whichever way the download
         * finishes.
         */
        T mData;
        boolean mDone, mMemoryCacheHit, mCancelled;
        String mAbortMessage;
        /**
         * Only the last progress values are kept: bytes received and the data size.
         */
        int mBytes, mSize;

        @Override
        public void onBytesReceived(int bytesReceived, int dataSize) {
            mBytes = bytesReceived;
            mSize = dataSize;
        }

        @Override
        public void onDownloadComplete(T data, boolean memoryCacheHit) {
            mData = data;
            mMemoryCacheHit = memoryCacheHit;
            mDone = true;
        }

        @Override
        public void onDownloadAbort(boolean cancelled, String errorMessage) {
            mCancelled = cancelled;
            mAbortMessage = errorMessage;
            mDone = true;
        }
    }

    /**
     * Polls for up to 10 seconds, every 10 ms, running due main-looper tasks each round; a
     * condition still false at the end fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Starts the download and waits for either callback; the recorder is returned even on abort.
     */
    private static <T> Recorder<T> download(AbstractXmlDownloader<T> downloader, String url) throws Exception {
        final Recorder<T> recorder = new Recorder<T>();
        downloader.downloadXml(url, recorder);
        await(() -> recorder.mDone);
        return recorder;
    }

    @Test
    public void coverListIsReadThenReusedFromTheCacheWhileYoung() throws Exception {
        final File cache = mTmp.newFolder();
        final String secondPage = Util.getCoverJSONUrl(1, 15, 15);
        final CoverXmlDownloader downloader = new CoverXmlDownloader(cache, mContext);
        // The server runs only for the first download; stopping it in finally keeps a failed
        // download from leaving it up, and the later steps run with it down.
        final StandInServer server = StandInServer.start();
        final Recorder<CoverItemList> first;
        try {
            first = download(downloader, secondPage);
        } finally {
            server.stop();
        }
        assertNull(first.mAbortMessage);
        assertFalse(first.mMemoryCacheHit);
        assertTrue(first.mBytes > 0);
        // category 1 holds 18 magazines, newest first: the second page of 15 holds the 3 oldest
        assertEquals(3, first.mData.getCoverItems().size());
        final CoverItem february = first.mData.getCoverForMagID("1002");
        // The object looked up by id and the one at index 0 are the same, so 1002 comes first on
        // this page.
        assertSame(february, first.mData.getCoverItems().get(0));
        assertEquals("Jolie Février 2014", february.getTitle());
        assertEquals("Maison & Jardin n°1", first.mData.getCoverForMagID("2001").getTitle());
        assertEquals(7, february.getOwnerId());
        assertEquals(610, february.getGroupId());
        assertEquals("jolie-2014-02", february.getMagazineExternalId());
        assertEquals(9, february.getNumPages());
        assertEquals(1, february.getVideo());
        assertTrue(february.hasEarlierIssues());
        assertFalse(february.isForSale());
        assertEquals(Util.getCoverImageUrl(7, "1002") + "?size=medium", february.getMediumCoverUrl());
        // 1012 is not among the three covers on this page.
        assertNull(first.mData.getCoverForMagID("1012"));

        // the server is down: the same downloader answers from memory, a new one from the file
        final Recorder<CoverItemList> fromMemory = new Recorder<CoverItemList>();
        // No wait: a memory hit calls the listener before downloadXml returns.
        downloader.downloadXml(secondPage, fromMemory);
        assertTrue(fromMemory.mDone && fromMemory.mMemoryCacheHit);
        assertSame(first.mData, fromMemory.mData);
        // A new downloader on the same folder has no memory copy, so it reads the file written by
        // the first download.
        final Recorder<CoverItemList> fromFile = download(new CoverXmlDownloader(cache, mContext), secondPage);
        assertFalse(fromFile.mMemoryCacheHit);
        assertEquals("Jolie Février 2014", fromFile.mData.getCoverForMagID("1002").getTitle());

        // past the maximum age (300 s) the copy is not reused, and the download aborts
        final File copy = AbstractGenericDownloader.getCacheFile(cache, secondPage, "xml");
        // Backdated by 301 s, one second past the 300 s limit, so the next downloader does not
        // read the file and, with no server, aborts.
        assertTrue(copy.setLastModified(System.currentTimeMillis() - 301000));
        final Recorder<CoverItemList> old = download(new CoverXmlDownloader(cache, mContext), secondPage);
        // The abort is a failure, not a cancellation.
        assertFalse(old.mCancelled);
        assertNull(old.mData);
        assertNotNull(old.mAbortMessage);
    }

    @Test
    public void imagesReachTheirViewsOrShowTheFailure() throws Exception {
        final File cache = mTmp.newFolder();
        final ImageDownloader images = new ImageDownloader(true, cache, 17, 30, -1, "png");
        final Drawable loading = new ColorDrawable(Color.GRAY);
        final Drawable failed = new ColorDrawable(Color.RED);
        final ImageView cover = new ImageView(mContext);
        final ImageView missing = new ImageView(mContext);
        final String url = Util.getCoverImageUrl(7, "1002") + "?size=medium";
        final StandInServer server = StandInServer.start();
        try {
            // The loading drawable is set at once; the second URL names magazine 999, whose view
            // ends on the failed drawable.
            images.downloadImage(url, cover, loading, failed);
            images.downloadImage(Util.getCoverImageUrl(7, "999") + "?size=medium", missing, loading, failed);
            assertSame(loading, cover.getDrawable());
            await(() -> cover.getDrawable() != loading && missing.getDrawable() != loading);
        } finally {
            server.stop();
        }
        // The bitmap width of 120 shows that the decoded cover image was placed, not one of the
        // color drawables.
        assertEquals(120, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        assertSame(failed, missing.getDrawable());

        // with the server down, the image comes from memory at once, or from its file
        final ImageView again = new ImageView(mContext);
        // The first downloader holds the image in memory, so the bitmap is set during the call,
        // without a wait.
        images.downloadImage(url, again, loading, failed);
        assertTrue(again.getDrawable() instanceof BitmapDrawable);
        final ImageView fromFile = new ImageView(mContext);
        // A new downloader on the same folder finds no memory copy and loads the file written
        // before.
        new ImageDownloader(true, cache, 17, 30, -1, "png").downloadImage(url, fromFile, loading, failed);
        await(() -> fromFile.getDrawable() != loading);
        assertEquals(160, ((BitmapDrawable) fromFile.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void zipIsExtractedIntoItsFolderUnlessCancelled() throws Exception {
        final File folder = mTmp.newFolder();
        final String url = Util.getThumbnailsZipFileUrl(7, "1002");
        final Recorder<Void> extracted = new Recorder<Void>();
        final Recorder<Void> cancelled = new Recorder<Void>();
        final StandInServer server = StandInServer.start();
        try {
            new ZipFileDownloader().downloadAndExtract(url, extracted, folder);
            // cancelDownloads is called right after the start, and the test expects this listener
            // to report a cancel.
            final ZipFileDownloader cancelledDownloader = new ZipFileDownloader();
            cancelledDownloader.downloadAndExtract(url, cancelled, mTmp.newFolder());
            cancelledDownloader.cancelDownloads(false);
            // Both listeners must finish, the cancelled one through its abort callback.
            await(() -> extracted.mDone && cancelled.mDone);
        } finally {
            server.stop();
        }
        assertNull(extracted.mAbortMessage);
        assertTrue(extracted.mBytes > 0 && extracted.mSize > 0);
        // magazine 1002 has 9 pages: one thumbnail each
        assertEquals(9, folder.list().length);
        // The folder holds the extracted files directly; 9.png is among them and is not empty.
        assertTrue(new File(folder, "9.png").length() > 0);
        assertTrue(cancelled.mCancelled);
    }
}
