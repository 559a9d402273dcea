/*
 * Interactive warp tool: touches on the view are mapped into image coordinates and handed to a
 * WarpGuideEditor, which deforms a mesh laid over the image. The warped result is rendered with
 * drawBitmapMesh into backup, a full-size copy that draw shows unless the overlay is hidden.
 * commit copies backup into the source only when the editor holds undo states. setWarp must be
 * called before drawing, committing or changing warp type, since those paths use warp without a
 * null check. Brush radius follows the opacity value and the view size, and a help icon chosen by
 * warp type is drawn at the editor's indicator position.
 */
package com.evmelio.photo.surgery.surface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.guide.AppData;
import com.velvitia.base.util.DisplayUtils;

public class LiquifySurface extends ImageTool
{
  static final String TAG = AppData.getTag(LiquifySurface.class);
  WarpGuideEditor warp = null;
  Bitmap helpIcon = null;
  /**
   * Working copy that receives the warped mesh; the source is overwritten from it only in commit.
   */
  Bitmap backup = null;
  Paint meshPaint = null;
  /**
   * Handle radius derived from view size and opacity in updateRadius, then copied into
   * warp.handleRadius.
   */
  float brushSize = 20.0F;
  float maxRadius = 20.0F;
  /**
   * When true, touches that are not pinches go to the base class's handleTouch instead of the warp
   * editor.
   */
  public boolean directMode = false;
  /**
   * Image-space square around the touch point that limits mesh redraws during a drag; null while
   * nothing is selected.
   */
  Rect touchRect = null;

