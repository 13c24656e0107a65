/*
 * Combines a video trimming control from three children of the inflated layout: a ThumbnailBar of
 * frames, a RangerBar with draggable start and end handles, and a plain SeekBar for the position.
 * initView insets the SeekBar and ThumbnailBar by the handle bitmap widths so their content lines
 * up with the track between the handles. The public setters forward to the child that owns each
 * concern.
 */
package com.meldatra.cut.cut.ui.widget.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.meldatra.cut.R;

public class MySeekBar extends FrameLayout {

    private SeekBar mSeekBar;
    private ThumbnailBar mThumbnailBar;
    private RangerBar mRangerBar;

    private Uri mUri;
    private int mMaxRange;


    public MySeekBar(Context context) {
        super(context);
        initView(context, null);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_my_seek_bar, this);

        mSeekBar = findViewById(R.id.seek_bar);
        mThumbnailBar = findViewById(R.id.thumbnail_bar);
        mRangerBar = findViewById(R.id.ranger_bar);

        // The cast requires the children to sit in a RelativeLayout inside the inflated layout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
        // Margins of handle width minus half the thumb, plus padding and thumb offset of half the
        // thumb, put the thumb centre at the track ends: 40-px handles and a 20-px thumb give
        // 30-px margins and 10-px padding, so progress 0 sits 40 px in, at the inner edge of the
        // left handle.
        layoutParams.setMargins(mRangerBar.getLeftHandleWidth() - mSeekBar.getThumb().getMinimumWidth() / 2,
                                0,
                                mRangerBar.getRightHandleWidth() - mSeekBar.getThumb().getMinimumWidth() / 2,
                                0);
        mSeekBar.setLayoutParams(layoutParams);
        mSeekBar.setPadding(mSeekBar.getThumb().getMinimumWidth() / 2,0, mSeekBar.getThumb().getMinimumWidth() / 2, 0);
        mSeekBar.setThumbOffset(mSeekBar.getThumb().getMinimumWidth() / 2);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mThumbnailBar.getLayoutParams();
        // Thumbnails start after the left handle and end before the right one, the same span
        // RangerBar maps to positions.
        layoutParams1.setMargins(mRangerBar.getLeftHandleWidth(),
                                 0, 
                                 mRangerBar.getRightHandleWidth(),
                                 0);
        mThumbnailBar.setLayoutParams(layoutParams1);

        // No MySeekBar attribute is read; the array is obtained and recycled at once.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MySeekBar);
            a.recycle();
        }
    }


    /**
     * ThumbnailBar starts loading as soon as it also has a width.
     */
    public void setUri(Uri videoUri) {
        mUri = videoUri;
        mThumbnailBar.setUri(videoUri);
    }

    /**
     * Needed before setFixedRange or a fixed-range drag, since RangerBar divides by this value
     * there.
     */
    public void setMaxRange(final int range) {
        mMaxRange = range;
        mRangerBar.setMaxRange(range);
    }

    /**
     * -1 turns the fixed span off; other values lock the handle distance in the same units as the
     * max range.
     */
    public void setFixedRange(int range) {
        mRangerBar.setFixedRange(range);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    public void setListener(RangerBar.Listener listener) {
        mRangerBar.setListener(listener);
    }

    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }
}
