/*
 * Draws video thumbnails side by side, filled by a LoadThumbnailThread that starts once both a URI
 * and a width are known. mLoadThumbnailThread marks the current loader: callbacks from any other
 * thread see userCanceled() as true and are ignored, so replacing or clearing the field cancels
 * older loaders without interrupting them. The callbacks run on the loader thread and synchronize
 * on this view, as loadThumbnail does. onTaskDone clears the field and invalidates so the
 * collected list is drawn.
 */
package com.meldatra.cut.cut.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.meldatra.cut.R;

import java.util.ArrayList;

public class ThumbnailBar extends View implements LoadThumbnailThread.CallBack {

    private int                 mThumbnailHeigth    = 0;
    private int                 mLayoutWidth        = 0;

    private Uri                 mUri                = null;
    private ArrayList<Bitmap>   mThumbnailList      = new ArrayList<>();
    /**
     * Volatile so userCanceled on loader threads sees a replacement made on the UI thread.
     */
    private volatile LoadThumbnailThread mLoadThumbnailThread= null;


    public ThumbnailBar(Context context) {
        super(context);
        initView(context, null);
    }

    public ThumbnailBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        mThumbnailHeigth = getContext().getResources().getDimensionPixelOffset(R.dimen.frames_video_height);
    }

    public void setUri(Uri videoUri) {
        mUri = videoUri;
        loadThumbnail();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int thumbnailBarWidth = resolveSizeAndState(getPaddingLeft() + getPaddingRight()
                + getSuggestedMinimumWidth(), widthMeasureSpec, 1);

        int thumbnailBarHeight = resolveSizeAndState(getPaddingBottom() + getPaddingTop()
                + mThumbnailHeigth, heightMeasureSpec, 1);

        setMeasuredDimension(thumbnailBarWidth, thumbnailBarHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A new width starts a new loader, since the thumbnail count and size depend on it.
        if (w != oldw) {
            mLayoutWidth = w;
            loadThumbnail();
        }
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // a loader stopped by a detach starts again
        loadThumbnail();
    }

    @Override
    protected void onDetachedFromWindow() {
        // the running loader is no longer the current one and stops
        mLoadThumbnailThread = null;
        super.onDetachedFromWindow();
    }

    private synchronized void loadThumbnail() {
        // Whichever of width and URI arrives second starts loading; the new loader replaces the
        // field, which turns any running one into a canceled one.
        if (mLayoutWidth != 0 && mUri != null) {
            mLoadThumbnailThread = new LoadThumbnailThread(getContext(),
                                        this, mUri, mThumbnailHeigth, mLayoutWidth);
            mLoadThumbnailThread.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int currentX = 0;
        for (int i = 0; i < mThumbnailList.size(); ++i) {
            Bitmap bitmap = mThumbnailList.get(i);
            if (bitmap != null) {
                // Null entries are skipped without moving x; each bitmap is placed after the
                // previous one's actual width.
                canvas.drawBitmap(bitmap, currentX, 0, null);
                currentX += bitmap.getWidth();
            }
        }
    }


    @Override
    public synchronized void onTaskStarted() {
        // Only the current loader clears the list, so a replaced loader cannot wipe newer results.
        if (!userCanceled()) {
            mThumbnailList.clear();
        }
    }

    @Override
    public synchronized void onEntryAdded(Bitmap bm) {
        if (!userCanceled()) {
            mThumbnailList.add(bm);
        }
    }

    @Override
    public synchronized void onTaskDone(int returnCode) {
        if (!userCanceled()) {
            // Only the current loader's completion redraws, whatever the return code, so frames
            // gathered before an error are still shown.
            mLoadThumbnailThread = null;
            invalidate();
        }
    }

    @Override
    public boolean userCanceled() {
        // a loader that a newer one replaced, or that a detach stopped, is canceled
        return Thread.currentThread() != mLoadThumbnailThread;
    }
}
