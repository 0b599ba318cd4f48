package com.zenratra.keosklib.magelements;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;

/**
 * This is a JNI bridge.
 * It is responsible for loading the PDF file and create the bitmaps
 * 
 * WARNING: do not modify the code here!!!
 */
public class MuPDFCore
{
	private static final String LOG_TAG = MuPDFCore.class.getSimpleName();
	
	/** singleton */
	private static MuPDFCore sInstance = null;
	
    /**
     * listener list for PDF rendering events
     */
    private static HashSet<MuPDFCoreRenderingListener> mListeners = new HashSet<MuPDFCoreRenderingListener>();
	
	/**
	 * Runs once, when the class is first used. The native library must be loaded before any native
	 * method is called, including the two callback registrations below.
	 */
	static
	{
		System.loadLibrary("mupdf");
		
		if(sInstance == null)
		{
			sInstance = new MuPDFCore();
			
			// These strings must match the names of the static callback methods in this class.
			// Renaming either method without updating its string here breaks the link.
			sInstance.registerStaticRenderCallback("renderingFinished");
			sInstance.registerStaticRenderEntireCallback("renderingEntireFinished");
		}
	}
	
	// private constructor
	private MuPDFCore()
	{
	}
	
	/**
	 * add a new listener
	 */
	public static synchronized void addListener(MuPDFCoreRenderingListener listener)
	{
		// Listeners are kept in a set, so adding the same listener twice still delivers each
		// result to it only once.
		mListeners.add(listener);
	}
	
	/**
	 * remove a listener
	 */
	public static synchronized void removeListener(MuPDFCoreRenderingListener listener)
	{
		// Removing a listener that was never added does nothing.
		mListeners.remove(listener);
	}
	
    /**
     * This method is called by the native lib on a different thread than the ui thread!
     * => the data from here has to be posted on the ui-thread
     */
    public static synchronized int renderingFinished(int docID, int renderTaskID, Bitmap bitmap, 
    		int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, 
    		float scale, boolean isTransparentPDF, ArrayList<Rect> textRectList, ArrayList<Rect> imageRectList)
    {
    	Log.i(LOG_TAG, "rendering finished: " + docID);
    	
		try
		{
			// The class lock is held while iterating, and addListener and removeListener take it
			// too, so another thread can't change the set during the loop. Should a listener change
			// it from here, the exception is caught and logged, and the remaining listeners do not
			// receive this result.
			for(MuPDFCoreRenderingListener listener : mListeners)
			{
		    	listener.onRenderingFinished(docID, renderTaskID, bitmap, pageW, pageH, patchX, 
		    			patchY, patchW, patchH, scale, isTransparentPDF, 
		    			textRectList, imageRectList);
			}
		}
		catch (ConcurrentModificationException e1)
		{
			e1.printStackTrace();
		}
    	
    	// Always returns 0, whatever the listeners did.
    	return 0;
    }
    
    /**
     * This method is called by the native lib on a different thread than the ui thread!
     * => the data from here has to be posted on the ui-thread
     */
    public static synchronized int renderingEntireFinished(int docID, int renderTaskID, Bitmap bitmap)
    {
    	Log.i(LOG_TAG, "rendering entire finished: " + docID);
    	
		try
		{
			// Same rule as above: a change to the set during iteration ends delivery of this
			// result.
			for(MuPDFCoreRenderingListener listener : mListeners)
			{
				listener.onRenderingEntireFinished(docID, renderTaskID, bitmap);
			}
		}
		catch (ConcurrentModificationException e1)
		{
			e1.printStackTrace();
		}
    	
    	return 0;
    }
    
    /**
     * The folder path is put directly in front of the file name with no separator, so it must
     * already end with whatever the path needs. For example, "/data/mags/" plus "a.pdf" gives
     * "/data/mags/a.pdf".
     */
    public static synchronized int openPDF(String pdfFolderPath, String pdfFilename) throws Exception
    {
        
    	//open the document
        int docID = openFile(pdfFolderPath + pdfFilename);
        // openFile returns 0 on failure. Any other value is the document ID that every other call
        // here expects.
        if(docID == 0)
        {
        	throw new Exception("Failed to open " + pdfFilename);
        }
        else
        {
	        //the document was successfully opened => initialize a render objects that is bound to this document
	        MuPDFCore.gotoPage(0, docID);
        }
        
        return docID;
    }

