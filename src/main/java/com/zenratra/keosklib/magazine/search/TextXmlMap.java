/*
 * Holds the page texts that Simple XML fills from a text XML. MagazineTextXmlDownloader and
 * MagazineOfflineTextCheck both produce it, and callers walk the map by page.
 */
package com.zenratra.keosklib.magazine.search;

import com.zenratra.keosklib.XmlModel;

import java.util.TreeMap;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * The texts of a magazine's pages by page number, read from its text XML (the search XML, or the
 * text-only XML with the text versions of the pages):
 *
 * <pre>
 * &lt;texts&gt;&lt;text page="1"&gt;...&lt;/text&gt;...&lt;/texts&gt;
 * </pre>
 */
@Root(name = "texts")
public class TextXmlMap implements XmlModel {

    /**
     * The entries are inline, with the page as an attribute key. Not required, so a texts element
     * without entries leaves the empty map. The TreeMap keeps pages in ascending order.
     */
    @ElementMap(entry = "text", key = "page", attribute = true, inline = true, required = false)
    private TreeMap<Integer, String> mPageTexts = new TreeMap<Integer, String>();

    /**
     * @return the text of each page, by page number in ascending order
     */
    public TreeMap<Integer, String> getPageTexts() {
        // Returns the live map, not a copy.
        return mPageTexts;
    }
}
