/*
 * Records a finger stroke as points in image space, turns them into a smoothed Path, and draws the
 * live stroke and earlier strokes onto a canvas. addPoint maps each screen point through the
 * inverse of the current view matrix. commitCurrentPath snapshots the points as a StrokePath
 * carrying the brush type, draw mode and width, and reset or clearCurrentPoints starts the next
 * stroke. One shared Paint is reconfigured before each draw, so colour, style and width come from
 * the item or settings being drawn. drawHistory and drawRecentPaths draw committed strokes only
 * when drawMode is TYPE_LINE, and each leaves out the newest bufferSize strokes.
 */
package com.evmelio.photo.surgery.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PathDrawer {
    static final int COLOR_RED = Color.RED;
    static final int COLOR_WHITE = Color.WHITE;
    /**
     * Alpha 160 of 255; drawRecentPaths uses these two colours to preview the live stroke.
     */
    static final int TRANSLUCENT_BLACK = Color.argb(160, 0, 0, 0);
    static final int TRANSLUCENT_WHITE = Color.argb(160, 255, 255, 255);
    static final String TAG = PathDrawer.class.getSimpleName();
    public static final int TYPE_FILL = 2;
    public static final int TYPE_LINE = 1;
    public static final int TYPE_OUTLINE = 4;
    /**
     * Committed strokes in drawing order with the newest last, which removeLastPaths relies on.
     */
    List<StrokePath> completedPaths = new ArrayList<>();
    List<Point2> currentPoints = new ArrayList<>();
    /**
     * Starts as TYPE_FILL; this controls paint style, path closing, and whether history is drawn.
     */
    int drawMode = 2;
    Matrix inverseMatrix = new Matrix();
    Paint paint = new Paint();
    /**
     * Compared with TYPE_LINE and TYPE_FILL when picking colours; starts as TYPE_LINE.
     */
    int brushType = 1;
    boolean visible = false;
    float strokeWidth = 5.0f;
    int strokeColor = Color.LTGRAY;

    public PathDrawer() {
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        // Rounds sharp joins between segments with a 4-pixel radius.
        this.paint.setPathEffect(new CornerPathEffect(4.0f));
        this.paint.setStrokeWidth(this.strokeWidth);
    }

    public void clearCurrentPoints() {
        this.currentPoints.clear();
    }

    // Builds a smoothed path from the recorded points: after the first, every second point is a
    // control point
    public Path buildPath() {
        Path path = new Path();
        // The index runs 0, 1, 3, 5 and so on. Five points give moveTo p0, quadTo(p1,p2),
        // quadTo(p3,p4). Four points end with lineTo p3, one point gives a bare moveTo, and no
        // points give an empty path.
        for (int i = 0; i < this.currentPoints.size(); i = (i == 0) ? 1 : i + 2) {
            Point2 pt = this.currentPoints.get(i);
            if (i == 0) {
                path.moveTo(pt.x, pt.y);
            } else if (i < this.currentPoints.size() - 1) {
                Point2 ptNext = this.currentPoints.get(i + 1);
                path.quadTo(pt.x, pt.y, ptNext.x, ptNext.y);
            } else {
                path.lineTo(pt.x, pt.y);
            }
        }
        return path;
    }

    public int commitCurrentPath() {
        // An empty stroke adds nothing, but the current number of stored strokes is still
        // returned.
        if (this.currentPoints.size() > 0) {
            this.completedPaths.add(new StrokePath(buildPath(), this.brushType, this.drawMode, this.strokeWidth));
            Log.d(TAG, "addCurrentPathToList path_type : " + this.brushType + ", pathsize : " + this.completedPaths.size());
        }
        return this.completedPaths.size();
    }

    public void clearCompletedPaths() {
        this.completedPaths.clear();
    }

    public StrokePath createPathItem() {
        // Builds the same snapshot as commitCurrentPath but does not store it in completedPaths.
        return new StrokePath(buildPath(), this.brushType, this.drawMode, this.strokeWidth);
    }

    // Maps a screen point back into image coordinates before recording it
    public void addPoint(float px, float py, Matrix inputTransformMatrix) {
        // If the matrix cannot be inverted, invert returns false and leaves inverseMatrix as it
        // was, so the previous inverse is applied. Example: for a view matrix scaling by 2, screen
        // point (200,100) is stored as (100,50).
        inputTransformMatrix.invert(this.inverseMatrix);
        float[] pts = new float[]{px, py};
        this.inverseMatrix.mapPoints(pts);
        this.currentPoints.add(new Point2(pts[0], pts[1]));
    }

    public void reset() {
        this.currentPoints.clear();
    }

    /**
     * In TYPE_LINE mode, a light tone gives near-white for TYPE_LINE brushes and grey 120 for
     * TYPE_FILL brushes; otherwise the colours are white and red. Any other brush gets white. In
     * every other mode, TYPE_LINE brushes are white and all others red.
     */
    private void applyColor(Paint p, int mode, int type, boolean lightTone) {
        int color;
        switch (mode) {
            case TYPE_LINE:
                if (!lightTone) {
                    if (type == TYPE_LINE) {
                        color = COLOR_WHITE;
                        break;
                    } else if (type == TYPE_FILL) {
                        color = COLOR_RED;
                        break;
                    }
                } else if (type == TYPE_LINE) {
                    color = Color.rgb(250, 250, 250);
                    break;
                } else if (type == TYPE_FILL) {
                    color = Color.rgb(120, 120, 120);
                    break;
                }
                // Reached only when the brush type is neither TYPE_LINE nor TYPE_FILL.
                color = COLOR_WHITE;
                break;
            default:
                switch (type) {
                    case TYPE_LINE:
                        color = COLOR_WHITE;
                        break;
                    default:
                        color = COLOR_RED;
                        break;
                }
        }
        p.setColor(color);
    }

    private void applyStyle(Paint p, int mode) {
        // Modes other than the three listed keep STROKE.
        Paint.Style style = Paint.Style.STROKE;
        switch (mode) {
            case TYPE_LINE:
                style = Paint.Style.STROKE;
                break;
            case TYPE_FILL:
                style = Paint.Style.FILL;
                break;
            case TYPE_OUTLINE:
                style = Paint.Style.STROKE;
                break;
        }
        p.setStyle(style);
    }

    public void drawCurrent(Canvas canvas) {
        if (this.currentPoints.size() > 0) {
            applyColor(this.paint, this.drawMode, this.brushType, true);
            applyStyle(this.paint, this.drawMode);
            this.paint.setStrokeWidth(this.strokeWidth);
            // Antialiasing is turned off for the live stroke and the earlier setting restored
            // afterwards, so later draws with the shared paint are unaffected.
            boolean isAntiAlias = this.paint.isAntiAlias();
            this.paint.setAntiAlias(false);
            Path path = buildPath();
            // Closing joins the last point back to the first so the fill covers the traced region.
            if (this.drawMode == TYPE_FILL) {
                path.close();
            }
            canvas.drawPath(path, this.paint);
            this.paint.setAntiAlias(isAntiAlias);
        }
    }

    public void drawPathItem(Canvas canvas, StrokePath item, boolean lightTone) {
        // Uses the item's own mode, type and width rather than the drawer's current settings.
        applyColor(this.paint, item.mode, item.type, lightTone);
        applyStyle(this.paint, item.mode);
        this.paint.setStrokeWidth(item.width);
        canvas.drawPath(item.path, this.paint);
    }

    // Draws at most the last 30 completed paths, leaving out the newest bufferSize ones
    public void drawHistory(Canvas canvas, int bufferSize) {
        if (this.drawMode == TYPE_LINE) {
            int first = 0;
            if (this.completedPaths.size() > 30) {
                first = this.completedPaths.size() - 30;
            }
            // Example: with 40 stored and bufferSize 2, indices 10 to 37 are drawn. If bufferSize
            // leaves end at or below first, nothing is drawn.
            int end = this.completedPaths.size() - bufferSize;
            Log.d(TAG, "=================> draw_smart_history start : " + first + ", end :" + end + ", pathSize : " + this.completedPaths.size());
            for (int i = first; i < end; i++) {
                StrokePath item = this.completedPaths.get(i);
                // History uses the light-tone palette, while drawRecentPaths uses the normal one.
                applyColor(this.paint, item.mode, item.type, true);
                applyStyle(this.paint, item.mode);
                this.paint.setStrokeWidth(item.width);
                canvas.drawPath(item.path, this.paint);
            }
        }
    }

    public void drawRecentPaths(Canvas canvas, int bufferSize, boolean drawCurrent) {
        // In TYPE_LINE mode, draws at most the last 10 strokes, minus the newest bufferSize ones.
        // For example, 15 stored with bufferSize 1 draws indices 5 to 13.
        if (this.drawMode == TYPE_LINE) {
            int idxStart = 0;
            if (this.completedPaths.size() > 10) {
                idxStart = this.completedPaths.size() - 10;
            }
            for (int i = idxStart; i < this.completedPaths.size() - bufferSize; i++) {
                StrokePath lastItem = this.completedPaths.get(i);
                applyColor(this.paint, lastItem.mode, lastItem.type, false);
                applyStyle(this.paint, lastItem.mode);
                this.paint.setStrokeWidth(lastItem.width);
                canvas.drawPath(lastItem.path, this.paint);
            }
        }
        if (drawCurrent && this.currentPoints.size() > 0) {
            // The live stroke is drawn as an outline in translucent white for TYPE_LINE brushes
            // and translucent black otherwise.
            if (this.brushType == TYPE_LINE) {
                this.paint.setColor(TRANSLUCENT_WHITE);
            } else {
                this.paint.setColor(TRANSLUCENT_BLACK);
            }
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(this.strokeWidth);
            canvas.drawPath(buildPath(), this.paint);
        }
    }

    public void setBrushType(int type) {
        this.brushType = type;
    }

    public int getBrushType() {
        return this.brushType;
    }

    public void setDrawMode(int mode) {
        this.drawMode = mode;
    }

    public int getDrawMode() {
        return this.drawMode;
    }

    public void setStrokeWidth(float stroke) {
        this.strokeWidth = stroke;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * The shown code only stores and flips this flag; no drawing method here reads it.
     */
    public void toggleVisible() {
        this.visible = !this.visible;
    }

    public void updateStrokeWidth(float stroke) {
        // Same effect as setStrokeWidth; committed strokes keep the width they were stored with.
        this.strokeWidth = stroke;
    }

    public List<StrokePath> getCompletedPaths() {
        return this.completedPaths;
    }

    public void removeLastPaths(int count) {
        // Stops once the list is empty, so a count larger than the list simply empties it.
        for (int i = 0; i < count && this.completedPaths.size() != 0; i++) {
            this.completedPaths.remove(this.completedPaths.size() - 1);
        }
    }
}
