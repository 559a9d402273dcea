/*
 * Edits a selection mask over a photo with touch strokes, and can swap between three views chosen
 * by viewMode. The working copy of the source has its shorter side capped at 640 pixels, and the
 * mask and result bitmaps are made at that same size. In the idle view, touch events feed points
 * to the PathDrawer, and on touch up commitStroke paints the stroke into resultBitmap. It then
 * either appends the path to the PathDrawer history (draw mode 1) or hands a BackgroundParams to
 * the listener. Undo and redo count steps back from the newest entry in historyIndex.
 * applyLassoMask and applyBrushMask swap in a full-size mask and move to the edit view,
 * setMaskWithRect moves on to the preview view, and restoreMask rebuilds the working bitmaps and
 * returns to idle.
 */
package com.evmelio.photo.surgery.surface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fitness.model.shaper.body.camera.R;
import com.velvitia.base.util.FileHelper;
import com.evmelio.photo.surgery.guide.AppData;
import com.evmelio.photo.surgery.drawing.BackgroundParams;
import com.evmelio.photo.surgery.drawing.PathDrawer;

import java.util.ArrayList;
import java.util.List;

public class MaskEditorLayer extends ImageTool {

    public static final int MODE_DEFAULT = 3;
    public static final int MODE_SHAPE = 1;
    public static final int MODE_BRUSH = 2;
    public static final int DEFAULT_PEN_LEVEL = 20;

    public static final int GRAB_INSET = 20;
    public static final int GRAB_INSET_WIDE = 40;

    public final static int VIEW_MODE_IDLE = 0;

    static final String TAG = MaskEditorLayer.class.getSimpleName();

    public final static int VIEW_MODE_EDIT = 1;
    public final static int VIEW_MODE_PREVIEW = 2;

    /**
     * Tool values passed to setTool and compared with the PathDrawer draw mode. setTool also
     * accepts 4, which gets its own opacity and radius range.
     */
    public static final int TOOL_NONE = 0;
    public static final int TOOL_BRUSH = 1;
    public static final int TOOL_ERASER = 2;

    /**
     * Upper bound for the shorter side of the working bitmaps; see computeScaledSize.
     */
    final static int MAX_SIZE = 640;
    /**
     * Cap on the strokes list, and also the wrap point of strokeCounter.
     */
    final static int MAX_HISTORY = 10;

    /**
     * Rebuilt on every thumbnail refresh, so it holds no state between calls.
     */
    Matrix previewMatrix = new Matrix();

    /**
     * Last touch position in working-image coordinates, which updateThumbnail keeps centred in the
     * magnifier.
     */
    PointF touchPoint = new PointF();
    PathDrawer strokeManager = new PathDrawer();

    Paint patternPaint;
    Bitmap patternBitmap;

    Point imageSize = new Point();
    boolean showCursor = false;

    /**
     * Strokes for the non-path draw modes, oldest first; undo and redo index it from the end using
     * historyIndex.
     */
    List<BackgroundParams> strokes = new ArrayList<BackgroundParams>();
    /**
     * Cycles 0..MAX_HISTORY-1 and is copied into each new stroke's cacheIndex.
     */
    int strokeCounter = 0;

    // undo/redo 에서 사용할 현재 스트로크의 카운트
    // undo 없을때는 0, undo 이후 변경될때마다 증가함
    int historyIndex = 0;

    /**
     * Working copy of the source at imageSize in the idle view, replaced by a source-size bitmap
     * after a mask is applied.
     */
    Bitmap scaledBitmap;
    /**
     * Mask at imageSize while idle, filled black at start; after applyLassoMask or applyBrushMask
     * it is the full source-size mask.
     */
    Bitmap maskBitmap;

    // draw paths on resultBitmap
    Bitmap resultBitmap;

    /**
     * Selects both the draw routine and the touch handler: idle draws and edits the mask, while
     * edit and preview pass touches to the base class.
     */
    int viewMode = VIEW_MODE_IDLE;

    Paint maskPaint = new Paint();

    Bitmap thumbBitmap;
    /**
     * While true, touches go to the base handler, and neither the in-progress paths nor the
     * magnifier are drawn.
     */
    boolean panning = false;

    int penWidth = 3;
    int softness = 1;

    /**
     * Read only by drawResultMode, where 0 shows the untouched source and any other value shows
     * the working bitmap with the mask.
     */
    int previewMode = 0;
    /**
     * Placement of the mask on the source. Only left and top are used to offset drawing;
     * fitRectToView reads right and bottom as width and height.
     */
    Rect maskRect = new Rect();

