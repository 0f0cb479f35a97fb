// Stand-in of the Google Maps API for running here: keeps the map's state and renders nothing.
package com.google.android.gms.maps;

import android.location.Location;

/** Gives the map the user's location while its my-location layer is on. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