  public LiquifySurface(View view, Matrix matrix, Bitmap bitmap)
  {
    super(view, matrix, bitmap);
    this.meshPaint = new Paint();
    this.meshPaint.setFilterBitmap(true);
    this.meshPaint.setAntiAlias(false);
    this.backup = Bitmap.createBitmap(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    new Canvas(this.backup).drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
    // Opacity drives brush size here; the start value 50 gives a radius ratio of 0.53.
    this.opacity = 50;
  }

  @Override
  public void draw(Canvas canvas)
  {
    int saveCount = canvas.save();
    canvas.concat(this.matrix);
    // Shows the untouched source while the overlay is hidden, otherwise the warped backup.
    if (this.overlayHidden)
      canvas.drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
    else
      canvas.drawBitmap(this.backup, 0.0F, 0.0F, null);
    // left/top hold the indicator position, right holds its kind (0 = none)
    RectF indicator = this.warp.drawTouchIndicator(canvas, this.matrix, this.view.getWidth() / 2, this.view.getHeight() / 2, this.sourceBitmap.getWidth(), this.helpIcon);
    canvas.restoreToCount(saveCount);
    // The icon is drawn after the restore, in view coordinates, so it keeps its pixel size at any
    // zoom. Because of that, the indicator point is mapped through the matrix by hand.
    if ((indicator.right > 0.0F) && (this.helpIcon != null) && (!this.helpIcon.isRecycled()))
    {
      float[] point = { indicator.left, indicator.top };
      this.matrix.mapPoints(point);
      float offsetX = 0.0F;
      if (indicator.right == 1.0F)
        offsetX = -this.helpIcon.getWidth() / 2.0F;
      else if (indicator.right == 2.0F)
        offsetX = -this.helpIcon.getWidth() / 2.0F;
      // The icon is centred vertically on the point. It is shifted left by half its width for
      // indicator kinds 1 and 2, and not shifted for other kinds.
      canvas.drawBitmap(this.helpIcon, offsetX + point[0], point[1] - this.helpIcon.getHeight() / 2.0F, null);
    }
  }

  @Override
  public void recycle()
  {
    if (this.warp != null)
      this.warp.clearAll();
    recycleBitmap(this.helpIcon);
    recycleBitmap(this.backup);
  }

  private void drawMesh(Rect clip)
  {
    if (this.backup != null)
    {
      Canvas canvas = new Canvas(this.backup);
      // Clipping to the touch rect keeps the redraws during a move to the brush area; a null clip
      // redraws the whole image.
      if (clip != null)
        canvas.clipRect(clip);
      float[] mesh = this.warp.getWarpedMeshIfReady();
      // When the editor has no mesh ready, a plain copy of the source is drawn instead, so backup
      // still shows the image.
      if (mesh != null)
      {
        canvas.drawBitmapMesh(this.sourceBitmap, WarpGuideEditor.GRID_COLS, WarpGuideEditor.GRID_ROWS, mesh, 0, null, 0, this.meshPaint);
        return;
      }
      canvas.drawBitmap(this.sourceBitmap, 0.0F, 0.0F, null);
    }
  }

  @Override
  public void onTouchUp()
  {
    // A full redraw on release covers the clipped partial redraws made while dragging.
    drawMesh(null);
  }

  @Override
  public void commit()
  {
    // With no undo state nothing was warped, so the source is left as it is.
    if (this.warp.hasUndoStates())
      new Canvas(this.sourceBitmap).drawBitmap(this.backup, 0.0F, 0.0F, null);
  }

  @Override
  public boolean setOpacity(int opacity)
  {
    this.opacity = opacity;
    updateRadius();
    return false;
  }

  @Override
  public void reset()
  {
  }

  public void setWarp(WarpGuideEditor warp)
  {
    this.warp = warp;
    this.warp.clearAll();
    this.warp.clearSelection();
    // Old points and selection are cleared before the grid is built for the current image size;
    // the brush is sized last, from that grid's editor.
    this.warp.initGrid(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
    updateRadius();
  }

  private void updateRadius()
  {
    if ((this.warp == null) || (this.sourceBitmap == null) || (this.sourceBitmap.isRecycled()))
      return;
    // Maps opacity to a share of the maximum radius, clamped to [0, 1]. Opacity 50 gives (6 + 47)
    // * 0.01 = 0.53, and opacity 100 gives exactly 1.0.
    float ratio = (6.0F + 0.94F * this.opacity) * 0.01F;
    if (ratio > 1.0F)
      ratio = 1.0F;
    if (ratio < 0.0F)
      ratio = 0.0F;
    // Maximum radius is 35% of the shorter view side. On a 1080x1920 view that is 378, so the
    // brush is about 200 at opacity 50.
    float radius = 0.35F * Math.min(this.view.getWidth(), this.view.getHeight());
    this.maxRadius = radius;
    this.brushSize = (radius * ratio);
    applyRadius();
  }

  private void applyRadius()
  {
    this.warp.handleRadius = this.brushSize;
  }

  public void loadHelpIcon(Resources resources, int warpType)
  {
    // Types 0 and 1 use the move icon, and types 2 and 3 use the zoom icon. Other types load no
    // new icon; draw checks isRecycled before using helpIcon.
    this.warp.setWarpType(warpType);
    synchronized (this.matrix)
    {
      recycleBitmap(this.helpIcon);
      switch (warpType)
      {
      case 0:
      case 1:
        this.helpIcon = BitmapFactory.decodeResource(resources, R.drawable.icon40_fe_move_help_w);
        break;
      case 2:
      case 3:
        this.helpIcon = BitmapFactory.decodeResource(resources, R.drawable.icon40_fe_zoom_help_w);
        break;
      default:
        break;
      }
    }
  }

  public void toggleDirectMode()
  {
    this.directMode = !this.directMode;
    // Leaving direct mode drops any touch the editor was tracking.
    if (!this.directMode)
      this.warp.cancelTouch();
  }

  @Override
  public boolean handleTouch(MotionEvent event)
  {
    boolean handled = true;
    if ((this.sourceBitmap != null) && (this.warp != null))
    {
      // A pinch takes priority. If it starts while a warp point is selected, the current warp is
      // stored as an undo state and the point is released.
      if (handlePinch(event))
      {
        if (this.warp.hasSelection())
        {
          this.warp.pushUndoState();
          this.warp.cancelTouch();
        }
      }
      else if (this.directMode)
      {
        handled = super.handleTouch(event);
      }
      else
      {
        // MODE_PENDING marks a press that has not moved yet.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
          this.mode = MODE_PENDING;
          this.downPoint.set(event.getX(), event.getY());
          this.savedMatrix.set(this.matrix);
          // Only picks a new warp point when none is selected; an existing selection stays until
          // release.
          if (!this.warp.hasSelection())
          {
            applyTouchAt(event.getX(), event.getY());
            updateTouchRect();
          }
          break;
        case MotionEvent.ACTION_UP:
          // A release without movement selects the point under the finger. A finished drag stores
          // an undo state, releases the point and redraws the full mesh.
          if (this.mode == MODE_PENDING)
          {
            applyTouchAt(event.getX(), event.getY());
            updateTouchRect();
          }
          else
          {
            this.warp.pushUndoState();
            this.warp.cancelTouch();
            onTouchUp();
          }
          this.mode = MODE_NONE;
          break;
        case MotionEvent.ACTION_MOVE:
          synchronized (this.matrix)
          {
            if (this.mode == MODE_PENDING)
            {
              // start dragging once the finger moved far enough
              if (distance(this.downPoint.x, this.downPoint.y, event.getX(), event.getY()) > 9.0F)
              {
                // Re-anchoring at the current position makes the drag start here, so crossing the
                // 9px threshold does not cause a jump.
                this.mode = MODE_DRAG;
                this.downPoint.set(event.getX(), event.getY());
                this.savedMatrix.set(this.matrix);
              }
            }
            else if (this.mode == MODE_DRAG)
            {
              float dx = event.getX() - this.downPoint.x;
              float dy = event.getY() - this.downPoint.y;
              // The finger offset is divided by screen density, so the amount is in dp. On a
              // density-3 screen a 30px drag is 10 units, and move-type warps then apply 70% of
              // it, giving 7.
              float density = DisplayUtils.dpToPx(this.view.getContext(), 10) / 10.0F;
              float scaledX = dx / density;
              float scaledY = dy / density;
              switch (this.warp.getWarpType())
              {
              case 0:
              case 1:
                {
                  float moveX = scaledX * 0.7F;
                  float moveY = scaledY * 0.7F;
                  this.warp.onTouchAction(6, moveX, moveY);
                  break;
                }
              case 2:
              case 3:
                // Zoom-type warps use only the vertical offset.
                this.warp.nudgeHandle(scaledY);
                break;
              default:
                break;
              }
              if (this.listener != null)
                this.listener.onSaveEnabled(true);
              // Redraws only inside touchRect to keep moves cheap; onTouchUp later redraws
              // everything.
              drawMesh(this.touchRect);
            }
            else if (this.mode == MODE_PINCH)
            {
            }
            // This break leaves the switch from inside the lock, so ACTION_MOVE never falls into
            // ACTION_POINTER_DOWN.
            break;
          }
        case MotionEvent.ACTION_POINTER_DOWN:
          // A second finger switches to pinch mode, recording the starting span and midpoint.
          this.lastSpan = getPointerSpan(event);
          this.mode = MODE_PINCH;
          computeMidpoint(this.lastPoint, event);
          break;
        case MotionEvent.ACTION_POINTER_UP:
          this.mode = MODE_NONE;
          break;
        default:
          break;
        }
      }
    }
    return handled;
  }

  private void applyTouchAt(float x, float y)
  {
    if (this.warp == null)
      return;
    Matrix inverse = new Matrix();
    // Converts the view touch point into bitmap coordinates before the editor sees it.
    this.matrix.invert(inverse);
    float[] point = { x, y };
    inverse.mapPoints(point);
    synchronized (this.matrix)
    {
      this.warp.beginTouch(point[0], point[1], this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
      this.warp.saveGridFromWarped();
    }
  }

  @Override
  public void setPreviewMode(boolean preview)
  {
    super.setPreviewMode(preview);
    this.warp.mirrored = true;
  }

  @Override
  public void setActive(boolean active)
  {
    super.setActive(active);
    this.warp.mirrored = false;
    updateTouchRect();
  }

  public void moveBy(float dx, float dy)
  {
    Matrix inverse = new Matrix();
    this.matrix.invert(inverse);
    // Mapping both the origin and (dx, dy) and subtracting cancels the translation, leaving the
    // offset in image units. At zoom 2, a 100px view move becomes 50 image pixels.
    float[] points = { 0.0F, 0.0F, dx, dy };
    inverse.mapPoints(points);
    float imageDx = points[2] - points[0];
    float imageDy = points[3] - points[1];
    this.warp.onTouchAction(6, imageDx, imageDy);
  }

  public void resetWarp()
  {
    this.warp.updateTouchOffset(6);
  }

  private void updateTouchRect()
  {
    if (!this.warp.hasSelection())
    {
      this.touchRect = null;
      return;
    }
    // The square's half-size is 10% more than the handle radius, clamped to the bitmap. For
    // example, radius 100 around (50, 400) gives left -60 → 0, top 290, right 160 and bottom 510.
    float halfSize = 1.1F * this.warp.handleRadius;
    PointF center = this.warp.touchPoint;
    this.touchRect = new Rect();
    this.touchRect.left = ((int)(center.x - halfSize));
    this.touchRect.top = ((int)(center.y - halfSize));
    this.touchRect.right = ((int)(center.x + halfSize));
    this.touchRect.bottom = ((int)(center.y + halfSize));
    if (this.touchRect.left < 0)
      this.touchRect.left = 0;
    if (this.touchRect.top < 0)
      this.touchRect.top = 0;
    // Right and bottom are clamped to width-1 and height-1, keeping the rect on the bitmap's last
    // pixel.
    if (this.touchRect.right >= this.sourceBitmap.getWidth())
      this.touchRect.right = (this.sourceBitmap.getWidth() - 1);
    if (this.touchRect.bottom >= this.sourceBitmap.getHeight())
      this.touchRect.bottom = (this.sourceBitmap.getHeight() - 1);
    Log.d(TAG, "findUserTouchDirectRect : " + this.touchRect.left + ", " + this.touchRect.top + ", " + this.touchRect.right + ", " + this.touchRect.bottom);
  }
}
