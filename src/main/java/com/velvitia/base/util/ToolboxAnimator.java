package com.velvitia.base.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Shows and hides the editor's boxes with a short slide or fade. Showing a shown box or hiding a
 * hidden one does nothing; a hidden box is GONE.
 */
public class ToolboxAnimator {
    static final long DURATION = 200;

    /** A bottom toolbox: slides up in, down out. */
    public static void animateToolbox(View view, Context context, boolean show) {
        animate(view, show, slide(show, 1));
    }

    /** A box over the toolbox (template list, background tools): slides like a toolbox. */
    public static void animateFilterBox(View view, Context context, boolean show) {
        animate(view, show, slide(show, 1));
    }

    /** The effect list: fades. */
    public static void animateEffectBox(View view, Context context, boolean show) {
        animate(view, show, fade(show));
    }

    /** The seekbar row: fades. */
    public static void animateSeekBox(View view, Context context, boolean show) {
        animate(view, show, fade(show));
    }

    /** A short notice: fades. */
    public static void animateNotice(View view, Context context, boolean show) {
        animate(view, show, fade(show));
    }

    static void animate(View view, boolean show, Animation animation) {
        if (view == null || (view.getVisibility() == View.VISIBLE) == show) {
            return;
        }
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        animation.setDuration(DURATION);
        view.startAnimation(animation);
    }

    /** Away is where the box slides to and from, in its own heights: 1 below, -1 above. */
    static Animation slide(boolean in, float away) {
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, in ? away : 0, Animation.RELATIVE_TO_SELF, in ? 0 : away);
    }

    static Animation fade(boolean in) {
        return new AlphaAnimation(in ? 0 : 1, in ? 1 : 0);
    }
}
