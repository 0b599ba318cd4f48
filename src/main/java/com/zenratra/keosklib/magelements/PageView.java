/*
 * Draws one document page from rendered patches. addHq turns a visible area into a drawPage
 * request. The subclass renders and hands the bitmap back through pdfRendered, which stores it and
 * invalidates. onDraw then scales the stored patch onto the view. Only the latest patch is kept,
 * so each result replaces the one before. releaseResources stops the subclass's rendering and
 * drops the patch.
 */
package com.zenratra.keosklib.magelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

/**
 * A view that shows one page of a document. The subclass renders (drawPage); this view asks for
 * a high-quality rendering of the visible part of the page (a patch) and draws the rendered patch
 * where it lies in the page.
 */
public abstract class PageView extends View {

    /** the size of the area the page is shown in; the view takes it unless its parent decides */
    private final Point mParentSize;
    /**
     * Bitmap filtering smooths the patch when it is scaled to the view's size.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** the last rendered patch, its area within the page and the page size it was rendered at */
    private Bitmap mPatchBitmap;
    /**
     * mPatchBitmap, mPatchArea and mPatchViewSize are set together in pdfRendered and cleared
     * together in releaseResources. That is why onDraw tests only the bitmap before reading the
     * other two.
     */
    private Rect mPatchArea;
    private Point mPatchViewSize;

    public PageView(Context context, Point parentSize) {
        super(context);
        mParentSize = parentSize;
    }

    /**
     * Renders the area (patchX, patchY, patchWidth, patchHeight) of the page drawn at the size
     * sizeX x sizeY; the result comes back later, on this view's thread, through pdfRendered (or
     * to the subclass's listener when the entire page is asked for).
     */
    public abstract void drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth,
            int patchHeight, float scale, boolean isTransparentPDF, boolean renderEntire);

    /**
     * @return the links of the page
     */
    protected abstract LinkInfo[] getLinkInfo();

    /**
     * Stops the rendering that is under way.
     */
    protected abstract void stopRequested();

    /**
     * Asks for the high-quality patch: the part patchArea of the page shown at the size of
     * viewArea (both in the same pixels, for example the page's size multiplied by the zoom).
     */
    public void addHq(Rect viewArea, Rect patchArea, float scale, boolean isTransparentPDF) {
        // renderEntire is false, so only the patch is asked for. Example: viewArea 2000x3000 with
        // patchArea (500,600)-(1500,1800) asks for a 1000x1200 patch at (500,600) of a page drawn
        // 2000x3000.
        drawPage(viewArea.width(), viewArea.height(), patchArea.left, patchArea.top,
                patchArea.width(), patchArea.height(), scale, isTransparentPDF, false);
    }

    /**
     * Shows a finished rendering: the bitmap holds the part patchArea of the page rendered at the
     * size patchViewSize. Called on this view's thread. The renderer's text and image areas are
     * not used by the view.
     */
    protected void pdfRendered(Bitmap bitmap, Point patchViewSize, Rect patchArea, float scale,
            ArrayList<Rect> textRectList, ArrayList<Rect> imageRectList) {
        mPatchBitmap = bitmap;
        mPatchViewSize = patchViewSize;
        mPatchArea = patchArea;
        // Invalidating makes onDraw run again with the new patch.
        invalidate();
    }

    /**
     * Stops rendering and lets the rendered patch go.
     */
    public void releaseResources() {
        // The subclass's rendering is stopped before the patch is dropped.
        stopRequested();
        mPatchBitmap = null;
        mPatchArea = null;
        mPatchViewSize = null;
        // With the bitmap gone, the next onDraw draws no patch.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the parent size when the spec is UNSPECIFIED. It takes the spec's size
        // when the spec is EXACTLY, and the smaller of the two when the spec is AT_MOST.
        setMeasuredDimension(resolveSize(mParentSize.x, widthMeasureSpec),
                resolveSize(mParentSize.y, heightMeasureSpec));
    }

    /**
     * Draws the patch scaled from the page size it was rendered at to this view's size: a patch
     * at left 200 of a page rendered 1000 wide lands at left 100 of a view 500 wide.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero page size would divide by zero below, so such a patch is not drawn.
        if (mPatchBitmap != null && mPatchViewSize.x > 0 && mPatchViewSize.y > 0) {
            // Separate x and y factors, so a view with another aspect ratio than the rendered page
            // stretches the patch to fit.
            float scaleX = (float) getWidth() / mPatchViewSize.x;
            float scaleY = (float) getHeight() / mPatchViewSize.y;
            RectF target = new RectF(mPatchArea.left * scaleX, mPatchArea.top * scaleY,
                    mPatchArea.right * scaleX, mPatchArea.bottom * scaleY);
            // A null source rectangle draws the whole bitmap into the target.
            canvas.drawBitmap(mPatchBitmap, null, target, mPaint);
        }
    }
}
