/*
 * Backs a thumbnail grid with a list of PhotoBean held by reference. Each cell is inflated once,
 * then reused, and the shared ImageLoader fills its image from the file path.
 */
package com.quatetor.testtffmobilesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.bean.PhotoBean;

import java.util.List;

/**
 * Thumbnail grid of the phone's photos; item clicks are handled by the fragment.
 */
public class PhotoListAdapter extends BaseAdapter {

	private List<PhotoBean> list;
	private LayoutInflater inflater;

	public PhotoListAdapter(Context context, List<PhotoBean> list) {
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged; the caller must do that.
	 */
	public void setData(List<PhotoBean> data) {
		this.list = data;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView photo_item_img;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photo_list_layout, parent, false);
		}
		// Looked up on every call, since no holder is kept.
		photo_item_img = (ImageView) convertView.findViewById(R.id.photo_item_img);
		ImageLoader.getInstance().displayImage("file://" + list.get(position).getImage_path(), photo_item_img);
		return convertView;
	}
}
