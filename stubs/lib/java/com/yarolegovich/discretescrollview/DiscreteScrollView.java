// Replacement for the DiscreteScrollView library, which no registry serves; written from the
// app's calls (ui/activity/SnapshotPagerActivity), not from the library.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip that snaps its items to the centre. The first and last items can be centred
 * too (the side padding is half the free width). Listeners: {@link OnItemChangedListener} hears the
 * item the strip settles on, {@link ScrollListener} the item a scroll (fling or
 * smoothScrollToPosition) heads for.
 */
public class DiscreteScrollView extends RecyclerView {

    /** Told the adapter position of the item the strip has settled on. */
    public interface OnItemChangedListener<T extends RecyclerView.ViewHolder> {
        /**
         * The library also passes the view holder; this stub passes only the adapter position.
         */
        void onCurrentItemChanged(int position);
    }

    /** Told the adapter position a starting scroll will end on. */
    public interface ScrollListener<T extends RecyclerView.ViewHolder> {
        /**
         * The library passes scroll progress, both positions and both view holders on every scroll
         * step; this stub passes only the target, once, when the scroll starts.
         */
        void onScroll(int position);
    }

    private final List<OnItemChangedListener<?>> settleListeners = new ArrayList<OnItemChangedListener<?>>();
    private final List<ScrollListener<?>> scrollListeners = new ArrayList<ScrollListener<?>>();
    private SnapHelper snapHelper;
    private DiscreteScrollItemTransformer itemTransformer;
    private int itemTransitionTimeMillis = 150;
    private int currentItem = NO_POSITION;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new CenteringLayoutManager(context));
        setClipToPadding(false);
        setSlideOnFling(false);
    }

    /** true: a fling may slide across several items; false: a fling moves one item. */
    public void setSlideOnFling(boolean slideOnFling) {
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
        }
        snapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    /** Time a smooth scroll takes per item. */
    public void setItemTransitionTimeMillis(int millis) {
        itemTransitionTimeMillis = millis;
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyTransformer();
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        settleListeners.add(listener);
    }

    public void addScrollListener(ScrollListener<?> listener) {
        scrollListeners.add(listener);
    }

    /** Adapter position of the centred item, or -1 when there is none. */
    public int getCurrentItem() {
        return currentItem;
    }

    /** Jumps to the item and centres it. */
    @Override
    public void scrollToPosition(int position) {
        stopScroll();
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        currentItem = position;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() > 0) {
            int side = Math.max(0, (getWidth() - getChildAt(0).getWidth()) / 2);
            if (side != getPaddingLeft() || side != getPaddingRight()) {
                // lay out again with the current item at the new start, i.e. in the centre
                setPadding(side, getPaddingTop(), side, getPaddingBottom());
                ((LinearLayoutManager) getLayoutManager())
                        .scrollToPositionWithOffset(Math.max(0, currentItem), 0);
                super.onLayout(changed, l, t, r, b);
            }
        }
        applyTransformer();
        if (getScrollState() == SCROLL_STATE_IDLE) {
            settled();
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyTransformer();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            settled();
        }
    }

    /** Reports the centred item when the strip rests exactly on it and it changed. */
    private void settled() {
        View view = snapHelper.findSnapView(getLayoutManager());
        if (view == null) {
            return;
        }
        int[] distance = snapHelper.calculateDistanceToFinalSnap(getLayoutManager(), view);
        if (distance != null && (distance[0] != 0 || distance[1] != 0)) {
            return; // the snap helper is about to move it
        }
        int position = getChildAdapterPosition(view);
        if (position != NO_POSITION && position != currentItem) {
            currentItem = position;
            for (OnItemChangedListener<?> listener : new ArrayList<OnItemChangedListener<?>>(settleListeners)) {
                listener.onCurrentItemChanged(position);
            }
        }
    }

    private void applyTransformer() {
        if (itemTransformer == null) {
            return;
        }
        float centre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) {
                continue;
            }
            float offset = ((child.getLeft() + child.getRight()) / 2f - centre) / child.getWidth();
            itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, offset)));
        }
    }

    /** Horizontal layout whose scrolls end with the target centred and report the target. */
    private class CenteringLayoutManager extends LinearLayoutManager {

        CenteringLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                        int snapPreference) {
                    return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                }

                @Override
                protected int calculateTimeForScrolling(int dx) {
                    int itemWidth = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
                    if (itemWidth <= 0) {
                        return super.calculateTimeForScrolling(dx);
                    }
                    return Math.max(1, (int) ((long) Math.abs(dx) * itemTransitionTimeMillis / itemWidth));
                }
            };
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }

        @Override
        public void startSmoothScroll(SmoothScroller smoothScroller) {
            super.startSmoothScroll(smoothScroller);
            int target = smoothScroller.getTargetPosition();
            if (target != NO_POSITION) {
                for (ScrollListener<?> listener : new ArrayList<ScrollListener<?>>(scrollListeners)) {
                    listener.onScroll(target);
                }
            }
        }
    }
}
