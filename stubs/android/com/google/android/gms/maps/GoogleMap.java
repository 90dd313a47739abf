// Stand-in for play-services-maps (com.google.android.gms:play-services-maps): the served AAR draws
// through Google Play services, which this host (Robolectric) has not, so its map would never be ready.
// A map without tiles: it keeps its type, camera and the markers added, so the app's code runs.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private CameraUpdate mCamera;

    GoogleMap() {
    }

    public void setMapType(int pType) {
        this.mMapType = pType;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMyLocationEnabled(boolean pEnabled) {
        this.mMyLocationEnabled = pEnabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** There are no tiles to load: the callback runs on the next turn of the main loop. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback pCallback) {
        if (pCallback != null) {
            new Handler(Looper.getMainLooper()).post(pCallback::onMapLoaded);
        }
    }

    public void moveCamera(CameraUpdate pUpdate) {
        this.mCamera = pUpdate;
    }

    public CameraUpdate getCamera() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions pOptions) {
        Marker marker = new Marker(pOptions);
        mMarkers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public void clear() {
        mMarkers.clear();
    }
}
