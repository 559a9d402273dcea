package com.evmelio.photo.surgery.fragment;

/**
 * Events sent to the gallery's host: the chosen path, loading state and the end of a page's crop.
 */
public interface GalleryEvents {
    void onPathSelected(String path);

    void onLoadingChanged(boolean isLoading);

    void onCropCancelled(int flags);
}
