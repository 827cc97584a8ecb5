package com.torsavel.mobile.component.view.sticky;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the section being scrolled pinned at its top; the next
 * header pushes it up and out.
 */
public class StickyListView extends ListView {

    /**
     * Implemented by the adapter to tell which of its view types are section headers.
     */
    public interface StickyAdapter {
        /**
         * viewType is a value returned by the adapter's getItemViewType.
         */
        boolean isHeaderViewType(int viewType);
    }

    private View pinnedView;
    /**
     * -1 means nothing is pinned or the cached view is stale, so the next draw calls getView
     * without a view to recycle.
     */
    private int pinnedPosition = -1;
    private boolean shadowVisible = true;
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x40000000, 0x00000000});
    /**
     * Any data change marks the pinned row stale, so it is rebuilt from the new data on the next
     * draw.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };
    private ListAdapter observed;

    public StickyListView(Context context) {
        super(context);
    }

    public StickyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShadowVisible(boolean visible) {
        this.shadowVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered, so its later changes no longer reset this view's state.
        if (observed != null) {
            observed.unregisterDataSetObserver(observer);
        }
        observed = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // State is cleared before super.setAdapter, so no row from the previous adapter is ever
        // drawn.
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    /**
     * The header row of the section that holds position: the nearest header at or above it, or -1.
     */
    static int headerPositionFor(ListAdapter adapter, int position) {
        // Throws ClassCastException unless the adapter implements StickyAdapter; dispatchDraw
        // checks this first.
        StickyAdapter sticky = (StickyAdapter) adapter;
        // Position is clamped to the last row: position 7 with 5 rows starts the search at 4. An
        // empty adapter starts at -1 and returns -1.
        for (int i = Math.min(position, adapter.getCount() - 1); i >= 0; i--) {
            if (sticky.isHeaderViewType(adapter.getItemViewType(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * How far the pinned header moves up: by as much as the next header's top reaches into it.
     */
    static int pinnedOffset(int headerHeight, int nextHeaderTop) {
        // With headerHeight 40 and nextHeaderTop 25 this gives -15, so the pinned header is drawn
        // 15 px higher. At 40 or below that, it gives 0.
        return nextHeaderTop < headerHeight ? nextHeaderTop - headerHeight : 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        // Nothing is pinned for an adapter that does not mark headers, or for an empty list.
        if (!(adapter instanceof StickyAdapter) || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        int header = headerPositionFor(adapter, first);
        if (header < 0) {
            return;
        }
        // getView runs only when the section changes or the cached view was dropped, not on every
        // frame.
        if (header != pinnedPosition || pinnedView == null) {
            // The old pinned row is reused only while it is still valid (no data change since).
            pinnedView = adapter.getView(header, pinnedPosition >= 0 ? pinnedView : null, this);
            pinnedPosition = header;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Width is fixed to the content width; the height is left unspecified, so the header takes
        // its natural height.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Laid out at the origin because the canvas is translated to the content area before
        // drawing.
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        int height = pinnedView.getMeasuredHeight();

        // The first header below the top row (if on screen) pushes the pinned one up.
        int offset = 0;
        StickyAdapter sticky = (StickyAdapter) adapter;
        // Starts at 1 because child 0 is the top row, whose section header is the one already
        // pinned.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            // Children past the adapter's last row are skipped.
            if (position < adapter.getCount() && sticky.isHeaderViewType(adapter.getItemViewType(position))) {
                offset = pinnedOffset(height, getChildAt(i).getTop() - getPaddingTop());
                break;
            }
        }
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        canvas.clipRect(0, 0, width, height + (shadowVisible ? height / 4 : 0));
        pinnedView.draw(canvas);
        if (shadowVisible) {
            // The shadow band is a quarter of the header height: a 40 px header gets a 10 px
            // shadow.
            shadow.setBounds(0, height, width, height + height / 4);
            shadow.draw(canvas);
        }
        // Undoes both the translate and the clip for the rest of the list's drawing.
        canvas.restoreToCount(save);
    }
}
