/*
 * Checks FaceShape against the 75-point face string it shares with FaceShapeExample, addressing
 * points by id 1..75 through point(id) and comparing floats within EPS. Construction already
 * refits some points (6 and 34 differ from the string), so expected values come straight from the
 * string only for points the fit leaves alone. The tests cover parsing and offsets, hit-testing,
 * half-strength drags followed by applyMode, rotation about faceCenter, scaling, mirroring,
 * fitting to a box, and the eyeball radii.
 */
package com.velvitia.base.face;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.velvitia.base.face.FaceShapeExample.FACE_POINTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceShapeTest
{
    private static final float EPS = 1e-3f;

    private static void assertPoint(float x, float y, PointF p)
    {
        assertEquals(x, p.x, EPS);
        assertEquals(y, p.y, EPS);
    }

    @Test
    public void buildsFromPointStringAndBack()
    {
        FaceShape face = new FaceShape(FACE_POINTS);
        assertEquals(75, face.points.size());
        // Points no fit moves keep the string's values; 6 is re-derived from 5, 7 and the jaw.
        assertPoint(200, 420, face.point(7));
        assertPoint(145, 200, face.point(39));
        assertPoint(267.5f, 273, face.point(75));
        // 6 is derived rather than parsed, so it is compared with the looser 0.01 tolerance.
        assertEquals(169.45f, face.point(6).x, 0.01f);
        assertEquals(0, face.angle, EPS);

        // The string is rebuilt from the fitted points rather than from FACE_POINTS, so a second
        // parse must give back every point unchanged.
        StringBuilder sb = new StringBuilder();
        for(PointF p : face.points)
            sb.append(sb.length() == 0 ? "" : ",").append(p.x).append(',').append(p.y);
        FaceShape back = new FaceShape(sb.toString());
        for(int id = 1; id <= 75; id++)
            assertPoint(face.point(id).x, face.point(id).y, back.point(id));

        // the two ints move every point
        ShapeBase moved = new ShapeBase();
        // The two ints are added to every point: 7 at (200, 420) becomes (210, 440).
        moved.loadPoints(FACE_POINTS, 10, 20);
        assertPoint(210, 440, moved.point(7));
        try
        {
            // Three numbers cannot form pairs and must throw IllegalArgumentException;
            // assertTrue(false) fails the test if parsing accepts them.
            moved.loadPoints("1,2,3", 0, 0);
            assertTrue("odd coordinate count accepted", false);
        }
        catch(IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void hitTestSelectsPointOrMisses()
    {
        Context context = RuntimeEnvironment.getApplication();
        FaceShape face = new FaceShape(FACE_POINTS);

        // At zoom 4, the touch at 146,191 lands on 33 at (145, 190), and touchPoint records the
        // point's own coordinates, not the touch.
        assertEquals(33, face.hitTestPoint(context, 146, 191, 4.0f, new int[0]));
        assertEquals(33, face.selectedIndex);
        assertPoint(145, 190, face.touchPoint);
        // excluded ids cannot be hit
        assertEquals(-1, face.hitTestPoint(context, 146, 191, 4.0f, new int[] {33}));

        // A miss resets both selectedIndex and touchPoint to -1.
        assertEquals(-1, face.hitTestPoint(context, 30, 30, 1.0f, new int[0]));
        assertEquals(-1, face.selectedIndex);
        assertPoint(-1, -1, face.touchPoint);
    }

    @Test
    public void dragMovesHalfAndRefitsFeature()
    {
        FaceShape face = new FaceShape(FACE_POINTS);
        face.hitTestPoint(RuntimeEnvironment.getApplication(), 146, 191, 4.0f, new int[0]);
        // 34 is already 192.8, not the string's 193, because construction refit it.
        assertEquals(192.8f, face.point(34).y, EPS);

        // The point moves half the drag: a 10 px drag up moves 33 from y = 190 to 185, and its
        // neighbours stay put until applyMode.
        face.dragSelected(0, -10);
        assertPoint(145, 185, face.point(33));
        assertEquals(192.8f, face.point(34).y, EPS);   // no refit yet

        face.applyMode();
        assertPoint(145, 185, face.point(33));
        // ly is now 15: 34 sits 72% of it above 35, 32 81%; the lower lid is kept while 33 is held.
        assertEquals(200 - 0.72f*15, face.point(34).y, EPS);
        assertEquals(200 - 0.81f*15, face.point(32).y, EPS);
        assertEquals(205.84f, face.point(36).y, EPS);
    }

    @Test
    public void rotateTurnsAroundFaceCenterToTargetAngle()
    {
        FaceShape face = new FaceShape(FACE_POINTS);
        PointF c = new PointF(face.faceCenter.x, face.faceCenter.y);

        face.rotate(15);

        assertEquals(15, face.angle, EPS);
        // The centre is copied before rotate, and the expected spot is the standard rotation of
        // 39's start (145, 200) about it by 15 degrees.
        double r = Math.toRadians(15);
        float dx = 145 - c.x, dy = 200 - c.y;
        assertPoint((float)(c.x + dx*Math.cos(r) - dy*Math.sin(r)),
                (float)(c.y + dx*Math.sin(r) + dy*Math.cos(r)), face.point(39));
    }

    @Test
    public void scaleMultipliesPointsAndRadii()
    {
        FaceShape face = new FaceShape(FACE_POINTS);
        // x is halved and y doubled: 7 at (200, 420) becomes (100, 840), and the eyeball radius
        // doubles from 11 to 22.
        face.scale(0.5f, 2.0f);

        assertPoint(100, 840, face.point(7));
        assertPoint(72, 400, face.point(39));   // 72.5 is truncated
        assertEquals(22, face.leftEyeballRadius, EPS);
    }

    @Test
    public void mirrorSwapsSidesAcrossImageCenter()
    {
        FaceShape face = new FaceShape(FACE_POINTS);
        // 39 is moved off 145 first, so the swap with 40 shows in the result.
        face.point(39).set(150, 200);

        // Across a width of 400, x becomes 400 - x and left and right ids trade places: 39 gets
        // 400 - 255 from old 40, 40 gets 400 - 150, 1 takes 13's mirrored 100, and 7 on the middle
        // line keeps 200.
        face.mirrorPoints(400, 500);

        // each id keeps its side: 39 takes the mirror of the old 40 and the other way round
        assertPoint(145, 200, face.point(39));
        assertPoint(250, 200, face.point(40));
        assertPoint(100, 200, face.point(1));
        assertPoint(200, 420, face.point(7));
    }

    @Test
    public void fitToBoundsShrinksAndKeepsFaceLineInside()
    {
        FaceShape face = new FaceShape(FACE_POINTS);
        face.fitToBounds(100, 200, face.faceCenter);

        // Ids 1..18 are the face line; their box must lie within 0..100 by 0..200 after the
        // shrink.
        Rect rc = face.bounds(1, 18);
        assertTrue(rc.toString(), rc.right <= 100 && rc.bottom <= 200);
        assertTrue(rc.toString(), rc.left >= 0 && rc.top >= 0);
        assertTrue(rc.toString(), rc.left + rc.right <= 100 && rc.top + rc.bottom <= 200);

        // a face that already fits is only moved, by faceCenter - offset
        face = new FaceShape(FACE_POINTS);
        // With the given point 50 px right of and 30 px above faceCenter, the shift is (-50, +30),
        // so 7 moves from (200, 420) to (150, 450).
        face.fitToBounds(400, 500, new PointF(face.faceCenter.x + 50, face.faceCenter.y - 30));
        assertPoint(150, 450, face.point(7));
    }

    @Test
    public void eyeballPercentAndRadiiString()
    {
        FaceShape face = new FaceShape(FACE_POINTS);
        assertEquals(11, face.leftEyeballRadius, EPS);   // 1.1 x distance 39-33
        assertEquals(50, face.getEyeballPercent());      // nothing selected

        // Selecting an eye point switches the percent to that eye: a radius of 11 over a 50 px eye
        // is 22. Setting 30 gives 15 on the left eye only.
        face.selectedIndex = 39;
        assertEquals(22, face.getEyeballPercent());      // 11 of a 50 px eye
        face.setEyeballPercent(30);
        assertEquals(15, face.leftEyeballRadius, EPS);
        assertEquals(30, face.getEyeballPercent());
        assertEquals(11, face.rightEyeballRadius, EPS);

        // radiiToString round-trips through the two-argument constructor.
        FaceShape back = new FaceShape(FACE_POINTS, face.radiiToString());
        assertEquals(15, back.leftEyeballRadius, EPS);
        assertEquals(11, back.rightEyeballRadius, EPS);
        back.fromRadiiString("7");                       // one field: kept
        assertEquals(15, back.leftEyeballRadius, EPS);
    }
}
