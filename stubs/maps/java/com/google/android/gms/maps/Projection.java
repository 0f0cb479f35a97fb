// Stand-in of the Google Maps API for running here: keeps the map's state and renders nothing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator between LatLng and the map view's pixels, for the camera and view size at the time
 * it was taken: the world is 256 px wide at zoom 0 and doubles at each zoom, with the camera's
 * target at the view's center.
 */
public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        worldSize = 256 * Math.pow(2, camera.zoom);
        centerX = x(camera.target);
        centerY = y(camera.target);
        this.width = width;
        this.height = height;
    }

    private double x(LatLng point) {
        return (point.longitude + 180) / 360 * worldSize;
    }

    private double y(LatLng point) {
        // Kept off the poles, which Mercator puts at infinity.
        double sin = Math.max(-.9999, Math.min(.9999, Math.sin(Math.toRadians(point.latitude))));
        return (.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location) - centerX + width / 2.0),
                (int) Math.round(y(location) - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - width / 2.0 + centerX;
        double y = point.y - height / 2.0 + centerY;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)))),
                x / worldSize * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
