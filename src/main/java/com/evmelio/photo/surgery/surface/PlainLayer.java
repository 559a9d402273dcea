/*
 * An image layer that draws its bitmap through the guide's drawBand under the image matrix,
 * showing the leading part, the stretched band and the trailing part as one preview; its other
 * hooks do nothing.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class PlainLayer extends ImageTool {

	GuideOverlay guide = null;
	
	public PlainLayer(View view, Matrix matrix, Bitmap bitmap) {
		super(view, matrix, bitmap);
	}
	
	public void setGuide (GuideOverlay guide) {
		this.guide = guide;
	}

	@Override
	public boolean setOpacity(int opacity) {
		this.opacity = opacity;
		return true;
	}

	/**
	 * setGuide must be called before drawing a live bitmap, since guide is used without a check.
	 */
	@Override
	public void draw(Canvas c) {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }

        int count = c.save();

        c.concat(matrix);
        guide.drawBand(c, sourceBitmap);

        c.restoreToCount(count);
	}

	@Override
	public void recycle() {
	}

	@Override
	public void onTouchUp() {
	}

	@Override
	public void commit() {
	}

	@Override
	public void reset() {
	}
}
