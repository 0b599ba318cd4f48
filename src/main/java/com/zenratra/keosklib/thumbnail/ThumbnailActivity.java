/*
 * Shows a magazine's page thumbnails in a grid, one cell per double page, and returns the touched
 * page number as the Activity result. onCreate reads the extras and makes sure the thumbnail
 * folder exists. An empty folder first shows a loading layout while the archive is downloaded and
 * extracted into it; a folder with content, or no folder at all, shows the grid at once. Both
 * download outcomes end in showThumbnails. The adapter maps grid positions to page numbers the
 * same way the viewer maps its pager, so the grid can open on the viewer's position.
 */
package com.zenratra.keosklib.thumbnail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

/**
 * The thumbnails screen: the magazine's pages as small images, one grid cell per double page as
 * the viewer pages them, the viewer's current double page in view. The images come from the
 * magazine's thumbnail folder ("page.png"); where that is empty, the thumbnails archive is
 * downloaded into it first. A touched page is handed back as the result's "page".
 *
 * Extras: "ownerId", "magId", "mNumPages", "page" (the viewer's pager position) and
 * "startWith2Pages" (whether the first double page holds pages 1 and 2, or the cover alone).
 */
public class ThumbnailActivity extends Activity {

    private static final String LOG_TAG = ThumbnailActivity.class.getSimpleName();

    private String mMagId;
    private int mNumPages;
    /**
     * Decides whether the cover shares its cell with page 2 or stands alone. Both getCount and
     * getView depend on it.
     */
    private boolean mStartWith2Pages;
    /**
     * Used only for setSelection; it works because a grid position and a pager position both count
     * double pages.
     */
    private int mPagerPosition;

    /**
     * @return the thumbnail of the magazine's page from its thumbnail folder, null where there is none
     */
    public static Bitmap loadThumbnail(Context context, String magId, int page) {
        try {
            // Thumbnails are files named by the page number, which starts at 1, for example
            // "7.png".
            final File file = new File(Paths.getPath(context, Paths.PathType.MAG_THUMBNAILS, magId), page + ".png");
            // BitmapFactory.decodeFile returns null for a file it cannot decode, so a damaged file
            // also shows as an empty image.
            return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        } catch (Paths.MediaNotMountedException e) {
            // When storage is not mounted, the image stays empty instead of the screen failing.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.thumbnails_title);

        final Bundle extras = getIntent().getExtras();
        // The extras are read without a null check, so the Activity must be started with them.
        final int ownerId = extras.getInt("ownerId");
        mMagId = extras.getString("magId");
        mNumPages = extras.getInt("mNumPages");
        mPagerPosition = extras.getInt("page");
        mStartWith2Pages = extras.getBoolean("startWith2Pages");

        File folder = null;
        try {
            folder = Paths.createFolder(Paths.getPath(this, Paths.PathType.MAG_THUMBNAILS, mMagId));
        } catch (Paths.MediaNotMountedException e) {
            Log.w(LOG_TAG, "no thumbnail folder: " + e.getMessage());
        }
        // A null folder (storage not mounted) skips the download, and the pages show without
        // images. Any file in the folder counts as already downloaded.
        if (folder == null || Paths.getFolderContentCount(folder) > 0) {
            showThumbnails();
            return;
        }
        // The loading layout stays until one of the download callbacks replaces it.
        setContentView(R.layout.thumbnails_loading_layout);
        new ZipFileDownloader().downloadAndExtract(Util.getThumbnailsZipFileUrl(ownerId, mMagId),
                new BaseDataDownloadListener<Void>() {
                    @Override
                    public void onDownloadComplete(Void data, boolean memoryCacheHit) {
                        showThumbnails();
                    }

                    @Override
                    public void onDownloadAbort(boolean cancelled, String errorMessage) {
                        Toast.makeText(ThumbnailActivity.this, R.string.internet_data_load_error,
                                Toast.LENGTH_SHORT).show();
                        // On failure the grid is still shown, with a message; pages without a file
                        // simply show no image.
                        showThumbnails();
                    }
                }, folder);
    }

    private void showThumbnails() {
        setContentView(R.layout.thumbnails_layout);
        final GridView grid = (GridView) findViewById(R.id.thumbnails_grid_view);
        grid.setAdapter(new DoublePageAdapter());
        // The grid opens on the viewer's current double page.
        grid.setSelection(mPagerPosition);
    }

    /**
     * Hands the page back to the viewer.
     */
    private void choosePage(int page) {
        final Intent data = new Intent();
        data.putExtra("page", page);
        // The result is the 1-based page number, not the pager position.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * One cell per double page: without a two-page start the cover stands alone and double page p
     * holds pages 2p and 2p+1, with it double page p holds 2p+1 and 2p+2; a page past the last is
     * left empty.
     */
    private class DoublePageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Example: 5 pages without a two-page start gives 5/2+1 = 3 cells, (0,1) (2,3) (4,5),
            // where page 0 is hidden. With the start it gives (5+1)/2 = 3 cells, (1,2) (3,4)
            // (5,6), where page 6 is hidden.
            return mStartWith2Pages ? (mNumPages + 1) / 2 : mNumPages / 2 + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, so showPage must reset visibility, image and click listener on
            // every call.
            final View cell = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.thumbnail_item_layout, parent, false);
            // Position 2 gives left page 4 and right page 5 without a two-page start, or 5 and 6
            // with it.
            final int left = mStartWith2Pages ? position * 2 + 1 : position * 2;
            showPage(cell, R.id.thumbnail_image_left, R.id.thumbnail_text_left, left);
            showPage(cell, R.id.thumbnail_image_right, R.id.thumbnail_text_right, left + 1);
            return cell;
        }

        private void showPage(View cell, int imageId, int textId, final int page) {
            final ImageView image = (ImageView) cell.findViewById(imageId);
            final TextView text = (TextView) cell.findViewById(textId);
            // Hides the empty slot beside a lone cover (page 0) and any page past the end.
            // INVISIBLE keeps the slot's space, so the cover stays on its own half.
            if (page < 1 || page > mNumPages) {
                image.setVisibility(View.INVISIBLE);
                text.setVisibility(View.INVISIBLE);
                // Clears the click listener a recycled cell may still hold from an earlier page.
                image.setOnClickListener(null);
                return;
            }
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            // The bitmap is decoded from disk on the UI thread each time a cell is bound.
            image.setImageBitmap(loadThumbnail(ThumbnailActivity.this, mMagId, page));
            text.setText(String.valueOf(page));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // page is final, so each listener captures its own page number.
                    choosePage(page);
                }
            });
        }
    }
}
