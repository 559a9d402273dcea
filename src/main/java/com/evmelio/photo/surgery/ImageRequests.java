/*
 * Narrows Glide's RequestManager so that each request builder it hands out is an
 * ImageRequestHolder, and so that the options it stores are always an ImageOptions. The as()
 * override is the one place holders are created. The other overrides only cast what RequestManager
 * returns.
 */
package com.evmelio.photo.surgery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * RequestManager whose builder methods all return ImageRequestHolder: each Glide method is
 * overridden once with that narrower return type.
 */
public final class ImageRequests extends RequestManager {

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Options that are not already an ImageOptions are applied onto a fresh ImageOptions. So
        // the superclass only ever receives that type.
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
    public <ResourceType> ImageRequestHolder<ResourceType> as(Class<ResourceType> resourceClass) {
        // The casts below hold because Glide's asBitmap, asGif, asDrawable, asFile, download and
        // downloadOnly all build their requests through as(), which here creates an
        // ImageRequestHolder.
        return new ImageRequestHolder<ResourceType>(glide, this, resourceClass);
    }

    @Override
    public ImageRequestHolder<Bitmap> asBitmap() {
        return (ImageRequestHolder<Bitmap>)super.asBitmap();
    }

    @Override
    public ImageRequestHolder<GifDrawable> asGif() {
        return (ImageRequestHolder<GifDrawable>) super.asGif();
    }

    @Override
    public ImageRequestHolder<Drawable> asDrawable() {
        return (ImageRequestHolder<Drawable>)super.asDrawable();
    }

    @Override
    public ImageRequestHolder<Drawable> load(Object model) {
        return ( ImageRequestHolder<Drawable>)super.load(model);
    }

    @Override
    public ImageRequestHolder<File> asFile() {
        return (ImageRequestHolder<File>)super.asFile();
    }

    @Override
    public ImageRequestHolder<File> download(Object model) {
        return (ImageRequestHolder<File>) super.download(model);
    }

    @Override
    public ImageRequestHolder<File> downloadOnly() {
        return (ImageRequestHolder<File>)super.downloadOnly();
    }

}
