/*
 * A drawing and touch tool that shows either a mesh-warped copy of the source bitmap or the plain
 * source with a guide overlay. It forwards taps, hit tests and drags to a WarpGuideEditor in
 * content coordinates. Edit mode 4 draws and hit-tests under the inherited matrix; every other
 * mode draws its overlay under guideMatrix, which centres and scales a 640x800 guide area in the
 * view. setController must run before drawing does anything, and before the touch or drag methods,
 * which call into the controller directly. Screen points and drag deltas are mapped through the
 * inverse of the active matrix before they reach the controller.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.fitness.model.shaper.body.camera.R;
import com.velvitia.base.util.DisplayUtils;
import com.evmelio.photo.surgery.guide.AppData;

public class WarpGuideView extends ImageTool {
    WarpGuideEditor controller = null;
    /**
     * An offscreen target the size of the source bitmap. In mode 4 the warped mesh, wireframe and
     * handles are rendered into it each frame, and then it is drawn to the view.
     */
    Bitmap mirrorBitmap = null;
    Bitmap guideBitmap = null;

    Matrix guideMatrix = new Matrix();
    Paint bitmapPaint;
    Paint shaderPaint;

    public WarpGuideView(View view, Matrix matrix, Bitmap bitmap) {
        super(view, matrix, bitmap);

        this.mirrorBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // With mirror tiling, texture coordinates outside the source bitmap sample a reflected
        // copy instead of stretched edge pixels.
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);

        this.shaderPaint = null;
        this.shaderPaint = new Paint();
        this.shaderPaint.setShader(shader);
        this.shaderPaint.setAntiAlias(false);
        this.shaderPaint.setFilterBitmap(true);

        this.bitmapPaint = new Paint();
        this.bitmapPaint.setFilterBitmap(true);
        this.bitmapPaint.setAntiAlias(false);

        resetGuideMatrix();

    }

    public void setController(WarpGuideEditor controller) {
        this.controller = controller;
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.sourceBitmap == null || this.sourceBitmap.isRecycled()) return;
        if (this.controller == null) return;

        int saveCount = canvas.save();
        canvas.concat(matrix);
        switch (this.controller.getEditMode()) {
            case 4: // 变形模式
                //绑定Canvas 和要绘制的目标 Bitmap
                Canvas mirrorCanvas = new Canvas(this.mirrorBitmap);
                float[] dst = null;
                // With the overlay hidden, the vertices equal the texture coordinates, so the
                // source is drawn unwarped. Otherwise the controller's display mesh supplies the
                // warped vertex positions.
                if (this.overlayHidden) {
                    dst = this.controller.baseGrid;
                } else {
                    dst = this.controller.buildDisplayMesh();
                }
                // dst.length counts floats, two per vertex, which is the unit drawVertices expects
                // for its vertex count. baseGrid supplies the texture coordinates in source-bitmap
                // pixels.
                mirrorCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, dst.length, dst, 0, controller.baseGrid, 0, null, 0, null, 0, 0, shaderPaint);

                this.controller.drawTriangleWireframeIfEnabled(dst, mirrorCanvas, -1);

                this.controller.drawPointHandles(mirrorCanvas);

                canvas.drawBitmap(this.mirrorBitmap, 0, 0, this.bitmapPaint);

                canvas.restoreToCount(saveCount);// 恢复Canvas
                break;
            default:
                // The source is drawn under matrix, then the canvas is restored, so the guide
                // overlay below is placed by guideMatrix alone rather than by both matrices.
                canvas.drawBitmap(this.sourceBitmap, 0, 0, this.bitmapPaint);
                canvas.restoreToCount(saveCount);// 恢复Canvas

                int guideSaveCount = canvas.save();
                canvas.concat(guideMatrix);
                //绘制引导
                this.controller.drawGuideOverlay(canvas);

                if (AppData.showGuide) {
                    //腰部引导图
                    {
                        // The waist guide is decoded on first use while guides are shown, then
                        // kept in guideBitmap until recycle.
                        if (this.guideBitmap == null) {
                            this.guideBitmap = BitmapFactory.decodeResource(this.view.getResources(), R.drawable.guide_waist);
                        }
                        if (this.guideBitmap != null) {
                            canvas.drawBitmap(this.guideBitmap, 0, 0, null);
                        }
                    }
                }

                canvas.restoreToCount(guideSaveCount);// 恢复Canvas
                break;
        }

    }

    @Override
    public void recycle() {
        recycleBitmap(this.guideBitmap);
        recycleBitmap(this.mirrorBitmap);
    }

    @Override
    public void reset() {
    }
    @Override
    public void onTouchUp() {
    }
    @Override
    public void commit() {

    }
    @Override
    public boolean setOpacity(int opacity) {
        return false;
    }

    @Override
    public void onSizeChanged(int w, int h) {
        resetGuideMatrix(); // the guide follows the view's new size, as the view's own overlay does
    }

    // 引导图按 640x800 居中并等比缩放到视图
    private void resetGuideMatrix() {
        // Moves the centre of the 640x800 guide to the view centre, then scales about that centre
        // by the smaller axis ratio so the whole guide fits. For a 1080x1920 view: cx=540, cy=960,
        // translate (220,560), sx=1.6875, sy=2.4, scale 1.6875, so the guide covers 1080x1350
        // starting at y=285.
        this.guideMatrix.reset();

        float cx = this.view.getWidth() / 2;
        float cy = this.view.getHeight() / 2;
        this.guideMatrix.postTranslate(cx - 640 / 2, cy - 800 / 2);

        float sx = this.view.getWidth() / 640f;
        float sy = this.view.getHeight() / 800f;
        float scale = Math.min(sx, sy);
        this.guideMatrix.postScale(scale, scale, cx, cy);
    }

    public void dragBy(float lx, float ly) {
        Matrix mat = new Matrix();
        // Mode 4 content is drawn under matrix and every other mode's overlay under guideMatrix,
        // so the delta is mapped back through whichever matrix is in use.
        switch (this.controller.editMode) {
            case 4:
                this.matrix.invert(mat);
                break;
            default:
                this.guideMatrix.invert(mat);
                break;
        }
        // Mapping both the origin and the delta's end point, then subtracting, cancels the
        // translation and keeps only the scale part. With a guide scale of 2, a screen drag of
        // (10, 4) becomes (5, 2).
        float[] pts = {0, 0, lx, ly};
        mat.mapPoints(pts);
        lx = pts[2] - pts[0];
        ly = pts[3] - pts[1];
        this.controller.onTouchAction(5, lx, ly);
    }

    /**
     * Ends a series of dragBy calls by passing the same action code 5 to the controller.
     */
    public void endDrag() {
        this.controller.updateTouchOffset(5);
    }

    private boolean hitTestGuide(float x, float y) {
        Matrix invertedMatrix = new Matrix();
        Matrix curMatrix = null;
        switch (this.controller.editMode) {
            case 4:
                curMatrix = this.matrix;
                break;
            default:
                curMatrix = this.guideMatrix;
                break;
        }
        curMatrix.invert(invertedMatrix);

        float[] pts = {x, y};
        invertedMatrix.mapPoints(pts);

        float[] values = new float[9];
        curMatrix.getValues(values);
        // The average of the matrix's x and y scale entries is passed to the controller as the
        // size factor, alongside the point in content space.
        float sz = (values[Matrix.MSCALE_X] + values[Matrix.MSCALE_Y]) / 2;

        boolean ret = this.controller.tryTouch(this.view.getContext(), pts[0], pts[1], sz);
        return ret;
    }

    private void applyTap(float x, float y) {
        Matrix invertedMatrix = new Matrix();
        // Only guideMatrix is used, since taps are applied only in modes 0 to 2, where the overlay
        // is drawn under guideMatrix.
        this.guideMatrix.invert(invertedMatrix);

        float[] pts = {x, y};
        invertedMatrix.mapPoints(pts);

        switch (this.controller.getEditMode()) {
            case 0:
                this.controller.startStroke(pts[0], pts[1]);
                // Starting a stroke in mode 0 switches straight to mode 2 through applyMode, so
                // the listener also hears of the new mode.
                this.applyMode(2);
                break;
            case 1:
                this.controller.extendStroke(pts[0], pts[1]);
                break;
            case 2:
                this.controller.snapPoint(pts[0], pts[1]);
                break;
        }
        // Every applied tap reports that undo is now available.
        if (this.listener != null) {
            this.listener.onUndoChanged(true);
        }
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (this.mode == MODE_PENDING) {
                    boolean ret;
                    switch (this.controller.editMode) {
                        // 点选模式：轻点时设置点位
                        case 0:
                        case 1:
                        case 2:
                            // A release counts as a tap only if getDownDistance is below 2% of the
                            // view width, for example under 21.6 pixels on a 1080-pixel-wide view.
                            // The selection is cleared either way.
                            if (this.getDownDistance(event) < this.view.getWidth() * 0.02f) {
                                this.applyTap(event.getX(), event.getY());
                            }
                            this.cancelTouch();
                            break;
                        // 拖动模式：命中引导时上报
                        case 3:
                        case 4:
                            // In modes 3 and 4 the release point is hit-tested. A hit is reported
                            // to the listener; a miss clears the selection.
                            ret = this.hitTestGuide(event.getX(), event.getY());
                            if (ret) {
                                this.reportTouch(ret, event.getX(), event.getY());
                            } else {
                                this.cancelTouch();
                            }
                            break;
                    }
                }
                break;
        }
        // Every event is also passed to the base class, whether or not it was handled above.
        return super.handleTouch(event);
    }

    private void reportTouch(boolean ret, float x, float y) {
        if (this.listener != null) {
            boolean sub = false;
            // Negative coordinates, as cancelTouch passes, skip the check, so sub stays false.
            // Otherwise sub is true when the point lies in the 170x130 dp block at the
            // bottom-right corner of the view.
            if (x >= 0 && y >= 0) {
                int w = DisplayUtils.dpToPx(this.view.getContext(), 170);
                int h = DisplayUtils.dpToPx(this.view.getContext(), 130);
                Rect rect = new Rect(this.view.getWidth() - w, this.view.getHeight() - h, this.view.getWidth(), this.view.getHeight());
                sub = rect.contains((int) x, (int) y);
            }
            this.listener.onModeChanged(ret, sub);
        }
    }

    public void applyMode(int type) {
        // The controller is updated before the listener is told, so a listener that reads the edit
        // mode sees the new value.
        this.controller.setEditMode(type);
        if (this.listener != null) {
            this.listener.onEditModeChanged(type);
        }
        switch (type) {
            case 4:
                // Entering mode 4 also resets the controller's display mode.
                this.controller.resetDisplayMode();
                break;
        }
    }

    private void cancelTouch() {
        // Clears the controller's selection and tells the listener that nothing was hit.
        this.controller.clearSelection();
        this.reportTouch(false, -1, -1);
    }
}
