package com.evmelio.photo.surgery.guide;

import android.content.res.Resources;

import com.fitness.model.shaper.body.camera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset warp templates: waist, long legs and inverted triangle. Each gives its guide image
 * and two stroke sets in the 640x800 guide frame, in the form WarpGuideEditor.loadStrokes reads
 * ({"total_guide": n, "a_0": [x0, y0, x1, y1, ...], ...}): where the body lines are, and where the
 * warp moves them. Points that do not move hold the rest of the body in place.
 */
public class GuideCatalog {
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 800;

    public final List<GuideItem> guides = new ArrayList<>();

    public GuideCatalog() {
        // Waist: the sides of the waist move in, chest and hips stay.
        guides.add(new GuideItem(R.string.template_waist, R.drawable.thumb_waist, R.drawable.guide_waist,
                mirrored(new float[]{240, 280, 250, 400, 240, 520}),
                mirrored(new float[]{240, 280, 272, 400, 240, 520})));
        // Long legs: the hips move up and the knees follow, the feet stay.
        guides.add(new GuideItem(R.string.template_long_legs, R.drawable.thumb_long_legs_locked, R.drawable.guide_long_legs,
                mirrored(new float[]{250, 460, 262, 620, 268, 780}),
                mirrored(new float[]{250, 425, 262, 600, 268, 780})));
        // Inverted triangle: the shoulders widen and the waist narrows.
        guides.add(new GuideItem(R.string.template_inv_triangle, R.drawable.thumb_inv_triangle_locked, R.drawable.guide_inv_triangle,
                mirrored(new float[]{200, 240, 250, 400, 240, 520}),
                mirrored(new float[]{178, 236, 266, 400, 240, 520})));
    }

    /** The template at this index, or null. */
    public GuideItem getGuide(int index) {
        return index >= 0 && index < guides.size() ? guides.get(index) : null;
    }

    /** The strokes of a left-side line and of its mirror image across the frame's middle. */
    static String mirrored(float[] left) {
        StringBuilder right = new StringBuilder();
        for (int i = 0; i < left.length; i += 2) {
            right.append(i == 0 ? "" : ", ").append(FRAME_WIDTH - left[i]).append(", ").append(left[i + 1]);
        }
        StringBuilder first = new StringBuilder();
        for (int i = 0; i < left.length; i++) {
            first.append(i == 0 ? "" : ", ").append(left[i]);
        }
        return "{\"total_guide\": 2, \"a_0\": [" + first + "], \"a_1\": [" + right + "]}";
    }

    public static class GuideItem {
        public final int labelRes;
        public int thumbRes;
        public final int guideRes;
        /** The guide strokes, and the strokes the warp moves them to. */
        public final String landmarks;
        public final String warpedLandmarks;
        public final int width = FRAME_WIDTH;
        public final int height = FRAME_HEIGHT;

        GuideItem(int labelRes, int thumbRes, int guideRes, String landmarks, String warpedLandmarks) {
            this.labelRes = labelRes;
            this.thumbRes = thumbRes;
            this.guideRes = guideRes;
            this.landmarks = landmarks;
            this.warpedLandmarks = warpedLandmarks;
        }

        public String getLabel(Resources resources) {
            return resources.getString(labelRes);
        }
    }
}
