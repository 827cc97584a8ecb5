package com.torsavel.mobile.smallball.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the small-ball panel layout (floatview), hosted by a FloatingActionButton.
 */
public class FloatView extends LinearLayout {

    /**
     * Used when the panel is built in code.
     */
    public FloatView(Context context) {
        super(context);
    }

    /**
     * Needed to inflate the panel from an XML layout.
     */
    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
