/*
 * Tests three parts of the warp and shaper code. One test checks the triangle mesh that
 * WarpGuideEditor builds around guide points. One checks what MeshWarp redraws after a warp. The
 * third checks that a rotate and flip committed in ResultSurfaceView match the RotationMatrix
 * preview.
 */
package com.evmelio.photo.surgery.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class MeshTransformTest {

    /** The warp mesh of a template: triangles over the whole picture, each guide point linked. */
    @Test
    public void warpedMeshCoversThePictureAndLinksEveryPoint() {
        List<PointF> points = new ArrayList<PointF>();
        points.add(new PointF(200.5f, 300.25f));
        points.add(new PointF(420f, 310f));
        points.add(new PointF(310f, 600.75f));
        List<WarpGuideEditor.PointIndexList> links = new ArrayList<WarpGuideEditor.PointIndexList>();
        // Three guide points on a 641 by 900 picture; links is filled with one index list per
        // point.
        float[] mesh = new WarpGuideEditor().computeWarpedMesh(641, 900, null, points, links);

        // Each triangle takes six floats: x0, y0, x1, y1, x2, y2.
        assertEquals(0, mesh.length % 6);
        double area = 0;
        for (int i = 0; i < mesh.length; i += 6) {
            // Half the absolute cross product of two edges gives each triangle's area.
            area += Math.abs((mesh[i + 2] - mesh[i]) * (mesh[i + 5] - mesh[i + 1]) - (mesh[i + 3] - mesh[i + 1]) * (mesh[i + 4] - mesh[i])) / 2;
        }
        // The areas must total 641 * 900 = 576900.
        assertEquals(641.0 * 900.0, area, 0.01);
        assertEquals(3, links.size());
        for (WarpGuideEditor.PointIndexList link : links) {
            assertTrue(link.indices.size() >= 3); // an inner point is a corner of 3 or more triangles
        }
    }

    /** A warp that pulls the picture's left edge inward leaves nothing of an earlier render there. */
    @Test
    public void meshWarpRedrawsOnlyTheWarpedPicture() {
        Bitmap src = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        float[] grid = new float[18];
        for (int i = 0; i < 9; i++) {
            // A 3 by 3 grid at 0, 50 and 100: vertex i sits at (i % 3 * 50, i / 3 * 50), so i = 5
            // is (100, 50).
            grid[i * 2] = i % 3 * 50;
            grid[i * 2 + 1] = i / 3 * 50;
        }
        MeshWarp warp = new MeshWarp(new Rect(0, 0, 2, 2), grid, 2, 2, src);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        warp.draw(new Canvas(out));
        warp.warp(new PointF(0, 50), 1000, 30, 0, 1);
        // Clearing before the second draw means any colour at (5, 50) could only come from that
        // draw.
        out.eraseColor(Color.TRANSPARENT);
        warp.draw(new Canvas(out));
        assertEquals(0, Color.alpha(out.getPixel(5, 50)));
        assertEquals(Color.RED, out.getPixel(60, 50));
    }

    private static ResultSurfaceView surface(Bitmap bitmap) {
        ResultSurfaceView view = new ResultSurfaceView(RuntimeEnvironment.getApplication());
        // The view gets its size before the bitmap is set.
        view.layout(0, 0, 480, 640);
        view.setBaseBitmap(bitmap);
        return view;
    }

    /** Rotate clockwise then flip: the committed picture is what the preview matrix showed. */
    @Test
    public void rotateFlipCommitMatchesThePreview() {
        Bitmap src = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(src).drawRect(0, 0, 30, 30, red); // top-left corner marked
        ResultSurfaceView view = surface(src);
        view.setCurrentDrawMode(ResultSurfaceView.MODE_SHAPER);
        view.setShaperValue(1);
        view.setShaperValue(3);

        RotationMatrix preview = new RotationMatrix(300, 200);
        preview.rotateClockwise();
        preview.flip();
        // The turned size is 200 by 300.
        preview.fitToView(200, 300); // a box of the turned size maps the picture onto itself
        float[] corner = { 5, 5 };
        // (5, 5) lies in the 30 by 30 red mark; the matrix maps it to where the preview shows that
        // mark.
        preview.getMatrix().mapPoints(corner);

        view.applyShapeResize();
        Bitmap out = view.getBitmapBase();
        // The committed bitmap takes the turned 200 by 300 size.
        assertEquals(200, out.getWidth());
        assertEquals(300, out.getHeight());
        assertEquals(Color.RED, out.getPixel((int) corner[0], (int) corner[1]));
        // The mirrored spot 199 - x must be blue, so the mark sits on one side only and the flip
        // direction counts.
        assertEquals(Color.BLUE, out.getPixel(199 - (int) corner[0], (int) corner[1]));
    }
}
