/*
 * Shows one point of interest of a route as a dialog fragment. saveToBundle stores the whole route
 * as a bundle, with the point's id and the autoplay flag. onCreateView rebuilds the route, looks
 * for the point by id in every track, and inflates one row per item of that point. A listener
 * given through setOnDismissListener is told after the fragment's own dismissal. Audio goes
 * through one shared player instance.
 */
package fr.talrira.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;

/**
 * The dialog of a route's point of interest: its name, then its items by their kind. A message
 * shows its text, an audio item plays and stops from its button (at once when PLAY_AUDIO is set),
 * a sheet opens its own screen; the other kinds show their name.
 */
public class PointOfInterestFragment extends DialogFragment {
    /**
     * Held only on this instance and not saved in the arguments, so a recreated fragment starts
     * with none and the caller must set it again.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    public static void saveToBundle(Bundle bundle, Route.Detailed route, String poiId, boolean playAudio) {
        bundle.putBundle("ROUTE", route.toBundle());
        bundle.putString("POI", poiId);
        bundle.putBoolean("PLAY_AUDIO", playAudio);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismissal runs first, then the caller's listener when one is set.
        super.onDismiss(dialog);
        if (mOnDismissListener != null)
            mOnDismissListener.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // The route is rebuilt from its bundle each time the view is created, so the point is
        // found again after a recreation.
        final Route.Detailed route = (Route.Detailed) Bundleable.Extractor.fromBundle(arguments.getBundle("ROUTE"));
        final View view = inflater.inflate(R.layout.point_of_interest, container, false);
        final ViewGroup items = (ViewGroup) view.findViewById(R.id.poi_items);
        // Every track is searched: when no point matches, the name stays as the layout had it and
        // no rows are added, and a point id found on several tracks adds its items once per match.
        for (Route.Track track : route.getTracks())
            for (Route.PointOfInterest poi : track.getPointsOfInterest())
                if (poi.getId().equals(arguments.getString("POI"))) {
                    ((TextView) view.findViewById(R.id.poi_name)).setText(poi.getName());
                    for (Item item : poi.getItems())
                        items.addView(createItemView(inflater, items, item, route,
                                arguments.getBoolean("PLAY_AUDIO") && savedInstanceState == null));
                }
        return view;
    }

    private View createItemView(LayoutInflater inflater, ViewGroup parent, final Item item, final Route.Detailed route,
                                boolean playAudio) {
        final View view = inflater.inflate(R.layout.point_of_interest_item, parent, false);
        ((TextView) view.findViewById(R.id.poi_item_name)).setText(item.getName());
        final TextView text = (TextView) view.findViewById(R.id.poi_item_text);
        final TextView action = (TextView) view.findViewById(R.id.poi_item_action);
        // Only messages, audio and sheets get more than their name; the action view is shown just
        // for audio and sheets.
        if (item instanceof Message) {
            text.setText(((Message) item).getText());
            text.setVisibility(View.VISIBLE);
        } else if (item instanceof Audio) {
            action.setText(R.string.listen);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap stops what plays, or else starts this item.
                    if (!fr.talrira.ui.io.Audio.INSTANCE.stopPlaying())
                        fr.talrira.ui.io.Audio.INSTANCE.startPlaying(((Audio) item).getUrl());
                }
            });
            // Playback starts while the row is being built, before the dialog is on screen.
            if (playAudio)
                fr.talrira.ui.io.Audio.INSTANCE.startPlaying(((Audio) item).getUrl());
        } else if (item instanceof Sheet) {
            action.setText(R.string.more_info);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog goes first, then the sheet opens through the same Events.DATA
                    // path as a listing row, which MainActivity handles by putting it on the back
                    // stack.
                    dismiss();
                    Events.DATA.post(new Item.OverviewEvent(item, route));
                }
            });
        }
        return view;
    }
}
