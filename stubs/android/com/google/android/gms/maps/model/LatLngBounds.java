// Stand-in for play-services-maps (com.google.android.gms:play-services-maps): the served AAR draws
// through Google Play services, which this host (Robolectric) has not, so its map would never be ready.
package com.google.android.gms.maps.model;

/** The rectangle that holds the points given to its builder. */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng pSouthwest, LatLng pNortheast) {
        this.southwest = pSouthwest;
        this.northeast = pNortheast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private double mSouth = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.POSITIVE_INFINITY;
        private double mEast = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng pPoint) {
            mSouth = Math.min(mSouth, pPoint.latitude);
            mNorth = Math.max(mNorth, pPoint.latitude);
            mWest = Math.min(mWest, pPoint.longitude);
            mEast = Math.max(mEast, pPoint.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (mSouth > mNorth) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
