/*
 * Previews rotation and horizontal flip by drawing the image through a RotationMatrix rather than
 * the shared view matrix. applyOperation only changes the stored angle or flip flag. The drawn
 * matrix is rebuilt from them in onTouchUp, so that must run after an operation for the change to
 * show. getDegree and isFlipped expose the state while the bitmap itself is left unchanged.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class RotateFlipSurface extends ImageTool
{
  public static final int MODE_ROTATE_CW = 1;
  public static final int MODE_ROTATE_CCW = 2;
  public static final int MODE_FLIP_HORIZONTAL = 3;
  RotationMatrix transform = null;

  public RotateFlipSurface(View view, Matrix matrix, Bitmap bitmap)
  {
    super(view, matrix, bitmap);
    // Sized to the bitmap, so rotation and flip pivot on its centre.
    this.transform = new RotationMatrix(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
  }

  @Override
  public void draw(Canvas canvas)
  {
    if ((this.sourceBitmap == null) || (this.sourceBitmap.isRecycled()))
      return;
    int saveCount = canvas.save();
    canvas.concat(this.transform.getMatrix());
    canvas.drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
    canvas.restoreToCount(saveCount);
  }

  @Override
  public boolean setOpacity(int opacity)
  {
    return false;
  }

  @Override
  public void recycle()
  {
  }

  @Override
  public void commit()
  {
  }

  @Override
  public void reset()
  {
  }

  @Override
  public void onTouchUp()
  {
    // Skipped before layout, when a zero view size would give a zero scale.
    if ((this.transform == null) || (this.view.getWidth() == 0) || (this.view.getHeight() == 0))
      return;
    this.transform.fitToView(this.view.getWidth(), this.view.getHeight());
  }

  public void applyOperation(int operation)
  {
    if (this.transform == null)
      return;
    switch (operation)
    {
    case MODE_ROTATE_CW:
      this.transform.rotateClockwise();
      break;
    case MODE_ROTATE_CCW:
      this.transform.rotateCounterClockwise();
      break;
    case MODE_FLIP_HORIZONTAL:
      this.transform.flip();
      break;
    default:
      break;
    }
  }

  public double getDegree()
  {
    return this.transform.degree;
  }

  public boolean isFlipped()
  {
    return this.transform.flipped;
  }
}
