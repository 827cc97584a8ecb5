// Replacement for the DiscreteScrollView library, which no registry serves; written from the
// app's calls (ui/activity/SnapshotPagerActivity), not from the library.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/** Scales the items down as they leave the centre. */
public class ScaleTransformer implements DiscreteScrollItemTransformer {

    private final float minScale;

    private ScaleTransformer(float minScale) {
        this.minScale = minScale;
    }

    @Override
    public void transformItem(View item, float position) {
        // The centred scale is fixed at 1 here; the library's Builder can set it.
        float scale = 1f - (1f - minScale) * Math.abs(position);
        item.setPivotX(item.getWidth() / 2f);
        item.setPivotY(item.getHeight() / 2f);
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    /** Builds a ScaleTransformer. */
    public static class Builder {

        private float minScale = 1f;

        /** Scale of an item one place off the centre, e.g. 0.8f for 80%. */
        public Builder setMinScale(float scale) {
            minScale = scale;
            return this;
        }

        public ScaleTransformer build() {
            return new ScaleTransformer(minScale);
        }
    }
}
