/*
 * Renders a PDF page in patches through the static MuPDFCore and shows the results. drawPage
 * cancels the document's running work, hands a new bitmap to the native renderer and keeps the
 * returned task ID. The native thread then calls every registered listener. Each view keeps only
 * results for its own docID, posts them to its Handler, and shows them only if they carry the last
 * stored task ID.
 */
package com.zenratra.keosklib.magelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;

/** 
 * A page view whose content is rendered by {@link MuPDFCore}.
 */
public class MuPDFPageView extends PageView implements MuPDFCore.MuPDFCoreRenderingListener
{
	private static final String LOG_TAG = MuPDFPageView.class.getSimpleName();
	
    private final int mPDFPageNumber; //only one page in a PDF file is necessary in MuPDF
    private int mDocID;
    private Handler mHandler;
    /**
     * Written by drawPage and read in runnables on the handler's thread, so it is volatile; a
     * result with a different task ID is dropped.
     */
    private volatile int mCurrentRenderTaskID; //currently displayed renderTaskID
    
    private MuPDFPageViewRenderProgressListener mRenderListener;   
    
    /**
	 * listener interface for Render events
	 */
	public interface MuPDFPageViewRenderProgressListener
	{
		/**
		 * called when a rendering of the page has finished
		 */
		public void onPDFRendered(Rect viewArea, Rect patchArea, float scale, boolean isTransparentPDF);
		
		public void onPDFRenderedEntire(Bitmap entireRendering);
	}

    public MuPDFPageView(Context c, Point parentSize, int docID)
    {
        super(c, parentSize);
        mPDFPageNumber = 0;
        mDocID = docID;
        
        MuPDFCore.addListener(this);
        // The no-argument Handler binds to the Looper of the constructing thread, so render
        // results are delivered on that thread.
        mHandler = new Handler();
    }

	public MuPDFPageViewRenderProgressListener getRenderListener()
	{
		return mRenderListener;
	}

	public void setRenderListener(MuPDFPageViewRenderProgressListener renderListener)
	{
		mRenderListener = renderListener;
	}

	public int getDocID()
	{
		return mDocID;
	}

	public void setDocID(int mDocID)
	{
		this.mDocID = mDocID;
	}

	@Override
    public void releaseResources()
    {
        super.releaseResources();
        
        // Without the removal the static listener set in MuPDFCore would keep this view and go on
        // calling it after release.
        MuPDFCore.stopRendering(mDocID);
        MuPDFCore.removeListener(this);
    }

    @Override
    public synchronized void drawPage(int sizeX, int sizeY,
            int patchX, int patchY, int patchWidth, int patchHeight, 
            float scale, boolean isTransparentPDF, boolean renderEntire)
    {
        // Bitmap.createBitmap rejects a width or height of zero or less, so empty patches become
        // at least 1 pixel; for example, patchWidth -5 becomes 1.
        if (patchWidth <= 0) {patchWidth = 1;}
        if (patchHeight <= 0) {patchHeight = 1;}
        
        //cancel all currently running tasks
		MuPDFCore.stopRendering(mDocID);
        Bitmap patchBitmap = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_8888);
        // The returned ID marks this request as the newest, so results of earlier tasks for this
        // docID are ignored.
        mCurrentRenderTaskID = MuPDFCore.drawPage(patchBitmap, sizeX, sizeY,
                patchX, patchY, patchWidth, patchHeight, mDocID, scale, isTransparentPDF ? 1 : 0, renderEntire ? 1 : 0);
        Log.i(LOG_TAG, "rendering started: " + mDocID + " - taskID: " + mCurrentRenderTaskID);
    }

	@Override
	/**
	 * returns the links for the page. These are the red links within the PDF
	 */
	protected LinkInfo [] getLinkInfo()
	{
        return MuPDFCore.getPageLinks(mPDFPageNumber, mDocID);
	}

	@Override
	protected void stopRequested()
	{
        MuPDFCore.stopRenderer(mDocID);
	}
    
    public boolean isPageThere()
    {
    	return MuPDFCore.isPageThere(mDocID);
    }

	@Override
	public void addHq(Rect viewArea, Rect patchArea, float scale, boolean isTransparentPDF)
	{
		if(isPageThere())
		{
			super.addHq(viewArea, patchArea, scale, isTransparentPDF);
		}
	}

	@Override
	public void onRenderingFinished(int docID, final int renderTaskID, final Bitmap bitmap, final int pageW,
			final int pageH, final int patchX, final int patchY, final int patchW, final int patchH, final float scale,
			final boolean isTransparentPDF, final ArrayList<Rect> textRectList, final ArrayList<Rect> imageRectList)
	{
		// Runs on the native rendering thread for every registered view, so results for other
		// documents are filtered out before posting.
		if(mDocID == docID)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(mCurrentRenderTaskID == renderTaskID)
					{
						//display only if the current render task is the one that was fired last
						Log.i(LOG_TAG, "rendering finished: " + mDocID + " - currentTaskID: " + mCurrentRenderTaskID + " - taskID: " + renderTaskID);
				        Point patchViewSize = new Point(pageW, pageH);
				        // Patch values become a rect: patchX 100, patchY 50, patchW 300, patchH
				        // 200 give Rect(100, 50, 400, 250); the listener also gets the page area
				        // (0, 0, pageW, pageH).
				        Rect patchArea = new Rect(patchX, patchY, patchX+patchW, patchY+patchH);
						MuPDFPageView.super.pdfRendered(bitmap, patchViewSize, patchArea, scale, textRectList, imageRectList);
						
						if(mRenderListener != null)
						{
							mRenderListener.onPDFRendered
								(
									new Rect(0,0,patchViewSize.x, patchViewSize.y), 
									patchArea, 
									scale, 
									isTransparentPDF
								);
						}
					}
				}
			});
		}
	}

	@Override
	public void onRenderingEntireFinished(int docID, final int renderTaskID, final Bitmap bitmap)
	{
		if(mDocID == docID)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(mCurrentRenderTaskID == renderTaskID)
					{
						//display only if the current render task is the one that was fired last
						Log.i(LOG_TAG, "rendering entire finished: " + mDocID + " - currentTaskID: " + mCurrentRenderTaskID + " - taskID: " + renderTaskID);
				        
						// The whole-page bitmap goes only to the render listener, not to the
						// superclass, so it is not used when no listener is set.
						if(mRenderListener != null)
						{
							mRenderListener.onPDFRenderedEntire(bitmap);
						}
					}
				}
			});
		}
	}
    
}
