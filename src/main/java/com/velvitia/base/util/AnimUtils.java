package com.velvitia.base.util;

import android.content.Context;
import android.view.View;

/**
 * Slides toolbars in and out at the screen's edges.
 */
public class AnimUtils {

    /** Shows the view sliding up from below its place, or hides it sliding down. */
    public static void toggleBottom(View view, Context context, boolean show) {
        ToolboxAnimator.animate(view, show, ToolboxAnimator.slide(show, 1));
    }

    /** Shows the view sliding down from above its place, or hides it sliding up. */
    public static void toggleTop(View view, Context context, boolean show) {
        ToolboxAnimator.animate(view, show, ToolboxAnimator.slide(show, -1));
    }
}
