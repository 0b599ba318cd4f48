/*
 * Models a magazine's whole content XML as Simple XML reads it, with the pages and the back
 * objects as MagazinePage objects. The links from objects to their content boxes are not part of
 * the XML. setUpContentBoxRelations must therefore run once after a read, before getContentBox of
 * any object is used.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Root of a magazine's content XML: the magazine's ids, the checksum of the content, the page
 * count, the settings, the pages and the objects behind the pages.
 *
 * <pre>
 * &lt;magazine id="1001" ownerId="7" groupId="610" crc="..." pageCount="8"&gt;
 *   &lt;settings startWith2Pages="0" animation="none"/&gt;
 *   &lt;pages&gt;&lt;page id="1" ...&gt;...&lt;/page&gt;...&lt;/pages&gt;
 *   &lt;backObjects&gt;&lt;objects&gt;...&lt;/objects&gt;&lt;/backObjects&gt;
 * &lt;/magazine&gt;
 * </pre>
 */
@Root(name = "magazine")
public class MagazineContent implements XmlModel, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id, ownerId, groupId and pageCount are required, so a content XML missing one of them fails
     * to read.
     */
    @Attribute(name = "id")
    private String mMagId;

    @Attribute(name = "ownerId")
    private int mOwnerId;

    @Attribute(name = "groupId")
    private int mGroupId;

    /**
     * The checksum of the content as a decimal number; a changed checksum means changed content.
     */
    @Attribute(name = "crc", required = false)
    private String mCrc;

    /**
     * The page count as the XML states it; the pages themselves are in mPageList.
     */
    @Attribute(name = "pageCount")
    private int mPageCount;

    /**
     * Required, so a read that succeeds always has settings.
     */
    @Element(name = "settings")
    private MagazineSettings mSettings;

    /**
     * Required as well, so after a read setUpContentBoxRelations can loop over it without a null
     * check.
     */
    @ElementList(name = "pages")
    private ArrayList<MagazinePage> mPageList;

    /**
     * The objects that lie behind the pages of the whole magazine, kept as a page of its own.
     */
    @Element(name = "backObjects", required = false)
    private MagazinePage mBackObjects;

    public String getMagId() {
        return mMagId;
    }

    public int getOwnerId() {
        return mOwnerId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getCrc() {
        return mCrc;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public MagazineSettings getSettings() {
        return mSettings;
    }

    public ArrayList<MagazinePage> getPageList() {
        return mPageList;
    }

    public MagazinePage getBackObjects() {
        return mBackObjects;
    }

    /**
     * Initializes awareness among the content boxes of every page and of the back objects.
     */
    public void setUpContentBoxRelations() {
        for (MagazinePage page : mPageList) {
            page.setUpContentBoxRelations();
        }
        // The back objects are optional and stay null where the XML has none.
        if (mBackObjects != null) {
            mBackObjects.setUpContentBoxRelations();
        }
    }
}
