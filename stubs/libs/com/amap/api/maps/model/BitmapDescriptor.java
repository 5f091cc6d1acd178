// Stand-in for the Amap map SDK (its jar needs Android native libraries): an icon given by a drawable resource.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    /**
     * Keeps only the resource id, while Amap's descriptor holds the decoded bitmap.
     */
    private final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
