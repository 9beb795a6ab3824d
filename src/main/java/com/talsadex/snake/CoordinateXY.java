/*
 * Projects a latitude/longitude point onto a flat x/y plane measured in kilometres using the
 * earth's radius, and the setters let callers overwrite either coordinate afterwards.
 */
package com.talsadex.snake;

import com.google.android.gms.maps.model.LatLng;

public class CoordinateXY {

    private static final double R = 6371; // earth's radius
    private double y;
    private double x;

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public CoordinateXY(LatLng l) {
        // LatLng holds degrees, the trigonometric functions expect radians
        double latitude = Math.toRadians(l.latitude);
        double longitude = Math.toRadians(l.longitude);
        y= R*Math.sin(latitude);
        // For example, latitude 0 and longitude 90 give x = 6371 and y = 0.
        x = R*Math.cos(latitude)*Math.sin(longitude);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
