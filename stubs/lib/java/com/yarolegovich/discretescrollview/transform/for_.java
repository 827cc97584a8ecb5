// Replacement for the DiscreteScrollView library, which no registry serves; written from the
// app's calls (ui/activity/SnapshotPagerActivity), not from the library.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/** Changes how an item of a DiscreteScrollView looks by how far it is from the centre. */
public interface for_ {

    /**
     * @param position distance of the item's centre from the view's centre in item widths:
     *                 0 = centred, -1/1 = one item to the left/right (clamped to -1..1)
     */
    void transformItem(View item, float position);

    /** Builds a transformer that scales the items down as they leave the centre. */
    class if_ {

        private float minScale = 1f;

        /** Items one place off the centre shrink to 80%. */
        public if_ 蟽蟿慰谓() {
            minScale = 0.8f;
            return this;
        }

        public for_ 蟽蟿慰谓_2() {
            final float min = minScale;
            return new for_() {
                @Override
                public void transformItem(View item, float position) {
                    float scale = 1f - (1f - min) * Math.abs(position);
                    item.setPivotX(item.getWidth() / 2f);
                    item.setPivotY(item.getHeight() / 2f);
                    item.setScaleX(scale);
                    item.setScaleY(scale);
                }
            };
        }
    }
}
