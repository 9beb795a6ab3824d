package com.google.android.gms.location;

import android.app.Activity;

/**
 * Stand-in for Google Play services' fused location (a device, not rebuilt here).
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
