/*
 * Holds an in-memory list loaded once in the constructor. Every change goes through remove, then
 * add and sort, then save, which writes the whole list as one JSON array and refreshes the
 * adapter. The flipper's child 0 is the list and child 1 is the form. The page passed to the
 * constructor fills the form each time it opens.
 */
package com.zenratra.keosklib.viewer.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.thumbnail.ThumbnailActivity;
import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The viewer's bookmarks of the open magazine: a list of the bookmarked pages (name, page and the
 * page's thumbnail where the magazine has one); a touched bookmark goes to its page through the
 * BookmarksPopupListener, a long touch asks to delete it. "New bookmark" turns to a form with a
 * name and the page, which starts at the page the viewer shows (none in landscape, where two
 * pages are on view, so the reader gives it). One bookmark per page: a new one for a page
 * replaces the old. The bookmarks are kept in the app's preferences per magazine; the magazine is
 * the one that the viewer (the context) was started for, its "magId" extra.
 */
public class BookmarksPopupWindow extends PopupWindow {

    private static final String LOG_TAG = BookmarksPopupWindow.class.getSimpleName();
    /**
     * Key prefix with the magazine id appended, so id "42" stores its bookmarks under
     * "bookmarks42" and magazines never share a list.
     */
    private static final String PREFERENCES_KEY = "bookmarks";
    /**
     * Field names in each stored JSON object.
     */
    private static final String NAME = "name";
    private static final String PAGE = "page";

    /**
     * Told the page of the bookmark that the reader chose.
     */
    public interface BookmarksPopupListener {
        /**
         * Receives the stored page number, which is 1 or more for any bookmark added through the
         * form.
         */
        void jumpToMagazinePage(int pageNr);
    }

    private final Context mContext;
    private final String mMagId;
    private final SharedPreferences mPreferences;
    /**
     * Kept sorted by page with at most one entry per page by addBookmark. List positions index it
     * directly.
     */
    private final List<Bookmark> mBookmarks;
    private final BookmarkAdapter mAdapter = new BookmarkAdapter();
    private final ViewFlipper mFlipper;
    private final EditText mNameField;
    private final EditText mPageField;
    /**
     * Null until setListener is called; touching a bookmark does nothing until then.
     */
    private BookmarksPopupListener mListener;

    /**
     * An immutable name and page pair; a page holds at most one bookmark.
     */
    private static class Bookmark {
        final String mName;
        final int mPage;

        Bookmark(String name, int page) {
            mName = name;
            mPage = page;
        }
    }

    /**
     * @param context the viewer
     * @param page    the page on view, -1 where there is none single page on view
     */
    public BookmarksPopupWindow(Context context, int width, int height, final int page) {
        // The content view is inflated with no parent because the popup window hosts it.
        super(LayoutInflater.from(context).inflate(R.layout.bookmark_viewflipper, null), width, height);
        mContext = context;
        // The context must be an Activity or this cast throws. A missing extra gives a null id,
        // which then appears in the preference key as "bookmarksnull".
        mMagId = ((Activity) context).getIntent().getStringExtra("magId");
        mPreferences = context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE);
        // Runs after mMagId and mPreferences are set, since load reads both.
        mBookmarks = load();
        // With the background drawable set, touches outside dismiss the popup, and setting it
        // focusable lets the name and page fields take keyboard input.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_full_dark));

        final View view = getContentView();
        mFlipper = (ViewFlipper) view.findViewById(R.id.bookmark_flipper);
        mNameField = (EditText) view.findViewById(R.id.new_bookmark_title);
        mPageField = (EditText) view.findViewById(R.id.bookmark_select_page);

