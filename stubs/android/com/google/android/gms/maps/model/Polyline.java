// Stand-in for the Google Maps Android SDK (play-services-maps): a line kept by the map and drawn
// as plain strokes.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> owner;
    private final View view;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(PolylineOptions options, Collection<Polyline> owner, View view) {
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        this.owner = owner;
        this.view = view;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}
