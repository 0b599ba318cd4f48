/*
 * Holds one immutable search hit, set once in the constructor. SearchListAdapter reads its page
 * number, preview and occurrence count to fill each result row.
 */
package com.zenratra.keosklib.magazine.search;

/**
 * One hit of a text search in a magazine: the page it is on, the text around its first
 * occurrence on that page and how often the page holds it.
 */
public class SearchItem {

    private final int mPageNumber;
    private final String mPreview;
    private final int mOccurrences;

    /**
     * Nothing is checked: the preview may be null, and the numbers are kept as given.
     */
    public SearchItem(int pageNumber, String preview, int occurrences) {
        mPageNumber = pageNumber;
        mPreview = preview;
        mOccurrences = occurrences;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public String getPreview() {
        return mPreview;
    }

    public int getOccurrences() {
        return mOccurrences;
    }
}
