// Stand-in for play-services-maps (com.google.android.gms:play-services-maps), which is not served.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap pMap);
}
