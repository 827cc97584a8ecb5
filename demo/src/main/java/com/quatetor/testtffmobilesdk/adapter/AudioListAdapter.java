package com.quatetor.testtffmobilesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.bean.AudioBean;

import java.util.List;

/**
 * List of the phone's music (name and artist); the row at clickedPos is marked as the one
 * playing. Item clicks are handled by the fragment.
 */
public class AudioListAdapter extends BaseAdapter {

	private List<AudioBean> list;
	private LayoutInflater inflater;
	/**
	 * -1 marks no row.
	 */
	private int clickedPos = -1;

	/**
	 * Keeps the caller's list reference, so later changes to that list show only after
	 * notifyDataSetChanged. A null list makes getCount throw.
	 */
	public AudioListAdapter(Context context, List<AudioBean> list) {
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged; the caller must do that.
	 */
	public void setData(List<AudioBean> data) {
		this.list = data;
	}

	public void setClickedPos(int clickedPos) {
		// Only stores the index. The caller must refresh the list for the mark to move. Pass -1 to
		// clear it.
		this.clickedPos = clickedPos;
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
		// Ids are row positions, so they change when setData replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing parent with attachToRoot false keeps the row's layout params without adding
			// the row to the list twice.
			convertView = inflater.inflate(R.layout.audio_list_layout, parent, false);
			holder = new ViewHolder();
			holder.audio_item_name = (TextView) convertView.findViewById(R.id.audio_item_name);
			holder.audio_item_artist = (TextView) convertView.findViewById(R.id.audio_item_artist);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AudioBean audioBean = list.get(position);
		holder.audio_item_name.setText(audioBean.getAudio_display_name());
		holder.audio_item_artist.setText(audioBean.getAudio_artist());
		// Activated (passed on to the texts) marks the row now playing.
		convertView.setActivated(position == clickedPos);
		return convertView;
	}

	private static class ViewHolder {
		TextView audio_item_name;
		TextView audio_item_artist;
	}
}
