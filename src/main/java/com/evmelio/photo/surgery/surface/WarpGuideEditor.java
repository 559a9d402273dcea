/*
 * Edits guide strokes, which are polylines of points in a 640 by 800 guide space, and turns them
 * into warp meshes and grid deformations for an image. Stroke input passes through isPointAllowed
 * and snapPoint into strokes. updateWarp or updateWarpPoints then flattens strokes and the
 * committed originalStrokes, in order, into the view-space lists sourcePoints and meshPoints, and
 * computeWarpedMesh triangulates them into flat triangle arrays with per-point index links. A
 * separate 65 by 65 grid runs through baseGrid, savedGrid and warpedGrid: beginTouch picks one
 * source point, onTouchAction and nudgeHandle move it and recompute warpedGrid from savedGrid, and
 * saveGridFromWarped makes the result the base for the next edit. pushUndoState keeps up to ten
 * copies of savedGrid, and undo copies them back into warpedGrid; strokes round-trip through a
 * JSON string.
 */
package com.evmelio.photo.surgery.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvitia.base.util.DisplayUtils;
import com.evmelio.photo.surgery.geometry.Triangle;
import com.evmelio.photo.surgery.geometry.Triangulation;
import com.evmelio.photo.surgery.geometry.Vertex;
import com.evmelio.photo.surgery.guide.AppData;

public class WarpGuideEditor {
	static final String TAG = WarpGuideEditor.class.getSimpleName();

	// Resolution of the warp grid
	public static final int GRID_ROWS = 64, GRID_COLS = 64;
	/**
	 * Vertex count of a full grid: 65 by 65 gives 4225 vertices, stored as 8450 interleaved
	 * floats. drawMeshPoints and getWarpedMeshIfReady compare array lengths against twice this
	 * value to tell a full grid from a triangle list.
	 */
	private static final int GRID_POINT_COUNT = ((GRID_COLS + 1) * (GRID_ROWS + 1));
	/**
	 * onTouchAction adds half of the incoming x and y to touchOffset. For example, an offset of
	 * (100,200) and an input x of 40 give 120.
	 */
	public static final float DRAG_SCALE = 0.5f;

	/**
	 * Display modes cycled by toggleDisplayMode and read by the drawing methods to decide what to
	 * show.
	 */
	public static final int DISPLAY_HIDDEN = 0;
	public static final int DISPLAY_HANDLES = 1;
	public static final int DISPLAY_MESH = 2;

	// Guide view size
	public static final int VIEW_WIDTH  = 640, VIEW_HEIGHT = 800;
	/**
	 * Minimum distance, in guide units, between a new stroke point and every existing one;
	 * isPointAllowed drops anything closer than 30.
	 */
	public static final float TOUCH_SLOP_PX = 30.0f;

	/**
	 * Only EDIT_MESH_POINTS changes behaviour in drawStrokePath, tryTouch, onTouchAction and
	 * updateTouchOffset; every other value takes their default branch, which works on strokes.
	 */
	public static final int EDIT_STROKES = 0;
	public static final int EDIT_GUIDE_LINE = 1;
	public static final int EDIT_SHAPE = 2;
	public static final int EDIT_SLIDER = 3;
	public static final int EDIT_MESH_POINTS = 4;

	/**
	 * applyTranslateWarp handles LINEAR and RADIAL, while applyWarpFalloff handles SMOOTH and the
	 * literal type 3. drawTouchIndicator draws its inner circle for RADIAL and 3.
	 */
	public static final int WARP_LINEAR = 0;
	public static final int WARP_RADIAL = 1;
	public static final int WARP_SMOOTH = 2;

	public static final int FALLOFF_NONE = 0;
	public static final int FALLOFF_HARD = 1;
	public static final int FALLOFF_SOFT = 2;

	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_DASHED = 1;
	public static final int STYLE_FILLED = 2;
	public static final int STYLE_OUTLINED = 3;

	/**
	 * An ordered polyline. The order of points within and across strokes defines the flattened
	 * index that links each stroke point to sourcePoints, meshPoints and the link lists.
	 */
	public static class GuideStroke {
		public List<PointF> points = new ArrayList<PointF>();
		public GuideStroke() {
		}

		/**
		 * Stores a new PointF, so the stroke holds its own copy of the coordinates.
		 */
		public void addPoint(final float x, final float y) {
			PointF point = new PointF(x, y);
			points.add(point);
		}

		/**
		 * Removes only the first point whose coordinates exactly equal (x, y), with no tolerance;
		 * if nothing matches, the list is left unchanged.
		 */
		public void removePoint(final float x, final float y) {
			for (int i = 0; i < this.points.size(); i++) {
				PointF point = this.points.get(i);

				if (point.equals(x, y)) {
					this.points.remove(i);
					break;
				}
			}
		}

		/**
		 * Returns null for an empty stroke; a single point yields a path holding only a moveTo.
		 */
		public Path toPath() {
			Path path = null;
			PointF point;
			if (points.size() == 0) {
				path = null;
			} else {
				path = new Path();
				point = points.get(0);
				path.moveTo(point.x, point.y);
				for (int i = 1; i < points.size(); i++) {
					point = points.get(i);
					path.lineTo(point.x, point.y);
				}
			}
			return path;
		}
	}

	/**
	 * Half-size of the enclosing triangle used by computeWarpedMesh. Triangles with any vertex at
	 * or beyond plus or minus 10000 are discarded, so real points must lie strictly inside that
	 * range.
	 */
	protected static int COORD_LIMIT = 10000;
	public int activeTool = 0;
	int editMode = EDIT_STROKES, subMode = EDIT_STROKES, warpType = WARP_SMOOTH;

	List<GuideStroke> strokes = new ArrayList<GuideStroke>(); 			// current guide strokes
	/**
	 * Rebuilt as a deep copy of strokes by resetOriginalStrokes, then moved point by point in
	 * commitMeshEdits.
	 */
	List<GuideStroke> originalStrokes = new ArrayList<GuideStroke>();	// committed guide strokes
	/**
	 * Composite set by updateWarp and updateWarpPoints (normToBitmap followed by the inverse of
	 * bitmapToNorm); commitMeshEdits inverts it, so it is meaningful only after one of those
	 * calls.
	 */
	Matrix transform = new Matrix();
	/**
	 * Index into strokes, paired with selectedPoint; -1 means no stroke point is selected.
	 */
	int selectedStroke = -1;
	int selectedPoint = -1;
	/**
	 * Index shared by meshPoints and sourcePoints; -1 means none. The warp methods only act when
	 * it is in range for both lists.
	 */
	int selectedMeshIndex = -1;
	/**
	 * Position of the selected point when the drag was anchored. onTouchAction places the point at
	 * this anchor plus the scaled displacement.
	 */
	PointF touchOffset = new PointF(-1f, -1f);
	Paint strokePaint = new Paint();
	Paint handlePaint = new Paint();
	Paint outlinePaint = new Paint();
	Path strokePath = new Path();
	/**
	 * View-space start positions. The warp and interpolation code requires this list to match
	 * meshPoints in size, so that index i pairs a source with its moved position.
	 */
	List<PointF> sourcePoints = new ArrayList<PointF>();
	List<PointF> meshPoints = new ArrayList<PointF>();

	/**
	 * Interleaved x,y arrays. initGrid makes all three regular 65 by 65 grids, while updateWarp
	 * and updateWarpPoints replace baseGrid (and updateWarp also warpedGrid) with triangle lists
	 * of 6 floats per triangle.
	 */
	public float[] baseGrid = null, savedGrid = null, warpedGrid = null;

	/**
	 * For one input point, the index of every vertex slot in a mesh array at exactly that
	 * position; a point shared by five triangles gets five entries.
	 */
	public static class PointIndexList {
		List<Integer> indices = new ArrayList<Integer>();
	}

	/**
	 * Parallel to the point list that built baseGrid, and filled by computeWarpedMesh. warpedLinks
	 * plays the same role for warpedGrid in updateWarp.
	 */
	List<PointIndexList> sourceLinks = new ArrayList<PointIndexList>();
	List<PointIndexList> warpedLinks = new ArrayList<PointIndexList>();

	public int displayMode = DISPLAY_HANDLES;
	/**
	 * When set, drawTouchIndicator draws an indicator at a screen touch even while no touchPoint
	 * is active.
	 */
	public boolean mirrored = false;
	/**
	 * Radius of warp influence in grid units. It also sets the size of the drawn indicator and the
	 * step size of nudgeHandle.
	 */
	public float handleRadius = 10;
	/**
	 * (-1,-1) means no active touch; beginTouch sets it, and cancelTouch and clearTouchPoint reset
	 * it.
	 */
	PointF touchPoint = new PointF(-1, -1);

	/**
	 * Set by both warp methods and cleared by beginTouch and pushUndoState; pushUndoState records
	 * nothing unless it is set.
	 */
	boolean hasPendingSnapshot = false;
	/**
	 * Once the stack holds 10 entries, pushUndoState drops the oldest before adding.
	 */
	static final int UNDO_LIMIT = 10;
	public static class MeshSnapshot {
		public float[] snapshot = null;
	}
	/**
	 * The newest snapshot is at the end of the list.
	 */
	List<MeshSnapshot> undoStack = new ArrayList<MeshSnapshot>();

