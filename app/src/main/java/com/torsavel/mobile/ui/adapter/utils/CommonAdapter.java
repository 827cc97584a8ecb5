/*
 * Gives BaseAdapter the count, items and ids of a list and builds each row from one layout id
 * through ViewHolder, so subclasses only write convert.
 */
package com.torsavel.mobile.ui.adapter.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter通用基类: one row layout, rows built and cached through ViewHolder; subclasses only bind.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> datas;
    private final int layoutId;

    public CommonAdapter(Context context, List<T> datas, int layoutId) {
        this.context = context;
        this.datas = datas;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list shows as empty, so ListView then never asks getItem, which has no null check
        // of its own.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder gets the recycled convertView and this position; convert then binds the item
        // into it before its view is returned.
        ViewHolder holder = ViewHolder.getHolder(context, convertView, parent, layoutId, position);
        convert(holder, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, T item);
}
