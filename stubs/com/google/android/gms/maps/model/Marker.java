package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK's marker (a renderer, not rebuilt here): it keeps its
 * position, image and rotation, and remove() takes it off the map's list.
 */
public class Marker {

    private final List<Marker> shownOn;
    private final BitmapDescriptor icon;
    private LatLng position;
    private float rotation;

    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.shownOn = shownOn;
        this.icon = options.icon;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
