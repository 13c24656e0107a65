/*
 * Extracts evenly spaced video frames on a background thread and hands each one, scaled to a fixed
 * height, to a CallBack. run() calls onTaskStarted, then onEntryAdded per frame, then onTaskDone
 * with one of the RETURN_CODE values. Between frames it polls userCanceled(), so cancellation is
 * decided by the owner rather than by a flag in this thread.
 */
package com.meldatra.cut.cut.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Process;

import java.io.IOException;

public class LoadThumbnailThread extends Thread {
    private CallBack mLoadEntryCallBack = null;
    /**
     * Codes for onTaskDone: success when the loop finished, user-canceled when userCanceled()
     * returned true before a frame, error when a RuntimeException aborted the work.
     */
    public static final int RETURN_CODE_SUCCESS         = 0;
    public static final int RETURN_CODE_USER_CANCELED   = 1;
    public static final int RETURN_CODE_ERROR           = 2;
    private final Context   mContext;
    private final Uri       mUri;
    private final int       mThumbnailHeigth;
    private final int       mLayoutWidth;

    private static final String TAG = LoadThumbnailThread.class.getSimpleName();

    public LoadThumbnailThread(final Context context, final CallBack callBack,
                               final Uri uri, final int thumbnailHeigth, final int layoutWidth) {
        mContext            = context;
        mLoadEntryCallBack  = callBack;
        mUri                = uri;
        mThumbnailHeigth    = thumbnailHeigth;
        mLayoutWidth        = layoutWidth;
    }


    @Override
    public void run() {
        super.run();
        // Starts as ERROR so any exception leaves this value; only the normal end of the loop
        // changes it.
        int            returnCode = RETURN_CODE_ERROR;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        mLoadEntryCallBack.onTaskStarted();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // get video duration in microseconds
            mmr.setDataSource(mContext, mUri);
            // Duration metadata is in milliseconds, and multiplying by 1000L gives the
            // microseconds getFrameAtTime takes; a null value makes parseInt throw
            // NumberFormatException, which the RuntimeException catch handles.
            long duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;

            // calculate video thumbnail width params
            int videoWidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Keeps the source aspect ratio at the target height: a 1920x1080 video at height 90
            // gives 1920 / 12.0 = 160.
            int thumbnailWidth = (int) (videoWidth / ((float) videoHeight / mThumbnailHeigth));

            // get bitmap
            int thumbnailCount = (int) Math.ceil(mLayoutWidth / (float) thumbnailWidth);
            // The count rounds up so thumbnails cover the whole layout width: width 1000 with
            // 160-wide thumbnails gives ceil(6.25) = 7, and a 70,000,000 µs video then gives an
            // interval of 10,000,000 µs.
            long interval = duration / thumbnailCount;
            for (int i = 0; i < thumbnailCount; i++) {
                // Checked before each frame, so frames already delivered stay delivered and no
                // further extraction happens.
                if (mLoadEntryCallBack.userCanceled()) {
                    returnCode = RETURN_CODE_USER_CANCELED;
                    break;
                }
                // OPTION_CLOSEST_SYNC takes the nearest sync frame, which may not be exactly at
                // the requested time.
                Bitmap bitmap = mmr.getFrameAtTime(interval * i, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    // If scaling throws, for example on a null frame, the unscaled value is still
                    // passed on.
                    bitmap = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, mThumbnailHeigth, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mLoadEntryCallBack.onEntryAdded(bitmap);
            }

            // A canceled run keeps its code; otherwise reaching here means every frame was sent.
            if (returnCode != RETURN_CODE_USER_CANCELED) {
                returnCode = RETURN_CODE_SUCCESS;
            }
        } catch (RuntimeException e) {
            // an unreadable source or missing metadata ends the task with RETURN_CODE_ERROR
            e.printStackTrace();
        } finally {
            try {
                // Runs on every path out of the try; an IOException from release is only logged.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Called after release and outside the try, so the callback also gets the ERROR code.
        mLoadEntryCallBack.onTaskDone(returnCode);
    }


    //==============================================================================================
    //
    //
    //      CALLBACK
    //
    //
    //==============================================================================================
    public interface CallBack {

        void onTaskStarted();
        void onEntryAdded(Bitmap bm);
        void onTaskDone(int returnCode);
        boolean userCanceled();
    }
}
