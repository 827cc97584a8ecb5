// Replacement for the DiscreteScrollView library, which no registry serves; written from the
// app's calls (ui/activity/SnapshotPagerActivity), not from the library.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/** Changes how an item of a DiscreteScrollView looks by how far it is from the centre. */
public interface DiscreteScrollItemTransformer {

    /**
     * @param position distance of the item's centre from the view's centre in item widths:
     *                 0 = centred, -1/1 = one item to the left/right (clamped to -1..1)
     */
    void transformItem(View item, float position);
}
