package com.evmelio.photo.surgery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * RequestManager whose builder methods all return ImageRequestHolder; each overridden Glide method
 * forwards to a typed variant, so both entry points yield the same builder type.
 */
public final class ImageRequests extends RequestManager {

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Stored options are always ImageOptions: any other RequestOptions is applied onto a fresh
        // ImageOptions before reaching the superclass.
        if (options instanceof ImageOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new ImageOptions().apply(options));
        }
    }

    public ImageRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode) {
        super(glide, lifecycle, treeNode);
    }

    @Override
    public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return typedRequest(resourceClass);
    }

    /**
     * Each call creates a new holder bound to this manager and the shared Glide instance.
     */
    public <ResourceType> ImageRequestHolder<ResourceType> typedRequest(Class<ResourceType> resourceClass) {
        return new ImageRequestHolder<ResourceType>(glide, this, resourceClass);
    }

    @Override
    public RequestBuilder<Bitmap> asBitmap() {
        return asBitmapRequest();
    }


    public ImageRequestHolder<Bitmap> asBitmapRequest() {
        // These casts rely on the superclass building its builders through as(), which this class
        // overrides to return ImageRequestHolder.
        return (ImageRequestHolder<Bitmap>)super.asBitmap();
    }

    @Override
    public RequestBuilder<GifDrawable> asGif() {
        return asGifRequest();
    }

    @Override
    public RequestBuilder<Drawable> asDrawable() {
        return asDrawableRequest();
    }

    public ImageRequestHolder<GifDrawable> asGifRequest() {
        return (ImageRequestHolder<GifDrawable>) super.asGif();
    }

    @Override
    public RequestBuilder<Drawable> load(Object model) {
        return loadDrawable(model);
    }

    public ImageRequestHolder<Drawable> asDrawableRequest() {
        return (ImageRequestHolder<Drawable>)super.asDrawable();
    }

    @Override
    public RequestBuilder<File> m() {
        return asFile();
    }

    @Override
    public RequestBuilder<File> download(Object model) {
        return loadFile(model);
    }

    public ImageRequestHolder<Drawable> loadDrawable(Object model) {
        return ( ImageRequestHolder<Drawable>)super.load(model);
    }

    @Override
    public RequestBuilder<File> n() {
        return downloadOnly();
    }

    public ImageRequestHolder<File> asFile() {
        return (ImageRequestHolder<File>)super.m();
    }

    public ImageRequestHolder<File> loadFile(Object model) {
        return (ImageRequestHolder<File>) super.download(model);
    }

    public ImageRequestHolder<File> downloadOnly() {
        return (ImageRequestHolder<File>)super.n();
    }

}
