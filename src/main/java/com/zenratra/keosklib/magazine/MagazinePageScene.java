/*
 * Holds one named scene rectangle read from page XML through the Simple XML attributes name, x, y,
 * w and h. Each attribute is optional and is left null when absent. The class is also
 * Java-serializable with a fixed version id, and its getters and setters pass the raw values
 * straight through.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * Representation of a magazine page scene.
 */
public class MagazinePageScene implements XmlModel, Serializable{

    private static final long serialVersionUID = 1L;

    @Attribute(name = "name", required = false)
    private String mSceneName;

    /**
     * Coordinates and sizes are kept as the raw attribute strings; any numeric parsing is up to
     * the caller.
     */
    @Attribute(name = "x", required = false)
    private String mSceneX;
    
    @Attribute(name = "y", required = false)
    private String mSceneY;
    
    @Attribute(name = "w", required = false)
    private String mSceneW;
    
    @Attribute(name = "h", required = false)
    private String mSceneH;

    public String getSceneName() {
        return mSceneName;
    }

    public String getSceneX() {
        return mSceneX;
    }

    public String getSceneY() {
        return mSceneY;
    }

    public String getSceneW() {
        return mSceneW;
    }

    public String getSceneH() {
        return mSceneH;
    }

    public void setSceneName(String sceneName) {
        mSceneName = sceneName;
    }

    public void setSceneX(String sceneX) {
        mSceneX = sceneX;
    }

    public void setSceneY(String sceneY) {
        mSceneY = sceneY;
    }

    public void setSceneW(String sceneW) {
        mSceneW = sceneW;
    }

    public void setSceneH(String sceneH) {
        mSceneH = sceneH;
    }
}
