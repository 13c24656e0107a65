/*
 * Draws a two-handle range selector over the thumbnail strip and reports the chosen span in caller
 * units. mStartPos and mEndPos are pixel offsets in the track between the handles, from 0 to the
 * width minus both handle widths. onTouchEvent drags one handle, clamps it, optionally moves the
 * other to keep a fixed span, and reports positions scaled to 0..mMaxRange to the Listener. onDraw
 * shades the thumbnail area outside the range and draws the handle bitmaps beneath it. A Listener
 * must be set before a drag or setFixedRange, as both call it.
 */
package com.meldatra.cut.cut.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.meldatra.cut.R;

import java.util.ArrayList;

public class RangerBar extends View {



    public void setListener(Listener listener) {
        mListener = listener;
    }

    private Listener mListener;

    private Bitmap              mLeftHandle;
    private Bitmap              mRightHandle;
    /**
     * The handle grabbed by the current gesture, compared by reference; null means the touch
     * missed both.
     */
    private Object              mTouchedHandle;
    private float               mLastXPos;
    private int                 mMaxRange;
    /**
     * Span to keep between handles in max-range units; -1 lets the handles move freely.
     */
    private int                 mFixedRange = -1;

    private int                 mThumbnailHeigth    = 0;
    private int                 mHandleWidth        = 0;
    private int                 mHandleHeigth       = 0;
    private int                 mRangerWidth        = 0;
    private int                 mStartPos           = 0;
    /**
     * -1 until the first size change sets it to the full track width, so everything starts
     * selected.
     */
    private int                 mEndPos             = -1;

    private final Paint         mShadow             = new Paint();
    private final Paint         mLine               = new Paint();

    private ArrayList<Bitmap>   mThumbnailList      = new ArrayList<>();


    public RangerBar(Context context) {
        super(context);
        initView(context, null);
    }

