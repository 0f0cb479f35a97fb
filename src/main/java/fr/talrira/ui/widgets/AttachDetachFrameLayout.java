package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout told through onAttached and onDetached when it is attached to a window and
 * detached from it.
 */
public class AttachDetachFrameLayout extends FrameLayout {
    public AttachDetachFrameLayout(Context context) {
        super(context);
    }

    public AttachDetachFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        onDetached();
        super.onDetachedFromWindow();
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }
}
