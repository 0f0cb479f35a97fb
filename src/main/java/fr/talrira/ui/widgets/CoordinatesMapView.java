package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.Locations;
import fr.talrira.ui.R;

/**
 * A map alone, placed in layouts, whose items are coordinates: the sheet's mini map.
 */
public class CoordinatesMapView extends MapViewV2<Locations.Coordinates> {
    public CoordinatesMapView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.map_preview);
    }

    @Override
    protected String getMarkerKey(Locations.Coordinates item) {
        return item.latitude + "," + item.longitude;
    }
}
