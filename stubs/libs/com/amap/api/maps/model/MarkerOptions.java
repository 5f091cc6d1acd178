// Stand-in for the Amap map SDK (its jar needs Android native libraries): the icon of a marker to add.
package com.amap.api.maps.model;

public final class MarkerOptions {
    private BitmapDescriptor icon;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
