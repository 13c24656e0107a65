package com.evtelin.engine.model;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * One image layer over a video: the file, its size in display pixels and the matrix that places it
 * on the display.
 */
public class LayerInfo {

    public Matrix matrix;
    public int type;
    public String filePath;
    public int width;
    public int height;

    /**
     * The matrix's scale, the length of its transformed unit x vector.
     */
    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /**
     * The matrix's rotation in degrees, clockwise on the display.
     */
    public float getMatrixAngle() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /**
     * The layer's centre mapped through its matrix, in display pixels.
     */
    public PointF getCenterPoint() {
        float[] point = {width / 2f, height / 2f};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }
}
