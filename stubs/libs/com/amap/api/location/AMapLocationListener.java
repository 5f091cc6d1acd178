// Stand-in for the Amap location SDK (its jar needs Android native libraries): receives the client's fixes.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
