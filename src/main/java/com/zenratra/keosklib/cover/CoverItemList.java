package com.zenratra.keosklib.cover;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Convenience wrapper class for a list of covers
 */
public class CoverItemList implements Serializable {

    private static final long serialVersionUID = 3960224554447882199L;

    private final List<CoverItem> mCoverItems;

    /**
     * Defaults to 0 and is never checked against the list size.
     */
    private int mIndex;

    public CoverItemList() {
        mCoverItems = new ArrayList<CoverItem>();
    }

    /**
     * Keeps the given list itself, so later changes by the caller are visible here. A null list is
     * tolerated by getCoverForMagID.
     */
    public CoverItemList(List<CoverItem> pCoverItems) {
        mCoverItems = pCoverItems;
    }

    public List<CoverItem> getCoverItems() {
        return this.mCoverItems;
    }

    public int getIndex() {
        return this.mIndex;
    }

    public void setIndex(int pIndex) {
        this.mIndex = pIndex;
    }

    /**
     * Searches for a magazine in this list by the given magazine ID
     *
     * @param pMagID Magazine ID
     * @return Instance of <code>CoverItem</code> if that magazine was found, <code>null</code> otherwise
     */
    public CoverItem getCoverForMagID(String pMagID) {

        if (mCoverItems != null) {
            for (CoverItem lCI : mCoverItems) {
                // Returns the first match. A null pMagID never matches.
                if (lCI.getMagId().equals(pMagID)) {
                    return lCI;
                }
            }
        }

        return null;
    }
}
