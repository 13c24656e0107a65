/*
 * Cuts a segment from a video through native code and reports progress and results to an optional
 * listener. The caller builds the task with start and end values, calls setVideo to resolve the
 * source Uri to a file path, then calls runTask. runTask picks the output path: a timestamp file
 * name inside a folder "evtelin" under the public Movies directory, keeping the input's extension.
 * The onTask methods pass events on to the listener, and completion also passes the output path.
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
 * @Description 执行视频裁剪任务
 */
public class VideoCutTask {
    // 应用上下文
    private Context mContext;
    // 任务监听器
    private Listener mListener;
    // 开始时间
    private int mStart;
    // 结束时间
    private int mEnd;
    // 输入路径
    private String mInputPath;
    // 输出路径
    private String mOutputPath;

    public VideoCutTask(Context context, int start, int end) {
        mContext = context;
        mStart = start;
        mEnd = end;
    }

    /**
     * @Description 设置任务监听器
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @Description 任务开始
     */
    public void onTaskStart() {
        // Reading the field once into a local means a setListener(null) from another thread cannot
        // null it between the check and the call.
        Listener listener = mListener;
        if (listener != null) {
            listener.onTaskStart();
        }
    }

    /**
     * @Description 任务更新
     */
    public void onTaskUpdate(int progress) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onTaskUpdate(progress);
        }
    }

    /**
     * @Description 任务结束
     */
    public void onTaskComplete(int code) {
        Listener listener = mListener;
        if (listener != null) {
            // The output path is null if runTask was never called or returned before choosing a
            // path.
            listener.onTaskComplete(code, mOutputPath);
        }
    }

    /**
     * @param uri
     * @Description 设置待裁剪视频
     */
    public void setVideo(Uri uri) {
        // Call this before runTask, because runTask calls lastIndexOf on this path.
        mInputPath = RealPathUtil.getRealPath(mContext, uri);
    }

    /**
     * @Description 执行任务
     */
    public void runTask() {

        // 检测手机的外置存储器是否被模拟出来
        if (!Environment.isExternalStorageEmulated()) {
            // Returns without notifying the listener and leaves mOutputPath unchanged.
            return;
        }

        // 构建保存文件夹路径
        // 该文件夹默认存放在外置存储器的"Movies"目录下
        String dirName = "evtelin";
        String inParentPath = Environment.DIRECTORY_MOVIES;
        // The result is the "evtelin" folder under the public Movies directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(inParentPath), dirName);

        // 创建保存文件夹(如果不存在)
        if (!file.exists() && !file.mkdirs()) {
            return;
        }

        // 构建输出文件名前缀(yyyyMMddHHmmss格式)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String prefName = sdf.format(new Date());

        // 生成输出文件路径(扩展名只取文件名部分中的最后一个'.')
        int index = mInputPath.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name. For example, "/sdcard/a.b/clip"
        // gets ".mp4", while "/sdcard/clip.mov" keeps ".mov".
        if (index == -1 || index < mInputPath.lastIndexOf('/')) {
            mOutputPath = file.getAbsolutePath() + File.separator + prefName + ".mp4";
        } else {
            String suffName = mInputPath.substring(index);
            mOutputPath = file.getAbsolutePath() + File.separator + prefName + suffName;
        }

        nativeRunTask(mInputPath, mStart, mEnd, mOutputPath);
    }

    /**
     * @Description 取消任务
     */
    public void canceleTask() {
        nativeCancelTask();
    }

    /**
     * @Description JNI
     */
    static {
        // Runs once when the class is initialized, so the native methods are bound before their
        // first call.
        System.loadLibrary("native-lib");
    }
    public native int nativeRunTask(String inputPath, int start, int end, String outputPath);
    public native int nativeCancelTask();


    public interface Listener {
        // 任务开始
        void onTaskStart();
        // 任务更新。目的是传递进度
        void onTaskUpdate(int progress);
        // 任务结束
        void onTaskComplete(int code, String outputPath);
    }
}
