/*
 * Holds a copy of one region of a source bitmap plus a separate buffer of a requested size, and
 * keeps that size so callers can check whether the crop already matches it. The constructor does
 * all allocation and copying; each recycle method releases one bitmap and nulls its field, so
 * repeat calls are harmless.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BitmapPair
{
  public Bitmap cropped = null;
  public Bitmap buffer = null;
  public int width;
  public int height;

  public BitmapPair(Bitmap source, Rect region, int width, int height)
  {
    this.cropped = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
    this.buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    this.width = width;
    this.height = height;
    Rect target = new Rect(0, 0, region.width(), region.height());
    new Canvas(this.cropped).drawBitmap(source, region, target, null);
  }

  public boolean matchesSize()
  {
    // A pair whose crop has been released always reports a match.
    return (this.cropped == null) || ((this.cropped.getWidth() == this.width) && (this.cropped.getHeight() == this.height));
  }

  public void recycleCropped()
  {
    if (this.cropped != null)
    {
      if (!this.cropped.isRecycled())
        this.cropped.recycle();
      this.cropped = null;
    }
  }

  public void recycleBuffer()
  {
    if (this.buffer != null)
    {
      if (!this.buffer.isRecycled())
        this.buffer.recycle();
      this.buffer = null;
    }
  }

  public void recycleAll()
  {
    recycleCropped();
    recycleBuffer();
  }
}
