package com.velvitia.base.face;

/**
 * Access to a fit buffer that holds a consecutive run of ids as x,y pairs: id k sits at
 * (k - firstId)*2, so with firstId 56 the x of id 59 is buf[6] and its y buf[7].
 */
public class ContourMath
{
    public static float getX(float []buf, int id, int firstId)
    {
        return buf[(id - firstId)*2];
    }

    public static float getY(float []buf, int id, int firstId)
    {
        return buf[(id - firstId)*2 + 1];
    }

    public static void setX(float []buf, int id, int firstId, float value)
    {
        buf[(id - firstId)*2] = value;
    }

    public static void setY(float []buf, int id, int firstId, float value)
    {
        buf[(id - firstId)*2 + 1] = value;
    }
}
