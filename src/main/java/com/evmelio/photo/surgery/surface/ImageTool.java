package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base class for image editing tool
 *  
 */
public abstract class ImageTool {
    /**
     * Indicated that the user is not interacting with the image.
     */
    static final int 		MODE_NONE = 0;
    /**
     * Indicates that the user is in the process of dragging the image.
     */
    static final int 		MODE_DRAG = 1;
    /**
     * Indicates that the user is in the process of rotating the image
     */
    static final int 		MODE_ROTATE = 2;
    /**
     * Indicates that the user is in the process of scaling the image.
     */

    static final int 		MODE_SCALE = 3;
    /**
     * Indicates that the image is being flipped
     */
    static final int 		MODE_FLIP = 4;
    /**
     * Indicates that the user is pinching the image with two fingers.
     */
    static final int 		MODE_PINCH = 5;
	/**
	 * User pressed the screen, but might not move
	 */
    static final int		MODE_PENDING = 10;
    
    final static String 	TAG = ImageTool.class.getSimpleName();
    
	/**
	 * Wall-clock timer for tool animations. It measures with System.currentTimeMillis, so each
	 * caller has to poll it; nothing fires by itself.
	 */
	public static class AnimationTimer {
		public long startTime = 0;
		public long duration = 400; // ms
		public boolean running = false; 
				
		public void start(long duration) {
			this.startTime = System.currentTimeMillis();
			running = true;
			this.duration = duration;
		}
		
		/**
		 * Returns true only once, on the first call after the duration has passed while running.
		 * stop() clears running, so later calls return false.
		 */
		public boolean finishIfDone() {
			if(running && System.currentTimeMillis() - startTime > duration) {
				stop();
				return true;
			}
			return false;
		}
		
		public void stop() {
			this.running = false;
			this.startTime = 0;
		}
	
		/**
		 * Clamped to 0..1. For example, 100 ms into a 400 ms run gives 0.25. A stopped timer
		 * reports 1, so callers draw the end state.
		 */
		public double getProgress() {
			if(!running) {
				return 1;
			}
			return Math.max(0, Math.min(1, 
					(double) (System.currentTimeMillis() - startTime)
					/ (double) duration ));
		}

	}
	
	/**
	 * Used for the pinch and zoom handling
	 *
	 */
	private static class PinchState {
		public final static int MODE_IDLE = 0;
		public final static int MODE_ACTIVE = 1; 
		
		public int 		mode = MODE_IDLE;
		public PointF 	pivot = new PointF(); 
		public PointF 	current = new PointF();
		public float    startSpan = 1;
		public Matrix	startMatrix = new Matrix();
		
		/**
		 * Scales how far the finger midpoint has moved from the pivot. For example, a 20 px move
		 * with limit 0.9 gives 18 px.
		 */
		public float deltaX(float limit) {
			return (current.x - pivot.x) * limit;
		}
		public float deltaY(float limit) {
			return (current.y - pivot.y) * limit;
		}
	}
	
	PinchState		pinchState = new PinchState();
	
	
	View view = null;
	/**
	 * User interaction mode.
	 */
	int mode = MODE_NONE;
	
    /**
     * Down position.
     */
    PointF downPoint = new PointF();

    /**
     * Last position.
     */
    PointF lastPoint = new PointF();
    
	/**
	 * Mid position.
	 */
	PointF centerPoint = new PointF();

	/**
	 * Last scale.
	 */

	float lastSpan = 1f;

	Matrix matrix = null;
	/**
	 * Saved transformation.
	 */
	Matrix savedMatrix = new Matrix();

	/**
	 * Animation that is played when the position is changed.
	 */
	protected AnimationTimer animator = new AnimationTimer(); 

	TransitionState matrixAnimation = new TransitionState();

	/**
	 * The opacity of the overlay layer expressed 
	 * in percentage (0 - 100%)
	 */
	int opacity = 0; 
	
	int lastAction = 0;
	
	/**
	 * The source bitmap should be owned by the overlay tool
	 */
	Bitmap sourceBitmap = null;
	
	Paint paint = null;
	
	protected boolean overlayHidden = false;
	
	SurgeryListener listener = null;

	/**
	 * Sets up the tool.
	 *
	 * @param view The view the tool works in.
	 * @param matrix The matrix to use.
	 * @param sourceBitmap The source bitmap.
	 */
	public ImageTool(View view, Matrix matrix, Bitmap sourceBitmap) {
		// The matrix is kept by reference, so callers holding the same object see every change the
		// tool makes.
		this.view = view;
		this.matrix = matrix;
		// Gives drags and matrix animations a starting baseline before any touch arrives.
		this.savedMatrix.set(this.matrix);
		this.sourceBitmap = sourceBitmap;
	}
	
