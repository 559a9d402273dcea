/*
 * Shows the image with a stretch guide from a GuideOverlay: shaded areas, a middle rectangle, a
 * handle, and edge icons for height and width. Touches drive the overlay: a press hit-tests it,
 * moves drag it by the offset from the press point, and release clears the hit. draw falls back to
 * the plain image until setOverlay is called, but handleTouch uses the overlay without a check, so
 * it must be set before touches arrive.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.fitness.model.shaper.body.camera.R;

public class StretchSurface extends ImageTool
{
  GuideOverlay overlay = null;
  Bitmap heightIcon = null;
  Bitmap widthIcon = null;
  /**
   * Opacity saved when a pinch starts.
   */
  int savedAlpha = 0;

  public StretchSurface(View view, Matrix matrix, Bitmap bitmap)
  {
    super(view, matrix, bitmap);
    this.heightIcon = BitmapFactory.decodeResource(view.getResources(), R.drawable.icon50_stretch_height);
    this.widthIcon = BitmapFactory.decodeResource(view.getResources(), R.drawable.icon50_stretch_width);
  }

  public void setOverlay(GuideOverlay overlay)
  {
    this.overlay = overlay;
  }

  @Override
  public void draw(Canvas canvas)
  {
    if ((this.sourceBitmap == null) || (this.sourceBitmap.isRecycled()))
      return;
    if (this.overlay == null)
    {
      canvas.save();
      canvas.concat(this.matrix);
      canvas.drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
      canvas.restore();
      return;
    }
    int saveCount = canvas.save();
    canvas.concat(this.matrix);
    canvas.drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
    Paint guidePaint = this.overlay.getGuidePaint();
    Rect middle = this.overlay.getMiddleRect(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
    // Shades and the middle rectangle are drawn in image coordinates under the matrix. The handle
    // and edges are drawn after the restore and get the matrix to place themselves.
    this.overlay.drawShades(canvas, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
    canvas.drawRect(middle, guidePaint);
    canvas.restoreToCount(saveCount);
    this.overlay.drawHandle(canvas, this.matrix, this.view.getWidth(), this.view.getHeight());
    this.overlay.drawEdges(canvas, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), this.heightIcon, this.widthIcon, this.matrix);
  }

  @Override
  public void recycle()
  {
    recycleBitmap(this.heightIcon);
    recycleBitmap(this.widthIcon);
  }

  @Override
  public void commit()
  {
  }

  @Override
  public void onTouchUp()
  {
  }

  @Override
  public boolean setOpacity(int opacity)
  {
    this.opacity = opacity;
    return true;
  }

  @Override
  public void reset()
  {
  }

  @Override
  public boolean handleTouch(MotionEvent event)
  {
    if (this.sourceBitmap == null)
      return true;
    switch (event.getAction() & MotionEvent.ACTION_MASK)
    {
    case MotionEvent.ACTION_DOWN:
      this.mode = MODE_PENDING;
      this.downPoint.set(event.getX(), event.getY());
      this.savedMatrix.set(this.matrix);
      this.overlay.hitTest(this.view.getContext(), this.matrix, event.getX(), event.getY(), this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_POINTER_UP:
      this.overlay.clearHit();
      this.mode = MODE_NONE;
      break;
    case MotionEvent.ACTION_MOVE:
      synchronized (this.matrix)
      {
        if (this.mode == MODE_PENDING)
        {
          // The offset is always measured from the original press point, since downPoint is only
          // set on ACTION_DOWN, not from the previous move event.
          float dx = event.getX() - this.downPoint.x;
          float dy = event.getY() - this.downPoint.y;
          this.overlay.drag(this.matrix, dx, dy, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
        }
        else if (this.mode == MODE_DRAG)
        {
        }
        // This break ends the switch, so ACTION_MOVE never falls into ACTION_POINTER_DOWN.
        break;
      }
    case MotionEvent.ACTION_POINTER_DOWN:
      this.lastSpan = getPointerSpan(event);
      // A pinch starts only when the two fingers are more than 10px apart and no pinch is already
      // running.
      if ((this.lastSpan > 10.0F) && (this.mode != MODE_PINCH))
      {
        this.savedAlpha = this.opacity;
        computeMidpoint(this.lastPoint, event);
        this.mode = MODE_PINCH;
      }
      break;
    default:
      break;
    }
    // Every event is reported as consumed, including when no bitmap is loaded.
    return true;
  }
}
