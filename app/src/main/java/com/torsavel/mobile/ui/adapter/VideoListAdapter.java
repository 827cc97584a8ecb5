/*
 * Binds a sectioned video list for a sticky-header list view. Each item is a PlaybackState whose
 * slot picks either a section-header row (1) or a content row (0). The viewMode set beforehand
 * picks the two-cell grid parts or the one-cell list parts of the same row layout.
 * CommonAdapter.getView hands each row to convert, which sets the visibility of each part it uses,
 * the dividers, the click handlers and the pictures. A click calls the VideoClickListener with the
 * cell's ChannelInfo, and the listener is read at click time, so it may be set after rows are
 * bound.
 */
package com.torsavel.mobile.ui.adapter;

import android.content.Context;
import android.view.View;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.MediaCatalog;
import com.torsavel.mobile.bean.PlaybackState;
import com.torsavel.mobile.component.view.sticky.StickyListView;
import com.torsavel.mobile.ui.adapter.utils.CommonAdapter;
import com.torsavel.mobile.ui.adapter.utils.ViewHolder;

import java.io.File;
import java.util.List;

public final class VideoListAdapter extends CommonAdapter implements StickyListView.StickyAdapter {

    /**
     * Read on every bind, so a change shows only on rows bound afterwards; 0, the default, is the
     * grid and 1 the list, and any other value leaves rows unbound.
     */
    private int viewMode;

    VideoClickListener videoClickListener;

    public interface VideoClickListener {
        void onVideoSelected(MediaCatalog.ChannelInfo channel);
    }

    /**
     * Keeps only the application context, so the adapter does not hold on to the screen that
     * created it.
     */
    public VideoListAdapter(Context context, List<?> items, int layoutId) {
        super(context.getApplicationContext(), items, layoutId);
    }

