/*
 * Holds one recorded stroke point, in image coordinates, for PathDrawer.
 */
package com.evmelio.photo.surgery.drawing;

public class Point2 {
    float tempX = 0.0f;
    float tempY = 0.0f;
    float x;
    float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
