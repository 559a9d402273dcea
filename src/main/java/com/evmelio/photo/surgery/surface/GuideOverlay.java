/*
 * Keeps two guide positions, start and end, along one axis of a bitmap (rows in horizontal mode,
 * columns in vertical mode). It uses them to split the image into a leading part, a middle band
 * and a trailing part. A touch gesture runs hitTest to pick the guide under the finger and
 * snapshot both positions, then drag moves that guide from the snapshot, and clearHit ends the
 * gesture; drawHandle paints only while a guide is held. The band's length comes from level.
 * drawBand previews the result on a canvas, while compose writes it into a new bitmap, and both
 * lay the three parts end to end along the axis.
 */
package com.evmelio.photo.surgery.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;
import com.velvitia.base.util.DisplayUtils;
import com.velvitia.base.util.LogUtils;

public class GuideOverlay {
	public static final int MODE_HORIZONTAL = 0;
	public static final int MODE_VERTICAL = 1;
	public static final int HIT_NONE = 0;
	public static final int HIT_START = 1;
	public static final int HIT_END = 2;
	static final String TAG = GuideOverlay.class.getSimpleName();
	
	int mode = MODE_HORIZONTAL;
	/**
	 * Caps on the size of the bitmap compose returns; setSize sets them to 120 percent of the
	 * image size and swapSize exchanges them.
	 */
	public int maxWidth = 640;
	public int maxHeight = 800;
	public int start = 100;
	public int end = 200;
	
	/**
	 * Positions captured by hitTest when a guide is grabbed; drag offsets from these rather than
	 * the live values, so each move is measured from where the gesture began.
	 */
	public int savedStart = 100;
	public int savedEnd = 200;
	
	/**
	 * Which guide the current touch holds: HIT_NONE, HIT_START or HIT_END.
	 */
	int hitHandle = HIT_NONE;
	
	public Paint guidePaint = new Paint();
	
	Paint linePaint = new Paint();
	Paint shadePaint = new Paint();
	
	/**
	 * Stretch control for the band: 50 keeps the band at the guide span, and each step away
	 * changes it by 0.5 percent of the span, so 0 gives 75 percent and 100 gives 125 percent.
	 */
	public int level = 50;
	
	public GuideOverlay () {
		guidePaint = new Paint();
		guidePaint.setAntiAlias (true);
		guidePaint.setStrokeWidth(2.0f);
		guidePaint.setStyle (Paint.Style.STROKE);
		guidePaint.setColor (Color.parseColor ("#ec282b"));
		
		linePaint = new Paint();
		linePaint.setAntiAlias (true);
		linePaint.setStrokeWidth(4.0f);
		
		linePaint.setStyle (Paint.Style.STROKE);
		linePaint.setColor (Color.parseColor ("#1bd0d7"));
		
		shadePaint = new Paint();
		shadePaint.setColor (Color.WHITE);
		shadePaint.setAlpha (128);
	}
	
	/**
	 * Changing the mode resets both guides to that axis's defaults through updateRange, discarding
	 * any dragged positions.
	 */
	public void setMode (int mode, int bw, int bh) {
		this.mode = mode;
		updateRange (bw, bh);
	}
	
	public int getMode () {
		return mode;
	}
	
	/**
	 * For w 640 and h 800 the caps become 768 and 960.
	 */
	public void setSize (int w, int h) {
		maxWidth = (int)(1.2f * w);
		maxHeight = (int)(1.2f * h);
		
		updateRange (w, h);
	}
	
	public void swapSize (int bw, int bh) {
		int temp = maxWidth;
		maxWidth = maxHeight;
		maxHeight = temp;
		
		updateRange (bw, bh);
	}

	public boolean isTall () {
		return maxHeight > maxWidth ? true : false;
	}

