/*
 * Keeps the triangles in insertion order, plus an index from each undirected edge to the triangles
 * that share it. addVertex finds a triangle holding the new point, grows the cavity of triangles
 * whose circumcircle holds it through that index, removes them, and joins each edge of the
 * cavity's boundary to the point. Every change goes through add and remove, which update the set
 * and the index together, so neighbour lookups stay in step with the triangles.
 */
package com.evmelio.photo.surgery.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Incremental Delaunay triangulation (Bowyer-Watson) inside a bounding triangle. Iteration gives
 * every triangle, those touching the bounding triangle's corners included. A vertex added twice is
 * ignored; a vertex outside the bounding triangle is refused.
 */
public class Triangulation implements Iterable<Triangle> {
    private final Set<Triangle> triangles = new LinkedHashSet<Triangle>();
    /**
     * An edge shared by two triangles lists both, and neighbour returns the one that is not the
     * asker.
     */
    private final Map<Edge, List<Triangle>> edges = new HashMap<Edge, List<Triangle>>();
    /**
     * Checked first by addVertex, so a repeated vertex changes nothing; the lookup uses Vertex's
     * equals and hashCode.
     */
    private final Set<Vertex> vertices = new HashSet<Vertex>();
    private final Triangle bounding;

    public Triangulation(Triangle boundingTriangle) {
        this.bounding = boundingTriangle;
        vertices.addAll(boundingTriangle);
        add(boundingTriangle);
    }

    public void addVertex(Vertex v) {
        if (vertices.contains(v)) {
            return;
        }
        if (!bounding.contains(v)) {
            throw new IllegalArgumentException("Vertex " + v + " is outside the bounding triangle");
        }
        Triangle start = null;
        for (Triangle t : triangles) {
            if (t.contains(v)) {
                start = t;
                break;
            }
        }
        // The cavity: the triangles whose circumcircle holds v, grown from the one holding v so
        // that it stays connected.
        Set<Triangle> cavity = new HashSet<Triangle>();
        List<Triangle> todo = new ArrayList<Triangle>();
        cavity.add(start);
        todo.add(start);
        while (!todo.isEmpty()) {
            Triangle t = todo.remove(todo.size() - 1);
            for (int i = 0; i < 3; i++) {
                Triangle n = neighbour(t, i);
                if (n != null && !cavity.contains(n) && n.inCircumcircle(v)) {
                    cavity.add(n);
                    todo.add(n);
                }
            }
        }
        List<Edge> boundary = new ArrayList<Edge>();
        for (Triangle t : cavity) {
            for (int i = 0; i < 3; i++) {
                Triangle n = neighbour(t, i);
                // An edge lies on the cavity's boundary when the triangle across it is outside the
                // cavity or there is none, as on the bounding triangle's sides.
                if (n == null || !cavity.contains(n)) {
                    boundary.add(new Edge(t.get(i), t.get((i + 1) % 3)));
                }
            }
        }
        // Boundary edges are gathered before any removal, because neighbour reads the edge index
        // that remove changes.
        for (Triangle t : cavity) {
            remove(t);
        }
        // On the first insertion the cavity is just the bounding triangle, so its three edges make
        // three new triangles meeting at v.
        for (Edge e : boundary) {
            add(new Triangle(e.a, e.b, v));
        }
        vertices.add(v);
    }

    @Override
    public Iterator<Triangle> iterator() {
        return Collections.unmodifiableSet(triangles).iterator();
    }

    /** The triangle across the edge from corner i to corner i+1, or null. */
    private Triangle neighbour(Triangle t, int i) {
        // Edge equality ignores direction, so two triangles find their shared edge whichever way
        // each one runs it.
        for (Triangle n : edges.get(new Edge(t.get(i), t.get((i + 1) % 3)))) {
            if (n != t) {
                return n;
            }
        }
        return null;
    }

    private void add(Triangle t) {
        triangles.add(t);
        for (int i = 0; i < 3; i++) {
            Edge e = new Edge(t.get(i), t.get((i + 1) % 3));
            List<Triangle> list = edges.get(e);
            if (list == null) {
                list = new ArrayList<Triangle>(2);
                edges.put(e, list);
            }
            list.add(t);
        }
    }

    private void remove(Triangle t) {
        triangles.remove(t);
        for (int i = 0; i < 3; i++) {
            Edge e = new Edge(t.get(i), t.get((i + 1) % 3));
            List<Triangle> list = edges.get(e);
            list.remove(t);
            // Dropping an emptied list keeps the index to the edges of live triangles only.
            if (list.isEmpty()) {
                edges.remove(e);
            }
        }
    }

    /** An undirected edge. */
    private static class Edge {
        final Vertex a, b;

        Edge(Vertex a, Vertex b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Edge)) {
                return false;
            }
            Edge e = (Edge) o;
            return (a.equals(e.a) && b.equals(e.b)) || (a.equals(e.b) && b.equals(e.a));
        }

        @Override
        public int hashCode() {
            // XOR gives the same hash for (a, b) and (b, a), as the direction-free equals
            // requires.
            return a.hashCode() ^ b.hashCode();
        }
    }
}
