package com.velvitia.base.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Small view jobs: fading a view in or out.
 */
public class ViewUtils {

    /** Fades the view in (made visible first) or out (gone at the end). */
    public static void animateVisibility(View view, Context context, boolean visible) {
        if (view == null) {
            return;
        }
        AlphaAnimation anim = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
        anim.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        runAndSetVisibility(view, anim, visible);
    }

    /** Runs the animation on the view; a shown view is visible at once, a hidden one gone at the end. */
    static void runAndSetVisibility(final View view, Animation anim, final boolean visible) {
        view.clearAnimation();
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        view.startAnimation(anim);
    }
}
