/*
 * Backs a grid of videos with a list of VideoBean held by reference. Each row shows the display
 * name and the duration, turned to text by CommonUtil.formatTimeStr. Row views are reused, with a
 * ViewHolder tag so the two text views are found only once per inflated view.
 */
package com.quatetor.testtffmobilesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.bean.VideoBean;
import com.quatetor.testtffmobilesdk.utils.CommonUtil;

import java.util.List;

/**
 * Grid of the phone's videos (name and duration); item clicks are handled by the fragment.
 */
public class VideoListAdapter extends BaseAdapter {

	private List<VideoBean> list;
	private LayoutInflater inflater;

	public VideoListAdapter(Context context, List<VideoBean> list) {
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged; the caller must do that.
	 */
	public void setData(List<VideoBean> data) {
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
		// Ids are row positions, not video_id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The view is inflated without attaching to the parent, since the list adds the returned
		// row itself.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_list_layout, parent, false);
			holder = new ViewHolder();
			holder.video_item_name = (TextView) convertView.findViewById(R.id.video_item_name);
			holder.video_item_duration = (TextView) convertView.findViewById(R.id.video_item_duration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		VideoBean videoBean = list.get(position);
		holder.video_item_name.setText(videoBean.getVideo_displayName());
		// video_duration is in ms, so formatTimeStr gets a millisecond count, the same unit the
		// music screen passes it.
		holder.video_item_duration.setText(CommonUtil.formatTimeStr(videoBean.getVideo_duration()));
		return convertView;
	}

	private static class ViewHolder {
		TextView video_item_name;
		TextView video_item_duration;
	}
}
