/*
 * Exercises MuPDFCore's open call and MuPDFPageView's render path. The test files are empty files
 * made in a TemporaryFolder, opened by folder path with a trailing slash plus a file name. The
 * render test queues high-quality patch renders and a full-page draw, waits for background
 * rendering with Await.until, and idles the main looper so the callbacks posted to the UI thread
 * are delivered before they are checked.
 */
package com.zenratra.keosklib.magelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;

import com.zenratra.keosklib.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The renderer is the stand-in stubs/native/mupdf.c: a page is white with a black border. Its
 * library loads in one Robolectric sandbox only, so every test that uses MuPDFCore runs in the
 * default graphics mode, like the tests that load Util's library.
 */
@RunWith(RobolectricTestRunner.class)
public class MuPDFTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void opensAnExistingFileAndRefusesAMissingOne() throws Exception {
        mFolder.newFile("page1.pdf");
        String folder = mFolder.getRoot().getPath() + "/";

        // A successful open returns a nonzero id.
        int docID = MuPDFCore.openPDF(folder, "page1.pdf");
        assertNotEquals(0, docID);
        assertTrue(MuPDFCore.isPageThere(docID));
        // A second open of the same file gets a different id, so ids belong to each open, not to
        // each path.
        assertNotEquals(docID, MuPDFCore.openPDF(folder, "page1.pdf"));
        try {
            // A missing file throws, with a message that names the file.
            MuPDFCore.openPDF(folder, "page2.pdf");
            fail("a missing file opened");
        } catch (Exception e) {
            assertEquals("Failed to open page2.pdf", e.getMessage());
        }
    }

    @Test
    public void aRenderedPatchReachesThePageViewOnTheUiThread() throws Exception {
        mFolder.newFile("page.pdf");
        int docID = MuPDFCore.openPDF(mFolder.getRoot().getPath() + "/", "page.pdf");
        // The view is 100×150; the view area requested below, 200×300, is that size at scale 2f.
        MuPDFPageView view = new MuPDFPageView(RuntimeEnvironment.getApplication(), new Point(100, 150), docID);
        final List<Rect> rendered = new ArrayList<>();
        final List<Bitmap> entire = new ArrayList<>();
        view.setRenderListener(new MuPDFPageView.MuPDFPageViewRenderProgressListener() {
            @Override
            public void onPDFRendered(Rect viewArea, Rect patchArea, float scale, boolean isTransparentPDF) {
                // Render results must be delivered on the main looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                assertEquals(new Rect(0, 0, 200, 300), viewArea);
                rendered.add(patchArea);
            }

            @Override
            public void onPDFRenderedEntire(Bitmap entireRendering) {
                entire.add(entireRendering);
            }
        });

        // the first request is overtaken by the second: only the second is shown
        view.addHq(new Rect(0, 0, 200, 300), new Rect(100, 100, 200, 200), 2f, false);
        view.addHq(new Rect(0, 0, 200, 300), new Rect(0, 0, 100, 100), 2f, false);
        Await.until(() -> !rendered.isEmpty());
        // Await only shows that some patch arrived. The sleep and the idle give the overtaken
        // request time to be delivered if it still were, so the one-element list shows it was
        // dropped.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(new Rect(0, 0, 100, 100)), rendered);

        // Renders the whole 200×300 page at scale 1; the bitmap comes back through
        // onPDFRenderedEntire.
        view.drawPage(200, 300, 0, 0, 200, 300, 1f, false, true);
        Await.until(() -> !entire.isEmpty());
        Bitmap page = entire.get(0);
        // The corner pixel (199, 299) lies on the black border, while (20, 20) lies inside it.
        assertEquals(Color.BLACK, page.getPixel(199, 299));
        assertEquals(Color.WHITE, page.getPixel(20, 20));
    }
}
