/*
 * Contract between the viewer activity and the page fragments it hosts. Pages pull shared state
 * from the implementation: the magazine content, the folder of its page files, the progress
 * handler and two load managers. They push user events back: taps, page side changes and jumps.
 * Pager positions count double pages, while jumpToMagazinePage counts magazine pages from 1, so
 * callers must not mix the two numbers.
 */
package com.zenratra.keosklib.viewer;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;

/**
 * The activity that holds the double pages of a magazine (the viewer): the pages ask it for the
 * magazine, the folder of its page files and the load managers, and tell it about taps and page
 * changes.
 */
public interface MagazineContainerInterface {

    /**
     * @return the magazine's content, null until it is loaded
     */
    MagazineContent getMagazineContent();

    boolean getIsForSale();

    String getMagazineExternalMagID();

    /**
     * @return the pager position (the double page) shown
     */
    int getPagerCurrentItem();

    /**
     * @return the folder of the magazine's page files ({page}.pdf) with a trailing separator, empty
     *         where the storage is not mounted
     */
    String getMagazinePath();

    LoadProgressHandler getLoadProgressHandler();

    /**
     * @return the load manager of the page loads
     */
    LoadManager getLoadManager();

    /**
     * @return the load manager that opens the page files, one at a time
     */
    LoadManager getDecryptPdfLoadManager();

    /**
     * Sets the zoom of the shown double page back to its initial scale.
     */
    void resetScale();

    /**
     * Shows the pager position pagerPageNr.
     *
     * @return false where the position had to be clamped to the pager's range
     */
    boolean jumpToPage(int pagerPageNr);

    /**
     * Shows the magazine page magazinePageNr (1 is the first page).
     *
     * @return false where the page is outside the magazine
     */
    boolean jumpToMagazinePage(int magazinePageNr);

    /**
     * A single tap on the shown page.
     */
    void onSingleTapUp(Object caller);

    /**
     * The shown half of a double page changed (portrait).
     */
    void onPageSideChanged(boolean mustShowRightPage);
}
