/*
 * Holds a transform matrix, a start time and a duration of 400; reset restores all three.
 */
package com.evmelio.photo.surgery.fragment;

import android.graphics.Matrix;

public class TransformState {
    public Matrix matrix = new Matrix();
    public long startTime = 0;
    public long duration = 400;

    public void reset() {
        matrix.reset();
        startTime = 0;
        duration = 400;
    }
}
