/*
 * Resolves a video URI and a cover image URI to file paths and builds a timestamped output path.
 * It then passes all three paths to a native method, and progress reaches a Listener through three
 * forwarding methods. Both setVideo and setCover must run before runTask.
 */
package com.evtelin.engine.task;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.evtelin.engine.utils.RealPathUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Passes a video and a cover image to the native engine, which writes a new file into
 * Movies/evtelin.
 */
public class ChangeCoverTask {

    private String mCoverPath;
    private String mInputPath;
    private String mOutputPath;

    private Context mContext;
    private Listener mListener;

    public ChangeCoverTask(Context context) {
        mContext = context;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void onTaskStart() {
        if (mListener != null) {
            mListener.onTaskStart();
        }
    }

    public void onTaskUpdate(int percentage) {
        if (mListener != null) {
            mListener.onTaskUpdate(percentage);
        }
    }

    /**
     * Reports mOutputPath, which is null if runTask returned before building it.
     */
    public void onTaskComplete(int errno) {

        if (mListener != null) {
            mListener.onTaskComplete(errno, mOutputPath);
        }
    }

    public void setVideo(Uri uri) {
        mInputPath = RealPathUtil.getRealPath(mContext, uri);
    }

    public void setCover(Uri uri) {
        mCoverPath = RealPathUtil.getRealPath(mContext, uri);
    }

    public void runTask() {

        // Returns silently, with no listener callback, when storage is not emulated or the folder
        // cannot be made.
        if (!Environment.isExternalStorageEmulated()) {
            return;
        }

        File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "evtelin");

        if (!saveDir.exists()) {
            if (!saveDir.mkdirs()) {
                return;
            }
        }

        // The name has one-second resolution, so two runs started within the same second produce
        // the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());

        // Keeps the input's extension, and falls back to ".mp4" only when the file name has no dot.
        int position = mInputPath.lastIndexOf('.');
        // The slash check treats a dot in a directory name as no extension, so that case also ends
        // in .mp4.
        if (position == -1 || position < mInputPath.lastIndexOf('/')) {
            mOutputPath = saveDir.getAbsolutePath() + File.separator +
                    timeStamp + ".mp4";
        }
        else {
            mOutputPath = saveDir.getAbsolutePath() + File.separator +
                    timeStamp + mInputPath.substring(position);
        }
        nativeRunTask(mInputPath, mCoverPath, mOutputPath);
    }

    public void canceleTask() {
        nativeCancelTask();
    }
    
    public native int nativeRunTask(String input, String cover, String output);
    public native int nativeCancelTask();

    static {
        // Loaded when the class is initialised, before either native method can be called.
        System.loadLibrary("native-lib");
    }

    public interface Listener {
        void onTaskStart();
        void onTaskUpdate(int percentage);
        void onTaskComplete(int errno, String filepath);
    }
}
