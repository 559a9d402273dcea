package com.velvitia.base.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvitia.base.util.DisplayUtils;
import com.velvitia.base.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds on ShapeBase's points list, its point, midPoint, angleOf and distance helpers, and the
 * center and size fields that recalculate fills in.
 */
public class FaceShape extends ShapeBase
{
    /**
     * Distance in pixels that buildEyelidPath moves lid points away from the eye. It is applied in
     * the eye's leveled frame, so the push runs across the eye line and not straight down the
     * screen.
     */
    static final float EYELID_OFFSET = 4.0f;

    /**
     * Region codes stored in mode. updateMode picks one from the selected id, and applyMode maps
     * it to the fits that must rerun.
     */
    public static final int MODE_NONE        = 0;
    public static final int MODE_FACE_LINE   = 1; // 얼굴선
    public static final int MODE_LEFT_BROW   = 2; // 좌측눈썹
    public static final int MODE_LEFT_EYE    = 3; // 좌측눈
    public static final int MODE_RIGHT_BROW  = 4; // 우측눈썹
    public static final int MODE_RIGHT_EYE   = 5; // 우측눈
    public static final int MODE_NOSE        = 6; // 코
    public static final int MODE_MOUTH       = 7; // 입

    /**
     * Ids that get neither a marker nor a hit area when is_full is true in drawSelected and
     * hitTestPointByFlag.
     */
    public static final int[] FULL_HIDDEN_IDS = {
            6, 8, 15, 17, 57, 59, 61, 63, 65, 66, 68, 69, 70, 72, 73, 74, 75
    };
    /**
     * Exclusion list used when is_full is false. An id listed twice acts like one listed once,
     * because each lookup stops at the first match.
     */
    public static final int[] SHORT_HIDDEN_IDS = {
            21, 28, 39, 40, 63, 64, 65, 66, 66, 67, 68
    };
    /**
     * These ids are this shape's own 1-based numbering, not the source shape's. fitFaceLine,
     * fitMouth and fitEye take the first entry as delta and use id minus delta as a slot, so those
     * arrays must stay contiguous and ascending.
     */
    public static final int[] FACE_LINE_IDS =
    {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18
    };
    public static final int[] LEFT_BROW_IDS =
    {
            19, 20, 21, 22, 23, 24
    };
    /**
     * Includes eyeball center 39. fitEye therefore carries it through the rotate-and-back round
     * trip, where only float rounding changes it, and selecting it sets MODE_LEFT_EYE.
     */
    public static final int[] LEFT_EYE_IDS =
    {
            31, 32, 33, 34, 35, 36, 37, 38, 39
    };
    public static final int[] RIGHT_EYE_IDS =
    {
            40, 41, 42, 43, 44, 45, 46, 47, 48
    };
    public static final int[] RIGHT_BROW_IDS =
    {
            25, 26, 27, 28, 29, 30
    };
    public static final int[] NOSE_IDS =
    {
            49, 50, 51, 52, 53, 54, 55
    };
    public static final int[] MOUTH_IDS =
    {
            56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73
    };
    /**
     * Both eyes together with their eyeball centers. drawEyes, drawTransformedPoints and
     * hitTestEye use it when lids, not eyeballs, are the target.
     */
    public static final int[] EYE_IDS =
    {
            31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48
    };

    /**
     * Only the two eyeball centers. drawEyes and hitTestEye switch to this list when the eyeball
     * flag is set.
     */
    public static final int[] EYEBALL_IDS =
    {
            39, 40,
    };

    // 1 marks a point drawn as a small gray dot instead of a handle
    private static final int []POINT_FLAGS =
    {
             0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0,0,
             0,1,0,1,0,1,0,1,0,0, 0,1,0,1,0,1,0,1,0,0, 0,0,0,0,0,0,0,0,0,0,
             0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0
    };

    /**
     * Set only by updateMode after a hit test; applyMode reads it to choose which fits to run.
     */
    private int mode = MODE_NONE;

    /**
     * Position of the selected point when it was hit. It is the anchor that dragSelected adds the
     * drag to, and it is set to (-1, -1) on a miss.
     */
    public PointF touchPoint = new PointF();
    /**
     * 1-based id of the selected point, or -1. fitEye also reads it so that it does not overwrite
     * the y of a point being dragged.
     */
    public int selectedIndex = -1;

    /**
     * Eyeball circle radii in pixels. Zero means unset: recalculate resets both when either one is
     * zero.
     */
    public float leftEyeballRadius = 0.0f;
    public float rightEyeballRadius = 0.0f;

    /**
     * Rebuilds the 75-point layout from a shape with its own numbering. Source ids 1–16 become the
     * face line, with two derived points inserted; 17–28 become the brows and 31–48 the eyes.
     * Source 49, 51, 55 and 56–59 become ids 49–55, source 60–77 become 56–73, and two guides are
     * appended.
     */
    public FaceShape(ShapeBase shape)
    {
        Matrix matrix = new Matrix();

        points.clear();

        PointF p1 = new PointF();
        /* 얼굴선 */
        for (int i = 1; i <= 13; i++)
        {
            addPointFrom(shape, i);
        }

        // Inserted id 14 sits at the mid height of source 13 and 14, moved toward smaller x by a
        // fifth of their horizontal gap. For example, x13 = 300 and x14 = 250 give x = 290.
        p1.x = shape.point(13).x - Math.abs(shape.point(13).x - shape.point(14).x) * 0.2f;
        p1.y = shape.midPoint(13, 14).y;
        appendPoint(p1);

        addPointFrom(shape, 14);
        addPointFrom(shape, 15);
        addPointFrom(shape, 16);

        // Inserted id 18 follows the same rule on the other side: a fifth of the gap toward larger
        // x from source 1, at the mid height of source 1 and 16.
        p1.x = shape.point(1).x + Math.abs(shape.point(1).x - shape.point(16).x) * 0.2f;
        p1.y = shape.midPoint(1, 16).y;
        appendPoint(p1);

        /* 눈썹 */
        for (int i = 17; i <= 28; i++)
        {
            addPointFrom(shape, i);
        }

        /* 눈 */
        for (int i = 31; i <= 48; i++)
        {
            addPointFrom(shape, i);
        }

        /* 코 */
        addPointFrom(shape, 49);
        // Only three source nose ids are taken. Together with source 56–59 below they fill ids
        // 49–55, the range NOSE_IDS covers.
        addPointFrom(shape, 51);
        addPointFrom(shape, 55);

        /* 입 */
        addPointFrom(shape, 56);
        addPointFrom(shape, 57);
        addPointFrom(shape, 58);
        addPointFrom(shape, 59);

        // Source 60–77 land at ids 56–73, the MOUTH_IDS range.
        for (int i = 60; i <= 77; i++)
        {
            addPointFrom(shape, i);
        }

        PointF guide1 = new PointF();
        PointF guide2 = new PointF();

        // The guides are placed in the level frame. Source 36, 60, 46 and 66 are rotated by the
        // negative face angle around faceCenter. Guide 1 takes x from 36 and y halfway between 36
        // and 60; guide 2 takes x from 46 and y halfway between 46 and 66.
        float [] src = toFloatArray(shape.point(36), shape.point(60), shape.point(46), shape.point(66));
        matrix.reset();
        matrix.postRotate(-(float)shape.angle, shape.faceCenter.x, shape.faceCenter.y);
        matrix.mapPoints(src);

        guide1.x = src[0];
        guide1.y = (src[1] + src[3])/2.0f;

        guide2.x = src[4];
        guide2.y = (src[5] + src[7])/2.0f;

        float [] guide_dsts = new float[4];
        guide_dsts[0] = guide1.x;
        guide_dsts[1] = guide1.y;
        guide_dsts[2] = guide2.x;
        guide_dsts[3] = guide2.y;

        // Rotating by +angle undoes the leveling, so the guides sit on the tilted face like every
        // other point.
        matrix.reset();
        matrix.postRotate((float)shape.angle, shape.faceCenter.x, shape.faceCenter.y);
        matrix.mapPoints(guide_dsts);
        guide1.set(guide_dsts[0], guide_dsts[1]);
        guide2.set(guide_dsts[2], guide_dsts[3]);

        // Appended last, so the guides become ids 74 and 75, the pair that updateGuideLines later
        // overwrites.
        appendPoint(guide1);
        appendPoint(guide2);

        // Derives the centers and angle from the new list and runs fitAll, so the copied source
        // positions of derived points are replaced at once.
        recalculate();

    }

    /**
     * Deep copy through copyFrom, which also refits.
     */
    public FaceShape(FaceShape shape)
    {
        copyFrom(shape);
    }

    /**
     * Eyeball radii are computed from the loaded eye points rather than read in.
     */
    public FaceShape(String pointFormat)
    {
        loadPoints(pointFormat, 0, 0);
        resetEyeballRadius();
    }

    /**
     * Radii come from the second string. If it is empty or holds fewer than two values, the radii
     * stay zero until a later recalculate resets them.
     */
    public FaceShape(String pointFormat, String radiiFormat)
    {
        loadPoints(pointFormat, 0, 0);
        fromRadiiString(radiiFormat);
    }

