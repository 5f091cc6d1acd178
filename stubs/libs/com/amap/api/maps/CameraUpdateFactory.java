// Stand-in for the Amap map SDK (its jar needs Android native libraries): camera changes the code makes.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
    /**
     * The zoom is ignored here, while Amap's update carries it.
     */
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate();
    }

    public static CameraUpdate changeLatLng(LatLng latLng) {
        return new CameraUpdate();
    }
}
