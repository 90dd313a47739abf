// Stand-in for play-services-maps (com.google.android.gms:play-services-maps): the served AAR draws
// through Google Play services, which this host (Robolectric) has not, so its map would never be ready.
// A platform fragment showing an empty frame; getMapAsync hands over one GoogleMap that keeps its markers.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return new FrameLayout(pInflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback pCallback) {
        new Handler(Looper.getMainLooper()).post(() -> pCallback.onMapReady(mMap));
    }
}