	/**
	 * Default guides sit at 50 and 80 percent of the height in horizontal mode, or at 35 and 65
	 * percent of the width in vertical mode; for bh 800 that gives 400 and 640. Any other mode
	 * value leaves them unchanged.
	 */
	private void updateRange (int bw, int bh) {
		switch (mode) {
		case MODE_HORIZONTAL:
			start = (int)(0.5f * bh);
			end = (int)(0.8f * bh);
			break;
		case MODE_VERTICAL:
			start = (int)(0.35f * bw);
			end = (int)(0.65f * bw);
			break;
		}
	}
	
	/**
	 * A negative argument keeps that guide where it is, so one guide can be moved alone; the swap
	 * afterwards restores start <= end, e.g. setRange(300, -1) with end 200 ends as start 200, end
	 * 300.
	 */
	public void setRange (int s, int e) {
		if (s >= 0) {
			this.start = s;
		}
		
		if (e >= 0) {
			this.end = e;
		}
		
		// keep start before end
		if (this.start > this.end) {
			int temp = this.start;
			this.start = this.end;
			this.end = temp; 
		}
	}
	
	/**
	 * Part before the start guide, or null when start is 0 or less, so nothing is shaded or copied
	 * for it.
	 */
	private Rect getLeadingRect (int bw, int bh) {
		Rect r = null;
		
		if (start <= 0) {
			return null;
		}

		switch (mode) {
		case MODE_HORIZONTAL:
		default:
			r = new Rect (0, 0, bw, start);
			break;
		case MODE_VERTICAL:
			r = new Rect (0, 0, start, bh);
			break;
		}
		
		return r;
	}

	/**
	 * Band between the guides; unlike the other two parts it is never null, even when start equals
	 * end.
	 */
	public Rect getMiddleRect (int bw, int bh) {
		Rect r = null;
		
		switch (mode) {
		case MODE_HORIZONTAL:
		default:
			r = new Rect (0, start, bw, end);
			break;
		case MODE_VERTICAL:
			r = new Rect (start, 0, end, bh);
			break;
		}

		return r;
	}
	
	/**
	 * Part after the end guide, or null once end has reached the bitmap's extent on the guide
	 * axis.
	 */
	private Rect getTrailingRect (int bw, int bh) {
		Rect r = null;
		
		switch (mode) {
		case MODE_HORIZONTAL:
		default:
			if (end >= bh) {
				return null;
			}
			r = new Rect (0, end, bw, bh);
			break;
		case MODE_VERTICAL:
			if (end >= bw) {
				return null;
			}
			r = new Rect (end, 0, bw, bh);
			break;
		}
		
		return r;
	}
	
	public Paint getGuidePaint () {
		return this.guidePaint;
	}
	
	/**
	 * Guide positions are in image coordinates, so the held one is mapped through m; the point (s,
	 * s) lets one mapping serve either axis, taking y in horizontal mode and x in vertical mode.
	 * The line then runs from 0 to bw or bh in the mapped space.
	 */
	public void drawHandle (Canvas c, Matrix m, int bw, int bh) {
		if (hitHandle == HIT_NONE) 
			return;
		
		float s = start;
		switch (hitHandle) {
		case HIT_START :
			s = start;
			break;
		case HIT_END :
			s = end;
			break;
		}
		
		float[] pts = new float[]{s, s};
		m.mapPoints (pts);
		
		Path p = new Path ();
		switch (mode) {
		case MODE_HORIZONTAL:
		default:
			p.moveTo (0, pts[1]);
			p.lineTo (bw, pts[1]);
			break;
		case MODE_VERTICAL:
			p.moveTo (pts[0], 0);
			p.lineTo (pts[0], bh);
			break;
		}
		c.drawPath (p, linePaint);
	}
	
	/**
	 * Veils the leading and trailing parts with half-transparent white and leaves the band clear;
	 * it draws in the canvas's current coordinates, unlike drawHandle and drawEdges, which map
	 * through a matrix.
	 */
	public void drawShades (Canvas c, int bw, int bh) {
		Rect r = getLeadingRect (bw, bh);
		if (r != null) {
			c.drawRect (r, shadePaint);
		}
		
		r = getTrailingRect (bw, bh);
		if (r != null) {
			c.drawRect (r, shadePaint);
		}
	}
	