	/**
	 * Without a background bitmap, paint stays null. REPEAT tiles the bitmap in both directions.
	 */
	protected void initPattern(Bitmap backgroundBitmap) {
		if(backgroundBitmap != null) {
	        paint = new Paint();
	        BitmapShader bitmapShader = new BitmapShader(backgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        paint.setShader(bitmapShader);

	        paint.setFilterBitmap(true);
	        paint.setAntiAlias(false);
		}
	}
	
	/**
	 * Sets the preview mode.
	 * @param preview
	 */
	public void setPreviewMode(boolean preview) {
		
	}
	
	/**
	 * Called when the tool gets activated
	 * @param active
	 */
	public void setActive(boolean active) {
		
	}
	
	public int getOpacity() {
		return opacity;
	}
	
	/**
	 * Set the overlay opacity.
	 * @param opacity
	 */
	abstract public boolean setOpacity(int opacity);
	
	/**
	 * Cleans up local resources
	 */
	abstract public void recycle();

    /**
     * Returns the distance between finger 0 and 1.
     *
     * @param event The motion event.
     * @return Distance between the two fingers.
     */
    protected float getPointerSpan(MotionEvent event) {
		// The event must carry at least two pointers.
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
     * Returns the rotation angle of the first and second finger.
     *
     * @param event The event with the two fingers.
     * @param d The distance between the two fingers.
     * @return An angle.
     */
    protected float getRotationAngle(MotionEvent event, float d) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // acos only gives 0..180 degrees, so the lower half is mirrored to 360 minus that. d must
        // be the non-zero span; zero gives NaN.
        float radians = (float) Math.acos(x / d);

        // Screen y grows downward. Finger 0 directly above finger 1 gives 90 degrees, and directly
        // below gives 270.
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


	public void startAnimation(long time) {
		this.animator.start(time);
	}
	
	public void updateAnimation() {
		// onAnimationUpdate fires only when the timer finishes, not on every poll.
		if(animator.finishIfDone()) {
			this.onAnimationUpdate();
		}
	}
		// 0 .. 1
	public double getAnimationProgress() {
		return animator.getProgress();
	}
	
	public boolean isAnimating() {
		return animator.running;
	}
	
	public void stopAnimation() {				
		animator.stop();
		// Fires even if no animation was running.
		onAnimationUpdate();
	}
	
	protected void onAnimationUpdate() {
		
	}
	public boolean isMatrixAnimating() {
		// A start time of zero marks that no matrix animation is in progress.
		return matrixAnimation != null && matrixAnimation.startTime != 0; 
	}
	
	abstract public void commit();
	abstract public void reset();

	/**
	 * Apply the matrix animation to the matrix
	 */
	public void applyMatrixAnimation() {
		// Linear blend from savedMatrix toward the target over 250 ms. Only translation and scale
		// move; the other entries stay as in savedMatrix. For example, a translation from 0 to 100
		// is at 50 after 125 ms.
		final long ANIMATION_DURATION = 250;

		long delta = System.currentTimeMillis() - matrixAnimation.startTime;
		if(delta > ANIMATION_DURATION) {
			// Once the time is up, the exact target is applied and the animation ends.
			matrix.set(matrixAnimation.matrix);
			matrixAnimation.reset();
		}
		else {
			float[] vA = new float[9];
			float[] vB = new float[9];
			savedMatrix.getValues(vA);
			matrixAnimation.matrix.getValues(vB);
			vA[Matrix.MTRANS_X] += (vB[Matrix.MTRANS_X] - vA[Matrix.MTRANS_X]) * delta / ANIMATION_DURATION;
			vA[Matrix.MTRANS_Y] += (vB[Matrix.MTRANS_Y] - vA[Matrix.MTRANS_Y]) * delta / ANIMATION_DURATION;				
			vA[Matrix.MSCALE_X] += (vB[Matrix.MSCALE_X] - vA[Matrix.MSCALE_X]) * delta / ANIMATION_DURATION;
			vA[Matrix.MSCALE_Y] += (vB[Matrix.MSCALE_Y] - vA[Matrix.MSCALE_Y]) * delta / ANIMATION_DURATION;
			
			matrix.setValues(vA);
		}	
	}
	
	public void animateToMatrix(Matrix matrix) {
		// The current matrix becomes the start point. The target's values are copied, so later
		// changes to the argument have no effect.
		savedMatrix.set(this.matrix);
		matrixAnimation.startTime = System.currentTimeMillis();
		matrixAnimation.matrix.set(matrix);
		
	}

	abstract public void onTouchUp();
	abstract public void draw(Canvas canvas);

	
	public Bitmap getSourceBitmap() {
		return sourceBitmap;
	}

	
	public void setOverlayHidden(boolean hidden) {
		this.overlayHidden = hidden;
	}
	
	
	public void setListener(SurgeryListener listener) {
		this.listener = listener;
	}

	protected float getDeltaXPercent(MotionEvent event) {
		// Horizontal movement since the down point, as a percent of the view width, times 1.75.
		// For example, 100 px on a 1000 px wide view gives 17.5.
		return ((event.getX() - downPoint.x) * 100 / view.getWidth() * 3.5f / 2);
	}
	protected float getDeltaYPercent(MotionEvent event) {
		return ((event.getY() - downPoint.y) * 100 / view.getHeight() * 3.5f / 2);
	}

	/**
	 * Sets both the matrix and the saved matrix.
	 * @param newMatrix
	 */
	public void setMatrix(Matrix newMatrix) {
		// Copies values into the existing objects, so the shared matrix reference stays the same.
		matrix.set(newMatrix);
		savedMatrix.set(newMatrix);
	}
	
	/**
	 * Returns true while a two-finger pinch is active. A second finger going down starts it and
	 * captures the pivot, span and matrix; any finger lifting ends it.
	 */
	protected boolean handlePinch(MotionEvent event) {
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pinchState.mode = PinchState.MODE_IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			if(pinchState.mode == PinchState.MODE_ACTIVE) {
				float span = getPointerSpan(event);
				// this is the center between the two 
				// fingers that are pinching the image.
				computeMidpoint(pinchState.current, event);
				// Spans of 5 px or less are ignored, so the image cannot collapse toward zero
				// scale. For example, a start span of 200 and a current span of 300 give a factor
				// of 1.5.
				if(span > 5) {
					float factor = span / pinchState.startSpan;
					// the pivot follows the fingers so the image
					// is moved while it is scaled
					float deltaX = pinchState.deltaX(0.9f);
					float deltaY = pinchState.deltaY(0.9f);
					// Rebuilt from the start matrix on every move, so the factors do not compound.
					matrix.set(pinchState.startMatrix);
					matrix.postTranslate(deltaX, deltaY);
					matrix.postScale(factor, factor, pinchState.pivot.x, pinchState.pivot.y);
					
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pinchState.mode = PinchState.MODE_IDLE;
			break;
		case MotionEvent.ACTION_UP:
			pinchState.mode = PinchState.MODE_IDLE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			pinchState.mode = PinchState.MODE_ACTIVE;
			computeMidpoint(pinchState.pivot, event);
			pinchState.startSpan = getPointerSpan(event);
			pinchState.startMatrix.set(matrix);
			break;				
		}
		return pinchState.mode == PinchState.MODE_ACTIVE;
	}
	
	/**
	 * Handles the touch event and applies the transformation to the matrix
	 * @param event
	 */
	public boolean handleTouch(MotionEvent event)
	{

		// Single-finger handling runs only while no pinch is active.
		if(!handlePinch(event)) {
			
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Stays pending until the finger moves more than 10 px, so a tap does not shift
				// the image.
				mode = MODE_PENDING;
				downPoint.set(event.getX(), event.getY());
				savedMatrix.set(matrix);
				break;
			
			case MotionEvent.ACTION_UP:
				mode = MODE_NONE;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mode = MODE_NONE;
				break;
			
			case MotionEvent.ACTION_MOVE:
				// Holds the matrix lock while changing it, so readers that also lock this matrix
				// see a consistent state.
				synchronized (matrix) {
					
					if(mode == MODE_PENDING) {
						if(distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 10) {
							mode = MODE_DRAG;
							// Re-bases at the threshold, so the image does not jump by the
							// distance already moved. This event then leaves the switch without
							// moving the image.
							downPoint.set(event.getX(), event.getY());
							savedMatrix.set(matrix);
							break;
						}
					}
					
					if (mode == MODE_DRAG) {
						// The offset is the total since the down point, applied to the saved
						// matrix each time rather than added step by step.
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - downPoint.x, event.getY()
								- downPoint.y);
					} else if (mode == MODE_PINCH) {
						break;
					} 
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				
				lastSpan = getPointerSpan(event);
                mode = MODE_PINCH;
				break;
			}			
		}
		// Every event is consumed.
		return true;
	}
	
	/**
	 * Recycles the bitmap unless it is null or already recycled.
	 * @param bitmap
	 */
	protected void recycleBitmap(Bitmap bitmap) {
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public void onSizeChanged(int w, int h) {
	}
}
