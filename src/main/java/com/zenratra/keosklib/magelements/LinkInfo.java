/*
 * Carries one link's hit area and target page as plain public final fields.
 */
package com.zenratra.keosklib.magelements;

import android.graphics.RectF;

/**
 * A link on a PDF page, as the renderer ({@link MuPDFCore}) reports it: its area in page
 * coordinates and the page it leads to.
 */
public class LinkInfo {

    public final RectF rect;
    public final int pageNumber;

    public LinkInfo(float left, float top, float right, float bottom, int pageNumber) {
        // The four edges are stored as given; RectF does not reorder them.
        rect = new RectF(left, top, right, bottom);
        this.pageNumber = pageNumber;
    }
}
