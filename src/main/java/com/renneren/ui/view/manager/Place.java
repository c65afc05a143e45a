package com.renneren.ui.view.manager;

import com.google.android.gms.maps.model.LatLng;

/**
 * A suggested or favourite place. The location is kept as plain latitude and longitude so that
 * JSONSerializer can restore it; 0,0 stands for no location.
 */
public class Place {

    private String placeId;
    private String address;
    private String name;
    private double latitude;
    private double longitude;

    public Place() {
    }

    public Place(String placeId, String address, String name, LatLng location) {
        this.placeId = placeId;
        this.address = address;
        this.name = name;
        setLocation(location);
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public LatLng getLocation() {
        return latitude == 0 && longitude == 0 ? null : new LatLng(latitude, longitude);
    }

    public void setLocation(LatLng location) {
        latitude = location != null ? location.latitude : 0;
        longitude = location != null ? location.longitude : 0;
    }
}
