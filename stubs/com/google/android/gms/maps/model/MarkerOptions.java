package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's marker settings (a renderer, not rebuilt here).
 */
public class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
