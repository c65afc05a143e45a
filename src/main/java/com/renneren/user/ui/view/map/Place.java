/*
 * A plain holder of a site's address, name and Coordinate, with a no-argument constructor and a
 * setter for each field.
 */
package com.renneren.user.ui.view.map;

import com.renneren.location.Coordinate;

/**
 * A recent or favourite site. Its Coordinate holds plain latitude and longitude, so
 * JSONSerializer can restore it.
 */
public class Place {

    private String address;
    private String name;
    private Coordinate location;

    public Place() {
    }

    /**
     * Unlike the other Place class, no 0,0 rule applies here. The location is kept exactly as
     * passed, null included, and getLocation returns that same reference.
     */
    public Place(String address, String name, Coordinate location) {
        this.address = address;
        this.name = name;
        this.location = location;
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

    public void setName(String name) {
        this.name = name;
    }

    public Coordinate getLocation() {
        return location;
    }

    public void setLocation(Coordinate location) {
        this.location = location;
    }
}
