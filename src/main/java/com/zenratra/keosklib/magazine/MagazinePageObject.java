/*
 * Models one object of a page's object tree in the content XML; only a content box carries
 * children in mObjectList. Three enums turn the XML's attribute words into constants through
 * fromXml, which MagazineSettings shares. setUpContentBoxRelations walks the tree after reading
 * and gives every object inside a box a back link to that box, which getContentBox then returns.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An object on a magazine page (a link, a video, a content box), read from the content XML. A
 * content box holds objects of its own:
 *
 * <pre>
 * &lt;object type="contentbox" effect="fade"&gt;
 *   &lt;objects&gt;&lt;object type="video" player="inline"/&gt;&lt;/objects&gt;
 * &lt;/object&gt;
 * </pre>
 */
@Root(name = "object")
public class MagazinePageObject implements XmlModel, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the constant whose toString() is the XML's value, null for an unknown one
     */
    static <T extends Enum<T>> T fromXml(T[] constants, String value) {
        for (T constant : constants) {
            if (constant.toString().equals(value)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * What an object is; the XML names it by its value.
     */
    public enum ObjectType {
        /**
         * Each string is what toString() returns, so fromXml and get match the XML's word.
         */
        CONTENTBOX("contentbox"),
        LINK("link"),
        VIDEO("video");

        private final String mValue;

        ObjectType(String value) {
            mValue = value;
        }

        /**
         * @return the type that the XML names by value, null for an unknown one
         */
        public static ObjectType get(String value) {
            return fromXml(values(), value);
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * How a content box opens; the XML names it by its value.
     */
    public enum EffectType {
        FADE("fade");

        private final String mValue;

        EffectType(String value) {
            mValue = value;
        }

        /**
         * @return the effect that the XML names by value, null for an unknown one
         */
        public static EffectType get(String value) {
            return fromXml(values(), value);
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Where a video plays; the XML names it by its value.
     */
    public enum PlayerType {
        INLINE("inline");

        private final String mValue;

        PlayerType(String value) {
            mValue = value;
        }

        /**
         * @return the player that the XML names by value, null for an unknown one
         */
        public static PlayerType get(String value) {
            return fromXml(values(), value);
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Required, so an object without a type fails the read.
     */
    @Attribute(name = "type")
    private ObjectType mObjectType;

    @Attribute(name = "effect", required = false)
    private EffectType mEffectType;

    @Attribute(name = "player", required = false)
    private PlayerType mPlayerType;

    /**
     * The objects inside a content box, null for other objects.
     */
    @ElementList(name = "objects", required = false)
    private ArrayList<MagazinePageObject> mObjectList;

    /**
     * The content box that holds this object, null on the page itself. Set by
     * setUpContentBoxRelations, not read from the XML.
     */
    private MagazinePageObject mContentBox;

    public ObjectType getObjectType() {
        return mObjectType;
    }

    /**
     * @return the objects inside this content box, null for other objects
     */
    public ArrayList<MagazinePageObject> getObjectList() {
        return mObjectList;
    }

    /**
     * @return the content box that holds this object, null for an object on the page itself
     */
    public MagazinePageObject getContentBox() {
        return mContentBox;
    }

    /**
     * Makes each object of this content box know the box, down through the boxes inside it.
     */
    public void setUpContentBoxRelations() {
        // Where the list is null, as for objects without children, nothing is linked.
        if (mObjectList != null) {
            for (MagazinePageObject object : mObjectList) {
                // Every child gets its box first, boxes and non-boxes alike.
                object.mContentBox = this;
                // Only boxes go one level deeper. Example: box A holding box B holding video V
                // gives B the box A and V the box B. Running it twice sets the same links again.
                if (object.getObjectType() == ObjectType.CONTENTBOX) {
                    object.setUpContentBoxRelations();
                }
            }
        }
    }
}