	/**
	 * Rejects points outside [0,640) by [0,800) and points within 30 units (Euclidean) of any
	 * point in any stroke. For example, with (100,100) already present, (120,110) is about 22.4
	 * away and is rejected.
	 */
	private boolean isPointAllowed(float x, float y) {
		if (x < 0 || x >= VIEW_WIDTH || y < 0 || y >= VIEW_HEIGHT) {
			return false;
		}
		for (GuideStroke stroke : strokes) {
			for (PointF point : stroke.points) {
				float deltaX = x - point.x;
				float deltaY = y - point.y;
				float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
				if (TOUCH_SLOP_PX > distance) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Always appends to the last stroke, creating one if there are none; rejected points leave the
	 * strokes unchanged.
	 */
	private void appendPoint(final float x, final float y) {
		GuideStroke stroke;
		if (!isPointAllowed(x, y)) {
			return;
		}
		if (strokes.size() == 0) {
			stroke = new GuideStroke();
			strokes.add(stroke);
		}
		stroke = strokes.get(strokes.size() - 1);
		stroke.addPoint(x, y);
	}

	/**
	 * The new stroke is added even when its first point is rejected. The stroke then stays empty,
	 * and later extendStroke points go into it.
	 */
	public void startStroke(final float x, final float y) {
		GuideStroke stroke;
		stroke = new GuideStroke();
		strokes.add(stroke);
		appendPoint(x, y);
	}

	public void extendStroke(final float x, final float y) {
		appendPoint(x, y);
	}

	/**
	 * Scans backward for the last point of the last non-empty stroke, and returns null if nothing
	 * is found.
	 */
	private PointF findLastPoint() {
		PointF point, lastPoint = null;
		GuideStroke stroke;

		if (strokes.size() == 0) {
			return null;
		}
		// Returns null when the first stroke is empty, even if later strokes hold points;
		// snapPoint then appends without snapping.
		stroke = strokes.get(0);
		if (stroke.points.size() == 0) {
			return null;
		}
		for (int i = strokes.size() - 1; i >= 0; i--) {
			stroke = strokes.get(i);
			int points_index = stroke.points.size() - 1;

			if (points_index >= 0) {
				point = stroke.points.get(points_index);
				lastPoint = point;
				break;
			}
		}
		return lastPoint;
	}

	/**
	 * Axis lock that keeps the dominant direction of motion. With last (100,100) and new
	 * (150,110), |dx| = 50 beats |dy| = 10, so (150,100) is appended; on a tie the x is kept
	 * instead.
	 */
	public void snapPoint(final float x, final float y) {
		PointF lastPoint = findLastPoint();

		if (lastPoint == null) {
			appendPoint(x, y);
		} else if (Math.abs((lastPoint.x - x)) > Math.abs(lastPoint.y - y)) {
			appendPoint(x, lastPoint.y);
		} else {
			appendPoint(lastPoint.x, y);
		}
	}

	/**
	 * Builds every stroke into one shared path and draws it with a single paint, so the width and
	 * alpha apply to all strokes at once.
	 */
	private void drawStrokePath(Canvas canvas, int mode, int size, int alpha) {
		List<GuideStroke> list = strokes;

		strokePaint.setStrokeWidth(size);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setDither(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeJoin(Join.ROUND);
		strokePaint.setStrokeCap(Cap.ROUND);
		// A new CornerPathEffect is created on each call and rounds polyline corners with radius
		// 8.
		strokePaint.setPathEffect(new CornerPathEffect(8));
		strokePaint.setAntiAlias(true);
		strokePaint.setAlpha(alpha);
		strokePath.reset();

		switch (mode) {
		// Uses the strokes only for their point counts and takes coordinates from meshPoints by
		// running flattened index. meshPoints must therefore hold at least as many entries as
		// there are stroke points, or get throws.
		case EDIT_MESH_POINTS:
			int index = 0;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).points.size() > 1) {
					strokePath.moveTo(meshPoints.get(index).x, meshPoints.get(index).y);
				}
				// The index advances for every stroke point, including single-point strokes, so it
				// stays aligned with the flattening order.
				for (int j = 0; j < list.get(i).points.size(); j++, index++) {
					if (j == 0) {
						strokePath.moveTo(meshPoints.get(index).x, meshPoints.get(index).y);
					} else {
						strokePath.lineTo(meshPoints.get(index).x, meshPoints.get(index).y);
					}
				}
			}
			break;
		default:
			// Strokes with fewer than two points add nothing to the path.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).points.size() > 1) {
					strokePath.moveTo(list.get(i).points.get(0).x, list.get(i).points.get(0).y);
					for (int j = 1; j < list.get(i).points.size(); j++) {
						PointF point = list.get(i).points.get(j);

						strokePath.lineTo(point.x, point.y);
					}
				}
			}
			break;
		}
		canvas.drawPath(strokePath, strokePaint);
	}

	/**
	 * Expects 6 floats per triangle, three x,y pairs in a row, as computeWarpedMesh returns. It
	 * draws radius-4 vertex dots and the three edges, and ignores trailing floats that do not fill
	 * a triangle.
	 */
	public void drawTriangleWireframe(float[] triangles, Canvas canvas, int color) {
		if (triangles != null) {
			Paint trianglePaint = new Paint();
			trianglePaint.setColor(color);
			trianglePaint.setStyle(Style.FILL_AND_STROKE);
			trianglePaint.setStrokeWidth(2.0f);

			Paint linePaint = new Paint();
			linePaint.setColor(Color.WHITE);
			linePaint.setStyle(Style.STROKE);
			linePaint.setStrokeWidth(1.0f);
			int length = triangles.length / 6;
			for (int i = 0; i < length; i++) {
				canvas.drawCircle(triangles[(i * 6) + 0], triangles[(i * 6) + 1], 4, trianglePaint);
				canvas.drawCircle(triangles[(i * 6) + 2], triangles[(i * 6) + 3], 4, trianglePaint);
				canvas.drawCircle(triangles[(i * 6) + 4], triangles[(i * 6) + 5], 4, trianglePaint);

				canvas.drawLine(triangles[(i * 6) + 0], triangles[(i * 6) + 1], triangles[(i * 6) + 2], triangles[(i * 6) + 3], linePaint);
				canvas.drawLine(triangles[(i * 6) + 2], triangles[(i * 6) + 3], triangles[(i * 6) + 4], triangles[(i * 6) + 5], linePaint);
				canvas.drawLine(triangles[(i * 6) + 4], triangles[(i * 6) + 5], triangles[(i * 6) + 0], triangles[(i * 6) + 1], linePaint);
			}
		}

	}

	/**
	 * Draws only when the array is a full 65 by 65 grid (8450 floats), with each vertex as a
	 * radius-2 dot; any other length draws nothing.
	 */
	public void drawMeshPoints(float[] meshpoints, Canvas canvas, int color) {
		if (meshpoints != null) {
			if (meshpoints.length == GRID_POINT_COUNT * 2) {
				Paint meshpointsPaint = new Paint();
				meshpointsPaint.setColor(color);
				meshpointsPaint.setStyle(Style.FILL_AND_STROKE);
				meshpointsPaint.setStrokeWidth(1.0f);

				Paint linePaint = new Paint();
				linePaint.setColor(Color.WHITE);
				linePaint.setStyle(Style.STROKE);
				linePaint.setStrokeWidth(1.5f);
				int length = meshpoints.length / 2;
				for (int i = 0; i < length; i++) {
					canvas.drawCircle(meshpoints[(i * 2) + 0], meshpoints[(i * 2) + 1], 2, meshpointsPaint);
				}
			}
		}

	}

	/**
	 * Renders the same way as drawTriangleWireframe; only the gate below differs.
	 */
	public void drawTriangleWireframeIfEnabled(float[] triangles, Canvas canvas, int color) {
		// Draws whenever AppData.showMesh is set, and otherwise only in DISPLAY_MESH.
		if (AppData.showMesh ? triangles != null : (triangles != null && displayMode == DISPLAY_MESH)) {
			Paint trianglePaint = new Paint();
			trianglePaint.setColor(color);
			trianglePaint.setStyle(Style.FILL_AND_STROKE);
			trianglePaint.setStrokeWidth(2.0f);

			Paint linePaint = new Paint();
			linePaint.setColor(Color.WHITE);
			linePaint.setStyle(Style.STROKE);
			linePaint.setStrokeWidth(1.0f);
			int length = triangles.length / 6;
			for (int i = 0; i < length; i++) {
				canvas.drawCircle(triangles[(i * 6) + 0], triangles[(i * 6) + 1], 4, trianglePaint);
				canvas.drawCircle(triangles[(i * 6) + 2], triangles[(i * 6) + 3], 4, trianglePaint);
				canvas.drawCircle(triangles[(i * 6) + 4], triangles[(i * 6) + 5], 4, trianglePaint);

				canvas.drawLine(triangles[(i * 6) + 0], triangles[(i * 6) + 1], triangles[(i * 6) + 2], triangles[(i * 6) + 3], linePaint);
				canvas.drawLine(triangles[(i * 6) + 2], triangles[(i * 6) + 3], triangles[(i * 6) + 4], triangles[(i * 6) + 5], linePaint);
				canvas.drawLine(triangles[(i * 6) + 4], triangles[(i * 6) + 5], triangles[(i * 6) + 0], triangles[(i * 6) + 1], linePaint);
			}
		}

	}

	/**
	 * The stroke path is drawn only in DISPLAY_HANDLES. The selected mesh point is drawn red in
	 * every display mode, while the other mesh points appear only in DISPLAY_HANDLES.
	 */
	public void drawPointHandles(Canvas canvas) {
		PointF point;

		handlePaint.setAntiAlias(true);
		outlinePaint.setAntiAlias(true);

		if (displayMode == DISPLAY_HANDLES) {
			drawStrokePath(canvas, editMode, 2, 100);
		}
		handlePaint.setStrokeWidth(2);
		handlePaint.setColor(Color.WHITE);
		handlePaint.setStyle(Style.FILL_AND_STROKE);

		outlinePaint.setStrokeWidth(2);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Style.STROKE);

		int index = 0;
		for (int i = 0; i < meshPoints.size(); i++) {
			// index and i advance together, so point is always meshPoints[i].
			point = meshPoints.get(index++);
			if (i == selectedMeshIndex) {
				handlePaint.setColor(Color.RED);
				canvas.drawCircle(point.x, point.y, 5, handlePaint);
				canvas.drawCircle(point.x, point.y, 5, outlinePaint);
				// Restores white so the handles after the selected one are not drawn red.
				handlePaint.setColor(Color.WHITE);
			} else {
				if (displayMode == DISPLAY_HANDLES) {
					canvas.drawCircle(point.x, point.y, 5, handlePaint);
					canvas.drawCircle(point.x, point.y, 5, outlinePaint);
				}
			}
		}
	}

	/**
	 * Draws an opaque 5-wide path and large radius-11 handles on every current stroke point, with
	 * no selection highlight. Passing EDIT_GUIDE_LINE forces the branch that reads strokes rather
	 * than meshPoints.
	 */
	public void drawStrokeHandles(Canvas canvas) {
		PointF point;
		List<GuideStroke> strokes = this.strokes;

		handlePaint.setAntiAlias(true);
		outlinePaint.setAntiAlias(true);
		drawStrokePath(canvas, EDIT_GUIDE_LINE, 5, 255);
		handlePaint.setStrokeWidth(2);
		handlePaint.setColor(Color.WHITE);
		handlePaint.setStyle(Style.FILL_AND_STROKE);

		outlinePaint.setStrokeWidth(2);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Style.STROKE);

		for (int i = 0; i < strokes.size(); i++) {
			for (int j = 0; j < strokes.get(i).points.size(); j++) {
				point = strokes.get(i).points.get(j);

				canvas.drawCircle(point.x, point.y, 11, handlePaint);
				canvas.drawCircle(point.x, point.y, 11, outlinePaint);
			}
		}
	}

	/**
	 * Draws current strokes as white handles, then committed originalStrokes as blue handles on
	 * top, which shows how far each point has moved from its committed position.
	 */
	public void drawAllHandles(Canvas canvas) {
		List<GuideStroke> strokes = this.strokes;
		List<GuideStroke> originalStrokes = this.originalStrokes;
		PointF point;

		handlePaint.setAntiAlias(true);
		outlinePaint.setAntiAlias(true);
		drawStrokePath(canvas, EDIT_SLIDER, 2, 100);

		handlePaint.setStrokeWidth(2);
		handlePaint.setColor(Color.WHITE);

		handlePaint.setStyle(Style.FILL_AND_STROKE);
		outlinePaint.setStrokeWidth(2);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Style.STROKE);

		for (int i = 0; i < strokes.size(); i++) {
			for (int j = 0; j < strokes.get(i).points.size(); j++) {
				point = strokes.get(i).points.get(j);

				canvas.drawCircle(point.x, point.y, 5, handlePaint);
				canvas.drawCircle(point.x, point.y, 5, outlinePaint);
			}
		}
		// The local variable is redirected so the same loop body draws the committed strokes.
		strokes = originalStrokes;
		handlePaint.setColor(Color.BLUE);
		for (int i = 0; i < strokes.size(); i++) {
			for (int j = 0; j < strokes.get(i).points.size(); j++) {
				point = strokes.get(i).points.get(j);

				canvas.drawCircle(point.x, point.y, 5, handlePaint);
				canvas.drawCircle(point.x, point.y, 5, outlinePaint);
			}
		}
	}

	/**
	 * Packs its result into a RectF field by field rather than as a rectangle: left is x shifted
	 * by radius toward the centre, top is y, and bottom is 0. With width 1000, x = 300 gives left
	 * 310 and side 1, while x = 700 gives left 690 and side 2.
	 */
	private RectF computeHandleBounds(float x, float y, float radius, int width) {
		float left = 0;
		float top = 0;
		int side;

		if (x < width / 2f) {
			left = x + radius;
			side = 1;
		} else {
			left = x - radius;
			side = 2;
		}
		// right holds the side flag: 1 for the left half, 2 for the right half
		return new RectF(left, y, side, top);
	}

	/**
	 * Handles three cases: no active touch with mirrored set, where the screen touch is mapped
	 * back through the inverse screenTransform; an active touchPoint, with a RADIAL offset; and
	 * neither, which draws nothing and returns an all-zero RectF.
	 */
	public RectF drawTouchIndicator(Canvas canvas, Matrix screenTransform, int screenTouchX, int screenTouchY, int width, Bitmap image) {
		float centerX = 0, centerY = 0, offsetX, offsetY;

		// A negative touchPoint.x means no touch is active, so the indicator follows the raw
		// screen position instead.
		if (touchPoint.x < 0 && mirrored) {
			// from screen coordinates to bitmap coordinates
			Matrix toBitmapMatrix = new Matrix();
			screenTransform.invert(toBitmapMatrix);
			float[] bitmapCoords = new float[] { screenTouchX, screenTouchY };
			toBitmapMatrix.mapPoints(bitmapCoords);
			centerX = bitmapCoords[0];
			centerY = bitmapCoords[1];

			handlePaint.setAntiAlias(true);
			handlePaint.setStyle(Style.STROKE);
			handlePaint.setStrokeWidth(1.5f);
			handlePaint.setColor(Color.WHITE);
			offsetX = 0f;
			offsetY = 0f;
		} else if (touchPoint.x >= 0 && touchPoint.y >= 0) {
			handlePaint.setAntiAlias(true);
			handlePaint.setStyle(Style.STROKE);
			handlePaint.setStrokeWidth(1.5f);
			handlePaint.setColor(Color.WHITE);
			centerX = touchPoint.x;
			centerY = touchPoint.y;
			// offset of the dragged point from its source
			switch (warpType) {
			// LINEAR, SMOOTH and unknown types use no offset, so only RADIAL shifts the inner
			// circle.
			case WARP_LINEAR:
				offsetX = 0f;
				offsetY = 0f;
				break;
			case WARP_RADIAL:
				// The same range guard as the warp methods; without a valid pairing of selected
				// source and mesh point, no offset is drawn.
				if (sourcePoints == null || sourcePoints.size() == 0 || selectedMeshIndex < 0 || selectedMeshIndex >= sourcePoints.size() || sourcePoints.size() != meshPoints.size()) {
					offsetX = 0f;
					offsetY = 0f;
					break;
				}
				// The offset is the selected point's displacement from its source, so the inner
				// circle shows where the drag has moved it.
				offsetX = meshPoints.get(selectedMeshIndex).x - sourcePoints.get(selectedMeshIndex).x;
				offsetY = meshPoints.get(selectedMeshIndex).y - sourcePoints.get(selectedMeshIndex).y;
				break;
			case WARP_SMOOTH:
				offsetX = 0f;
				offsetY = 0f;
				break;
			default:
				offsetX = 0f;
				offsetY = 0f;
				break;
			}
		} else {
			return new RectF(0f, 0f, 0f, 0f);
		}
		// The outer circle always marks the full radius of influence.
		canvas.drawCircle(centerX, centerY, handleRadius, handlePaint);
		switch (warpType) {
		case WARP_LINEAR:
			break;
		case WARP_RADIAL:
		// Type 3 shares the inner circle with RADIAL; in the mirrored case the offset is zero, so
		// that circle is concentric.
		case 3:
			canvas.drawCircle(centerX + offsetX, centerY + offsetY, handleRadius / 2f, handlePaint);
			break;
		default:
			break;
		}
		return computeHandleBounds(centerX, centerY, handleRadius, width);
	}

	/**
	 * Outlines the 640 by 800 guide area in orange and adds a 64-unit crosshair at its centre
	 * (320,400). It then draws the stroke path and handles, with the selected stroke point in red.
	 */
	public void drawGuideOverlay(Canvas canvas) {
		PointF point;
		List<GuideStroke> shapes = strokes;

		handlePaint.setAntiAlias(true);
		outlinePaint.setAntiAlias(true);
		handlePaint.setStrokeWidth(1.5f);
		handlePaint.setStyle(Style.STROKE);
		handlePaint.setColor(Color.parseColor("#eb7e00"));
		canvas.drawRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT, handlePaint);
		canvas.drawLine(VIEW_WIDTH / 2 - 32, VIEW_HEIGHT / 2, VIEW_WIDTH / 2 + 32, VIEW_HEIGHT / 2, handlePaint);
		canvas.drawLine(VIEW_WIDTH / 2, VIEW_HEIGHT / 2 - 32, VIEW_WIDTH / 2, VIEW_HEIGHT / 2 + 32, handlePaint);
		drawStrokePath(canvas, editMode, 2, 100);

		handlePaint.setStrokeWidth(2);
		handlePaint.setColor(Color.WHITE);
		handlePaint.setStyle(Style.FILL_AND_STROKE);

		outlinePaint.setStrokeWidth(2);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Style.STROKE);

		for (int i = 0; i < shapes.size(); i++) {
			for (int j = 0; j < shapes.get(i).points.size(); j++) {
				point = shapes.get(i).points.get(j);
				if (i == selectedStroke && j == selectedPoint) {
					handlePaint.setColor(Color.RED);
					canvas.drawCircle(point.x, point.y, 5, handlePaint);
					canvas.drawCircle(point.x, point.y, 5, outlinePaint);
					handlePaint.setColor(Color.WHITE);
				} else {
					canvas.drawCircle(point.x, point.y, 5, handlePaint);
					canvas.drawCircle(point.x, point.y, 5, outlinePaint);
				}
			}
		}
	}

	/**
	 * Anchors touchOffset at the picked point's current position, so that later drag displacements
	 * move it relative to where it was.
	 */
	private void selectStrokePoint(int stroke, int point, float x, float y) {
		selectedStroke = stroke;
		selectedPoint = point;
		touchOffset.set(x, y);
	}

	private void selectMeshPoint(int index, float x, float y) {
		selectedMeshIndex = index;
		touchOffset.set(x, y);
	}

	public void clearSelection() {
		selectedStroke = -1;
		selectedPoint = -1;
		selectedMeshIndex = -1;
		touchOffset.set(-1, -1);
	}

	/**
	 * Square hit test of side 2 times threshold around each point, in truncated ints; the first
	 * match in stroke order wins, not the nearest. For threshold 10, point (100.7,50.2) gives rect
	 * (90,40,110,60), and Rect.contains excludes the right and bottom edges, so x = 110 misses.
	 */
	private boolean findStrokePointAt(float x, float y, float threshold) {
		boolean found = false;
		Rect rect = new Rect();
		List<GuideStroke> strokes = this.strokes;

		for (int i = 0; i < strokes.size(); i++) {
			GuideStroke stroke = strokes.get(i);

			for (int j = 0; j < stroke.points.size(); j++) {
				PointF pt = stroke.points.get(j);
				rect.set((int) (pt.x - threshold), (int) (pt.y - threshold), (int) (pt.x + threshold), (int) (pt.y + threshold));
				if (rect.contains((int) x, (int) y)) {
					selectStrokePoint(i, j, pt.x, pt.y);
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		return found;
	}

	/**
	 * The same square test over meshPoints; a hit selects that mesh index and anchors touchOffset
	 * there.
	 */
	private boolean findMeshPointAt(float x, float y, float threshold) {
		boolean found = false;
		Rect rect = new Rect();
		for (int i = 0; i < meshPoints.size(); i++) {
			PointF pt = meshPoints.get(i);
			rect.set((int) (pt.x - threshold), (int) (pt.y - threshold), (int) (pt.x + threshold), (int) (pt.y + threshold));
			if (rect.contains((int) x, (int) y)) {
				selectMeshPoint(i, pt.x, pt.y);
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Starts from 10dp in pixels and divides by 0.55 times scale once that factor exceeds 1, with
	 * a floor of 1. If 10dp is 30px and scale is 4, the factor is 2.2 and the threshold is about
	 * 13.6. A hit also changes the selection.
	 */
	public boolean tryTouch(Context context, float x, float y, float scale) {
		boolean found;
		float threshold = DisplayUtils.dpToPx(context, 10);
		// scale threshold by current zoom
		float factor = 0.55f * scale;
		if (factor > 1.0f) {
			threshold = threshold / factor;
		}
		if (threshold < 1.0f) {
			threshold = 1.0f;
		}
		switch (editMode) {
		case EDIT_MESH_POINTS:
			found = findMeshPointAt(x, y, threshold);
			break;
		default:
			found = findStrokePointAt(x, y, threshold);
			break;
		}
		return found;
	}

	/**
	 * Action 5 moves the selected stroke or mesh point, depending on editMode; action 6 moves the
	 * selected mesh point and rewarps the grid. The new position is touchOffset plus half of (x,
	 * y): offset (200,300) and input (40,-20) give (220,290).
	 */
	public void onTouchAction(int action, float x, float y) {
		float scaledX = touchOffset.x + DRAG_SCALE * x;
		float scaledY = touchOffset.y + DRAG_SCALE * y;
		PointF pt;
		switch (action) {
		case 5:
			switch (editMode) {
			case EDIT_MESH_POINTS:
				pt = getPointAt(meshPoints, selectedMeshIndex);
				break;
			default:
				pt = getStrokePoint(strokes, selectedStroke, selectedPoint);
				break;
			}
			if (pt != null) {
				// Mutates the point inside its list, so drawing and warping see the new position
				// at once.
				pt.set(scaledX, scaledY);
			}
			break;
		case 6:
			pt = getPointAt(meshPoints, selectedMeshIndex);
			if (pt != null) {
				pt.set(scaledX, scaledY);
				// Only action 6 recomputes warpedGrid; action 5 just moves the point.
				applyTranslateWarp();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the selected mesh point vertically to source.y plus delta, then rewrites warpedGrid
	 * from savedGrid around the selected source point. Positive delta pulls vertices toward that
	 * centre and negative delta pushes them out.
	 */
	private void applyWarpFalloff(float delta) {

		if (sourcePoints == null || sourcePoints.size() == 0 || selectedMeshIndex < 0 || sourcePoints.size() <= selectedMeshIndex || sourcePoints.size() != meshPoints.size()) {
			return;
		}
		float cx = sourcePoints.get(selectedMeshIndex).x;
		float cy = sourcePoints.get(selectedMeshIndex).y;

		meshPoints.get(selectedMeshIndex).y = sourcePoints.get(selectedMeshIndex).y + delta;
		float maxweightangle = 0.8f;
		float midvector = handleRadius / 2;
		// The loop length comes from baseGrid, while values are read from savedGrid and written to
		// warpedGrid, so all three must be at least that long, as initGrid makes them.
		for (int i = 0; i < baseGrid.length / 2; i++) {
			float pX = savedGrid[(i * 2) + 0];
			float pY = savedGrid[(i * 2) + 1];

			float length = (float) Math.sqrt((cx - pX) * (cx - pX) + (cy - pY) * (cy - pY));

			switch (warpType) {
			case WARP_SMOOTH:
				// Vertices outside the radius keep their saved position. The centre vertex is
				// excluded because sidex / length would divide by zero.
				if (length > handleRadius || length == 0) {
					warpedGrid[(i * 2) + 0] = pX;
					warpedGrid[(i * 2) + 1] = pY;
					continue;
				}

				float sidex = (pX - cx);
				float sidey = (pY - cy);
				// Angle from the vertical axis in [0, pi/2], taken from the absolute x ratio; the
				// signs of sidex and sidey restore the quadrant after scaling.
				float originangle = (float) Math.asin(Math.abs(sidex / length));
				// A tent weight that rises to 0.5 at half the radius and falls back to 0 at the
				// edge, then scaled by 0.8, so no vertex moves more than 0.4 times delta. With
				// radius 10, length 3 gives 0.24 and length 8 gives 0.16.
				float weight = length / handleRadius;
				// weight peaks at half the radius
				if (weight > 0.5f) {
					weight = 1.0f - weight;
				}
				weight = weight * maxweightangle;
				// rectify out of bound problem
				if (weight < 0.0f) {
					weight = 0.0f;
				}
				if (weight > 1.0f) {
					weight = 1.0f;
				}

				// The new distance from the centre along the same ray; the angle is kept, so the
				// vertex only slides radially.
				length = length - delta * weight;
				float x = (float) (length * Math.sin(originangle));
				float y = (float) (length * Math.cos(originangle));
				if (sidex < 0) {
					x = -x;
				}
				if (sidey < 0) {
					y = -y;
				}
				warpedGrid[(i * 2) + 0] = cx + x;
				warpedGrid[(i * 2) + 1] = cy + y;

				break;
			// Type 3 leaves the inner half of the radius unchanged and applies the tent over the
			// ring from half to full radius. With radius 10, length 7.5 gives 0.5 and then 0.4.
			case 3:
				if (length < midvector) {
					warpedGrid[(i * 2) + 0] = pX;
					warpedGrid[(i * 2) + 1] = pY;
				} else if (length < handleRadius) {
					sidex = (pX - cx);
					sidey = (pY - cy);
					originangle = (float) Math.asin(Math.abs(sidex / length));
					weight = (length - midvector) / (handleRadius - midvector);
					if (weight > 0.5f) {
						weight = 1.0f - weight;
					}

					weight = weight * maxweightangle;
					if (weight < 0.0f) {
						weight = 0.0f;
					}
					if (weight > 1.0f) {
						weight = 1.0f;
					}
					length = length - delta * weight;
					x = (float) (length * Math.sin(originangle));
					y = (float) (length * Math.cos(originangle));
					if (sidex < 0) {
						x = -x;
					}
					if (sidey < 0) {
						y = -y;
					}

					warpedGrid[(i * 2) + 0] = cx + x;
					warpedGrid[(i * 2) + 1] = cy + y;

				}
				break;
			default:
				break;
			}
		}

		// Marks the warp so the next pushUndoState records a snapshot.
		hasPendingSnapshot = true;
	}

	/**
	 * Translates grid vertices near the selected source by the drag vector (selected mesh point
	 * minus its source), read from savedGrid and written to warpedGrid. Other warp types leave
	 * warpedGrid alone but still set the pending-snapshot flag.
	 */
	private void applyTranslateWarp() {
		if (sourcePoints == null || sourcePoints.size() == 0 || selectedMeshIndex < 0 || sourcePoints.size() <= selectedMeshIndex || sourcePoints.size() != meshPoints.size()) {
			return;
		}
		float cx = sourcePoints.get(selectedMeshIndex).x;
		float cy = sourcePoints.get(selectedMeshIndex).y;

		float deltaX = meshPoints.get(selectedMeshIndex).x - cx;
		float deltaY = meshPoints.get(selectedMeshIndex).y - cy;

		float midvector = handleRadius / 2f;
		for (int i = 0; i < baseGrid.length / 2; i++) {
			float pX = savedGrid[(i * 2) + 0];
			float pY = savedGrid[(i * 2) + 1];
			switch (warpType) {
			case WARP_LINEAR:
				float length = (float) Math.sqrt((cx - pX) * (cx - pX) + (cy - pY) * (cy - pY));
				if (length > handleRadius) {
					warpedGrid[(i * 2) + 0] = pX;
					warpedGrid[(i * 2) + 1] = pY;
					continue;
				}
				// Linear decay from 1 at the centre to 0 at the radius. With radius 40, drag
				// (10,0) and a vertex at distance 10, the decay is 0.75 and the vertex moves 7.5
				// in x.
				float decay = 1.0f - (length / handleRadius);
				if (decay < 0) {
					decay = 0;
				}
				if (decay > 1) {
					decay = 1;
				}
				warpedGrid[(i * 2) + 0] = pX + deltaX * decay;
				warpedGrid[(i * 2) + 1] = pY + deltaY * decay;
				break;
			case WARP_RADIAL:
				length = (float) Math.sqrt((cx - pX) * (cx - pX) + (cy - pY) * (cy - pY));
				// Inside half the radius the whole drag vector applies, so the centre region moves
				// rigidly.
				if (length < midvector) {
					warpedGrid[(i * 2) + 0] = pX + deltaX;
					warpedGrid[(i * 2) + 1] = pY + deltaY;
				} else if (length < handleRadius) {
					// Decay falls linearly from 1 at half radius to 0 at the radius; with radius
					// 40, distance 30 gives 0.5.
					decay = (length - midvector) / (handleRadius - midvector);
					decay = 1.0f - decay;
					if (decay < 0) {
						decay = 0;
					}
					if (decay > 1) {
						decay = 1;
					}
					warpedGrid[(i * 2) + 0] = pX + deltaX * decay;
					warpedGrid[(i * 2) + 1] = pY + deltaY * decay;
				} else {
					warpedGrid[(i * 2) + 0] = pX;
					warpedGrid[(i * 2) + 1] = pY;
				}
				break;
			default:
				break;
			}
		}

		hasPendingSnapshot = true;
	}

	/**
	 * Re-anchors touchOffset at the selected point's current position, so later onTouchAction
	 * displacements apply from where the point is now rather than from an older anchor. Action 5
	 * chooses the point by editMode, action 6 always uses the mesh point, and other actions change
	 * nothing.
	 */
	public void updateTouchOffset(int action) {
		PointF pt = null;

		if (action == 5) {
			switch (editMode) {
			case EDIT_MESH_POINTS:
				pt = getPointAt(meshPoints, selectedMeshIndex);
				break;
			default:
				pt = getStrokePoint(strokes, selectedStroke, selectedPoint);
				break;
			}
		} else if (action == 6) {
			pt = getPointAt(meshPoints, selectedMeshIndex);
		}
		if (pt != null) {
			touchOffset.set(pt.x, pt.y);
		}
	}

	/**
	 * Bounds-checked lookup that returns null for a negative or out-of-range stroke or point
	 * index.
	 */
	private PointF getStrokePoint(List<GuideStroke> shapes, int shape, int point) {
		PointF result = null;
		GuideStroke strokePoints;
		if (shape < 0 || point < 0) {
			result = null;
		} else if (shapes.size() <= shape) {
			result = null;
		} else {
			strokePoints = shapes.get(shape);
			if (strokePoints.points.size() <= point) {
				result = null;
			} else {
				result = strokePoints.points.get(point);
			}
		}

		return result;
	}

	/**
	 * Returns null for a negative or out-of-range index, so callers can skip the move when nothing
	 * is selected.
	 */
	private PointF getPointAt(List<PointF> points, int which) {
		if (which < 0 || points.size() <= which) {
			return null;
		} else {
			return points.get(which);
		}
	}

	private int countPoints(boolean useOriginal) {
		List<GuideStroke> strokes = useOriginal ? this.originalStrokes : this.strokes;

		return countPointsIn(strokes);
	}

	/**
	 * Total point count over all strokes; a null list falls back to the current strokes, and no
	 * strokes give 0.
	 */
	public int countPointsIn(List<GuideStroke> strokes) {
		int numPoints = 0;

		if (strokes == null) {
			strokes = this.strokes;
		}
		if (strokes != null) {
			numPoints = 0;
			for (int i = 0; i < strokes.size(); i++) {
				numPoints += strokes.get(i).points.size();
			}
		}
		return numPoints;
	}

	public void setEditMode(int mode) {
		this.editMode = mode;
	}

	public int getEditMode() {
		return this.editMode;
	}

	public void setSubMode(int mode) {
		this.subMode = mode;
	}

	public int getSubMode() {
		return this.subMode;
	}

	/**
	 * The value is not checked; a type that the warp methods do not handle leaves warpedGrid
	 * unchanged.
	 */
	public void setWarpType(int mode) {
		this.warpType = mode;
	}

	public int getWarpType() {
		return this.warpType;
	}

	/**
	 * Replaces originalStrokes with a deep copy of strokes. Points are copied by value, so later
	 * edits to strokes leave the committed copy untouched.
	 */
	private void resetOriginalStrokes() {

		for (int i = 0; i < originalStrokes.size(); i++) {
			originalStrokes.get(i).points.clear();
		}

		originalStrokes.clear();

		for (int i = 0; i < strokes.size(); i++) {
			GuideStroke gstroke = new GuideStroke();

			for (int j = 0; j < strokes.get(i).points.size(); j++) {
				PointF point = strokes.get(i).points.get(j);

				gstroke.addPoint(point.x, point.y);
			}

			originalStrokes.add(gstroke);
		}

	}

	/**
	 * Flattens strokes into sourcePoints and originalStrokes into meshPoints, both mapped to view
	 * space, and then builds a triangle mesh from each. If either list has no points it returns
	 * early and keeps the previous state. The counts may differ, but interpolateMesh only works
	 * when they match.
	 */
	public void updateWarp(Matrix normToBitmap, Matrix bitmapToNorm, int offsetWidth, int offsetHeight) {
		Matrix bitToView;

		int srcLength = this.countPoints(false);
		int meshLength = this.countPoints(true);
		if (srcLength == 0 || meshLength == 0) {
			return;
		}
		// bitToView is filled with the inverse of bitmapToNorm below.
		bitToView = new Matrix();
		float[] rawData = new float[srcLength * 2];
		float[] meshRaw = new float[meshLength * 2];
		// to bitmap system
		bitmapToNorm.invert(bitToView);
		int index = 0;
		for (int i = 0; i < strokes.size(); i++) {
			for (int j = 0; j < strokes.get(i).points.size(); j++) {
				PointF p = strokes.get(i).points.get(j);
				rawData[((index) * 2) + 0] = p.x;
				rawData[((index) * 2) + 1] = p.y;
				index++;
			}
		}
		index = 0;
		for (int i = 0; i < originalStrokes.size(); i++) {
			for (int j = 0; j < originalStrokes.get(i).points.size(); j++) {
				PointF p = originalStrokes.get(i).points.get(j);
				meshRaw[((index) * 2) + 0] = p.x;
				meshRaw[((index) * 2) + 1] = p.y;
				index++;
			}
		}
		// 2.Map locations by given matrix
		transform.reset();
		// postConcat order applies normToBitmap first and bitToView second, so each point becomes
		// bitToView(normToBitmap(p)).
		transform.postConcat(normToBitmap);
		transform.postConcat(bitToView);
		transform.mapPoints(rawData);
		transform.mapPoints(meshRaw);

		// 3.Convert coordinates into Points
		sourcePoints.clear();
		for (int i = 0; i < srcLength; i++) {
			PointF point = new PointF(rawData[(i * 2) + 0], rawData[(i * 2) + 1]);
			sourcePoints.add(point);
		}

		meshPoints.clear();
		for (int i = 0; i < meshLength; i++) {
			PointF point = new PointF(meshRaw[(i * 2) + 0], meshRaw[(i * 2) + 1]);
			meshPoints.add(point);
		}

		// 4.Build the meshes from the mapped view bounds
		float[] bounds = getBoundsCorners(normToBitmap, bitToView);
		// Both meshes share the same frame points and refill their own link lists. The results are
		// triangle lists of 6 floats per triangle, not the 8450-float grid, so
		// getWarpedMeshIfReady rejects them by length.
		baseGrid = computeWarpedMesh(offsetWidth, offsetHeight, bounds, sourcePoints, sourceLinks);
		warpedGrid = computeWarpedMesh(offsetWidth, offsetHeight, bounds, meshPoints, warpedLinks);
	}

	/**
	 * Rebuilds only meshPoints from the current strokes and only baseGrid with sourceLinks.
	 * sourcePoints and warpedGrid stay as they were, and it returns false when there are no stroke
	 * points.
	 */
	public boolean updateWarpPoints(Matrix normToBitmap, Matrix bitmapToNorm, int offsetWidth, int offsetHeight) {
		Matrix bitToView;
		int srcLength = this.countPoints(false);

		if (srcLength == 0) {
			return false;
		}
		bitToView = new Matrix();
		float[] rawData = new float[srcLength * 2];
		// to bitmap system
		bitmapToNorm.invert(bitToView);
		int index = 0;
		for (int i = 0; i < strokes.size(); i++) {
			for (int j = 0; j < strokes.get(i).points.size(); j++) {
				PointF p = strokes.get(i).points.get(j);
				rawData[((index) * 2) + 0] = p.x;
				rawData[((index) * 2) + 1] = p.y;
				index++;
			}
		}
		// 2.Map locations by given matrix
		transform.reset();
		transform.postConcat(normToBitmap);
		transform.postConcat(bitToView);
		transform.mapPoints(rawData);

		// 3.Convert coordinates into Points
		meshPoints.clear();
		for (int i = 0; i < srcLength; i++) {
			PointF point = new PointF(rawData[(i * 2) + 0], rawData[(i * 2) + 1]);
			meshPoints.add(point);
		}

		// 4.Build the mesh from the mapped view bounds
		float[] bounds = getBoundsCorners(normToBitmap, bitToView);
		baseGrid = computeWarpedMesh(offsetWidth, offsetHeight, bounds, meshPoints, sourceLinks);
		return true;
	}

	private float[] getBoundsCorners(Matrix normToBitmap, Matrix bitToView) {
		// 1.Prepare corner and edge midpoint coordinates of the view
		RectF bounds = new RectF(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		// Eight points clockwise from top-left: (0,0), (320,0), (640,0), (640,400), (640,800),
		// (320,800), (0,800), (0,400). They are mapped in place by normToBitmap and then
		// bitToView, the same order that transform uses.
		float[] corners = { bounds.left, bounds.top, bounds.centerX(), bounds.top, bounds.right, bounds.top, bounds.right, bounds.centerY(), bounds.right, bounds.bottom, bounds.centerX(),
				bounds.bottom, bounds.left, bounds.bottom, bounds.left, bounds.centerY() };
		// 2.Map them by both matrices
		normToBitmap.mapPoints(corners);
		bitToView.mapPoints(corners);
		return corners;
	}

	/**
	 * Triangulates the image frame, extraPoints and rawData inside a large enclosing triangle. It
	 * keeps only triangles clear of that enclosure, links each rawData point to its vertex slots,
	 * and returns 6 floats per triangle with shared vertices repeated. The image frame is skipped
	 * unless both sizes are positive.
	 */
	public float[] computeWarpedMesh(int offsetWidth, int offsetHeight, final float[] extraPoints, final List<PointF> rawData, List<PointIndexList> links) {

		double posX, posY;

		// Enclosing triangle at (-10000,-10000), (10000,-10000) and (0,10000); any triangle
		// touching it is dropped in addTriangleVertices.
		Triangle bounding = new Triangle(new Vertex(-COORD_LIMIT, -COORD_LIMIT), new Vertex(COORD_LIMIT, -COORD_LIMIT), new Vertex(0.0, COORD_LIMIT));

		Triangulation triangulation = new Triangulation(bounding);

		ArrayList<PointF> shape; // list of triangle vertices

		PointF point = null;

		if (offsetWidth > 0 && offsetHeight > 0) {
			// 1.Add image corners and edge midpoints into triangulation
			this.addIntCoordinate(triangulation, 0.0, 0.0, offsetWidth, offsetHeight);
			// Integer division truncates odd sizes: a width of 1001 places this midpoint at x =
			// 500.
			this.addIntCoordinate(triangulation, offsetWidth / 2, 0.0, offsetWidth, offsetHeight);
			this.addIntCoordinate(triangulation, offsetWidth, 0.0, offsetWidth, offsetHeight);
			this.addIntCoordinate(triangulation, offsetWidth, offsetHeight / 2, offsetWidth, offsetHeight);
			this.addIntCoordinate(triangulation, offsetWidth, offsetHeight, offsetWidth, offsetHeight);
			this.addIntCoordinate(triangulation, offsetWidth / 2, offsetHeight, offsetWidth, offsetHeight);
			this.addIntCoordinate(triangulation, 0.0, offsetHeight, offsetWidth, offsetHeight);
			this.addIntCoordinate(triangulation, 0.0, offsetHeight / 2, offsetWidth, offsetHeight);
		}

		if (extraPoints != null) {
			for (int p = 0; p < extraPoints.length / 2; p++) {
				posX = extraPoints[(p * 2) + 0];
				posY = extraPoints[(p * 2) + 1];
				// Truncated toward zero by addIntCoordinate, so 12.9 becomes 12 and -3.7 becomes
				// -3.
				this.addIntCoordinate(triangulation, posX, posY, offsetWidth, offsetHeight);
			}
		}
		// 2.Add strokes into triangulation
		for (int i = 0; i < rawData.size(); i++) {
			point = rawData.get(i);

			// Stroke points keep their float value, because a float to double to float round trip
			// is exact, which lets linkPointsToVertices match them by exact equality.
			this.addPointToTriangulation(triangulation, point, offsetWidth, offsetHeight);
		}
		shape = new ArrayList<PointF>();
		shape.clear();
		// 3.Generate triangles
		for (Triangle tri : triangulation) {
			// The vertex order in the output follows the iteration order of the triangulation.
			addTriangleVertices(shape, tri.toArray(new Vertex[0]));
		}

		// 4.Link each point to the mesh vertices at its position
		linkPointsToVertices(links, rawData, shape);

		// 5.Fill output data
		float[] meshPoints = new float[shape.size() * 2];
		copyToArray(shape, meshPoints);
		return meshPoints;
	}

	protected void addTriangleVertices(ArrayList<PointF> shape, Vertex[] vertices) {
		float x, y;
		// skip triangles that touch the far corners of the bounding triangle
		for (int p = 0; p < vertices.length; p++) {
			x = (float) vertices[p].getCoordinate(0);
			y = (float) vertices[p].getCoordinate(1);
			// Triangles that touch the enclosing triangle are dropped.
			if (x >= COORD_LIMIT || x <= -COORD_LIMIT || y >= COORD_LIMIT || y <= -COORD_LIMIT) {
				return;
			}
		}
		for (int p = 0; p < vertices.length; p++) {
			this.addVertex(shape, (float) vertices[p].getCoordinate(0), (float) vertices[p].getCoordinate(1));
		}

	}

	protected void addVertex(ArrayList<PointF> shape, float posX, float posY) {
		shape.add(new PointF(posX, posY));
	}

	/**
	 * Adds the point at full precision, unlike addIntCoordinate.
	 */
	protected void addPointToTriangulation(Triangulation triangulation, PointF point, int offsetWidth, int offsetHeight) {
		triangulation.addVertex(new Vertex(point.x, point.y));
	}

	protected void addCoordinate(Triangulation triangulation, double x, double y, int offsetWidth, int offsetHeight) {
		triangulation.addVertex(new Vertex(x, y));
	}

	/**
	 * The int cast truncates toward zero, so -0.5 becomes 0 rather than -1.
	 */
	protected void addIntCoordinate(Triangulation triangulation, double x, double y, int offsetWidth, int offsetHeight) {
		// coordinates are truncated to whole numbers
		triangulation.addVertex(new Vertex((int) x, (int) y));
	}

	/**
	 * Fills links with one entry per point, in order, holding every shape index whose coordinates
	 * exactly equal that point. A point that ends up on no kept triangle gets an empty list, and
	 * later users then move nothing for it.
	 */
	protected void linkPointsToVertices(List<PointIndexList> links, List<PointF> points, ArrayList<PointF> shape) {
		links.clear();
		for (int i = 0; i < points.size(); i++) {
			links.add(new PointIndexList());
		}
		for (int i = 0; i < points.size(); i++) {
			PointF ps = points.get(i);
			for (int j = 0; j < shape.size(); j++) {
				PointF vs = shape.get(j);
				if (ps.x == vs.x && ps.y == vs.y) {
					links.get(i).indices.add(j);
				}
			}

		}
	}

	/**
	 * result must hold at least twice shape.size() floats; it is written as interleaved x,y.
	 */
	protected void copyToArray(ArrayList<PointF> shape, float[] result) {
		for (int p = 0; p < shape.size(); p++) {
			PointF point = shape.get(p);
			result[(p * 2) + 0] = point.x;
			result[(p * 2) + 1] = point.y;
		}
	}

	/**
	 * Returns warpedGrid only when baseGrid is a full 65 by 65 grid; the live array is returned,
	 * not a copy.
	 */
	public float[] getWarpedMeshIfReady() {

		if (baseGrid != null && (warpedGrid != null) && baseGrid.length == GRID_POINT_COUNT * 2) {
			return warpedGrid;
		} else {
			return null; // mesh data is not ready yet
		}
	}

	/**
	 * Copies baseGrid and sets every vertex linked to meshPoints[p] to that point's position.
	 * sourceLinks needs an entry for each mesh point, as after updateWarpPoints; returns null when
	 * baseGrid is null.
	 */
	public float[] buildDisplayMesh() {
		if (baseGrid == null || meshPoints == null) {
			return null;
		}
		float[] mesh = baseGrid.clone();
		int p, n;

		for (p = 0; p < meshPoints.size(); p++) {
			PointF mp = meshPoints.get(p);
			PointIndexList plist = sourceLinks.get(p);

			for (n = 0; n < plist.indices.size(); n++) {
				int index = plist.indices.get(n);
				mesh[(index * 2) + 0] = mp.x;
				mesh[(index * 2) + 1] = mp.y;
			}
		}

		return mesh;
	}

	/**
	 * Blends each linked vertex by sliderValue times (mesh minus source). With source (100,100),
	 * mesh (120,90) and slider 0.5, the vertex moves by (+10,-5). Values outside [0,1]
	 * extrapolate, and sourceLinks must match sourcePoints as after updateWarp.
	 */
	public float[] interpolateMesh(double sliderValue) {
		float[] mesh = null;

		if (baseGrid == null || warpedGrid == null || sourcePoints == null || meshPoints == null)
			return mesh;
		if (sourcePoints.size() != meshPoints.size())
			return mesh;

		// At 0 the shared baseGrid array itself is returned, so writes by the caller would change
		// baseGrid.
		if (sliderValue == 0) {
			// do not interpolate
			mesh = baseGrid;
		} else {
			mesh = baseGrid.clone();
			int p, n;

			for (p = 0; p < sourcePoints.size(); p++) {
				PointF sp = sourcePoints.get(p);
				PointF mp = meshPoints.get(p);
				PointIndexList plist = sourceLinks.get(p);

				for (n = 0; n < plist.indices.size(); n++) {
					int index = plist.indices.get(n);
					mesh[(index * 2) + 0] += (float) ((mp.x - sp.x) * sliderValue);
					mesh[(index * 2) + 1] += (float) ((mp.y - sp.y) * sliderValue);
				}
			}
		}

		return mesh;
	}

	/**
	 * Removes the selected stroke point if there is a selection, otherwise the last point of the
	 * last non-empty stroke, and drops a stroke that becomes empty. Returns true only when that
	 * removal leaves no strokes, and false when there was nothing to remove.
	 */
	public boolean undoLastPoint() {
		int s, index;

		if (selectedStroke >= 0 && selectedPoint >= 0) {
			if (selectedStroke < strokes.size()) {
				strokes.get(selectedStroke).points.remove(selectedPoint);
				if (strokes.get(selectedStroke).points.size() == 0) {
					strokes.remove(selectedStroke);
				}
			}
			// The stroke selection is cleared even when its stroke index was out of range.
			clearSelection();
			if (strokes.size() == 0) {
				return true;
			}
		} else {
			for (s = strokes.size() - 1; s >= 0; s--) {
				index = strokes.get(s).points.size() - 1;
				if (index >= 0) {
					strokes.get(s).points.remove(index);
					if (strokes.get(s).points.size() == 0) {
						strokes.remove(s);
						if (strokes.size() == 0) {
							return true;
						}
					}
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Removes points strictly left (removeLeft) or strictly right of position; points exactly at
	 * position stay. After each removal it restarts the whole scan by recursion, so the depth
	 * grows with the number of removed points, and the final pass with no removals deletes the
	 * emptied strokes.
	 */
	private void removePointsBeyond(boolean removeLeft, float position) {
		List<GuideStroke> strokes = this.strokes;
		GuideStroke stroke;
		int pointIdx;

		PointF point;

		// 1.Remove points beyond conditions
		for (int i = 0; i < strokes.size(); i++) {
			stroke = strokes.get(i);
			for (pointIdx = 0; pointIdx < stroke.points.size(); pointIdx++) {
				point = stroke.points.get(pointIdx);
				if (removeLeft) {
					if (point.x < position) {
						// Removing a point shifts the later indices, so the scan restarts instead
						// of continuing.
						stroke.points.remove(pointIdx);
						// recursive call
						this.removePointsBeyond(removeLeft, position);
						return;
					}
				} else {
					if (point.x > position) {
						stroke.points.remove(pointIdx);
						// recursive call
						this.removePointsBeyond(removeLeft, position);
						return;
					}
				}
			}
			if (stroke.points.size() == 0) {
				strokes.remove(i);
				i--;
			}
		}

	}

	/**
	 * Keeps the half with more points (x at most 320 counts as left; a tie keeps the left) and
	 * deletes the other half via removePointsBeyond. It then appends a reflected copy of each
	 * remaining stroke, so x becomes 640 minus x and (100,50) becomes (540,50).
	 */
	public void mirrorStrokes() {
		// 1.Check stroke ratio
		int lstroke = 0, rstroke = 0;

		for (GuideStroke stroke : strokes) {
			for (PointF point : stroke.points) {
				if (point.x <= VIEW_WIDTH / 2) {
					lstroke++;
				} else {
					rstroke++;
				}
			}
		}

		// 2.If the left hand side has more strokes than the right hand side, really
		// remove
		// the right side strokes, and vice versa
		this.removePointsBeyond((lstroke < rstroke) ? true : false, VIEW_WIDTH / 2);

		// 3.Mirror strokes

		List<GuideStroke> anotherhalf = new ArrayList<GuideStroke>();
		GuideStroke stroke, newStroke;
		PointF point;

		for (int i = 0; i < strokes.size(); i++) {
			stroke = strokes.get(i);
			newStroke = new GuideStroke();
			for (int p = 0; p < stroke.points.size(); p++) {
				point = stroke.points.get(p);
				// Points on the centre line are not reflected, so they are not duplicated onto
				// themselves.
				if (point.x != VIEW_WIDTH / 2) {
					newStroke.addPoint(VIEW_WIDTH / 2 - point.x + VIEW_WIDTH / 2, point.y);
				}
			}
			anotherhalf.add(newStroke);
		}
		// 4.Append copies of the mirrored strokes
		for (int i = 0; i < anotherhalf.size(); i++) {
			stroke = anotherhalf.get(i);
			newStroke = new GuideStroke();
			for (int p = 0; p < stroke.points.size(); p++) {
				point = stroke.points.get(p);
				newStroke.addPoint(point.x, point.y);
			}
			strokes.add(newStroke);
		}
	}

	/**
	 * Maps meshPoints back through the inverse of transform, rebuilds originalStrokes as a copy of
	 * the current stroke structure, and then overwrites each committed point in flattened order.
	 * meshPoints must hold at least as many entries as there are stroke points, or the array index
	 * overruns.
	 */
	public void commitMeshEdits() {
		Matrix toBitmap = new Matrix();
		transform.invert(toBitmap);
		float[] selectedPoints = new float[(meshPoints.size()) * 2];
		for (int i = 0; i < meshPoints.size(); i++) {
			selectedPoints[(i * 2) + 0] = meshPoints.get(i).x;
			selectedPoints[(i * 2) + 1] = meshPoints.get(i).y;
		}
		toBitmap.mapPoints(selectedPoints);

		this.resetOriginalStrokes();
		int index = 0;

		for (int i = 0; i < originalStrokes.size(); i++) {
			for (int j = 0; j < originalStrokes.get(i).points.size(); j++) {
				PointF point = originalStrokes.get(i).points.get(j);
				point.set(selectedPoints[(index * 2) + 0], selectedPoints[(index * 2) + 1]);
				index++;
			}

		}
	}

	/**
	 * Produces a total_guide count plus keys a_0 to a_(n-1), each holding a flattened
	 * [x0,y0,x1,y1,...] array; one stroke (1,2),(3,4) gives total_guide 1 and a_0 [1,2,3,4]. A
	 * JSONException returns whatever was added before it.
	 */
	public String serializeStrokes(boolean useOriginal) {
		List<GuideStroke> strokes;
		if (useOriginal) {
			strokes = this.originalStrokes;
		} else {
			strokes = this.strokes;
		}

		JSONObject root = new JSONObject();

		try {
			root.put("total_guide", strokes.size());

			GuideStroke stroke;
			PointF pt;
			for (int i = 0; i < strokes.size(); i++) {
				stroke = strokes.get(i);
				JSONArray points = new JSONArray();
				// {a_i:[x0,y0,x1,y1,...]}
				for (int j = 0; j < stroke.points.size(); j++) {
					pt = stroke.points.get(j);
					points.put(pt.x);
					points.put(pt.y);
				}
				root.put("a_" + String.valueOf(i), points);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return root.toString();
	}

	/**
	 * Clears the target list first, so malformed JSON leaves it empty or partly filled. A missing
	 * a_i key is skipped, which shifts the later strokes down, and an odd trailing coordinate is
	 * ignored. Loaded points do not go through isPointAllowed.
	 */
	private void deserializeStrokes(String json, boolean useOriginal) {
		List<GuideStroke> strokes;
		if (useOriginal) {
			strokes = this.originalStrokes;
		} else {
			strokes = this.strokes;
		}

		GuideStroke stroke;
		strokes.clear();
		try {
			JSONObject meshObj = new JSONObject(json);
			if (!meshObj.isNull("total_guide")) {
				int total = meshObj.getInt("total_guide");
				for (int i = 0; i < total; i++) {
					String name = "a_" + String.valueOf(i);
					if (!meshObj.isNull(name)) {
						stroke = new GuideStroke();
						JSONArray points = meshObj.getJSONArray(name);
						int num = points.length();
						for (int p = 0; p < num / 2; p++) {
							float px = (float) points.getDouble((p * 2) + 0);
							float py = (float) points.getDouble((p * 2) + 1);
							stroke.addPoint(px, py);

						}
						strokes.add(stroke);

					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces both stroke lists; sourcePoints, meshPoints and the grids keep their old contents
	 * until they are rebuilt.
	 */
	public void loadStrokes(String strokes, String originalStrokes, int offsetWidth, int offsetHeight) {
		this.deserializeStrokes(strokes, false);
		this.deserializeStrokes(originalStrokes, true);
	}

	/**
	 * Clears strokes, committed strokes, both point lists, baseGrid and warpedGrid, and restores
	 * DISPLAY_HANDLES. savedGrid, the link lists, the selection and the undo stack are left as
	 * they are.
	 */
	public void resetAll() {
		baseGrid = null;
		warpedGrid = null;
		sourcePoints.clear();
		meshPoints.clear();
		for (int i = 0; i < strokes.size(); i++) {

			strokes.get(i).points.clear();
		}
		strokes.clear();

		for (int i = 0; i < originalStrokes.size(); i++) {
			originalStrokes.get(i).points.clear();
		}

		originalStrokes.clear();
		resetDisplayMode();

	}

	public void initGrid(int offsetWidth, int offsetHeight) {
		// 1.Generate default grid cells
		if (baseGrid != null) {
			baseGrid = null;
		}
		// Fresh arrays are allocated, so any earlier reference to the old grids keeps its old
		// values.
		baseGrid = new float[(GRID_COLS + 1) * (GRID_ROWS + 1) * 2];
		if (savedGrid != null) {
			savedGrid = null;
		}
		savedGrid = new float[(GRID_COLS + 1) * (GRID_ROWS + 1) * 2];

		if (warpedGrid != null) {
			warpedGrid = null;
		}
		warpedGrid = new float[(GRID_COLS + 1) * (GRID_ROWS + 1) * 2];
		float width = offsetWidth;
		float height = offsetHeight;
		float x, y;
		int index = 0;

		for (int row = 0; row <= GRID_ROWS; row++) {
			y = (height * row) / GRID_ROWS;
			for (int col = 0; col <= GRID_COLS; col++) {
				// Float arithmetic avoids truncation; with width 640 the step is 10, and col 64
				// lands exactly on 640. Vertex index is row times 65 plus col.
				x = (width * col) / GRID_COLS;
				baseGrid[(index * 2) + 0] = x;
				baseGrid[(index * 2) + 1] = y;
				savedGrid[(index * 2) + 0] = x;
				savedGrid[(index * 2) + 1] = y;
				warpedGrid[(index * 2) + 0] = x;
				warpedGrid[(index * 2) + 1] = y;

				index++;
			}
		}
	}

	/**
	 * Copies warpedGrid into the existing savedGrid array element by element. Both warp methods
	 * read from savedGrid, so this makes the current warp the base for the next one. Does nothing
	 * if either array is null or their lengths differ.
	 */
	public void saveGridFromWarped() {
		float[] warped = warpedGrid;
		float[] saved = savedGrid;
		if (warped == null || saved == null) {
			return;
		}

		if (warped.length != saved.length) {
			return;
		}
		int n;
		// 1.Copy grid vertices from warped data
		for (n = 0; n < warped.length; n++) {
			saved[n] = warped[n];
		}
	}

	/**
	 * Reports only mesh-point selection; a selected stroke point does not count.
	 */
	public boolean hasSelection() {
		return (selectedMeshIndex >= 0);
	}

	/**
	 * Ignores touches outside [0,width) by [0,height). It makes the touch the single source point,
	 * copies it into meshPoints, selects index 0 and anchors touchOffset there. Clearing the
	 * pending flag keeps a touch that never warps from pushing an undo entry.
	 */
	public void beginTouch(float x, float y, int offsetWidth, int offsetHeight) {
		if (x < 0 || y < 0 || x >= offsetWidth || y >= offsetHeight) {
			return;
		}
		touchPoint.set(x, y);

		sourcePoints.clear();

		PointF p = new PointF(x, y);
		sourcePoints.add(p);
		this.resetMeshFromSource();
		touchOffset.set(x, y);

		selectedMeshIndex = 0;
		hasPendingSnapshot = false;
	}

	public void cancelTouch() {
		touchPoint.set(-1, -1);
		sourcePoints.clear();
		meshPoints.clear();
		touchOffset.set(-1, -1);
		selectedMeshIndex = -1;
	}

	public void clearTouchPoint() {
		touchPoint.set(-1, -1);
	}

	/**
	 * Copies by value, so moving a mesh point never moves its source.
	 */
	private void resetMeshFromSource() {
		meshPoints.clear();
		PointF point, newPoint;
		for (int i = 0; i < sourcePoints.size(); i++) {
			point = sourcePoints.get(i);
			newPoint = new PointF(point.x, point.y);
			meshPoints.add(newPoint);
		}
	}

	/**
	 * Angle in degrees measured from the +y axis: radius 10 at 90 degrees gives (centerX + 10,
	 * centerY).
	 */
	private PointF polarPoint(float centerX, float centerY, float radius, float angle) {
		PointF point = new PointF();
		point.x = (float) (radius * Math.sin(Math.toRadians(angle)) + centerX);
		point.y = (float) (radius * Math.cos(Math.toRadians(angle)) + centerY);
		return point;
	}

	public boolean hasUndoStates() {
		return undoStack.size() > 0;
	}

	/**
	 * Puts the selected mesh point back on its source; the grid is not recomputed here.
	 */
	public void restoreSelectedPoint() {
		if (sourcePoints == null || sourcePoints.size() == 0 || selectedMeshIndex < 0 || sourcePoints.size() <= selectedMeshIndex || sourcePoints.size() != meshPoints.size()) {
			return;
		}
		meshPoints.get(selectedMeshIndex).set(sourcePoints.get(selectedMeshIndex));
	}

	/**
	 * amount is scaled by 0.01 and clamped to [-1,1], so plus or minus 100 saturates. With amount
	 * 50 and radius 40 the delta is 0.5 times 10, which is 5.
	 */
	public void nudgeHandle(float amount) {
		float clamped = (0.01f * amount);
		if (clamped > 1.0f) {
			clamped = 1.0f;
		}
		if (clamped < -1.0f) {
			clamped = -1.0f;
		}
		float deltaMagnitude = 0.25f * handleRadius;
		float delta = clamped * deltaMagnitude;
		applyWarpFalloff(delta);
	}

	/**
	 * Drops all three grids and both link lists along with the points; strokes and the undo stack
	 * stay.
	 */
	public void clearAll() {

		sourcePoints.clear();
		meshPoints.clear();
		baseGrid = null;
		savedGrid = null;
		warpedGrid = null;

		sourceLinks.clear();
		warpedLinks.clear();
		touchPoint.set(-1, -1);
	}

	/**
	 * Scales each base vertex about the integer centre by 1 plus k times r squared, with a
	 * separate k per axis. With centre (320,400), vertex (420,400) and ratiox 1e-5, r squared is
	 * 10000, the factor is 1.1, and x becomes 430. baseGrid must be at least as long as
	 * warpedGrid.
	 */
	public void applyRadialDistortion(int width, int height, double ratiox, double ratioy) {
		double centerX = width / 2;
		double centerY = height / 2;
		double rawWarpX = 0, rawWarpY = 0;
		double warpX = 0, warpY = 0;

		for (int i = 0; i < warpedGrid.length / 2; i++) {
			rawWarpX = baseGrid[(i * 2) + 0];
			rawWarpY = baseGrid[(i * 2) + 1];

			warpX = ((rawWarpX - centerX) * (1 + ratiox * ((rawWarpX - centerX) * (rawWarpX - centerX) + (rawWarpY - centerY) * (rawWarpY - centerY)))) + centerX;
			warpY = ((rawWarpY - centerY) * (1 + ratioy * ((rawWarpX - centerX) * (rawWarpX - centerX) + (rawWarpY - centerY) * (rawWarpY - centerY)))) + centerY;

			warpedGrid[(i * 2) + 0] = (float) warpX;
			warpedGrid[(i * 2) + 1] = (float) warpY;
		}
	}

	/**
	 * The same formula as applyRadialDistortion, but the offsets and r squared are computed in
	 * float, so large distances carry float rounding.
	 */
	public void applyAnisotropicRadial(int width, int height, double strengthX, double strengthY) {
		double centerX = width / 2;
		double centerY = height / 2;
		double rawWarpX = 0, rawWarpY = 0;
		float dx, dy;
		float dist2;

		for (int i = 0; i < warpedGrid.length / 2; i++) {
			rawWarpX = baseGrid[(i * 2) + 0];
			rawWarpY = baseGrid[(i * 2) + 1];

			dx = (float) (rawWarpX - centerX);
			dy = (float) (rawWarpY - centerY);
			dist2 = dx * dx + dy * dy;
			warpedGrid[(i * 2) + 0] = (float) ((dx * (1 + strengthX * dist2)) + centerX);
			warpedGrid[(i * 2) + 1] = (float) ((1 + strengthY * dist2) * dy + centerY);
		}
	}

	public void clearUndoStates() {
		for (int s = 0; s < undoStack.size(); s++) {
			undoStack.get(s).snapshot = null;
		}
		undoStack.clear();
	}

	/**
	 * Records a copy of savedGrid, not warpedGrid, and only when a warp has happened since the
	 * last push. Called before saveGridFromWarped, it therefore stores the state that the warp
	 * started from.
	 */
	public void pushUndoState() {
		MeshSnapshot entry;

		if (!hasPendingSnapshot) {
			return;
		}

		if (savedGrid == null || savedGrid.length == 0) {
			return;
		}
		if (undoStack.size() >= UNDO_LIMIT) {
			undoStack.remove(0);
		}
		entry = new MeshSnapshot();
		entry.snapshot = new float[savedGrid.length];
		for (int i = 0; i < savedGrid.length; i++) {
			entry.snapshot[i] = savedGrid[i];
		}
		undoStack.add(entry);
		hasPendingSnapshot = false;
	}

	/**
	 * Copies the newest snapshot into warpedGrid and pops it. A length mismatch keeps the entry
	 * and changes nothing, and savedGrid is not updated.
	 */
	private void restoreFromUndo() {
		MeshSnapshot mesh;
		if (warpedGrid == null || warpedGrid.length == 0) {
			return;
		}
		if (undoStack == null || undoStack.size() == 0) {
			return;
		}
		mesh = undoStack.get(undoStack.size() - 1);

		if (mesh.snapshot.length != warpedGrid.length) {
			return;
		}
		for (int i = 0; i < warpedGrid.length; i++) {
			warpedGrid[i] = mesh.snapshot[i];
		}
		undoStack.remove(undoStack.size() - 1);
	}

	/**
	 * While a mesh point is selected, discards the uncommitted warp by copying savedGrid back
	 * without touching the stack; otherwise it pops the newest snapshot. Returns the number of
	 * entries left, and 0 when the grids are missing or differ in length.
	 */
	public int undo() {
		int undoStateCount = 0;
		if (savedGrid == null || warpedGrid == null) {
			return undoStateCount;
		}

		if (savedGrid.length != warpedGrid.length) {
			return undoStateCount;
		}

		if (selectedMeshIndex >= 0) {
			for (int i = 0; i < savedGrid.length; i++) {
				warpedGrid[i] = savedGrid[i];
			}
		} else {
			this.restoreFromUndo();
		}
		this.cancelTouch();
		undoStateCount = undoStack.size();
		return undoStateCount;
	}

	public void toggleDisplayMode() {
		// With AppData.showMesh the cycle is HANDLES, MESH, HIDDEN. Otherwise HANDLES and HIDDEN
		// alternate.
		switch (displayMode) {
		case DISPLAY_HIDDEN:
			// Toggle on
			displayMode = DISPLAY_HANDLES;
			break;
		case DISPLAY_HANDLES:
			if(AppData.showMesh)
				displayMode = DISPLAY_MESH;
			else
				displayMode = DISPLAY_HIDDEN;
			break;
		case DISPLAY_MESH:
			// Toggle off
			displayMode = DISPLAY_HIDDEN;
			break;
		// An unrecognised value advances as if it were DISPLAY_HANDLES.
		default:
			if(AppData.showMesh)
				displayMode = DISPLAY_MESH;
			else
				displayMode = DISPLAY_HIDDEN;
			break;
		}
	}

	public void resetDisplayMode() {
		displayMode = DISPLAY_HANDLES;
	}
}
