package com.evmelio.photo.surgery.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.velvitia.base.util.LogUtils;

/**
 * Pans with one finger and zooms with two, optionally rotating, by changing its matrix. onDraw
 * adds nothing of its own.
 */
public class PinchZoomView extends View {

	static final int MODE_NONE = 0;
    static final int MODE_DRAG = 1;
    static final int MODE_ZOOM = 2;
    static final int MODE_PRESSED = 10;

	// current state
    int mode = MODE_NONE;

    PointF downPoint = new PointF();
    PointF midPoint = new PointF();

    float lastSpan = 1f;

    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    String label;

    protected boolean rotateEnabled = false;
    protected float startAngle = 0f;

    protected int viewWidth = 0;
    protected int viewHeight = 0;

	public PinchZoomView(Context context) {
		super(context);
	}

	public PinchZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public PinchZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mode = MODE_PRESSED;
            downPoint.set(event.getX(), event.getY());
            savedMatrix.set(matrix);
            break;

        case MotionEvent.ACTION_POINTER_UP:
            mode = MODE_NONE;
            break;

        case MotionEvent.ACTION_UP:
        	logBounds();
            mode = MODE_NONE;
            break;

        case MotionEvent.ACTION_MOVE:

       		synchronized(matrix) {
	            // Stays pressed until the finger moves more than 10 px.
	            if(mode == MODE_PRESSED) {
	                // Did we have enough movement to trigger drag mode?

	                if (distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 10) {
	                    mode = MODE_DRAG;
	                    // Re-bases so the drag starts from here, without a jump.
	                    downPoint.set(event.getX(), event.getY());
	                    savedMatrix.set(matrix);
	                } else {
	                	// Leaves the switch; invalidate still runs.
	                	break;
	                }
	            }

	            if (mode == MODE_DRAG) {
					matrix.set(savedMatrix);

					matrix.postTranslate(event.getX() - downPoint.x, event.getY()
							- downPoint.y);

	            } else if (mode == MODE_ZOOM) {
	                float span = getSpan(event);

	                if (span > 1f) {
	                	// The scale is relative to the span at the second finger's down. For
	                	// example, 150 px now against 100 px then gives 1.5.
	                	float factor = span / lastSpan;

	                    matrix.set(savedMatrix);
	                    matrix.postScale(factor, factor, midPoint.x,
	                            midPoint.y);

	                    if (rotateEnabled) {
	                        // Rotates by the change in finger angle since zoom began, around the
	                        // same midpoint.
	                        float angle = startAngle - getRotationAngle(event, span);

	                        matrix.postRotate(angle, midPoint.x,
	                                midPoint.y);
	                    }
	                }
	            }
       		}
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        	lastSpan = getSpan(event);
            // Zoom starts only when the fingers are more than 10 px apart and no zoom is already
            // running.
            if (lastSpan > 10f && mode != MODE_ZOOM) {
                savedMatrix.set(matrix);
                // The pivot is fixed when the second finger goes down; later finger motion does
                // not move it.
                computeMidpoint(midPoint, event);
                mode = MODE_ZOOM;
                startAngle = getRotationAngle(event, getSpan(event));

            }
            break;
		}
		this.invalidate();
        return true;
	}

    /**
     * Returns the distance between finger 0 and 1.
     *
     * @param event The motion event.
     * @return Distance between the two fingers.
     */
    protected float getSpan(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns the medium point of the two fingers.
     *
     * @param point The point is filled with the midpoint.
     * @param event The motion event.
     */
    protected void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Return the distance between the down point and the position in the
     * given motion event.
     *
     * @param event The motion event.
     * @return Distance between a point and the down point.
     */
    protected float getDownDistance(MotionEvent event) {
        float x = downPoint.x - event.getX();
        float y = downPoint.y - event.getY();
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Refresh the view.
     */
    protected void refresh() {
        invalidate();
    }


    /**
     * Returns the rotation angle of the first and second finger.
     *
     * @param event The event with the two fingers.
     * @param d The distance between the two fingers.
     * @return An angle.
     */
    protected float getRotationAngle(MotionEvent event, float d) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        float radians = (float) Math.acos(x / d);

        if (-y > 0) {
            return (float) Math.toDegrees(radians);
        } else {
            return (float) Math.toDegrees(2 * Math.PI - radians);
        }
    }

    /**
     * Calculates the distance between two points.
     *
     * @param x1 The first x value.
     * @param y1 The first y value.
     * @param x2 The second x value.
     * @param y2 The second y value.
     * @return The distance between the two points.
     */
    protected float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

 	/**
     * Stores the new size when the size of the view changes.
     *
     * @param w  The new width.
     * @param h  The new height.
     * @param ow The old width.
     * @param oh The old height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // Unchanged or zero sizes are ignored, so the last non-zero size is kept.
        if ((ow != w || oh != h) && w != 0 && h != 0) {
            viewWidth = w;
            viewHeight = h;
        }
    }

    // logs where the matrix maps the origin, together with the view size
    private void logBounds() {
		float[] values = new float[2];
		values[0] = 0;
		values[1] = 0;


		// Maps the content origin through the matrix, giving the screen position of the image's
		// top-left corner.
		matrix.mapPoints(values);

		LogUtils.debug("checkOutBound [%f/%f] w/h [%d/%d]",
				values[0], values[1],
				viewWidth, viewHeight);

    }

}
