package fr.talrira.ui.views;

import java.util.Map;

import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.ui.widgets.MapViewV2;

/** A listing of items. */
public class ListingView {
    /** The listing's map: each entry is an item's full id and its coordinates. */
    public interface MapAdapter extends MapViewV2.MapAdapter<Map.Entry<String, Locations.Coordinates>> {
        Item.Overview getItemOverview(Map.Entry<String, Locations.Coordinates> entry);
    }
}
