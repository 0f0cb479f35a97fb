// Stand-in of the Google Maps API for running here: keeps the map's state and renders nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
