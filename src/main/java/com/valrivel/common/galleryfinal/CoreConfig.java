/*
 * Keeps only the Context a photo pick starts from; the builder takes an image loader, theme,
 * function config and scroll listener but stores none of them. GalleryFinal.init keeps the built
 * config, and picking works only when this context is an Activity.
 */
package com.valrivel.common.galleryfinal;

import android.content.Context;

import com.valrivel.common.galleryfinal.listener.GlidePauseOnScrollListener;
import com.valrivel.common.galleryfinal.loader.GlideImageLoader;

/**
 * The screen a pick starts from (an Activity). The pick runs in the system's apps, so the loader,
 * the scroll listener and the default function config have nothing to act on.
 */
public class CoreConfig {
    private final Context context;

    private CoreConfig(Builder builder) {
        this.context = builder.context;
    }

    public Context getContext() {
        return context;
    }

    public static class Builder {
        private final Context context;

        /**
         * themeConfig: null for the default theme.
         */
        public Builder(Context context, GlideImageLoader imageLoader, Object themeConfig) {
            this.context = context;
        }

        /**
         * Returns the builder unchanged; the pick limit has to be passed to each open call
         * instead.
         */
        public Builder setFunctionConfig(FunctionConfig functionConfig) {
            return this;
        }

        public Builder setPauseOnScrollListener(GlidePauseOnScrollListener listener) {
            return this;
        }

        public CoreConfig build() {
            return new CoreConfig(this);
        }
    }
}
