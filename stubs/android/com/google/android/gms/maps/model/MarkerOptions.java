// Stand-in for play-services-maps (com.google.android.gms:play-services-maps): the served AAR draws
// through Google Play services, which this host (Robolectric) has not, so its map would never be ready.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng pPosition) {
        this.mPosition = pPosition;
        return this;
    }

    public MarkerOptions title(String pTitle) {
        this.mTitle = pTitle;
        return this;
    }

    public MarkerOptions snippet(String pSnippet) {
        this.mSnippet = pSnippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor pIcon) {
        this.mIcon = pIcon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