        final ListView list = (ListView) view.findViewById(R.id.bookmarks_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                if (mListener != null) {
                    // The position matches mBookmarks because the adapter reads that list
                    // directly.
                    mListener.jumpToMagazinePage(mBookmarks.get(position).mPage);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                // Returning true consumes the long touch, so it does not also count as a click
                // that jumps.
                askToDelete(mBookmarks.get(position));
                return true;
            }
        });

        view.findViewById(R.id.new_bookmark_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNameField.setText("");
                // A page of 0 or -1 leaves the field empty for the reader to fill; a page of 6
                // fills in "6".
                mPageField.setText(page > 0 ? String.valueOf(page) : "");
                // Child 1 is the form; the cancel and OK buttons return to child 0, the list.
                mFlipper.setDisplayedChild(1);
            }
        });
        view.findViewById(R.id.bookmaks_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel saves nothing; the form is cleared the next time it opens.
                mFlipper.setDisplayedChild(0);
            }
        });
        view.findViewById(R.id.bookmarks_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBookmark();
            }
        });
    }

    public void setListener(BookmarksPopupListener listener) {
        mListener = listener;
    }

    /**
     * Adds the bookmark of the form; a page that is not a number from 1 on is marked in the form.
     */
    private void addBookmark() {
        final String pageText = mPageField.getText().toString().trim();
        // Text that Util.isInteger rejects becomes 0 and fails the check below, as do 0 and
        // negative numbers.
        final int page = Util.isInteger(pageText) ? Integer.parseInt(pageText) : 0;
        if (page < 1) {
            // Marks the field and keeps the form open; nothing is saved.
            mPageField.setError(mContext.getString(R.string.bookmark_select_page));
            return;
        }
        String name = mNameField.getText().toString().trim();
        if (name.length() == 0) {
            // A blank name gets a default text formatted with the page number.
            name = mContext.getString(R.string.bookmark_default_text, page);
        }
        // Removing first keeps one bookmark per page: adding page 6 again replaces the old entry
        // with the new name.
        remove(page);
        mBookmarks.add(new Bookmark(name, page));
        // Ascending page order, so pages 12, 3 and 6 are listed as 3, 6, 12.
        Collections.sort(mBookmarks, new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark a, Bookmark b) {
                return a.mPage - b.mPage;
            }
        });
        // Saving also refreshes the list, so the new row is on view when the flipper turns back.
        save();
        // The form returns to the list only after a successful add.
        mFlipper.setDisplayedChild(0);
    }

    private void askToDelete(final Bookmark bookmark) {
        // Deletion waits for this confirmation; "no" has no listener and only closes the dialog.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.bookmark_delete_title)
                .setMessage(mContext.getString(R.string.bookmark_delete, bookmark.mName))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes by page, not by object; since a page holds at most one bookmark,
                        // this is the same entry.
                        remove(bookmark.mPage);
                        save();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void remove(int page) {
        // Walks backward so that removing an index does not skip the element after it.
        for (int i = mBookmarks.size() - 1; i >= 0; i--) {
            if (mBookmarks.get(i).mPage == page) {
                mBookmarks.remove(i);
            }
        }
    }

    private List<Bookmark> load() {
        final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        try {
            // A missing key reads as an empty array, so a new magazine starts with no bookmarks.
            final JSONArray array = new JSONArray(mPreferences.getString(PREFERENCES_KEY + mMagId, "[]"));
            for (int i = 0; i < array.length(); i++) {
                final JSONObject bookmark = array.getJSONObject(i);
                // getString and getInt throw JSONException for a missing or mistyped field.
                bookmarks.add(new Bookmark(bookmark.getString(NAME), bookmark.getInt(PAGE)));
            }
        } catch (JSONException e) {
            // A bad entry ends the loop: bookmarks read before it are kept and the rest are
            // dropped.
            Log.w(LOG_TAG, "bookmarks not readable: " + e.getMessage());
        }
        return bookmarks;
    }

    private void save() {
        final JSONArray array = new JSONArray();
        try {
            for (Bookmark bookmark : mBookmarks) {
                // JSONObject.put declares JSONException; it is rethrown unchecked, so no partial
                // list is written.
                array.put(new JSONObject().put(NAME, bookmark.mName).put(PAGE, bookmark.mPage));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The whole list replaces the stored value; commit writes at once on the calling thread.
        mPreferences.edit().putString(PREFERENCES_KEY + mMagId, array.toString()).commit();
        // Refreshes after the write so the list view shows the saved state.
        mAdapter.notifyDataSetChanged();
    }

    private class BookmarkAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return mBookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift when bookmarks before it are added or
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row; every view below is set again, so no data from an old
            // bookmark remains.
            final View row = convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(R.layout.bookmark_item_list_layout, parent, false);
            final Bookmark bookmark = mBookmarks.get(position);
            ((TextView) row.findViewById(R.id.bookmark_name)).setText(bookmark.mName);
            ((TextView) row.findViewById(R.id.bookmark_page))
                    .setText(mContext.getString(R.string.searchPage, bookmark.mPage));
            // The thumbnail is loaded on every getView call, on the UI thread.
            final Bitmap thumbnail = ThumbnailActivity.loadThumbnail(mContext, mMagId, bookmark.mPage);
            final ImageView image = (ImageView) row.findViewById(R.id.bookmark_page_image_view);
            image.setImageBitmap(thumbnail);
            // Rows without a thumbnail hide the image. Visibility is set in both cases because a
            // recycled row may come with either state.
            image.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