    public RangerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }



    public void setMaxRange(final int range) {
        mMaxRange = range;
    }
    public void setFixedRange(int range) {
        mFixedRange = range;
        if (mFixedRange != -1) {
            // The track excludes both handle bitmaps, so positions run 0..maxSize; mRangerWidth is
            // 0 until onMeasure runs.
            int maxSize = mRangerWidth - mLeftHandle.getWidth() - mRightHandle.getWidth();
            // Keeps the start unless the span would pass the track end, then pushes back from the
            // right: maxSize 600, max range 60000 and fixed 15000 give 150 px, so a start of 500
            // becomes end 600, start 450.
            int fixedSize = mFixedRange * maxSize / mMaxRange;
            if (mStartPos + fixedSize > maxSize) {
                mEndPos = maxSize;
                mStartPos = mEndPos - fixedSize;
            } else {
                mEndPos = mStartPos + fixedSize;
            }
            // Multiplying before dividing keeps integer precision: 450 * 60000 / 600 = 45000, and
            // the end gives 60000.
            mListener.onRangerChanged(mStartPos * mMaxRange / maxSize, mEndPos * mMaxRange / maxSize);
            invalidate();
        }
    }

    private void initView(Context context, AttributeSet attrs) {
        // Same dimension as ThumbnailBar, so the shade matches the frame strip height.
        mThumbnailHeigth = getContext().getResources().getDimensionPixelOffset(R.dimen.frames_video_height);
        mLeftHandle = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_left_handle);
        mRightHandle = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_right_handle);
        // The left handle width also serves as the right edge inset in onDraw.
        mHandleWidth = mLeftHandle.getWidth();
        mHandleHeigth = mLeftHandle.getHeight();

        int primaryShadowColor = ContextCompat.getColor(getContext(), R.color.shadow_color);
        mShadow.setAntiAlias(true);
        mShadow.setColor(primaryShadowColor);
        // Alpha out of 255 keeps the shade translucent so frames show through.
        mShadow.setAlpha(177);

        int primaryLineColor = ContextCompat.getColor(getContext(), R.color.line_color);
        mLine.setAntiAlias(true);
        mLine.setColor(primaryLineColor);
        mLine.setAlpha(200);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent spec, with the suggested minimum as a floor, and is kept in
        // mRangerWidth for position math; height stacks the handles below the thumbnails.
        mRangerWidth = resolveSizeAndState(getPaddingLeft() + getPaddingRight()
                                                    + getSuggestedMinimumWidth(), widthMeasureSpec, 1);

        int rangerHeight = resolveSizeAndState(getPaddingBottom() + getPaddingTop()
                                                    + mHandleHeigth + mThumbnailHeigth, heightMeasureSpec, 1);

        setMeasuredDimension(mRangerWidth, rangerHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the first real width sets the end, so a later resize keeps the user's selection.
        if (w != oldw && mEndPos == -1) {
            mEndPos = w - mLeftHandle.getWidth() - mRightHandle.getWidth();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw left shadow
        canvas.drawRect(new Rect(mHandleWidth, 0, mHandleWidth + mStartPos, mThumbnailHeigth), mShadow);

        // draw right shadow
        canvas.drawRect(new Rect(mHandleWidth + mEndPos, 0, mRangerWidth - mHandleWidth, mThumbnailHeigth), mShadow);

        // draw handle bar
        canvas.drawBitmap(mLeftHandle, mStartPos + getPaddingLeft(), getPaddingTop() + mThumbnailHeigth, null);
        // The left handle's right edge is at handle width plus mStartPos and the right handle
        // starts at handle width plus mEndPos, so handles sit just outside the selected span and
        // the shades cover only thumbnails.
        canvas.drawBitmap(mRightHandle, mHandleWidth + mEndPos + getPaddingLeft(), getPaddingTop() + mThumbnailHeigth, null);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                // Hit areas match the drawn handles; when start equals end both overlap and the
                // left handle wins.
                if (event.getX() >= mLeftHandle.getWidth() + mStartPos - mLeftHandle.getWidth()
                        && event.getX() <= mLeftHandle.getWidth() + mStartPos) {
                    mTouchedHandle = mLeftHandle;
                } else if (event.getX() >= mLeftHandle.getWidth() + mEndPos
                        && event.getX() <= mLeftHandle.getWidth() + mEndPos + mRightHandle.getWidth()) {
                    mTouchedHandle = mRightHandle;
                } else {
                    mTouchedHandle = null;
                }
                mLastXPos = event.getX();
                // DOWN is consumed even on a miss so the following MOVE events still arrive.
                return true;
            case MotionEvent.ACTION_UP:
                return mTouchedHandle != null;
            case MotionEvent.ACTION_MOVE:
                // Motion is applied as a delta from the last event, and adding a float to an int
                // field truncates it toward zero each step.
                float delta = event.getX() - mLastXPos;
                if (mTouchedHandle == mLeftHandle) {
                    mStartPos += delta;
                    // The left handle is clamped to 0..mEndPos before any fixed-span adjustment.
                    if (mStartPos < 0) {
                        mStartPos = 0;
                    } else if (mStartPos > mEndPos) {
                        mStartPos = mEndPos;
                    }

                    int maxSize = mRangerWidth - mLeftHandle.getWidth() - mRightHandle.getWidth();
                    // With a fixed span the end follows the start, pushed back from the track end
                    // as in setFixedRange.
                    if (mFixedRange != -1) {
                        int fixedSize = mFixedRange * maxSize / mMaxRange;
                        if (mStartPos + fixedSize > maxSize) {
                            mEndPos = maxSize;
                            mStartPos = mEndPos - fixedSize;
                        } else {
                            mEndPos = mStartPos + fixedSize;
                        }
                    }
                    // Reported on every move of this handle, even when clamping leaves positions
                    // unchanged.
                    mListener.onRangerChanged(mStartPos * mMaxRange / maxSize, mEndPos * mMaxRange / maxSize);
                } else if (mTouchedHandle == mRightHandle) {
                    mEndPos += delta;
                    // The right handle is clamped to mStartPos..maxSize.
                    if (mEndPos > mRangerWidth - mLeftHandle.getWidth() - mRightHandle.getWidth()) {
                        mEndPos = mRangerWidth - mLeftHandle.getWidth() - mRightHandle.getWidth();
                    } else if (mEndPos < mStartPos) {
                        mEndPos = mStartPos;
                    }

                    int maxSize = mRangerWidth - mLeftHandle.getWidth() - mRightHandle.getWidth();
                    if (mFixedRange != -1) {
                        int fixedSize = mFixedRange * maxSize / mMaxRange;
                        // The start follows the end, and near 0 the pair is pinned left: span 150
                        // and end 100 give start 0, end 150.
                        if (mEndPos - fixedSize < 0) {
                            mStartPos = 0;
                            mEndPos = mStartPos + fixedSize;
                        } else {
                            mStartPos = mEndPos - fixedSize;
                        }
                    }
                    mListener.onRangerChanged(mStartPos * mMaxRange / maxSize, mEndPos * mMaxRange / maxSize);
                }
                // Updating the last position every move keeps deltas incremental; a move with no
                // handle grabbed still redraws.
                mLastXPos = event.getX();
                invalidate();
                return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * MySeekBar uses these widths to align its children with the track.
     */
    public int getLeftHandleWidth() {
        return mLeftHandle.getWidth();
    }

    public int getRightHandleWidth() {
        return mRightHandle.getWidth();
    }


    public interface Listener {
        void onRangerChanged(int startPos, int endPos);
    }
}
