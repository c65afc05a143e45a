// Stand-in for the Google Maps Android SDK (play-services-maps): a camera move, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this move; bounds are fitted into width x height (the map's own size when negative). */
    CameraPosition apply(GoogleMap map) {
        if (position != null) return position;
        int w = width, h = height;
        if (w < 0) {
            w = map.innerWidth();
            h = map.innerHeight();
            if (w <= 0 || h <= 0) throw new IllegalStateException("the map has no size yet");
        }
        double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
        if (east < west) east += 1;
        double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
        double tile = 256 * map.density();
        double scale = Math.min((w - 2 * padding) / ((east - west) * tile), (h - 2 * padding) / ((south - north) * tile));
        // Padding that leaves no room gives a non-positive scale, which falls back to zoom 2 here,
        // whereas the Maps SDK throws IllegalStateException when the view is too small after
        // padding.
        double zoom = scale > 0 ? Math.log(scale) / Math.log(2) : 2;
        return new CameraPosition.Builder()
                .target(Projection.latLng((west + east) / 2, (north + south) / 2))
                .zoom((float) Math.max(2, Math.min(21, zoom)))
                .build();
    }
}