    /**
     * Flattens the points into x,y pairs in argument order, the layout that Matrix.mapPoints works
     * on.
     */
    private float[] toFloatArray(PointF... points)
    {
        int i;
        float[] values = new float[points.length*2];
        for(i = 0; i < points.length; i++)
        {
            values[i*2 + 0] = points[i].x;
            values[i*2 + 1] = points[i].y;
        }
        return values;
    }

    /**
     * Copies each point into a new PointF, so the two shapes share no point objects. Base values
     * are truncated by the int casts. The radii are copied before recalculate, so nonzero radii
     * survive instead of being reset.
     */
    public void copyFrom(FaceShape shape)
    {
        points.clear();
        for(int i = 0; i < shape.points.size(); i++)
        {
            PointF p = new PointF(shape.points.get(i).x, shape.points.get(i).y);
            points.add(p);
        }
        setBase((int) shape.baseX, (int) shape.baseY, (int) shape.baseZ);
        setExtra(shape.extraX, shape.extraY);

        leftEyeballRadius  = shape.leftEyeballRadius;
        rightEyeballRadius = shape.rightEyeballRadius;

        recalculate();
    }

    /**
     * id is in the source shape's 1-based numbering. The point is copied, not shared.
     */
    private void addPointFrom(ShapeBase shape, int id)
    {
        points.add(new PointF(shape.point(id).x, shape.point(id).y));
    }

    /**
     * Stores a copy of p1. The constructor can therefore reuse one scratch PointF for both
     * inserted face-line points.
     */
    private void appendPoint(PointF p1)
    {
        points.add(new PointF(p1.x, p1.y));
    }

    /**
     * Debug overlay that writes each point's 1-based id at its position in 9-pixel red text.
     */
    public void drawIndexLabels(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setTextSize(9.0f);
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        for (int i = 0; i < points.size(); i++)
        {
            PointF p = point(i+1);
            canvas.drawText(String.valueOf(i+1), p.x, p.y, paint);
        }
    }

    /**
     * Dots are drawn after rotating by the negative face angle around faceCenter. They show the
     * leveled layout, not where the points actually sit on the tilted face.
     */
    public void drawPointDots(Canvas canvas)
    {
        int i;
        float[] dst = new float[points.size()*2];
        Matrix matrix = new Matrix();

        matrix.reset();
        matrix.postRotate(-(float)angle, faceCenter.x, faceCenter.y);

        for(i = 0; i < points.size(); i++)
        {
            PointF p = point(i+1);
            dst[i*2 + 0] = p.x;
            dst[i*2 + 1] = p.y;
        }

        matrix.mapPoints(dst);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        for(i = 0; i < dst.length/2; i++)
        {
            canvas.drawCircle(dst[i * 2 + 0], dst[i * 2 + 1], 2, paint);
        }

    }

    /**
     * Draws either the two eyeball circles or the two lid outlines. It then draws markers for the
     * chosen id set, skipping selected_point, and finally a red cross on selected_point, which is
     * a 1-based id; zero or less draws no cross.
     */
    public void drawEyes(Canvas canvas, int selected_point, boolean is_only_eyes, boolean is_eyeball)
    {
        int[] targetIds;

        Paint paint = new Paint();
        paint.setStrokeWidth(1f);
        paint.setColor(Color.WHITE);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setAlpha(100);

        if(is_eyeball)
            targetIds = EYEBALL_IDS;
        else
            targetIds = EYE_IDS;

        if(is_eyeball)
        {
            Paint paintEyeball = new Paint();
            paintEyeball.setColor(Color.GREEN);
            paintEyeball.setStyle(Paint.Style.STROKE);
            // The short dashes set the eyeball circles apart from the solid lid outlines.
            paintEyeball.setPathEffect(new DashPathEffect(new float[] { 2, 2, 2, 2}, 1));
            paintEyeball.setStrokeWidth(2);

            canvas.drawCircle(point(39).x, point(39).y, leftEyeballRadius, paintEyeball);
            canvas.drawCircle(point(40).x, point(40).y, rightEyeballRadius, paintEyeball);
            LogUtils.debug("drawEyeball : %f, %f", leftEyeballRadius, rightEyeballRadius);
        }
        else
        {
            /* eye */
            Path path = buildPath(31, 32, 33, 34, 35, 36, 37, 38, 31, 32);
            // buildPath repeats the first two ids at the end of the list so the ring closes back
            // on its first edge.
            canvas.drawPath(path, paint);
            path = buildPath(41, 42, 43, 44, 45, 46, 47, 48, 41, 42);
            canvas.drawPath(path, paint);
        }

        // Markers are drawn after the outlines so they sit on top of the lines.
        drawPointMarkers(canvas, targetIds, selected_point);

        if(selected_point > 0)
        {
            PointF p = point(selected_point);
            drawCross(canvas, p);
        }
    }

    /**
     * A red plus six pixels across, centered on p. Callers draw it last so no marker covers it.
     */
    private void drawCross(Canvas canvas, PointF p)
    {
        int cross_size = 3;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(1.3f);
        paint.setAntiAlias(true);

        canvas.drawLine(p.x - cross_size,  p.y,
                p.x + cross_size,  p.y, paint);
        canvas.drawLine(p.x, p.y - cross_size,
                p.x, p.y + cross_size, paint);
    }

    /**
     * Skips ids past the end of the list and the selected id. Flagged ids, which are exactly the
     * quarter points 32, 34, 36, 38, 42, 44, 46 and 48 that fitEye derives, get a small gray dot.
     * Every other id gets a white dot with a black ring.
     */
    private void drawPointMarkers(Canvas canvas, int []targetIds, int selected_point)
    {
        Paint point_paint = new Paint();
        point_paint.setStyle(Paint.Style.FILL);
        point_paint.setColor(Color.WHITE);

        Paint border_paint = new Paint();
        border_paint.setStyle(Paint.Style.STROKE);
        border_paint.setColor(Color.BLACK);

        Paint gray_paint = new Paint();
        gray_paint.setStyle(Paint.Style.FILL);
        gray_paint.setColor(Color.LTGRAY);

        for(int i = 0; i < targetIds.length; i++)
        {
            int target = targetIds[i];

            // Lets the fixed id lists be drawn on a shape that holds fewer points, such as one not
            // yet loaded.
            if(target - 1 < points.size())
            {
                if(target == selected_point)
                    continue;

                PointF p = point(target);

                // POINT_FLAGS is indexed by list position, hence target − 1.
                if(POINT_FLAGS[target-1] == 0)
                {
                    canvas.drawCircle(p.x, p.y, 3.0f, border_paint);
                    canvas.drawCircle(p.x, p.y, 2.0f, point_paint);
                }
                else
                {
                    canvas.drawCircle(p.x, p.y, 1.0f, gray_paint);
                }
            }
        }
    }

    /**
     * Debug view: the eye points rotated level around eyesCenter by the negative angle. Raw and
     * mapped coordinates are logged for each point.
     */
    public void drawTransformedPoints(Canvas canvas)
    {
        Paint point_paint = new Paint();
        point_paint.setStyle(Paint.Style.FILL);
        point_paint.setColor(Color.WHITE);

        float [] dst = new float[EYE_IDS.length*2];
        Matrix matrix = new Matrix();

        matrix.reset();
        matrix.postRotate(-(float)angle, eyesCenter.x, eyesCenter.y);

        for(int i = 0; i < EYE_IDS.length; i++)
        {
            int target = EYE_IDS[i];
            dst[i*2 + 0] = point(target).x;
            dst[i*2 + 1] = point(target).y;
            LogUtils.debug("eye_point : %d, xy : [%f/%f]", target, dst[i*2 + 0], dst[i*2 + 1]);
        }

        matrix.mapPoints(dst);

        for(int i = 0; i < EYE_IDS.length; i++)
        {
            canvas.drawCircle(dst[i*2 + 0], dst[i*2 + 1], 3.0f, point_paint);
            LogUtils.debug(" -> mod_point : %f/%f", dst[i*2 + 0], dst[i*2 + 1]);
        }

    }

    public void drawOverlay(Canvas canvas)
    {
    }

    /**
     * Reruns only the fits that depend on the current region. Eye and mouth edits also refit the
     * face line, because fitFaceLine reads eye points 31 and 41 and mouth points 64 and 67.
     * MODE_NONE runs nothing.
     */
    public void applyMode()
    {
        switch(mode)
        {
            case MODE_FACE_LINE:
                fitFaceLine();
                break;
            case MODE_LEFT_BROW:
                fitBrow(true);
                break;
            case MODE_LEFT_EYE:
                fitEye(true);
                fitFaceLine();
                break;
            case MODE_RIGHT_BROW:
                fitBrow(false);
                break;
            case MODE_RIGHT_EYE:
                fitEye(false);
                fitFaceLine();
                break;
            case MODE_NOSE:
                fitNone();
                break;
            case MODE_MOUTH:
                fitMouth();
                fitFaceLine();
                break;
        }
    }

    /**
     * Eyes are fitted before the face line, so fitFaceLine sees fresh positions for 31 and 41. The
     * mouth is fitted last, so fitFaceLine reads 64 and 67 as they were before fitMouth snaps
     * their x.
     */
    public void fitAll()
    {
        fitEye(true);
        fitEye(false);
        fitFaceLine();
        fitBrow(true);
        fitBrow(false);
        fitNone();
        fitMouth();
    }