    @Override
    public int getItemViewType(int position) {
        // The slot is the view type, so ListView recycles header views only into header rows; it
        // must be 0 or 1 to fit getViewTypeCount.
        PlaybackState state = (PlaybackState) getItem(position);
        return state.slot;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isHeaderViewType(int viewType) {
        // Type 1 rows are the ones the sticky list treats as section headers.
        return viewType == 1;
    }

    public void setViewMode(int mode) {
        this.viewMode = mode;
    }

    public void setClickListener(VideoClickListener listener) {
        this.videoClickListener = listener;
    }

    @Override
    public void convert(ViewHolder holder, Object object) {
        // The cast throws ClassCastException if the list holds anything but PlaybackState.
        final PlaybackState state = (PlaybackState) object;
        // mode 0: two videos per row, mode 1: one video per row
        if (viewMode == 0) {
            // Rows are recycled between binds, so each branch sets the visibility of each part it
            // uses; a header hides the video cells and both dividers a content row may have left
            // shown.
            if (state.slot == 1) {
                holder.setText(R.id.tv_section_chart, state.display);
                holder.findView(R.id.tv_section_chart).setVisibility(View.VISIBLE);
                holder.findView(R.id.ll_video_chart).setVisibility(View.GONE);
                holder.findView(R.id.item_divider_chart1).setVisibility(View.GONE);
                holder.findView(R.id.item_divider_chart2).setVisibility(View.GONE);
            } else if (state.slot == 0) {
                holder.findView(R.id.tv_section_chart).setVisibility(View.GONE);
                holder.findView(R.id.ll_video_chart).setVisibility(View.VISIBLE);
                // An empty cell is made invisible rather than gone, so a lone left video keeps its
                // half width.
                holder.findView(R.id.video_left)
                        .setVisibility(state.current == null ? View.INVISIBLE : View.VISIBLE);
                holder.findView(R.id.video_right)
                        .setVisibility(state.next == null ? View.INVISIBLE : View.VISIBLE);

                // Shown only from sequence 3 on; sequence 1 or 2 gets no such divider.
                holder.findView(R.id.item_divider_chart1)
                        .setVisibility(state.sequence > 2 ? View.VISIBLE : View.GONE);
                // Only the last row of the whole adapter shows this divider, and the else resets
                // it on a recycled view that was last before.
                if (holder.getPosition() == getCount() - 1) {
                    holder.findView(R.id.item_divider_chart2).setVisibility(View.VISIBLE);
                } else {
                    holder.findView(R.id.item_divider_chart2).setVisibility(View.GONE);
                }
                // A new handler per bind captures this row's state, so a recycled view never
                // reports the item it showed before.
                holder.findView(R.id.video_left).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoClickListener != null)
                            videoClickListener.onVideoSelected(state.current);
                    }
                });
                holder.findView(R.id.video_right).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoClickListener != null)
                            videoClickListener.onVideoSelected(state.next);
                    }
                });

                // The placeholder goes in first, so an empty cell or a picture still loading never
                // shows a previous row's image.
                holder.setImageResource(R.id.item_video_imageView_left, R.drawable.pictures_no);
                holder.setImageResource(R.id.item_video_imageView_right, R.drawable.pictures_no);

                // An existing thumbnail file is shown as a picture; when the file is missing, the
                // picture comes from the video file itself.
                if (state.current != null) {
                    File file = new File(state.current.thumbnailPath);
                    if (file.exists()) {
                        holder.displayImage(R.id.item_video_imageView_left, state.current.thumbnailPath);
                    } else {
                        holder.loadImage(R.id.item_video_imageView_left, state.current.path);
                    }
                    holder.setText(R.id.item_duration_textView_left, state.currentTime);
                }

                if (state.next != null) {
                    File file = new File(state.next.thumbnailPath);
                    if (file.exists()) {
                        holder.displayImage(R.id.item_video_imageView_right, state.next.thumbnailPath);
                    } else {
                        holder.loadImage(R.id.item_video_imageView_right, state.next.path);
                    }
                    holder.setText(R.id.item_duration_textView_right, state.nextTime);
                }
            }
        } else if (viewMode == 1) {
            if (state.slot == 1) {

                holder.setText(R.id.tv_section_list, state.display);
                holder.findView(R.id.tv_section_list).setVisibility(View.VISIBLE);
                holder.findView(R.id.rl_video_list).setVisibility(View.GONE);
                holder.findView(R.id.item_margin_bottom).setVisibility(View.GONE);
            } else if (state.slot == 0) {
                holder.findView(R.id.tv_section_list).setVisibility(View.GONE);
                holder.findView(R.id.rl_video_list).setVisibility(View.VISIBLE);

                // Sequence 0 gets no divider and each later one does.
                holder.findView(R.id.item_divider_list)
                        .setVisibility(state.sequence > 0 ? View.VISIBLE : View.GONE);

                // Only the last row gets the bottom margin; the else clears it on recycled views.
                if (holder.getPosition() == getCount() - 1) {
                    holder.findView(R.id.item_margin_bottom).setVisibility(View.VISIBLE);
                } else {
                    holder.findView(R.id.item_margin_bottom).setVisibility(View.GONE);
                }

                // In list mode only this text view reacts to clicks, and it reports state.current.
                holder.findView(R.id.item_video_screen_projection_textView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoClickListener != null)
                            videoClickListener.onVideoSelected(state.current);
                    }
                });
                holder.setImageResource(R.id.item_video_list_imageView, R.drawable.pictures_no);

                if (state.current != null) {
                    File file = new File(state.current.thumbnailPath);
                    if (file.exists()) {
                        holder.displayImage(R.id.item_video_list_imageView, state.current.thumbnailPath);
                    } else {
                        holder.loadImage(R.id.item_video_list_imageView, state.current.path);
                    }
                    holder.setText(R.id.item_name_textView, state.current.displayName);
                    holder.setText(R.id.item_duration_textView, state.currentTime);
                }
            }
        }

    }

}
