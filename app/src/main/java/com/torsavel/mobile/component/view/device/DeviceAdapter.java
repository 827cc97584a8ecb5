/*
 * Binds each DeviceInfo row of the device list and keeps the row check mark in step with the
 * dialog's selectedIp, which the adapter both reads and writes.
 */
package com.torsavel.mobile.component.view.device;

import android.content.Context;
import android.view.View;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.ui.adapter.utils.CommonAdapter;
import com.torsavel.mobile.ui.adapter.utils.ViewHolder;

import java.util.List;

final class DeviceAdapter extends CommonAdapter {
	final SelectDeviceDialog dialog;

	DeviceAdapter(SelectDeviceDialog dialog, Context context, List list, int resId) {
		super(context, list, resId);
		this.dialog = dialog;
	}

	@Override
	public void convert(ViewHolder holder, Object object) {
		final DeviceInfo entry = (DeviceInfo) object;
		holder.setText(R.id.tvIP, DeviceManager.formatDeviceName(entry.ip));

		if (entry.ip.equals(dialog.selectedIp)) {
			dialog.hasSelection = 1;
			holder.findView(R.id.img_ip_select).setVisibility(View.VISIBLE);
		} else {
			holder.findView(R.id.img_ip_select).setVisibility(View.GONE);
		}
		holder.getConvertView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing the pick on the dialog and then rebinding every row moves the mark,
				// because each row compares its IP with selectedIp again.
				dialog.selectedIp = entry.ip;
				DeviceAdapter.this.notifyDataSetChanged();
			}
		});
	}
}
