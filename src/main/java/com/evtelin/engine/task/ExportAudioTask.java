/*
 * Resolves a video URI to a file path and builds a timestamped output path under the public Music
 * folder. It passes both paths to a native method, and a Listener receives start, progress and
 * completion through the forwarding methods. setVideo must be called before runTask, because
 * runTask reads mInputPath.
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
 * Passes a video to the native engine and writes the result into Music/evtelin.
 */
public class ExportAudioTask {

    private Context mContext;
    private String mInputPath;
    private String mOutputPath;
    private Listener mListener;

    public ExportAudioTask(Context context) {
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
     * mOutputPath is null if runTask has not yet built it.
     */
    public void onTaskComplete(int errno) {

        if (mListener != null) {
            mListener.onTaskComplete(errno, mOutputPath);
        }
    }

    public void setVideo(Uri uri) {
        mInputPath = RealPathUtil.getRealPath(mContext, uri);
    }

    public void runTask() {

        // Returns without notifying the listener when storage is not emulated or the folder cannot
        // be made.
        if (!Environment.isExternalStorageEmulated()) {
            return;
        }

        File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "evtelin");

        if (!saveDir.exists()) {
            if (!saveDir.mkdirs()) {
                return;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());

        // The output extension is copied from the input's file name, and ".mp4" is used only when
        // the file name has no dot.
        int position = mInputPath.lastIndexOf('.');
        // The input's extension is kept even though the folder is Music, so clip.mov yields the
        // timestamp followed by .mov.
        if (position == -1 || position < mInputPath.lastIndexOf('/')) {
            mOutputPath = saveDir.getAbsolutePath() + File.separator +
                    timeStamp + ".mp4";
        }
        else {
            mOutputPath = saveDir.getAbsolutePath() + File.separator +
                    timeStamp + mInputPath.substring(position);
        }
        nativeRunTask(mInputPath, mOutputPath);
    }

    public void canceleTask() {
        nativeCancelTask();
    }
    
    public native int nativeRunTask(String input, String output);
    public native int nativeCancelTask();

    static {
        // Loaded at class initialisation, ahead of any native call.
        System.loadLibrary("native-lib");
    }

    public interface Listener {
        void onTaskStart();
        void onTaskUpdate(int percentage);
        void onTaskComplete(int errno, String filepath);
    }
}
