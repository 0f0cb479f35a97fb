// Stand-in of the Google Maps API for running here: keeps the map's state and renders nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera change: a new target (or none) and a new zoom, or a step added to the zoom. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float zoomBy;

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition camera) {
        return CameraPosition.fromLatLngZoom(target == null ? camera.target : target,
                Float.isNaN(zoom) ? camera.zoom + zoomBy : zoom);
    }
}
