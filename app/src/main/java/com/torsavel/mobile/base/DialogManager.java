/*
 * Shows one dialog at a time over the app's current screen, chosen from a set of pending requests.
 * enqueueDialog stores a DialogInfo under its index in pendingDialogs. dispatchNextDialog then
 * hands the oldest pending entry to a background thread through a blocking queue. That thread
 * either drops the request (needShow not 0) or posts it to a Handler, whose switch on the index
 * calls one of the show methods. Each show method builds its dialog into the shared currentDialog
 * on DeviceManager.appContext. Closing that dialog, through dismissCurrentDialog or the dismiss
 * listener, removes its entry and dispatches the next one, so dialogs follow one after another.
 */
package com.torsavel.mobile.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.torsavel.mobile.R;
import com.torsavel.mobile.util.SystemUtils;
import com.torsavel.mobile.util.TransmitPrefs;
import com.torsavel.mobile.bean.DialogInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.SmallBallManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.view.device.BaseDialog;
import com.torsavel.mobile.component.view.device.CommonDialog;
import com.torsavel.mobile.component.view.device.IknowDialog;
import com.torsavel.mobile.smallball.PapaDevice;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.activity.MainActivity;
import com.torsavel.mobile.ui.activity.PhotosListActivity;
import com.torsavel.mobile.ui.activity.RemoteControlActivity;
import com.torsavel.mobile.ui.activity.ServerScreenNewActivity;
import com.torsavel.mobile.ui.activity.SettingsActivity;
import com.torsavel.mobile.ui.activity.VideoAudioListActivity;
import com.torsavel.mobile.ui.callback.ActionCallback;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 工具类：统一管理手机投屏界面显示的Dialog
 */
public final class DialogManager {

	/**
	 * The one dialog on screen or being set up. Its index, set with setIndex, ties it to its
	 * pendingDialogs entry; null means the next pending request may be dispatched.
	 */
	private static BaseDialog currentDialog;

	/**
	 * Pending requests keyed by dialog index, in insertion order. Enqueuing an index already
	 * present replaces its DialogInfo but keeps the entry's original place, because
	 * LinkedHashMap.put on an existing key does not reorder.
	 */
	private static LinkedHashMap<Integer, DialogInfo> pendingDialogs = new LinkedHashMap<Integer, DialogInfo>();

	/**
	 * Hand-off from dispatchNextDialog to DialogQueueThread. dispatchNextDialog offers only when
	 * this queue is empty, so the waiting requests are held in pendingDialogs, not within this
	 * capacity of 6.
	 */
	private static BlockingQueue<DialogInfo> dialogQueue = new ArrayBlockingQueue<DialogInfo>(
			6);
	/**
	 * Started lazily by the first enqueueDialog or dispatchNextDialog call and reused after that.
	 */
	private static DialogQueueThread queueThread = null;
	private static boolean queueRunning = true;

