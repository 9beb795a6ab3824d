package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' fused location (a device, not rebuilt here): how often and
 * after how much movement fixes are wanted. The GPS provider behind the stand-in passes fixes on
 * as they come, so only the fastest interval and the smallest displacement limit them; the
 * wanted interval and the priority change nothing.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long fastestInterval;
    float smallestDisplacement;

    public void setInterval(long millis) {
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }

    public void setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
    }

    public void setPriority(int priority) {
    }
}
