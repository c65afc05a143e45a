// Stand-in for the Google Maps Android SDK (play-services-maps): the map's controls, kept as flags.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean myLocationButtonEnabled, compassEnabled = true, rotateGesturesEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
