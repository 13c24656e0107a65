/*
 * Builds a filter-graph description that overlays image layers on a video, then passes it to a
 * native method with the input path, the layer file paths and a generated output path. setVideo
 * records the source rotation and the display and video sizes, addImage appends layers, and
 * runTask turns that stored state into the graph string. A layer's list position is also its index
 * in the path array, so the label layer_i refers to the i-th path. The three forwarding methods
 * relay start, progress and completion to a registered Listener.
 */
package com.evtelin.engine.task;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.evtelin.engine.model.LayerInfo;
import com.evtelin.engine.utils.RealPathUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AddWatermarkTask {

    private static final String TAG = AddWatermarkTask.class.getSimpleName();

    private Context mContext;
    private String mGraphDesc;
    private int mDegrees;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private String mInputPath;
    private String mOutputPath;
    private Listener mListener;
    /**
     * Layers are drawn in insertion order, each overlaid on the output of the one before it.
     */
    ArrayList<LayerInfo> mLayerList = new ArrayList<>();

    public AddWatermarkTask(Context context) {
        mDegrees = 0;
        mContext = context;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Must run before runTask, which reads mInputPath. displayWidth and displayHeight divide layer
     * geometry when it is mapped into video pixels, so they must be non-zero.
     */
    public void setVideo(Uri uri, int displayWidth, int displayHeight, int videoWidth, int videoHeight) {

        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(mContext, uri);
        try {
            // A missing or non-numeric rotation throws here and is ignored, which leaves the
            // previous value: 0 on a new task.
            mDegrees = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch(Exception e){}
        try {
            metadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mInputPath = RealPathUtil.getRealPath(mContext, uri);
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    public void addImage(Uri uri, Matrix matrix, int width, int height)  {

        LayerInfo layer = new LayerInfo();
        layer.matrix = matrix;
        layer.type = 1;
        layer.filePath = RealPathUtil.getRealPath(mContext, uri);
        layer.width = width;
        layer.height = height;
        mLayerList.add(layer);
    }

    /**
     * No method in this class calls these three forwarders, and each does nothing when no listener
     * is set.
     */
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
     * mOutputPath stays null until runTask has built it.
     */
    public void onTaskComplete(int errno) {
        if (mListener != null) {
            mListener.onTaskComplete(errno, mOutputPath);
        }
    }

    public void runTask() {

        // Returns without any listener callback when storage is not emulated or the folder cannot
        // be created.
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

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());

        // The output keeps the input's extension, and ".mp4" is used only when the file name has
        // no dot.
        int position = mInputPath.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, so /data/a.b/clip gets .mp4, while
        // /data/clip.mov keeps .mov.
        if (position == -1 || position < mInputPath.lastIndexOf('/')) {
            mOutputPath = saveDir.getAbsolutePath() + File.separator +
                    timeStamp + ".mp4";
        }
        else {
            mOutputPath = saveDir.getAbsolutePath() + File.separator +
                    timeStamp + mInputPath.substring(position);
        }

        ArrayList<String> layerList = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        String lastOut = "in";
        // A non-zero source rotation is applied first, so every overlay lands on the upright
        // frame. lastOut names the stream that the next overlay draws onto.
        if (mDegrees != 0){
            /*oh: output height
            ow: output width
            c: background color*/
            builder.append(String.format(
                    "[in]rotate=%d*PI/180:oh=roth(%d*PI/180):ow=rotw(%d*PI/180):c=none[transpose_out_in];",
                    mDegrees, mDegrees, mDegrees
            ));
            lastOut = "transpose_out_in";
        }

        for (int i=0; i< mLayerList.size(); i++) {

            LayerInfo layer = mLayerList.get(i);
            String input = layer.filePath;
            String overlayIn = "layer_" + i;
            String overlayOut = "temp_out_" + i;
            // The final overlay must write to the graph's out label. With one layer, that overlay
            // is its only one.
            if (i == mLayerList.size()- 1) {
                overlayOut = "out";
            }

            String scaleOut = "scale_out_" + i;
            float scale = layer.getScale();
            // Both dimensions use the width ratio, which keeps the layer's aspect. For width 200,
            // scale 1.5, video 1920 and display 960, the result is 200*1.5*1920/960 = 600.
            // Math.abs keeps the size positive for a negative scale, and the cast truncates.
            builder.append(String.format("[%s]scale=%d:%d[%s]",
                    overlayIn,
                    (int)Math.abs(layer.width * scale * mVideoWidth / mDisplayWidth),
                    (int)Math.abs(layer.height * scale * mVideoWidth / mDisplayWidth),
                    scaleOut
                    ));

            // rotw and roth size the output to the rotated bounding box, and c=none fills it
            // transparently, so the corners are not clipped.
            int degree = (int) layer.getMatrixAngle();
            String rotateOut = "rotate_out_" + i;
            builder.append(",");
            builder.append(String.format(
                    "[%s]rotate=%d*PI/180:oh=roth(%d*PI/180):ow=rotw(%d*PI/180):c=none[%s]",
                    scaleOut, degree, degree, degree, rotateOut));

            PointF center = layer.getCenterPoint();
            builder.append(",");
            // The cast binds to center.x before the integer multiply and divide, so 480.7 with
            // 1920/960 gives 480*1920/960 = 960. The overlay then subtracts half the layer's w and
            // h, which makes this point the layer's centre.
            int x = (int)center.x * mVideoWidth / mDisplayWidth;
            int y = (int)center.y * mVideoHeight / mDisplayHeight;
            builder.append(String.format(
                    "[%s][%s]overlay=x=(%d-w/2):y=(%d-h/2)[%s]",
                    lastOut, rotateOut, x, y, overlayOut));

            // The steps within one layer are joined by commas and separate layers by semicolons,
            // and no separator follows the last layer.
            if (i < mLayerList.size()-1) {
                builder.append(";");
            }

            lastOut = overlayOut;

            layerList.add(input);
        }

        mGraphDesc = builder.toString();
        Log.e(TAG, "GraphDesc: " + mGraphDesc);
        // With no layers, the graph holds only the rotation step ending in a semicolon, or is
        // empty. The native return value is not read here.
        nativeRunTask(mInputPath, layerList.toArray(new String[layerList.size()]), mGraphDesc, mOutputPath);
    }

    public void canceleTask() {
        nativeCancelTask();
    }

    public native int nativeRunTask(String input, String[] layers,
                                    String graphDesc, String output);
    public native int nativeCancelTask();

    static {
        // Runs once, when the class is initialised, so the library is loaded before any native
        // method can run.
        System.loadLibrary("native-lib");
    }

    public interface Listener {
        void onTaskStart();
        void onTaskUpdate(int percentage);
        void onTaskComplete(int errno, String filePath);
    }
}
