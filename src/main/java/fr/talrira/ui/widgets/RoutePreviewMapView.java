package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.types.Route;
import fr.talrira.ui.R;

/**
 * A map alone, placed in layouts, whose items are a route's points of interest: the route screen's
 * preview.
 */
public class RoutePreviewMapView extends MapViewV2<Route.PointOfInterest> {
    public RoutePreviewMapView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.map_preview);
    }

    @Override
    protected String getMarkerKey(Route.PointOfInterest item) {
        return "poi/" + item.getId();
    }
}
