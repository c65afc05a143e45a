// Stand-in for the Google Maps Android SDK (play-services-maps): answer of MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
