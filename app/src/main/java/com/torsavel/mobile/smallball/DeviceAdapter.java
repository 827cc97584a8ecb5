/*
 * Binds a list of PapaDevice entries into RecyclerView rows that show a number badge, the device
 * name, and lock and host icons, and turns taps on a row into commands or a host permission
 * dialog. A touch-up on the name sends command 1 through udpService and records that row's
 * position and status, so later binds draw the row in the pressed colour until the device's status
 * or the list size changes. A tap on the lock container sends command 2 and flips the local lock
 * flag. A tap on the host container posts a delayed message to uiHandler, which starts the dialog
 * activity. Listeners learn their row from the position that binding stores in each view's tag.
 */
package com.torsavel.mobile.smallball;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.util.ResourceIds;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.dialog.GiveupHostPermissionDialogactivity;

import java.util.List;

public final class DeviceAdapter extends
        RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private DeviceCallback callback;

    private List<PapaDevice> devices;


    /**
     * The name view that last got ACTION_DOWN; isViewPressed asks it for its current pressed
     * state, and the field is never cleared afterwards.
     */
    private View pressedView = null;

    /**
     * Position of the row whose name got the last accepted tap, or -1 for none; binding keeps that
     * row in the pressed colour while its device status still equals clickedStatus.
     */
    private int clickedPosition = -1;

    /**
     * Status of the tapped device at the moment of the tap, or -1 when no tap is pending.
     */
    private int clickedStatus = -1;

    /**
     * List size recorded at the last bind or tap; a different size at bind time resets the clicked
     * state, since the stored position may then point at another device.
     */
    private int lastItemCount = 0;

    /**
     * Time in milliseconds of the last tap that got through, used with selectedIp3 and selectedIp4
     * for the 1200 ms repeat check.
     */
    private long lastClickTime = 0;

    /**
     * The ip3 and ip4 of the last tapped device start at 0 and 0, so a first tap on a device with
     * that pair is checked against lastClickTime of 0.
     */
    private int selectedIp3 = 0;

    private int selectedIp4 = 0;

    /**
     * Keeps the caller's list itself, so changes the caller makes show up once the adapter is
     * notified.
     */
    public DeviceAdapter(List<PapaDevice> devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder viewHolder, final int position) {
        final PapaDevice papaDevice;
        int type;
        // A position past the end of the list leaves the recycled row as it was.
        if (devices.size() > position) {

            papaDevice = devices.get(position);

			viewHolder.nameView.setText(papaDevice.name);
            // The badge is one-based: position 0 shows "1".
            viewHolder.devNumberButton.setText(position + 1 + "");
            // The touch and click listeners read these tags back as Integer to find their device.
            viewHolder.nameView.setTag(Integer.valueOf(position));
            viewHolder.lockContainer.setTag(Integer.valueOf(position));
            viewHolder.hostContainer.setTag(Integer.valueOf(position));

            type = papaDevice.playDeviceType;
            // On a size change, clickedPosition is cleared before it is used below, so a stale
            // position can't highlight the wrong row.
            if (lastItemCount != getItemCount()) {
                lastItemCount = getItemCount();
                clickedPosition = -1;
                clickedStatus = -1;
            }
            // Status 1 gets the playing icon and a selected name; any other value gets the
            // connected icon and an unselected name. The clicked row's name is left to the block
            // below.
            if (papaDevice.status != 1) {
				viewHolder.devNumberButton.setBackgroundResource(ResourceIds.getMipmapResource("zk_connected_icon"));
                if (clickedPosition!= position)
                {
                    viewHolder.nameView.setTextColor(ClientApplication.getInstance().getResources().getColorStateList(R.drawable.text_font_style));
                    viewHolder.nameView.setSelected(false);
                }
            } else {
				viewHolder.devNumberButton.setBackgroundResource(ResourceIds.getMipmapResource("zk_playing_icon"));
                if (clickedPosition != position) {
                    viewHolder.nameView.setTextColor(ClientApplication.getInstance().getResources().getColorStateList(R.drawable.text_font_style));
                    viewHolder.nameView.setSelected(true);
                }
            }


            // For the clicked row, a status that differs from the one seen at tap time (say tapped
            // at 0, now 1) means the command took effect. The row goes back to normal colours with
            // selection matching the new status, and the click is cleared. Otherwise the row stays
            // in the pressed colour.
            if (clickedPosition == position) {
                if (clickedStatus != papaDevice.status) {
                    DebugLog.logDebug("tv_client_name_ontouch", "onBindViewHolder() cur_click_playstatus=" + clickedStatus +  ",papaDevice.status=" + papaDevice.status + "" + ",i=" + position);
                    viewHolder.nameView.setTextColor(ClientApplication.getInstance().getResources().getColorStateList(R.drawable.text_font_style));
                    viewHolder.nameView.setSelected(papaDevice.status == 1);
                    clickedPosition = -1;
                    clickedStatus = -1;
                } else {
                    viewHolder.nameView.setTextColor(ClientApplication.getInstance().getResources().getColor(R.color.floatview_content_pressed));
                }
            }

            // Only a flag equal to 1 shows the locked or host icon; every other value shows the
            // unlocked or non-host icon.
            viewHolder.lockIcon.setBackgroundResource(papaDevice.zkLock == 1 ? ResourceIds.getMipmapResource("zk_lock") : ResourceIds.getMipmapResource("zk_unlock"));
            viewHolder.hostIcon.setBackgroundResource(papaDevice.zkHost == 1 ? ResourceIds.getMipmapResource("zk_host") : ResourceIds.getMipmapResource("zk_nonhost"));

            // Types 5, 6 and 7 show the lock control only while status is 1, other types always
            // show it. Only type 0 shows the host control.
            if (type == 5 || type == 6 || type == 7) {
                viewHolder.lockContainer.setVisibility(papaDevice.status == 1 ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.lockContainer.setVisibility(View.VISIBLE);
            }
            if (type == 0) {
                viewHolder.hostContainer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hostContainer.setVisibility(View.GONE);
            }

            // The divider is hidden on the last row: with 3 devices, position 2 has none.
            if (devices.size() == position + 1) {
                viewHolder.dividerView.setVisibility(View.GONE);
            } else {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		// Inflating with a null parent drops the layout's own root params, so width and height are
		// set by hand below.
		final View view = inflater.inflate(R.layout.floatview_item, null);
		

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Row height comes from the float_item_height dimension, converted to whole pixels.
        params.height = ClientApplication.getInstance().getApplicationContext().getResources().getDimensionPixelOffset(R.dimen.float_item_height);

        view.setLayoutParams(params);

        return new DeviceViewHolder(view);
    }

    public void setCallback(final DeviceCallback callback) {
        this.callback = callback;
    }

    /**
     * False until some name view has received ACTION_DOWN.
     */
    public boolean isViewPressed() {
        if (pressedView != null) {
            return pressedView.isPressed();
        }
        return false;
    }

    final class DeviceViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        public Button devNumberButton;
        public TextView nameView;
        public ImageView lockIcon;
        public ImageView hostIcon;
        public ImageView dividerView;
        public LinearLayout lockContainer;
        public LinearLayout hostContainer;
        public View rootLayout;

        public DeviceViewHolder(final View itemView) {
            super(itemView);

            // Apart from rootLayout, views are looked up by resource name through ResourceIds. A
            // lookup can yield null, so each wiring step below checks for it.
            rootLayout = itemView.findViewById(R.id.ll_root);
            devNumberButton = (Button) itemView.findViewById(ResourceIds.getIdResource("btn_dev_number"));
            nameView = (TextView) itemView.findViewById(ResourceIds.getIdResource("tv_client_name"));
            lockIcon = (ImageView) itemView.findViewById(ResourceIds.getIdResource("img_lock"));
            hostIcon = (ImageView) itemView.findViewById(ResourceIds.getIdResource("img_host"));
            dividerView = (ImageView) itemView.findViewById(ResourceIds.getIdResource("line_divider"));
            lockContainer = (LinearLayout) itemView.findViewById(ResourceIds.getIdResource("ll_img_lock"));
            hostContainer = (LinearLayout) itemView.findViewById(ResourceIds.getIdResource("ll_img_host"));
            // The icons are made non-clickable so that the containers, which carry the tag and
            // this listener, handle the tap.
            if (lockIcon != null) {
                lockIcon.setClickable(false);
            }
            if (hostIcon != null) {
                hostIcon.setClickable(false);
            }
            if (lockContainer != null) {
                lockContainer.setOnClickListener(this);
            }
            if (hostContainer != null) {
                hostContainer.setOnClickListener(this);
            }

            if (nameView != null) {
                nameView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int i = (Integer) v.getTag();
                        // ACTION_DOWN only remembers the view for isViewPressed; the command is
                        // sent on ACTION_UP.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            DebugLog.logDebug("tv_client_name_ontouch","event.getAction()="+event.getAction());
                            pressedView = v;

                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            DebugLog.logDebug("tv_client_name_ontouch","event.getAction()="+event.getAction());
                            // The tag may be stale if the list shrank since binding, so the
                            // position is checked against the current size.
                            if (i < devices.size()) {
                                PapaDevice papaDevice = devices.get(i);
                                if (papaDevice != null) {
                                    long now = System.currentTimeMillis();
                                    int localIp3 = papaDevice.ip3;
                                    int localIp4 = papaDevice.ip4;
                                    // ignore repeated taps on the same device within 1200 ms
                                    if (localIp3 == selectedIp3 && localIp4 == selectedIp4) {
                                        // Example: a tap on device (10, 5) at t=1000 passes;
                                        // another on (10, 5) at t=1800 returns here since 800 <
                                        // 1200. One at t=2300 passes because dropped taps don't
                                        // move lastClickTime.
                                        if (now - lastClickTime < 1200) {
											DebugLog.logDebug("tv_client_name_ontouch", "setOnTouchListener() difftime < 1200 ");
                                            return false;
                                        }
                                    }
                                    // Every tap that gets through starts the window, so a quick
                                    // second tap on the same device is dropped.
                                    lastClickTime = now;

                                    // lastItemCount is refreshed here so the next bind does not
                                    // reset the click just recorded.
                                    selectedIp3 = localIp3;
                                    selectedIp4 = localIp4;
                                    clickedPosition = i;
                                    clickedStatus = papaDevice.status;
                                    lastItemCount = getItemCount();
									// Command 1 carries the device's ip pair and its current lock
									// and host flags.
									ClientApplication.getInstance().udpService.sendCommand((byte) 1, papaDevice.ip3, papaDevice.ip4, papaDevice.zkLock, papaDevice.zkHost);
                                }
                            }
                        }
                        // Returning false leaves the event unconsumed, so the view's normal press
                        // and click handling still run.
                        return false;
                    }
                });
            }

        }

        @Override
        public void onClick(final View v) {
            int id = v.getId();
            // The position comes from the tag set in onBindViewHolder.
            int i = (Integer) v.getTag();
            if (i < devices.size()) {
                PapaDevice papaDevice = devices.get(i);
                if (papaDevice != null) {

                    DebugLog.logDebug("smallball_click", "tv_client_name click papaDevice=" + papaDevice.toString());
                    // The view id is compared against ids resolved by resource name, matching how
                    // the views were found.
                    if (id == ResourceIds.getIdResource("ll_img_lock")) {
						// The command is sent with the lock flag as it was before the toggle
						// below.
						ClientApplication.getInstance().udpService.sendCommand((byte) 2, papaDevice.ip3, papaDevice.ip4, papaDevice.zkLock, papaDevice.zkHost);
                        // 0 becomes 1 and any other value becomes 0. The full rebind from
                        // notifyDataSetChanged redraws the icon.
                        papaDevice.zkLock = papaDevice.zkLock == 0 ? 1 : 0;
                        notifyDataSetChanged();
                    } else if (id == ResourceIds.getIdResource("ll_img_host")) {
						// handleState(2) runs only when masterControlService is set; the dialog is
						// posted either way.
						if (ClientApplication.getInstance().masterControlService != null) {
							ClientApplication.getInstance().masterControlService.handleState(2);
						}
						// A device that holds host (zkHost 1) gets arg1 0, the give-up dialog. Any
						// other value gets arg1 1, the switch dialog. Each message carries a fresh
						// copy holding only ip, name and host flag.
						if (papaDevice.zkHost == 1)
                        {
                            PapaDevice devCopy = new PapaDevice(papaDevice.ip3, papaDevice.ip4);
                            devCopy.name = papaDevice.name;
                            devCopy.zkHost = papaDevice.zkHost;
                            Message giveupMsg = Message.obtain();
                            giveupMsg.what = What.DIALOG_GIVEUP_HOST_PERMISSION;
                            giveupMsg.arg1 = 0;
                            giveupMsg.obj = devCopy;
                            // Pending dialog messages are removed first, so two taps within 100 ms
                            // post a single dialog.
                            uiHandler.removeMessages(What.DIALOG_GIVEUP_HOST_PERMISSION);
                            uiHandler.sendMessageDelayed(giveupMsg, 100);
							
                        } else {
                            PapaDevice switchDevice = new PapaDevice(papaDevice.ip3, papaDevice.ip4);
                            switchDevice.name = papaDevice.name;
                            switchDevice.zkHost = papaDevice.zkHost;
                            Message switchMsg = Message.obtain();
                            switchMsg.what = What.DIALOG_GIVEUP_HOST_PERMISSION;
                            switchMsg.arg1 = 1;
                            switchMsg.obj = switchDevice;
                            uiHandler.removeMessages(What.DIALOG_GIVEUP_HOST_PERMISSION);
                            uiHandler.sendMessageDelayed(switchMsg, 100);
                        }

                    }
                }
            }

        }

    }

    /**
     * This runs on the thread whose Looper was current when the adapter was created. It turns
     * message DIALOG_GIVEUP_HOST_PERMISSION into the host permission dialog.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
			case What.DIALOG_GIVEUP_HOST_PERMISSION:
                PapaDevice device = (PapaDevice) msg.obj;
                String dialogTitle = null;
				// arg1 0 uses the give-up text. arg1 1 puts the device name into the switch text.
				// Any other value leaves the title null.
				if (msg.arg1 == 0){
					dialogTitle = ClientApplication.getInstance().getText(R.string.giveup_host_permission).toString();
				}
				else if (1 == msg.arg1) {
					dialogTitle = String.format(ClientApplication.getInstance().getText(R.string.switch_host_permission).toString(), device.name);
				}
				
                // The shared flag is raised before the activity starts.
                DeviceManager.hostDialogShown = true;
				
				// open the giveup host permission dialog activity
                Intent intent = new Intent(ClientApplication.getInstance(), GiveupHostPermissionDialogactivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The dialog activity reads the title and the device's ip pair and flags under
                // these extra keys.
                intent.putExtra("dlg_title", dialogTitle);
                intent.putExtra("dev_ip_3", device.ip3);
                intent.putExtra("dev_ip_4", device.ip4);
                intent.putExtra("dev_zk_lock", device.zkLock);
                intent.putExtra("dev_zk_host", device.zkHost);
				
                ClientApplication.getInstance().startActivity(intent);
                break;
            default:
                break;
            }
        }
    };

}
