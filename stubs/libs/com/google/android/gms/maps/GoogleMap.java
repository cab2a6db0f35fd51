// Stand-in for Google Maps (com.google.android.gms.maps, not served; needs Google Play services;
// a renderer): draws nothing, but keeps the camera target, the markers and the polylines it is
// given, so that they can be read back (getCameraTarget, getMarkers, getPolylines).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private LatLng mCameraTarget = new LatLng(0, 0);
    private boolean mMyLocationEnabled;

    GoogleMap() {
    }

    public void animateCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public List<PolylineOptions> getPolylines() {
        return mPolylines;
    }
}
