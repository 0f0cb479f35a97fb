package fr.talrira.ui.widgets;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.Locations;
import fr.talrira.core.Selection;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;

/**
 * A map that fills its screen, with the fullscreen and layers buttons, and the controls and cards
 * that a route's map uses. The int given is the view's id, under which the camera is saved and
 * restored. Unless displaySelections() says otherwise, it draws the tracks of the user's selected
 * route section, or else of the selected route (Selection).
 */
public abstract class FullMapView<T> extends MapViewV2<T> {
    public FullMapView(Context context, int id) {
        super(context, id, R.layout.map_full);
        if (!displaySelections())
            return;
        final Route.Section section = Selection.MANAGER.getRouteSection();
        final Route.Detailed route = Selection.MANAGER.getRoute();
        final Route.Track[] tracks = section != null ? section.getTracks() : route != null ? route.getTracks() : new Route.Track[0];
        final float width = getResources().getDimension(R.dimen.route_line_width);
        for (Route.Track track : tracks) {
            final PolylineOptions line = new PolylineOptions().color(track.getColor()).width(width);
            for (Locations.Coordinates coordinates : track.getCoordinates())
                line.add(new LatLng(coordinates.latitude, coordinates.longitude));
            addShape(line, true);
        }
    }

    /** False for a map that shows a route of its own. */
    protected boolean displaySelections() {
        return true;
    }
}
