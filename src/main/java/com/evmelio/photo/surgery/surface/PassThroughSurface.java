/*
 * Draws the source bitmap through the view matrix and nothing more: every editing hook is empty,
 * and setOpacity accepts any value without storing it.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class PassThroughSurface extends ImageTool
{
  public PassThroughSurface(View view, Matrix matrix, Bitmap bitmap)
  {
    super(view, matrix, bitmap);
  }

  @Override
  public void draw(Canvas canvas)
  {
    if (this.sourceBitmap == null)
      return;
    // Pairing save with restore keeps the matrix from leaking into later drawing on the same
    // canvas.
    canvas.save();
    canvas.concat(this.matrix);
    canvas.drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
    canvas.restore();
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
  }

  @Override
  public boolean setOpacity(int opacity)
  {
    return true;
  }
}
