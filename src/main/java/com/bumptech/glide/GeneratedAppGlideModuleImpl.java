package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.evmelio.photo.surgery.ImageRequests;
import com.evmelio.photo.surgery.MemoryCacheModule;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide registration. Glide 4.2.0 loads this class by name when it starts (the job of
 * the class its annotation processor would write): it applies MemoryCacheModule and makes every
 * request manager an ImageRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MemoryCacheModule appGlideModule = new MemoryCacheModule();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                                        RequestManagerTreeNode treeNode) {
                return new ImageRequests(glide, lifecycle, treeNode);
            }
        };
    }
}
