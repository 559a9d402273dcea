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
        animate(view, show, slide(show));
    }

    /** A box over the toolbox (template list, background tools): slides like a toolbox. */
    public static void animateFilterBox(View view, Context context, boolean show) {
        animate(view, show, slide(show));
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

    static Animation slide(boolean in) {
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, in ? 1 : 0, Animation.RELATIVE_TO_SELF, in ? 0 : 1);
    }

    static Animation fade(boolean in) {
        return new AlphaAnimation(in ? 0 : 1, in ? 1 : 0);
    }
}
