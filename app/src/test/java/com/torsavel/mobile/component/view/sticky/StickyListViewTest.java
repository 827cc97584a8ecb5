/*
 * Tests the two static helpers of the sticky list without laying out any views. The first finds
 * which header row should be pinned for a given top row. The second computes how far the pinned
 * header moves up as the next header approaches. Rows come from a string-driven adapter, and each
 * character sets one row's view type.
 */
package com.torsavel.mobile.component.view.sticky;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickyListViewTest {

    /** Rows typed by the string: 'h' = header (type 1), '.' = item (type 0). */
    private static BaseAdapter rows(final String types) {
        return new Adapter(types);
    }

    /**
     * Row types come only from the characters of the string: 'h' is type 1, which isHeaderViewType
     * treats as a header, and any other character is type 0.
     */
    private static final class Adapter extends BaseAdapter implements StickyListView.StickyAdapter {
        private final String types;

        Adapter(String types) {
            this.types = types;
        }

        @Override
        public int getCount() {
            return types.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return types.charAt(position) == 'h' ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, 0 and 1, which matches the only values getItemViewType returns.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public boolean isHeaderViewType(int viewType) {
            return viewType == 1;
        }
    }

    @Test
    public void thePinnedHeaderIsTheNearestHeaderAtOrAboveTheTopRow() {
        BaseAdapter adapter = rows("..h..h.");
        // For "..h..h." the headers are at positions 2 and 5. Row 1 has no header at or above it,
        // so the result is -1. Row 2 is itself a header and gives 2. Row 4 falls back to 2, and
        // row 6 falls back to 5.
        assertEquals(-1, StickyListView.headerPositionFor(adapter, 1));
        assertEquals(2, StickyListView.headerPositionFor(adapter, 2));
        assertEquals(2, StickyListView.headerPositionFor(adapter, 4));
        assertEquals(5, StickyListView.headerPositionFor(adapter, 6));
    }

    @Test
    public void theNextHeaderPushesThePinnedOneUpOnlyWhenItReachesIt() {
        // The expected values fit min(0, second − first). For (40, 120) and (40, 40) that is 0, so
        // the header stays put. For (40, 25) it is 25 − 40 = −15, a 15-pixel push upward.
        assertEquals(0, StickyListView.pinnedOffset(40, 120));
        assertEquals(0, StickyListView.pinnedOffset(40, 40));
        assertEquals(-15, StickyListView.pinnedOffset(40, 25));
    }
}
