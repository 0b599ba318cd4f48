package com.zenratra.keosklib.magazine.search;

/**
 * One hit of a text search in a magazine: the page it is on.
 */
public class SearchItem {

    private final int mPageNumber;

    public SearchItem(int pageNumber) {
        mPageNumber = pageNumber;
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
