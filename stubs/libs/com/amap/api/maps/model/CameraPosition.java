// Stand-in for the Amap map SDK (its jar needs Android native libraries): where the map is centred, and its zoom.
package com.amap.api.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
