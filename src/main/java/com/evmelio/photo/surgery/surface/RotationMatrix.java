/*
 * Keeps a right-angle rotation and a horizontal flip for an image of fixed size, and turns them
 * into a matrix that fits the transformed image centred in a view. The rotate and flip methods
 * only change degree and flipped. fitToView rebuilds the matrix from them, so getMatrix returns
 * the previous fit until fitToView runs again.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.velvitia.base.util.LogUtils;

public class RotationMatrix
{
  Matrix matrix = new Matrix();
  public double degree = 0.0D;
  public int width = 0;
  public int height = 0;
  public boolean flipped = false;

  public RotationMatrix(int width, int height)
  {
    this.width = width;
    this.height = height;
    this.matrix.reset();
  }

  public void fitToView(int viewWidth, int viewHeight)
  {
    this.matrix.reset();
    // Rotation and flip both pivot on the image centre, so the image does not shift before it is
    // moved to the view.
    this.matrix.setRotate((float)this.degree, this.width / 2.0F, this.height / 2.0F);
    if (this.flipped)
      this.matrix.postScale(-1.0F, 1.0F, this.width / 2.0F, this.height / 2.0F);
    float[] corners = { 0.0F, 0.0F, this.width, 0.0F, this.width, this.height, 0.0F, this.height };
    this.matrix.mapPoints(corners);
    // The bounding box of the transformed corners gives the size to fit; a 400x200 image rotated
    // 90 degrees spans 200x400.
    PointF extent = computeExtent(corners);
    float offsetX = viewWidth / 2.0F - this.width / 2.0F;
    float offsetY = viewHeight / 2.0F - this.height / 2.0F;
    this.matrix.postTranslate(offsetX, offsetY);
    // Scales about the view centre so the whole box fits. That 200x400 box in a 1000x800 view gets
    // min(5, 2) = 2.
    float scale = Math.min(viewWidth / extent.x, viewHeight / extent.y);
    this.matrix.postScale(scale, scale, viewWidth / 2.0F, viewHeight / 2.0F);
  }

  // width and height of the bounding box of the given x/y pairs
  private PointF computeExtent(float[] points)
  {
    float maxY = 0.0F;
    PointF extent = new PointF(0.0F, 0.0F);
    float minY = 0.0F;
    float maxX = 0.0F;
    float minX = 0.0F;
    for (int i = 0; i < points.length / 2; i++)
    {
      float x = points[(0 + i * 2)];
      float y = points[(1 + i * 2)];
      if (i == 0)
      {
        maxY = y;
        minY = y;
        maxX = x;
        minX = x;
      }
      if (minX > x)
        minX = x;
      else if (maxX < x)
        maxX = x;
      if (minY > y)
        minY = y;
      else if (maxY < y)
        maxY = y;
    }
    extent.x = (maxX - minX);
    extent.y = (maxY - minY);
    return extent;
  }

  public Matrix getMatrix()
  {
    return this.matrix;
  }

  public void rotateClockwise()
  {
    this.degree = (90.0D + this.degree);
    // Wraps at 360 back to 0, stored as a whole number. Counter-clockwise wraps the same way at
    // -360, so degree stays between -360 and 360, both excluded.
    if (this.degree >= 360.0D)
      this.degree = (int)(this.degree % 360.0D);
    LogUtils.debug("Degree--------------> " + this.degree);
  }

  public void rotateCounterClockwise()
  {
    this.degree -= 90.0D;
    if (this.degree <= -360.0D)
      this.degree = (int)(this.degree % 360.0D);
    LogUtils.debug("Degree--------------> " + this.degree);
  }

  public void flip()
  {
    this.flipped = (!this.flipped);
  }
}
