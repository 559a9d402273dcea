package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;

import com.evmelio.photo.surgery.guide.AppData;

public class BackgroundCacheHelper {
    public static void cacheBackground(Bitmap backgroundBmp, String path) {
        // AppData.init() runs before every use of AppData.imageProcessor here.
        AppData.init();
        AppData.imageProcessor.makeBackgroundCache(backgroundBmp, path);
    }
}
