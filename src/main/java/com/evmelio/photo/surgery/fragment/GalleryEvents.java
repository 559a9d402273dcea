package com.evmelio.photo.surgery.fragment;

/**
 * Events sent to the gallery's host: the chosen path, loading state and storage permission
 * requests.
 */
public interface GalleryEvents {
    void onPathSelected(String path);

    void onLoadingChanged(boolean isLoading);

    void requestStoragePermissions(int flags);
}