    /**
     * The base constructor runs first, so view, matrix and sourceBitmap are set before the sizes
     * and bitmaps here are derived from them.
     */
    public MaskEditorLayer(final View view, final Matrix matrix, final Bitmap source) {
        super(view, matrix, source);

        computeScaledSize(source);

        // When no downscale is needed, the source is drawn into a fresh bitmap, so scaledBitmap is
        // never the same object as sourceBitmap and can be recycled on its own.
        if (imageSize.x == source.getWidth() && imageSize.y == source.getHeight()) {
            scaledBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawBitmap(source, 0, 0, null);
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(source, imageSize.x, imageSize.y, true);
        }

        maskBitmap = Bitmap.createBitmap(imageSize.x, imageSize.y, Bitmap.Config.RGB_565);
        resultBitmap = Bitmap.createBitmap(imageSize.x, imageSize.y, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(maskBitmap);
        c.drawColor(Color.BLACK);

        // Returns early if the view has not been laid out yet; onSizeChanged fits the image later.
        fitImageToView(view.getWidth(), view.getHeight());
        initPatternPaint();

        // Opacity drives the brush radius, so it must be set before updateStrokeWidth. For
        // example, in a draw mode other than 1, 2 or 4, it gives 0.2*26+4 = 9.2.
        opacity = 20;

        strokeManager.updateStrokeWidth(computeBrushRadius());
        strokeManager.setVisible(true);

        touchPoint.set(source.getWidth() / 2f, source.getHeight() / 2f);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // Alpha 110 of 255 lets the photo show through the mask overlay.
        maskPaint.setAlpha(110);

        panning = false;
    }

    // 인자로 전달되는 filePath에 해당하는 마스킹 이미지를 bitmap으로 load.
    public void loadMask(String path) {
        // An invalid path leaves the black mask in place; the cache is decoded at the working size
        // so it matches maskBitmap.
        if (FileHelper.isValidPath(path)) {
            AppData.init();
            AppData.imageProcessor.backgroundLoadMaskCache(maskBitmap, path, imageSize.x, imageSize.y);
        }
    }

    /**
     * Builds the magnifier at 37% of the view width with a 4:3 shape; a 1080-wide view gives 399
     * by 299. Any previous bitmap is recycled first, and nothing is made before layout.
     */
    private void ensureThumbnail() {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }

        if (thumbBitmap != null) {
            if (!thumbBitmap.isRecycled()) {
                thumbBitmap.recycle();
            }
            thumbBitmap = null;
        }

        int width = (int) (view.getWidth() * 0.37f);
        int height = (int) (width * 0.75f);
        thumbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Inverts the view matrix to turn a screen point into working-image coordinates. The result
     * goes only into touchPoint.
     */
    private void mapTouchToImage(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);

        float[] points = new float[]{x, y};
        inverse.mapPoints(points);

        touchPoint.set(points[0], points[1]);
    }

    private void initPatternPaint() {
        patternPaint = new Paint();

        Resources r = view.getResources();
        patternBitmap = BitmapFactory.decodeResource(r, R.drawable.background_pattern);

        // REPEAT in both directions tiles the pattern across whatever area drawPaint fills.
        BitmapShader shader = new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        patternPaint.setStyle(Paint.Style.FILL);
        patternPaint.setShader(shader);
    }

    /**
     * Keeps the aspect ratio and pins the shorter side to MAX_SIZE. For example, 1920x1080 becomes
     * w = (int)(1920*640/1080.0) = 1137 and h = 640, while 800x600 stays as it is because its
     * shorter side is under 640.
     */
    private void computeScaledSize(final Bitmap source) {
        int max = MAX_SIZE;

        if (Math.min(source.getWidth(), source.getHeight()) > max) {
            int w = max;
            int h = max;
            if (source.getWidth() > source.getHeight()) {
                w = (int) (source.getWidth() * (max / (double) source.getHeight()));
            } else {
                h = (int) (source.getHeight() * (max / (double) source.getWidth()));
            }

            imageSize.set(w, h);

        } else {
            imageSize.set(source.getWidth(), source.getHeight());
        }
    }

    /**
     * Idle view. It draws the image, then the translucent mask, then the unfinished paths in image
     * space. It restores the canvas before the magnifier so that the magnifier is placed in screen
     * pixels.
     */
    private void drawMaskMode(Canvas canvas) {
        int saved = canvas.save();

        canvas.concat(matrix);
        canvas.drawBitmap(scaledBitmap, 0, 0, null);

        canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

        if (!panning) {
            strokeManager.drawRecentPaths(canvas, historyIndex, mode == MODE_PENDING);
        }

        if (showCursor) {
            drawCursor(canvas);
        }

        canvas.restoreToCount(saved);

        if (mode == MODE_PENDING && thumbBitmap != null && !panning) {
            int padding = 10;
            // If the finger went down inside the top-left magnifier area, the magnifier moves to
            // the top-right corner so the finger does not cover it.
            if (view != null && downPoint.x < thumbBitmap.getWidth() + padding && downPoint.y < thumbBitmap.getHeight() + padding) {
                canvas.drawBitmap(thumbBitmap, view.getWidth() - thumbBitmap.getWidth() - padding, padding, null);
            } else {
                canvas.drawBitmap(thumbBitmap, padding, padding, null);
            }
        }
    }

