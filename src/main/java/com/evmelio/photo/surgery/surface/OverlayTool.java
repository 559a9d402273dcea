/*
 * Shows the source bitmap with a same-sized overlay bitmap drawn on top, both through the shared
 * view matrix. The overlay's alpha comes from the opacity percentage, and setOpacity recomputes
 * it. commit writes that blend back into the source bitmap's pixels.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

/**
 * The overlay faints the edited image over the source and displays 
 * the result as the resultant bitmap used in the draw method. 
 */
public class OverlayTool extends ImageTool {
	
	final int defaultOpacity = 50;
	Bitmap overlayBitmap = null;
	Paint overlayPaint;
	
	public OverlayTool(View view, Matrix matrix, Bitmap sourceBitmap) {
		super(view, matrix, sourceBitmap);
		
		// Blank ARGB bitmap with the source's size, so both draw at the origin and line up pixel
		// for pixel.
		this.overlayBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		opacity = defaultOpacity;
		overlayPaint = new Paint();
		// Must come after overlayPaint is created, since updateOverlayAlpha does nothing while the
		// paint is null.
		updateOverlayAlpha();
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

		canvas.drawBitmap(sourceBitmap, 0, 0, null);
		
		
		if(overlayPaint != null && !this.overlayHidden) {	
			canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
		}
		canvas.restoreToCount(save);

	}

	/**
	 * Cleans up local resources
	 */
	public void recycle() {
		recycleBitmap(overlayBitmap);
	}
	
	@Override
	public void onTouchUp() {
	}

	/**
	 * Commit the editing to the source.
	 */
	public void commit() {
		if(overlayPaint != null) {
			// The blend goes into a temporary bitmap first because the source is itself one of the
			// blend inputs; only then is it drawn over the source.
			final Bitmap result = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(sourceBitmap, 0, 0, null);
			canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
			Canvas tempCanvas = new Canvas(sourceBitmap);
			tempCanvas.drawBitmap(result, 0, 0, null);
			result.recycle();			
		}
	}

	@Override
	public boolean setOpacity(int opacity) {
		this.opacity = opacity;	
		updateOverlayAlpha();
		return false;
	}	
	
	private void updateOverlayAlpha() {
		if(this.overlayPaint != null) {
			// Integer mapping of percent to 0..255: 50 gives 127 (127.5 truncated) and 120 gives
			// 306, which is clamped to 255.
			int alpha = (opacity * 255) / 100;
			alpha = alpha <= 255 ? alpha : 255;
			alpha = alpha < 0 ? 0 : alpha;
			this.overlayPaint.setAlpha(alpha);
		}
	}

	@Override
	public void reset() {
	}

}
