// Stand-in for the Amap map SDK (its jar needs Android native libraries): icons from drawable resources only.
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
