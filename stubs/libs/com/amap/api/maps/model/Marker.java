// Stand-in for the Amap map SDK (its jar needs Android native libraries): a marker shown by the plain MapView.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
    private final AMap map;
    private boolean infoWindowShown;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
    }

    /**
     * The title is dropped here, while Amap's marker keeps it for its info window.
     */
    public void setTitle(String title) {
    }

    public void showInfoWindow() {
        infoWindowShown = map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        hideInfoWindow();
        map.removeMarker(this);
    }
}
