/*
 * Inflates a list-row layout once per recycled row and keeps the holder on that row's tag, so a
 * reused row hands back the same holder with only its position updated. Child views are looked up
 * by id once and cached for later calls on the same row. The setters return the holder so calls
 * can be chained, and the two image methods pass the work to the LIFO-typed ImageLoader instance.
 */
package com.torsavel.mobile.ui.adapter.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter通用ViewHolder
 */
public final class ViewHolder {
    private int position;
    /**
     * Child views of convertView by id, filled lazily by findView and valid only for this row's
     * layout.
     */
    private final SparseArray<View> views;
    private View convertView;


    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.views = new SparseArray<View>();
        // attachToRoot is false because the AdapterView adds the row itself, and parent only
        // supplies the layout params.
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how getHolder finds this holder again when the row is recycled.
        convertView.setTag(this);
    }

    public static ViewHolder getHolder(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        // A non-null convertView is assumed to have been inflated by this class, so its tag is a
        // ViewHolder for the same layout.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        return holder;
    }

    /**
     * 返回位置
     */
    public final int getPosition() {
        return position;
    }

    /**
     * 返回View
     */
    public final View getConvertView() {
        return convertView;
    }

    /**
     * 根据控件的ID得到一个控件，并缓存
     */
    public final <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        // The first lookup for an id walks the view tree, and later lookups for it come from the
        // cache.
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: the type the caller assigns to decides T, and a mismatch throws
        // ClassCastException at the call site.
        return (T) view;
    }

    /**
     * 设置ImageView的图片资源
     */
    public final ViewHolder setImageResource(int viewId, int drawableId) {
        ImageView view = findView(viewId);
        view.setImageResource(drawableId);
        return this;
    }

    /**
     * 设置View显示的内容
     */
    public final ViewHolder setText(int viewId, String text) {
        TextView view = findView(viewId);
        view.setText(text);
        return this;
    }

    /**
     * 设置View显示的图片
     */
    public final ViewHolder displayImage(int viewId, String url) {

        ImageLoader.getInstance(ImageLoader.Type.LIFO).displayImage(url, (ImageView) findView(viewId));
        return this;
    }

    /**
     * 通过ImageLoader的loadImage设置View显示的图片
     */
    public final ViewHolder loadImage(int viewId, String url) {
        ImageLoader.getInstance(ImageLoader.Type.LIFO).loadImage(url, (ImageView) findView(viewId));
        return this;
    }
}