	/**
	 * Receives the requests DialogQueueThread posts and calls the matching show method on this
	 * handler's looper thread, so dialogs are created there rather than on the queue thread. An
	 * index with no case here is not shown.
	 */
	private static Handler dialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final DialogInfo dlgInfo = (DialogInfo) msg.obj;
			// msg.what is the dialog index
			switch (msg.what) {
			case 0:
				showIncompatibleVersionDialog(dlgInfo);
				break;
			case 1:
				showFunctionModeDialog(dlgInfo);
				break;
			case 2:
				showUpdateProgressDialog(dlgInfo);
				break;
			case 3:
				showTipDialogByReceiver(dlgInfo);
				break;
			case 4:
				showUpdateFoundDialog(dlgInfo);
				break;
			case 5:
				showReceiverNotOpenDialog(dlgInfo);
				break;
			case 6:
				showPinCodeDialog(dlgInfo);
				break;
			case 7:
				showDevNameDialog(dlgInfo);
				break;
			case 8:
				showFloatPermissionDialog(dlgInfo);
				break;
			case 9:
				showHostPermissionDialog(dlgInfo);
				break;
			case 10:
				showAcrossIpDialog(dlgInfo);
				break;
			}
		}
	};

	/**
	 * Uses the giveup_host_permission text for flags 0, or switch_host_permission formatted with
	 * the device name for flags 1. The payload must be a PapaDevice: the OK button sends device
	 * command 3 with its ip3, ip4, zkLock and zkHost fields, then closes the dialog.
	 */
	public static void showHostPermissionDialog(final DialogInfo dlgInfo) {
		final PapaDevice device = (PapaDevice) dlgInfo.payload;
		String msg = null;
		if (0 == dlgInfo.flags) {
			msg = ClientApplication.getInstance().getText(R.string.giveup_host_permission).toString();
		} else if (1 == dlgInfo.flags) {
			msg = ClientApplication.getInstance().getText(R.string.switch_host_permission).toString();
			msg = String.format(msg, device.name);
		}
		// Shared opening of every show method: a dialog with another index on screen is closed
		// first, leaving currentDialog null so a new one is built below.
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		// Built only when nothing is current. With a null appContext the request is dropped
		// without showing anything, and its pendingDialogs entry is left as it is.
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) {
				return;
			}
			currentDialog = new CommonDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			((CommonDialog)currentDialog).setMessage(msg);
			((CommonDialog)currentDialog).setCancelText(R.string.cancel);
			((CommonDialog)currentDialog).setOkText(R.string.confirm);
			((CommonDialog)currentDialog).setOkListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ClientApplication.getInstance().udpService.sendDeviceCommand(
							(byte) 3, device.ip3, device.ip4, device.zkLock, device.zkHost);
					dismissCurrentDialog();
				}
			});
		}
		// If the dialog is already showing, as when the same index arrives twice, it is closed
		// instead, so a repeat request turns it off rather than showing it twice.
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}

	/**
	 * The bar of the most recently built update-progress dialog. It is replaced each time that
	 * dialog is rebuilt and is not cleared on dismiss.
	 */
	public static NumberProgressBar progressBar;
	/**
	 * Builds a dialog with no buttons, showing the app_updating message and a NumberProgressBar.
	 * Reached through the handler its index is 2, so dismissListener cancels downloads if it
	 * closes while still pending.
	 */
	public static void showUpdateProgressDialog(DialogInfo dlgInfo) {
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) {
				return;
			}
			currentDialog = new CommonDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			((CommonDialog)currentDialog).setMessage(R.string.app_updating);
			// appContext must be an Activity here, or this cast throws ClassCastException. The
			// same holds in every other method that inflates a custom view.
			LayoutInflater inflater = ((Activity)DeviceManager.appContext).getLayoutInflater();
			View v = inflater.inflate(R.layout.progressbar, null);
			progressBar = (NumberProgressBar) v.findViewById(R.id.number_progress_bar);
			((CommonDialog)currentDialog).addCustomView(v);
			((CommonDialog)currentDialog).hideButtons();
		}
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}

	/**
	 * Name field of the most recently built device-name dialog, read again when OK is pressed.
	 */
	public static EditText devNameInput;
	/**
	 * Asks for a device name, with the field prefilled from DeviceManager.getSavedDeviceName().
	 */
	public static void showDevNameDialog(final DialogInfo dlgInfo) {
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) {
				return;
			}
			currentDialog = new CommonDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			((CommonDialog)currentDialog).setMessage(R.string.devname_input_title);
			LayoutInflater inflater = ((Activity)DeviceManager.appContext).getLayoutInflater();
			View v = inflater.inflate(R.layout.mobile_devname_input, null);
			devNameInput = (EditText)v.findViewById(R.id.et_mobile_devname);
			((CommonDialog)currentDialog).addCustomView(v);
			devNameInput.setText(DeviceManager.getSavedDeviceName());
			((CommonDialog)currentDialog).setOkListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Surrounding whitespace is trimmed, so input of only spaces counts as empty:
					// it shows a toast and leaves the dialog open.
					String devName = devNameInput.getText().toString().trim();
					if ("".equals(devName)) {
						Toast.makeText(ClientApplication.getInstance().getApplicationContext(),
								R.string.devname_input_empty, Toast.LENGTH_SHORT).show();
					} else {
						DeviceManager.saveDeviceName(devName);
						// The box shows the phone under this name: say hello again with it.
						if (null != ClientApplication.getInstance().udpService) {
							ClientApplication.getInstance().udpService.sendConnectNoReply(DeviceManager.selectedIp);
						}
						// Posts MODIFY_SETTINGS_CONFIG addressed by
						// SettingsActivity.class.hashCode(), then closes the dialog.
						HandlerManager.getInstance().sendEmptyMessage(SettingsActivity.class.hashCode(), 
								What.MODIFY_SETTINGS_CONFIG);
						dismissCurrentDialog();
					}
				}
			});
			// Empty listener. A cancel still leads to dismiss, which dismissListener handles.
			currentDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
		}
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}

	public static EditText pinCodeInput;
	/**
	 * Titled with the selected device's name; the PIN field starts empty for each new dialog.
	 */
	public static void showPinCodeDialog(final DialogInfo dlgInfo) {
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) {
				return;
			}
			currentDialog = new CommonDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			String ip = DeviceManager.selectedIp;
			String deviceName = DeviceManager.getDeviceName(ip);
			((CommonDialog)currentDialog).setMessage(deviceName);
			LayoutInflater inflater = ((Activity)DeviceManager.appContext).getLayoutInflater();
			View v = inflater.inflate(R.layout.pincode_input, null);
			pinCodeInput = (EditText)v.findViewById(R.id.et_pin_code);
			((CommonDialog)currentDialog).addCustomView(v);
			pinCodeInput.setText("");
			((CommonDialog)currentDialog).setCancelListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The cancel button both closes the dialog and posts PIN_CODE_INPUT_CANCEL.
					// The back key posts the same message through the BackListener below.
					dismissCurrentDialog();
					HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_CANCEL);
				}
			});
			((CommonDialog)currentDialog).setOkListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String pinText = pinCodeInput.getText().toString().trim();
					// Only 4 or 6 characters are accepted. "1234" sets pinCode to 1234 and posts
					// PIN_CODE_INPUT_OK. "123" or "12345" shows the length-error toast, and empty
					// input shows the empty toast; in both cases the dialog stays open.
					if (null != pinText && (4 == pinText.length() || 6 == pinText.length()) ) {
						DeviceManager.pinCode = Integer.parseInt(pinText);
						if (0 != DeviceManager.pinCode) {
							HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_OK);
							dismissCurrentDialog();
						} else {
							// a pin of all zeros means no pin is used
							DeviceManager.pinCode = -1;
							HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_OK);
							dismissCurrentDialog();
						}
					} else {
						if ("".equals(pinText)) {
							Toast.makeText(ClientApplication.getInstance().getApplicationContext(),
									R.string.pincode_input_empty, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ClientApplication.getInstance().getApplicationContext(),
									R.string.pincode_input_length_error, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			currentDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Clears the typed PIN when the dialog is cancelled.
					pinCodeInput.setText("");
				}
			});
			((CommonDialog)currentDialog).setBackListener(new CommonDialog.BackListener() {
				
				@Override
				public void onBack() {
					HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_CANCEL);
				}
			});
		}
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}

	/**
	 * Offers an update. Every way out (cancel button, OK button or a dialog cancel) stores the
	 * current time in whole seconds under spkey_tiped_time; for example, 12,345,678 ms is stored
	 * as 12,345.
	 */
	public static void showUpdateFoundDialog(DialogInfo dlgInfo) {
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) {
				return;
			}
			currentDialog = new CommonDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			((CommonDialog)currentDialog).setMessage(R.string.updtae_find);
			((CommonDialog)currentDialog).setCancelListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TransmitPrefs.putValue("spkey_tiped_time", System.currentTimeMillis()/1000L);
					dismissCurrentDialog();
				}
			});
			((CommonDialog)currentDialog).setOkListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TransmitPrefs.putValue("spkey_tiped_time", System.currentTimeMillis()/1000L);
					dismissCurrentDialog();
					// The permission request goes to MainActivity's handler with an
					// ActionCallback. If permission is granted, it starts downloadApk on
					// appContext and posts DIALOG_UPDATE_PROGRESS; if denied, it posts
					// HAVENO_PERMISSION back to MainActivity.
					Message msg = Message.obtain();
					msg.what = What.REQUEST_PERMISSION;
					msg.obj = new ActionCallback() {

						@Override
						public void onPermissionGranted() {
							UpdateManager.UpdateManagerHolder.INSTANCE.downloadApk(DeviceManager.appContext);
							HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_UPDATE_PROGRESS);
						}

						@Override
						public void onPermissionDenied() {
							HandlerManager.getInstance().sendEmptyMessage(MainActivity.class.hashCode(),
									What.HAVENO_PERMISSION);
						}
					};
					HandlerManager.getInstance().sendMessage(MainActivity.class.hashCode(), msg);
				}
			});
			currentDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					TransmitPrefs.putValue("spkey_tiped_time", System.currentTimeMillis()/1000L);
				}
			});
		}
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}
	
	/**
	 * Reports an incompatible version, with the selected device's name formatted into
	 * app_incompatible_version.
	 */
	public static void showIncompatibleVersionDialog(final DialogInfo dlgInfo) {
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		// Unlike the other methods this does not return on a null appContext; it falls through to
		// the else branch, which still sets incompatibleTipDone.
		if (null == currentDialog && null != DeviceManager.appContext) {
			currentDialog = new IknowDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			String ip = DeviceManager.selectedIp;
			String deviceName = DeviceManager.getDeviceName(ip);
			String msg = DeviceManager.appContext.getText(R.string.app_incompatible_version).toString();
			((IknowDialog)currentDialog).setMessage(String.format(msg, deviceName));
			((IknowDialog)currentDialog).setButtonListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// incompatibleTipDone set to true stops this dialog from being shown again: the show
					// check below needs it to be false.
					DeviceManager.incompatibleTipDone = true;
					dismissCurrentDialog();
					// After closing, an Activity other than MainActivity starts MainActivity and
					// finishes itself, so the user ends up on MainActivity.
					Activity activity = (Activity)DeviceManager.appContext;
					if (!(activity instanceof MainActivity)) {
						DeviceManager.appContext.startActivity(new Intent(DeviceManager.appContext, MainActivity.class));
						activity.finish();
					}
				}
			});
		}
		// The dialog is shown only while incompatibleTipDone is still false and the device supports the
		// new protocol; otherwise the flag is set anyway and the dialog is closed.
		if (null != currentDialog && !currentDialog.isShowing()
				&& (!DeviceManager.incompatibleTipDone)
				&& DeviceManager.supportsNewProtocol()) {
			currentDialog.show();
		} else {
			DeviceManager.incompatibleTipDone = true;
			dismissCurrentDialog();
		}
	}
	
	/**
	 * Confirms stopping the current session. Modes 1 to 4 pick change_func_mode1 to
	 * change_func_mode4; any other mode uses change_movie_mode.
	 */
	public static void showFunctionModeDialog(final DialogInfo dlgInfo) {
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) {
				return;
			}
			currentDialog = new CommonDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			int msg = R.string.change_movie_mode;
			if (dlgInfo.mode == 1) {
				msg = R.string.change_func_mode1;
			} else if (dlgInfo.mode == 2) {
				msg = R.string.change_func_mode2;
			} else if (dlgInfo.mode == 3) {
				msg = R.string.change_func_mode3;
			} else if (dlgInfo.mode == 4) {
				msg = R.string.change_func_mode4;
			}
			((CommonDialog)currentDialog).setMessage(msg);
			((CommonDialog)currentDialog).setCancelText(R.string.cancel);
			((CommonDialog)currentDialog).setOkText(R.string.stop_screen);
			((CommonDialog)currentDialog).setOkListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Mode 1 stops mirroring, modes 2 to 4 stop playback, and other modes send
					// nothing. flags then picks where to go: for example, mode 2 with flags 1
					// stops playback and opens PhotosListActivity. Flags 3 to 5 open a permission
					// page through SystemUtils, and flags outside 0 to 6 open nothing.
					if (dlgInfo.mode == 1) {
						ClientApplication.getInstance().udpService.stopMirroring();
					} else if (dlgInfo.mode == 2
							|| dlgInfo.mode == 3
							|| dlgInfo.mode == 4) {
						ClientApplication.getInstance().udpService.stopPlayback();
					}
					dismissCurrentDialog();
					if (dlgInfo.flags == 0) {
						DeviceManager.appContext.startActivity(new Intent(DeviceManager.appContext, VideoAudioListActivity.class));
					} else if (dlgInfo.flags == 1) {
						DeviceManager.appContext.startActivity(new Intent(DeviceManager.appContext, PhotosListActivity.class));
					} else if (dlgInfo.flags == 2) {
						DeviceManager.appContext.startActivity(new Intent(DeviceManager.appContext, ServerScreenNewActivity.class));
					} else if (dlgInfo.flags == 3) {
						SystemUtils.openPermissionPage(DeviceManager.appContext, 2, 200);
					} else if (dlgInfo.flags == 4) {
						SystemUtils.openPermissionPage(DeviceManager.appContext, 3, 300);
					} else if (dlgInfo.flags == 5) {
						SystemUtils.openPermissionPage(DeviceManager.appContext, 4, 200);
					} else if (dlgInfo.flags == 6) {
						DeviceManager.appContext.startActivity(new Intent(DeviceManager.appContext, RemoteControlActivity.class));
					}
				}
			});
		}
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}
	
	/**
	 * Asks for an IP address, prefilled with the last one saved under spkey_last_input_acrossip.
	 * flags 0 or 1 picks the title text; any other value leaves the message null.
	 */
	public static void showAcrossIpDialog(final DialogInfo dlgInfo) {
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) {
				return;
			}
			String msg = null;
			if (0 == dlgInfo.flags) {
				msg = DeviceManager.appContext.getString(R.string.across_ip_connect);
			} else if (1 == dlgInfo.flags) {
				msg = DeviceManager.appContext.getString(R.string.mobile_dev_connect_failed_title);
			}
			currentDialog = new CommonDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			((CommonDialog)currentDialog).setMessage(msg);
			LayoutInflater inflater = ((Activity)DeviceManager.appContext).getLayoutInflater();
			View v = inflater.inflate(R.layout.acrossip_input, null);
			final EditText acrossIpInput = (EditText)v.findViewById(R.id.et_across_ip);
			acrossIpInput.setText(TransmitPrefs.getValue("spkey_last_input_acrossip", ""));
			((CommonDialog)currentDialog).addCustomView(v);
			((CommonDialog)currentDialog).setCancelListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissCurrentDialog();
				}
			});
			((CommonDialog)currentDialog).setOkListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String acrossip = acrossIpInput.getText().toString().trim();
					// Empty input, and addresses rejected by SmallBallManager.isValidIp, each show
					// a toast and keep the dialog open.
					if (TextUtils.isEmpty(acrossip)) {
						Toast.makeText(DeviceManager.appContext, DeviceManager.appContext.getString(R.string.ip_empty), 
								Toast.LENGTH_SHORT).show();
					} else if (!SmallBallManager.isValidIp(acrossip)) {
						Toast.makeText(DeviceManager.appContext, DeviceManager.appContext.getString(R.string.ip_illegal),
								Toast.LENGTH_SHORT).show();
					} else {
						// Before the new connection, any running session (AppStatusManager not
						// free) is stopped and the selected device is disconnected. Then
						// MainActivity's device list is cleared and the retry state is reset.
						if (null != ClientApplication.getInstance().udpService) {
							if (!AppStatusManager.isFree()) {
								ClientApplication.getInstance().udpService.sendStop(AppStatusManager.getAddress());
							}
							ClientApplication.getInstance().udpService.disconnect(DeviceManager.selectedIp);
						}
						if (DeviceManager.appContext instanceof MainActivity) {
							((MainActivity)DeviceManager.appContext).clearDeviceList();
						}
						// The address is saved before connecting, so the next dialog prefills it
						// even if the connection fails.
						TransmitPrefs.putValue("spkey_last_input_acrossip", acrossip);
						SmallBallManager.connectCancelled = 0;
						SmallBallManager.setConnectRetryCount(0);
						HandlerManager.getInstance().sendEmptyMessageDelayed(What.MOBILE_DEV_CONNECT_LOADING, 0L);
						// connectTo returning 0 counts as sent; any other value, or no service,
						// posts MOBILE_DEV_CONNECT_FAILED with arg1 1 and the address.
						boolean sendSucc = (null != ClientApplication.getInstance().udpService
								&& ClientApplication.getInstance().udpService.connectTo(acrossip, 1) == 0);
						if (!sendSucc) {
							Message msg = Message.obtain();
							msg.what = What.MOBILE_DEV_CONNECT_FAILED;
							msg.arg1 = 1;
							msg.obj = acrossip;
							HandlerManager.getInstance().sendMessageDelayed(msg, 0L);
						}
						dismissCurrentDialog();
					}
				}
			});
		}
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}
	
	/**
	 * The payload, when non-null, must be an Integer: 1 selects haveno_float_permission2 and
	 * anything else haveno_float_permission. The text is chosen before the null check but used
	 * only when a new dialog is built.
	 */
	public static void showFloatPermissionDialog(final DialogInfo dlgInfo) {
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		int msg = R.string.haveno_float_permission;
		if (null != dlgInfo.payload 
				&& 1 == ((Integer)dlgInfo.payload).intValue()) {
			msg = R.string.haveno_float_permission2;
		}
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) { 
				return;
			}
			currentDialog = new IknowDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			((IknowDialog)currentDialog).setMessage(DeviceManager.appContext.getText(msg).toString());
			((IknowDialog)currentDialog).setButtonListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissCurrentDialog();
				}
			});
		}
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}
	
	/**
	 * A confirm-button notice. setCanceledOnTouchOutside lets a tap outside close it too, and no
	 * button listener is set here.
	 */
	public static void showReceiverNotOpenDialog(DialogInfo dlgInfo) {
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) {
				return;
			}
			currentDialog = new IknowDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			((IknowDialog)currentDialog).setMessageRes(R.string.reciever_no_open);
			((IknowDialog)currentDialog).setButtonTextRes(R.string.confirm);
			currentDialog.setCanceledOnTouchOutside(true);
		}
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}
	
	/**
	 * Shows dlgInfo.title as the message of an IknowDialog.
	 */
	public static void showTipDialogByReceiver(final DialogInfo dlgInfo) {
		new StringBuilder("showTipDialogByReceiver() be called, info:getCurrentDialogIndex()=").append(getCurrentDialogIndex())
		.append(",dlgInfo.index=").append(dlgInfo.index);
		if (getCurrentDialogIndex() != dlgInfo.index) {
			dismissCurrentDialog();
		}
		if (null == currentDialog) {
			if (null == DeviceManager.appContext) {
				return;
			}
			currentDialog = new IknowDialog(DeviceManager.appContext);
			currentDialog.setIndex(dlgInfo.index);
			currentDialog.setOnDismissListener(dismissListener);
			((IknowDialog)currentDialog).setMessage(dlgInfo.title);
		}
		if (null != currentDialog && !currentDialog.isShowing()) {
			currentDialog.show();
		} else {
			dismissCurrentDialog();
		}
	}
	
	/**
	 * Returns -1 when nothing is current. Show methods then call dismissCurrentDialog, which does
	 * nothing when currentDialog is null.
	 */
	public static int getCurrentDialogIndex() {
		return (currentDialog != null)?currentDialog.getIndex():-1;
	}
	
	/**
	 * Returns the pending request for the index, or a new DialogInfo that is not stored; the new
	 * one joins the queue only when passed to enqueueDialog.
	 */
	public static DialogInfo getDialogInfo(int index) {
		if (pendingDialogs.containsKey(index)) {
			return pendingDialogs.get(index);
		}
		return new DialogInfo(index);
	}
	
	/**
	 * Shared by every dialog built here. It acts only while the current dialog's index is still
	 * pending: the case when the dialog closes by itself, such as by back key or outside touch,
	 * rather than through dismissCurrentDialog, which removes the entry first.
	 */
	static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface arg0) {
			if ((null != currentDialog && (pendingDialogs.containsKey(currentDialog.getIndex())))) {
				if (currentDialog.getIndex() == 2) {  //取消正在下载的操作
					UpdateManager.UpdateManagerHolder.INSTANCE.cancelDownloads();
				}
				pendingDialogs.remove(currentDialog.getIndex());
				currentDialog = null;
				dispatchNextDialog();
			} 
		}
	};
	
	/**
	 * Starts the queue thread if needed. Then, only when there is no current dialog and the queue
	 * is empty, it offers the first pending entry in insertion order. That entry stays in
	 * pendingDialogs until its dialog closes or the thread drops it. Example: with pending {4, 6}
	 * and nothing shown, 4 goes on the queue, and 6 waits for 4's dialog to close.
	 */
	public static void dispatchNextDialog() {
		if (null == queueThread) {
			queueThread = new DialogQueueThread();
			queueThread.start();
		}
		if (null == currentDialog && !(dialogQueue.size() > 0)) {
			try {
				Iterator<Map.Entry<Integer, DialogInfo>> iterator = pendingDialogs.entrySet().iterator();
				if (iterator.hasNext()) {
					Map.Entry<Integer, DialogInfo> element = iterator.next();
					dialogQueue.offer(element.getValue());
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	/**
	 * Blocks on dialogQueue.take(). Each request whose needShow is not 0 is removed and the next
	 * is dispatched; any other request is posted to dialogHandler with what set to its index.
	 */
	private 	static final class DialogQueueThread extends Thread {
		@Override
		public void run() {
			while (queueRunning) {
				DialogInfo dlgInfo;
				try {
					dlgInfo = dialogQueue.take();
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if (dlgInfo.needShow != 0) {
					pendingDialogs.remove(dlgInfo.index);
					dispatchNextDialog();
					continue;
				}
				Message msg = Message.obtain();
				msg.what = dlgInfo.index;
				msg.obj = dlgInfo;
				dialogHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Only records the request. Nothing is shown until dispatchNextDialog runs, for example when
	 * the current dialog closes.
	 */
	public static void enqueueDialog(DialogInfo dlgInfo) {
		if (null == queueThread) {
			queueThread = new DialogQueueThread();
			queueThread.start();
		}
		pendingDialogs.put(dlgInfo.index, dlgInfo);
	}
	
	/**
	 * Closes and forgets the current dialog, then dispatches the next request. The pending entry
	 * is removed before dismiss(), so dismissListener finds no entry for this index and does not
	 * repeat the removal and dispatch.
	 */
	public static void dismissCurrentDialog() {
		if (null != currentDialog) {
			int index = currentDialog.getIndex();
			if (pendingDialogs.containsKey(index)) {
				pendingDialogs.remove(index);
			} 
			if (currentDialog.isShowing()) {
				currentDialog.dismiss();
			}
			currentDialog = null;
			dispatchNextDialog();
		}
	}
	
	/**
	 * Closes the current dialog when the system locale changes, since its texts were resolved from
	 * resources when it was built.
	 */
	public static class LocaleChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				dismissCurrentDialog();
			}
		}
	}
	
}