    /**
     * For two ids, logs their height above base_y divided by scale_y. It is debug output only and
     * writes nothing back; points is a slot array offset by delta.
     */
    protected void logRatios(float []points, float base_y, int check_point1, int check_point2, int delta, float scale_y)
    {
        float ratio_1, ratio_2;

        ratio_1 = (base_y - points[(check_point1 - delta)*2 + 1])/scale_y;
        ratio_2 = (base_y - points[(check_point2 - delta)*2 + 1])/scale_y;

        LogUtils.debug("%d: %f, %d: %f", check_point1, ratio_1, check_point2, ratio_2);

    }

    /**
     * Nose points have no derived positions, so MODE_NOSE and fitAll call this method, which does
     * nothing.
     */
    protected void fitNone()
    {
    }

    /**
     * Rebuilds the contour in the frame leveled around faceCenter. It reads x of 5, 7, 9, 14 and
     * 18, y of 7 and 16, the eye line and the jaw line. Ids 1–5 and 9–13 get new y values only,
     * while 6, 8 and 15–17 get new x and y; only the 18 face-line slots are written back.
     */
    protected void fitFaceLine()
    {
        int i, t;
        int delta = 0;

        int [] src_ids = FACE_LINE_IDS;
        int [] dst_ids = FACE_LINE_IDS;

        // delta is 1 here, so id t lives at slot t − 1 of src.
        delta = dst_ids[0];

        float [] src = new float[src_ids.length*2];


        Matrix matrix = new Matrix();


        // 1. load points
        for(i = 0; i < dst_ids.length; i++)
        {
            t = dst_ids[i];
            src[i*2 + 0] = point(t).x;
            src[i*2 + 1] = point(t).y;
        }

        // angle and faceCenter come from the last recalculate. Points moved since then are leveled
        // with the older angle.
        PointF guide_j = faceCenter;
        double guide_d = angle;

        // 2. rotate source points position to default angle
        matrix.reset();
        matrix.postRotate(-(float)guide_d, guide_j.x, guide_j.y);
        matrix.mapPoints(src);

        // Midpoint of eye points 31 and 41, mapped with the same matrix so it shares the frame of
        // src.
        float [] eye_j = new float[2];
        PointF tmp_j = midPoint(31, 41);
        eye_j[0] = tmp_j.x;
        eye_j[1] = tmp_j.y;
        matrix.mapPoints(eye_j);

        // Midpoint of mouth ids 64 and 67, the jaw level that the lower contour is scaled against.
        float [] jaw_j = new float[2];
        tmp_j = midPoint(64, 67);
        jaw_j[0] = tmp_j.x;
        jaw_j[1] = tmp_j.y;
        matrix.mapPoints(jaw_j);

        float x1, x2, x3;
        float y1, y2;

        // x1 is the horizontal gap from 5 to 7 and y1 the height from the jaw line to 7. For
        // example, x5 = 100, x7 = 200, y7 = 400 and jaw y = 300 give x1 = 100 and y1 = 100.
        x1 = ContourMath.getX(src, 7, delta) - ContourMath.getX(src, 5, delta);
        y1 = ContourMath.getY(src, 7, delta) - jaw_j[1];

        // 6
        x2 = x1 * 0.53f; x3 = ContourMath.getX(src, 5, delta) + x2;
        // Point 6 sits 53% of the way from 5 toward 7, lifted 9% of y1 above 7; the example gives
        // (153, 391).
        ContourMath.setX(src, 6, delta, x3);
        ContourMath.setY(src, 6, delta, ContourMath.getY(src, 7, delta) - (y1*0.09f));

        // 8
        x2 = ContourMath.getX(src, 9, delta) - ContourMath.getX(src, 7, delta);
        // Point 8 mirrors point 6: 53% of the 7-to-9 gap back from 9, at the same height.
        x2 *= 0.53f; x3 = ContourMath.getX(src, 9, delta) - x2;
        ContourMath.setX(src, 8, delta, x3);
        ContourMath.setY(src, 8, delta, ContourMath.getY(src, 7, delta) - (y1*0.09f));

        // 4, 10
        ContourMath.setY(src, 4, delta, jaw_j[1]);
        // 4 and 10 sit on the jaw line itself; with the example values their y is 300.
        ContourMath.setY(src, 10, delta, jaw_j[1]);

        // 5, 9
        x2 = y1*0.48f;
        // 5 and 9 sit 48% of y1 above 7; the example gives y = 352.
        ContourMath.setY(src, 5, delta, ContourMath.getY(src, 7, delta) - x2);
        ContourMath.setY(src, 9, delta, ContourMath.getY(src, 7, delta) - x2);

        // 1 - 3, 11 - 13
        y2 = jaw_j[1] - eye_j[1];

        // 1 and 13 sit on the eye line, and 2/12 and 3/11 split the eye-to-jaw height into thirds.
        // For example, eye y = 200 and jaw y = 290 put 2/12 at 230 and 3/11 at 260.
        ContourMath.setY(src, 1, delta, eye_j[1]);
        ContourMath.setY(src, 13, delta, eye_j[1]);

        ContourMath.setY(src, 2, delta, eye_j[1] + (y2/3.0f));
        ContourMath.setY(src, 12, delta, eye_j[1] + (y2/3.0f));

        ContourMath.setY(src, 3, delta, eye_j[1] + ((y2*2)/3.0f));
        ContourMath.setY(src, 11, delta, eye_j[1] + ((y2*2)/3.0f));

        // y1 is reused as the gap between the eye line and 16, measured before 16 moves. Only the
        // x of 16 is then snapped to the eye midpoint; its y stays.
        y1 = eye_j[1] - ContourMath.getY(src, 16, delta);

        ContourMath.setX(src, 16, delta, eye_j[0]);

        // 17
        x2 = ContourMath.getX(src, 16, delta) - ContourMath.getX(src, 18, delta);

        // Uses the x of 16 after the snap, so this step must follow it. Point 17 sits 52% of the
        // way from 16 toward 18.
        x2 *= 0.52f; x3 = ContourMath.getX(src, 16, delta) - x2;
        ContourMath.setX(src, 17, delta, x3);

        // For example, eye y = 200 and y16 = 40 give y1 = 160, so 17 and 15 sit at about 55.0.
        ContourMath.setY(src, 17, delta, eye_j[1] - (y1*0.906f));

        // 15
        x2 = ContourMath.getX(src, 14, delta) - ContourMath.getX(src, 16, delta);
        // Point 15 mirrors 17 on the side of 14: 52% of the gap from 16 toward 14.
        x2 *= 0.52f; x3 = ContourMath.getX(src, 16, delta) + x2;
        ContourMath.setX(src, 15, delta, x3);

        ContourMath.setY(src, 15, delta, eye_j[1] - (y1*0.906f));

        // 18, 14
        ContourMath.setY(src, 18, delta, eye_j[1] - (y1*0.456f));
        // 18 and 14 sit 45.6% of y1 from the eye line; the example gives about 127.0.
        ContourMath.setY(src, 14, delta, eye_j[1] - (y1*0.456f));

        // Logging only; no value in src changes here.
        LogUtils.debug("--start faceline-------------------------------------------------------------");
        logRatios(src, ContourMath.getY(src, 7, delta), 6, 8, delta, y1);
        logRatios(src, ContourMath.getY(src, 7, delta), 5, 9, delta, y1);
        LogUtils.debug("6x : %f", (ContourMath.getX(src, 7, delta) - ContourMath.getX(src, 6, delta))
                /(ContourMath.getX(src, 14, delta) - ContourMath.getX(src, 16, delta)));
        LogUtils.debug("\t/////////////////////////////////////");
        logRatios(src, eye_j[1], 18, 14, delta, y1);
        logRatios(src, eye_j[1], 17, 15, delta, y1);
        LogUtils.debug("17x : %f", (ContourMath.getX(src, 16, delta) - ContourMath.getX(src, 17, delta))
                /(ContourMath.getX(src, 16, delta) - ContourMath.getX(src, 18, delta)));

        // Rotating back by the same angle around the same pivot returns the fitted points to the
        // tilted face.
        matrix.reset();
        matrix.postRotate((float)guide_d, guide_j.x, guide_j.y);
        matrix.mapPoints(src);


        // The list entries are replaced with new PointF objects rather than updating the old ones
        // in place.
        for(i = 0; i < dst_ids.length; i++)
        {
            t = dst_ids[i] - 1;
            PointF p = new PointF(src[i*2 + 0], src[i*2 + 1]);
            points.set(t, p);
        }

    }

