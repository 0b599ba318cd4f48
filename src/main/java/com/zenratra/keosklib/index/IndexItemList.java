/*
 * Maps a magazine's content XML onto just its owner id and index entries, for the index list.
 */
package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A magazine's index, read from its content XML, whose other parts it passes over, and the
 * magazine's owner (whose folder on the server holds the index images):
 *
 * <pre>
 * &lt;magazine ownerId="7" ...&gt;...&lt;index&gt;&lt;item from="3" .../&gt;...&lt;/index&gt;&lt;/magazine&gt;
 * </pre>
 */
@Root(name = "magazine", strict = false)
public class IndexItemList implements XmlModel, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 where the attribute is missing. IndexListView puts it into the URLs of the index
     * images.
     */
    @Attribute(name = "ownerId", required = false)
    private int mOwnerId;

    /**
     * Initialized here so the field is never null when the element is absent and the read leaves
     * it unset.
     */
    @ElementList(name = "index", required = false)
    private ArrayList<IndexItem> mIndexItems = new ArrayList<IndexItem>();

    public int getOwnerId() {
        return mOwnerId;
    }

    /**
     * @return the entries in the order of the XML, empty where the magazine has no index
     */
    public ArrayList<IndexItem> getIndexItems() {
        return mIndexItems;
    }
}
