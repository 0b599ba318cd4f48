/*
 * Holds the settings element of a content XML, read as part of MagazineContent; the class carries
 * no @Root, so the element's name comes from the @Element on MagazineContent.mSettings.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * Settings of a magazine in its content XML: whether it starts with a double page and how its
 * pages are animated.
 */
public class MagazineSettings implements XmlModel, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * How the objects of a page come in; the XML names it by its value.
     */
    public enum AnimationType {
        NONE("none");

        private final String mValue;

        AnimationType(String value) {
            mValue = value;
        }

        /**
         * @return the type that the XML names by value, null for an unknown one
         */
        public static AnimationType get(String value) {
            // Shares MagazinePageObject's lookup, so an unknown or missing value gives null as
            // there.
            return MagazinePageObject.fromXml(values(), value);
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /** "1" or "true" where the first pager item is a double page (no lone cover). */
    @Attribute(name = "startWith2Pages", required = false)
    private boolean mStartsWith2Pages;

    /**
     * Optional, so it stays null where the attribute is missing.
     */
    @Attribute(name = "animation", required = false)
    private AnimationType mAnimationType;

    /**
     * False where the attribute is missing.
     */
    public boolean startsWith2Pages() {
        return mStartsWith2Pages;
    }
}
