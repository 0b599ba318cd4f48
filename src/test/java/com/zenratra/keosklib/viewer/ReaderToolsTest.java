/*
 * Exercises the reader tools around magazine 1001, each hosted by a plain activity whose intent
 * carries that magId. The tools are text search with previews and thumbnail download, bookmarks
 * kept across popups, the index list with images from the server or the index folder, the
 * thumbnails grid and the text-only screen. Tests that fetch data start a StandInServer, wait with
 * Await until the data has arrived, then stop the server before checking. Several then repeat a
 * step with no server, to show that the copies kept in the cache or the magazine's folders still
 * serve it.
 */
package com.zenratra.keosklib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexListView;
import com.zenratra.keosklib.magazine.search.MagazineSearch;
import com.zenratra.keosklib.magazine.search.SearchItem;
import com.zenratra.keosklib.magazine.search.SearchListAdapter;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.thumbnail.ThumbnailActivity;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.bookmarks.BookmarksPopupWindow;
import com.zenratra.keosklib.viewer.text.MagazineTextViewer;
import com.zenratra.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The reader tools: search, bookmarks, index list, thumbnails screen and text-only screen. */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    /**
     * The host activity for popups and views; its intent carries magId 1001.
     */
    private Activity mActivity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Intent intent = new Intent().putExtra("magId", "1001");
        mActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        // Makes the config singleton with this activity before any tool asks for it.
        AppConfig.getInstance(mActivity);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(ImageView image) {
        // Returns null when the image shows nothing or a non-bitmap drawable. The waits can
        // therefore poll it until a download sets a bitmap.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private File folder(Paths.PathType type) throws Exception {
        // The folder of the given type for 1001, the one the tools write into, created if it is
        // missing.
        return Paths.createFolder(Paths.getPath(mActivity, type, "1001"));
    }

    @Test
    public void searchFindsPagesWithPreviewAndCountAndFetchesTheirThumbnails() throws Exception {
        // Texts keyed by page number; pages 3, 4 and 6 to 8 have none.
        final TextXmlMap texts = new TextXmlMap();
        texts.getPageTexts().put(1, "Cover");
        texts.getPageTexts().put(2, "An Article on fashion, and one more article.");
        texts.getPageTexts().put(5, "The long introduction of this page goes on and on and on until the ARTICLE\n"
                + "    starts, after which a great many other words follow it to the end.");
        final MagazineSearch search = new MagazineSearch(mActivity, "1001", 7);
        // A term found on no page gives an empty list and fetches no thumbnails, so the thumbnails
        // folder stays empty.
        final List<SearchItem> none = search.getItemList(texts, "unknown");
        assertTrue(none.isEmpty());
        assertEquals(0, Paths.getFolderContentCount(folder(Paths.PathType.MAG_THUMBNAILS)));

        final List<SearchItem> items;
        final SearchListAdapter adapter;
        final boolean[] downloaded = {false};
        final StandInServer server = StandInServer.start();
        try {
            // Matching ignores case. 'article' is found as 'Article' and 'article' on page 2 and
            // as 'ARTICLE' on page 5.
            items = search.getItemList(texts, "article");
            adapter = new SearchListAdapter(mActivity, items, "1001") {
                @Override
                public void onSearchImagesDownloaded() {
                    // Records that the download ended, for the wait, then lets the adapter handle
                    // it as usual.
                    downloaded[0] = true;
                    super.onSearchImagesDownloaded();
                }
            };
            search.setSearchImagesDownloadListener(adapter);
            Await.until(() -> downloaded[0]);
        } finally {
            server.stop();
        }
        assertEquals(2, items.size());
        assertEquals(2, items.get(0).getPageNumber());
        assertEquals(2, items.get(0).getOccurrences());
        // A short page text is used whole as the preview.
        assertEquals("An Article on fashion, and one more article.", items.get(0).getPreview());
        assertEquals(5, items.get(1).getPageNumber());
        // A long text is cut around the match and gets '...' at both ends. Its newline and indent
        // collapse into a single space.
        assertEquals("...is page goes on and on and on until the ARTICLE starts, after which a great many ot...",
                items.get(1).getPreview());
        // the thumbnails archive is in the magazine's folder now, and the rows show it
        assertEquals(8, Paths.getFolderContentCount(folder(Paths.PathType.MAG_THUMBNAILS)));
        // Row 1 is page 5, with a single match.
        final View row = adapter.getView(1, null, new ListView(mActivity));
        assertEquals("Page 5", text(row, R.id.search_page_number));
        assertEquals("1", text(row, R.id.search_occurences_number));
        assertNotNull(bitmap((ImageView) row.findViewById(R.id.search_image_view)));
    }

    @Test
    public void bookmarksAreAddedKeptRemovedAndReportTheirPage() {
        // The last argument is the page on view, 6 here. The landscape popup below passes -1 for
        // no single page.
        final BookmarksPopupWindow portrait = new BookmarksPopupWindow(mActivity, 400, 800, 6);
        final List<Integer> chosen = new ArrayList<>();
        // Clicking a bookmark reports its page into chosen.
        portrait.setListener(chosen::add);
        final View view = portrait.getContentView();
        final ListView list = (ListView) view.findViewById(R.id.bookmarks_list);
        final EditText name = (EditText) view.findViewById(R.id.new_bookmark_title);
        final EditText page = (EditText) view.findViewById(R.id.bookmark_select_page);

        // the page on view is offered; without a name the bookmark is named after its page
        view.findViewById(R.id.new_bookmark_button).performClick();
        assertEquals("6", page.getText().toString());
        // Confirmed without a name, this bookmark is named after its page, 'Page 6'.
        view.findViewById(R.id.bookmarks_ok_button).performClick();
        view.findViewById(R.id.new_bookmark_button).performClick();
        name.setText("Fashion");
        page.setText("3");
        view.findViewById(R.id.bookmarks_ok_button).performClick();
        // no page: nothing is added
        view.findViewById(R.id.new_bookmark_button).performClick();
        // Page 0 is refused: the field shows an error and no bookmark is added. Cancel then closes
        // the form.
        page.setText("0");
        view.findViewById(R.id.bookmarks_ok_button).performClick();
        assertNotNull(page.getError());
        view.findViewById(R.id.bookmaks_cancel_button).performClick();

        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the page 6 bookmark, because the list is sorted by page: 3 comes before 6.
        list.performItemClick(null, 1, 1);
        assertEquals(List.of(6), chosen);

        // another popup (landscape: no single page on view) reads them back, in page order
        final BookmarksPopupWindow landscape = new BookmarksPopupWindow(mActivity, 400, 800, -1);
        final View other = landscape.getContentView();
        final ListView otherList = (ListView) other.findViewById(R.id.bookmarks_list);
        final ListAdapter adapter = otherList.getAdapter();
        assertEquals("Fashion", text(adapter.getView(0, null, otherList), R.id.bookmark_name));
        assertEquals("Page 3", text(adapter.getView(0, null, otherList), R.id.bookmark_page));
        assertEquals("Page 6", text(adapter.getView(1, null, otherList), R.id.bookmark_name));
        other.findViewById(R.id.new_bookmark_button).performClick();
        // With -1 there is no page on view to offer, so the page field starts empty.
        assertEquals("", ((EditText) other.findViewById(R.id.bookmark_select_page)).getText().toString());

        // a long touch asks, and yes deletes it for good
        otherList.getOnItemLongClickListener().onItemLongClick(otherList, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both the open adapter and a fresh popup now show one bookmark, so the delete reached the
        // store.
        assertEquals(1, adapter.getCount());
        assertEquals(1, new BookmarksPopupWindow(mActivity, 400, 800, -1).getContentView()
                .<ListView>findViewById(R.id.bookmarks_list).getAdapter().getCount());
    }

    @Test
    public void indexListShowsItemsWithImagesFromTheServerOrTheIndexFolderAndWorksOffline() throws Exception {
        // page 1's image is in the index folder already (the download put it there)
        try (OutputStream out = new FileOutputStream(new File(folder(Paths.PathType.MAG_INDEX), "1.png"))) {
            // A 10-pixel image, so its width tells it apart from the 45-pixel image the server
            // supplies.
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final IndexListView list = new IndexListView(mActivity);
        final ImageView fromServer;
        final StandInServer server = StandInServer.start();
        try {
            // Loads asynchronously, so the wait polls for the 3 items.
            list.loadIndexList("1001", null);
            Await.until(() -> list.getAdapter().getCount() == 3);
            // Row 1's image comes from the server. The view is held so its bitmap can still be
            // checked after the server stops.
            fromServer = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_image);
            Await.until(() -> bitmap(fromServer) != null);
        } finally {
            server.stop();
        }
        final View row = list.getAdapter().getView(1, null, list);
        // The row's tag holds its IndexItem, which starts at page 3.
        assertEquals(3, ((IndexItem) row.getTag()).getFrom());
        assertEquals("Jolie Janvier 2014, page 3", text(row, R.id.headline_text));
        assertEquals("Page 3", text(row, R.id.page_numbers_text));
        assertEquals(45, bitmap(fromServer).getWidth());
        final ImageView fromFolder = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_image);
        // Row 0 shows page 1's image taken from the index folder.
        assertEquals(10, bitmap(fromFolder).getWidth());

        // offline, with the kept copy too old to be reused, the index still comes from it
        final File kept = AbstractGenericDownloader.getCacheFile(mActivity.getCacheDir(),
                Util.getMagazineContentXmlUrl("1001"), "xml");
        // Moves the file's time back an hour. setLastModified returns false if the time could not
        // be set, which the assert catches.
        assertTrue(kept.setLastModified(System.currentTimeMillis() - 3600000L));
        final IndexListView offline = new IndexListView(mActivity);
        offline.loadIndexList("1001", null);
        Await.until(() -> offline.getAdapter().getCount() == 3);
    }

    /**
     * Opens the thumbnails screen for the 8 pages of 1001 with page 2 on view. startWith2Pages
     * decides how the pages are paired.
     */
    private ThumbnailActivity thumbnails(boolean startWith2Pages) {
        final Intent intent = new Intent(mActivity, ThumbnailActivity.class).putExtra("ownerId", 7)
                .putExtra("magId", "1001").putExtra("mNumPages", 8).putExtra("page", 2)
                .putExtra("startWith2Pages", startWith2Pages);
        return Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get();
    }

    @Test
    public void thumbnailsScreenShowsDoublePagesFromTheFolderAndReturnsTheChosenPage() throws Exception {
        final ThumbnailActivity first;
        final StandInServer server = StandInServer.start();
        try {
            first = thumbnails(false);
            // The wait ends once the grid view is in the layout.
            Await.until(() -> first.findViewById(R.id.thumbnails_grid_view) != null);
        } finally {
            server.stop();
        }
        assertEquals(8, Paths.getFolderContentCount(folder(Paths.PathType.MAG_THUMBNAILS)));
        final GridView grid = (GridView) first.findViewById(R.id.thumbnails_grid_view);
        // the cover alone, then 2-3, 4-5, 6-7 and 8 alone
        assertEquals(5, grid.getAdapter().getCount());
        final View cover = grid.getAdapter().getView(0, null, grid);
        // The cover item has only a right image; its left image is hidden.
        assertEquals(View.INVISIBLE, cover.findViewById(R.id.thumbnail_image_left).getVisibility());
        assertEquals("1", text(cover, R.id.thumbnail_text_right));
        // Item 4 is page 8 alone, so its right image is hidden.
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(4, null, grid)
                .findViewById(R.id.thumbnail_image_right).getVisibility());
        final View pages = grid.getAdapter().getView(1, null, grid);
        assertEquals("2", text(pages, R.id.thumbnail_text_left));
        assertNotNull(bitmap((ImageView) pages.findViewById(R.id.thumbnail_image_right)));
        // Clicking the right image of item 2 - 3 chooses page 3. The screen finishes with page 3
        // as its result.
        pages.findViewById(R.id.thumbnail_image_right).performClick();
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertEquals(3, shadowOf(first).getResultIntent().getIntExtra("page", 0));

        // offline the folder serves at once; a two-page start pairs 1-2 ... 7-8
        final ThumbnailActivity second = thumbnails(true);
        final GridView paired = (GridView) second.findViewById(R.id.thumbnails_grid_view);
        assertEquals(4, paired.getAdapter().getCount());
        assertEquals("7", text(paired.getAdapter().getView(3, null, paired), R.id.thumbnail_text_left));
    }

    private MagazineTextViewer textViewer(int resumePage) {
        // Stores the resume page under the key mag1001, where the text viewer looks for the page
        // to open at.
        mActivity.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit()
                .putInt("mag1001", resumePage).commit();
        final Intent intent = new Intent(mActivity, MagazineTextViewer.class).putExtra("magId", "1001");
        return Robolectric.buildActivity(MagazineTextViewer.class, intent).setup().get();
    }

    @Test
    public void textOnlyScreenShowsThePageOnViewAndPagesThroughTheTexts() throws Exception {
        final MagazineTextViewer viewer;
        final TextView content;
        final StandInServer server = StandInServer.start();
        try {
            viewer = textViewer(2);
            content = (TextView) viewer.findViewById(R.id.content_text_view);
            // Waits until the text has arrived from the server.
            Await.until(() -> content.getText().length() > 0);
        } finally {
            server.stop();
        }
        assertEquals("Jolie Janvier 2014, page 2: article 2 of 5", content.getText().toString());
        assertEquals("Page 2", text(viewer.findViewById(android.R.id.content), R.id.current_page_view));
        // The right arrow moves on to the next page's text.
        viewer.findViewById(R.id.page_right).performClick();
        assertEquals("Jolie Janvier 2014, page 3: article 3 of 5", content.getText().toString());
        final float size = content.getTextSize();
        viewer.findViewById(R.id.increase_font_size_button).performClick();
        // The font button enlarges the text.
        assertTrue(content.getTextSize() > size);

        // offline from the kept copy: page 7 has no text version, and nothing follows it
        final MagazineTextViewer noText = textViewer(7);
        assertEquals(mActivity.getString(R.string.text_viewer_invalid_page),
                text(noText.findViewById(android.R.id.content), R.id.content_text_view));
        // Page 7 has no text and no later page has one, so the right arrow is disabled.
        assertFalse(noText.findViewById(R.id.page_right).isEnabled());
        // Going left lands on page 5, the nearest earlier page with a text.
        noText.findViewById(R.id.page_left).performClick();
        assertEquals("Jolie Janvier 2014, page 5: article 5 of 5",
                text(noText.findViewById(android.R.id.content), R.id.content_text_view));
    }
}
