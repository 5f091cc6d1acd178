// Stand-in for the Amap map SDK (its jar needs Android native libraries): the map's control switches.
package com.amap.api.maps;

public final class UiSettings {
    /**
     * Ignored here, while Amap shows or hides the control.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
