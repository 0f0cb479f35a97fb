package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.Locations;
import fr.talrira.core.Selection;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;

/**
 * A map that fills its screen, with the fullscreen and layers buttons, and the controls and cards
 * that a route's map uses (hidden until a screen handles them). The int given is the view's id, under which the camera is saved and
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

    /** The follow-me and directions buttons show only on a screen that handles them. */
    @Override
    protected void onAttached() {
        super.onAttached();
        for (int id : new int[]{R.id.map_center, R.id.map_load_more}) {
            final View control = findViewById(id);
            control.setVisibility(control.hasOnClickListeners() ? VISIBLE : GONE);
        }
    }

    /**
     * A map whose fragment went to its activity's fragments (the route's map, in a dialog) takes it
     * away when it leaves the screen, so that the next such map can have its own under the same id.
     */
    @Override
    protected void onDetached() {
        super.onDetached();
        Context context = getContext();
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        if (!(context instanceof FragmentActivity))
            return;
        final FragmentManager fragments = ((FragmentActivity) context).getSupportFragmentManager();
        final Fragment map = fragments.findFragmentById(R.id.map_fragment);
        if (map != null && map.getView() != null && map.getView().getParent() == getChildAt(0))
            fragments.beginTransaction().remove(map).commitAllowingStateLoss();
    }

    /** False for a map that shows a route of its own. */
    protected boolean displaySelections() {
        return true;
    }
}
