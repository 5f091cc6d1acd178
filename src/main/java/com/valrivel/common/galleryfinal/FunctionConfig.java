package com.valrivel.common.galleryfinal;

/**
 * What a pick may do: how many photos at most, and whether edit and crop are offered.
 */
public class FunctionConfig {
    private final int mutiSelectMaxSize;
    private final boolean enableEdit;
    private final boolean enableCrop;

    private FunctionConfig(Builder builder) {
        this.mutiSelectMaxSize = builder.mutiSelectMaxSize;
        this.enableEdit = builder.enableEdit;
        this.enableCrop = builder.enableCrop;
    }

    public int getMaxSize() {
        return mutiSelectMaxSize;
    }

    public boolean isEditEnabled() {
        return enableEdit;
    }

    public boolean isCropEnabled() {
        return enableCrop;
    }

    public static class Builder {
        private int mutiSelectMaxSize = 1;
        private boolean enableEdit;
        private boolean enableCrop;

        public Builder setMutiSelectMaxSize(int maxSize) {
            this.mutiSelectMaxSize = maxSize;
            return this;
        }

        public Builder setEnableEdit(boolean enable) {
            this.enableEdit = enable;
            return this;
        }

        public Builder setEnableCrop(boolean enable) {
            this.enableCrop = enable;
            return this;
        }

        public FunctionConfig build() {
            return new FunctionConfig(this);
        }
    }
}
