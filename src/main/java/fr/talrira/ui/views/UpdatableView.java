package fr.talrira.ui.views;

import android.content.Context;

import fr.talrira.ui.fragments.ItemFragment;

/**
 * A view of one item that its fragment can refill with a new or refreshed item of the same kind
 * instead of building a new view.
 */
public interface UpdatableView<T> {
    void updateLayout(Context context, T item, ItemFragment<?> fragment);
}