    private static synchronized int countPagesSynchronized(int docID) {
        return countPagesInternal(docID);
    }

    private static native int countPagesInternal(int docID);

    public static synchronized void gotoPage(int page, int docID) {
        /* the page argument is ignored; page 0 is always used */
        gotoPageInternal(0, docID);
    }

    private static native float getPageHeight(int docID);

    private static native float getPageWidth(int docID);

    private static synchronized native void gotoPageInternal(int page, int docID);

    private static synchronized native int openFile(String filename);

    public static native boolean isPageThere(int docID);

    public static synchronized void stopRenderer(int docID)
    {
        stopRendering(docID);
    }

	public static native void destroying();

	public static synchronized void onDestroy() {
        destroying();
    }
	
	/** 
	 * checks if there is a link hit at x, y (the page argument is ignored)
	 * Links are the red links for navigation within the PDF
	 */
	public static synchronized int hitLinkPage(int pageNum, float x, float y, int docID) {
        return getPageLink(0, x, y, docID);
    }

	public static synchronized LinkInfo [] getPageLinks(int page, int docID)
	{
        return getPageLinksInternal(0, docID);
    }

    /**
     * The page is selected before searching. gotoPage always selects page 0, whatever page is
     * passed.
     */
    public static synchronized RectF[] searchPage(int page, String text, int docID)
    {
        gotoPage(page, docID);
        return searchPage(text, docID);
    }

    public static synchronized boolean hasOutline(int docID)
    {
        return hasOutlineInternal(docID);
    }

    public static synchronized OutlineItem [] getOutline(int docID)
    {
        return getOutlineInternal(docID);
    }

    public static synchronized boolean needsPassword(int docID)
    {
        return needsPasswordInternal(docID);
    }

    public static synchronized boolean authenticatePassword(String password, int docID)
    {
        return authenticatePasswordInternal(password, docID);
    }

    /**
     * Returns a render task ID. The bitmap result arrives later through renderingFinished or
     * renderingEntireFinished with that same ID. Booleans are passed as 1 or 0.
     */
    public static synchronized native int drawPage(Bitmap bm,
                                                   int sizeX, int sizeY,
                                                   int patchX, int patchY,
                                                   int patchWidth, int patchHeight,
                                                   int docID, float scale, int isTransparent,
                                                   int renderEntire);

    public static synchronized native void stopRendering(int docID);

    public static native RectF[] searchPage(String text, int docID);

    public static native int getPageLink(int page, float x, float y, int docID);

    public static native LinkInfo[] getPageLinksInternal(int page, int docID);
    
    public static native void removePage(int pageNum);

    public static native boolean hasOutlineInternal(int docID);

    public static native OutlineItem[] getOutlineInternal(int docID);

    public static native boolean needsPasswordInternal(int docID);

    public static native boolean authenticatePasswordInternal(String password, int docID);
    
    /**
     * this method registers the static render callback method to jni
     */
    private native boolean registerStaticRenderCallback(String callbackMethodName);
    
    /**
     * this method registers the static callback method for the entire render result to jni
     */
    private native boolean registerStaticRenderEntireCallback(String callbackMethodName);

    /**
     * listener interface for rendering events
     */
	public interface MuPDFCoreRenderingListener
	{
		/**
		 * called when the PDF was finished rendering an area of a page (patch)
		 */
    	public void onRenderingFinished(int docID, int renderTaskID, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, float scale, boolean isTransparentPDF, ArrayList<Rect> textRectList, ArrayList<Rect> imageRectList);
		
		/**
		 * called when the PDF was finished rendering an entire page. Only the bitmap is given.
		 */
		public void onRenderingEntireFinished(int docID, int renderTaskID, Bitmap bitmap);
	}
}