    /**
     * Levels the mouth on the line through corners 62 and 56, pivoting at their midpoint. It snaps
     * 64, 67 and 71 to that center x and rebuilds the other lip points from the corners and those
     * anchors.
     */
    protected void fitMouth()
    {
        int i, t;
        int delta = 0;

        int [] src_ids = MOUTH_IDS;
        int [] dst_ids = MOUTH_IDS;

        delta = dst_ids[0];

        float [] src = new float[src_ids.length*2];

        // The rotation turns around guide_j, so guide_j stays fixed in the leveled frame and
        // serves directly as the mouth's center x.
        PointF guide_j = midPoint(62, 56);
        double guide_d = angleOf(62, 56);

        Matrix matrix = new Matrix();


        // 1. load points
        for(i = 0; i < dst_ids.length; i++)
        {
            t = dst_ids[i];
            src[i*2 + 0] = point(t).x;
            src[i*2 + 1] = point(t).y;
        }

        matrix.reset();
        matrix.postRotate(-(float)guide_d, guide_j.x, guide_j.y);
        matrix.mapPoints(src);

        float x1, x2;
        float y1;

        // Despite its name, x1 is a vertical gap here, y64 − y58. Point 59 goes midway between 58
        // and 60 in x, offset from 58 by a quarter of that gap.
        x1 = ContourMath.getY(src, 64, delta) - ContourMath.getY(src, 58, delta);
        x2 = (ContourMath.getX(src, 58, delta) + ContourMath.getX(src, 60, delta))/2.0f;

        ContourMath.setX(src, 59, delta, x2);
        ContourMath.setY(src, 59, delta, ContourMath.getY(src, 58, delta) + x1*0.25f);

        // 64, 67, 71
        ContourMath.setX(src, 64, delta, guide_j.x);
        // 64, 67 and 71 must be snapped before 65, 63, 66 and 68 are averaged from them below.
        ContourMath.setX(src, 67, delta, guide_j.x);
        ContourMath.setX(src, 71, delta, guide_j.x);

        // 57, 61, 65, 63, 66, 68
        ContourMath.setX(src, 57, delta, (ContourMath.getX(src, 56, delta)+ContourMath.getX(src, 58, delta))/2.0f);
        // 57, 61, 65, 63, 66 and 68 each become the midpoint of their two neighbours along the lip
        // line.
        ContourMath.setY(src, 57, delta, (ContourMath.getY(src, 56, delta)+ContourMath.getY(src, 58, delta))/2.0f);

        ContourMath.setX(src, 61, delta, (ContourMath.getX(src, 60, delta)+ContourMath.getX(src, 62, delta))/2.0f);
        ContourMath.setY(src, 61, delta, (ContourMath.getY(src, 60, delta)+ContourMath.getY(src, 62, delta))/2.0f);

        ContourMath.setX(src, 65, delta, (ContourMath.getX(src, 56, delta)+ContourMath.getX(src, 64, delta))/2.0f);
        ContourMath.setY(src, 65, delta, (ContourMath.getY(src, 56, delta)+ContourMath.getY(src, 64, delta))/2.0f);

        ContourMath.setX(src, 63, delta, (ContourMath.getX(src, 64, delta)+ContourMath.getX(src, 62, delta))/2.0f);
        ContourMath.setY(src, 63, delta, (ContourMath.getY(src, 64, delta)+ContourMath.getY(src, 62, delta))/2.0f);

        ContourMath.setX(src, 66, delta, (ContourMath.getX(src, 56, delta)+ContourMath.getX(src, 67, delta))/2.0f);
        ContourMath.setY(src, 66, delta, (ContourMath.getY(src, 56, delta)+ContourMath.getY(src, 67, delta))/2.0f);

        ContourMath.setX(src, 68, delta, (ContourMath.getX(src, 67, delta)+ContourMath.getX(src, 62, delta))/2.0f);
        ContourMath.setY(src, 68, delta, (ContourMath.getY(src, 67, delta)+ContourMath.getY(src, 62, delta))/2.0f);

        // 72, 73
        x1 = ContourMath.getX(src, 71, delta) - ContourMath.getX(src, 56, delta);
        // Distance from corner 56 to the center point 71. For example, 56 at (0, 0) and 71 at (30,
        // 20) give 73 at (10, 11) and 72 at (20, 18.2).
        y1 = ContourMath.getY(src, 71, delta) - ContourMath.getY(src, 56, delta);

        ContourMath.setX(src, 73, delta, ContourMath.getX(src, 56, delta) + x1/3.0f);
        ContourMath.setY(src, 73, delta, ContourMath.getY(src, 56, delta) + y1*0.55f);

        ContourMath.setX(src, 72, delta, ContourMath.getX(src, 56, delta) + (x1*2.0f)/3.0f);
        ContourMath.setY(src, 72, delta, ContourMath.getY(src, 56, delta) + y1*0.91f);


        // 69, 70
        x1 = ContourMath.getX(src, 62, delta) - ContourMath.getX(src, 71, delta);
        // The same thirds rule from the other corner, 62. The x offsets are subtracted because x1
        // runs from 71 toward 62.
        y1 = ContourMath.getY(src, 71, delta) - ContourMath.getY(src, 62, delta);

        ContourMath.setX(src, 69, delta, ContourMath.getX(src, 62, delta) - x1/3.0f);
        ContourMath.setY(src, 69, delta, ContourMath.getY(src, 62, delta) + y1*0.55f);

        ContourMath.setX(src, 70, delta, ContourMath.getX(src, 62, delta) - (x1*2.0f)/3.0f);
        ContourMath.setY(src, 70, delta, ContourMath.getY(src, 62, delta) + y1*0.91f);


        // Undoes the leveling before the points are written back over MOUTH_IDS.
        matrix.reset();
        matrix.postRotate((float)guide_d, guide_j.x, guide_j.y);
        matrix.mapPoints(src);


        for(i = 0; i < dst_ids.length; i++)
        {
            t = dst_ids[i] - 1;
            PointF p = new PointF(src[i*2 + 0], src[i*2 + 1]);
            points.set(t, p);
        }
    }


    /**
     * Spaces the four middle brow points evenly in x between the two end ids, in the frame leveled
     * along those ends. The y values are left alone, so only the horizontal spacing is enforced.
     */
    protected void fitBrow(boolean is_left)
    {
        // Same ids as LEFT_BROW_IDS and RIGHT_BROW_IDS, kept local. The delta below is each
        // array's first id, so slot = id − delta.
        int [] left_ids = {19, 20, 21, 22, 23, 24};
        int [] right_ids = {25, 26, 27, 28, 29, 30};

        int [] targets;

        PointF guide_j;
        double guide_d;
        int delta;

        if(is_left)
        {
            // The left brow levels on ids 24 and 21, the right brow on 25 and 28.
            guide_j = midPoint(24, 21);
            guide_d = angleOf(24, 21);
            delta = 19;
            targets = left_ids;
        }
        else
        {
            guide_j = midPoint(25, 28);
            guide_d = angleOf(25, 28);
            delta = 25;
            targets = right_ids;
        }

        // Both id arrays have six entries, so sizing from left_ids fits either side.
        float [] src = new float[left_ids.length*2];

        Matrix matrix = new Matrix();

        for(int i = 0; i < targets.length; i++)
        {
            int target = targets[i];
            src[i*2 + 0] = point(target).x;
            src[i*2 + 1] = point(target).y;
        }

        matrix.reset();
        matrix.postRotate(-(float)guide_d, guide_j.x, guide_j.y);
        matrix.mapPoints(src);

        if(is_left)
        {
            // 20, 22, 19, 23
            float x1 = ContourMath.getX(src, 24, delta) - ContourMath.getX(src, 21, delta);
            float x2, x3;

            // For example, x21 = 100 and x24 = 160 put 20 and 22 at 120, and 19 and 23 at 140.
            x2 = x1/3.0f; x3 = ContourMath.getX(src, 21, delta) + x2;
            ContourMath.setX(src, 20, delta, x3);
            ContourMath.setX(src, 22, delta, x3);

            x2 = x1*2.0f/3.0f; x3 = ContourMath.getX(src, 21, delta) + x2;
            ContourMath.setX(src, 19, delta, x3);
            ContourMath.setX(src, 23, delta, x3);
        }
        else
        {
            // 26, 30, 27, 29
            float x1 = ContourMath.getX(src, 28, delta) - ContourMath.getX(src, 25, delta);
            // The right brow spaces 26/30 and 27/29 from 25 toward 28 in the same way.
            float x2, x3;

            x2 = x1/3.0f; x3 = ContourMath.getX(src, 25, delta) + x2;
            ContourMath.setX(src, 26, delta, x3);
            ContourMath.setX(src, 30, delta, x3);

            x2 = x1*2.0f/3.0f; x3 = ContourMath.getX(src, 25, delta) + x2;
            ContourMath.setX(src, 27, delta, x3);
            ContourMath.setX(src, 29, delta, x3);
        }

        matrix.reset();
        matrix.postRotate((float)guide_d, guide_j.x, guide_j.y);
        matrix.mapPoints(src);

        // Writes all six ids back, including the two ends, which only pass through the rotation
        // round trip.
        for(int i = 0; i < targets.length; i++)
        {
            int target = targets[i] - 1;
            PointF p = new PointF(src[i*2 + 0], src[i*2 + 1]);
            points.set(target, p);
        }

    }

