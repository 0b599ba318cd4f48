package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * DOM structure of a magazine page. Holds page number, show texts, allow animation and color
 * plus lists of MagazinePageObjects and MagazinePageScenes.
 */
@Root(name = "page")
public class MagazinePage implements XmlModel, Serializable {

    /**
     * Keep unchanged while the serialized form must stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Optional attributes left out of the XML keep Java defaults. Numbers stay 0, which the
     * boolean getters read as false, and lists stay null.
     */
    @Attribute(name = "id", required = false)
    private int mPageNumber;

    /**
     * Not read from the XML. Only setPageGroupNumber assigns it.
     */
    private int mPageGroupNumber;

    @Attribute(name = "allowAnimation", required = false)
    private int mAllowAnimation;

    @Attribute(name = "showTexts", required = false)
    private int mShowTexts;

    @Attribute(name = "color", required = false)
    private int mColor;

    @ElementList(name = "objects", required = false)
    private ArrayList<MagazinePageObject> mObjectList;

    @ElementList(name = "scenes", required = false)
    private ArrayList<MagazinePageScene> mScenesList;

    /**
     * Standard Constructor for XML deserialize.
     */
    public MagazinePage() {
    }

    /**
     * Constructor
     *
     * @param pageNumber - pagenumber of this page
     */
    public MagazinePage(@Attribute(name = "id") int pageNumber) {
        // The annotation on the parameter lets the Simple serializer pass the id attribute in
        // through this constructor.
        this.mPageNumber = pageNumber;
    }

    /**
     * returns assigned page number
     *
     * @return page number
     */
    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * return page group number
     *
     * @return group number
     */
    public int getPageGroupNumber() {
        return mPageGroupNumber;
    }


    /**
     * sets the page group number on this MagazinePage instance
     *
     * @param pageGroupNumber group number
     */
    public void setPageGroupNumber(int pageGroupNumber) {
        this.mPageGroupNumber = pageGroupNumber;
    }

    /**
     * returns whether animation is allowed on this page
     *
     * @return whether or not animation is allowed
     */
    public boolean getAllowAnimation() {
        // Only the value 1 means true. Any other number, including a missing attribute, means
        // false.
        return (mAllowAnimation == 1) ? true : false;
    }

    /**
     * returns whether texts are shown on this page
     *
     * @return whether or not to show texts on this page
     */
    public boolean showTexts() {
        return (mShowTexts == 1) ? true : false;
    }

    /**
     * sets the pages color
     *
     * @param color pages background color
     */
    public void setColor(int color) {
        mColor = color;
    }

    /**
     * returns the pages colors
     *
     * @return color of this page
     */
    public int getColor() {
        return mColor;
    }

    /**
     * assigns a list of MagazinePageObjects to the MagazinePage
     *
     * @param objectList MagazinePageObject assigned to this page
     */
    public void setObjectList(ArrayList<MagazinePageObject> objectList) {
        this.mObjectList = objectList;
    }

    /**
     * returns a list of MagazinePageObject that are assigned to this page
     *
     * @return assigned MagazinePageObjects list
     */
    public ArrayList<MagazinePageObject> getObjectList() {
        return mObjectList;
    }

    /**
     * returns a list of MagazinePageScene that are assigned to this page
     *
     * @return assigned MagazinePageScene list
     */
    public ArrayList<MagazinePageScene> getScenesList() {
        return mScenesList;
    }

    /**
     * sets a list of MagazinePageScene that are assigned to this page
     *
     * @param scenesList MagazinePageScenes assigned to this page
     */
    public void setScenesList(ArrayList<MagazinePageScene> scenesList) {
        mScenesList = scenesList;
    }

    /**
     * returns the pages color with alpha channel to colorize a View object
     *
     * @return colorized color of this page
     */
    public int getColorForView() {
        // Forces full opacity on an RGB value, so 0x336699 becomes 0xFF336699. The OR keeps any
        // bits already in the top byte, and the result is always opaque.
        return ((0xFF << 24) | mColor);
    }

    /**
     * initializes awareness among the contentboxes of this page
     */
    public void setUpContentBoxRelations() {
        // Null when the page has no objects element. Only content boxes take part in the
        // relations.
        if (mObjectList != null) {
            for (MagazinePageObject object : mObjectList) {
                //get all objects of type contentbox
                if (object.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                    object.setUpContentBoxRelations();
                }
            }
        }
    }
}
