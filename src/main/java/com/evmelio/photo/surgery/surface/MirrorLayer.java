/*
 * An image layer for the warp step. In sub mode 0 it shows the image with a guide picture or the
 * model's handles over it. In sub modes 1 and 2 it shows meshBitmap, which onTouchUp and commit
 * fill by drawing the source through the model's interpolated vertices. startWarp saves the image
 * matrix, gives the model the guide matrix and starts a 900 ms animation in sub mode 1, and the
 * first animation update moves it to sub mode 2; revert returns to sub mode 0 and restores the
 * saved matrix. draw shows nothing until setModel has been called.
 */
package com.evmelio.photo.surgery.surface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * Layer that shows the warped mesh of the source bitmap and plays it as an animation.
 */
public class MirrorLayer extends ImageTool {

	/**
	 * Supplies the sub mode, the handles and the interpolated vertices.
	 */
	WarpGuideEditor model = null;
	
	Bitmap	resourceBitmap = null;
	/**
	 * Target of the warped rendering, sized like the bitmap given to the constructor.
	 */
	Bitmap meshBitmap = null;
	
	Paint	bitmapPaint	= null;
	Paint	shaderPaint	= null;
	
	/**
	 * Maps the 640 x 800 guide space into the view.
	 */
	Matrix warpMatrix = new Matrix ();
	/**
	 * Image matrix captured by startWarp for revert.
	 */
	Matrix preWarpMatrix = new Matrix ();
	
	public MirrorLayer(View t, Matrix m, Bitmap target) {
		super(t, m, target);
		meshBitmap = Bitmap.createBitmap (target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
		
		// Mirror tiling samples a reflected copy wherever texture coordinates run past the bitmap.
		BitmapShader shader = new BitmapShader(target, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);

		shaderPaint = null;
		shaderPaint = new Paint ();
		shaderPaint.setShader (shader);
        shaderPaint.setAntiAlias(false);
        shaderPaint.setFilterBitmap(true);
        
        bitmapPaint = new Paint ();
        bitmapPaint.setFilterBitmap (true);
        bitmapPaint.setAntiAlias (false);
        
        opacity = 100;
        
        // Uses the view size at construction; onSizeChanged rebuilds it for a later size.
        buildMatrix ();
	}

	/**
	 * After the animation is stopped in sub mode 1, onTouchUp reads opacity instead of animation
	 * progress.
	 */
	@Override
	public boolean setOpacity(int opacity) {
		if (model.getSubMode() == 1) {
			if (isAnimating()) {
				stopAnimation();
			}
		}
		this.opacity = opacity;
		return true;
	}

	@Override
	public void draw(Canvas c) {
		if (sourceBitmap == null || sourceBitmap.isRecycled() || model == null) {
			return;
		}
        int count = c.save();
        
        c.concat(matrix);
        
        if (overlayHidden) {
          c.drawBitmap(sourceBitmap, 0, 0, null);
        }
        else {
			// Sub mode 0 draws the image under the image matrix, then switches to warpMatrix for
			// the guide picture or handles, which live in the guide space.
			switch (model.getSubMode ()) {
				case 0 : {
		            c.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
		            
		            c.restoreToCount (count);
		            
		            count = c.save ();
		            c.concat (warpMatrix);
		            
		            if (resourceBitmap != null && !resourceBitmap.isRecycled ()) {
		            	c.drawBitmap (resourceBitmap, 0, 0, null);
		            } else {
		            	model.drawAllHandles (c);
		            }
				} break;
				case 1 :
				case 2 :
					c.drawBitmap (meshBitmap, 0, 0, null);
					break;
	        }
		}
        
        c.restoreToCount (count);
	}
	
	public void setModel (WarpGuideEditor m) {
		this.model = m;
	}

	@Override
	public void recycle() {
		recycleBitmap (resourceBitmap);
		recycleBitmap (meshBitmap);
	}

	@Override
	public void onTouchUp() {
		if (model == null) {
			return ;
		}
		
		double ratio = 0;
		// Sub mode 1 blends by animation progress while animating, otherwise both sub modes use
		// opacity / 100; other sub modes render nothing.
		switch (model.getSubMode ()) {
		case 1 :
			ratio = isAnimating () ? getAnimationProgress () : opacity / 100.0;
			break;
		case 2 :
			ratio = opacity / 100.0;
			break;
		default :
			return ;
		}
		
		float[]	warpped = model.interpolateMesh (ratio);
		if (warpped != null) {
			Canvas mc = new Canvas (meshBitmap);
			// drawVertices takes the count of floats, hence warpped.length; texture coordinates
			// come from model.baseGrid and are sampled through the mirrored shader.
			mc.drawVertices(Canvas.VertexMode.TRIANGLES, warpped.length, warpped, 0, model.baseGrid, 0, null, 0, null, 0, 0, shaderPaint);
		}
	}

	/**
	 * Renders at the current opacity and paints the result onto sourceBitmap, making the warp part
	 * of the image.
	 */
	@Override
	public void commit() {
		double ratio = opacity / 100.0;
		float[]	warpped = model.interpolateMesh (ratio);
		if (warpped == null) {
			return;
		}
		Canvas mc = new Canvas (meshBitmap);
		mc.drawVertices(Canvas.VertexMode.TRIANGLES, warpped.length, warpped, 0, model.baseGrid, 0, null, 0, null, 0, 0, shaderPaint);
		
		Canvas c = new Canvas (sourceBitmap);
		c.drawBitmap (meshBitmap, 0, 0, null);
	}

	@Override
	public void reset() {
	}
	
	/**
	 * A nonzero id replaces the guide picture; id 0 only recycles it, and draw then shows the
	 * model's handles once the picture is null or recycled.
	 */
	public void setImage (Resources res, int id) {
		if (id != 0) {
			recycleBitmap (resourceBitmap);
			resourceBitmap = BitmapFactory.decodeResource (res, id);
		} else {
			recycleBitmap (resourceBitmap);
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h) {
		buildMatrix (); // the guide follows the view's new size, as the view's own overlay does
	}

	// fits a 640x800 area into the center of the view
	private void buildMatrix () {
		// For a 1080 x 1920 view the area is moved by 220, 560 to center it, then scaled by
		// min(1.6875, 2.4) = 1.6875 about the view center.
		warpMatrix.reset ();
		float tx = view.getWidth () / 2 - 320;
		float ty = view.getHeight () / 2 - 400;
		warpMatrix.postTranslate (tx, ty);
		float s = Math.min(view.getWidth() / (float)640, view.getHeight() / (float)800);
		warpMatrix.postScale (s, s, view.getWidth() / 2, view.getHeight() / 2);
	}
	
	/**
	 * Restarts from full opacity in sub mode 1; the inherited overload runs the 900 ms timer.
	 */
	public void startAnimation () {
		opacity = 100;
		model.setSubMode (1);
		startAnimation (900L);
	}
	
	/**
	 * Sub mode 1 lasts only until the first animation update, which switches to sub mode 2.
	 */
	@Override
	protected void onAnimationUpdate() {
		if (model.getSubMode() == 1) {
			model.setSubMode(2);
		}
		super.onAnimationUpdate ();
	}
	
	/**
	 * Needs sourceBitmap, whose size goes to the model along with both matrices.
	 */
	public void startWarp () {
		preWarpMatrix.set (matrix);
		model.updateWarp (warpMatrix, matrix, sourceBitmap.getWidth(), sourceBitmap.getHeight ());
		startAnimation ();
	}
	
	public void revert () {
		model.setSubMode (0);
		matrix.set (preWarpMatrix);
		savedMatrix.set (preWarpMatrix);
	}
}