    /**
     * Spreads the six lid points between the corners at quarter steps in x. It then sets the y of
     * the four quarter points from the lid heights at 33 and 37. The eyeball center rides along
     * unchanged except for rounding.
     */
    public void fitEye(boolean is_left)
    {
        // If the selected id is one of these quarter points, the y values of all four stay as
        // dragged; their x is still respaced.
        int [] quarter_ids = {
                32, 34, 36, 38
        };
        int [] right_quarter_ids = {
                42, 44, 46, 48
        };

        int delta;
        int guide_target1, guide_target2;
        int [] src_targets;
        int [] dst_targets;
        boolean is_selected = false;

        if(is_left)
        {
            src_targets = LEFT_EYE_IDS;
            dst_targets = LEFT_EYE_IDS;
            guide_target1 = 31; guide_target2 = 35;
        }
        else
        {
            src_targets = RIGHT_EYE_IDS;
            dst_targets = RIGHT_EYE_IDS;
            // The right eye levels on 45 and 41. Below, it takes 41 as the x origin and 45 as the
            // y reference.
            guide_target1 = 45; guide_target2 = 41;

            quarter_ids = right_quarter_ids;
        }

        for(int i = 0; i < quarter_ids.length; i++)
        {
            if(selectedIndex == quarter_ids[i])
            {
                is_selected = true;
                break;
            }
        }

        // delta is 31 for the left eye and 40 for the right.
        delta = dst_targets[0];

        float [] src = new float[src_targets.length*2];

        Matrix matrix = new Matrix();

        for(int i = 0; i < src_targets.length; i++)
        {
            int target = src_targets[i];
            src[i*2 + 0] = point(target).x;
            src[i*2 + 1] = point(target).y;
        }

        PointF guide_j;
        double guide_d;

        guide_j = midPoint(guide_target1, guide_target2);
        guide_d = angleOf(guide_target1, guide_target2);

        matrix.reset();
        matrix.postRotate(-(float)guide_d, guide_j.x, guide_j.y);
        matrix.mapPoints(src);

        if(is_left)
        {
            // eye points
            float x1, x2;

            // x1 is the x of 35 and x2 the corner-to-corner width. For example, x35 = 100 and x31
            // = 140 give 110 for 36/34, 120 for 37/33 and 130 for 38/32.
            x1 = src[(35 - delta)*2 + 0];
            x2 = Math.abs(src[(31 - delta)*2 + 0] - x1);

            src[(36 - delta)*2 + 0] = x1 + x2*0.25f;
            src[(34 - delta)*2 + 0] = x1 + x2*0.25f;

            src[(37 - delta)*2 + 0] = x1 + x2*0.50f;
            src[(33 - delta)*2 + 0] = x1 + x2*0.50f;

            src[(38 - delta)*2 + 0] = x1 + x2*0.75f;
            src[(32 - delta)*2 + 0] = x1 + x2*0.75f;

            if(is_selected == false)
            {
                float ly, dy;

                // ly is the height from 33 to 35 and dy the height from 35 to 37. For example, y33
                // = 40, y35 = 50 and y37 = 56 give ly = 10 and dy = 6.
                ly = src[(35 - delta)*2 + 1] - src[(33 - delta)*2 + 1];
                dy = src[(37 - delta)*2 + 1] - src[(35 - delta)*2 + 1];

                x1 = src[(35 - delta)*2 + 1];

                // With those values, 34 and 32 land at 42.8 and 41.9, and 36 and 38 at 54.38 and
                // 53.72. Each pair is skipped while the opposite lid's middle point is selected.
                if(selectedIndex != 37)
                {
                    src[(34 - delta)*2 + 1] = x1 - (0.72f*ly);
                    src[(32 - delta)*2 + 1] = x1 - (0.81f*ly);
                }

                if(selectedIndex != 33)
                {
                    src[(36 - delta)*2 + 1] = x1 + (0.73f*dy);
                    src[(38 - delta)*2 + 1] = x1 + (0.62f*dy);
                }

                // debug
                float ratio1, ratio2, ratio3, ratio4;
                // Recomputes the ratios just applied for the debug log; nothing is stored.
                ratio1 = Math.abs(src[(35 - delta)*2 + 1] - src[(34 - delta)*2 + 1])/ly;
                ratio2 = Math.abs(src[(35 - delta)*2 + 1] - src[(32 - delta)*2 + 1])/ly;
                ratio3 = Math.abs(src[(36 - delta)*2 + 1] - src[(35 - delta)*2 + 1])/dy;
                ratio4 = Math.abs(src[(38 - delta)*2 + 1] - src[(35 - delta)*2 + 1])/dy;
                LogUtils.debug("#### ratio-> 34: %f / 32 : %f, 36 : %f, 37 : %f", ratio1, ratio2, ratio3, ratio4);
            }

        }
        else
	    {
	        float x1, x2;

	        // Right eye: quarters run from 41 toward 45, with 48/42, 47/43 and 46/44 at 25%, 50%
	        // and 75%.
	        x1 = src[(41 - delta)*2 + 0];
	        x2 = Math.abs(src[(45 - delta)*2 + 0] - x1);

		    src[(48 - delta)*2 + 0] = x1 + x2*0.25f;
		    src[(42 - delta)*2 + 0] = x1 + x2*0.25f;

		    src[(47 - delta)*2 + 0] = x1 + x2*0.50f;
		    src[(43 - delta)*2 + 0] = x1 + x2*0.50f;

		    src[(46 - delta)*2 + 0] = x1 + x2*0.75f;
		    src[(44 - delta)*2 + 0] = x1 + x2*0.75f;

		    if(is_selected == false)
		    {
	            float ly, dy;

		        ly = src[(45 - delta)*2 + 1] - src[(43 - delta)*2 + 1];
		        dy = src[(47 - delta)*2 + 1] - src[(45 - delta)*2 + 1];

	            x1 = src[(45 - delta)*2 + 1];

	            // Same lid ratios with 45 as the y reference; selecting 47 or 43 keeps the
	            // opposite pair's y unchanged.
	            if(selectedIndex != 47)
		        {
	                src[(44 - delta)*2 + 1] = x1 - (0.72f*ly);
	    	        src[(42 - delta)*2 + 1] = x1 - (ly*0.81f);
		        }

		        if(selectedIndex != 43)
		        {
		            src[(46 - delta)*2 + 1] = x1 + (0.73f*dy);
		            src[(48 - delta)*2 + 1] = x1 + (0.62f*dy);
		        }
	    	}
	    }

        // Undoes the leveling; all nine ids, the eyeball center among them, are then written back.
        matrix.reset();
        matrix.postRotate((float)guide_d, guide_j.x, guide_j.y);
        matrix.mapPoints(src);


        for(int i = 0; i < dst_targets.length; i++)
        {
            int target = dst_targets[i] - 1;
            PointF p = new PointF(src[i*2 + 0], src[i*2 + 1]);
            points.set(target, p);
        }
    }

    /**
     * Draws the enabled outlines, then a marker for every point neither in hidden_ids nor selected,
     * then the cross last so it sits on top.
     */
    public void drawFeatures(Canvas canvas, int selected_point, int []hidden_ids,
                             boolean show_face_line, boolean show_brow,
                             boolean show_eye, boolean show_nose, boolean show_mouth)
    {
        int i;
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0f);
        paint.setColor(Color.WHITE);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds every vertex. buildPath starts mid-edge, so the ring has no open end left as a
        // sharp corner.
        paint.setPathEffect(new CornerPathEffect(8.0f));
        paint.setAntiAlias(true);
        paint.setAlpha(100);

    /* face_line */
        if(show_face_line)
        {
            // Each ring repeats its first two ids at the end, which closes it on the edge where
            // buildPath started.
            Path path = buildPath(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 2);
            canvas.drawPath(path, paint);
        }

    /* brow */
        if(show_brow)
        {
            Path path = buildPath(24, 19, 20, 21, 22, 23, 24, 19);
            canvas.drawPath(path, paint); // left brow

            path = buildPath(25, 26, 27, 28, 29, 30, 25, 26);
            canvas.drawPath(path, paint); // right brow
        }

    /* eye */
        if(show_eye)
        {
            Path path = buildPath(31, 32, 33, 34, 35, 36, 37, 38, 31, 32);
            canvas.drawPath(path, paint); // left eye

            path = buildPath(41, 42, 43, 44, 45, 46, 47, 48, 41, 42);
            canvas.drawPath(path, paint); // right eye
        }

    /* nose */
        if(show_nose)
        {
            // The nose path visits 50 after 55 and then returns to 49 and 51.
            Path path = buildPath(49, 51, 52, 53, 54, 55, 50, 49, 51);
            canvas.drawPath(path, paint);

        }

/* mouth */
        if(show_mouth)
        {
            Path path = buildPath(56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 56, 57);
            canvas.drawPath(path, paint);

            // Second mouth ring: corner 56 through 66–68 to corner 62, then 69–73 back to 56.
            path = buildPath(56, 66, 67, 68, 62, 69, 70, 71, 72, 73, 56, 66);
            canvas.drawPath(path, paint);
        }

        Paint point_paint = new Paint();
        point_paint.setStyle(Paint.Style.FILL);
        point_paint.setColor(Color.WHITE);

        Paint border_paint = new Paint();
        border_paint.setStyle(Paint.Style.STROKE);
        border_paint.setColor(Color.BLACK);

        Paint gray_paint = new Paint();
        gray_paint.setStyle(Paint.Style.FILL);
        gray_paint.setColor(Color.LTGRAY);

