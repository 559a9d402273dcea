package com.velvitia.base.util;

import android.content.Context;
import android.view.View;

/**
 * Small view jobs: fading a view in or out.
 */
public class ViewUtils {

    /** Fades the view in (made visible first) or out (gone). */
    public static void animateVisibility(View view, Context context, boolean visible) {
        ToolboxAnimator.animate(view, visible, ToolboxAnimator.fade(visible));
    }
}