	/**
	 * Marker points sit at the right end of each guide in horizontal mode or at its bottom end in
	 * vertical mode; they are mapped through m and the bitmap held in leading is centered on each.
	 * Vertical mode swaps the two bitmaps first. Nothing is drawn if either bitmap is missing or
	 * recycled.
	 */
	public void drawEdges (Canvas c, int bw, int bh, Bitmap leading, Bitmap trailing, Matrix m) {
		if (leading == null || leading.isRecycled()) 
			return;
		if (trailing == null || trailing.isRecycled()) 
			return;
		
		float lx = 0;
		float ly = 0;
		float tx = 0;
		float ty = 0;
		switch (mode) {
		case MODE_HORIZONTAL:
		default:
			lx = bw;
			ly = start;
			tx = bw;
			ty = end;
			break;
		case MODE_VERTICAL:
			lx = start;
			ly = bh;
			tx = end;
			ty = bh;
			Bitmap tBmp = leading;
			leading = trailing;
			trailing = tBmp;
			
			break;
		}
		
		float[] pts = new float []{lx, ly, tx, ty};
		m.mapPoints (pts);
		
		c.drawBitmap (leading, pts[0] - leading.getWidth() / 2, pts[1] - leading.getHeight() / 2, null);
		c.drawBitmap (leading, pts[2] - leading.getWidth() / 2, pts[3] - leading.getHeight() / 2, null);
	}
	
	/**
	 * The touch is inverse-mapped into image coordinates and compared with a window of 25 dp,
	 * converted to pixels, either side of each guide. Start is tested first, so where the two
	 * windows overlap the start guide wins. A hit also snapshots start and end for drag.
	 */
	public boolean hitTest (Context context, Matrix m, float mx, float my, int bw, int bh) {
		Matrix inverse = new Matrix ();
		m.invert (inverse);
		
		float[] pts = new float []{mx, my};
		inverse.mapPoints (pts);
		
		int gap = DisplayUtils.dpToPx (context, 25);
		
		mx = pts[0];
		my = pts[1];
		
		switch (mode) {
		case MODE_HORIZONTAL:
			if (my >= start - gap && my < start + gap) {
				hitHandle = HIT_START;
			} else if (my >= end - gap && my < end + gap) {
				hitHandle = HIT_END;
			} else {
				hitHandle = HIT_NONE;
			}
			break;
		case MODE_VERTICAL:
			if (mx >= start - gap && mx < start + gap) {
				hitHandle = HIT_START;
			} else if (mx >= end - gap && mx < end + gap) {
				hitHandle = HIT_END;
			} else {
				hitHandle = HIT_NONE;
			}
			break;
		}
		
		Log.d (TAG, "HitTest : " + hitHandle + ", currentMode : " + mode + ", gap : " + gap + ", start : " + start + ", end : " + end + ", mx : " + mx + ", my : " + my);
		
		if (hitHandle != HIT_NONE) {
			savedStart = start;
			savedEnd = end;
		}
		
		return hitHandle == HIT_NONE ? false : true;
	}
	
	public void clearHit () {
		hitHandle = HIT_NONE;
	}
	
	/**
	 * tx, ty is the finger's total travel on screen; mapping both the origin and that point
	 * through the inverse and subtracting cancels the translation, leaving the travel in image
	 * units. Vertical mode reuses the x travel and uses the width as the limit.
	 */
	public void drag (Matrix m, float tx, float ty, int bw, int bh) {
		Matrix inverse = new Matrix ();
		m.invert (inverse);
		
		float[] pts = new float []{0, 0, tx, ty};
		inverse.mapPoints (pts);
		
		tx = pts[2] - pts[0];
		ty = pts[3] - pts[1];
		switch (mode) {
		case MODE_HORIZONTAL:
			break;
		case MODE_VERTICAL:
			ty = tx;
			bh = bw;
			break;
		}
		
		switch (hitHandle) {
		// The moved guide keeps a 20 pixel gap from the other: with savedStart 100, end 200 and
		// travel 90, start becomes 190 and is then pulled back to 180. Start is then floored at 0.
		case HIT_START:
			start = (int)(savedStart + ty);
			if (start + 20 >= end) {
				start = end - 20;
			}
			if (start < 0) {
				start = 0;
			}
			break ;
		case HIT_END:
			// End stays at least 20 past start and is then capped one pixel inside the bitmap.
			end = (int)(savedEnd + ty);
			if (end <= start + 20) {
				end = start + 20;
			}
			if (end >= bh) {
				end = bh - 1;
			}
			break;
		}
	}
	
