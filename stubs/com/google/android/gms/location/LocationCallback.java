package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' fused location (a device, not rebuilt here): receives the
 * fixes asked for with FusedLocationProviderClient.requestLocationUpdates.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
