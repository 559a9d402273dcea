package com.evmelio.photo.surgery.geometry;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A triangle of the triangulation: a fixed collection of its three corners. Triangles are
 * compared by identity.
 */
public class Triangle extends AbstractCollection<Vertex> {
    private final Vertex[] corners;

    public Triangle(Vertex a, Vertex b, Vertex c) {
        this.corners = new Vertex[] { a, b, c };
    }

    Vertex get(int i) {
        return corners[i];
    }

    @Override
    public Iterator<Vertex> iterator() {
        return Arrays.asList(corners).iterator();
    }

    @Override
    public int size() {
        return 3;
    }

    /** Twice the signed area: positive when the corners run counter-clockwise (y up). */
    static double cross(Vertex a, Vertex b, Vertex c) {
        return (b.getCoordinate(0) - a.getCoordinate(0)) * (c.getCoordinate(1) - a.getCoordinate(1))
                - (b.getCoordinate(1) - a.getCoordinate(1)) * (c.getCoordinate(0) - a.getCoordinate(0));
    }

    /** True when p lies inside the triangle or on its edges. */
    boolean contains(Vertex p) {
        double d1 = cross(corners[0], corners[1], p);
        double d2 = cross(corners[1], corners[2], p);
        double d3 = cross(corners[2], corners[0], p);
        boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNeg && hasPos);
    }

    /** True when p lies strictly inside the circle through the three corners. */
    public boolean inCircumcircle(Vertex p) {
        double px = p.getCoordinate(0), py = p.getCoordinate(1);
        double ax = corners[0].getCoordinate(0) - px, ay = corners[0].getCoordinate(1) - py;
        double bx = corners[1].getCoordinate(0) - px, by = corners[1].getCoordinate(1) - py;
        double cx = corners[2].getCoordinate(0) - px, cy = corners[2].getCoordinate(1) - py;
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
                - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay);
        return cross(corners[0], corners[1], corners[2]) > 0 ? det > 0 : det < 0;
    }
}
