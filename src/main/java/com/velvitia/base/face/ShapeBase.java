package com.velvitia.base.face;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A landmark set whose points are addressed by 1-based ids: id k is points.get(k - 1). Every bulk
 * edit ends in recalculate, which keeps angle and the centre fields in step with the points.
 */
public class ShapeBase
{
    /**
     * Point count of a new shape, one per FaceShape point.
     */
    private static final int POINT_COUNT = 75;

    protected List<PointF> points = new ArrayList<PointF>();

    /**
     * Degrees from eyeball 39 to eyeball 40; 0 for a level face.
     */
    public double angle;
    public PointF faceCenter = new PointF();
    public PointF eyesCenter = new PointF();
    public PointF leftEyeCenter = new PointF();
    public PointF rightEyeCenter = new PointF();
    public PointF noseCenter = new PointF();
    public PointF mouthCenter = new PointF();
    public double faceWidth;
    public double faceHeight;

    /**
     * Values the landmark source attaches to the shape. Nothing here reads them; copies carry
     * them along.
     */
    public float baseX, baseY, baseZ;
    public float extraX, extraY;

    /**
     * POINT_COUNT points, all at (0, 0).
     */
    public ShapeBase()
    {
        for(int i = 0; i < POINT_COUNT; i++)
            points.add(new PointF());
    }

    /**
     * The live point, not a copy: changing it changes the shape.
     */
    public PointF point(int id)
    {
        return points.get(id - 1);
    }

    public PointF middle(PointF a, PointF b)
    {
        return new PointF((a.x + b.x)/2.0f, (a.y + b.y)/2.0f);
    }

    public PointF midPoint(int a, int b)
    {
        return middle(point(a), point(b));
    }

    public double distance(int a, int b)
    {
        PointF pa = point(a);
        PointF pb = point(b);
        return Math.hypot(pa.x - pb.x, pa.y - pb.y);
    }

    /**
     * Degrees of the vector from b to a; a straight to the right of b gives 0, straight below
     * gives 90.
     */
    public double angleOf(int a, int b)
    {
        PointF pa = point(a);
        PointF pb = point(b);
        return Math.atan2(pa.y - pb.y, pa.x - pb.x)*180/Math.PI;
    }

    /**
     * Box of ids fromId..toId as (left, top, width, height): right and bottom hold the size, not
     * the far edges.
     */
    public Rect bounds(int fromId, int toId)
    {
        float left = point(fromId).x, top = point(fromId).y;
        float right = left, bottom = top;

        for(int id = fromId + 1; id <= toId; id++)
        {
            PointF p = point(id);
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }

        return new Rect((int)left, (int)top, (int)(right - left), (int)(bottom - top));
    }

    /**
     * Moves every point by d.
     */
    public void offset(PointF d)
    {
        for(PointF p : points)
            p.offset(d.x, d.y);

        recalculate();
    }

    /**
     * Replaces the points with the x,y pairs of xy, in id order.
     */
    public void setPoints(float []xy)
    {
        points.clear();
        for(int i = 0; i < xy.length/2; i++)
            points.add(new PointF(xy[i*2 + 0], xy[i*2 + 1]));

        recalculate();
    }

    /**
     * Reads "x1,y1,x2,y2,..." in id order, each point moved by (dx, dy). Spaces around the
     * numbers are allowed; an odd count of numbers throws IllegalArgumentException.
     */
    public void loadPoints(String format, int dx, int dy)
    {
        String []values = format.split(",");
        if(values.length % 2 != 0)
            throw new IllegalArgumentException("odd number of coordinates: " + values.length);

        float []xy = new float[values.length];
        for(int i = 0; i < values.length; i++)
            xy[i] = Float.parseFloat(values[i]) + (i % 2 == 0 ? dx : dy);

        setPoints(xy);
    }

    public void setBase(int x, int y, int z)
    {
        baseX = x;
        baseY = y;
        baseZ = z;
    }

    public void setExtra(float x, float y)
    {
        extraX = x;
        extraY = y;
    }

    /**
     * Multiplies every coordinate, then recalculates.
     */
    public void scale(float x_scale, float y_scale)
    {
        for(PointF p : points)
            p.set(p.x*x_scale, p.y*y_scale);

        recalculate();
    }

    /**
     * angle runs from eyeball 39 to eyeball 40, which keep those ids in every layout;
     * faceCenter is the mean of all points. Subclasses that know their layout set the rest.
     */
    protected void recalculate()
    {
        if(points.size() == 0)
            return;

        angle = angleOf(40, 39);

        float x = 0, y = 0;
        for(PointF p : points)
        {
            x += p.x;
            y += p.y;
        }
        faceCenter = new PointF(x/points.size(), y/points.size());
    }
}
