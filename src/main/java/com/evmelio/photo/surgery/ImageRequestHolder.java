package com.evmelio.photo.surgery;

import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request builder, made by ImageRequests: Glide's RequestBuilder whose chained calls keep
 * this type, plus the option calls the gallery chains on a request.
 */
public class ImageRequestHolder<T> extends RequestBuilder<T> {
    ImageRequestHolder(Glide glide, RequestManager requestManager, Class<T> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    @Override
    public ImageRequestHolder<T> apply(RequestOptions options) {
        return (ImageRequestHolder<T>) super.apply(options);
    }

    @Override
    public ImageRequestHolder<T> load(Uri uri) {
        return (ImageRequestHolder<T>) super.load(uri);
    }

    @Override
    public ImageRequestHolder<T> clone() {
        return (ImageRequestHolder<T>) super.clone();
    }

    /** Keys the cached result, so a changed file is loaded again. */
    public ImageRequestHolder<T> signature(Key key) {
        requestOptions = getMutableOptions().signature(key);
        return this;
    }

    public ImageRequestHolder<T> fitCenter() {
        requestOptions = getMutableOptions().fitCenter();
        return this;
    }
}
