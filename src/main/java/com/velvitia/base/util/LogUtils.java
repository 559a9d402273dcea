package com.velvitia.base.util;

import android.util.Log;

/**
 * Debug logging; a message with arguments is a String.format pattern.
 */
public class LogUtils {
    public static final String TAG = "velvitia";

    public static void debug(String message, Object... args) {
        Log.d(TAG, args.length == 0 ? message : String.format(message, args));
    }
}