	/**
	 * Band length is span * (1 + (level - 50) * 0.005); a span of 100 gives 125 at level 100 and
	 * 75 at level 0.
	 */
	private int getBand (int bw, int bh) {
		return (int)((level - 50) * 2.0f * 0.01f * 0.25f * (end - start) + (end - start)); 
	}
	
	/**
	 * Rectangle at the origin with the middle part's size, whose length along the guide axis is
	 * replaced by the band length, e.g. 640 x 125 for a 640-wide span of 100 at level 100.
	 */
	public Rect getBandRect(int bw, int bh) {
        Rect r = getMiddleRect (bw, bh);
        
        int band = getBand (bw, bh);
        Rect result = new Rect(0, 0, r.width(), r.height());
    
        switch (mode) {
        case MODE_HORIZONTAL:
        default:
            result.bottom = band;
            break;
        case MODE_VERTICAL:
            result.right = band;
            break;
        }
        
		return result;
	}
	
	/**
	 * Previews without resizing: the leading part, the middle scaled to band length and the
	 * trailing part are laid end to end, shifted so the strip stays centered on the source. With
	 * bh 1000, start 100, end 200 and band 125 the total is 1025 and drawing starts at -12.
	 */
	public void drawBand (Canvas c, Bitmap source) {
		int bw = source.getWidth ();
		int bh = source.getHeight ();
		int before = 0;
		int after = 0;

		switch (mode) {
		case MODE_HORIZONTAL :
		default:
			before = start + 0;
			after = bh - end;
			break;
		case MODE_VERTICAL:
		    before = start + 0;
		    after = bw - end;
			break;
		}

		int band = getBand (bw, bh);

		before = centerOffset (bw, bh, before + band + after);
		before = drawLeading (c, source, before);
		before = drawScaledMiddle (c, source, before, band);
		_drawAfter (c, source, before);
	}
	
