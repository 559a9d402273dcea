/*
 * Cuts out the area of a bitmap lying under a rectangle of cells from a larger vertex grid and
 * redraws that area deformed through drawBitmapMesh. The constructor copies the area into
 * croppedBitmap and loads the matching vertices from the full grid. warp then rebuilds the
 * vertices as a radial push around a point, and draw renders the crop through them into
 * meshedBitmap and paints it back at origin. Vertex coordinates are kept relative to origin, which
 * drawGrid adds back.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;

/**
 * Warps the part of a bitmap covered by a sub-rectangle of a mesh grid.
 */
public class MeshWarp {
	static final String TAG = MeshWarp.class.getSimpleName();
	/**
	 * Rectangle in grid cells, out of a grid of gridWidth by gridHeight cells.
	 */
	Rect gridRect = null;

	int gridWidth = 0;
	int gridHeight = 0;
	float bitmapWidth = 0;
	float bitmapHeight = 0;

	/**
	 * Interleaved x, y pairs for (cells across + 1) by (cells down + 1) vertices, row by row, in
	 * croppedBitmap's pixels.
	 */
	float[] mesh = null;
	/**
	 * Pixel position of the rectangle's top-left corner in the bitmap.
	 */
	Point origin = new Point(0, 0);

	Bitmap croppedBitmap = null;
	Bitmap meshedBitmap = null;
	Paint meshPaint = null;

