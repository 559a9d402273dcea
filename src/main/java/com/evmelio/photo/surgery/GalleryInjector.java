package com.evmelio.photo.surgery;

import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Entry to Glide for the gallery pages. Glide makes its request managers through the factory that
 * com.bumptech.glide.GeneratedAppGlideModuleImpl registers, so they are ImageRequests.
 */
public final class GalleryInjector {
    private GalleryInjector() {
    }

    /** The request manager tied to the fragment's lifecycle. */
    public static ImageRequests with(Fragment fragment) {
        return (ImageRequests) Glide.with(fragment);
    }
}
