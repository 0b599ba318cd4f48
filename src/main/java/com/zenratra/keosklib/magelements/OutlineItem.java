/*
 * Carries one outline entry as plain public final fields, with nothing checked or copied.
 */
package com.zenratra.keosklib.magelements;

/**
 * An entry of a PDF's outline (table of contents), as the renderer ({@link MuPDFCore}) reports
 * it: its depth, its title and the page it leads to.
 */
public class OutlineItem {

    /**
     * The entry's depth in the outline tree, as the renderer reports it.
     */
    public final int level;
    public final String title;
    public final int page;

    public OutlineItem(int level, String title, int page) {
        this.level = level;
        this.title = title;
        this.page = page;
    }
}