	/**
	 * bm holds the full grid's vertices as x, y pairs, gw + 1 per row. Cell edges scale to pixels
	 * by bitmap size over grid size: for a 640-pixel-wide bitmap, gw 20 and columns 5 to 10,
	 * origin.x is 160 and the crop is 160 pixels wide.
	 */
	public MeshWarp(Rect r, float[] bm, int gw, int gh, Bitmap target) {
		this.gridRect = new Rect(r);
		this.gridWidth = gw;
		this.gridHeight = gh;
		bitmapWidth = target.getWidth();
		bitmapHeight = target.getHeight();

		mesh = new float[(getCellsX() + 1) * (getCellsY() + 1) * 2];

		meshPaint = new Paint();
		meshPaint.setFilterBitmap(true);
		meshPaint.setAntiAlias(false);

		long t = System.currentTimeMillis();
		origin.set((int) (bitmapWidth * gridRect.left / gridWidth),
				(int) (bitmapHeight * gridRect.top / gridHeight));

		croppedBitmap = Bitmap.createBitmap(
				(int) (bitmapWidth * getCellsX() / gw),
				(int) (bitmapHeight * getCellsY() / gh), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(croppedBitmap);
		c.save();
		// Shifting by -origin lands the rectangle's corner at the crop's 0,0, so only that area
		// fits inside it.
		c.translate(-origin.x, -origin.y);
		c.drawBitmap(target, 0, 0, null);
		c.restore();

		meshedBitmap = Bitmap.createBitmap(croppedBitmap.getWidth(),
				croppedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		copyMesh(bm);
	}

	private void initMesh () {
		float w = croppedBitmap.getWidth ();
		float h = croppedBitmap.getHeight ();
		
		float x, y;
		int i=0;
		for (int iy=0; iy<=getCellsY (); ++iy) {
			y = h * iy / getCellsY ();
			for (int ix=0; ix<=getCellsX (); ++ix) {
				x = w * ix / getCellsX ();
				
				mesh [i * 2 + 0] = x;
				mesh [i * 2 + 1] = y;
				
				i++;
			}
		}
	}
	
	/**
	 * Each full-grid row spans (gridWidth + 1) * 2 floats; every row in the rectangle gives up
	 * cells across + 1 vertices from column gridRect.left. bm must reach row gridRect.bottom, or
	 * arraycopy throws.
	 */
	public void copyMesh(float[] bm) {
		long t = System.currentTimeMillis();

		int w = (gridWidth + 1) * 2;
		int bw = (getCellsX() + 1) * 2;
		int from = 0;
		int to = 0;

		for (int iy = 0; iy <= getCellsY(); ++iy) {
			from = (gridRect.top + iy) * w + gridRect.left * 2;
			to = iy * bw;

			System.arraycopy(bm, from, mesh, to, bw);
		}

		// Full-grid vertices are in bitmap pixels; subtracting the corner makes them relative to
		// croppedBitmap, which drawBitmapMesh warps.
		float mx = bitmapWidth * gridRect.left / gridWidth;
		float my = bitmapHeight * gridRect.top / gridHeight;
		int i = 0;
		for (int iy = 0; iy <= getCellsY(); ++iy) {
			for (int ix = 0; ix <= getCellsX(); ++ix) {
				mesh[i * 2 + 0] -= mx;
				mesh[i * 2 + 1] -= my;
				i++;
			}
		}
		Log.d(TAG, "copyMesh time: " + (System.currentTimeMillis() - t));
	}

	/**
	 * Rectangle width in cells, or 0 when the rectangle is missing or inverted.
	 */
	private int getCellsX() {
		int r = 0;

		if (gridRect != null) {
			r = gridRect.right - gridRect.left;
			if (r < 0) {
				r = 0;
			}
		}

		return r;
	}

	private int getCellsY() {
		int r = 0;

		if (gridRect != null) {
			r = gridRect.bottom - gridRect.top;
			if (r < 0) {
				r = 0;
			}
		}

		return r;
	}

	public void drawGrid(Canvas c, int color) {
		if (mesh == null) {
			return;
		}

		Paint p = new Paint();
		p.setColor(color);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setStrokeWidth(1);

		// Adds the corner back so each vertex appears as a 2-pixel dot in full-bitmap coordinates.
		float mx = bitmapWidth * gridRect.left / gridWidth;
		float my = bitmapHeight * gridRect.top / gridHeight;
		for (int i = 0; i < mesh.length / 2; ++i) {
			c.drawCircle(mx + mesh[i * 2 + 0], my + mesh[i * 2 + 1], 2, p);
		}
	}

	public void recycle() {
		if (croppedBitmap != null) {
			if (!croppedBitmap.isRecycled()) {
				croppedBitmap.recycle();
			}
			croppedBitmap = null;
		}

		if (meshedBitmap != null) {
			if (!meshedBitmap.isRecycled()) {
				meshedBitmap.recycle();
			}

			meshedBitmap = null;
		}
	}

	/**
	 * meshedBitmap is cleared first so areas the mesh no longer covers lose their old pixels; the
	 * result is then placed at origin.
	 */
	public void draw(Canvas c) {
		Canvas mc = new Canvas(meshedBitmap);
		mc.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		mc.drawBitmapMesh(croppedBitmap, getCellsX(), getCellsY(), mesh, 0,
				null, 0, meshPaint);

		int count = c.save();
		c.translate(origin.x, origin.y);
		c.drawBitmap(meshedBitmap, 0, 0, null);
		c.restoreToCount(count);
	}

	/**
	 * Rebuilds every vertex from the undeformed grid, so calls do not add up and the copied mesh
	 * is replaced. Vertices within r of from (given in bitmap pixels) move by (dx, dy) * s
	 * weighted by 1 - d/r: with r 100, d 25 and dx 40 a vertex moves 30; those farther out return
	 * to rest.
	 */
	public void warp(PointF from, float r, float dx, float dy, float s) {
		float mfx = from.x - origin.x;
		float mfy = from.y - origin.y;
		
		dx *= s;
		dy *= s;

		float w = croppedBitmap.getWidth ();
		float h = croppedBitmap.getHeight ();
		
		float ss = 0;
		int i=0;
		for (int iy=0; iy<=getCellsY (); ++iy) {
			float ty = h * iy / getCellsY ();
			for (int ix=0; ix<=getCellsX (); ++ix) {
				float tx = w * ix / getCellsX ();
				
				float d = (float)Math.sqrt ((mfx - tx) * (mfx - tx) + (mfy - ty) * (mfy - ty));
				if (d <= r) {
					ss = 1.0f - d / r;
					if (ss < 0) ss = 0;
					if (ss > 1) ss = 1;
					
					mesh [i * 2 + 0] = (tx + dx * ss); 
					mesh [i * 2 + 1] = (ty + dy * ss);
				} else {
					mesh [i * 2 + 0] = tx; 
					mesh [i * 2 + 1] = ty;
				}
				
				i++;
			}
		}
	}
}
