/*
 * Each thumbnail cell is built in code as a padded square ImageView, and its uri is loaded through
 * the Universal Image Loader singleton. The first adapter constructed initialises that loader with
 * default settings if nothing has yet. A tap reports the cell's current adapter position to the
 * ThumbnailSelectListener. The image list is held by reference, so any change to it needs a
 * matching notify call.
 */
package com.torsavel.mobile.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Horizontal strip of image thumbnails (file:// or http uris); a tap asks to scroll to that one.
 */
public final class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailItem> {

    private final Context context;
    /**
     * Holds the caller's list itself; getItemCount and binding read it directly.
     */
    private final List<String> images;
    private ThumbnailSelectListener selectListener;

    public interface ThumbnailSelectListener {
        void onScrollToThumbnail(int position);
    }

    public static class ThumbnailItem extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ThumbnailItem(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }

    public ThumbnailAdapter(Context context, List<String> images) {
        this.context = context;
        this.images = images;
        // Initialises the loader only if nothing has already, so an existing configuration is
        // kept.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public void setThumbnailSelectListener(ThumbnailSelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    public ThumbnailItem onCreateViewHolder(ViewGroup parent, int viewType) {
        // 64 dp in pixels; at density 3.0 this gives 192 px.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        // Integer division; 192 px gives 12 px of padding on each side.
        int pad = size / 16;
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setPadding(pad, pad, pad, pad);
        // Center crop fills the square whatever the image's aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ThumbnailItem(imageView);
    }

    @Override
    public void onBindViewHolder(final ThumbnailItem holder, int position) {
        ImageLoader.getInstance().displayImage(images.get(position), holder.imageView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read at tap time; it is NO_POSITION while the item is being removed, and then
                // the tap is ignored.
                int position = holder.getAdapterPosition();
                if (selectListener != null && position != RecyclerView.NO_POSITION) {
                    selectListener.onScrollToThumbnail(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