	/**
	 * The output's size along the guide axis becomes before + band + after, capped by maxWidth and
	 * maxHeight, while the other side keeps the source size. The middle comes from buffers.buffer,
	 * drawn unscaled at the band's position.
	 */
	public Bitmap compose (Bitmap source, BitmapPair buffers) {
		int bw = source.getWidth ();
		int bh = source.getHeight ();
		int before = 0;
		int after = 0;
		
		switch (mode) {
		case MODE_HORIZONTAL :
		default:
			before = start + 0;
			after = bh - end;
			break;
		case MODE_VERTICAL:
			before = start + 0;
			after = bw - end;
			break;
		}
		
		int band = getBand (bw, bh);
		int finalSize = before + band + after;
		
		switch (mode) {
		case MODE_HORIZONTAL:
		default:
			bh = finalSize;
			break;
		case MODE_VERTICAL:
			bw = finalSize;
		}
		
		// When a cap cuts the size, the offset below turns negative and both ends are trimmed
		// equally; otherwise it is 0.
		if (bw > maxWidth) {
			bw = maxWidth;
		}
		if (bh > maxHeight) {
			bh = maxHeight;
		}
		
		LogUtils.debug ("- Start : ----------------------------------------------------------------------------------------------");
		LogUtils.debug ("final_width/height [%d/%d]", bw, bh);
		LogUtils.debug ("MAX [%d/%d]", maxWidth, maxHeight);
		LogUtils.debug ("befoer/mid/after [%d/%d/%d]", before, band, after);
		
		Bitmap result = Bitmap.createBitmap (bw, bh, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas (result);
		
		before = centerOffset (bw, bh, finalSize);
		LogUtils.debug ("1. StartX : " + before);
		before = drawLeading (c, source, before);
		LogUtils.debug ("2. StartX : " + before);
		before = drawMiddle (c, buffers.buffer, before, band);
		LogUtils.debug ("3. StartX : " + before);
		_drawAfter (c, source, before);
		
		return result;
	}
	
	/**
	 * Offset that centers a strip of finalSize within the given extent on the guide axis; it is
	 * negative when the strip is longer and truncated toward zero.
	 */
	private int centerOffset (int bw, int bh, float finalSize) {
		switch (mode) {
		case MODE_HORIZONTAL:
		default:
			return (int)((bh - finalSize) / 2);
		case MODE_VERTICAL:
			return (int)((bw - finalSize) / 2);
		}
	}
	
	/**
	 * Copies the leading part at its own size, starting at before, and returns the position just
	 * past it; before comes back unchanged when there is no leading part.
	 */
	private int drawLeading (Canvas c, Bitmap source, int before) {
		Rect r = getLeadingRect (source.getWidth (), source.getHeight ());
		
		Rect dst = new Rect ();
		int size;
		
		if (r != null) {
			
			switch (mode) {
			case MODE_HORIZONTAL:
			default :{
				dst.set (0, before, r.width (), before + r.height ());
				size = dst.height ();
			}break;
			case MODE_VERTICAL:{
				dst.set (before, 0, before + r.width (), source.getHeight ());
				size = dst.width ();
			}break;
			}
			
			c.drawBitmap (source, new Rect (r.left, r.top, r.right, r.bottom), dst, null);
			before += size;
		}
		
		return before;
	}
	
	/**
	 * Advances by size, not by the bitmap's own extent along the axis.
	 */
	private int drawMiddle (Canvas c, Bitmap source, int before, int size) {
		int x = 0, y = 0;
		
		if (mode == MODE_VERTICAL) {
			x = before;
		} else {
			y = before;
		}
		
		c.drawBitmap (source, x, y, null);
		
		return before + size;
	}
	
	/**
	 * Stretches the source's middle part to size pixels along the axis, keeps the full cross
	 * extent, and returns the position after it.
	 */
	private int drawScaledMiddle (Canvas c, Bitmap source, int before, int size) {
		Rect r = getMiddleRect (source.getWidth (), source.getHeight ());
		
		Rect dst = new Rect ();
		switch (mode) {
		case MODE_HORIZONTAL:
		default:
			dst.set (0, before, source.getWidth (), before + size);
			size = dst.height ();
			break;
		case MODE_VERTICAL:
			dst.set (before, 0, before + size, source.getHeight ());
			size = dst.width ();
			break;
		}
		
		c.drawBitmap (source, new Rect (r.left, r.top, r.right, r.bottom), dst, null);
		
		return before + size;
	}
	
	/**
	 * Copies the trailing part unscaled from position from; nothing is drawn when end has reached
	 * the source's extent.
	 */
	private void _drawAfter (Canvas tcanvas, Bitmap source, int from) {
		Rect r = getTrailingRect (source.getWidth (), source.getHeight ());
		
		Rect dst = new Rect ();
		if (r != null) {
			switch (mode) {
			case MODE_HORIZONTAL:
			default:
				dst.set (0, from, r.width (), from + r.height ());
				break;
			case MODE_VERTICAL:
				dst.set (from, 0, from + r.width (), source.getHeight ());
				break;
			}
			Rect src = new Rect (r.left, r.top, r.right, r.bottom);
			tcanvas.drawBitmap (source, src, dst, null);
			
			LogUtils.debug ("_drawAfter src [%d/%d/%d/%d], dst [%d/%d/%d/%d]", 
					src.left, src.top, src.right, src.bottom, dst.left, dst.top, dst.right, dst.bottom);
		}
	}
}