        // hidden_ids lists ids that get no marker. shown stays true only for ids absent from it, so
        // listed points are hidden.
        for(i = 0; i < points.size(); i++)
        {
            // Point markers are tested by id, i + 1, against hidden_ids.
            boolean shown = true;
            for(int t = 0; t < hidden_ids.length; t++)
            {
                if(hidden_ids[t] == (i+1))
                {
                    shown = false;
                    break;
                }
            }

            if(shown && i+1 != selected_point)
            {
                PointF p = point(i+1);
                // POINT_FLAGS is indexed by list position, the same i as the loop.
                if(POINT_FLAGS[i] == 0)
                {
                    canvas.drawCircle(p.x, p.y, 3.0f, border_paint);
                    canvas.drawCircle(p.x, p.y, 2.0f, point_paint);
                }
                else
                {
                    canvas.drawCircle(p.x, p.y, 1.0f, gray_paint);
                }

            }
        }
        // cross
        if(selected_point > 0)
        {
            PointF p = point(selected_point);
            drawCross(canvas, p);
        }

    }

    /**
     * Draws every region, using the hidden-id set chosen by is_full.
     */
    public void drawSelected(Canvas canvas, int selected_point, boolean is_full)
    {
        int hidden_ids[];

        if(is_full)
            hidden_ids = FULL_HIDDEN_IDS;
        else
            hidden_ids = SHORT_HIDDEN_IDS;

        drawFeatures(canvas, selected_point, hidden_ids, true, true, true, true, true);
    }

    /**
     * Moves to the midpoint of the first two ids, then draws a line to every id in order, the
     * first one included. Returns null for fewer than two ids.
     */
    public Path buildPath(int... ids)
    {
        Path path = new Path();

        if(ids.length < 2)
        {
            return null;
        }

        PointF p = midPoint(ids[0], ids[1]);
        path.moveTo(p.x, p.y);

        for(int i = 0; i < ids.length; i++)
        {
            PointF p1 = point(ids[i]);
            path.lineTo(p1.x, p1.y);
        }

        return path;
    }

    /**
     * Closed even-odd polygon through the ids, each shifted by −offset. Unlike buildPath it starts
     * at the first point itself. Returns null for fewer than two ids.
     */
    public Path buildOffsetPath(PointF offset, int ...ids)
    {
        Path path = new Path();

        path.setFillType(Path.FillType.EVEN_ODD);

        if(ids.length < 2)
        {
            return null;
        }

        PointF p = point(ids[0]);
        path.moveTo(p.x - offset.x, p.y - offset.y);

        for(int i = 1; i < ids.length; i++)
        {
            PointF p1 = point(ids[i]);
            path.lineTo(p1.x - offset.x, p1.y - offset.y);
        }

        path.close();

        return path;
    }

    /**
     * Same closed even-odd polygon, but the ids are first mapped through matrix in one mapPoints
     * call.
     */
    public Path buildTransformedPath(Matrix matrix, int ...ids)
    {
        Path path = new Path();

        path.setFillType(Path.FillType.EVEN_ODD);

        if(ids.length < 2)
        {
            return null;
        }

        int i;
        // This local array hides the points field inside this method.
        float [] points = new float[ids.length*2];
        for(i = 0; i < ids.length; i++)
        {
            int id = ids[i];
            PointF p = point(id);
            points[i*2 + 0] = p.x;
            points[i*2 + 1] = p.y;
        }

        matrix.mapPoints(points);

        path.moveTo(points[0], points[1]);

        for(i = 1; i < ids.length; i++)
        {
            path.lineTo(points[i*2 + 0], points[i*2 + 1]);
        }

        path.close();

        return path;
    }

    /**
     * Refreshes derived state in dependency order: sizes, the angle, the region centers,
     * faceCenter, the radii, and last fitAll, which reads angle and faceCenter.
     */
    @Override
    protected void recalculate()
    {
        // An empty shape keeps its old derived fields and runs no fits.
        if(points.size() == 0)
            return;

        faceWidth = distance(3, 11);
        faceHeight = distance(16, 7);

        PointF p1 = point(40);
        PointF p2 = point(39);
        // Angle in degrees of the line from eyeball center 39 to 40. For example, 39 at (100, 200)
        // and 40 at (200, 300) give atan2(100, 100) = 45°.
        angle = Math.atan2(p1.y - p2.y, p1.x - p2.x)*180/Math.PI;

        leftEyeCenter = midPoint(31, 35);
        rightEyeCenter = midPoint(41, 45);
        eyesCenter = midPoint(31, 41);

        // Center of the midpoint of 49/50 and the midpoint of 52/54.
        noseCenter = middle(midPoint(50, 49), midPoint(54, 52));

        PointF mouth_j = midPoint(62, 56);
        PointF mouth_b = midPoint(59, 71);

        // x from the midpoint of corners 56 and 62, y from the midpoint of lip centers 59 and 71.
        mouthCenter = new PointF(mouth_j.x, mouth_b.y);

        // Midway between the middle of the two upper lid points 33 and 43 and the middle of 70 and
        // 72.
        faceCenter = middle(midPoint(33, 43), midPoint(72, 70));

        // Resets both radii if either is zero, so one unset radius also discards the other.
        if(leftEyeballRadius  == 0.0 || rightEyeballRadius == 0.0)
            resetEyeballRadius();

        // Runs after every center is set, since the fits pivot on faceCenter and angle.
        fitAll();
    }

    public void refresh()
    {
        recalculate();
    }

    /**
     * Returns the id of the first non-hidden point whose square hit box contains the touch, or -1.
     * Ids are scanned in ascending order, so the lower id wins where boxes overlap. Both a hit and
     * a miss update touchPoint, selectedIndex and mode.
     */
    public int hitTestPoint(Context context, float touch_x, float touch_y, float scale, int []hidden_ids)
    {
        int point_index = 0;
        int check_index;

        Rect rc = new Rect();

        // Hit radius is 12 dp, divided by 0.55 × scale once that exceeds 1, and never below 1 px.
        // For example, scale 4 gives a divisor of 2.2; any scale up to about 1.82 keeps the full
        // radius.
        float scan_radius = DisplayUtils.dpToPx(context, 12);
        float resized = 0.55f*scale;

        if(resized > 1.0f)
            scan_radius = scan_radius/resized;
        if(scan_radius < 1.0f)
            scan_radius = 1.0f;

        for(point_index = 0; point_index < points.size(); point_index++)
        {
            check_index = point_index + 1;
            // hidden_ids is an exclusion list: a listed id is skipped and can never be selected by
            // this call.
            boolean selectable = true;
            for(int t = 0; t < hidden_ids.length; t++)
            {
                if(hidden_ids[t] == check_index)
                {
                    selectable = false;
                    break;
                }
            }

            if(selectable == false)
                continue;

            PointF p = point(check_index);

            // Float coordinates are truncated by the int casts, so the box can shift by up to a
            // pixel. Rect.contains includes left and top but not right and bottom.
            rc.set((int)(p.x - scan_radius),
                    (int)(p.y - scan_radius),
                    (int)(p.x + scan_radius),
                    (int)(p.y + scan_radius));

            if(rc.contains((int)touch_x, (int)touch_y))
            {
                touchPoint.set(p.x, p.y);
                selectedIndex = point_index + 1;

                updateMode();

                return point_index + 1;
            }
        }

        // A miss clears the selection, so the next drag does nothing until a new hit.
        touchPoint.set(-1, -1);
        selectedIndex = -1;
        updateMode();

        return -1;
    }

    /**
     * Picks the exclusion list by is_full and hit-tests with it.
     */
    public int hitTestPointByFlag(Context context, float touch_x, float touch_y, float scale,  boolean is_full)
    {
        int hidden_ids[];

        if(is_full)
            hidden_ids = FULL_HIDDEN_IDS;
        else
            hidden_ids = SHORT_HIDDEN_IDS;

        return hitTestPoint(context, touch_x, touch_y, scale, hidden_ids);
    }


    /**
     * Maps selectedIndex to a region by testing the groups in order. Ids outside every group, such
     * as the guides 74 and 75 or -1, end as MODE_NONE.
     */
    private void updateMode()
    {
        if(selectedIndex < 0)
            mode = MODE_NONE;

        if(matchMode(FACE_LINE_IDS, MODE_FACE_LINE))
            return;

        if(matchMode(LEFT_BROW_IDS, MODE_LEFT_BROW))
            return;

        if(matchMode(LEFT_EYE_IDS, MODE_LEFT_EYE))
            return;

        if(matchMode(RIGHT_BROW_IDS, MODE_RIGHT_BROW))
            return;

        if(matchMode(RIGHT_EYE_IDS, MODE_RIGHT_EYE))
            return;

        if(matchMode(NOSE_IDS, MODE_NOSE))
            return;

        if(matchMode(MOUTH_IDS, MODE_MOUTH))
            return;

        mode = MODE_NONE;
    }

    /**
     * On a match it sets mode as a side effect and returns true.
     */
    private boolean matchMode(int []targets, int target_mode)
    {
        boolean matched = false;
        for(int t = 0; t < targets.length; t++)
        {
            if(selectedIndex == targets[t])
            {
                mode = target_mode;
                matched = true;
                break;
            }
        }

        return matched;
    }


    /**
     * Uses a smaller 8 dp target over eye or eyeball ids only. Because the list holds ids, the
     * return value is the id itself, or -1 on a miss.
     */
    public int hitTestEye(Context context, float touch_x, float touch_y, float scale, boolean is_left, boolean is_eyeball)
    {
        int point_index = 0;
        int check_index;

        Rect rc = new Rect();

        float scan_radius = DisplayUtils.dpToPx(context, 8);
        float resized = 0.55f*scale;

        if(resized > 1.0f)
            scan_radius = scan_radius/resized;
        if(scan_radius < 1.0f)
            scan_radius = 1.0f;

        int targets[];

        if(is_eyeball)
            targets = EYEBALL_IDS;
        else
            targets = EYE_IDS;

        for(point_index = 0; point_index < targets.length; point_index++)
        {
            check_index = targets[point_index];
            // Skips ids past the end of the list, as on a shape with fewer points.
            if(check_index - 1 >= points.size())
                continue;

            PointF p = point(check_index);

            rc.set((int)(p.x - scan_radius),
                    (int)(p.y - scan_radius),
                    (int)(p.x + scan_radius),
                    (int)(p.y + scan_radius));

            if(rc.contains((int)touch_x, (int)touch_y))
            {
                touchPoint.set(p.x, p.y);
                selectedIndex = check_index;
                updateMode();
                return check_index;
            }
        }

        touchPoint.set(-1, -1);
        selectedIndex = -1;
        updateMode();

        return -1;
    }

    /**
     * The new position is the anchor from the hit plus half the drag, so the point moves at half
     * the finger's distance. For example, anchor (100, 50) and drag (40, −10) give (120, 45).
     * Nothing is refitted here.
     */
    public void dragSelected(float drag_x, float drag_y)
    {
        if(selectedIndex > 0)
        {
            PointF p = point(selectedIndex);

            p.x = touchPoint.x + drag_x/2.0f;
            p.y = touchPoint.y + drag_y/2.0f;
        }
    }

    /**
     * Re-anchors touchPoint at the selected point's current position, so later drag offsets are
     * measured from there.
     */
    public void syncTouchPoint()
    {
        if(selectedIndex > 0)
        {
            PointF p = point(selectedIndex);
            touchPoint.x = p.x;
            touchPoint.y = p.y;
        }
    }

    /**
     * points is indexed by id over the whole layout, at slot (id − 1) × 2, not packed per entry of
     * indices. It must therefore reach the largest listed id. Only listed ids are written, and
     * then recalculate refits everything.
     */
    public void applyPoints(float []points, List<Integer>indices)
    {
        int i;

        for(i = 0; i < indices.size(); i++)
        {
            int t = indices.get(i) - 1;
            PointF p = point(t+1);

            p.x = points[t*2 + 0];
            p.y = points[t*2 + 1];
        }

        recalculate();
    }

    public void rotate(double rotated_d)
    {
        if(points.size() == 0)
            return;

        // Rotates by the difference to the target angle around faceCenter. For example, a current
        // angle of 10 and a target of 0 rotate by −10.
        double delta_d = rotated_d - angle;

        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postRotate((float)delta_d, faceCenter.x, faceCenter.y);

        float [] values = new float[points.size()*2];

        for(int i = 0; i < points.size(); i++)
        {
            PointF p = points.get(i);
            values[i*2 + 0] = p.x;
            values[i*2 + 1] = p.y;
        }

        matrix.mapPoints(values);
        setPoints(values);
    }

    /**
     * Scales the face-line box down to fit the bound if needed, computes a shift from faceCenter
     * and offset, pulls that shift back so the shifted box stays inside, and passes it to
     * offset().
     */
    public void fitToBounds(int bound_width, int bound_height, PointF offset)
    {
        if(points.size() == 0)
            return;

        int dx = 0, dy = 0;
        Rect rc = bounds(1, 18);
        // Adds right and bottom from bounds() to left and top, treating them as width and height.
        int left = rc.left, top = rc.top, right = rc.left + rc.right, bottom = rc.top + rc.bottom;
        rc = new Rect(left, top, right, bottom);
        float x_scale = 1.0f, y_scale = 1.0f;
        int w = rc.width(), h = rc.height();

        // Only shrinks. For example, a width of 800 in a bound of 600 gives x_scale 0.75, while a
        // smaller box keeps 1.
        if(w > bound_width)
        {
            x_scale = (float)bound_width/(float)w;
        }
        if(h > bound_height)
        {
            y_scale = (float)bound_height/(float)h;
        }
        if(x_scale != 1.0f || y_scale != 1.0f)
        {
            // scale() truncates coordinates and refits, so the box is measured again afterwards.
            scale(x_scale, y_scale);
            rc = bounds(1, 18);
            rc.set(rc.left, rc.top, rc.left + rc.right, rc.top + rc.bottom);
        }

        dx = (int)(faceCenter.x - offset.x);
        dy = (int)(faceCenter.y - offset.y);

        // The box is moved by the planned shift, and any overrun past 0 or past the bound width or
        // height is taken back out of dx and dy. For example, a shifted left edge of −20 adds 20
        // to dx.
        rc.offset(dx, dy);

        if(rc.left < 0)
            dx -= rc.left;

        if(rc.right >= bound_width)
            dx -= (rc.right - bound_width);

        if(rc.top < 0)
            dy -= rc.top;

        if(rc.bottom >= bound_height)
            dy -= (rc.bottom - bound_height);

        LogUtils.debug("checkBound dx/dy [%d/%d]", dx, dy);

        offset(new PointF(dx, dy));

    }

    /**
     * Repeats the constructor's guide rule with this shape's ids 36, 56, 46 and 62 and the current
     * angle. The results are written into the PointFs returned for 74 and 75.
     */
    public void updateGuideLines()
    {
        PointF guide1 = new PointF();
        PointF guide2 = new PointF();

        Matrix matrix = new Matrix();
        float [] src = toFloatArray(point(36), point(56), point(46), point(62));
        matrix.reset();
        matrix.postRotate(-(float)angle, faceCenter.x, faceCenter.y);
        matrix.mapPoints(src);

        guide1.x = src[0];
        guide1.y = (src[1] + src[3])/2.0f;

        guide2.x = src[4];
        guide2.y = (src[5] + src[7])/2.0f;

        float [] guide_dsts = new float[4];
        guide_dsts[0] = guide1.x;
        guide_dsts[1] = guide1.y;
        guide_dsts[2] = guide2.x;
        guide_dsts[3] = guide2.y;

        matrix.reset();
        matrix.postRotate((float)angle, faceCenter.x, faceCenter.y);
        matrix.mapPoints(guide_dsts);
        guide1.set(guide_dsts[0], guide_dsts[1]);
        guide2.set(guide_dsts[2], guide_dsts[3]);

        PointF p1 = point(74);
        PointF p2 = point(75);
        p1.set(guide1);
        p2.set(guide2);
    }

    public void resetEyeballRadius()
    {
        // Radius is 110% of the distance from each eyeball center to its upper-lid middle point.
        // For example, a distance of 20 gives 22.
        leftEyeballRadius = (float)(distance(39, 33)*1.1);
        rightEyeballRadius = (float)(distance(40, 43)*1.1);
    }

    /**
     * Radius as a percentage of the selected eye's corner-to-corner width. For example, radius 12
     * and width 40 give 30. Returns 50 when nothing is selected or the selection is not an eyeball
     * center.
     */
    public int getEyeballPercent()
    {
        if(selectedIndex < 0)
            return 50;

        if(selectedIndex == 39)
            return (int)(leftEyeballRadius*100.0/distance(31, 35));
        else if(selectedIndex == 40)
            return (int)(rightEyeballRadius*100.0/distance(41, 45));

        return 50;
    }

    /**
     * Inverse of getEyeballPercent: 30 on a width of 40 gives radius 12. Selections other than 39
     * and 40 change nothing.
     */
    public void setEyeballPercent(int percent)
    {
        double ratio = percent;
        ratio /= 100.0;

        if(selectedIndex == 39)
            leftEyeballRadius = (float)(ratio*distance(31, 35));
        else if(selectedIndex == 40)
            rightEyeballRadius = (float)(ratio*distance(41, 45));

        LogUtils.debug("EyeballRadius : %f,  %f", leftEyeballRadius, rightEyeballRadius);
    }

    /**
     * Comma-joined pair that fromRadiiString reads back.
     */
    public String radiiToString()
    {
        return String.valueOf(leftEyeballRadius) + "," +
                String.valueOf(rightEyeballRadius);
    }

    /**
     * Coordinates are truncated to whole pixels, so 10.7 × 1.0 becomes 10. The radii follow
     * y_scale only, and the shape is refitted afterwards.
     */
    @Override
    public void scale(float x_scale, float y_scale)
    {
        int i;
        for(i = 0; i < points.size(); i++)
        {
            points.get(i).x = (int)(points.get(i).x * x_scale);
            points.get(i).y = (int)(points.get(i).y * y_scale);
        }
        leftEyeballRadius *= y_scale;
        rightEyeballRadius *= y_scale;
        recalculate();
    }

    /**
     * Empty or null input and input with fewer than two fields leave the radii unchanged, and
     * extra fields are ignored. Float.valueOf throws NumberFormatException on a field that is not
     * a number.
     */
    public void fromRadiiString(String radii)
    {
        if(radii == null || radii.length() == 0)
            return;

        String [] radiis = radii.split("\\,");
        if(radiis.length < 2)
            return;
        leftEyeballRadius = Float.valueOf(radiis[0]);
        rightEyeballRadius = Float.valueOf(radiis[1]);

        LogUtils.debug("fromStringEyeballRadius : %f, %f", leftEyeballRadius, rightEyeballRadius);
    }

    /**
     * Adds 1 on the right and bottom because Rect excludes those edges, so the pixel at center + r
     * lies inside.
     */
    public Rect getEyeballBounds(boolean is_left)
    {
        float r;
        PointF center;

        if(is_left)
        {
            r = leftEyeballRadius;
            center = point(39);
        }
        else
        {
            r = rightEyeballRadius;
            center = point(40);
        }

        return new Rect((int)(center.x - r), (int)(center.y - r),
                (int)(center.x + r + 1), (int)(center.y + r + 1));
    }

    /**
     * Rotates the upper or lower lid points level around the eye center, moves them EYELID_OFFSET
     * outward, and rotates them back with the inverse matrix. The result is an open path from
     * corner to corner.
     */
    public Path buildEyelidPath(boolean is_upper, boolean is_left)
    {
        Matrix matrix = new Matrix();
        Matrix invMatrix = new Matrix();

        PointF center;
        int [] targets = null;

        if(is_left)
        {
            center = midPoint(31, 35);
            if(is_upper)
                targets = new int [] {31, 32, 33, 34, 35};
            else
                targets = new int [] {31, 38, 37, 36, 35};
        }
        else
        {
            center = midPoint(41, 45);
            if(is_upper)
                targets = new int [] {41, 42, 43, 44, 45};
            else
                targets = new int [] {41, 48, 47, 46, 45};
        }

        matrix.reset();
        matrix.postRotate(-(float)angle, center.x, center.y);

        float [] src = new float[targets.length*2];
        for(int i = 0; i < targets.length; i++)
        {
            src[i*2 + 0] = point(targets[i]).x;
            src[i*2 + 1] = point(targets[i]).y;
        }
        matrix.mapPoints(src);

        for(int i = 0; i < targets.length; i++)
        {
            if(is_upper)
                src[i*2 + 1] -= EYELID_OFFSET;
            else
                src[i*2 + 1] += EYELID_OFFSET;
        }

        // Using the exact inverse means only the shift survives the round trip.
        matrix.invert(invMatrix);
        invMatrix.mapPoints(src);

        Path path = new Path();
        path.reset();

        // Left open: no close(), unlike buildOffsetPath.
        path.moveTo(src[0], src[1]);
        for(int i = 1; i < targets.length; i++)
        {
            path.lineTo(src[i*2 + 0], src[i*2 + 1]);
        }

        return path;
    }

    // mirrors item_j horizontally around middle_j and stores it at index t
    private void shiftPoint(int t, PointF middle_j, PointF item_j)
    {
        float tmp_x;

        // x' = 2 × middle.x − x, with y unchanged. For example, middle 500 and x 420 give 580.
        tmp_x = middle_j.x; tmp_x -= item_j.x;
        tmp_x += middle_j.x;
        points.get(t).set(tmp_x, item_j.y);
    }

    /**
     * Flips horizontally about the image's center x and swaps each left slot with its right
     * partner, so ids keep their side. Only middle_j.x is used by shiftPoint.
     */
    public void mirrorPoints(int image_width, int image_height)
    {
        PointF middle_j = new PointF(image_width/2.0f, image_height/2.0f);

        // Reads come from this snapshot, so earlier writes cannot feed into later pairs.
        List<PointF> temps = new ArrayList<PointF>();
        for(int i = 0; i < points.size(); i++)
        {
            PointF p = new PointF();

            p.set(points.get(i));
            temps.add(p);
        }

        // Face-line slots 0–12 and 13–17 are each reversed; slots 6 and 15 map onto themselves.
        shiftPoint(0, middle_j,temps.get(12));
        shiftPoint(1, middle_j,temps.get(11));
        shiftPoint(2, middle_j,temps.get(10));
        shiftPoint(3, middle_j,temps.get(9));
        shiftPoint(4, middle_j,temps.get(8));
        shiftPoint(5, middle_j,temps.get(7));
        shiftPoint(6, middle_j,temps.get(6));
        shiftPoint(7, middle_j,temps.get(5));
        shiftPoint(8, middle_j,temps.get(4));
        shiftPoint(9, middle_j,temps.get(3));
        shiftPoint(10, middle_j,temps.get(2));
        shiftPoint(11, middle_j,temps.get(1));
        shiftPoint(12, middle_j,temps.get(0));
        shiftPoint(13, middle_j,temps.get(17));
        shiftPoint(14, middle_j,temps.get(16));
        shiftPoint(15, middle_j,temps.get(15));
        shiftPoint(16, middle_j,temps.get(14));
        shiftPoint(17, middle_j,temps.get(13));

        // Each brow takes the opposite brow's points, with a shifted start so the outline keeps
        // its run order after flipping.
        shiftPoint(18, middle_j,temps.get(25));
        shiftPoint(19, middle_j,temps.get(26));
        shiftPoint(20, middle_j,temps.get(27));
        shiftPoint(21, middle_j,temps.get(28));
        shiftPoint(22, middle_j,temps.get(29));
        shiftPoint(23, middle_j,temps.get(24));
        shiftPoint(24, middle_j,temps.get(23));
        shiftPoint(25, middle_j,temps.get(18));
        shiftPoint(26, middle_j,temps.get(19));
        shiftPoint(27, middle_j,temps.get(20));
        shiftPoint(28, middle_j,temps.get(21));
        shiftPoint(29, middle_j,temps.get(22));

        // Eye slots 30–37 and 40–47 swap, and slots 38 and 39, the eyeball centers, swap with each
        // other.
        shiftPoint(30, middle_j,temps.get(40));
        shiftPoint(31, middle_j,temps.get(41));
        shiftPoint(32, middle_j,temps.get(42));
        shiftPoint(33, middle_j,temps.get(43));
        shiftPoint(34, middle_j,temps.get(44));
        shiftPoint(35, middle_j,temps.get(45));
        shiftPoint(36, middle_j,temps.get(46));
        shiftPoint(37, middle_j,temps.get(47));
        shiftPoint(38, middle_j,temps.get(39));
        shiftPoint(39, middle_j,temps.get(38));
        shiftPoint(40, middle_j,temps.get(30));
        shiftPoint(41, middle_j,temps.get(31));
        shiftPoint(42, middle_j,temps.get(32));
        shiftPoint(43, middle_j,temps.get(33));
        shiftPoint(44, middle_j,temps.get(34));
        shiftPoint(45, middle_j,temps.get(35));
        shiftPoint(46, middle_j,temps.get(36));
        shiftPoint(47, middle_j,temps.get(37));

        shiftPoint(48, middle_j,temps.get(49));
        shiftPoint(49, middle_j,temps.get(48));
        shiftPoint(50, middle_j,temps.get(54));
        shiftPoint(51, middle_j,temps.get(53));
        shiftPoint(52, middle_j,temps.get(52));
        shiftPoint(53, middle_j,temps.get(51));
        shiftPoint(54, middle_j,temps.get(50));

        // Mouth slots are paired corner to corner; slots 58, 63, 66 and 70 map onto themselves.
        shiftPoint(55, middle_j,temps.get(61));

        shiftPoint(56, middle_j,temps.get(60));
        shiftPoint(57, middle_j,temps.get(59));
        shiftPoint(58, middle_j,temps.get(58));
        shiftPoint(59, middle_j,temps.get(57));
        shiftPoint(60, middle_j,temps.get(56));
        shiftPoint(61, middle_j,temps.get(55));

        shiftPoint(62, middle_j,temps.get(64));
        shiftPoint(63, middle_j,temps.get(63));
        shiftPoint(64, middle_j,temps.get(62));

        shiftPoint(65, middle_j,temps.get(67));
        shiftPoint(66, middle_j,temps.get(66));
        shiftPoint(67, middle_j,temps.get(65));

        shiftPoint(68, middle_j,temps.get(72));
        shiftPoint(69, middle_j,temps.get(71));
        shiftPoint(70, middle_j,temps.get(70));
        shiftPoint(71, middle_j,temps.get(69));
        shiftPoint(72, middle_j,temps.get(68));

        // The two guides swap sides.
        shiftPoint(73, middle_j,temps.get(74));
        shiftPoint(74, middle_j,temps.get(73));

        // Refits and recomputes the angle, which now runs the other way.
        recalculate();
    }

    /**
     * Per-index difference dst minus this. dst must hold at least as many points, or the get call
     * throws.
     */
    public List<PointF> offsetsTo(FaceShape dst)
    {
        int i;

        List<PointF> values = new ArrayList<PointF>();
        values.clear();

        for(i = 0; i < points.size(); i++)
        {
            PointF p = new PointF(0.0f, 0.0f);
            PointF src_p = points.get(i);
            PointF dst_p = dst.points.get(i);

            p.x = dst_p.x - src_p.x;
            p.y = dst_p.y - src_p.y;

            values.add(p);
        }
        return values;
    }

    /**
     * Shifts each point by its offset. An empty list or a size mismatch leaves the shape
     * untouched, and nothing is refitted afterwards.
     */
    public void applyOffsets(List<PointF> offsets)
    {
        int i;

        if(offsets.size() == 0)
            return;

        if(offsets.size() != points.size())
            return;

        for(i = 0; i < points.size(); i++)
        {
            PointF offset_p = offsets.get(i);
            points.get(i).offset(offset_p.x, offset_p.y);
        }

    }

}
