package com.velvitia.base.face;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Example: a face from a points string, point 33 (middle of the left upper lid) picked and
 * dragged up, the left eye refitted, and every point printed.
 * Run: mvn -q test -Dtest=FaceShapeExample
 */
@RunWith(RobolectricTestRunner.class)
public class FaceShapeExample
{
    /** A level 400x500 face: "x1,y1,x2,y2,..." for ids 1..75. */
    static final String FACE_POINTS =
            "100,200, 102,247, 108,293, 118,340, 135,380, 165,410, 200,420, 235,410, 265,380, "
            + "282,340, 292,293, 298,247, 300,200, 290,150, 260,110, 200,95, 140,110, 110,150, "
            + "158,160, 137,160, 115,170, 137,168, 158,168, 180,170, "
            + "220,170, 242,160, 263,160, 285,170, 263,168, 242,168, "
            + "170,200, 157.5,193, 145,190, 132.5,193, 120,200, 132.5,206, 145,208, 157.5,206, 145,200, "
            + "255,200, 230,200, 242.5,193, 255,190, 267.5,193, 280,200, 267.5,206, 255,208, 242.5,206, "
            + "190,215, 210,215, 185,260, 188,285, 200,292, 212,285, 215,260, "
            + "160,340, 170,330, 185,322, 200,326, 215,322, 230,330, 240,340, 220,342, 200,343, "
            + "180,342, 180,345, 200,346, 220,345, 227,355, 213,368, 200,370, 187,368, 173,355, "
            + "132.5,273, 267.5,273";

    @Test
    public void dragUpperLid()
    {
        FaceShape face = new FaceShape(FACE_POINTS);

        // At zoom 4 the hit square shrinks to about 5 px, so only 33 is under the finger.
        int id = face.hitTestPoint(RuntimeEnvironment.getApplication(), 146, 191, 4.0f, new int[0]);
        System.out.println("selected " + id + " at " + face.touchPoint);

        face.dragSelected(0, -10);   // the point follows half the drag: 5 px up
        face.applyMode();            // refit the left eye (and the face line)

        for(int i = 1; i <= face.points.size(); i++)
        {
            PointF p = face.point(i);
            System.out.println(String.format("%2d: %7.2f, %7.2f", i, p.x, p.y));
        }
        System.out.println("eyeball radii " + face.radiiToString());

        assertEquals(33, id);
    }
}
