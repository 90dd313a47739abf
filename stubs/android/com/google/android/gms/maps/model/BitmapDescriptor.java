// Stand-in for play-services-maps (com.google.android.gms:play-services-maps): the served AAR draws
// through Google Play services, which this host (Robolectric) has not, so its map would never be ready.
package com.google.android.gms.maps.model;

/** A marker image, named by its drawable resource. */
public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int pResourceId) {
        this.mResourceId = pResourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
