// Stand-in for the Google Maps Android SDK (play-services-maps): screen <-> world conversion in
// Web Mercator, worked out from the camera target and zoom, the map view's size and its padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize, targetX, targetY, centreX, centreY;
    private final int width, height;

    Projection(CameraPosition camera, float density, int width, int height, int[] padding) {
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        targetX = x(camera.target.longitude) * worldSize;
        targetY = y(camera.target.latitude) * worldSize;
        centreX = (padding[0] + width - padding[2]) / 2.0;
        centreY = (padding[1] + height - padding[3]) / 2.0;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * worldSize - targetX + centreX),
                (int) Math.round(y(location.latitude) * worldSize - targetY + centreY));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((point.x - centreX + targetX) / worldSize, (point.y - centreY + targetY) / worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }

    /** Mercator x of a longitude, 0..1 across the world. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double longitude = (x - Math.floor(x)) * 360 - 180;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), longitude);
    }
}
