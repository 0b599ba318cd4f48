/*
 * Drives MagazineDownloadService in a Robolectric sandbox against a StandInServer started for each
 * test, and checks what it writes to disk, to the database and to the notification shade. The
 * anonymous ProgressUpdate listener turns every callback into a string in mEvents. It reads
 * progress, maximum and issue number back out of notification 10's rendered content view, so the
 * asserted lists show what the user would see rather than the raw arguments. Connection loss is
 * made by stopping the server from inside the listener, then sending CONNECTIVITY_ACTION
 * broadcasts. Each test waits with Await.until for the event that ends the run before asserting.
 */
package com.zenratra.keosklib.magazine.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.standin.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MagazineDownloadServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private MagazineDownloadService mService;
    private ShadowNotificationManager mNotifications;
    /**
     * Set in setUp from the user that initUser made active; the download DAO rows read in the
     * tests are selected by this id together with the magazine id.
     */
    private int mUserId;
    /** What the service passed on: "progress/max of notification (count)", "interrupted", ... */
    private final List<String> mEvents = new ArrayList<>();
    /** Stops the server once this many files are there (connection loss), 0 never. */
    private int mLoseConnectionAt;

    /**
     * Expects notification 10 to be posted whenever progress is reported, because each event is
     * read from its view; a mismatch between the notification's progress and the page count shows
     * up as a wrong event string.
     */
    private final ProgressUpdate mListener = new ProgressUpdate() {
        @Override
        public void updateProgress(String magId, int progress, int filesToDownload) {
            final View view = mNotifications.getNotification(10).contentView.apply(mContext, null);
            final ProgressBar bar = view.findViewById(R.id.download_notification_progress);
            mEvents.add(bar.getProgress() + "/" + bar.getMax() + " ("
                    + ((TextView) view.findViewById(R.id.download_notification_magazine_number)).getText() + ")");
            // Progress counts finished pages from 1, as the expected lists start at 1/N. With
            // mLoseConnectionAt at 3 the server goes down right after page 3, so page 4 fails.
            // With 0 it never matches.
            if (progress == mLoseConnectionAt) {
                mServer.stop();
            }
        }

        @Override
        public void magazineDownloadInterupted(String magId) {
            mEvents.add("interrupted");
        }

        @Override
        public void magazineDownloadComplete(String magId, int downloadedSize) {
            mEvents.add("complete " + downloadedSize);
        }

        @Override
        public void magazineDownloadRestarted(String magId) {
            mEvents.add("restarted");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Creates the AppConfig instance from the context before anything else in setUp reads
        // configuration.
        AppConfig.getInstance(mContext);
        // magazineFile turns Paths.MediaNotMountedException into an AssertionError, so storage is
        // marked mounted before any path is resolved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mContext, "download-test");
        mUserId = DatabaseFacade.getActiveUserID(mContext);
        mNotifications = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
        // A fresh server for each test. Tests that restart it assign the new one to mServer, so
        // tearDown always stops the one that is running.
        mServer = StandInServer.start();
        // create() runs the service's onCreate; the listener is attached before any download
        // starts, so no early callback is missed.
        mService = Robolectric.buildService(MagazineDownloadService.class).create().get();
        mService.setProgressUpdateListener(mListener);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Builds a cover for magId owned by ownerId with the given page count. The group external id
     * is what the previous-issues URL checked in the first test is built from.
     */
    private static CoverItem coverItem(String magId, int ownerId, int pages) {
        final CoverItem item = new CoverItem(magId, ownerId, "Jolie", "", pages, 1000, 0, "", "", "", "", "");
        item.setGroupExternalId("jolie");
        return item;
    }

    private File magazineFile(String magId, String name) {
        try {
            return new File(Paths.getPath(mContext, Paths.PathType.MAGAZINE, magId), name);
        } catch (Paths.MediaNotMountedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pages 1..pages must exist as N.pdf in the magazine folder and pages+1..all must be absent;
     * for example assertPages(id, 3, 10) needs 1–3 present and 4–10 missing.
     */
    private void assertPages(String magId, int pages, int all) {
        for (int page = 1; page <= all; page++) {
            assertEquals("page " + page, page <= pages, magazineFile(magId, page + ".pdf").exists());
        }
    }

    /**
     * Sums the file sizes of pages 1..pages; the completion event and the stored download row are
     * expected to carry exactly this total.
     */
    private int pagesSize(String magId, int pages) {
        int size = 0;
        for (int page = 1; page <= pages; page++) {
            size += magazineFile(magId, page + ".pdf").length();
        }
        return size;
    }

    /**
     * Sends a connectivity change with EXTRA_NO_CONNECTIVITY set to lost, then idles the main
     * looper so the receivers have run before the test goes on.
     */
    private void connectivity(boolean lost) {
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
        ShadowLooper.idleMainLooper();
    }

    /**
     * True once the XML for url exists in the service's cache directory, under the file name
     * AbstractGenericDownloader derives from the url.
     */
    private boolean cached(String url) {
        return AbstractGenericDownloader.getCacheFile(mService.getCacheDir(), url, "xml").exists();
    }

    @Test
    public void magazineIsDownloadedWithOneNotificationRecordedAndItsExtrasFetched() throws Exception {
        final CoverItem item = coverItem("1001", 7, 8);
        item.setHasIndex(true);
        item.setHasEarlierIssues(true);
        // no content given: the download reads (and stores) the content XML itself
        mService.startDownload(item, null);
        // The notification is already posted when startDownload returns. Starting the same item a
        // second time must not begin another run, since the expected list holds a single run of
        // 1/8 to 8/8.
        assertEquals(1, mNotifications.size());
        mService.startDownload(item, null);
        Await.until(() -> mEvents.contains("complete " + pagesSize("1001", 8)));

        final List<String> expected = new ArrayList<>();
        for (int page = 1; page <= 8; page++) {
            expected.add(page + "/8 (1)");
        }
        expected.add("complete " + pagesSize("1001", 8));
        assertEquals(expected, mEvents);
        // A ninth page must not exist: nothing past the cover's page count is fetched.
        assertPages("1001", 8, 9);
        // The progress notification is removed once the download completes.
        assertEquals(0, mNotifications.size());
        assertEquals(Collections.singletonList(pagesSize("1001", 8)),
                DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mContext).select(mUserId, "1001"));
        assertNotNull(DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mContext).select("1001"));

        // The extras arrive on their own after completion, so they are awaited separately: the
        // search and text XML, the group's previous-issues XML, and the first thumbnail and index
        // image (index because setHasIndex(true)).
        Await.until(() -> cached(Util.getMagazineSearchPath("1001")) && cached(Util.getMagazineTextViewPath("1001"))
                && cached(Util.getPreviousIssuesUrl("jolie"))
                && new File(magazineFile("1001", "thumbnails"), "1.png").exists()
                && new File(magazineFile("1001", "index"), "1.png").exists());
    }

    @Test
    public void connectionLossPausesAndTheReturnResumes() throws Exception {
        // A one-element array lets the anonymous listener hand the parsed content back to the test
        // thread.
        final MagazineContent[] content = new MagazineContent[1];
        // Fetches the content XML beforehand and passes it to startDownload, covering the path
        // where the service does not read it itself.
        new MagazineXmlDownloader(mService.getCacheDir(), mContext).downloadXml(Util.getMagazineContentXmlUrl("1003"),
                new BaseDataDownloadListener<MagazineContent>() {
                    @Override
                    public void onDownloadComplete(MagazineContent data, boolean memoryCacheHit) {
                        content[0] = data;
                    }
                });
        Await.until(() -> content[0] != null);
        mLoseConnectionAt = 3;
        mService.startDownload(coverItem("1003", 7, 10), content[0]);
        Await.until(() -> mEvents.contains("interrupted"));
        // Exactly pages 1–3 survive, because the server was stopped inside the third progress
        // callback.
        assertPages("1003", 3, 10);
        // The notification is removed on interruption too, not only on completion.
        assertEquals(0, mNotifications.size());
        connectivity(true);

        // The server must be back before the return broadcast; otherwise the resumed requests
        // would find no server.
        mServer = StandInServer.start();
        connectivity(false);
        Await.until(() -> mEvents.contains("complete " + pagesSize("1003", 10)));
        // Events 0 and 1 are 1/10 and 2/10. This slice shows the interruption, then a restart that
        // resumes at page 4 rather than page 1.
        assertEquals(Arrays.asList("3/10 (1)", "interrupted", "restarted", "4/10 (1)"), mEvents.subList(2, 6));
        assertPages("1003", 10, 10);
        assertEquals(Collections.singletonList(pagesSize("1003", 10)),
                DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mContext).select(mUserId, "1003"));
    }

    @Test
    public void anInterruptedDownloadThatIsStoppedStaysStopped() throws Exception {
        mLoseConnectionAt = 3;
        mService.startDownload(coverItem("1005", 7, 12), null);
        Await.until(() -> mEvents.contains("interrupted"));
        connectivity(true);
        // Stopping while interrupted must cancel the pending resume. After the connection returns,
        // nothing follows "interrupted" and only three pages exist.
        mService.stopDownload("1005");

        mServer = StandInServer.start();
        connectivity(false);
        // Checked right away, since connectivity() has already idled the looper that would have
        // delivered a "restarted".
        assertEquals("interrupted", mEvents.get(mEvents.size() - 1));
        assertPages("1005", 3, 12);
    }

    @Test
    public void serverErrorAbortsForGood() throws Exception {
        // magazine 2001 is owner 8's: its files are not found under owner 7
        mService.startDownload(coverItem("2001", 7, 10), null);
        Await.until(() -> mEvents.contains("interrupted"));
        // A loss and a return after a server error must not restart the download.
        connectivity(true);
        connectivity(false);
        // A further idle flushes anything the receivers posted, so the list of a single
        // "interrupted" is final.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("interrupted"), mEvents);
        assertEquals(0, mNotifications.size());
        assertPages("2001", 0, 10);
        // A failed download stores no row for the user.
        assertTrue(DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mContext).select(mUserId, "2001").isEmpty());
    }
}
