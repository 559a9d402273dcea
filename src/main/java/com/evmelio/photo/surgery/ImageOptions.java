package com.evmelio.photo.surgery;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options: the default options ImageRequests keeps are always of this type.
 */
public final class ImageOptions extends RequestOptions {
    @Override
    public ImageOptions apply(RequestOptions other) {
        return (ImageOptions) super.apply(other);
    }
}
