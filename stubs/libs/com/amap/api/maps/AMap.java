// Stand-in for the Amap map SDK (its jar needs Android native libraries): draws no map and ignores the camera;
// shows markers (described by their position, "lat,lon" to six places), info windows and the own-position dot as
// plain views inside the MapView, and runs the own-position source.
package com.amap.api.maps;

import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final Map<Marker, View> markerViews = new IdentityHashMap<Marker, View>();
    private final Map<Marker, View> infoWindows = new IdentityHashMap<Marker, View>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLoadedListener mapLoadedListener;
    private OnMarkerClickListener markerClickListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;
    private ImageView myLocation;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    /**
     * Unlike the SDK, which draws markers on the map, this stub makes each marker a plain
     * ImageView centred in the MapView, so all markers sit on one spot whatever their position.
     */
    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(this, options);
        markers.add(marker);
        ImageView icon = new ImageView(view.getContext());
        if (options.getIcon() != null) {
            icon.setImageResource(options.getIcon().getResId());
        }
        if (options.getPosition() != null) {
            icon.setContentDescription(describe(options.getPosition().latitude, options.getPosition().longitude));
        }
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
            }
        });
        markerViews.put(marker, icon);
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return marker;
    }

    public void clear() {
        for (Marker marker : new ArrayList<Marker>(markers)) {
            marker.remove();
        }
    }

    public boolean showInfoWindow(final Marker marker) {
        // Only this marker's earlier window is removed, so several markers can hold windows at
        // once, where the SDK shows one. With no adapter nothing shows, unlike the SDK's default
        // window with title and snippet.
        hideInfoWindow(marker);
        if (infoWindowAdapter == null) {
            return false;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            // getInfoContents is shown bare, without the frame the SDK draws around it.
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            return false;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindows.put(marker, window);
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        return true;
    }

    public void hideInfoWindow(Marker marker) {
        View window = infoWindows.remove(marker);
        if (window != null) {
            view.removeView(window);
        }
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        View icon = markerViews.remove(marker);
        if (icon != null) {
            view.removeView(icon);
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            activateSource();
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            activateSource();
        } else {
            locationSource.deactivate();
            if (myLocation != null) {
                view.removeView(myLocation);
                myLocation = null;
            }
        }
    }

    private void activateSource() {
        locationSource.activate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (myLocation == null) {
                    myLocation = new ImageView(view.getContext());
                    myLocation.setClickable(true);
                    if (myLocationStyle != null && myLocationStyle.getIcon() != null) {
                        myLocation.setImageResource(myLocationStyle.getIcon().getResId());
                    }
                    view.addView(myLocation, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                myLocation.setContentDescription(describe(location.getLatitude(), location.getLongitude()));
            }
        });
    }

    private static String describe(double lat, double lon) {
        return String.format(Locale.ROOT, "%.6f,%.6f", lat, lon);
    }

    void loaded() {
        if (mapLoadedListener != null) {
            mapLoadedListener.onMapLoaded();
        }
    }

    void destroy() {
        // Only the location source is deactivated; markers and their views stay in place.
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        myLocationEnabled = false;
    }
}
