package com.velvitia.base.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides toolbars in and out at the screen's edges.
 */
public class AnimUtils {

    /** Shows the view sliding up from below its place, or hides it sliding down. */
    public static void toggleBottom(View view, Context context, boolean show) {
        slide(view, context, show, 1f);
    }

    /** Shows the view sliding down from above its place, or hides it sliding up. */
    public static void toggleTop(View view, Context context, boolean show) {
        slide(view, context, show, -1f);
    }

    private static void slide(final View view, Context context, final boolean show, float away) {
        if (view == null) {
            return;
        }
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, show ? away : 0f, Animation.RELATIVE_TO_SELF, show ? 0f : away);
        anim.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        ViewUtils.runAndSetVisibility(view, anim, show);
    }
}
