package fr.talrira.ui.widgets;

import android.content.Context;

import fr.talrira.ui.R;

/**
 * A map that fills its screen, with the fullscreen and layers buttons. The int given is the view's
 * id, under which the camera is saved and restored.
 */
public abstract class FullMapView<T> extends MapViewV2<T> {
    public FullMapView(Context context, int id) {
        super(context, id, R.layout.map_full);
    }
}
