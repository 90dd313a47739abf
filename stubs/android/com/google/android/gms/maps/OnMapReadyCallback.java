// Stand-in for play-services-maps (com.google.android.gms:play-services-maps): the served AAR draws
// through Google Play services, which this host (Robolectric) has not, so its map would never be ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap pMap);
}
