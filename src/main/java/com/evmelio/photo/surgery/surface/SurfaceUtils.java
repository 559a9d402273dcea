package com.evmelio.photo.surgery.surface;

/**
 * Settings of the colour-enhance effects (ids as ProcessActivity passes them: 1 warm, 2 cool,
 * 3 darken, 4 peanut, 5 lomo, 6 vintage, 7 bright, 8 candypop, 10 CLAHE, 11 S-curve).
 */
public class SurfaceUtils {

    /** The "sm_" effects (4..8) work on the skin, so the engine gets the skin base image. */
    public static boolean needsSkinImage(int effectId) {
        return effectId >= 4 && effectId <= 8;
    }

    /**
     * The blend of the enhanced layer over the picture, in percent, that the effect starts with:
     * the tone shifts at 70, the skin effects at 80, the contrast curves at full strength.
     */
    public static int toProgress(int effectId) {
        if (effectId >= 1 && effectId <= 3) {
            return 70;
        }
        if (needsSkinImage(effectId)) {
            return 80;
        }
        if (effectId == 10 || effectId == 11) {
            return 100;
        }
        return 50;
    }
}
