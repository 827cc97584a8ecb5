/*
 * Runs the main screen of a screen-casting client. It discovers receivers on the Wi-Fi network
 * through the bound UdpService, shows which receiver is selected, and builds the function grid
 * from that receiver's capability bits. It also starts and stops screen mirroring with a
 * MediaProjection and can join a Wi-Fi network read from a scanned QR code. Most control arrives
 * as handler messages in handleMessages, which calls setTipStatus, refreshFuncModes and
 * setScreenState to keep the views in step with the static state in DeviceManager,
 * AppStatusManager and SmallBallManager. Starting a mirror follows a fixed order: overlay
 * permission, then the capture prompt (request 17), then an optional PIN check, then
 * startScreenCapture.
 */
package com.torsavel.mobile.ui.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.DialogManager;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.NamedValue;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.SmallBallManager;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.view.device.QrCodeErrorDialog;
import com.torsavel.mobile.component.view.device.SelectDeviceDialog;
import com.torsavel.mobile.component.view.device.WifiInfoDialog;
import com.torsavel.mobile.smallball.FeituBoxMasterControlService;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.adapter.FunctionAdapter;
import com.torsavel.mobile.ui.callback.ActionCallback;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.SystemUtils;
import com.torsavel.mobile.util.TransmitPrefs;
import com.torsavel.mobile.util.WifiAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the title bar, the device tip area and the start button, and as
 * the listener for taps on function-grid items. Messages posted through the BaseActivity handler
 * arrive in handleMessages.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, FunctionAdapter.FunctionClickListener {
	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Comes either from the service's existing projection (requestScreenCapture) or from
	 * projectionManager after request 17. startScreenCapture passes it to sendMirrorPlay, and
	 * START_MIRROR schedules the capture start only while it is non-null.
	 */
	public MediaProjection mediaProjection;
	/**
	 * Created the first time an automatic Wi-Fi join fails. While it is showing, setTipStatus does
	 * not auto-open the device dialog. Its state also decides whether closing the device dialog
	 * removes the service's floating layout.
	 */
	WifiInfoDialog wifiPasswordDialog;
	/**
	 * Alpha values double as an enabled flag. onClick and onFunctionClick act only when
	 * mirrorFuncLayout's alpha equals 1.0, so setTipStatus enables or disables the whole function
	 * area by choosing between these two values.
	 */
	private float dimmedAlpha;
	private float fullAlpha;
	private ImageView backImage;
	private TextView backText;
	private ImageView settingImage;
	private TextView titleText;
	private RelativeLayout deviceTipLayout;
	private ImageView arrowImage;
	private TextView deviceTipText;
	private TextView tipClickText;
	private LinearLayout mirrorFuncLayout;
	private ImageView connectingImage;
	private ImageView screenStateIcon;
	private TextView screenStateText;
	private TextView screenControlText;
	private GridView functionGrid;
	private MediaProjectionManager projectionManager;
	/**
	 * Set when start is pressed while non-mirror media or a photo is playing. The next
	 * setStartButtonBusy(false), for example from STOP_MOVIE, then runs the permission check and
	 * capture request instead of just restoring the button. A runnable clears it after 10 s.
	 */
	private boolean pendingStartMirror;
	private WifiManager wifiManager;
	private FunctionAdapter functionAdapter;
	private AnimationDrawable connectingAnimation;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private TipStatus tipStatus;
	/**
	 * Window in milliseconds for a second back press to exit, armed by onBackPressed.
	 */
	private final int exitTipDelay;
	private List<NamedValue> functionItems = new ArrayList<>();
	private List<DeviceInfo> deviceList = new ArrayList<>();
	/**
	 * Set by startScreenCapture. START_MIRROR uses it to delay the capture start until at least
	 * refreshIntervalMs have passed since this time.
	 */
	private long lastCaptureStartTime = 0;
	public WifiAdmin wifiHelper;
	private int refreshIntervalMs = 1000;
	/**
	 * Codes accepted by setScreenState: 0 connecting, 1 started, 2 stopped.
	 */
	private final int stateConnecting;
	private final int stateStarted;
	private final int stateStopped;
	/**
	 * Publishes the bound UdpService into the ClientApplication singleton, which is where every
	 * other method reads it. Until onServiceConnected runs, that reference is null, which is why
	 * several paths check it first.
	 */
	private ServiceConnection udpServiceConnection;
	UdpService.StateListener udpCallback;
	/**
	 * Throttles setTipStatus, which rebuilds an open device dialog at most once per 2000 ms
	 * through showDeviceDialog.
	 */
	private long lastTipUpdateTime;
	private long lastDeviceSearchTime;
	/**
	 * Timestamps used for click throttling: refresh clicks need 2000 ms between them, and capture
	 * requests need 1200 ms.
	 */
	private long lastRefreshClickTime;
	private long lastCaptureClickTime;
	private long lastClickTime;
	/**
	 * Guards the upgrade check that networkChanged starts on a background thread. It is set only
	 * after the check has run.
	 */
	boolean upgradeChecked;
	/**
	 * Result of DeviceManager.checkFloatPermission. Every caller treats 0 as permission granted
	 * and anything else as a reason to open the overlay settings.
	 */
	int floatPermissionState;
	private Handler uiHandler;
	/**
	 * Requested under code 1000 when a REQUEST_PERMISSION message arrives. The location set below
	 * is requested under code 1001 from networkChanged.
	 */
	private static String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
	SelectDeviceDialog deviceListDialog;
	QrCodeErrorDialog qrResultDialog;
	Intent serviceIntent;
	/**
	 * Once true, a NODEVICE or UNCONNECTED status no longer opens the device dialog by itself. It
	 * is set on that first automatic opening or whenever a DEVICE or DEVICES status is applied.
	 */
	private boolean deviceDialogShown;
	private boolean exitPending;
	/**
	 * True while a scan is outstanding. GET_DEVICE_LIST_OK clears it, so a GET_DEVICE_LIST_TIMEOUT
	 * that arrives after a successful reply is ignored.
	 */
	private boolean refreshPending;
	/**
	 * Null after a disconnect, which makes showDeviceDialog show the wifi_disconnected tip instead
	 * of the network name.
	 */
	private String currentSsid;
	/**
	 * Credentials taken from a scanned QR code. verifyWifiConnection clears them once the join
	 * succeeds or the manual-connect dialog has shown them. While wifiSsid is set, wifiOn can
	 * resume the join.
	 */
	String wifiSsid;
	String wifiPassword;
	/**
	 * Stored by REQUEST_PERMISSION so that the result for request code 1000 can be reported back
	 * to whoever asked.
	 */
	private ActionCallback permissionCallback;
	private int lastSelectedMode;
	private int selectedFuncMode;
	/**
	 * Set to 1 by a manual refresh click. The next GET_DEVICE_LIST_OK, or a pending scan timeout,
	 * shows the refresh toast and resets it to 0.
	 */
	private int refreshConfigFlag;

	public MainActivity() {
		tipStatus = TipStatus.NODEVICE;
		exitTipDelay = 3000;
		dimmedAlpha = 0.3f;
		fullAlpha = 1.0f;
		stateConnecting = 0;
		stateStarted = 1;
		stateStopped = 2;

		uiHandler = null;
		serviceIntent = null;
		deviceDialogShown = false;
		lastSelectedMode = 0;
		selectedFuncMode = 0;
		refreshConfigFlag = 0;
		udpServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				DebugLog.logInfo("name=" + name + ", service=" + service);
				// The cast to UdpService.LocalBinder works only because the service runs in this
				// process and returns its local binder.
				ClientApplication.getInstance().udpService = ((UdpService.LocalBinder) service).getService();
				ClientApplication.getInstance().udpService.setStateListener(MainActivity.this.udpCallback);
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
			}
		};

		udpCallback = new UdpService.StateListener() {
		};
		lastCaptureClickTime = 0L;
		lastClickTime = 0L;
		wifiSsid = null;
		wifiPassword = null;
	}

	/**
	 * Called for STOP_MIRROR and REQUEST_TIMEOUT. The stopped UI is applied only when
	 * AppStatusManager already reports stopping or free; otherwise the current screen state stays.
	 * The service is always told to stop its projection, so udpService must already be bound.
	 */
	private void stopCasting() {
		clearToast();
		if (AppStatusManager.isStopingMirror() || AppStatusManager.isFree()) {
			setScreenState(stateStopped);
		}
		if (serviceIntent != null) {
			stopService(serviceIntent);
			serviceIntent = null;
		}
		ClientApplication.getInstance().udpService.stopMediaProjection();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		DebugLog.logLocation();
		super.onNewIntent(intent);
	}

	/**
	 * Opens a settings screen so the user can grant overlay permission. Devices whose board and
	 * brand properties both match the checked substrings get the app-details page; all others get
	 * the overlay-permission page. Both return under request 1001, and onActivityResult then
	 * rechecks the permission. The location permission request also uses 1001, but its answer goes
	 * to onRequestPermissionsResult.
	 */
	private void requestAlertWindowPermission() {
		String board = SystemUtils.getSystemProperty("ro.product.board");
		String brand = SystemUtils.getSystemProperty("ro.product.brand");
		boolean isMeizuPhone = false;
		if (board != null && board.toLowerCase().contains("m5s")) {
			if (brand != null && brand.toLowerCase().contains("meizu")) {
				isMeizuPhone = true;
			}
		}
		new StringBuilder("requestAlertWindowPermission() brand=").append(brand).append(", board=").append(board)
				.append("; isMeizuPhone=").append(isMeizuPhone);
		if (isMeizuPhone) {
			Uri meizuPackageURI = Uri.parse("package:" + this.getPackageName());
			Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, meizuPackageURI);
			settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(settingIntent, 1001);
		} else {
			Intent settingIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			settingIntent.setData(Uri.parse("package:" + this.getPackageName()));
			startActivityForResult(settingIntent, 1001);
		}
	}

	/**
	 * Joins the network named by the QR code. If already connected to it, the join just reports
	 * success. Otherwise it drops any saved profile for that SSID, then either enables a
	 * still-saved profile or tries up to three rounds of building a profile (flag true, then
	 * false) and adding it until one is enabled. After 6 s it checks the result.
	 */
	private void verifyWifiConnection() {
		String ssid = getCurrentSsid(this);
		// getCurrentSsid strips quotes only on newer APIs, so both the quoted and the bare form of
		// wifiSsid are accepted as a match.
		if (!ssid.equals("NULL") && (ssid.equals("\"" + wifiSsid + "\"") || ssid.equals(wifiSsid))) {
			if (deviceListDialog != null) {
				deviceListDialog.hideWaiting();
			}
			showToast(wifiSsid + " " + getString(R.string.connect_ok));
		} else {
			boolean removedResult = wifiHelper.removeNetwork(wifiSsid);
			DebugLog.logFormat(TAG, "wifi是否删除成功：isRemovedSuccess = " + removedResult);

			WifiConfiguration wifiConfiguration = wifiHelper.getConfiguration(wifiSsid);
			if (wifiConfiguration == null) {
				// Each of the three rounds makes two attempts, so at most six add-and-enable calls
				// are made. The loop stops at the first one that returns true.
				for (int i = 0; i < 3; i++) {
					WifiConfiguration conf = wifiHelper.getOrCreateConfiguration(wifiSsid, wifiPassword, true);
					if (wifiHelper.addAndEnableNetwork(conf)) {
						break;
					}

					conf = wifiHelper.getOrCreateConfiguration(wifiSsid, wifiPassword, false);
					if (wifiHelper.addAndEnableNetwork(conf)) {
						break;
					}
				}
			} else {
				DebugLog.logFormat(TAG, "wifi已保存，直接进行连接：apConfig.networkId = " + wifiConfiguration.networkId);
				wifiHelper.enableNetwork(wifiConfiguration);
			}

			// The 6000 ms delay gives the system time to associate before the SSID is read again.
			// An "unknown id" reading means the SSID could not be determined, so the check returns
			// without a toast and leaves wifiSsid set.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (deviceListDialog != null) {
						deviceListDialog.hideWaiting();
					}

					if (!TextUtils.isEmpty(wifiSsid)) {
						String connectedSsid = getCurrentSsid(MainActivity.this);
						if (connectedSsid.equals("unknown id")) {
							return;
						}

						if (!connectedSsid.equals("\"" + wifiSsid + "\"") && !connectedSsid.equals(wifiSsid)) {
							showToast(wifiSsid + " " + getString(R.string.connect_failed_need_manual_connect));

							// When the join failed and both credentials are known, the user gets
							// them in a dialog and the service shows them too. Clearing the fields
							// afterwards stops a later wifiOn from retrying this join.
							if (!TextUtils.isEmpty(wifiSsid) && !TextUtils.isEmpty(wifiPassword)) {
								if (wifiPasswordDialog == null) {
									wifiPasswordDialog = new WifiInfoDialog(MainActivity.this);
									wifiPasswordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
										}
									});
									wifiPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											// Closing the password dialog also closes the device
											// dialog, so neither dialog stays behind the other.
											if (deviceListDialog != null && deviceListDialog.isShowing()) {
												deviceListDialog.dismiss();
											}
										}
									});
								}
								wifiPasswordDialog.setWifiInfo(wifiSsid, wifiPassword);
								if (!wifiPasswordDialog.isShowing()) {
									wifiPasswordDialog.show();
								}
								if (deviceListDialog != null && deviceListDialog.isShowing()) {
									deviceListDialog.dismiss();
								}
								ClientApplication.getInstance().udpService.showWifiInfo(wifiSsid, wifiPassword);

								wifiSsid = null;
								wifiPassword = null;
							}
						} else {
							showToast(wifiSsid + " " + getString(R.string.connect_ok));
							wifiSsid = null;
							wifiPassword = null;
						}
					}
				}
			}, 6000);

		}
	}

	/**
	 * Returns bit offset of b as 0 or 1, and 0 for offsets outside 0..7. Example: b = 45 (binary
	 * 00101101), offset 2 gives 45 >> 2 = 11, and 11 & 1 = 1; offset 1 gives 22 & 1 = 0.
	 */
	private static byte getBit(byte b, int offset) {
		return offset > 7 || offset < 0 ? 0 : (byte) (1 & b >> offset);
	}

	/**
	 * Picks the SSID source by API level. Levels up to 26, and 28, use the WifiManager connection
	 * info with quotes removed from KitKat on. Level 27 uses the active network's extra info when
	 * connected. Every other case, including 27 with no connected network or no extra info,
	 * returns "unknown id", which callers compare against.
	 */
	public static String getCurrentSsid(Context context) {
		String ssid;
		if (Build.VERSION.SDK_INT <= 26 || Build.VERSION.SDK_INT == 28) {
			WifiManager wifi_service = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			assert wifi_service != null;
			WifiInfo wifiInfo = wifi_service.getConnectionInfo();
			ssid = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? wifiInfo.getSSID()
					: wifiInfo.getSSID().replace("\"", "");
			return ssid;
		}

		if (Build.VERSION.SDK_INT == 27) {
			ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			assert connManager != null;
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getExtraInfo() != null) {
					return networkInfo.getExtraInfo().replace("\"", "");
				}
			}
		}

		ssid = "unknown id";
		return ssid;
	}

	/**
	 * Maps a device count to a tip status. 0 gives NODEVICE when Wi-Fi is connected and
	 * UNCONNECTED otherwise, 1 gives DEVICE, and any other value gives DEVICES. For example, a
	 * count of 3 gives DEVICES.
	 */
	private void updateTipStatus(int status) {
		switch (status) {
			case 0:
				if (isWifiConnected) {
					setTipStatus(TipStatus.NODEVICE);
				} else {
					setTipStatus(TipStatus.UNCONNECTED);
				}
				break;
			case 1:
				setTipStatus(TipStatus.DEVICE);
				break;
			default:
				setTipStatus(TipStatus.DEVICES);
				break;
		}
	}

	/**
	 * Applies a tip status to the views, so it must be called on the UI thread. The lock
	 * serializes updates to deviceList and DeviceManager's selection from different callers.
	 */
	private synchronized void setTipStatus(TipStatus status) {
		tipStatus = status;
		switch (status) {
			case UNCONNECTED:
			case NODEVICE:
				// With no usable network or no devices, the cached list and the selection are
				// wiped and the function area is dimmed. The device dialog then opens
				// automatically, but only once and not over the password dialog.
				deviceList.clear();
				DeviceManager.clearDevices();
				DeviceManager.selectDevice(null);
				deviceTipLayout.setClickable(true);
				deviceTipText.setText(getResources().getText(R.string.tip_disconnect_device));
				deviceTipText.setTextColor(getResources().getColor(R.color.red));
				tipClickText.setText(R.string.tip_select_device);
				tipClickText.setVisibility(View.VISIBLE);
				arrowImage.setVisibility(View.VISIBLE);
				mirrorFuncLayout.setAlpha(dimmedAlpha);
				functionGrid.setAlpha(dimmedAlpha);
				deviceTipLayout.setBackgroundResource(R.color.device_connected);
				if (wifiPasswordDialog != null && wifiPasswordDialog.isShowing() || deviceDialogShown) {
					break;
				}

				deviceDialogShown = true;
				showDeviceDialog();
				break;
			case DEVICE:
			case DEVICES:
				deviceDialogShown = true;
				deviceList.clear();
				deviceList.addAll(DeviceManager.getDeviceList());

				// When nothing is selected yet, the last IP saved in preferences is reselected if
				// it is still present. For example, a saved .5 with a list of [.7, .9] ends the
				// loop at 2, so .7 is chosen. With an empty list the saved value, or "", is passed
				// on unchanged.
				if (DeviceManager.selectedIp == null) {
					lastDeviceSearchTime = System.currentTimeMillis();
					String lastSelectedIp = TransmitPrefs.getValue("spkey_last_selected_ip", "");

					int i;
					for (i = 0; i < deviceList.size(); i++) {
						if (lastSelectedIp.equals(deviceList.get(i).ip)) {
							break;
						}
					}
					// fall back to the first device when the last selected one is gone
					if (i >= deviceList.size() && deviceList.size() > 0) {
						lastSelectedIp = deviceList.get(0).ip;
					}

					DeviceManager.selectDevice(lastSelectedIp);
					refreshFuncModes(lastSelectedIp);
					// The newly chosen receiver is told about this client and the function grid is
					// rebuilt for it, without waiting for a reply.
					ClientApplication.getInstance().udpService.sendConnectNoReply(lastSelectedIp);
				}

				deviceTipLayout.setClickable(true);
				String deviceName = DeviceManager.getDeviceName(DeviceManager.selectedIp);
				deviceTipText.setText(String.format(getText(R.string.tip_connect_device).toString(), deviceName));
				// Setting lastTipUpdateTime here keeps the 2000 ms rebuild at the end of this
				// method from firing right after this refresh.
				if (deviceListDialog != null && deviceListDialog.isShowing()) {
					lastTipUpdateTime = System.currentTimeMillis();
					deviceListDialog.updateDevices(deviceList, DeviceManager.selectedIp, 1);
				}

				deviceTipText.setTextColor(getResources().getColor(R.color.text_devices));
				tipClickText.setText(R.string.tip_select_device);
				tipClickText.setVisibility(View.VISIBLE);
				arrowImage.setVisibility(View.VISIBLE);
				// Full alpha is what re-enables the start button and the function grid in the
				// click handlers.
				mirrorFuncLayout.setAlpha(fullAlpha);
				functionGrid.setAlpha(fullAlpha);
				deviceTipLayout.setBackgroundResource(R.color.transparent);
				break;
			case SEARCHING:
				deviceTipLayout.setClickable(false);
				deviceTipText.setText(getResources().getText(R.string.tip_network_searching));
				deviceTipText.setTextColor(getResources().getColor(R.color.text_devices));
				tipClickText.setVisibility(View.GONE);
				arrowImage.setVisibility(View.GONE);
				mirrorFuncLayout.setAlpha(dimmedAlpha);
				functionGrid.setAlpha(dimmedAlpha);
				deviceTipLayout.setBackgroundResource(R.color.device_connected);
				break;
			case CONNECTING:
				deviceTipLayout.setClickable(false);
				deviceTipText.setText(getResources().getText(R.string.tip_network_connecting));
				deviceTipText.setTextColor(getResources().getColor(R.color.text_devices));
				tipClickText.setVisibility(View.GONE);
				arrowImage.setVisibility(View.GONE);
				mirrorFuncLayout.setAlpha(dimmedAlpha);
				functionGrid.setAlpha(dimmedAlpha);
				deviceTipLayout.setBackgroundResource(R.color.device_connected);
				break;
			default:
				break;
		}

		// After any status change, an open dialog is rebuilt from DeviceManager at most once every
		// 2000 ms.
		if (deviceListDialog != null && deviceListDialog.isShowing()
				&& System.currentTimeMillis() - lastTipUpdateTime > 2000) {
			lastTipUpdateTime = System.currentTimeMillis();
			showDeviceDialog();
		}
	}

	/**
	 * Rebuilds the function grid for a receiver. Media and image are always listed. Only when the
	 * compatible id is at least 4 are more items added from the receiverConfig bits, read with
	 * getBit. Example: config 21 (binary 010101) sets bits 0, 2 and 4, so server screen, camera
	 * and remote are added, and because bit 5 is clear the ball width is reset.
	 */
	private void refreshFuncModes(String curDevice) {
		DeviceInfo device = DeviceManager.getDeviceInfo(curDevice);
		DeviceManager.selectedCompatibleId = DeviceManager.getCompatibleId();
		// selectedCompatibleId is updated before this early return, so it changes even when there is no
		// device or no adapter yet.
		if (device == null || functionAdapter == null || functionItems == null) {
			return;
		}

		functionItems.clear();
		functionItems
				.add(new NamedValue(getText(R.string.function_media).toString(), R.drawable.bg_function_audio_video));
		functionItems.add(new NamedValue(getText(R.string.function_image).toString(), R.drawable.bg_function_photo));
		if (DeviceManager.selectedCompatibleId >= 4) {
			byte config = device.receiverConfig;
			final byte config_cast_screen = getBit(config, 0);
			final byte config_cast_doc = getBit(config, 1);
			final byte config_cast_camera = getBit(config, 2);
			final byte config_cast_snapshoot = getBit(config, 3);
			final byte config_cast_remote_ctl = getBit(config, 4);
			final byte config_cast_remote_microphone = getBit(config, 5);
			new StringBuilder("refreshFuncModes(), receiverConfig=").append(config).append("; config_cast_screen=")
					.append(config_cast_screen).append("; config_cast_doc=").append(config_cast_doc)
					.append("; config_cast_camera=").append(config_cast_camera).append("; config_cast_snapshoot=")
					.append(config_cast_snapshoot).append("; config_cast_remote_ctl=")
					.append(config_cast_remote_ctl);

			// With the microphone bit clear, the master control service is set to state 0 and the
			// ball width to 0 under widthLock, so readers of the width never see it half-updated.
			if (config_cast_remote_microphone == 0) {
				SmallBallManager.widthLock.lock();
				if (ClientApplication.getInstance().masterControlService != null) {
					ClientApplication.getInstance().masterControlService.handleState(0);
				}
				SmallBallManager.ballWidth = 0;
				SmallBallManager.widthLock.unlock();
			}

			// && binds tighter than ||, so this item appears when bit 0 is set, or when the ball
			// width is 1 and the microphone bit is set. The remote item below uses the same rule
			// with bit 4.
			if (config_cast_screen == 1 || 1 == SmallBallManager.getBallWidth() && 1 == config_cast_remote_microphone) {
				functionItems.add(new NamedValue(getText(R.string.function_server_screen).toString(),
						R.drawable.bg_function_serverscreen));
			}

			if (config_cast_doc == 1) {
				functionItems.add(
						new NamedValue(getText(R.string.function_document).toString(), R.drawable.bg_function_document));
			}
			if (config_cast_camera == 1) {
				functionItems
						.add(new NamedValue(getText(R.string.function_carema).toString(), R.drawable.bg_function_camera));
			}
			if (config_cast_snapshoot == 1) {
				functionItems.add(new NamedValue(getText(R.string.function_server_snapshoot).toString(),
						R.drawable.bg_function_snapshot));
			}
			if (config_cast_remote_ctl == 1 || 1 == SmallBallManager.getBallWidth() && 1 == config_cast_remote_microphone) {
				functionItems.add(new NamedValue(getText(R.string.function_remote).toString(), R.drawable.bg_function_controller));
			}
		}

		// functionItems is the list handed to the adapter in onCreate, so clearing and refilling
		// it in place and then notifying is how the grid picks up the change.
		functionAdapter.notifyDataSetChanged();
	}

	/**
	 * true shows the button as pressed and unclickable. false restores it, unless a start was
	 * deferred by pendingStartMirror; then the flag is consumed and the flow goes on to the
	 * overlay-permission check and the capture request, after a 200 ms pause of the calling
	 * thread.
	 */
	private void setStartButtonBusy(boolean busy) {
		if (busy) {
			screenControlText.setPressed(true);
			screenControlText.setClickable(false);
			screenControlText.setBackgroundResource(R.drawable.bg_start_screen_press);
		} else if (pendingStartMirror) {
			pendingStartMirror = false;
			floatPermissionState = DeviceManager.checkFloatPermission();
			if (floatPermissionState == 0) {
				SystemClock.sleep(200L);
				requestScreenCapture();
			} else {
				requestAlertWindowPermission();
				Toast.makeText(this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
			}
		} else {
			screenControlText.setPressed(false);
			screenControlText.setClickable(true);
			screenControlText.setBackgroundResource(R.drawable.bg_screen_projection);
		}
	}

	/**
	 * Called once a QR code has produced valid credentials and CHANGE_WIFI_STATE is granted.
	 * Resetting wifiOpenTime first means only an enable done here arms wifiOn. If Wi-Fi is off it
	 * is switched on and verification waits for wifiOn; if it is on, verification runs now.
	 */
	private void startConnectSsid() {
		DebugLog.logVerbose("startConnectSsid start wifi connect , ssid = " + wifiSsid);

		// 请先连接ssid ,然后把 wifiOpenTime = 0 开检测是否连接成功
		if (wifiHelper == null) {
			wifiHelper = new WifiAdmin(this);
		}
		if (deviceListDialog != null && deviceListDialog.isShowing()) {
			deviceListDialog.showWaiting();
		}
		wifiOpenTime = 0;
		// 如果wifi没有打开，会先打开，然后再调用回调检测是否连接上
		if (wifiHelper.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			wifiHelper.enableWifi();
			wifiOpenTime = SystemClock.uptimeMillis();
		} else {
			verifyWifiConnection();
		}
	}

	/**
	 * Switches the UI to connecting, which also makes the button busy, then asks the service to
	 * start mirroring to the selected receiver with the current projection. The recorded time is
	 * what START_MIRROR later uses to space out the capture start.
	 */
	private void startScreenCapture() {
		this.setScreenState(this.stateConnecting);
		ClientApplication.getInstance().udpService.sendMirrorPlay(DeviceManager.selectedIp, this.mediaProjection);
		if (DeviceManager.getReceiverType() == 1) {
			clearToast();
			showToast(R.string.ready_touping);
		}
		this.lastCaptureStartTime = System.currentTimeMillis();
	}

	private void updateWifiInfo() {
		currentSsid = getCurrentSsid(this);
		new StringBuilder("getWIFISSID = ").append(currentSsid);

		DeviceManager.wifiSsid = currentSsid;

		WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String localIp = (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." + ((ipAddress >> 16) & 0xff)
				+ "." + (ipAddress >> 24 & 0xff);
		if (localIp == null) {
			localIp = currentSsid;
		}
		DeviceManager.localIp = localIp;
		if (DeviceManager.localIp != null) {
			int i = DeviceManager.localIp.lastIndexOf(".");
			DeviceManager.localIpSuffix = Integer.parseInt(DeviceManager.localIp.substring(i + 1));
			new StringBuilder(",GlobalData.LOCAL_IP=").append(DeviceManager.localIp)
					.append(",GlobalData.LOCAL_IP_SUFFIX=").append(DeviceManager.localIpSuffix);
		}

		if (deviceListDialog != null && deviceListDialog.isShowing()) {
			String tip = TextUtils.isEmpty(currentSsid) ? getText(R.string.wifi_disconnected).toString()
					: String.format(getText(R.string.tip_connect).toString(), currentSsid);
			deviceListDialog.setTipText(tip);
		}
	}

	/**
	 * State 0 shows the connecting animation and a busy button; 1 shows the cast icon and stop
	 * text; 2 shows the start text. Any other value leaves the views unchanged.
	 */
	final void setScreenState(int state) {
		DebugLog.logInfo("state=" + state);
		if (state == 0) {
			connectingImage.setVisibility(View.VISIBLE);
			screenStateIcon.setImageResource(R.drawable.icon_no_screen);
			connectingAnimation.start();
			screenStateText.setText(R.string.screen_noshare);
			screenControlText.setText(R.string.start_screen);
			setStartButtonBusy(true);
		} else if (state == 1) {
			connectingImage.setVisibility(View.GONE);
			screenStateIcon.setImageResource(R.drawable.icon_screen_has_been_cast);
			connectingAnimation.stop();
			screenStateText.setText(R.string.screen_shared);
			screenControlText.setText(R.string.stop_screen);
			setStartButtonBusy(false);
		} else if (state == 2) {
			screenStateIcon.setImageResource(R.drawable.icon_no_screen);
			connectingImage.setVisibility(View.GONE);
			connectingAnimation.stop();
			screenStateText.setText(R.string.screen_noshare);
			screenControlText.setText(R.string.start_screen);
			setStartButtonBusy(false);
		}
	}

	// Marks the upgrade tip as shown.
	static void markUpgradeChecked(MainActivity activity) {
		activity.upgradeChecked = true;
	}

	/**
	 * Package-level static accessor that lets code holding only an activity reference switch it to
	 * the started state.
	 */
	static void showMirrorStarted(MainActivity activity) {
		activity.setScreenState(activity.stateStarted);
	}

	/**
	 * Drops every known device and the selection, shows the no-device or disconnected tip for a
	 * count of 0, and resets the screen state to stopped.
	 */
	public final void clearDeviceList() {
		DebugLog.logDebug("MainActivity", "clearDeviceListUI()");
		this.deviceList.clear();
		DeviceManager.clearDevices();
		DeviceManager.selectDevice(null);
		updateTipStatus(0);
		setScreenState(2);
	}

	/**
	 * Continues a QR join only when startConnectSsid had to switch Wi-Fi on (wifiOpenTime > 0) and
	 * an SSID is still pending.
	 */
	@Override
	protected void wifiOn() {
		super.wifiOn();
		if (!TextUtils.isEmpty(wifiSsid) && wifiOpenTime > 0) {
			verifyWifiConnection();
		}
	}

	/**
	 * Creates the device dialog on first use, reloads it from DeviceManager and shows it if
	 * hidden. It then calls updateWifiInfo, which overwrites the tip with the freshly read SSID.
	 * The dismiss and cancel listeners are set again on every call and replace the earlier ones.
	 */
	private void showDeviceDialog() {
		if (deviceListDialog == null) {
			deviceListDialog = new SelectDeviceDialog(this);
		}

		deviceList.clear();
		deviceList.addAll(DeviceManager.getDeviceList());
		String tip = currentSsid == null ? getText(R.string.wifi_disconnected).toString()
				: String.format(getText(R.string.tip_connect).toString(), currentSsid);
		deviceListDialog.setTipText(tip);
		deviceListDialog.updateDevices(deviceList, DeviceManager.selectedIp, 0);
		deviceListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// On close, the service's floating layout is removed only when a password dialog
				// exists and is hidden. With no password dialog ever created, the early return
				// keeps the layout.
				deviceListDialog.resetAcrossIpColor();
				if (wifiPasswordDialog == null || wifiPasswordDialog.isShowing()) {
					return;
				}
				ClientApplication.getInstance().udpService.removeFloatingLayout();
			}
		});
		deviceListDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				deviceListDialog.resetAcrossIpColor();
				if (wifiPasswordDialog == null || wifiPasswordDialog.isShowing()) {
					return;
				}
				ClientApplication.getInstance().udpService.removeFloatingLayout();
			}
		});
		if (!deviceListDialog.isShowing()) {
			deviceListDialog.show();
		}
		updateWifiInfo();
	}

	/**
	 * Clicks within 1200 ms of the last accepted one are ignored. A service that is missing or
	 * fails checkMediaProjection falls back to the system capture prompt, whose result arrives
	 * as request 17.
	 */
	private void requestScreenCapture() {
		DebugLog.logInfo("click touping...");
		this.lastClickTime = System.currentTimeMillis();
		long spaceTime = this.lastClickTime - this.lastCaptureClickTime;
		if (spaceTime < 1200) {
			DebugLog.logVerbose("-----你点击过快-----,space_time=" + spaceTime);
		} else {
			this.lastCaptureClickTime = this.lastClickTime;
			if (ClientApplication.getInstance().udpService == null || ClientApplication.getInstance().udpService.checkMediaProjection() != 0) {
				startActivityForResult(this.projectionManager.createScreenCaptureIntent(), 17);
				return;
			}
			this.mediaProjection = ClientApplication.getInstance().udpService.getMediaProjection();

			// With a projection in hand, the selected receiver decides what happens next. An
			// unknown receiver restores the button. A receiver with no PIN starts mirroring now. A
			// PIN-protected one opens the PIN dialog, whose PIN_CODE_INPUT_OK message later calls
			// startScreenCapture. Any other isUsePinCode value does nothing here.
			DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(DeviceManager.selectedIp);
			if (deviceInfo == null) {
				setStartButtonBusy(false);
			} else if (deviceInfo.isUsePinCode == 0 || deviceInfo.PINCODE == 0) {
				startScreenCapture();
			} else if (deviceInfo.isUsePinCode == 1) {
				HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_INPUT_PINCODE);
				setStartButtonBusy(false);
			}
		}
	}

	/**
	 * onCreate dereferences uiHandler when it queues the first search, so this must have run
	 * before onCreate reaches that point.
	 */
	@Override
	public void initHandler() {
		DebugLog.logLocation();
		this.uiHandler = getHandler();
	}

	@Override
	public void handleMessages(Message msg, int what) {
		super.handleMessages(msg, what);
		switch (msg.what) {
			case What.REQUEST_TIMEOUT:
				showToast(R.string.request_timeout);
				stopCasting();
				synchronized (TimeoutLockObject.getInstance()) {
					DebugLog.logDebug(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
					TimeoutLockObject.getInstance().setLockFlag(1);
					TimeoutLockObject.getInstance().notify();
				}
				break;
			// Mirrors playback progress into the grid adapter and hides the bar once position
			// equals duration. For example, position 120 of duration 120 hides it.
			case What.UPDATE_POS_UI: // snapshot progress
				if (this.functionAdapter != null) {
					this.functionAdapter.setProgressVisibility(View.VISIBLE);
					this.functionAdapter.setMaxProgress(DeviceManager.nowPlaying.duration);
					DeviceManager.nowPlaying.position = ((Integer) msg.obj);
					this.functionAdapter.setProgress(DeviceManager.nowPlaying.position);
					if (DeviceManager.nowPlaying.position == DeviceManager.nowPlaying.duration) {
						this.functionAdapter.setProgressVisibility(View.GONE);
					}
				}
				break;
			case What.REQUEST_PERMISSION: // storage permission request
				this.permissionCallback = (ActionCallback) msg.obj;
				// Only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are
				// requested. The answer comes back in onRequestPermissionsResult under code 1000.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					DebugLog.logVerbose("We don't have permission so prompt the user");
					ActivityCompat.requestPermissions(this, storagePermissions, 1000);
				} else {
					DebugLog.logVerbose("We have permission so try again");
					if (this.permissionCallback != null) {
						this.permissionCallback.onPermissionGranted();
					}
				}
				break;
			case What.APP_HAS_UPDATE_TIPS:
				DeviceManager.manualUpdateCheck = false;
				break;
			case What.APP_UPDATE_NO_TIPS:
				// manualUpdateCheck is true only for an update check started by the user, so the
				// "no update" toast is shown only in that case.
				if (DeviceManager.manualUpdateCheck) {
					showToast(getString(R.string.updtae_no));
				}
				break;
			case What.APP_UPDATE_SUCCESS:
				showToast(getResources().getString(R.string.app_update_success));
				DialogManager.dismissCurrentDialog();
				if (DialogManager.progressBar != null) {
					DialogManager.progressBar.setProgress(0);
				}
				break;
			case What.APP_UPDATE_FAILED:
				showToast(getResources().getString(R.string.app_update_failed));
				DialogManager.dismissCurrentDialog();
				if (DialogManager.progressBar != null) {
					DialogManager.progressBar.setProgress(0);
				}
				break;
			case What.APP_UPDATE_PROGRESS:
				int progress = msg.arg1;
				if (DialogManager.progressBar != null) {
					DialogManager.progressBar.setProgress(progress);
				}
				break;
			case What.NETWORK_CANT_USE:
				DeviceManager.manualUpdateCheck = false;
				showToast(getString(R.string.network_cant_use));
				break;
			case 4204: // another receiver selected
				if (isWifiConnected) {
					// msg.obj is turned into a string by concatenation, so a null object becomes
					// "null", which never equals a selected IP. For a different receiver, any
					// active session is stopped and the old one left, then the new receiver is
					// selected, the grid rebuilt, the tip renamed and the new receiver contacted.
					String receiver_ip = "" + msg.obj;
					if (!receiver_ip.equals(DeviceManager.selectedIp)) {
						DeviceManager.incompatibleTipDone = false;
						if (ClientApplication.getInstance().udpService != null) {
							if (!AppStatusManager.isFree()) {
								ClientApplication.getInstance().udpService.stopAndLeave(AppStatusManager.getAddress());
							}
							ClientApplication.getInstance().udpService.leave(DeviceManager.selectedIp);
						}
						setScreenState(stateStopped);
						DeviceManager.selectDevice(receiver_ip);
						refreshFuncModes(receiver_ip);
						String deviceName = DeviceManager.getDeviceName(DeviceManager.selectedIp);
						deviceTipText
								.setText(String.format(getText(R.string.tip_connect_device).toString(), deviceName));
						ClientApplication.getInstance().udpService.sendConnectNoReply(receiver_ip);
					}
				}
				break;
			// Spaces the capture start from the last startScreenCapture. With refreshIntervalMs
			// 1000, a start 300 ms ago and a non-zero receiver type, the delay is 1000 - 300 = 700
			// ms; with receiver type 0 it is always 0. PlayLockObject is released whether or not a
			// projection exists.
			case What.START_MIRROR:
				DebugLog.logInfo("MainActivity -- startScreencap--");
				if (this.mediaProjection != null) {
					long now = System.currentTimeMillis();
					long delay = 0;
					if (now - this.lastCaptureStartTime <= (long) this.refreshIntervalMs
							&& DeviceManager.getReceiverType() != 0) {
						delay = (long) this.refreshIntervalMs - (now - this.lastCaptureStartTime);
					}
					sendHandlerPostDelayed(new CaptureStartRunnable(), delay);
				}
				synchronized (PlayLockObject.getInstance()) {
					DebugLog.logDebug(TAG, TAG + " handleMessages() case What.START_MIRROR");
					PlayLockObject.getInstance().setLockFlag(1);
					PlayLockObject.getInstance().notify();
				}
				break;
			case What.STOP_MIRROR:
				stopCasting();
				synchronized (StopLockObject.getInstance()) {
					DebugLog.logDebug(TAG, TAG + " handleMessages() case What.STOP_MIRROR");
					StopLockObject.getInstance().setLockFlag(1);
					StopLockObject.getInstance().notify();
				}
				break;
			case What.GET_DEVICE_LIST: // search devices
				if (ClientApplication.getInstance().udpService != null) {
					// Starts a broadcast search and shows the searching tip. The result arrives as
					// GET_DEVICE_LIST_OK or GET_DEVICE_LIST_TIMEOUT.
					ClientApplication.getInstance().udpService.scan();
					setTipStatus(TipStatus.SEARCHING);
					this.refreshPending = true;
				}
				break;
			case What.GET_DEVICE_LIST_OK:
				if (1 == this.refreshConfigFlag) {
					this.refreshConfigFlag = 0;
					showToast(R.string.refresh_device_config);
				}
				DeviceManager.ipChanged = false;
				this.refreshPending = false;
				// Clearing ipChanged and refreshPending before updating means a later timeout for
				// this same search changes nothing.
				updateTipStatus(DeviceManager.getDeviceCount());
				refreshFuncModes(DeviceManager.selectedIp);
				break;
			case What.GET_DEVICE_LIST_TIMEOUT:
				if (this.refreshPending) {
					this.refreshPending = false;
					updateTipStatus(DeviceManager.getDeviceCount());
					if (1 == this.refreshConfigFlag) {
						this.refreshConfigFlag = 0;
						showToast(R.string.refresh_device_config);
					}
				}
				break;
			case What.PIN_CODE_INPUT_OK:
				new StringBuilder("handleMessage PIN_CODE_INPUT_OK , isInFront = ").append(this.isInFront);
				// The PIN answer starts mirroring only while this activity is in front. Otherwise
				// it is dropped.
				if (this.isInFront) {
					startScreenCapture();
				}
				break;
			case What.PIN_CODE_INPUT_ERROR:
				new StringBuilder("handleMessage PIN_CODE_INPUT_ERROR , isInFront = ").append(this.isInFront);
				if (this.isInFront) {
					showToast(R.string.pincode_input_error);
				}
				break;
			case What.MASTERCTL_CALL_MIRROR:
				// Syncs the screen state with a mirror started or stopped from elsewhere. The
				// success toast is shown only when AppStatusManager reports mirroring.
				if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
					clearToast();
					showToast(R.string.touping_success);
					setScreenState(stateStarted);
				} else {
					setScreenState(stateStopped);
				}
				break;
			case What.GET_DEVICE_LIST_TIMEOUT_BY_THREAD:
				updateTipStatus(DeviceManager.getDeviceCount());
				break;
			case What.REFRESH_FUNC_MODES_UI:
				refreshFuncModes(DeviceManager.selectedIp);
				break;
			case What.MOBILE_DEV_CONNECT_SUCCESS:
				DebugLog.logDebug("MainActivity", "deal case What.MOBILE_DEV_CONNECT_SUCCESS");

				// Only a value that passes isValidIp becomes the selection. arg1 == 1 marks a
				// connection shown with the loading dialog, which is closed here. The retry
				// counter is reset so the next failure sequence starts from zero.
				String connectedIp = "" + msg.obj;
				if (SmallBallManager.isValidIp(connectedIp)) {
					DeviceManager.selectDevice(connectedIp);
				}
				if (msg.arg1 == 1) {
					cancelProgressDialog();
					showToast(R.string.mobile_dev_connect_success);
				}
				if (deviceListDialog != null && deviceListDialog.isShowing()) {
					deviceListDialog.updateDevices(deviceList, DeviceManager.selectedIp, 0);
				}
				SmallBallManager.setConnectRetryCount(0);
				break;
			case What.MOBILE_DEV_CONNECT_FAILED2:
				DebugLog.logDebug("MainActivity", "deal case What.MOBILE_DEV_CONNECT_FAILED2");

				break;
			case What.MOBILE_DEV_CONNECT_LOADING:
				DebugLog.logDebug("MainActivity", "deal case What.MOBILE_DEV_CONNECT_LOADING, tag=1");

				// Tag 1 links this loading dialog to loadingDialogOnDismiss, where closing it sets
				// connectCancelled.
				int tag = 1;
				showProgressDialog(R.string.mobile_dev_connect_loading, tag);
				break;
			case What.MOBILE_DEV_CONNECT_FAILED:
				DebugLog.logDebug("MainActivity", "deal case What.MOBILE_DEV_CONNECT_FAILED");

				String device_ip = "" + msg.obj;
				if (SmallBallManager.isValidIp(device_ip)) {
					// When connectCancelled is 1 (set when the loading dialog with tag 1 is dismissed),
					// the user has given up, so the devices are cleared at once with no retries.
					if (SmallBallManager.connectCancelled == 1) {
						this.deviceList.clear();
						DeviceManager.clearDevices();
						DeviceManager.selectDevice(null);
						updateTipStatus(0);
						SmallBallManager.setConnectRetryCount(0);
						this.setScreenState(stateStopped);
					} else if (msg.arg1 == 1) {
						// The connect retry count is kept in SmallBallManager. With arg1 == 1, a
						// failed send is retried every second up to 10 times; with arg1 == 0 it
						// retries up to 5 times without delay. Reaching either limit clears all
						// devices.
						int m_tag_mobile_dev_connect_timeout_count = SmallBallManager.getConnectRetryCount();
						DebugLog.logDebug("MainActivity",
								"deal case What.MOBILE_DEV_CONNECT_FAILED, (msg.arg1 == 1), m_tag_mobile_dev_connect_timeout_count="
										+ m_tag_mobile_dev_connect_timeout_count);

						if (m_tag_mobile_dev_connect_timeout_count < 10) {
							m_tag_mobile_dev_connect_timeout_count++;
							SmallBallManager.setConnectRetryCount(m_tag_mobile_dev_connect_timeout_count);
							// The retry is rescheduled only when the send returns non-zero; a zero
							// return posts no new failure message from here. Example: a count of 9
							// becomes 10 and is retried once more. The next failure finds 10,
							// clears all devices and posts the across-IP connect dialog.
							if (ClientApplication.getInstance().udpService.sendConnectRequest(device_ip, 1) != 0) {
								Message msg2 = Message.obtain();
								msg2.what = What.MOBILE_DEV_CONNECT_FAILED;
								msg2.arg1 = 1;
								msg2.obj = device_ip;
								HandlerManager.getInstance().sendMessageDelayed(msg2, 1000);
							}
						} else {
							this.deviceList.clear();
							DeviceManager.clearDevices();
							DeviceManager.selectDevice(null);
							updateTipStatus(0);
							SmallBallManager.setConnectRetryCount(0);
							this.setScreenState(stateStopped);

							cancelProgressDialog();
							Message msg3 = Message.obtain();
							msg3.what = What.DIALOG_ACROSS_IP_CONNECT;
							msg3.arg1 = 1;
							HandlerManager.getInstance().sendMessage(msg3);
						}
					} else if (msg.arg1 == 0) {
						int m_tag_mobile_dev_connect_timeout_count = SmallBallManager.getConnectRetryCount();
						DebugLog.logDebug("MainActivity",
								"deal case What.MOBILE_DEV_CONNECT_FAILED, (msg.arg1 == 0),m_tag_mobile_dev_connect_timeout_count="
										+ m_tag_mobile_dev_connect_timeout_count);
						if (m_tag_mobile_dev_connect_timeout_count < 5) {
							m_tag_mobile_dev_connect_timeout_count++;
							SmallBallManager.setConnectRetryCount(m_tag_mobile_dev_connect_timeout_count);
							// This path resends at once on every failure without scheduling one.
							// The sixth failure leaves the receiver, after stopping any active
							// session, and clears all devices.
							ClientApplication.getInstance().udpService.sendConnectRequest(device_ip, 0);
						} else {
							if (ClientApplication.getInstance().udpService != null) {
								if (!AppStatusManager.isFree()) {
									ClientApplication.getInstance().udpService
											.stopAndLeave(AppStatusManager.getAddress());
								}
								ClientApplication.getInstance().udpService
										.leave(DeviceManager.selectedIp);
							}
							this.deviceList.clear();
							DeviceManager.clearDevices();
							DeviceManager.selectDevice(null);
							updateTipStatus(0);
							SmallBallManager.setConnectRetryCount(0);
							this.setScreenState(stateStopped);
						}
					} else if (msg.arg1 == 2) {
					}
				} else {
					DebugLog.logDebug("MainActivity",
							"deal case What.MOBILE_DEV_CONNECT_FAILED break, isIPv4Address=false");
				}
				break;
			case What.MOBILE_DEV_CONNECT_CLEAR:
				DebugLog.logDebug("MainActivity", "deal case What.MOBILE_DEV_CONNECT_CLEAR");
				this.deviceList.clear();
				DeviceManager.clearDevices();
				DeviceManager.selectDevice(null);
				updateTipStatus(0);
				if (ClientApplication.getInstance().masterControlService != null) {
					ClientApplication.getInstance().masterControlService.handleState(0);
				}
				break;
			case What.MSG_GET_DEVICE_LIST_DELAYED:
			case What.MSG_GET_DEVICE_LIST_DELAYED_NEED_TIPS: // also shows the searching tip
				// Across-IP mode 0 means a normal broadcast search; 1 means a direct request to the last
				// across-IP address the user entered.
				int searchMode = SmallBallManager.getAcrossIpMode();
				// A service that is not yet bound, or any mode other than 0 or 1, makes this
				// message do nothing. Only the broadcast path marks a scan as pending.
				if (searchMode == 0 && ClientApplication.getInstance().udpService != null) {
					ClientApplication.getInstance().udpService.scan();
					if (msg.what == What.MSG_GET_DEVICE_LIST_DELAYED_NEED_TIPS) {
						setTipStatus(TipStatus.SEARCHING);
					}
					this.refreshPending = true;
				} else if (1 == searchMode && ClientApplication.getInstance().udpService != null) {
					String input_ip = TransmitPrefs.getValue("spkey_last_input_acrossip", "");
					ClientApplication.getInstance().udpService.sendConnectRequest(input_ip, 0);
				}
				break;
			case What.STOP_MOVIE:
				DeviceManager.nowPlaying.reset();
				if (this.functionAdapter != null) {
					this.functionAdapter.setProgressVisibility(View.GONE);
				}
				this.setStartButtonBusy(false);
				synchronized (StopLockObject.getInstance()) {
					DebugLog.logDebug(TAG, TAG + " handleMessages() case What.STOP_MOVIE");
					StopLockObject.getInstance().setLockFlag(1);
					StopLockObject.getInstance().notify();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void networkChanged(boolean connected) {
		super.networkChanged(connected);
		if (deviceListDialog != null && deviceListDialog.isShowing()) {
			deviceListDialog.setSearching(connected);
		}
		if (connected) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				DebugLog.logVerbose("We don't have permission so prompt the user");
				ActivityCompat.requestPermissions(this, locationPermissions, 1001);
			} else {
				DebugLog.logVerbose("We have permission so try again");
				updateWifiInfo();
			}
			this.uiHandler.removeMessages(What.MSG_GET_DEVICE_LIST_DELAYED);
			this.uiHandler.sendEmptyMessageDelayed(What.MSG_GET_DEVICE_LIST_DELAYED_NEED_TIPS, 0L);
			if (!this.upgradeChecked) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The upgrade check runs synchronously on this new thread, off the UI
						// thread.
						new UpgradeCheckRunnable(MainActivity.this).run();
						upgradeChecked = true;
					}
				}).start();
			}
		} else {
			this.currentSsid = null;
			DeviceManager.wifiSsid = this.currentSsid;
			this.deviceList.clear();
			DeviceManager.clearDevices();
			DeviceManager.selectDevice(null);
			setTipStatus(TipStatus.UNCONNECTED);
		}
	}

	@Override
	protected void networkOnConnection(int state) {
		if (deviceListDialog != null && deviceListDialog.isShowing()) {
			deviceListDialog.showState(state);
		}
		switch (state) {
			case 1: // 正在连接网络
				setTipStatus(TipStatus.CONNECTING);
				break;
			case 2: // 网络已经连上
				// Removing the queued message first keeps several connect events from stacking up
				// searches; only the last one, one second later, runs.
				this.uiHandler.removeMessages(What.MSG_GET_DEVICE_LIST_DELAYED);
				this.uiHandler.sendEmptyMessageDelayed(What.MSG_GET_DEVICE_LIST_DELAYED, 1000L);
				break;
			case 3: // 网络未连上
				setTipStatus(TipStatus.UNCONNECTED);
				break;
			default:
				break;
		}
	}

	@Override
	protected void loadingDialogOnDismiss(int tag) {
		super.loadingDialogOnDismiss(tag);

		int m_tag_mobile_dev_connect_loading = 1;
		// The same tag value that MOBILE_DEV_CONNECT_LOADING passes to showProgressDialog.
		if (m_tag_mobile_dev_connect_loading == tag) {
			// Dismissing the connect-loading dialog (tag 1) sets connectCancelled to 1, which makes the
			// next 4240 clear devices instead of retrying.
			SmallBallManager.connectCancelled = 1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logLocation();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		this.projectionManager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		this.startService(new Intent(this, UdpService.class));
		this.bindService(new Intent(this, UdpService.class), this.udpServiceConnection, Context.BIND_AUTO_CREATE);
		this.backImage = (ImageView) findViewById(R.id.back_imageView);
		this.backText = (TextView) findViewById(R.id.back_textView);
		this.backImage.setVisibility(View.GONE);
		this.backText.setVisibility(View.VISIBLE);
		this.backText.setOnClickListener(this);
		this.titleText = (TextView) findViewById(R.id.title_textView);
		this.titleText.setText(R.string.app_name);
		this.settingImage = (ImageView) findViewById(R.id.setting_imageView);
		this.settingImage.setVisibility(View.VISIBLE);
		this.deviceTipLayout = (RelativeLayout) findViewById(R.id.rl_device_tip);
		this.arrowImage = (ImageView) findViewById(R.id.iv_arrow);
		this.deviceTipText = (TextView) findViewById(R.id.tv_device_tip);
		this.tipClickText = (TextView) findViewById(R.id.tv_tip_click);
		this.mirrorFuncLayout = (LinearLayout) findViewById(R.id.ll_mirror_func);
		this.connectingImage = (ImageView) findViewById(R.id.screen_projection_connecting_imageView);
		this.connectingImage.setVisibility(View.GONE);
		connectingAnimation = (AnimationDrawable) this.connectingImage.getDrawable();
		this.screenStateIcon = (ImageView) findViewById(R.id.screen_projection_state_imageView);
		this.screenStateText = (TextView) findViewById(R.id.screen_projection_state_textView);
		this.screenControlText = (TextView) findViewById(R.id.screen_projection_control_textView);
		this.functionGrid = (GridView) findViewById(R.id.screen_projection_function_gridView);
		this.settingImage.setOnClickListener(this);
		this.deviceTipLayout.setOnClickListener(this);
		this.deviceTipText.setOnClickListener(this);
		this.tipClickText.setOnClickListener(this);
		this.screenControlText.setOnClickListener(this);
		this.functionItems.add(new NamedValue(getText(R.string.function_media).toString(),
				R.drawable.bg_function_audio_video));
		this.functionItems
				.add(new NamedValue(getText(R.string.function_image).toString(), R.drawable.bg_function_photo));
		this.functionAdapter = new FunctionAdapter(this, this.functionItems, R.layout.item_function);
		this.functionAdapter.setClickListener(this);
		this.functionGrid.setAdapter(this.functionAdapter);
		setScreenState(stateStopped);
		// A dim-screen wake lock is held for the activity's lifetime and released in onDestroy.
		// The isHeld check keeps it from being acquired twice.
		if (powerManager == null || wakeLock == null) {
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "socketServer");
		}
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		float bx = getResources().getDimension(R.dimen.xbase);
		float by = getResources().getDimension(R.dimen.ybase);
		new StringBuilder("res-values:xbase=").append(bx).append(",ybase=").append(by);
		uiHandler.removeMessages(What.MSG_GET_DEVICE_LIST_DELAYED);
		uiHandler.sendEmptyMessageDelayed(What.MSG_GET_DEVICE_LIST_DELAYED, 1000L);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		DebugLog.logLocation();
		super.onResume();
		if (DeviceManager.checkFloatPermission() == 0
				&& ClientApplication.getInstance().masterControlService == null) {
			this.startService(new Intent(this, FeituBoxMasterControlService.class));
		}
		if (AppStatusManager.isPlayingNonMirrorMedia() || AppStatusManager.isPlayedNonMirrorMedia()) {
			if (this.functionAdapter != null) {
				this.functionAdapter.setProgressVisibility(View.VISIBLE);
			}
		} else {
			if (this.functionAdapter != null) {
				this.functionAdapter.setProgressVisibility(View.GONE);
			}
		}
		if(AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()){
			this.setScreenState(this.stateStarted);
		}else{
			setScreenState(stateStopped);
		}
	}

	@Override
	protected void onDestroy() {
		if (this.wakeLock != null) {
			this.wakeLock.release();
		}
		if (ClientApplication.getInstance().udpService != null) {
			if (!AppStatusManager.isFree()) {
				ClientApplication.getInstance().udpService.stopAndLeave(AppStatusManager.getAddress());
			}
			ClientApplication.getInstance().udpService.leave(DeviceManager.selectedIp);
		}
		this.unbindService(this.udpServiceConnection);
		super.onDestroy();
		DebugLog.logVerbose("onDestroy");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.logInfo("mRequestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

		if (result != null && result.getContents() != null) {
			String scanned = result.getContents();
			if (!TextUtils.isEmpty(scanned)) {
				showProgressDialog();
				wifiSsid = null;
				wifiPassword = null;
				int code = 0;
				Map<String, String> params = SystemUtils.parseUrlParams(scanned);
				// Two QR formats are accepted. One carries "qc": qc=1 needs non-empty s and p
				// (error 2 otherwise), qc=2 gives error 3, any other qc, a non-number too, gives
				// error 1. The other carries "ssid" and "pwd", with error 1 if either is empty.
				if (params.containsKey("qc")) {
					int qc;
					try {
						qc = Integer.valueOf(params.get("qc"));
					} catch (NumberFormatException e) {
						qc = 0;
					}
					if (qc == 1) {
						if (params.containsKey("s") && params.containsKey("p")) {
							wifiSsid = params.get("s");
							wifiPassword = params.get("p");
							if (TextUtils.isEmpty(wifiSsid) || TextUtils.isEmpty(wifiPassword)) {
								code = 2;
							}
						} else {
							code = 2;
						}
					} else if (qc == 2) {
						code = 3;
					} else {
						code = 1;
					}
				} else if (params.containsKey("ssid") && params.containsKey("pwd")) {
					wifiSsid = params.get("ssid");
					wifiPassword = params.get("pwd");
					if (TextUtils.isEmpty(wifiSsid) || TextUtils.isEmpty(wifiPassword)) {
						code = 1;
					}
				} else {
					code = 1;
				}

				// Any error code shows the error dialog with the raw scanned text. Both dialog
				// listeners null the field, so a fresh dialog is built for the next error.
				if (code != 0) {
					cancelProgressDialog();
					if (qrResultDialog == null) {
						qrResultDialog = new QrCodeErrorDialog(this);
						qrResultDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								qrResultDialog = null;
							}
						});
						qrResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								qrResultDialog = null;

							}
						});
					}
					qrResultDialog.setError(code, scanned);
					if (!qrResultDialog.isShowing()) {
						qrResultDialog.show();
					}

					if (deviceListDialog != null && deviceListDialog.isShowing()) {
						deviceListDialog.dismiss();
					}

					wifiSsid = null;
					wifiPassword = null;
				} else {
					cancelProgressDialog();
					// The Wi-Fi permission is requested under 1002 only when no rationale is due;
					// when a rationale should be shown, nothing happens on this path.
					if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
						if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CHANGE_WIFI_STATE)) {
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CHANGE_WIFI_STATE}, 1002);
						}
					} else {
						startConnectSsid();
					}
				}
			}
			new StringBuilder("Scanned: ").append(result.getContents());
		}

		if (requestCode == 17) {
			if (resultCode == RESULT_OK) {
				// The consent intent is handed to the service, which later lets
				// requestScreenCapture reuse the projection without prompting again. Mirroring
				// proceeds only if a receiver is selected, and it follows the same PIN rules as
				// requestScreenCapture.
				ClientApplication.getInstance().udpService.setProjectionIntent(data);
				this.mediaProjection = this.projectionManager.getMediaProjection(resultCode, data);
				if (this.mediaProjection != null && DeviceManager.selectedIp != null) {
					DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(DeviceManager.selectedIp);
					if (deviceInfo == null) {
						this.setStartButtonBusy(false);
					} else if (deviceInfo.isUsePinCode == 0 || deviceInfo.PINCODE == 0) {
						startScreenCapture();
					} else if (deviceInfo.isUsePinCode == 1) {
						HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_INPUT_PINCODE);
						this.setStartButtonBusy(false);
					}
				}
			}
		} else if (1001 == requestCode) {// alert window permission settings
			// A permission still missing on return is checked again after 500 ms, and one already
			// granted is checked at once. Granted leads to the capture prompt; otherwise the
			// no-permission dialog is requested.
			this.floatPermissionState = DeviceManager.checkFloatPermission();
			DebugLog.logVerbose("before f_permission=" + this.floatPermissionState);
			if (this.uiHandler != null) {
				this.uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.floatPermissionState = DeviceManager.checkFloatPermission();
						DebugLog.logVerbose("after f_permission=" + floatPermissionState);
						if (floatPermissionState == 0) {
							Intent captureIntent = projectionManager.createScreenCaptureIntent();
							startActivityForResult(captureIntent, 17);
						} else {
							HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAVENO_FLOAT_PERMISSION);
						}
					}
				}, this.floatPermissionState != 0 ? 500 : 0);
			}
		} else if (1002 == requestCode && resultCode == RESULT_OK) {
			startConnectSsid();
		}
	}

	@Override
	public void onBackPressed() {
		// Exits only on a second press within exitTipDelay (3000 ms). The first press shows the
		// tip and arms exitPending, which a delayed runnable disarms.
		if (this.exitPending) {
			if (ClientApplication.getInstance().udpService != null) {
				if (!AppStatusManager.isFree()) {
					ClientApplication.getInstance().udpService.stopAndLeave(AppStatusManager.getAddress());
				}
				ClientApplication.getInstance().udpService.leave(DeviceManager.selectedIp);
			}
			this.finish();
		} else {
			showToast(getString(R.string.exit_tip));
			this.exitPending = true;
			if (this.uiHandler != null) {
				this.uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, this.exitTipDelay);
			}
		}
	}

	@Override
	public void finish() {
		moveTaskToBack(true);
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}
		System.exit(0);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_textView:
				if (ClientApplication.getInstance().udpService != null) {
					if (!AppStatusManager.isFree()) {
						ClientApplication.getInstance().udpService.stopAndLeave(AppStatusManager.getAddress());
					}
					ClientApplication.getInstance().udpService.leave(DeviceManager.selectedIp);
				}
				finish();
				break;
			case R.id.setting_imageView:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.tv_tip_click:
				showDeviceDialog();
				break;
			case R.id.rl_device_tip:
				// A manual refresh needs Wi-Fi and runs at most once per 2000 ms. It sets
				// refreshConfigFlag so the outcome is reported with a toast. Mode 0 broadcasts a
				// search; mode 1 contacts the saved across-IP address.
				if (!this.isWifiConnected) {
					showToast(R.string.please_choose_device);
					return;
				}
				if (System.currentTimeMillis() - this.lastRefreshClickTime > 2000) {
					this.lastRefreshClickTime = System.currentTimeMillis();
					this.refreshConfigFlag = 1;
					int searchMode = SmallBallManager.getAcrossIpMode();
					if (searchMode == 0) {
						sendHandlerEmptyMessage(What.GET_DEVICE_LIST);
					} else if (1 == searchMode && ClientApplication.getInstance().udpService != null) {
						String inputip = TransmitPrefs.getValue("spkey_last_input_acrossip", "");
						ClientApplication.getInstance().udpService.sendConnectRequest(inputip, 0);
					}
				}
				break;
			case R.id.screen_projection_control_textView: {
				if (DeviceManager.supportsNewProtocol()) {
					DeviceManager.incompatibleTipDone = false;
					HandlerManager.getInstance().sendMessage(What.DIALOG_INCOMPATIBLE_TIPS, Integer.valueOf(0));
				} else if (this.mirrorFuncLayout.getAlpha() == fullAlpha) {
					if (this.screenControlText.getText().equals(getText(R.string.start_screen))) {
						if (AppStatusManager.isPlayedNonMirrorMedia() || AppStatusManager.isPlayingNonMirrorMedia() || AppStatusManager.isPlayingPhoto()
								|| AppStatusManager.isPlayedPhoto()) {
							showToast(R.string.movie2mirror);
							this.pendingStartMirror = true;
							setStartButtonBusy(true);
							sendHandlerPostDelayed(new Runnable() {
								@Override
								public void run() {
									pendingStartMirror = false;
									setStartButtonBusy(false);
								}
							}, 10 * 1000);
							ClientApplication.getInstance().udpService.sendMovieStop();
						} else {
							if (AppStatusManager.isFree()) {
								this.floatPermissionState = DeviceManager.checkFloatPermission();
								if (this.floatPermissionState == 0) {
									requestScreenCapture();
								} else {
									requestAlertWindowPermission();
									Toast.makeText(this, R.string.haveno_float_permission, Toast.LENGTH_SHORT)
											.show();
								}
							}
						}
					} else {
						ClientApplication.getInstance().udpService.sendMirrorStop();
					}
				}
				break;
			}
		}
	}

	@Override
	public final void onFunctionClick(NamedValue function) {
		Message msg = Message.obtain();
		new StringBuilder("FuncModeClick enter, app status info, AppStatus=").append(AppStatusManager.getAppStatus())
				.append(", ip=").append(AppStatusManager.getAddress());
		int play_state = 0;
		if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
			play_state = 1;
		} else if (AppStatusManager.isPlayingVideo() || AppStatusManager.isPlayedVideo()) {
			play_state = 2;
		} else if (AppStatusManager.isPlayingMusic() || AppStatusManager.isPlayedMusic()) {
			play_state = 3;
		} else if (AppStatusManager.isPlayingPhoto() || AppStatusManager.isPlayedPhoto()) {
			play_state = 4;
		}
		if (DeviceManager.supportsNewProtocol()) {
			DeviceManager.incompatibleTipDone = false;
			HandlerManager.getInstance().sendMessage(What.DIALOG_INCOMPATIBLE_TIPS, Integer.valueOf(0));
		} else if (this.mirrorFuncLayout.getAlpha() == 1.0F) {
			if (getText(R.string.function_media).toString().equals(function.text)) {
				if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
					msg.what = What.DIALOG_CHANGE_MODE;
					msg.arg1 = 0;
					msg.arg2 = play_state;
					HandlerManager.getInstance().sendMessage(msg);
				} else {
					startActivity(new Intent(this, VideoAudioListActivity.class));
				}
			} else if (getText(R.string.function_image).toString().equals(function.text)) {
				if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
					msg.what = What.DIALOG_CHANGE_MODE;
					msg.arg1 = 1;
					msg.arg2 = play_state;
					HandlerManager.getInstance().sendMessage(msg);
				} else {
					startActivity(new Intent(this, PhotosListActivity.class));
				}
			} else if (getText(R.string.function_server_screen).toString().equals(function.text)) {
				if (!AppStatusManager.isPlayingAny() && !AppStatusManager.isPlayedAny()) {
					startActivity(new Intent(this, ServerScreenNewActivity.class));
				} else {
					msg.what = What.DIALOG_CHANGE_MODE;
					msg.arg1 = 2;
					msg.arg2 = play_state;
					HandlerManager.getInstance().sendMessage(msg);
				}
			} else if (getText(R.string.function_document).toString().equals(function.text)) {
				if (!AppStatusManager.isPlayingAny() && !AppStatusManager.isPlayedAny()) {
					SystemUtils.openPermissionPage(this, 2, 200);
				} else {
					msg.what = What.DIALOG_CHANGE_MODE;
					msg.arg1 = 3;
					msg.arg2 = play_state;
					HandlerManager.getInstance().sendMessage(msg);
				}
			} else if (getText(R.string.function_carema).toString().equals(function.text)) {
				if (!AppStatusManager.isPlayingAny() && !AppStatusManager.isPlayedAny()) {
					SystemUtils.openPermissionPage(this, 3, 300);
				} else {
					msg.what = What.DIALOG_CHANGE_MODE;
					msg.arg1 = 4;
					msg.arg2 = play_state;
					HandlerManager.getInstance().sendMessage(msg);
				}
			} else if (getText(R.string.function_server_snapshoot).toString().equals(function.text)) {
				if (!AppStatusManager.isPlayingAny() && !AppStatusManager.isPlayedAny()) {
					SystemUtils.openPermissionPage(this, 4, 200);
				} else {
					msg.what = What.DIALOG_CHANGE_MODE;
					msg.arg1 = 5;
					msg.arg2 = play_state;
					HandlerManager.getInstance().sendMessage(msg);
				}
			} else if (getText(R.string.function_remote).toString().equals(function.text)) {
				this.selectedFuncMode = 0;

				boolean isNoLimit = (!AppStatusManager.isPlayingAny() && !AppStatusManager.isPlayedAny());
				if (isNoLimit) {
					startActivity(new Intent(this, RemoteControlActivity.class));
				} else {
					msg.what = What.DIALOG_CHANGE_MODE;
					msg.arg1 = 6;
					msg.arg2 = play_state;
					HandlerManager.getInstance().sendMessage(msg);
				}
			}  else if (getText(R.string.function_microphone).toString().equals(function.text)) {
				this.selectedFuncMode = 1;
				if (AppStatusManager.isPlayingAny() || AppStatusManager.isPlayedAny()) {
					msg.what = What.DIALOG_CHANGE_MODE;
					msg.arg1 = 7;
					msg.arg2 = play_state;
					HandlerManager.getInstance().sendMessage(msg);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		DebugLog.logInfo("mRequestCode=" + requestCode + ", permissions=" + permissions + ", grantResults=" + grantResults);
		switch (requestCode) {
			case 1000:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					DebugLog.logVerbose("获得读写权限，继续对应的操作");
					if (this.permissionCallback != null) {
						this.permissionCallback.onPermissionGranted();
					}
				} else {
					DebugLog.logVerbose("未能获得读写权限，取消该操作但不要让应用退出");
					if (this.permissionCallback != null) {
						this.permissionCallback.onPermissionDenied();
					}
				}
				break;
			case 1001:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					DebugLog.logVerbose("获得位置权限，继续对应的操作");
					updateWifiInfo();
				} else {
					DebugLog.logVerbose("未能获得位置权限，取消该操作但不要让应用退出");
					showToast(getString(R.string.permission_deny_cause_wifi_err));
				}
				break;
			case 1002:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startConnectSsid();
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Statuses used by setTipStatus. UNCONNECTED and NODEVICE dim the functions and may open the
	 * device dialog. DEVICE and DEVICES enable the functions and pick a receiver. SEARCHING and
	 * CONNECTING dim the functions and make the tip unclickable.
	 */
	public enum TipStatus {
		UNCONNECTED, CONNECTING, SEARCHING, NODEVICE, DEVICE, DEVICES
	}

	/**
	 * Posted by START_MIRROR after the computed delay. It runs ConnectSuccessTask directly on
	 * whichever thread runs this runnable.
	 */
	private class CaptureStartRunnable implements Runnable {
		@Override
		public void run() {
			new ConnectSuccessTask(MainActivity.this).run();
		}
	}
}
