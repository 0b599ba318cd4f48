/*
 * Binds a list of SearchItems to result rows. getView reuses or inflates a row and loads the
 * page's thumbnail on every call, then fills the page label, preview and count. As the search's
 * image listener, the adapter redraws its rows once thumbnails are downloaded, so rows shown
 * earlier without an image pick theirs up.
 */
package com.zenratra.keosklib.magazine.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.thumbnail.ThumbnailActivity;

import java.util.List;

/**
 * The rows of the search results: each hit's page thumbnail (where the magazine's thumbnail folder
 * holds it), page number, preview and number of occurrences. When the search has downloaded the
 * thumbnails, the rows are shown again with them.
 */
public class SearchListAdapter extends BaseAdapter implements MagazineSearch.SearchImagesDownloadListener {

    private final Context mContext;
    /**
     * The list is kept, not copied, so changes made to it by the caller show after
     * notifyDataSetChanged.
     */
    private final List<SearchItem> mItems;
    private final String mMagId;

    public SearchListAdapter(Context context, List<SearchItem> items, String magId) {
        mContext = context;
        mItems = items;
        mMagId = magId;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SearchItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an item only while the list's
        // order stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows the previous item's values, which is why every view below is
        // set on each call.
        final View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.search_item_list_layout, parent, false);
        final SearchItem item = mItems.get(position);
        // The thumbnail is loaded synchronously on each bind; a null result hides the image view.
        final Bitmap thumbnail = ThumbnailActivity.loadThumbnail(mContext, mMagId, item.getPageNumber());
        final ImageView image = (ImageView) row.findViewById(R.id.search_image_view);
        image.setImageBitmap(thumbnail);
        // GONE rather than INVISIBLE, so the texts take the space of a missing thumbnail.
        image.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.search_page_number))
                .setText(mContext.getString(R.string.searchPage, item.getPageNumber()));
        ((TextView) row.findViewById(R.id.search_preview_result)).setText(item.getPreview());
        ((TextView) row.findViewById(R.id.search_occurences_number)).setText(String.valueOf(item.getOccurrences()));
        return row;
    }

    @Override
    public void onSearchImagesDownloaded() {
        // Reruns getView for the visible rows, which then find the newly downloaded thumbnails.
        notifyDataSetChanged();
    }
}
