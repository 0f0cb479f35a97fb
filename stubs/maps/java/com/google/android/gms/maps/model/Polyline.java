// Stand-in of the Google Maps API for running here: keeps the map's state and renders nothing.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {
    private final Collection<Object> shapes;
    private final PolylineOptions options;

    /** Drawn on a map that keeps its shapes in the given collection. */
    public Polyline(Collection<Object> shapes, PolylineOptions options) {
        this.shapes = shapes;
        this.options = options;
    }

    public void remove() {
        shapes.remove(this);
    }
}
