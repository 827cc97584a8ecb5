/*
 * The mode decides how convert draws rows, while getItemViewType reads each SelectionState's
 * viewType. In grid mode every row is therefore drawn as a photo, whatever its viewType. Taps
 * report different numbers per mode: the row position in the grid, and photoIndex in the dated
 * list. setViewType and setItems only forward to setMode and updateData.
 */
package com.torsavel.mobile.ui.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.SelectionState;
import com.torsavel.mobile.component.view.sticky.StickyListView;
import com.torsavel.mobile.ui.adapter.utils.CommonAdapter;
import com.torsavel.mobile.ui.adapter.utils.ViewHolder;

import java.util.List;

/**
 * Photo grid (mode 0, every row a photo) or dated photo list (mode 1, rows are date headers with
 * position 1 or photos with position 0).
 */
public final class PhotoAdapter extends CommonAdapter implements StickyListView.StickyAdapter {

    /**
     * 0 draws the grid; any other value draws the dated list, since convert only tests for 0.
     * Defaults to 0.
     */
    private int mode;

    ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onPhotoClick(int position);
    }

    public PhotoAdapter(Context context, List<SelectionState> items, int layoutId) {
        super(context.getApplicationContext(), items, layoutId);
    }

    @Override
    public int getItemViewType(int position) {
        // The viewType must be 0 or 1 to stay within the two view types.
        return ((SelectionState) getItem(position)).viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isHeaderViewType(int viewType) {
        // Rows with viewType 1 are the date headers the sticky list pins.
        return viewType == 1;
    }

    /**
     * Does not redraw; call it before data is set, or follow it with updateData.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Despite its name, this sets the mode, not any row's viewType.
     */
    public void setViewType(int viewType) {
        setMode(viewType);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void updateData(List<SelectionState> items) {
        // The given list replaces the data by reference, then the list is redrawn.
        this.datas = items;
        notifyDataSetChanged();
    }

    public void setItems(List<SelectionState> items) {
        updateData(items);
    }

    @Override
    public void convert(final ViewHolder holder, Object object) {
        final SelectionState state = (SelectionState) object;
        if (mode == 0) {
            // In the grid every row is a photo, so the row position is the photo index.
            holder.setImageResource(R.id.item_video_list_imageView, R.drawable.pictures_no);
            // The placeholder set just above remains until displayImage replaces it, so a recycled
            // cell does not keep its previous photo meanwhile.
            holder.displayImage(R.id.item_video_list_imageView, state.track.thumbnailPath);
            holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read at tap time, not at bind time.
                        itemClickListener.onPhotoClick(holder.getPosition());
                    }
                }
            });
        } else if (state.viewType == 1) {
            // A header shows only its date text; the photo block and the bottom margin are hidden.
            holder.setText(R.id.tv_section_list, state.label);
            holder.findView(R.id.tv_section_list).setVisibility(View.VISIBLE);
            holder.findView(R.id.rl_video_list).setVisibility(View.GONE);
            holder.findView(R.id.item_margin_bottom).setVisibility(View.GONE);
        } else {
            holder.findView(R.id.tv_section_list).setVisibility(View.GONE);
            holder.findView(R.id.rl_video_list).setVisibility(View.VISIBLE);
            // The last photo of a date group has no divider under it.
            holder.findView(R.id.item_divider_list).setVisibility(state.lastInGroup == 0 ? View.VISIBLE : View.GONE);
            // The margin shows only under the very last row; with 10 rows, that is row 9.
            holder.findView(R.id.item_margin_bottom)
                    .setVisibility(holder.getPosition() == getCount() - 1 ? View.VISIBLE : View.GONE);
            holder.setImageResource(R.id.item_video_list_imageView, R.drawable.pictures_no);
            holder.displayImage(R.id.item_video_list_imageView, state.track.thumbnailPath);
            holder.setText(R.id.item_name_textView, state.track.displayName);
            // The byte size is formatted as a readable file size and placed in the duration view.
            holder.setText(R.id.item_duration_textView, Formatter.formatFileSize(context, state.size));
            // photoIndex does not count the headers.
            holder.findView(R.id.item_video_screen_projection_textView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The state captured at bind time supplies the index.
                        itemClickListener.onPhotoClick(state.photoIndex);
                    }
                }
            });
        }
    }
}
