/*
 * Tests the Delaunay triangulation. Points are inserted into a large bounding triangle, and the
 * test checks three things: the empty-circumcircle rule, that the triangles away from the frame
 * exactly tile the point box, and the triangle count. A second test checks that a point outside
 * the frame is refused.
 */
package com.evmelio.photo.surgery.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class TriangulationTest {

    /**
     * The frame has corners (-lim, -lim), (lim, -lim) and (0, lim), and every test point must lie
     * inside it.
     */
    private static Triangulation frame(double lim) {
        return new Triangulation(new Triangle(new Vertex(-lim, -lim), new Vertex(lim, -lim), new Vertex(0, lim)));
    }

    /**
     * A triangle touches the frame when any corner has |x| or |y| of at least lim. Test points
     * stay within 0..800, far below 10000.
     */
    private static boolean isBounding(Triangle t, double lim) {
        for (Vertex v : t) {
            if (Math.abs(v.getCoordinate(0)) >= lim || Math.abs(v.getCoordinate(1)) >= lim) {
                return true;
            }
        }
        return false;
    }

    /** No point lies inside the circumcircle of any triangle; the triangles tile the convex box. */
    @Test
    public void randomPointsGiveDelaunayTrianglesThatCoverTheirBox() {
        Triangulation tri = frame(10000);
        List<Vertex> points = new ArrayList<Vertex>();
        // The box corners and edge midpoints make the hull of the points the 640 by 800 box.
        int[][] box = { { 0, 0 }, { 320, 0 }, { 640, 0 }, { 640, 400 }, { 640, 800 }, { 320, 800 }, { 0, 800 }, { 0, 400 } };
        for (int[] p : box) {
            points.add(new Vertex(p[0], p[1]));
        }
        Random random = new Random(7);
        for (int i = 0; i < 150; i++) {
            // Seeded values from 1 to 639 and 1 to 799 keep every random point strictly inside the
            // box, and the run repeatable.
            points.add(new Vertex(1 + random.nextFloat() * 638, 1 + random.nextFloat() * 798));
        }
        points.add(new Vertex(320, 0)); // a duplicate is ignored
        for (Vertex v : points) {
            tri.addVertex(v);
        }
        double area = 0;
        int kept = 0;
        for (Triangle t : tri) {
            for (Vertex v : points) {
                assertFalse(t + " holds " + v, t.inCircumcircle(v));
            }
            if (!isBounding(t, 10000)) {
                Vertex[] c = t.toArray(new Vertex[0]);
                area += Math.abs(Triangle.cross(c[0], c[1], c[2])) / 2;
                kept++;
            }
        }
        // The inner triangles must add up to 640 * 800 = 512000.
        assertEquals(640.0 * 800.0, area, 1e-6);
        // Euler: n points with h on the hull boundary give 2n - h - 2 triangles (8 frame points).
        assertEquals(2 * 158 - 8 - 2, kept);
    }

    @Test(expected = IllegalArgumentException.class)
    public void vertexOutsideTheBoundingTriangleIsRefused() {
        // At y = 90 the frame's edges bound x to -5..5, so (90, 90) lies outside.
        frame(100).addVertex(new Vertex(90, 90));
    }
}
