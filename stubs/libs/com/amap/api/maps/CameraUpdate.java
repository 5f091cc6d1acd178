// Stand-in for the Amap map SDK (its jar needs Android native libraries): a change of centre or of zoom.
package com.amap.api.maps;

/**
 * Empty here, unlike Amap's CameraUpdate, which holds the camera change.
 */
public final class CameraUpdate {
}
