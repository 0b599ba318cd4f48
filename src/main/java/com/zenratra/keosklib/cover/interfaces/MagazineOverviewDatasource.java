package com.zenratra.keosklib.cover.interfaces;

/**
 * What the cover flow's adapter (GalleryAdapter) asks of the overview that shows it: how many
 * magazines the shown category holds, which page of 15 is shown, and whether the download category
 * or search results are shown, which are not paged.
 */
public interface MagazineOverviewDatasource {

    /**
     * @return the number of magazines in the shown category, over all pages
     */
    int getMagazineNumberInCategory();

    /**
     * @return the index of the shown page of 15 covers
     */
    int getMagazineCoverOffset();

    /**
     * @return true while the download category (the magazines on the device) is shown
     */
    boolean isInDownloadCategory();

    /**
     * @return true while search results are shown
     */
    boolean isInSearchResults();
}
