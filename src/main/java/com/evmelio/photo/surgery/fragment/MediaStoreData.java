/*
 * Holds one media-store row in final public fields; the main constructor stores each value as
 * given and the copy constructor duplicates another row field by field.
 */
package com.evmelio.photo.surgery.fragment;

import android.net.Uri;

/**
 * One row of the device's media store: an image with the columns the gallery shows and sorts by.
 */
public class MediaStoreData {
    /**
     * Whether the row is a still image or a video.
     */
    public enum MediaType {
        IMAGE,
        VIDEO
    }

    public final long id;
    public final Uri uri;
    public final String bucketName;
    public final String mimeType;
    public final long dateTaken;
    public final long dateModified;
    public final int orientation;
    public final MediaType type;

    /**
     * No argument is checked, so a null uri or bucket name is stored as is.
     */
    public MediaStoreData(long id, Uri uri, String bucketName, String mimeType, long dateTaken,
                          long dateModified, int orientation, MediaType type) {
        this.id = id;
        this.uri = uri;
        this.bucketName = bucketName;
        this.mimeType = mimeType;
        this.dateTaken = dateTaken;
        this.dateModified = dateModified;
        this.orientation = orientation;
        this.type = type;
    }

    /**
     * The references are copied, so the Uri and strings are shared with other rather than
     * duplicated.
     */
    public MediaStoreData(MediaStoreData other) {
        this(other.id, other.uri, other.bucketName, other.mimeType, other.dateTaken,
                other.dateModified, other.orientation, other.type);
    }
}
