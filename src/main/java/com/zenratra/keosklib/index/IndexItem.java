/*
 * Holds one index entry as Simple XML reads it from an item element: its required start page and
 * an optional title.
 */
package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * An entry of a magazine's index (an item of the content XML's index element): the page it
 * starts on and its title.
 */
@Root(name = "item")
public class IndexItem implements XmlModel, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Required, so an item without "from" fails the read. IndexListView also names the entry's
     * image after it, "3.png" for from="3".
     */
    @Attribute(name = "from")
    private int mFrom;

    /**
     * Null where the attribute is missing.
     */
    @Attribute(name = "title", required = false)
    private String mTitle;

    public int getFrom() {
        return mFrom;
    }

    public String getTitle() {
        return mTitle;
    }
}
