/*
 * Carries the most photos a gallery pick may return; the edit and crop setters change nothing.
 */
package com.valrivel.common.galleryfinal;

/**
 * How many photos a pick may return. Edit and crop are not offered by the system's picker.
 */
public class FunctionConfig {
    private final int mutiSelectMaxSize;

    private FunctionConfig(Builder builder) {
        this.mutiSelectMaxSize = builder.mutiSelectMaxSize;
    }

    public int getMaxSize() {
        return mutiSelectMaxSize;
    }

    public static class Builder {
        /**
         * Defaults to 1; GalleryFinal raises 0 or negative values to 1 and asks for multi-select
         * only when this is above 1.
         */
        private int mutiSelectMaxSize = 1;

        public Builder setMutiSelectMaxSize(int maxSize) {
            this.mutiSelectMaxSize = maxSize;
            return this;
        }

        public Builder setEnableEdit(boolean enable) {
            return this;
        }

        public Builder setEnableCrop(boolean enable) {
            return this;
        }

        public FunctionConfig build() {
            return new FunctionConfig(this);
        }
    }
}