    /**
     * The tile pattern is drawn before concat, so it fills the whole view in screen space behind
     * the transformed image.
     */
    private void drawPreviewMode(Canvas canvas) {
        int saved = canvas.save();

        if (patternPaint != null) {
            canvas.drawPaint(patternPaint);
        }

        canvas.concat(matrix);
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            canvas.drawBitmap(scaledBitmap, 0, 0, null);
        } else {
            // Used when scaledBitmap is null or has been recycled.
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
        }

        canvas.restoreToCount(saved);
    }

    private void drawResultMode(Canvas canvas) {
        int saved = canvas.save();

        canvas.concat(matrix);

        if (previewMode == 0) {
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
        } else {
            canvas.drawBitmap(scaledBitmap, 0, 0, null);
            if (maskBitmap != null) {
                int s = canvas.save();
                // The mask is sized to its own bounds, so it is shifted to the rect's top-left
                // inside the image.
                canvas.translate(maskRect.left, maskRect.top);
                canvas.drawBitmap(maskBitmap, 0, 0, null);
                canvas.restoreToCount(s);
            }
        }
        canvas.restoreToCount(saved);
    }

    @Override
    public void draw(Canvas canvas) {
        // An unknown viewMode draws nothing.
        switch (viewMode) {
            case VIEW_MODE_IDLE: {
                drawMaskMode(canvas);
                break;
            }

            case VIEW_MODE_EDIT: {
                drawPreviewMode(canvas);
                break;
            }

            case VIEW_MODE_PREVIEW: {
                drawResultMode(canvas);
                break;
            }
        }
    }

    /**
     * Centres the cursor on the view centre mapped into image space, not on the touch point.
     * Because the canvas already holds the matrix, the radius scales with the zoom.
     */
    private void drawCursor(Canvas canvas) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);

        float[] points = new float[]{view.getWidth() / 2, view.getHeight() / 2};
        inverse.mapPoints(points);

        float x = points[0];
        float y = points[1];

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(1.5f);

        float radius = computeBrushRadius();

        p.setColor(Color.BLACK);
        // The default paint style fills, so the white disc drawn over a black disc one unit larger
        // leaves a thin dark rim that shows on light and dark pixels.
        canvas.drawCircle(x, y, radius + 1.0f, p);

        p.setColor(Color.WHITE);
        canvas.drawCircle(x, y, radius, p);
    }

    /**
     * Starts at 1.5x and adds however far the current x scale is above the scale that fits the
     * bitmap width. For example, with view 1080, bitmap 1137 and current scale 2.0, the zoom is
     * 1.5+(2.0-0.95) = 2.55. Before layout it returns 1.5.
     */
    private float computeThumbZoom() {
        float zoom = 1.5f;
        if (view != null && view.getWidth() != 0 && view.getHeight() != 0) {
            float scale = (float) view.getWidth() / scaledBitmap.getWidth();
            float[] values = new float[9];
            matrix.getValues(values);
            zoom = 1.5f + (values[Matrix.MSCALE_X] - scale);
        }
        return zoom;
    }

    /**
     * Runs only while a stroke is pending, and creates the magnifier bitmap lazily on first use.
     */
    private void updateThumbnail() {
        if (scaledBitmap == null || mode != MODE_PENDING) {
            return;
        }

        if (thumbBitmap == null) {
            ensureThumbnail();
        }

        if (thumbBitmap == null) {
            return;
        }

        previewMatrix.reset();

        Canvas thumbCanvas = new Canvas(thumbBitmap);
        int background = Color.parseColor("#efefef");

        thumbCanvas.drawColor(background);

        float zoom = computeThumbZoom();

        // Translate first so touchPoint lands on the thumbnail centre, then scale about that
        // centre. With touchPoint (500,300) and a 399x299 thumbnail, the shift is (-301,-151).
        previewMatrix.postTranslate((-touchPoint.x) + thumbBitmap.getWidth() / 2, (-touchPoint.y) + thumbBitmap.getHeight() / 2);
        previewMatrix.postScale(zoom, zoom, thumbBitmap.getWidth() / 2f, thumbBitmap.getHeight() / 2f);

        int saved = thumbCanvas.save();

        thumbCanvas.concat(previewMatrix);
        thumbCanvas.drawBitmap(scaledBitmap, 0, 0, null);

        // With brush type 1 the magnifier leaves out the mask overlay and shows only the photo and
        // paths.
        if (strokeManager.getBrushType() != 1) {
            thumbCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        }

        strokeManager.drawRecentPaths(thumbCanvas, historyIndex, true);
        thumbCanvas.restoreToCount(saved);

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2f);

        Rect rect = new Rect();
        // Inset by one pixel so the right and bottom edges of the 2-pixel white border stay inside
        // the bitmap.
        rect.set(0, 0, thumbBitmap.getWidth() - 1, thumbBitmap.getHeight() - 1);
        thumbCanvas.drawRect(rect, p);
    }

    @Override
    public void recycle() {
        recycleBitmap(scaledBitmap);
        recycleBitmap(maskBitmap);
        recycleBitmap(resultBitmap);
        recycleBitmap(patternBitmap);
        recycleBitmap(thumbBitmap);
    }

    @Override
    public void onTouchUp() {
    }

    @Override
    public void commit() {
        // A Canvas can only wrap a mutable bitmap, so sourceBitmap must be mutable here. The
        // working image and the offset mask are drawn over it at the origin.
        Canvas canvas = new Canvas(sourceBitmap);
        canvas.drawBitmap(scaledBitmap, 0, 0, null);

        if (maskBitmap != null) {
            int saved = canvas.save();
            canvas.translate(maskRect.left, maskRect.top);
            canvas.drawBitmap(maskBitmap, 0, 0, null);
            canvas.restoreToCount(saved);
        }
    }

    @Override
    public boolean setOpacity(int opacity) {
        this.opacity = opacity;
        strokeManager.updateStrokeWidth(computeBrushRadius());
        return false;
    }

    @Override
    public void reset() {
    }

    public void runGrabTest() {
        Log.d(TAG, "testGrab start!");

        long startTime = System.currentTimeMillis();

        AppData.init();
        // Passes maskBitmap as both mask arguments, with a rectangle inset GRAB_INSET pixels from
        // every edge of the source. The elapsed milliseconds are logged.
        AppData.imageProcessor.grabTest(sourceBitmap, maskBitmap, maskBitmap, GRAB_INSET, GRAB_INSET, sourceBitmap.getWidth() - GRAB_INSET * 2, sourceBitmap.getHeight() - GRAB_INSET * 2);

        long time = (System.currentTimeMillis() - startTime);
        Log.d(TAG, "testGrab time : " + time + ", bmp_size : " + sourceBitmap.getWidth() + ", " + sourceBitmap.getHeight());
    }

    /**
     * Idle-view touch handling. A pinch gesture wins first and throws away the points of the
     * unfinished stroke. Otherwise a single finger builds a stroke from down to up.
     */
    private boolean handleMaskTouch(MotionEvent e) {
        if (handlePinch(e)) {
            strokeManager.clearCurrentPoints();

            mode = MODE_NONE;
            return true;
        }

        if (panning) {
            return super.handleTouch(e);
        }

        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mode = MODE_PENDING;

                downPoint.set(e.getX(), e.getY());
                mapTouchToImage(e.getX(), e.getY());

                // Snapshot of the matrix at the start of a stroke.
                savedMatrix.set(matrix);

                strokeManager.clearCurrentPoints();
                // Raw screen coordinates are passed together with the current matrix.
                strokeManager.addPoint(e.getX(), e.getY(), matrix);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                lastSpan = getPointerSpan(e);
                // Switching to pinch stops MOVE from adding points, and ACTION_UP will not commit
                // the partial stroke.
                mode = MODE_PINCH;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                mode = MODE_NONE;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mode == MODE_PENDING) {
                    strokeManager.addPoint(e.getX(), e.getY(), matrix);
                    mapTouchToImage(e.getX(), e.getY());
                } else if (mode == MODE_PINCH) {
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mode == MODE_PENDING) {
                    // Only a stroke still pending at lift is committed; pinch and pointer-up have
                    // already cleared mode.
                    commitStroke();
                }

                mode = MODE_NONE;
                break;
            }
        }

        // Runs after every event, but updateThumbnail does nothing unless mode is still pending.
        updateThumbnail();

        return true;
    }

    @Override
    public boolean handleTouch(MotionEvent e) {
        switch (viewMode) {
            case VIEW_MODE_IDLE: {
                return handleMaskTouch(e);
            }

            case VIEW_MODE_EDIT:
            case VIEW_MODE_PREVIEW: {
                break;
            }
        }

        return super.handleTouch(e);
    }

    /**
     * In draw mode 1 the stroke is painted on top of what resultBitmap already holds. In other
     * modes resultBitmap is cleared to black first, so it holds only the new stroke, which is sent
     * to onEdit wrapped in a stroke that is not flagged redo.
     */
    public void commitStroke() {
        Canvas c = new Canvas(resultBitmap);

        switch (strokeManager.getDrawMode()) {
            case 1: {
                // brush mode 내에서는 누적되어야 하기 때문에
                // undo로 이전 상태로 돌아간 상태에서 그리는 경우라면
                // path를 편집할 수 없다.
                strokeManager.drawCurrent(c);

                // Any undone paths (the newest historyIndex entries) are dropped before this one
                // is appended, so redo is no longer possible after drawing.
                if (historyIndex > 0) {
                    strokeManager.removeLastPaths(historyIndex);
                    historyIndex = 0;
                }

                strokeManager.commitCurrentPath();

                if (listener != null) {
                    listener.onReset();
                }

                break;
            }


            default: {
                c.drawColor(Color.BLACK);
                strokeManager.drawCurrent(c);

                if (listener != null) {
                    listener.onEdit(createStroke(false));
                }
                break;
            }
        }
    }

    public void setStrokeType(int brushType) {
        strokeManager.setBrushType(brushType);
    }

    /**
     * The draw mode is saved before it changes, so the history reset can depend on the previous
     * tool. The radius is recomputed last because computeBrushRadius reads the new mode and
     * opacity. For example, mode 4 at opacity 40 gives 0.4*56+4 = 26.4.
     */
    public void setTool(int mode) {
        int lastMode = strokeManager.getDrawMode();

        strokeManager.setDrawMode(mode);

        switch (mode) {
            case TOOL_BRUSH: {
                // Resets any opacity set earlier through setOpacity.
                opacity = 20;

                if (resultBitmap != null) {
                    Canvas resultCanvas = new Canvas(resultBitmap);
                    resultCanvas.drawColor(Color.BLACK);
                }

                // Clears both the strokes list and the PathDrawer paths, not only those for the
                // current tool.
                clearHistory();
                break;
            }

            case TOOL_ERASER: {
                opacity = 20;

                // 이전 모드가 brush면 undo/redo 히스토리 초기화
                if (lastMode == TOOL_BRUSH) {
                    clearHistory();
                }
                break;
            }

            case 4: {
                opacity = 40;

                // 이전 모드가 brush면 undo/redo 히스토리 초기화
                if (lastMode == TOOL_BRUSH) {
                    clearHistory();
                }
                break;
            }
        }

        strokeManager.updateStrokeWidth(computeBrushRadius());
    }

    public Bitmap getBitmapFor(int mode) {
        // Value 2 returns the stroke result; every other value returns the mask.
        switch (mode) {
            case 2: {
                return resultBitmap;
            }
        }

        return maskBitmap;
    }

    public Bitmap getScaledBitmap() {
        return scaledBitmap;
    }

    /**
     * Centres the maskRect region in the view and scales it to fit. It keeps savedMatrix equal to
     * the fitted matrix.
     */
    private void fitRectToView(int width, int height) {
        if (view == null || width == 0 || height == 0 || scaledBitmap == null) {
            return;
        }

        int w = maskRect.right;
        int h = maskRect.bottom;

        // image center point (scaledBitmap coord)
        float ix = maskRect.left + maskRect.right / 2f;
        float iy = maskRect.top + maskRect.bottom / 2f;

        matrix.reset();

        float dx = (width / 2) - ix;
        float dy = (height / 2) - iy;

        matrix.postTranslate(dx, dy);

        float sx = width / (float) w;
        float sy = height / (float) h;

        float scale = Math.min(sx, sy);
        matrix.postScale(scale, scale, width / 2f, height / 2f);

        savedMatrix.set(matrix);
    }

    /**
     * Fits the whole image inside the view, centred. Idle uses the working size and the other
     * views use the source size, since after a mask is applied the bitmaps are source-sized. For
     * example, a 1080x1920 view and a 1137x640 image give a shift of (-28,640) and scale
     * min(0.95,3.0) = 0.95.
     */
    private void fitImageToView(int width, int height) {
        if (view == null || width == 0 || height == 0 || scaledBitmap == null) {
            return;
        }

        int w = scaledBitmap.getWidth();
        int h = scaledBitmap.getHeight();

        switch (viewMode) {
            case VIEW_MODE_IDLE: {
                w = scaledBitmap.getWidth();
                h = scaledBitmap.getHeight();
                break;
            }

            case VIEW_MODE_EDIT:
            case VIEW_MODE_PREVIEW: {
                w = sourceBitmap.getWidth();
                h = sourceBitmap.getHeight();
                break;
            }
        }

        matrix.reset();

        // Integer division here can shift the centre by up to half a pixel for odd sizes.
        float dx = (width / 2) - (w / 2);
        float dy = (height / 2) - (h / 2);

        matrix.postTranslate(dx, dy);

        float sx = width / (float) w;
        float sy = height / (float) h;

        float scale = Math.min(sx, sy);
        matrix.postScale(scale, scale, width / 2, height / 2);

        savedMatrix.set(matrix);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        fitImageToView(width, height);
    }

    @Override
    public void setPreviewMode(boolean previewMode) {
        super.setPreviewMode(previewMode);
        // Set after the base call, so a later setActive call hides the cursor again.
        showCursor = true;
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        showCursor = false;
    }

    /**
     * Maps opacity 0..100 linearly onto a radius range chosen by draw mode: 2..20 for modes 1 and
     * 2, 4..60 for mode 4, and 4..30 otherwise. At opacity 20 in mode 1 the radius is 0.2*18+2 =
     * 5.6.
     */
    private float computeBrushRadius() {
        float min = 4f;
        float max = 30f;

        switch (strokeManager.getDrawMode()) {
            case 1:
            case 2: {
                min = 2f;
                max = 20f;
                break;
            }
            case 4: {
                max = 60f;
                break;
            }
        }

        float diff = max - min;
        return opacity * 0.01f * diff + min;
    }

    /**
     * Pops from the newest end and stops early if the list empties, so a count larger than the
     * size is harmless.
     */
    private void removeLastStrokes(int count) {
        int removed = 0;
        while (removed < count && strokes.size() != 0) {
            strokes.remove(strokes.size() - 1);
            removed++;
        }
    }

    public void addStroke(BackgroundParams stroke) {
        // A stroke flagged redo, which redo() sets before calling onEdit, is already in the list,
        // so it only moves historyIndex one step toward the newest. Any other stroke discards the
        // undone entries before it is appended.
        if (historyIndex > 0) {
            if (stroke.redo) {
                historyIndex--;
                return;
            } else {
                removeLastStrokes(historyIndex);
                historyIndex = 0;
            }
        }

        strokes.add(stroke);

        // keep max element count under MAX_HISTORY
        if (strokes.size() > MAX_HISTORY) {
            // remove first stroke
            strokes.remove(0);
        }

        strokeCounter++;

        if (strokeCounter >= MAX_HISTORY) {
            strokeCounter = 0;
        }
    }

    /**
     * Each call undoes one more step from the newest. Mode 1 redraws resultBitmap from the path
     * history; other modes restore the mask area of the chosen stroke through the image processor.
     */
    public void undo() {
        Log.d(TAG, "undo start ---------------- : " + historyIndex);

        switch (strokeManager.getDrawMode()) {
            case 1: {
                if (historyIndex < strokeManager.getCompletedPaths().size()) {
                    Canvas resultCanvas = new Canvas(resultBitmap);
                    resultCanvas.drawColor(Color.BLACK);

                    strokeManager.drawHistory(resultCanvas, historyIndex + 1);

                    if (listener != null) {
                        listener.onReset();
                    }

                    historyIndex++;
                }
                break;
            }

            default: {
                if (historyIndex >= strokes.size()) {
                    return;
                }

                // Picks the entry historyIndex steps back from the newest. With 3 strokes, index 0
                // gives entry 2, then index 1 gives entry 1.
                BackgroundParams stroke = strokes.get(strokes.size() - 1 - historyIndex);
                Log.d(TAG, " => undo_lasso_brush : path : " + stroke.undoPath + ", mBitmapMask : " + maskBitmap);

                AppData.init();
                AppData.imageProcessor.backgroundUndo(maskBitmap, stroke.undoPath, stroke.bounds.left, stroke.bounds.top, stroke.bounds.right, stroke.bounds.bottom);

                historyIndex++;
                break;
            }
        }
    }

    /**
     * Mode 1 redraws the history and lowers historyIndex here. Other modes repaint the most
     * recently undone stroke and resend it flagged redo, leaving historyIndex for addStroke to
     * lower.
     */
    public void redo() {
        Log.d(TAG, "redo start ---------------- : " + historyIndex);

        switch (strokeManager.getDrawMode()) {
            case 1: {
                if (historyIndex >= 1 && historyIndex - 1 < strokeManager.getCompletedPaths().size()) {
                    Canvas resultCanvas = new Canvas(resultBitmap);
                    resultCanvas.drawColor(Color.BLACK);

                    strokeManager.drawHistory(resultCanvas, historyIndex - 1);

                    if (listener != null) {
                        listener.onReset();
                    }

                    historyIndex--;
                }
                break;
            }

            default: {
                if (historyIndex >= 1 && historyIndex - 1 < strokes.size()) {
                    // With 3 strokes and historyIndex 1, this picks entry 2, the newest one that
                    // was undone.
                    BackgroundParams stroke = strokes.get(strokes.size() - 1 - (historyIndex - 1));

                    Canvas resultCanvas = new Canvas(resultBitmap);
                    resultCanvas.drawColor(Color.BLACK);

                    strokeManager.drawPathItem(resultCanvas, stroke.pathItem, true);

                    if (listener != null) {
                        stroke.redo = true;
                        listener.onEdit(stroke);
                    }
                }
                break;
            }
        }
    }

    /**
     * cacheIndex takes the current wrap-around counter, and isAuto copies the PathDrawer
     * visibility flag.
     */
    private BackgroundParams createStroke(boolean redo) {
        BackgroundParams stroke = new BackgroundParams();
        stroke.redo = redo;
        stroke.pathItem = strokeManager.createPathItem();
        stroke.cacheIndex = strokeCounter;
        stroke.isAuto = strokeManager.isVisible();
        return stroke;
    }

    /**
     * strokeCounter is not reset, so cache indices keep cycling across clears.
     */
    public void clearHistory() {
        historyIndex = 0;
        strokes.clear();
        strokeManager.clearCompletedPaths();
    }

    public void setStrokeVisible(boolean visible) {
        strokeManager.setVisible(visible);
    }

    public boolean isStrokeVisible() {
        return strokeManager.isVisible();
    }

    /**
     * Allowed only in the idle view. The image processor scales maskBitmap up into a source-size
     * mask and returns its bounds, with -1 in the first two slots meaning nothing was found; in
     * that case the new mask is discarded and state stays unchanged.
     */
    public boolean applyLassoMask(String fileName) {
        if (viewMode != VIEW_MODE_IDLE) {
            return false;
        }

        Bitmap mask = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        AppData.init();
        int[] bounds = AppData.imageProcessor.resizeMaskAndCheck(maskBitmap, mask, fileName, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        if (bounds[0] != -1 && bounds[1] != -1) {
            maskRect.set(bounds[0], bounds[1], bounds[2], bounds[3]);

            viewMode = VIEW_MODE_EDIT;

            // mask 생성해서 저장한다.
            recycleBitmap(maskBitmap);
            recycleBitmap(resultBitmap);
            recycleBitmap(scaledBitmap);

            // The old bitmaps were recycled just above. resultBitmap keeps its recycled reference
            // until restoreMask rebuilds it.
            maskBitmap = mask;

            // A fresh source-size bitmap starts fully transparent.
            scaledBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            fitImageToView(view.getWidth(), view.getHeight());
            return true;
        }

        recycleBitmap(mask);
        return false;
    }

    /**
     * Allowed only in the preview view with a valid cache path. The cache is decoded at the
     * working size into a temporary bitmap, which is freed once it has been scaled up into the
     * full-size mask.
     */
    public boolean applyBrushMask(String fileName) {
        if (!FileHelper.isValidPath(fileName) || imageSize.x <= 0 || imageSize.y <= 0) {
            return false;
        }

        if (viewMode != VIEW_MODE_PREVIEW) {
            return false;
        }

        Bitmap result = Bitmap.createBitmap(imageSize.x, imageSize.y, Bitmap.Config.RGB_565);

        AppData.init();
        AppData.imageProcessor.backgroundLoadMaskCache(result, fileName, imageSize.x, imageSize.y);

        Bitmap mask = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        int[] bounds = AppData.imageProcessor.resizeMaskAndCheck(result, mask, fileName, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        recycleBitmap(result);

        if (bounds[0] != -1 && bounds[1] != -1) {
            maskRect.set(bounds[0], bounds[1], bounds[2], bounds[3]);

            viewMode = VIEW_MODE_EDIT;

            // mask 생성해서 저장한다.
            recycleBitmap(maskBitmap);
            recycleBitmap(resultBitmap);
            recycleBitmap(scaledBitmap);

            maskBitmap = mask;

            scaledBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            fitImageToView(view.getWidth(), view.getHeight());

            return true;
        } else {
            recycleBitmap(mask);
            return false;
        }
    }

    /**
     * Allowed only in the edit view. It rebuilds the working bitmaps just as the constructor does,
     * reloads the mask from the cache file and returns to idle; in draw mode 1 it repaints
     * resultBitmap from the path history, leaving out the undone steps.
     */
    public boolean restoreMask(String fileName) {
        if (!FileHelper.isValidPath(fileName) || imageSize.x <= 0 || imageSize.y <= 0) {
            return false;
        }

        if (viewMode != VIEW_MODE_EDIT) {
            return false;
        }

        recycleBitmap(scaledBitmap);
        recycleBitmap(maskBitmap);
        recycleBitmap(resultBitmap);

        if (imageSize.x == sourceBitmap.getWidth() && imageSize.y == sourceBitmap.getHeight()) {
            scaledBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, imageSize.x, imageSize.y, true);
        }

        maskBitmap = Bitmap.createBitmap(imageSize.x, imageSize.y, Bitmap.Config.RGB_565);
        resultBitmap = Bitmap.createBitmap(imageSize.x, imageSize.y, Bitmap.Config.RGB_565);

        AppData.init();
        AppData.imageProcessor.backgroundLoadMaskCache(maskBitmap, fileName, imageSize.x, imageSize.y);

        viewMode = VIEW_MODE_IDLE;

        if (strokeManager.getDrawMode() == 1) {
            if (historyIndex < strokeManager.getCompletedPaths().size()) {
                Canvas resultCanvas = new Canvas(resultBitmap);
                resultCanvas.drawColor(Color.BLACK);
                strokeManager.drawHistory(resultCanvas, historyIndex);
                if (listener != null) {
                    listener.onReset();
                }
            }
        }

        fitImageToView(view.getWidth(), view.getHeight());
        return true;
    }

    public void setPenWidth(int penWidth) {
        this.penWidth = penWidth;
    }

    public int getPenWidth() {
        return this.penWidth;
    }

    public void setSoftness(int weight) {
        softness = weight;
    }

    public int getSoftness() {
        return this.softness;
    }

    /**
     * Swaps under the lock on matrix. The previous bitmap is recycled and this layer takes
     * ownership of the new one.
     */
    public void setScaledBitmap(Bitmap bitmap) {
        synchronized (matrix) {
            recycleBitmap(scaledBitmap);
            scaledBitmap = bitmap;
        }
    }

    public void setMaskBitmap(Bitmap bitmap) {
        // A bitmap whose size differs from resultBitmap is ignored and not recycled, so it stays
        // the caller's to release.
        if (bitmap != null && resultBitmap != null && bitmap.getWidth() == resultBitmap.getWidth() && bitmap.getHeight() == resultBitmap.getHeight()) {
            synchronized (matrix) {
                recycleBitmap(maskBitmap);
                maskBitmap = bitmap;
            }
        }
    }

    public void setPreviewMode(int mode) {
        this.previewMode = mode;
        setPenWidth(3);
    }

    public int getPreviewMode() {
        return this.previewMode;
    }

    /**
     * Allowed only in the edit view. It moves to the preview view showing the plain source, takes
     * ownership of the given mask, and clears the working bitmap to transparent before refitting.
     */
    public boolean setMaskWithRect(Bitmap bitmap, Rect rect) {
        if (viewMode != VIEW_MODE_EDIT) {
            return false;
        }

        // preview mode 로 변경한다.
        viewMode = VIEW_MODE_PREVIEW;
        previewMode = 0;

        maskRect.set(rect);

        synchronized (matrix) {
            recycleBitmap(maskBitmap);
            maskBitmap = bitmap;
        }

        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        setPenWidth(3);
        fitImageToView(view.getWidth(), view.getHeight());

        return true;
    }

    public Rect getMaskRect() {
        // Returns the live field, so changes made by a caller move the mask offset used by drawing
        // and commit.
        return maskRect;
    }

    /**
     * Mirrors the guards in undo() for modes 1, 2 and 4; every other mode reports false.
     */
    public boolean canUndo() {
        switch (strokeManager.getDrawMode()) {
            case 1: {
                return strokeManager.getCompletedPaths().size() > historyIndex;
            }

            case 2:
            case 4: {
                return strokes.size() > historyIndex;
            }

            default: {
                return false;
            }
        }
    }

    public boolean canRedo() {
        switch (strokeManager.getDrawMode()) {
            case 1: {
                if (historyIndex > 0 && historyIndex - 1 < strokeManager.getCompletedPaths().size()) {
                    return true;
                }
                break;
            }

            case 2:
            case 4: {
                if (historyIndex > 0 && historyIndex - 1 < strokes.size()) {
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * Returns false for the current mode. Moving to mode 1 needs recorded strokes, and moving to 2
     * or 4 is only possible from mode 1 when it has completed paths.
     */
    public boolean canSwitchTo(int mode) {
        int cMode = strokeManager.getDrawMode();

        if (cMode == mode) {
            return false;
        }

        switch (mode) {
            case 1: {
                return strokes.size() != 0;
            }

            case 2:
            case 4: {
                return cMode == 1 && strokeManager.getCompletedPaths().size() != 0;
            }

            default: {
                return false;
            }
        }
    }

    public int getToolType() {
        return strokeManager.getDrawMode();
    }

    public void toggleStrokeVisible() {
        strokeManager.toggleVisible();
    }

    /**
     * Lets one-finger drags move the view instead of drawing until this is toggled back.
     */
    public void togglePanning() {
        panning = !panning;
    }

    public boolean isPanning() {
        return panning;
    }
}
