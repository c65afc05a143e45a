// Stand-in for the Google Maps Android SDK (play-services-maps): a marker kept by the map and
// drawn as a plain dot.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Collection;

public final class Marker {
    private static int count;

    private final String id = "m" + count++;
    private final Collection<Marker> owner;
    private final View view;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private float rotation;

    public Marker(MarkerOptions options, Collection<Marker> owner, View view) {
        position = options.position;
        title = options.title;
        icon = options.icon;
        this.owner = owner;
        this.view = view;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setFlat(boolean flat) {
    }

    public void setAnchor(float u, float v) {
    }

    public void showInfoWindow() {
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}
