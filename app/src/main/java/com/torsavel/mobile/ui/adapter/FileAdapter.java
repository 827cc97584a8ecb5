/*
 * Binds TransferRecord items into list rows that show a type icon, the name and a formatted size,
 * and passes taps on each row's projection text view to a FileClickListener. It joins
 * StickyListView through the header view-type check, and setData swaps the backing list and
 * redraws.
 */
package com.torsavel.mobile.ui.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.TransferRecord;
import com.torsavel.mobile.component.view.sticky.StickyListView;
import com.torsavel.mobile.ui.adapter.utils.CommonAdapter;
import com.torsavel.mobile.ui.adapter.utils.ViewHolder;

import java.util.List;

/**
 * screen projection file  adapter
 */
public final class FileAdapter extends CommonAdapter implements StickyListView.StickyAdapter {

    /**
     * Read when a tap happens, not when the row is bound, so a listener set after rows are drawn
     * still gets clicks; while it is null, taps are ignored.
     */
    FileClickListener clickListener;

    public interface FileClickListener {
        void onFileClick(TransferRecord file);
    }

    public FileAdapter(Context context, List<?> items, int layoutId) {
        super(context.getApplicationContext(), items, layoutId);
    }

    /**
     * Every row reports type 0, a plain row, so the sticky list pins none of them.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isHeaderViewType(int viewType) {
        // StickyListView pins rows whose type passes this check; type 1 is the header type, which
        // getItemViewType never returns.
        return viewType == 1;
    }

    public void setClickListener(FileClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void convert(ViewHolder holder, Object object) {
        final TransferRecord file = (TransferRecord) object;

        // icon chosen by file type code
        holder.setImageResource(R.id.item_video_list_imageView, R.drawable.icon_txt);
        if (file.fileType == 0) {
            holder.setImageResource(R.id.item_video_list_imageView, R.drawable.pictures_no);
        } else if (file.fileType == 1) {
            holder.setImageResource(R.id.item_video_list_imageView, R.drawable.icon_word);
        } else if (file.fileType == 2) {
            holder.setImageResource(R.id.item_video_list_imageView, R.drawable.icon_excel);
        } else if (file.fileType == 3) {
            holder.setImageResource(R.id.item_video_list_imageView, R.drawable.icon_ppt);
        } else if (file.fileType == 4) {
            holder.setImageResource(R.id.item_video_list_imageView, R.drawable.icon_pdf);
        } else if (file.fileType == 5) {
            holder.setImageResource(R.id.item_video_list_imageView, R.drawable.icon_txt);
        }

        holder.setText(R.id.item_name_textView, file.name);
        holder.setText(R.id.item_duration_textView, Formatter.formatFileSize(context, file.size));

        // A new listener is attached on every bind, so a recycled view reports the record it now
        // shows rather than the one it showed before.
        holder.findView(R.id.item_video_screen_projection_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onFileClick(file);
                }
            }
        });
    }

    public void setData(List<TransferRecord> files) {
        // The caller's list is kept by reference, not copied.
        this.datas = files;
        notifyDataSetChanged();
    }
}
