// Stand-in for play-services-maps (com.google.android.gms:play-services-maps), which is not served.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int pResourceId) {
        return new BitmapDescriptor(pResourceId);
    }
}
