// Stand-in of the Google Maps API for running here: keeps the map's state and renders nothing.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
