package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's marker image (a renderer, not rebuilt here): the drawable
 * resource it comes from.
 */
public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
