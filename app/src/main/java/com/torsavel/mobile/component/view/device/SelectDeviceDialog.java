/*
 * Shows a dialog that lists found devices, lets the user pick one, and sends the choice, or a
 * request for another way to connect, to the app's global handler. Callers push data in through
 * updateDevices, showState, setSearching and the waiting methods. DeviceAdapter draws the rows and
 * writes the user's pick into selectedIp, which the OK button forwards to MainActivity. The layout
 * is inflated once, but findViews runs again on every show, so the connect mode is read again and
 * the listeners are attached again each time. A saved scroll position survives each adapter
 * rebuild.
 */
package com.torsavel.mobile.component.view.device;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.SmallBallManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.activity.MainActivity;
import com.torsavel.mobile.ui.activity.QRCodeScanActivity;
import com.torsavel.mobile.ui.adapter.utils.CommonAdapter;
import com.torsavel.mobile.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public final class SelectDeviceDialog extends Dialog implements View.OnClickListener {
    private TextView titleText;
    private TextView tipText;
    private TextView tipClickText;
    private TextView acrossIpButton;
    private ListView deviceList;
    private TextView cancelButton;
    private TextView okButton;
    private ViewGroup waitingLayout;

    private CommonAdapter<DeviceInfo> deviceAdapter;
    /**
     * Replaced as a whole by updateDevices. The OK handler and showState check it for null before
     * use.
     */
    private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

    private TextView scanQrText;

    /**
     * Pixel offset of the first visible row's top. It is saved when scrolling stops and passed to
     * setSelectionFromTop after each adapter rebuild.
     */
    private int savedScrollTop = 0;

    /**
     * Adapter position of the first visible row, saved together with savedScrollTop so that a
     * rebuilt list keeps the user's place.
     */
    private int savedFirstPosition = 0;
    private View contentView;

    private MainActivity activity;

    private View divider1 = null;
    private View acrossIpDivider = null;

    /**
     * IP chosen in the list. It is written by updateDevices and by DeviceAdapter's row click, and
     * read when OK is pressed. It has package access so the adapter can reach it.
     */
    String selectedIp;
    /**
     * Set to 0 before each adapter rebuild, and to 1 by DeviceAdapter when a bound row's IP equals
     * selectedIp.
     */
    int hasSelection = 0;

    /**
     * The context must be a MainActivity, otherwise the cast throws ClassCastException.
     */
    public SelectDeviceDialog(Context context) {
        this(context, R.style.dialogTheme);
        activity = (MainActivity) context;
    }

    private SelectDeviceDialog(Context context, int theme) {
        super(context, theme);
        activity = (MainActivity) context;
        // Inflated with no parent, so onCreate supplies the layout params. Views are looked up at
        // once, so update calls made before show() already find them.
        contentView = View.inflate(context, R.layout.dialog_select_device, null);

        findViews(contentView);

        // Touches outside the dialog are ignored. Only Cancel, OK, or the back key while the
        // dialog is cancelable close it.
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Called from the constructor and again from show(). Each call applies the current connect
     * mode and attaches the click and scroll listeners again.
     */
    private void findViews(View view) {
        titleText = (TextView) view.findViewById(R.id.dialog_title);
        tipText = (TextView) view.findViewById(R.id.tv_device_tip);
        tipClickText = (TextView) view.findViewById(R.id.tv_tip_click);
        acrossIpButton = (TextView) view.findViewById(R.id.across_ip_connect);
        deviceList = (ListView) view.findViewById(R.id.lv_devices);
        cancelButton = (TextView) view.findViewById(R.id.dialog_cancel);
        okButton = (TextView) view.findViewById(R.id.dialog_ok);
        scanQrText = (TextView) view.findViewById(R.id.scan_qr_to_connect);
        waitingLayout = (ViewGroup) view.findViewById(R.id.layout_waiting);
        divider1 = view.findViewById(R.id.view_v_1);
        acrossIpDivider = view.findViewById(R.id.view_v_2);

        // The connect mode is read from SmallBallManager.getAcrossIpMode(). Only 0 and 1 change
        // visibility; any other value leaves the layout defaults in place.
        int connectMode = SmallBallManager.getAcrossIpMode();
        DebugLog.logDebug("acrossip_debug", "SelectDeviceDialog findView() m_tag_mobile_dev_connect_type=" + connectMode);

        // 0: local Wi-Fi connection, 1: across-IP connection
        if (connectMode == 0) {
            divider1.setVisibility(View.VISIBLE);
            acrossIpDivider.setVisibility(View.GONE);

            scanQrText.setVisibility(View.VISIBLE);
            tipClickText.setVisibility(View.VISIBLE);
            acrossIpButton.setVisibility(View.GONE);
        } else if (1 == connectMode) {
            divider1.setVisibility(View.GONE);
            acrossIpDivider.setVisibility(View.GONE);

            scanQrText.setVisibility(View.GONE);
            tipClickText.setVisibility(View.GONE);
            acrossIpButton.setVisibility(View.VISIBLE);
        }

        tipClickText.setOnClickListener(this);
        acrossIpButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        scanQrText.setOnClickListener(this);

        // This runs after the mode switch, so the scan-QR entry ends hidden in every mode,
        // including mode 0, which has just made it visible.
        scanQrText.setVisibility(View.GONE);

        deviceList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 0 is AbsListView.SCROLL_STATE_IDLE, so the position is saved only once scrolling
                // stops, not on every scroll frame.
                if (0 == scrollState) {
                    savedFirstPosition = deviceList.getFirstVisiblePosition();
                    View v = deviceList.getChildAt(0);
                    // An empty list has no child 0, so the offset falls back to 0.
                    savedScrollTop = (v == null) ? 0 : v.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // contentView has no parent, so the window gets explicit wrap-content params here.
        setContentView(contentView, linearParams);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show(), so each time the dialog opens the layout reflects the value
        // SmallBallManager returns at that moment.
        findViews(contentView);
    }

    public void showWaiting() {
        // Guards against a layout that has no waiting view; in that case the buttons are left
        // untouched.
        if (null == waitingLayout) {
            return;
        }
        waitingLayout.setVisibility(View.VISIBLE);
        cancelButton.setTextColor(Color.LTGRAY);
        okButton.setTextColor(Color.LTGRAY);
        scanQrText.setTextColor(Color.LTGRAY);
        tipClickText.setTextColor(Color.LTGRAY);
        cancelButton.setEnabled(false);
        okButton.setEnabled(false);
        scanQrText.setEnabled(false);
        tipClickText.setEnabled(false);
        // With the buttons disabled and the dialog not cancelable, the user cannot leave until
        // hideWaiting runs, for example through showState(2) or setSearching(true).
        setCancelable(false);
    }

    public void showState(int state) {
        // Every state, including unknown values, first empties the list and asks the adapter to
        // redraw.
        if (deviceAdapter != null && devices != null) {
            devices.clear();
            deviceAdapter.notifyDataSetChanged();
        }
        // States 1 and 3 only change the tip text, and state 2 only ends the waiting state. Any
        // other value changes nothing more.
        switch (state) {
            case 1:
                tipText.setText(activity.getResources().getText(R.string.tip_network_connecting));
                break;
            case 2:
                hideWaiting();
                break;
            case 3:
                tipText.setText(activity.getResources().getText(R.string.tip_disconnect_device));
                break;
            default:
                break;
        }
    }

    public void setTipText(String text) {
        tipText.setText(text);
    }

    /**
     * Replaces the list, rebuilds the adapter and restores the saved scroll position. A null list
     * returns early and leaves devices null.
     */
    public void updateDevices(List<DeviceInfo> list, String currentIP, int search) {
        devices = list;
        if (devices == null || devices.size() < 0) {
            return;
        }
        // The count is added only when there are more than three entries. Four devices give the
        // title followed by "(4)"; three give the plain title.
        if (devices.size() > 3) {
            titleText.setText(activity.getText(R.string.window_dialog_title) + "(" + devices.size() + ")");
        } else {
            titleText.setText(activity.getText(R.string.window_dialog_title));
        }

        // selectedIp follows currentIP when search is 0, when nothing is selected yet, or when
        // exactly one device is listed. Otherwise the user's pick survives the refresh: for
        // example, with search 1, a pick already made and three devices, the pick is kept.
        if (search == 0 || selectedIp == null || list.size() == 1) {
            selectedIp = currentIP;
        }

        // Cleared before the new adapter binds any rows, so it ends at 1 only if some row matches
        // selectedIp.
        hasSelection = 0;
        deviceAdapter = new DeviceAdapter(this, activity, devices, R.layout.item_device_list);

        deviceList.setAdapter(deviceAdapter);

        // A new adapter would otherwise show the list from the top. This restores the place saved
        // by the idle scroll listener.
        deviceList.setSelectionFromTop(savedFirstPosition, savedScrollTop);
    }

    public void setSearching(boolean search) {
        if (search) {
            // The searching tip appears only when the UDP service exists, but the waiting state
            // ends in either case.
            if (ClientApplication.getInstance().udpService != null) {
                tipText.setText(activity.getResources().getText(R.string.tip_network_searching));
            }
            hideWaiting();
        } else {
            tipText.setText(activity.getResources().getText(R.string.tip_disconnect_device));
        }
    }

    public void hideWaiting() {
        if (null == waitingLayout) {
            return;
        }
        // Undoes showWaiting: restores the normal colors, enables the four controls again and
        // makes the dialog cancelable.
        waitingLayout.setVisibility(View.GONE);
        cancelButton.setTextColor(activity.getResources().getColor(R.color.color_connecting_tips));
        okButton.setTextColor(activity.getResources().getColor(R.color.color_connecting_tips));
        scanQrText.setTextColor(activity.getResources().getColor(R.color.color_selectdevice_selector));
        tipClickText.setTextColor(activity.getResources().getColor(R.color.color_selectdevice_selector));
        cancelButton.setEnabled(true);
        okButton.setEnabled(true);
        scanQrText.setEnabled(true);
        tipClickText.setEnabled(true);
        setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        // Each clickable view is routed here by its id. Only Cancel and OK dismiss the dialog.
        int id = v.getId();
        if (id == R.id.tv_tip_click) {
            SystemUtils.openWifiSettings(activity);
        } else if (id == R.id.across_ip_connect) {
            Message msg = Message.obtain();
            // This posts DIALOG_ACROSS_IP_CONNECT with arg1 0 to the global handler. The dialog
            // does not close.
            msg.what = What.DIALOG_ACROSS_IP_CONNECT;
            msg.arg1 = 0;
            HandlerManager.getInstance().sendMessage(msg);
        } else if (id == R.id.dialog_cancel) {
            dismiss();
        } else if (id == R.id.dialog_ok) {
            // The pick is forwarded as DIALOG_SWICH_DEVICE to MainActivity only when devices are
            // listed and an IP is selected. The dialog is dismissed either way.
            if (devices != null && devices.size() > 0) {
                if (selectedIp != null) {
                    HandlerManager.getInstance().sendMessage(MainActivity.class.hashCode(), What.DIALOG_SWICH_DEVICE, selectedIp);
                }
            }
            dismiss();
        } else if (id == R.id.scan_qr_to_connect) {
            // The first match wins, checked in the order mirror, video, music, photo, and each
            // counts whether playing or already played. For example, video and music both active
            // give 2.
            int scanReason = 0;
            if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
                scanReason = 1;
            } else if (AppStatusManager.isPlayingVideo() || AppStatusManager.isPlayedVideo()) {
                scanReason = 2;
            } else if (AppStatusManager.isPlayingMusic() || AppStatusManager.isPlayedMusic()) {
                scanReason = 3;
            } else if (AppStatusManager.isPlayingPhoto() || AppStatusManager.isPlayedPhoto()) {
                scanReason = 4;
            }
            // While any of these media modes applies, the scanner is not opened. A
            // DIALOG_CHANGE_MODE message carrying the reason in arg2 goes to the handler instead.
            if (scanReason != 0) {
                Message msg = Message.obtain();
                msg.what = What.DIALOG_CHANGE_MODE;
                msg.arg1 = 8;
                msg.arg2 = scanReason;
                HandlerManager.getInstance().sendMessage(msg);
                return;
            }

            // udpService is not null-checked here, unlike in setSearching. The scan is paused
            // before the scanner activity opens.
            ClientApplication.getInstance().udpService.pauseScan();
            // Sets up a ZXing scan limited to QR codes, shown by QRCodeScanActivity on camera 0,
            // with no beep and with the barcode image kept. The result comes back to the activity.
            IntentIntegrator integrator = new IntentIntegrator(activity);
            integrator.setDesiredBarcodeFormats(new String[]{IntentIntegrator.QR_CODE});
            integrator.setCaptureActivity(QRCodeScanActivity.class);
            integrator.setPrompt(activity.getString(R.string.put_qrcode_and_connect));
            integrator.setCameraId(0);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(true);
            integrator.initiateScan();
        }
    }

    public void markTipClickConnected() {
        // Turns the Wi-Fi tip link green. hideWaiting and resetAcrossIpColor put back its selector
        // color.
        tipClickText.setTextColor(Color.GREEN);
    }

    public void resetAcrossIpColor() {
        // Restores tipClickText, not acrossIpButton, to its selector color, undoing
        // markTipClickConnected.
        tipClickText.setTextColor(activity.getResources().getColor(R.color.color_selectdevice_selector));
    }

}
