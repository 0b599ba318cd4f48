/*
 * Runs the magazine content, text and index downloaders against a StandInServer and checks what
 * they parse and keep. Content XML goes into the magazine table keyed by magazine id, and the row
 * is written only when the document's checksum differs from the stored one. MagazineOfflineCheck
 * later parses the stored bytes back. Text XML is kept as a cache file that
 * MagazineOfflineTextCheck reads for offline search. Broken or missing documents end in an abort
 * message, or in a null from the offline checks, and a failed download stores no row.
 */
package com.zenratra.keosklib.magazine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.index.IndexItemList;
import com.zenratra.keosklib.index.IndexXmlDownloader;
import com.zenratra.keosklib.magazine.search.MagazineTextXmlDownloader;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.keosklib.offline.MagazineOfflineTextCheck;
import com.zenratra.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagazineContentTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Keeps the result or the failure of one download. */
    private static class Result<T> extends BaseDataDownloadListener<T> {
        /**
         * mDone marks either callback, so the wait ends on success and failure alike;
         * memoryCacheHit is ignored.
         */
        T mData;
        String mError;
        boolean mDone;

        @Override
        public void onDownloadComplete(T data, boolean memoryCacheHit) {
            mData = data;
            mDone = true;
        }

        @Override
        public void onDownloadAbort(boolean cancelled, String errorMessage) {
            mError = errorMessage;
            mDone = true;
        }
    }

    /**
     * Starts the download and waits with Await.until until a callback has fired; the result is
     * returned on abort too.
     */
    private static <T> Result<T> download(AbstractXmlDownloader<T> downloader, String url) throws Exception {
        final Result<T> result = new Result<T>();
        downloader.downloadXml(url, result);
        Await.until(() -> result.mDone);
        return result;
    }

    /**
     * Uses a fresh cache folder each time, so the document is fetched from the server and not from
     * an earlier cache file; an abort fails the test.
     */
    private MagazineContent content(String url) throws Exception {
        final Result<MagazineContent> result = download(new MagazineXmlDownloader(mTmp.newFolder(), mContext), url);
        assertNull(result.mError);
        return result.mData;
    }

    @Test
    public void contentXmlIsReadAndStoredOnlyWhenItsChecksumChanges() throws Exception {
        final MagazineInterface magazines = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mContext);
        final String url = Util.getMagazineContentXmlUrl("1007");
        final File cache = mTmp.newFolder();
        final MagazineContent full;
        final MagazineContent teaser;
        final StandInServer server = StandInServer.start();
        try {
            final Result<MagazineContent> result = download(new MagazineXmlDownloader(cache, mContext), url);
            assertNull(result.mError);
            full = result.mData;
            // the row is new: inserted with the document as the server sent it
            final byte[] document = Files.readAllBytes(
                    AbstractGenericDownloader.getCacheFile(cache, url, "xml").toPath());
            // The row's checksum is the document's crc parsed from its decimal string.
            assertEquals(Long.parseLong(full.getCrc()), magazines.select("1007").getChecksum());
            assertArrayEquals(document, magazines.select("1007").getMagXML());

            // the same checksum again leaves the row as it is
            magazines.update(Long.parseLong(full.getCrc()), 610, "1007", "kept".getBytes(), 7, 14);
            content(url);
            assertEquals("kept", new String(magazines.select("1007").getMagXML(), StandardCharsets.UTF_8));

            // the teaser has other content, so another checksum: the row is rewritten
            teaser = content(url + "&t");
        } finally {
            server.stop();
        }
        assertEquals("1007", full.getMagId());
        assertEquals(7, full.getOwnerId());
        assertEquals(610, full.getGroupId());
        assertEquals(14, full.getPageCount());
        assertEquals(14, full.getPageList().size());
        assertFalse(full.getSettings().startsWith2Pages());
        final MagazinePage first = full.getPageList().get(0);
        assertEquals(1, first.getPageNumber());
        assertEquals(0xffc8783c, first.getColorForView());
        assertTrue(first.showTexts());
        // Page 12, at index 11, shows no texts and has no scenes list: null rather than empty.
        assertFalse(full.getPageList().get(11).showTexts());
        assertEquals("article 1", first.getScenesList().get(0).getSceneName());
        assertNull(full.getPageList().get(11).getScenesList());
        // page 1 holds a link and a content box with a video inside, which knows its box
        final List<MagazinePageObject> objects = first.getObjectList();
        assertEquals(MagazinePageObject.ObjectType.LINK, objects.get(0).getObjectType());
        final MagazinePageObject box = objects.get(1);
        assertEquals(MagazinePageObject.ObjectType.CONTENTBOX, box.getObjectType());
        assertEquals(MagazinePageObject.ObjectType.VIDEO, box.getObjectList().get(0).getObjectType());
        // The video points back to its enclosing box; the box itself, at page level, has none.
        assertSame(box, box.getObjectList().get(0).getContentBox());
        assertNull(box.getContentBox());
        // Back objects exist but hold no object list, as null.
        assertNull(full.getBackObjects().getObjectList());

        assertEquals(4, teaser.getPageCount());
        assertEquals(4, teaser.getPageList().size());
        // The teaser's different checksum caused the row to be rewritten with it.
        assertEquals(Long.parseLong(teaser.getCrc()), magazines.select("1007").getChecksum());

        // offline the stored copy is read back: the teaser now
        final MagazineOfflineCheck check = new MagazineOfflineCheck(mContext);
        final MagazineContent stored = check.getMagazineXml(false, 0L, "1007", 0, 0, 0);
        assertEquals(4, stored.getPageList().size());
        assertEquals(MagazinePageObject.ObjectType.CONTENTBOX,
                stored.getPageList().get(1).getObjectList().get(1).getObjectType());
        // not stored, or a broken stored copy: none, also from the check that read one before
        assertNull(check.getMagazineXml(false, 0L, "1001", 0, 0, 0));
        // A truncated document under a new checksum; reading it back yields null, not an
        // exception.
        magazines.update(1L, 610, "1007", "<magazine id=".getBytes(), 7, 4);
        assertNull(check.getMagazineXml(false, 0L, "1007", 0, 0, 0));
        assertNull(new MagazineOfflineCheck(mContext).getMagazineXml(false, 0L, "1007", 0, 0, 0));
    }

    @Test
    public void contentDownloadFailsWithoutServerOrOnABrokenDocument() throws Exception {
        final MagazineInterface magazines = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mContext);
        final File cache = mTmp.newFolder();
        final String url = Util.getMagazineContentXmlUrl("1001");
        // No server has been started here, so the first download aborts.
        final Result<MagazineContent> down = download(new MagazineXmlDownloader(cache, mContext), url);
        assertNull(down.mData);
        assertNotNull(down.mError);

        // a broken copy in the cache is read instead of the server, and fails
        Files.write(AbstractGenericDownloader.getCacheFile(cache, url, "xml").toPath(),
                "<magazine id=\"1001\"><pages>".getBytes(StandardCharsets.UTF_8));
        final Result<MagazineContent> broken = download(new MagazineXmlDownloader(cache, mContext), url);
        assertNull(broken.mData);
        assertNotNull(broken.mError);
        // A failed parse stores no row for 1001.
        assertNull(magazines.select("1001"));

        final StandInServer server = StandInServer.start();
        try {
            final Result<MagazineContent> unknown =
                    download(new MagazineXmlDownloader(mTmp.newFolder(), mContext), Util.getMagazineContentXmlUrl("999"));
            // The abort message names the HTTP status 404 for the unknown magazine 999.
            assertTrue(unknown.mError.contains("404"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void textXmlIsReadIntoAMapAndKeptForOfflineSearch() throws Exception {
        // Uses the context's cache folder, where the offline text check, built only from the
        // context and the path, finds the kept copy.
        final File cache = mContext.getCacheDir();
        final String search = Util.getMagazineSearchPath("1001");
        final String textOnly = Util.getMagazineTextViewPath("1001");
        final Result<TextXmlMap> all;
        final Result<TextXmlMap> texts;
        // Before any download nothing is kept for this path, so the check gives null.
        assertNull(new MagazineOfflineTextCheck(mContext, search).getTextXml());
        final StandInServer server = StandInServer.start();
        try {
            all = download(new MagazineTextXmlDownloader(cache, mContext), search);
            texts = download(new MagazineTextXmlDownloader(cache, mContext), textOnly);
        } finally {
            server.stop();
        }
        // 8 pages; the text-only version holds the 5 article pages
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), new ArrayList<>(all.mData.getPageTexts().keySet()));
        assertEquals("Jolie Janvier 2014, page 8", all.mData.getPageTexts().get(8));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), new ArrayList<>(texts.mData.getPageTexts().keySet()));
        assertEquals("Jolie Janvier 2014, page 2: article 2 of 5", texts.mData.getPageTexts().get(2));

        // the server is down: the kept copy serves, a download fails
        assertEquals(all.mData.getPageTexts(), new MagazineOfflineTextCheck(mContext, search).getTextXml().getPageTexts());
        // A fresh folder has no kept copy, so with the server down the download aborts.
        assertNotNull(download(new MagazineTextXmlDownloader(mTmp.newFolder(), mContext), search).mError);
        // Overwrites the kept text-only copy with a truncated document; the offline check then
        // returns null instead of throwing.
        Files.write(AbstractGenericDownloader.getCacheFile(cache, textOnly, "xml").toPath(), "<texts><text".getBytes());
        assertNull(new MagazineOfflineTextCheck(mContext, textOnly).getTextXml());
    }

    @Test
    public void indexIsReadFromTheContentXml() throws Exception {
        final Result<IndexItemList> index;
        final Result<IndexItemList> none;
        final StandInServer server = StandInServer.start();
        try {
            // The index downloader parses the content XML URL; 1002's document has no index items
            // and gives an empty list, not null.
            index = download(new IndexXmlDownloader(mTmp.newFolder(), mContext), Util.getMagazineContentXmlUrl("1004"));
            none = download(new IndexXmlDownloader(mTmp.newFolder(), mContext), Util.getMagazineContentXmlUrl("1002"));
        } finally {
            server.stop();
        }
        final List<Integer> from = new ArrayList<>();
        index.mData.getIndexItems().forEach(item -> from.add(item.getFrom()));
        // The from values of the items, in document order.
        assertEquals(Arrays.asList(1, 3, 5), from);
        assertTrue(none.mData.getIndexItems().isEmpty());

        final File cache = mTmp.newFolder();
        final String url = Util.getMagazineContentXmlUrl("1004");
        // A fresh cache and no server: the download aborts.
        assertNotNull(download(new IndexXmlDownloader(cache, mContext), url).mError);
        // A truncated copy in that cache also aborts, rather than yielding an empty index.
        Files.write(AbstractGenericDownloader.getCacheFile(cache, url, "xml").toPath(), "<magazine><index><item".getBytes());
        assertNotNull(download(new IndexXmlDownloader(cache, mContext), url).mError);
    }
}
