// Stand-in for play-services-maps (com.google.android.gms:play-services-maps): the served AAR draws
// through Google Play services, which this host (Robolectric) has not, so its map would never be ready.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng pTarget, float pZoom) {
        return new CameraUpdate(pTarget, pZoom);
    }

    /** Centres the bounds; the zoom is the widest level at which the whole span fits (360 degrees at level 0). */
    public static CameraUpdate newLatLngBounds(LatLngBounds pBounds, int pPadding) {
        double span = Math.max(pBounds.northeast.latitude - pBounds.southwest.latitude,
                pBounds.northeast.longitude - pBounds.southwest.longitude);
        float zoom = span <= 0 ? 21f : (float) Math.max(0, Math.min(21, Math.floor(Math.log(360.0 / span) / Math.log(2))));
        return new CameraUpdate(pBounds.getCenter(), zoom);
    }
}
