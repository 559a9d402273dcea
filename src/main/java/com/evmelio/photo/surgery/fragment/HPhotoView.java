package com.evmelio.photo.surgery.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.velvitia.base.util.BitmapUtils;

/**
 * Shows a photo fitted to the view. Mode 0 views it: two fingers zoom, one finger pans. Mode 1 crops
 * it: a frame over the photo that one finger moves (inside) or sizes (by a corner). The frame is
 * kept in the shown bitmap's pixels; cropAndSave writes that region of the original file.
 */
public class HPhotoView extends View {

    public static final int MODE_VIEW = 0;
    public static final int MODE_CROP = 1;

    private static final int DRAG_NONE = -1;
    private static final int DRAG_MOVE = 4;
    private static final int JPEG_QUALITY = 95;

    private Bitmap bitmap = null;
    private int fitWidth = 0;
    private int fitHeight = 0;
    private final Point originalSize = new Point(-1, -1);

    private int mode = MODE_VIEW;
    private boolean enableAnimation = false;

    /** Maps bitmap pixels to the view; while an animation runs it moves towards animation.matrix. */
    private final Matrix matrix = new Matrix();
    private final Matrix animFrom = new Matrix();
    private final TransformState animation = new TransformState();
    private boolean animating = false;

    private final RectF cropRect = new RectF();
    private int drag = DRAG_NONE;
    private float lastX, lastY;
    private final float handleRadius;
    private final ScaleGestureDetector scaleDetector;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 24 * density;
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                stopAnimation();
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    /** The view draws it on its next frame. */
    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
        invalidate();
    }

    /** The pixel size of the file the shown bitmap was decoded from. */
    public void setOriginalSize(Point size) {
        originalSize.set(size.x, size.y);
    }

    public void setCurrentMode(int mode) {
        this.mode = mode;
        drag = DRAG_NONE;
        invalidate();
    }

    /** Enters the mode with a fresh crop frame, as the crop screen opens. */
    public void setCurrentModeForCropEdit(int mode) {
        setCurrentMode(mode);
        initCropRegion();
    }

    public void setEnableAnimation(boolean enable) {
        enableAnimation = enable;
        if (!enable) {
            stopAnimation();
        }
    }

    /** The crop frame takes the whole photo, and the photo goes back to its fitted place. */
    public void initCropRegion() {
        if (bitmap != null) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        reset();
    }

    /** Undoes zoom and pan: the photo fits the view and is centred. */
    public void reset() {
        Matrix fit = fitMatrix();
        if (fit == null) {
            return;
        }
        if (enableAnimation) {
            animFrom.set(matrix);
            animation.reset();
            animation.matrix.set(fit);
            animation.startTime = SystemClock.uptimeMillis();
            animating = true;
        } else {
            stopAnimation();
            matrix.set(fit);
        }
        invalidate();
    }

    /** Fits a bitmap of another size than the last one (a new photo), then redraws. */
    public void refresh() {
        if (bitmap != null && (bitmap.getWidth() != fitWidth || bitmap.getHeight() != fitHeight)) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            reset();
        }
        invalidate();
    }

    /** Drops and recycles the bitmap; the view shows nothing afterwards. */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    /**
     * Writes the framed region of the original file src, at the original's own pixel size, to dst
     * as JPEG. Returns false when nothing is shown or the file cannot be decoded or written.
     */
    public boolean cropAndSave(Activity activity, String src, String dst) {
        int shownWidth, shownHeight;
        if (bitmap == null || cropRect.isEmpty()) {
            return false;
        }
        shownWidth = bitmap.getWidth();
        shownHeight = bitmap.getHeight();
        Point size = new Point(originalSize);
        if (size.x <= 0 || size.y <= 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, options);
            size.set(options.outWidth, options.outHeight);
        }
        if (size.x <= 0 || size.y <= 0) {
            return false;
        }
        // The frame in the original's pixels, so the decoder's ratio is 1 and nothing is rounded
        // at the shown size.
        float sx = (float) size.x / shownWidth;
        float sy = (float) size.y / shownHeight;
        Rect region = new Rect(Math.round(cropRect.left * sx), Math.round(cropRect.top * sy),
                Math.round(cropRect.right * sx), Math.round(cropRect.bottom * sy));
        Bitmap cropped;
        try {
            cropped = PhotoDecoder.decodeCroppedRegion(src, size.x, size.y, region, Math.max(size.x, size.y));
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (cropped == null) {
            return false;
        }
        boolean saved = BitmapUtils.saveJpeg(cropped, dst, JPEG_QUALITY);
        cropped.recycle();
        return saved;
    }

    /** The matrix that fits the bitmap into the view, centred; null before layout or a bitmap. */
    private Matrix fitMatrix() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        fitWidth = bitmap.getWidth();
        fitHeight = bitmap.getHeight();
        float scale = Math.min((float) getWidth() / fitWidth, (float) getHeight() / fitHeight);
        Matrix fit = new Matrix();
        fit.setScale(scale, scale);
        fit.postTranslate((getWidth() - fitWidth * scale) / 2f, (getHeight() - fitHeight * scale) / 2f);
        return fit;
    }

    private void stopAnimation() {
        if (animating) {
            matrix.set(animation.matrix);
            animating = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stopAnimation();
        Matrix fit = fitMatrix();
        if (fit != null) {
            matrix.set(fit);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating) {
            float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - animation.startTime) / animation.duration);
            float[] from = new float[9];
            float[] to = new float[9];
            animFrom.getValues(from);
            animation.matrix.getValues(to);
            for (int i = 0; i < 9; i++) {
                from[i] += (to[i] - from[i]) * t;
            }
            matrix.setValues(from);
            animating = t < 1f;
            if (animating) {
                postInvalidateOnAnimation();
            }
        }
        // The owner may recycle the old bitmap before it hands over the new one.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (mode == MODE_CROP && !cropRect.isEmpty()) {
            RectF frame = new RectF();
            matrix.mapRect(frame, cropRect);
            RectF shown = new RectF(0, 0, fitWidth, fitHeight);
            matrix.mapRect(shown);
            canvas.drawRect(shown.left, shown.top, shown.right, frame.top, shadePaint);
            canvas.drawRect(shown.left, frame.bottom, shown.right, shown.bottom, shadePaint);
            canvas.drawRect(shown.left, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, shown.right, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
            float r = handleRadius / 3;
            canvas.drawCircle(frame.left, frame.top, r, framePaint);
            canvas.drawCircle(frame.right, frame.top, r, framePaint);
            canvas.drawCircle(frame.left, frame.bottom, r, framePaint);
            canvas.drawCircle(frame.right, frame.bottom, r, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drag = mode == MODE_CROP ? findHandle(x, y) : DRAG_MOVE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                drag = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (drag != DRAG_NONE && !scaleDetector.isInProgress()) {
                    stopAnimation();
                    if (mode == MODE_CROP) {
                        dragFrame(x - lastX, y - lastY);
                    } else {
                        matrix.postTranslate(x - lastX, y - lastY);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drag = DRAG_NONE;
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** The corner (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) under the touch, else
     * DRAG_MOVE inside the frame, else DRAG_NONE. */
    private int findHandle(float x, float y) {
        RectF frame = new RectF();
        matrix.mapRect(frame, cropRect);
        float[] xs = {frame.left, frame.right, frame.left, frame.right};
        float[] ys = {frame.top, frame.top, frame.bottom, frame.bottom};
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - xs[i], y - ys[i]) <= handleRadius) {
                return i;
            }
        }
        return frame.contains(x, y) ? DRAG_MOVE : DRAG_NONE;
    }

    /** Moves the frame or one corner by a view distance, within the photo and no smaller than two
     * handles across. */
    private void dragFrame(float dx, float dy) {
        float scale = matrix.mapRadius(1f);
        dx /= scale;
        dy /= scale;
        float min = Math.min(2 * handleRadius / scale, Math.min(fitWidth, fitHeight));
        RectF r = cropRect;
        if (drag == DRAG_MOVE) {
            dx = Math.max(-r.left, Math.min(fitWidth - r.right, dx));
            dy = Math.max(-r.top, Math.min(fitHeight - r.bottom, dy));
            r.offset(dx, dy);
            return;
        }
        if (drag == 0 || drag == 2) {
            r.left = Math.max(0, Math.min(r.right - min, r.left + dx));
        } else {
            r.right = Math.min(fitWidth, Math.max(r.left + min, r.right + dx));
        }
        if (drag == 0 || drag == 1) {
            r.top = Math.max(0, Math.min(r.bottom - min, r.top + dy));
        } else {
            r.bottom = Math.min(fitHeight, Math.max(r.top + min, r.bottom + dy));
        }
    }
}
