// Stand-in for play-services-maps (com.google.android.gms:play-services-maps): the served AAR draws
// through Google Play services, which this host (Robolectric) has not, so its map would never be ready.
package com.google.android.gms.maps.model;

/** A point in degrees. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double pLatitude, double pLongitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, pLatitude));
        this.longitude = pLongitude;
    }

    @Override
    public boolean equals(Object pOther) {
        if (!(pOther instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) pOther;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
