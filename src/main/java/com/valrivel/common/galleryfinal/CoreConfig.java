package com.valrivel.common.galleryfinal;

import android.content.Context;
import android.widget.AbsListView;

import com.valrivel.common.galleryfinal.loader.GlideImageLoader;

/**
 * The screen a pick starts from (an Activity) and the pick's defaults.
 */
public class CoreConfig {
    private final Context context;
    private final GlideImageLoader imageLoader;
    private final FunctionConfig functionConfig;
    private final AbsListView.OnScrollListener pauseOnScrollListener;

    private CoreConfig(Builder builder) {
        this.context = builder.context;
        this.imageLoader = builder.imageLoader;
        this.functionConfig = builder.functionConfig;
        this.pauseOnScrollListener = builder.pauseOnScrollListener;
    }

    public Context getContext() {
        return context;
    }

    public FunctionConfig getFunctionConfig() {
        return functionConfig;
    }

    public static class Builder {
        private final Context context;
        private final GlideImageLoader imageLoader;
        private FunctionConfig functionConfig;
        private AbsListView.OnScrollListener pauseOnScrollListener;

        /**
         * themeConfig: null for the default theme.
         */
        public Builder(Context context, GlideImageLoader imageLoader, Object themeConfig) {
            this.context = context;
            this.imageLoader = imageLoader;
        }

        public Builder setFunctionConfig(FunctionConfig functionConfig) {
            this.functionConfig = functionConfig;
            return this;
        }

        public Builder setPauseOnScrollListener(AbsListView.OnScrollListener listener) {
            this.pauseOnScrollListener = listener;
            return this;
        }

        public CoreConfig build() {
            return new CoreConfig(this);
        }
    }
}
