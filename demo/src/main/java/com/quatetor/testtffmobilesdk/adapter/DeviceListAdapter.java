/*
 * Feeds a list widget with one row per DeviceInfo, showing its name, its IP and a lock icon when
 * the device uses a PIN. Tapping a row's connect button swaps in a spinning loading image and
 * hands that device to the registered OnConnectBtnClickListener. One isConnecting flag, shared by
 * all rows, then blocks further taps, which post MSG_CONNECTING_DEVICE through HandlerManager
 * instead. To get the normal button back, the caller must set a listener before any tap, call
 * setIsConnecting(false) and have the list redraw.
 */
package com.quatetor.testtffmobilesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;

import java.util.List;

import static com.quatetor.testtffmobilesdk.common.Constant.MSG_CONNECTING_DEVICE;

public class DeviceListAdapter extends BaseAdapter {

    private static final String TAG = DeviceListAdapter.class.getSimpleName();

	private Context mContext;

	private List<DeviceInfo> list;
	private LayoutInflater inflater;
    /**
     * Only one connection attempt runs at a time across the whole list, because every row's click
     * handler reads and sets this same field.
     */
    private boolean  isConnecting = false;

    private OnConnectBtnClickListener listener;

    public DeviceListAdapter(Context context,List<DeviceInfo> list) {
		this.mContext = context;
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only stores the flag; rows pick up the change the next time getView binds them.
	 */
	public void setIsConnecting(boolean isConnecting){
        this.isConnecting = isConnecting;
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
		// The position doubles as the id, so a row's id changes whenever the list is reordered or
		// replaced.
		return position;
	}

	/**
	 * Swaps the list reference without notifying the widget, so the caller must trigger a redraw
	 * for new rows to appear.
	 */
	public void setData(List<DeviceInfo> data){
		this.list = data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final DeviceInfo deviceInfo = list.get(position);
		// A recycled row already carries its ViewHolder in its tag, so the child lookups run only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_list_layout, null);
			holder = new ViewHolder();
			holder.device_name = (TextView) convertView.findViewById(R.id.dev_name_text);
			holder.iv_pin_code_status = (ImageView) convertView.findViewById(R.id.iv_pin_code_status);
			holder.iv_connect = (ImageView) convertView.findViewById(R.id.iv_connect);
			holder.ip_text = (TextView) convertView.findViewById(R.id.ip_text);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if(deviceInfo != null){
            holder.device_name.setText(deviceInfo.devname);
            holder.ip_text.setText(deviceInfo.ip);
            // A value of 1 shows the lock; any other value clears the image with resource 0, which
            // a recycled row needs in case it still shows a lock from its last device.
            if(1 == deviceInfo.isUsePinCode){
                holder.iv_pin_code_status.setImageResource(R.mipmap.lock_on);
            }else {
				holder.iv_pin_code_status.setImageResource(0);
			}
        }

		// The anonymous listener needs a final reference to this row's views.
		final ViewHolder rowHolder = holder;
		// The click handler is replaced on every bind, so a recycled row always connects to the
		// device it currently shows.
		holder.iv_connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConnecting){
					HandlerManager.getInstance().sendEmptyMessage(MSG_CONNECTING_DEVICE);
					return;
				}

				isConnecting = true;
				rowHolder.iv_connect.setImageResource(R.mipmap.connetbtn_loading);
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.music_cover_anim);
				LinearInterpolator lin = new LinearInterpolator();
				animation.setInterpolator(lin);
				rowHolder.iv_connect.startAnimation(animation);
				// Needs setOnConnectBtnClickListener to have been called first; with no listener
				// set this call throws.
				listener.onConnectDevice(deviceInfo);
			}
		});

		// While a connection is pending the button keeps its current image and animation;
		// otherwise any earlier spinner is stopped and the normal selector comes back.
		if(!isConnecting){
			holder.iv_connect.clearAnimation();
			holder.iv_connect.setImageResource(R.drawable.connect_btn_selector);
		}

		return convertView;
	}

    static final class ViewHolder {
		public TextView device_name;
		public ImageView iv_pin_code_status;
		public ImageView iv_connect;
		public TextView ip_text;
	}

	public interface OnConnectBtnClickListener{
		public void onConnectDevice(DeviceInfo deviceInfo);
	}

	public void setOnConnectBtnClickListener(OnConnectBtnClickListener listener){
		this.listener = listener;
	}
}
