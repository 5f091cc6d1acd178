/*
 * Serializable holder for the file path of one picked or captured photo, as GalleryFinal returns
 * it.
 */
package com.valrivel.common.galleryfinal.model;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
    private String photoPath;

    public PhotoInfo(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }
}
