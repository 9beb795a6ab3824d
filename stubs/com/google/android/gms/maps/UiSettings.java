package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's map controls (a renderer, not rebuilt here).
 */
public class UiSettings {

    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
