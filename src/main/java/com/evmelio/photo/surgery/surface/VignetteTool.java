/*
 * Draws a separate blurred bitmap in place of the source while blur is active, with edges darkened
 * by a vignette, and otherwise draws the plain source; both go through the shared view matrix. The
 * vignette is built in an offscreen layer. A translucent black rectangle covers the image, then an
 * oval painted with a radial gradient erases the dimming from the centre. commit renders the same
 * picture into the source bitmap's pixels.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Draws the blurred bitmap with darkened edges (a vignette)
 * over the source image.
 */
public class VignetteTool extends ImageTool {
	

	public Bitmap blurredBitmap;
	Paint erasePaint = null;
	Paint dimPaint = null;
	
	/**
	 * Constructor
	 * @param view
	 * @param matrix
	 * @param sourceBitmap
	 */
	public VignetteTool(View view, Matrix matrix, Bitmap sourceBitmap) {
		super(view, matrix, sourceBitmap);
		
		this.blurredBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		initPaints();
	}	
	
	private void initPaints() {
		erasePaint = null;
		erasePaint = new Paint();
		erasePaint.setAntiAlias(true);
		erasePaint.setFilterBitmap(false);
		erasePaint.setDither(true);
		// Erase the image.
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		dimPaint = null;
		dimPaint = new Paint();
		
		dimPaint.setAntiAlias(true);
		dimPaint.setFilterBitmap(false);
		dimPaint.setDither(true);
		
		dimPaint.setAlpha(160); // 63% opaque

		RectF rect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight() );
		
		
		 int[] colors = new int[3];
		 float[] positions = new float[3];

		 colors[0] = Color.BLACK;  // the color is black by default 
		 colors[1] = Color.BLACK;  // the color is black by default 
		 colors[2] = Color.TRANSPARENT; // the color is transparent 

		 positions[0] = 0;    //center of the shader
		 positions[1] = 0.38f;  //still the same color 	    
		 positions[2] = 1.0f;   //radius of radial gradiant 

		 RadialGradient gradient = new RadialGradient(0,0, 1f, colors, positions, Shader.TileMode.CLAMP);
		 // The gradient has unit radius at the origin and is solid out to 0.38 of that radius,
		 // fading to transparent at 1. Under DST_OUT, its opaque part removes the dim layer and
		 // its transparent part leaves the dim untouched.
		 erasePaint.setShader(gradient);
		 
		 Matrix localMatrix = new Matrix();
		 
		 // move gradient to center
		 localMatrix.postTranslate(rect.centerX(), rect.centerY());
		 
		 // scale gradient to fit canvas
		 localMatrix.postScale(rect.width()*0.65f, rect.height()*0.65f, rect.centerX(), rect.centerY());
		 
		 // Translating and then scaling about the centre gives an ellipse with radii of 0.65 times
		 // the width and height. For a 1000 by 800 image that is 650 by 520, fully erasing inside
		 // about 247 by 198.
		 gradient.setLocalMatrix(localMatrix);
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		// do not paint when recycled 
		if(this.sourceBitmap == null 
				|| sourceBitmap.isRecycled()) {
			return;
		}
		
		int save = canvas.save();
		canvas.concat(matrix);

		// active starts false, so the plain source is shown until setBlurActive(true) is called.
		if(active) {
			canvas.drawBitmap(blurredBitmap, 0, 0, null);
			drawVignette(canvas, true);
		} else {
			canvas.drawBitmap(sourceBitmap, 0, 0, null);	
		}
		canvas.restoreToCount(save);
	}

	private void drawVignette(Canvas canvas, boolean layer) {
		if(vignetteVisible && erasePaint != null) {
			int saved = 0;
			RectF rect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight() );
			float o = Math.max(rect.width(), rect.height()) * 0.35f;
			
			if(layer) {
				// The separate layer limits the erase to the dim rectangle; without it DST_OUT
				// would also cut into the blurred image already drawn.
				saved = canvas.saveLayer(rect, layerPaint, Canvas.ALL_SAVE_FLAG);		 
			}
	
			canvas.drawRect(rect, dimPaint);
			
			
			// Grows the oval on each side by 0.35 of the longer side, 350 for a 1000 by 800 image,
			// so it covers the whole rectangle and only the gradient decides how much dimming is
			// removed.
			rect.inset(-o, -o);		 

			canvas.drawOval(rect, erasePaint);
			
			if(layer) {
				canvas.restoreToCount(saved);
			}
		}
	}

	/**
	 * Cleans up local resources
	 */
	public void recycle() {
		recycleBitmap(blurredBitmap);
	}
	
	@Override
	public void onTouchUp() {
		
	}

	Paint layerPaint = new Paint();
	/**
	 * Commit the editing to the source.
	 */
	public void commit() {
		// When blur is inactive nothing is written and the source stays unchanged.
		if(active) {
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(false);
						
			final Bitmap result = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(blurredBitmap, 0, 0, paint);
			
			if(vignetteVisible)
				drawVignette(canvas, true);

			// Writes the composited picture over the source pixels; the temporary bitmap is freed
			// afterwards.
			Canvas tempCanvas = new Canvas(sourceBitmap);
			tempCanvas.drawBitmap(result, 0, 0, null); 
			
				
			result.recycle();

		}
	}

	/*
	 * not used 
	 */
	@Override
	public boolean setOpacity(int opacity) {
		return false;
	}	
	
	@Override
	public void reset() {
	}

	boolean active;
	public boolean isActive() {
		return active;
	}
	public void setBlurActive(boolean active) {
		this.active = active;
	}

	boolean vignetteVisible = true;
	/**
	 * Affects both draw and commit, because drawVignette checks this flag.
	 */
	public void toggleVignette() {
		vignetteVisible = !vignetteVisible;
	}

	public boolean isVignetteVisible() {
		return vignetteVisible;
	}

}
