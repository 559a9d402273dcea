/*
 * Holds an animation's target matrix, start time and duration; reset restores the identity matrix,
 * a zero start and the 400 duration.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Matrix;

public class TransitionState
{
  public long startTime = 0L;
  public long duration = 400L;
  public Matrix matrix = new Matrix();

  public void reset()
  {
    this.matrix.reset();
    this.startTime = 0L;
    this.duration = 400L;
  }
}
