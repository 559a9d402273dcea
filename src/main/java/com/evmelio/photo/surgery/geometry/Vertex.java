package com.evmelio.photo.surgery.geometry;

/**
 * A point of the triangulation. Coordinates are kept as given, so a float read back through
 * getCoordinate and cast to float is bit-exact. Two vertices at the same place are equal.
 */
public class Vertex {
    private final double[] coordinates;

    public Vertex(double x, double y) {
        this.coordinates = new double[] { x, y };
    }

    /** Axis 0 is x, 1 is y. */
    public double getCoordinate(int axis) {
        return coordinates[axis];
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Vertex)) {
            return false;
        }
        Vertex v = (Vertex) other;
        return Double.compare(coordinates[0], v.coordinates[0]) == 0 && Double.compare(coordinates[1], v.coordinates[1]) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(coordinates[0]) * 31 + Double.doubleToLongBits(coordinates[1]);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "(" + coordinates[0] + ", " + coordinates[1] + ")";
    }
}
