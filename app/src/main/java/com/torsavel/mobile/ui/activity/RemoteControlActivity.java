/*
 * Turns the phone into a remote for the device at DeviceManager.selectedIp, using a ViewFlipper
 * with four pages: a mouse pad, a touch pad with two side panels, a key pad with app shortcuts,
 * and an app grid. Touch pad and panel gestures are packed into the shared packetBuffer under
 * bufferLock and handed to udpService. Mouse pad samples go through touchQueue to
 * TouchSenderThread, which sends them as text datagrams on its own socket. Server replies arrive
 * in handleMessages, which applies volume and screen size, closes on refusal, and fills the app
 * grids after AppListLoader reads the list over TCP. postConnect and AnimationEndRemover post
 * through uiHandler, so initHandler must set it before onCreate reaches postConnect.
 */
package com.torsavel.mobile.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.AppEntry;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.MeasureData;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.util.ByteUtil;
import com.torsavel.mobile.util.ByteUtils;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.TransmitPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One click listener serves every button, tab and key pad key; onClick tells them apart by view
 * id.
 */
public class RemoteControlActivity extends BaseActivity implements View.OnClickListener {
  String logTag = "RemoteControlActivity";
  /**
   * These constants are also ViewFlipper child indices and modeTabs positions; the app page uses
   * the bare index 3.
   */
  final int modeMouse = 0;
  final int modeTouch = 1;
  final int modeKey = 2;
  private ViewFlipper viewFlipper;
  private LinearLayout rootView;
  private ImageButton closeButton;
  private ImageButton homeButton;
  private ImageButton backButton;
  private ImageButton keyboardButton;
  private ImageButton sensitivityButton;
  private ImageButton dpadUpButton;
  private ImageButton dpadDownButton;
  private ImageButton dpadLeftButton;
  private ImageButton dpadRightButton;
  private ImageButton dpadCenterButton;
  TextView customButton1;
  TextView customButton2;
  TextView pageUpButton;
  TextView pageDownButton;
  private TextView volumeDownButton;
  private TextView volumeUpButton;
  private TextView mouseModeTab;
  private TextView touchModeTab;
  private TextView keyModeTab;
  private TextView getAppsTab;
  private ProgressBar volumeBar;
  private List<View> modeTabs;
  private LinearLayout keyPadLayout;
  private ViewGroup mainWaitingLayout;
  private GridView mainAppGrid;
  private GridView appPopupGrid;
  int pendingCustomSlot = 0;  // 0=none, 1=customButton1, 2=customButton2, 3=pageUp, 4=pageDown
  /**
   * While this is 1, TouchSenderThread keeps looping; onDestroy sets it to 0. It is volatile so
   * the sender thread sees a change made on the main thread.
   */
  private volatile int senderState = 1;
  /**
   * REMOTE_CONTROL_READY replaces these with the server's values; until then the bar shows 0 of
   * 10.
   */
  private int maxVolume = 10;
  private int currentVolume = 0;
  /**
   * Server screen size, used to scale touch pad and panel coordinates and mouse moves. These
   * defaults hold until REMOTE_CONTROL_READY, which stores 0 for a missing key.
   */
  int serverScreenWidth = 1920;
  int serverScreenHeight = 1280;
  int screenWidth = 720;
  int screenHeight = 1280;
  /**
   * Divisor for scaled touch coordinates. onCreate sets it to the full screen width and two thirds
   * of the screen height, so a 1280 px high screen gives 853.
   */
  int touchAreaWidth = 720;
  int touchAreaHeight = 1280;
  /**
   * Divisor in sendMouseEvent. onWindowFocusChanged refreshes it once the pad has been laid out.
   */
  private int mousePadWidth = 720;
  private int mousePadHeight = 720;
  // 2 while the mouse pad is in use, 0 for the touch pad and the side panels
  int touchMode = 2;
  RelativeLayout touchPad;
  RelativeLayout mousePad;
  RelativeLayout rightPanel;
  RelativeLayout bottomPanel;
  /**
   * Mouse sensitivity, kept in the preferences and shown on the seek bar as 0.5 to 1.5.
   */
  float mouseSensitivity = 1;
  /**
   * Set from a finger down until up or cancel on any pad or panel. While it is set, onClick
   * ignores buttons, so a stray tap during a gesture sends no key.
   */
  boolean touchActive = false;
  private Vibrator vibrator;
  PopupWindow sensitivityPopup;
  PopupWindow appPopup;
  ViewGroup appPopupWaiting;
  SeekBar sensitivitySeekBar;
  /**
   * A value of 1 selects the plain fade for the touch ripple; any other value selects
   * fade-and-scale.
   */
  int rippleStyle = 2;
  /**
   * Last trail position on each side panel, in panel coordinates. Each down resets it.
   */
  float rightPanelLastY = 0;
  float bottomPanelLastX = 0;
  /**
   * The touch listeners and TouchSenderThread share these fields for click detection. An up counts
   * as a click only if it comes within 400 ms of the down and within 10 px of it on both axes.
   */
  float lastTouchX;
  float lastTouchY;
  long touchDownTime = 0;
  boolean isClick = false;
  /**
   * Uptime of the last move that was sent. A later move arriving within 40 ms (50 ms on the mouse
   * pad) is dropped. All pads share this value.
   */
  long lastMoveSentTime = 0;
  DatagramSocket udpSocket;
  TouchSenderThread touchSenderThread;
  InetAddress serverAddress;
  /**
   * The buffer is 72 bytes. From offset 1 there are six bytes per pointer (masked action, index, x
   * low/high, y low/high) for up to ten pointers. Byte 61 holds the pointer count, or 0 for a
   * click, and byte 62 the mode. The action is written as four bytes at 63 and again at 67, and
   * the mode again at 71. Byte 0 is the truncated sensitivity in mouse mode and 2 otherwise.
   */
  public byte[] packetBuffer = new byte[28 + 20 * 2 + 4];
  /**
   * Held from the start of filling packetBuffer until sendTouchPacket returns.
   */
  public Lock bufferLock = new ReentrantLock();
  AppListLoader appListThread;
  private Handler uiHandler = null;
  boolean isRunning = true;
  /**
   * Carries mouse pad samples from the UI thread to TouchSenderThread. It holds at most 32, and
   * put waits for space when all 32 places are taken.
   */
  BlockingQueue<MeasureData> touchQueue = new ArrayBlockingQueue<>(32);
  AppGridAdapter appAdapter;
  /**
   * Static list. Each AppListLoader parse replaces it, and the main thread reads it when message
   * 200 arrives; one adapter feeds both grids from it.
   */
  static ArrayList<AppEntry> apps;

  /**
   * Reverses the "name|package" string saved for a custom button, so "Music|a.b.music" gives
   * appName "Music" and pkgName "a.b.music". Input with no "|" splits into one part and returns
   * null; parts beyond the second are ignored.
   */
  private static AppEntry parseAppInfo(String str) {
    AppEntry appEntry = new AppEntry();
    String[] parts = str.split("\\|");
    if (parts.length >= 2) {
      appEntry.appName = parts[0];
      appEntry.pkgName = parts[1];
    } else {
      appEntry = null;
    }
    return appEntry;
  }

  /**
   * Mouse and touch modes set touchMode even when their page is already shown; the flip, the tab
   * highlight and page setup happen only on a change. The key pad is wired on its first showing.
   * Showing page 3 asks the server for its app list, and the GET_APPS_READY reply then starts
   * loadAppList.
   */
  private void switchMode(int mode) {
    if (mode == modeMouse) {
      touchMode = 2;
    } else if (mode == modeTouch) {
      touchMode = 0;
    }
    if (viewFlipper.getDisplayedChild() != mode) {
      viewFlipper.setDisplayedChild(mode);
      highlightMode(mode);
      if (mode == modeKey) {
        // keyPadLayout stays null until the first visit, so this wiring runs once per activity.
        if (keyPadLayout == null) {
          keyPadLayout = findViewById(R.id.key_pad);
          LinearLayout dpadLayout = keyPadLayout.findViewById(R.id.layout_key_pad);
          dpadLeftButton = keyPadLayout.findViewById(R.id.keycode_dpad_left);
          dpadRightButton = keyPadLayout.findViewById(R.id.keycode_dpad_right);
          dpadUpButton = keyPadLayout.findViewById(R.id.keycode_dpad_up);
          dpadDownButton = keyPadLayout.findViewById(R.id.keycode_dpad_down);
          dpadCenterButton = keyPadLayout.findViewById(R.id.keycode_dpad_center);
          customButton1 = keyPadLayout.findViewById(R.id.keycode_dpad_custom1);
          customButton2 = keyPadLayout.findViewById(R.id.keycode_dpad_custom2);
          pageUpButton = keyPadLayout.findViewById(R.id.keycode_dpad_page_up);
          pageDownButton = keyPadLayout.findViewById(R.id.keycode_dpad_page_down);
          dpadLeftButton.setOnClickListener(this);
          dpadRightButton.setOnClickListener(this);
          dpadUpButton.setOnClickListener(this);
          dpadDownButton.setOnClickListener(this);
          dpadCenterButton.setOnClickListener(this);
          customButton1.setOnClickListener(this);
          customButton2.setOnClickListener(this);
          pageUpButton.setOnClickListener(this);
          pageDownButton.setOnClickListener(this);
          // Restore saved custom button states
          String savedBtn1 = TransmitPrefs.getValue("custom_btn1", "");
          String savedBtn2 = TransmitPrefs.getValue("custom_btn2", "");
          // If the saved value is empty or cannot be parsed, the button keeps its layout text and
          // no tag, so clicking it launches nothing.
          if (!TextUtils.isEmpty(savedBtn1)) {
            AppEntry entry1 = parseAppInfo(savedBtn1);
            if (entry1 != null) {
              customButton1.setText(entry1.appName);
              customButton1.setTag(entry1);
            }
          }
          if (!TextUtils.isEmpty(savedBtn2)) {
            AppEntry entry2 = parseAppInfo(savedBtn2);
            if (entry2 != null) {
              customButton2.setText(entry2.appName);
              customButton2.setTag(entry2);
            }
          }
          // Register long press for app selection on custom buttons
          View.OnLongClickListener longClickListener = button -> {
            // A long press records which slot the chosen app will fill, then asks the server for
            // its app list. The popup is built once and reused.
            int id = button.getId();
            if (id == R.id.keycode_dpad_custom1) {
              pendingCustomSlot = 1;
              ClientApplication.getInstance().udpService.requestAppList(DeviceManager.selectedIp);
            } else if (id == R.id.keycode_dpad_custom2) {
              pendingCustomSlot = 2;
              ClientApplication.getInstance().udpService.requestAppList(DeviceManager.selectedIp);
            }
            if (appPopup == null) {
              View popupView = View.inflate(RemoteControlActivity.this, R.layout.layout_select_app, null);
              appPopupGrid = popupView.findViewById(R.id.app_grid);
              appPopupWaiting = popupView.findViewById(R.id.layout_waiting);
              popupView.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                  if (appPopup != null) {
                    appPopup.dismiss();
                  }
                }
              });
              // The popup is 40 px narrower and 180 px shorter than the screen; a 720 x 1280
              // screen gives 680 x 1100 at position (20, 90).
              int popupWidth = screenWidth - 40;
              int popupHeight = screenHeight - 180;
              appPopup = new PopupWindow(popupView, popupWidth, popupHeight, false);
              appPopup.setOutsideTouchable(true);
              appPopup.setTouchable(true);
            }
            // The popup is shown on every long press, and its spinner stays visible until message
            // 200 hides it.
            appPopup.showAtLocation(rootView, Gravity.LEFT | Gravity.TOP, 20, 90);
            appPopupWaiting.setVisibility(View.VISIBLE);
            // loadAppList does nothing while a loader thread is still alive, so a GET_APPS_READY
            // arriving during a read does not start a second reader.
            loadAppList();
            // Returning true consumes the long press, so the lift fires no click.
            return true;
          };
          customButton1.setOnLongClickListener(longClickListener);
          customButton2.setOnLongClickListener(longClickListener);
          // Makes the dpad area square, for example 680 x 680 on a 720 px wide screen.
          ViewGroup.LayoutParams layoutParams = dpadLayout.getLayoutParams();
          layoutParams.width = screenWidth - 40;
          layoutParams.height = screenWidth - 40;
          dpadLayout.setLayoutParams(layoutParams);
        }
      } else if (mode == 3) {
        ClientApplication.getInstance().udpService.requestAppList(DeviceManager.selectedIp);
      }
    }
  }

  /**
   * Runs at most one AppListLoader at a time. A finished thread, or one cleared by onPause, is
   * replaced by a new one.
   */
  final void loadAppList() {
    if (appListThread == null || !appListThread.isAlive()) {
      appListThread = new AppListLoader();
      appListThread.start();
    }
  }

  /**
   * Activates only the tab whose index equals mode, relying on modeTabs being filled in
   * flipper-child order.
   */
  private void highlightMode(int mode) {
    for (int i = 0; i < modeTabs.size(); i++) {
      if (i == mode) {
        modeTabs.get(i).setActivated(true);
      } else {
        modeTabs.get(i).setActivated(false);
      }
    }
  }

  /**
   * Passes every key event to the default handling unchanged.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent keyEvent) {
    keyEvent.getKeyCode();
    return super.dispatchKeyEvent(keyEvent);
  }

  /**
   * Runs on the UI handler. Message 200 fills the grids and 300 reports a failed app load. The PIN
   * codes drive the connection handshake, REMOTE_CONTROL_READY applies the server's values, and
   * the refusal codes finish the activity.
   */
  @Override
  public void handleMessages(Message message, int what) {
    super.handleMessages(message, what);
    switch (what) {
      case 200:
        // The main page's spinner is hidden even when the list is empty; the grid then keeps its
        // old adapter.
        mainWaitingLayout.setVisibility(View.GONE);
        if (apps != null && apps.size() > 0) {
          if (appAdapter == null) {
            appAdapter = new AppGridAdapter(this);
          }
          // One adapter backs both the main grid and the popup grid, so refilling it here also
          // refreshes the popup's items.
          appAdapter.clear();
          appAdapter.addAll(apps);
          mainAppGrid.setAdapter(appAdapter);
        }
        // If no popup is showing, the handler returns here and only the main grid is updated.
        if (appPopup != null && appPopup.isShowing()) {
          if (appPopup == null || !appPopup.isShowing()) {
            break;
          }
          // Replaces the popup's spinner with the grid once the list has arrived.
          appPopupWaiting.setVisibility(View.GONE);
          if (apps != null && apps.size() > 0) {
            if (appAdapter == null) {
              appAdapter = new AppGridAdapter(this);
            }
            appAdapter.clear();
            appAdapter.addAll(apps);
            appPopupGrid.setAdapter(appAdapter);
            // The listener is set again on each 200 while the popup is up. It saves the chosen app
            // as "name|package" for the slot the long press stored, which parseAppInfo reads back
            // at the next key pad setup. Slot 0 only closes the popup.
            appPopupGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AppEntry appEntry = appAdapter.getItem(position);
                switch (pendingCustomSlot) {
                  case 1:
                    TransmitPrefs.putValue("custom_btn1", appEntry.appName + "|" + appEntry.pkgName);
                    customButton1.setText(appEntry.appName);
                    customButton1.setTag(appEntry);
                    break;
                  case 2:
                    TransmitPrefs.putValue("custom_btn2", appEntry.appName + "|" + appEntry.pkgName);
                    customButton2.setText(appEntry.appName);
                    customButton2.setTag(appEntry);
                    break;
                  case 3:
                    TransmitPrefs.putValue("custom_btn3", appEntry.appName + "|" + appEntry.pkgName);
                    pageUpButton.setText(appEntry.appName);
                    pageUpButton.setTag(appEntry);
                    break;
                  case 4:
                    TransmitPrefs.putValue("custom_btn4", appEntry.appName + "|" + appEntry.pkgName);
                    pageDownButton.setText(appEntry.appName);
                    pageDownButton.setTag(appEntry);
                    break;
                }
                // pendingCustomSlot keeps its value after the popup closes, until the next long
                // press overwrites it.
                appPopup.dismiss();
              }
            });
            break;
          } else {
            return;
          }
        } else {
          return;
        }
      case 300:
        showToast(R.string.get_app_failed);
        break;
      // After the PIN dialog succeeds, control is requested only if this activity is in front.
      case What.PIN_CODE_INPUT_OK:
        new StringBuilder("handleMessage PIN_CODE_INPUT_OK , isInFront = ").append(isInFront);
        if (isInFront) {
          ClientApplication.getInstance().udpService.requestRemoteControl(DeviceManager.selectedIp);
          break;
        }
        break;
      case What.PIN_CODE_INPUT_ERROR:
        showToast(R.string.pincode_input_error);
        finish();
        break;
      case What.GET_APPS_READY:
        loadAppList();
        break;
      case What.REMOTE_CONTROL_READY:
        Bundle data = message.getData();
        if (data == null) {
          showToast(R.string.data_abnormal);
          finish();
          break;
        } else {
          // A missing max volume falls back to 10. A value of 0 from the server counts as bad data
          // and closes the activity before the bar is touched.
          maxVolume = data.getInt("max_vol_value", 10);
          currentVolume = data.getInt("cur_vol_value", 0);
          // Missing screen sizes become 0, which makes every scaled touch coordinate 0.
          serverScreenWidth = data.getInt("screen_width", 0);
          serverScreenHeight = data.getInt("screen_height", 0);
          DebugLog.logVerbose(logTag,
              "server_screen_width = " + serverScreenWidth + " , server_screen_height = " + serverScreenHeight);
          if (maxVolume == 0) {
            showToast(R.string.data_abnormal);
            finish();
            break;
          }
          volumeBar.setMax(maxVolume);
          volumeBar.setProgress(currentVolume);
          break;
        }
      case What.PIN_CODE_INPUT_CANCEL:
        finish();
        break;
      case What.REFUSE_PLAY_BY_LOCK_MODE:
        showToast(getString(R.string.lockmode_playing));
        finish();
        break;
      case What.REFUSE_PLAY_BY_MASTER_PAPA_MODE:
        showToast(getString(R.string.masterpapa_playing));
        finish();
        break;
      // After finish the case falls into default, which returns without doing anything more.
      case What.MSG_DISABLE_REMOTE_CONTROL:
        DebugLog.logDebug(this.logTag, "have no permission to use this " + "REMOTE_CONTROL" + " function!");
        finish();
      default:
        return;
    }
  }

  @Override
  public void initHandler() {
    uiHandler = getHandler();
  }

  /**
   * A back press first closes an open sensitivity popup, then an open app popup, and leaves the
   * activity only when neither is showing.
   */
  @Override
  public void onBackPressed() {
    if (sensitivityPopup != null && sensitivityPopup.isShowing()) {
      sensitivityPopup.dismiss();
    } else if (appPopup != null && appPopup.isShowing()) {
      appPopup.dismiss();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Each accepted click vibrates for 100 ms and is then matched by view id. Key codes sent: home
   * 1, back 2, volume up 15, volume down 16, dpad left/right/up/down/center 10 to 14, page up 17,
   * page down 18.
   */
  public void onClick(View view) {
    int viewId = view.getId();
    // Buttons are ignored while a finger is down on any pad or panel.
    if (!touchActive) {
      vibrator.vibrate(100);
      if (viewId == R.id.btn_close) {
        finish();
      } else if (viewId == R.id.btn_key_home) {
        sendKey(1);
      } else if (viewId == R.id.btn_key_back) {
        sendKey(2);
      } else if (viewId == R.id.btn_keyboard) {
        startActivity(new Intent(this, KeyboardActivity.class));
      } else if (viewId == R.id.btn_sensitivity) {
        // The popup and its seek bar are built on first use. When dragging stops, the bar stores
        // (progress + 5) / 10 and saves it to preferences, so progress 0 gives 0.5, 5 gives 1.0
        // and 10 gives 1.5.
        if (sensitivityPopup == null) {
          View popupView = View.inflate(this, R.layout.layout_mouse_sen, null);
          LinearLayout popupRootView = popupView.findViewById(R.id.mouse_sen_root_view);
          sensitivitySeekBar = popupView.findViewById(R.id.seek_bar);
          popupRootView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
              if (sensitivityPopup != null) {
                sensitivityPopup.dismiss();
              }
            }
          });
          sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
              mouseSensitivity = ((float) (seekBar.getProgress() + 5)) / 10.0F;
              new StringBuilder("onStopTrackingTouch : seekBar.getProgress() = ").append(seekBar.getProgress()).append(" , mouseSensitivity = ").append(mouseSensitivity);
              TransmitPrefs.putValue("mouse_sensitivity", mouseSensitivity);
            }
          });
          // The popup fills the screen. A tap on its root closes it, while the seek bar handles
          // its own touches.
          sensitivityPopup = new PopupWindow(popupView, screenWidth, screenHeight, false);
          sensitivityPopup.setOutsideTouchable(true);
          sensitivityPopup.setTouchable(true);
        }
        // Before showing, the sensitivity is clamped to 0.5..1.5 and converted back to a progress:
        // 1.5 gives 10 and 0.5 gives 0. A negative value resets to 1.0 at progress 5.
        if (mouseSensitivity >= 0.0F) {
          if (mouseSensitivity > 1.5F) {
            mouseSensitivity = 1.5F;
          }
          if (mouseSensitivity < 0.5F) {
            mouseSensitivity = 0.5F;
          }
          sensitivitySeekBar.setProgress(((int) (mouseSensitivity * 10.0F)) - 5);
        } else {
          sensitivitySeekBar.setProgress(5);
          mouseSensitivity = 1.0F;
        }
        sensitivityPopup.showAtLocation(rootView, Gravity.LEFT | Gravity.TOP, 0, 0);
      } else if (viewId == R.id.btn_mouse_mode) {
        switchMode(modeMouse);
      } else if (viewId == R.id.btn_touch_mode) {
        switchMode(modeTouch);
      } else if (viewId == R.id.btn_key_mode) {
        switchMode(modeKey);
      } else if (viewId == R.id.btn_get_apps) {
        switchMode(3);
      } else if (viewId == R.id.btn_vol_down) {
        // The volume is clamped at 0, so repeated presses cannot push the bar below empty.
        sendKey(16);
        currentVolume--;
        if (currentVolume <= 0) {
          currentVolume = 0;
        }
        volumeBar.setProgress(currentVolume);
      } else if (viewId == R.id.btn_vol_up) {
        // The volume is clamped at maxVolume: with a max of 10, six presses from 5 leave the bar
        // at 10.
        sendKey(15);
        currentVolume++;
        if (currentVolume >= maxVolume) {
          currentVolume = maxVolume;
        }
        volumeBar.setProgress(currentVolume);
      } else if (viewId == R.id.keycode_dpad_left) {
        sendKey(10);
      } else if (viewId == R.id.keycode_dpad_right) {
        sendKey(11);
      } else if (viewId == R.id.keycode_dpad_up) {
        sendKey(12);
      } else if (viewId == R.id.keycode_dpad_down) {
        sendKey(13);
      } else if (viewId == R.id.keycode_dpad_center) {
        sendKey(14);
      } else if (viewId == R.id.keycode_dpad_custom1 || viewId == R.id.keycode_dpad_custom2) {
        AppEntry appEntry = (AppEntry) view.getTag();
        if (appEntry != null && !TextUtils.isEmpty(appEntry.pkgName)) {
          ClientApplication.getInstance().udpService.launchApp(DeviceManager.selectedIp, appEntry.pkgName);
        }
      } else if (viewId == R.id.keycode_dpad_page_down) {
        sendKey(18);
      } else if (viewId == R.id.keycode_dpad_page_up) {
        sendKey(17);
      }
    }
  }

  /**
   * Measures the screen, wires every view and installs the four touch listeners. It then starts
   * the connection handshake, resolves the server address, opens the air-mouse socket and starts
   * TouchSenderThread.
   */
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_remote);
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;
    DebugLog.logVerbose(logTag, "screenWidth = " + screenWidth + " , screenHeight = " + screenHeight);
    touchAreaWidth = screenWidth;
    // Touch coordinates are scaled against two thirds of the screen height, not the full height.
    touchAreaHeight = (int) (((float) screenHeight) * 2.0F / 3.0F);
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    // A stored value outside 0.5..1.5 is clamped only when the sensitivity popup opens.
    mouseSensitivity = TransmitPrefs.getValue("mouse_sensitivity", 1.0F);
    rootView = findViewById(R.id.root_view);
    volumeBar = findViewById(R.id.progressbar_vol);
    volumeBar.setMax(maxVolume);
    volumeBar.setProgress(currentVolume);
    closeButton = findViewById(R.id.btn_close);
    volumeDownButton = findViewById(R.id.btn_vol_down);
    volumeUpButton = findViewById(R.id.btn_vol_up);
    homeButton = findViewById(R.id.btn_key_home);
    backButton = findViewById(R.id.btn_key_back);
    keyboardButton = findViewById(R.id.btn_keyboard);
    sensitivityButton = findViewById(R.id.btn_sensitivity);
    mouseModeTab = findViewById(R.id.btn_mouse_mode);
    touchModeTab = findViewById(R.id.btn_touch_mode);
    keyModeTab = findViewById(R.id.btn_key_mode);
    getAppsTab = findViewById(R.id.btn_get_apps);
    viewFlipper = findViewById(R.id.view_flipper);
    touchPad = findViewById(R.id.touch_pad);
    mousePad = findViewById(R.id.mouse_pad);
    rightPanel = findViewById(R.id.right_panel);
    bottomPanel = findViewById(R.id.bottom_panel);
    mainWaitingLayout = findViewById(R.id.layout_waiting);
    mainAppGrid = findViewById(R.id.app_grid);
    // The order of this list matters, because highlightMode and switchMode treat list positions as
    // flipper child indices.
    modeTabs = new ArrayList<>();
    modeTabs.add(mouseModeTab);
    modeTabs.add(touchModeTab);
    modeTabs.add(keyModeTab);
    modeTabs.add(getAppsTab);
    closeButton.setOnClickListener(this);
    mouseModeTab.setOnClickListener(this);
    touchModeTab.setOnClickListener(this);
    keyModeTab.setOnClickListener(this);
    getAppsTab.setOnClickListener(this);
    homeButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    keyboardButton.setOnClickListener(this);
    sensitivityButton.setOnClickListener(this);
    volumeDownButton.setOnClickListener(this);
    volumeUpButton.setOnClickListener(this);
    getAppsTab.setOnClickListener(this);
    // Tapping an app on the main page launches it by package name; taps before any list has loaded
    // are ignored.
    mainAppGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (apps != null && appAdapter != null && appAdapter.getItem(position) != null) {
          AppEntry appEntry = appAdapter.getItem(position);
          ClientApplication.getInstance().udpService.launchApp(DeviceManager.selectedIp, appEntry.pkgName);
        }
      }
    });
    // The activity starts on the mouse page with its tab highlighted; touchMode is already 2 from
    // its initializer.
    viewFlipper.setDisplayedChild(0);
    highlightMode(0);
    touchPad.setOnTouchListener(new View.OnTouchListener() {
      public final boolean onTouch(View view, MotionEvent event) {
        // A down sets touchActive and an up or cancel clears it; onClick checks this guard.
        if (event.getActionMasked() == 0) {
          touchActive = true;
        } else if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
          touchActive = false;
        }
        // Draws a ball 15 px up and left of the touch point. This runs for every event, including
        // moves that are throttled below.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.leftMargin = ((int) event.getX()) - 15;
        layoutParams.topMargin = ((int) event.getY()) - 15;
        ImageView imageView = new ImageView(RemoteControlActivity.this);
        imageView.setImageResource(R.drawable.touch_ball);
        imageView.setLayoutParams(layoutParams);
        touchPad.addView(imageView);
        Animation loadAnimation = null;
        if (rippleStyle == 1) {
          loadAnimation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
        } else {
          loadAnimation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_scale_out);
        }
        // The listener removes the ball when its fade ends, so balls do not pile up in the pad.
        loadAnimation.setAnimationListener(new AnimationEndRemover(touchPad, imageView));
        imageView.startAnimation(loadAnimation);
        int action = event.getAction();
        int actionMasked = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        // For the down and up checks, getAction carries a pointer index only on secondary-pointer
        // down and up, so those events go straight to packet building. A move within 40 ms of the
        // last sent move returns before any packet is built.
        if (action == 2) {
          isClick = false;
          if (SystemClock.uptimeMillis() - lastMoveSentTime <= 40) {
            return true;
          }
          lastMoveSentTime = SystemClock.uptimeMillis();
        } else if (action == 0) {
          touchDownTime = SystemClock.uptimeMillis();
          lastTouchX = event.getX(0);
          lastTouchY = event.getY(0);
          isClick = false;
        } else if (action == 1 && touchMode == 2 && (SystemClock.uptimeMillis() - touchDownTime) <= 400
            && Math.abs(event.getX(0) - lastTouchX) < 10.0f && Math.abs(event.getY(0) - lastTouchY) < 10.0f) {
          // A quick tap in mouse mode becomes a click, which writes 0 instead of the pointer count
          // at byte 61.
          isClick = true;
        }
        // The lock is held until sendTouchPacket returns.
        bufferLock.lock();
        // In mouse mode byte 0 gets the sensitivity cast to an int: 0.5 to 0.9 send 0, and 1.0 to
        // 1.5 send 1.
        if (touchMode == 2) {
          packetBuffer[0] = (byte) ((int) mouseSensitivity);
          if (isClick) {
            packetBuffer[61] = 0;
            DebugLog.logVerbose(logTag, "procTouchEvent()  mouse click!!! ");
          } else {
            packetBuffer[61] = (byte) pointerCount;
          }
        } else {
          packetBuffer[0] = (byte) 2;
          packetBuffer[61] = (byte) pointerCount;
        }
        packetBuffer[62] = (byte) touchMode;
        // action 0:down; 1:up; 2:move; 5: >1 down; 6: >1 up
        byte[] actionBytes = ByteUtil.intToBytes(action);
        // The action int is written twice, at offsets 63 and 67, in whatever byte order
        // ByteUtil.intToBytes produces.
        System.arraycopy(actionBytes, 0, packetBuffer, 63, 4);
        System.arraycopy(actionBytes, 0, packetBuffer, 67, 4);
        packetBuffer[71] = (byte) touchMode;
        // At most ten pointers fit in the sixty per-pointer bytes before offset 61.
        for (int i = 0; i <= pointerCount - 1 && i < 10; i++) {
          packetBuffer[(i * 6) + 1] = (byte) actionMasked;
          packetBuffer[(i * 6) + 2] = (byte) i;
          int x = (int) event.getX(i);
          int y = (int) event.getY(i);
          // Outside mouse mode each coordinate is scaled to the server screen. For example, x 360
          // on a 720 px area with a 1920 px server gives 960, written as low byte 192 and high
          // byte 3. Mouse mode sends raw pad pixels instead.
          int serverW = (x * serverScreenWidth) / touchAreaWidth;
          if (touchMode == 2) {
            packetBuffer[(i * 6) + 3] = (byte) (x & 255);
            packetBuffer[(i * 6) + 4] = (byte) ((x >> 8) & 255);
          } else {
            packetBuffer[(i * 6) + 3] = (byte) (serverW & 255);
            packetBuffer[(i * 6) + 4] = (byte) ((serverW >> 8) & 255);
          }
          // The same scaling applies to y: with the defaults, y 426 on an 853 px area gives 426 *
          // 1280 / 853 = 639 by integer division.
          int serverH = (y * serverScreenHeight) / touchAreaHeight;
          if (touchMode == 2) {
            packetBuffer[(i * 6) + 5] = (byte) (y & 255);
            packetBuffer[(i * 6) + 6] = (byte) ((y >> 8) & 255);
          } else {
            packetBuffer[(i * 6) + 5] = (byte) (serverH & 255);
            packetBuffer[(i * 6) + 6] = (byte) ((serverH >> 8) & 255);
          }
        }
        // The buffer is sent while still locked. Slots for pointers this event does not cover keep
        // the bytes from earlier events.
        ClientApplication.getInstance().udpService.sendTouchPacket(DeviceManager.selectedIp, packetBuffer);
        bufferLock.unlock();
        return true;
      }
    });
    // The mouse pad forces mouse mode and draws the same ripple. Instead of sending directly, it
    // queues one sample of the first pointer for TouchSenderThread.
    mousePad.setOnTouchListener(new View.OnTouchListener() {
      public final boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == 0) {
          touchActive = true;
        } else if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
          touchActive = false;
        }
        touchMode = 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.leftMargin = ((int) event.getX()) - 15;
        layoutParams.topMargin = ((int) event.getY()) - 15;
        ImageView imageView = new ImageView(RemoteControlActivity.this);
        imageView.setImageResource(R.drawable.touch_ball);
        imageView.setLayoutParams(layoutParams);
        mousePad.addView(imageView);
        Animation loadAnimation = null;
        if (rippleStyle == 1) {
          loadAnimation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
        } else {
          loadAnimation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_scale_out);
        }
        loadAnimation.setAnimationListener(new AnimationEndRemover(mousePad, imageView));
        imageView.startAnimation(loadAnimation);
        // A move within 50 ms of the last sent move is dropped before queueing; downs and ups
        // always get queued.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
          isClick = false;
          if (SystemClock.uptimeMillis() - lastMoveSentTime <= 50) {
            return true;
          }
          lastMoveSentTime = SystemClock.uptimeMillis();
        }
        try {
          // Samples come from PacketPool; sendMouseEvent returns them to it after reading their
          // fields.
          MeasureData measureData = PacketPool.obtain();
          measureData.x = event.getX(0);
          measureData.y = event.getY(0);
          measureData.action = event.getActionMasked();
          measureData.stamp = event.getEventTime();
          touchQueue.put(measureData);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        return true;
      }
    });
    // The right panel forces touchMode 0 so coordinates are scaled, draws its trail, then builds
    // and sends the same packet as the touch pad. Because touchMode is 0 here, the click test
    // below cannot match, and byte 61 holds the pointer count.
    rightPanel.setOnTouchListener(new View.OnTouchListener() {
      public final boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          touchActive = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
          touchActive = false;
        }
        touchMode = 0;
        showRightPanelTrail(event);
        int action = event.getAction();
        int actionMasked = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        if (action == 2) {
          isClick = false;
          if (SystemClock.uptimeMillis() - lastMoveSentTime <= 40) {
            return true;
          }
          lastMoveSentTime = SystemClock.uptimeMillis();
        } else if (action == 0) {
          touchDownTime = SystemClock.uptimeMillis();
          lastTouchX = event.getX(0);
          lastTouchY = event.getY(0);
          isClick = false;
        } else if (action == 1 && touchMode == 2 && (SystemClock.uptimeMillis() - touchDownTime) <= 400
            && Math.abs(event.getX(0) - lastTouchX) < 10.0f && Math.abs(event.getY(0) - lastTouchY) < 10.0f) {
          isClick = true;
        }
        bufferLock.lock();
        if (touchMode == 2) {
          packetBuffer[0] = (byte) ((int) mouseSensitivity);
          if (isClick) {
            packetBuffer[61] = 0;
            DebugLog.logVerbose(logTag, "procTouchEvent()  mouse click!!! ");
          } else {
            packetBuffer[61] = (byte) pointerCount;
          }
        } else {
          packetBuffer[0] = (byte) 2;
          packetBuffer[61] = (byte) pointerCount;
        }
        packetBuffer[62] = (byte) touchMode;
        // action 0:down; 1:up; 2:move; 5: >1 down; 6: >1 up
        byte[] actionBytes = ByteUtil.intToBytes(action);
        System.arraycopy(actionBytes, 0, packetBuffer, 63, 4);
        System.arraycopy(actionBytes, 0, packetBuffer, 67, 4);
        packetBuffer[71] = (byte) touchMode;
        for (int i = 0; i <= pointerCount - 1 && i < 10; i++) {
          packetBuffer[(i * 6) + 1] = (byte) actionMasked;
          packetBuffer[(i * 6) + 2] = (byte) i;
          int x = (int) event.getX(i);
          int y = (int) event.getY(i);
          int serverW = (x * serverScreenWidth) / touchAreaWidth;
          if (touchMode == 2) {
            packetBuffer[(i * 6) + 3] = (byte) (x & 255);
            packetBuffer[(i * 6) + 4] = (byte) ((x >> 8) & 255);
          } else {
            packetBuffer[(i * 6) + 3] = (byte) (serverW & 255);
            packetBuffer[(i * 6) + 4] = (byte) ((serverW >> 8) & 255);
          }
          int serverH = (y * serverScreenHeight) / touchAreaHeight;
          if (touchMode == 2) {
            packetBuffer[(i * 6) + 5] = (byte) (y & 255);
            packetBuffer[(i * 6) + 6] = (byte) ((y >> 8) & 255);
          } else {
            packetBuffer[(i * 6) + 5] = (byte) (serverH & 255);
            packetBuffer[(i * 6) + 6] = (byte) ((serverH >> 8) & 255);
          }
        }
        ClientApplication.getInstance().udpService.sendTouchPacket(DeviceManager.selectedIp, packetBuffer);
        bufferLock.unlock();
        return true;
      }
    });
    // The bottom panel works like the right panel: it forces touchMode 0, draws a horizontal trail
    // and sends scaled coordinates.
    bottomPanel.setOnTouchListener(new View.OnTouchListener() {
      public final boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          touchActive = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
          touchActive = false;
        }
        touchMode = 0;
        showBottomPanelTrail(event);
        int action = event.getAction();
        int actionMasked = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        if (action == 2) {
          isClick = false;
          if (SystemClock.uptimeMillis() - lastMoveSentTime <= 40) {
            return true;
          }
          lastMoveSentTime = SystemClock.uptimeMillis();
        } else if (action == 0) {
          touchDownTime = SystemClock.uptimeMillis();
          lastTouchX = event.getX(0);
          lastTouchY = event.getY(0);
          isClick = false;
        } else if (action == 1 && touchMode == 2 && (SystemClock.uptimeMillis() - touchDownTime) <= 400
            && Math.abs(event.getX(0) - lastTouchX) < 10.0f && Math.abs(event.getY(0) - lastTouchY) < 10.0f) {
          isClick = true;
        }
        bufferLock.lock();
        if (touchMode == 2) {
          packetBuffer[0] = (byte) ((int) mouseSensitivity);
          if (isClick) {
            packetBuffer[61] = 0;
            DebugLog.logVerbose(logTag, "procTouchEvent()  mouse click!!! ");
          } else {
            packetBuffer[61] = (byte) pointerCount;
          }
        } else {
          packetBuffer[0] = (byte) 2;
          packetBuffer[61] = (byte) pointerCount;
        }
        packetBuffer[62] = (byte) touchMode;
        // action 0:down; 1:up; 2:move; 5: >1 down; 6: >1 up
        byte[] actionBytes = ByteUtil.intToBytes(action);
        System.arraycopy(actionBytes, 0, packetBuffer, 63, 4);
        System.arraycopy(actionBytes, 0, packetBuffer, 67, 4);
        packetBuffer[71] = (byte) touchMode;
        for (int i = 0; i <= pointerCount - 1 && i < 10; i++) {
          packetBuffer[(i * 6) + 1] = (byte) actionMasked;
          packetBuffer[(i * 6) + 2] = (byte) i;
          int x = (int) event.getX(i);
          int y = (int) event.getY(i);
          int serverW = (x * serverScreenWidth) / touchAreaWidth;
          if (touchMode == 2) {
            packetBuffer[(i * 6) + 3] = (byte) (x & 255);
            packetBuffer[(i * 6) + 4] = (byte) ((x >> 8) & 255);
          } else {
            packetBuffer[(i * 6) + 3] = (byte) (serverW & 255);
            packetBuffer[(i * 6) + 4] = (byte) ((serverW >> 8) & 255);
          }
          int serverH = (y * serverScreenHeight) / touchAreaHeight;
          if (touchMode == 2) {
            packetBuffer[(i * 6) + 5] = (byte) (y & 255);
            packetBuffer[(i * 6) + 6] = (byte) ((y >> 8) & 255);
          } else {
            packetBuffer[(i * 6) + 5] = (byte) (serverH & 255);
            packetBuffer[(i * 6) + 6] = (byte) ((serverH >> 8) & 255);
          }
        }
        ClientApplication.getInstance().udpService.sendTouchPacket(DeviceManager.selectedIp, packetBuffer);
        bufferLock.unlock();
        return true;
      }
    });
    // The connection request runs 300 ms later on the UI handler. A failed address lookup or
    // socket open below is only printed.
    postConnect();
    try {
      serverAddress = InetAddress.getByName(DeviceManager.selectedIp);
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    try {
      udpSocket = new DatagramSocket();
      // The send buffer is 1024 bytes; each air-mouse message is a few short text lines.
      udpSocket.setSendBufferSize(1024);
    } catch (SocketException e2) {
      e2.printStackTrace();
    }
    // The sender thread starts last, after the socket has been opened.
    touchSenderThread = new TouchSenderThread();
    touchSenderThread.start();
  }

  // Draws fading bars along the right panel while the finger moves over it.
  private void showRightPanelTrail(MotionEvent event) {
    // Each down resets the trail start to the touch point. Bars snap to a 10 px grid through (y +
    // 5) / 10 * 10, so 23 gives 20 and 27 gives 30.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      rightPanelLastY = event.getY();
    }
    int direction = event.getY() < rightPanelLastY ? -1 : 1;
    int width = rightPanel.getWidth();
    int height = rightPanel.getHeight();
    int[] panelLocation = new int[2];
    rightPanel.getLocationOnScreen(panelLocation);
    float y = rightPanelLastY;
    // Moving down draws a bar at the previous position and steps y by 10, so the second bar lands
    // on the next grid slot. Moving up draws only the second bar, at the previous position.
    if (direction > 0) {
      if (y > event.getY()) {
        return;
      }
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, -2);
      layoutParams.topMargin = (int) (5.0f + y) / 10 * 10;
      // A bar whose top would fall within 10 px of the panel's bottom edge is skipped.
      if (layoutParams.topMargin >= height - 10) {
        return;
      }
      ImageView imageView = new ImageView(RemoteControlActivity.this);
      imageView.setImageResource(R.drawable.image_border_portrait_pressed);
      imageView.setLayoutParams(layoutParams);
      rightPanel.addView(imageView);
      Animation loadAnimation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
      imageView.startAnimation(loadAnimation);
      loadAnimation.setAnimationListener(new AnimationEndRemover(rightPanel, imageView));
      y = 10.0f + y;
    }
    event.getY();
    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(width, -2);
    layoutParams2.topMargin = (int) (y + 5.0f) / 10 * 10;
    if (layoutParams2.topMargin < height - 10) {
      ImageView imageView2 = new ImageView(RemoteControlActivity.this);
      imageView2.setImageResource(R.drawable.image_border_portrait_pressed);
      imageView2.setLayoutParams(layoutParams2);
      rightPanel.addView(imageView2);
      Animation loadAnimation2 = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
      imageView2.startAnimation(loadAnimation2);
      loadAnimation2.setAnimationListener(new AnimationEndRemover(rightPanel, imageView2));
      // The trail start advances only when the second bar fits, so near the bottom edge it stays
      // where it is.
      rightPanelLastY = event.getY();
    }
  }

  // Draws fading bars along the bottom panel while the finger moves over it.
  private void showBottomPanelTrail(MotionEvent event) {
    // The bottom panel follows the same scheme horizontally: bars snap to 10 px through (x + 5) /
    // 10 * 10 and are skipped once their left edge reaches the panel width.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      bottomPanelLastX = event.getX();
    }
    int direction = event.getX() < bottomPanelLastX ? -1 : 1;
    float x = bottomPanelLastX;
    int[] panelLocation = new int[2];
    bottomPanel.getLocationOnScreen(panelLocation);
    if (direction > 0) {
      if (x > event.getX()) {
        return;
      }
      int width = bottomPanel.getWidth();
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, bottomPanel.getHeight());
      layoutParams.leftMargin = (int) (5.0f + x) / 10 * 10;
      if (layoutParams.leftMargin >= width) {
        return;
      }
      ImageView imageView = new ImageView(RemoteControlActivity.this);
      imageView.setImageResource(R.drawable.image_border_landscape_pressed);
      imageView.setLayoutParams(layoutParams);
      bottomPanel.addView(imageView);
      Animation loadAnimation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
      loadAnimation.setAnimationListener(new AnimationEndRemover(bottomPanel, imageView));
      imageView.startAnimation(loadAnimation);
      x = 10.0f + x;
    }
    event.getX();
    int width = bottomPanel.getWidth();
    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, bottomPanel.getHeight());
    layoutParams2.leftMargin = (int) (x + 5.0f) / 10 * 10;
    if (layoutParams2.leftMargin < width) {
      ImageView imageView2 = new ImageView(RemoteControlActivity.this);
      imageView2.setImageResource(R.drawable.image_border_landscape_pressed);
      imageView2.setLayoutParams(layoutParams2);
      bottomPanel.addView(imageView2);
      Animation loadAnimation2 = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
      loadAnimation2.setAnimationListener(new AnimationEndRemover(bottomPanel, imageView2));
      imageView2.startAnimation(loadAnimation2);
      // The trail start advances only when the bar fits inside the panel.
      bottomPanelLastX = event.getX();
    }
  }

  /**
   * senderState is cleared before the interrupt, so the thread, woken from take, sees 0 when its
   * loop checks again and exits. Closing the socket afterwards releases it.
   */
  protected void onDestroy() {
    // Lets the sender thread leave its queue wait and releases the air-mouse socket.
    senderState = 0;
    if (touchSenderThread != null) {
      touchSenderThread.interrupt();
    }
    if (udpSocket != null) {
      udpSocket.close();
    }
    super.onDestroy();
  }

  /**
   * Interrupts the app loader and drops it, so a later loadAppList starts a fresh thread. It also
   * clears isRunning.
   */
  protected void onPause() {
    super.onPause();
    isRunning = false;
    if (appListThread != null) {
      appListThread.interrupt();
      appListThread = null;
    }
  }

  protected void onResume() {
    super.onResume();
  }

  protected void onStop() {
    super.onStop();
  }

  /**
   * Before layout the pad's width and height read as 0, so the mouse pad size is taken here when
   * the window gains focus, and again on every later gain.
   */
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      mousePadWidth = mousePad.getWidth();
      mousePadHeight = mousePad.getHeight();
      DebugLog.logVerbose(logTag, "mousePadWidth = " + mousePadWidth + " , mousePadHeight = " + mousePadHeight);
    }
  }

  /**
   * Takes mouse samples one at a time and sends one only when nothing else is queued behind it, so
   * under load only the newest sample reaches the network. Click detection repeats the 400 ms / 10
   * px rule on the sample values. An interrupt only makes the loop check senderState again.
   */
  final class TouchSenderThread extends Thread {
    public final void run() {
      MeasureData measureData = null;
      while (senderState == 1) {
        try {
          measureData = touchQueue.take();
        } catch (InterruptedException e) {
          continue;
        }
        // The queue size is read at this moment; any sample, down and up included, is skipped if
        // another is already waiting.
        if (touchQueue.size() > 0) {
          measureData = null;
        } else if (measureData != null) {
          if (measureData.action == 0) {
            // The touch pad listeners on the UI thread also write these click fields.
            touchDownTime = SystemClock.uptimeMillis();
            lastTouchX = measureData.x;
            lastTouchY = measureData.y;
            isClick = false;
          } else if (measureData.action == 1 && (SystemClock.uptimeMillis() - touchDownTime) <= 400
              && Math.abs(measureData.x - lastTouchX) < 10.0f && Math.abs(measureData.y - lastTouchY) < 10.0f) {
            isClick = true;
          }
          sendMouseEvent(measureData, isClick);
        }
      }
    }
  }

  /**
   * Scales the pad position to server pixels with an extra gain of 1.3 horizontally and 1.6
   * vertically. For example, x 360 on a 720 px pad with a 1920 px server gives 1920 * 360 * 1.3 /
   * 720 = 1248. It then sends five CRLF-ended lines (tag, x, y, action, click flag 1 or 0) as one
   * datagram to port 10016.
   */
  public final void sendMouseEvent(MeasureData measureData, boolean isClick) {
    StringBuilder sb = new StringBuilder();
    int action = measureData.action;
    float moveDX = (((float) serverScreenWidth) * measureData.x) * 1.3f / ((float) mousePadWidth);
    float moveDY = (((float) serverScreenHeight) * measureData.y) * 1.6f / ((float) mousePadHeight);
    // The sample is recycled only after its fields have been read into locals, so the pool can
    // hand it out again while the text is built.
    PacketPool.recycle(measureData);
    sb.append("AIRMOUSEEVNET" + "\r\n" + moveDX
        + "\r\n" + moveDY + "\r\n" + action + "\r\n" + (isClick ? 1 : 0) + "\r\n");
    try {
      byte[] bytes = sb.toString().getBytes();
      // If the send fails, the error is printed and the sample is lost without a retry.
      udpSocket.send(new DatagramPacket(bytes, bytes.length, serverAddress, 10016));
    } catch (IOException e2) {
      e2.printStackTrace();
    }
  }

  /**
   * Removes a ripple or trail view from its parent once its fade ends.
   */
  final class AnimationEndRemover implements Animation.AnimationListener {
    private final ImageView view;
    private ViewGroup parent;

    AnimationEndRemover(ViewGroup viewGroup, ImageView imageView) {
      view = imageView;
      parent = viewGroup;
    }

    /**
     * Hides the view first so it does not show again once the animation is cleared. The removal is
     * then posted to uiHandler, so the parent's children are not changed inside the animation
     * callback.
     */
    public final void onAnimationEnd(Animation animation) {
      view.setVisibility(View.GONE);
      view.clearAnimation();
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          try {
            parent.removeView(view);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
  }

  /**
   * After 300 ms, looks up the selected device. Without a PIN (flag 0 or PIN 0) it requests
   * control at once; with a PIN it asks for the PIN dialog, and PIN_CODE_INPUT_OK later requests
   * control. An unknown device or any other flag value does nothing.
   */
  private void postConnect() {
    uiHandler.postDelayed(new Runnable() {
      public final void run() {
        DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(DeviceManager.selectedIp);
        if (deviceInfo != null) {
          DebugLog.logVerbose(" deviceInfo =  " + deviceInfo.toString());
          if (deviceInfo.isUsePinCode == 0 || deviceInfo.PINCODE == 0) {
            ClientApplication.getInstance().udpService.requestRemoteControl(DeviceManager.selectedIp);
          } else if (deviceInfo.isUsePinCode == 1) {
            HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_INPUT_PINCODE);
          }
        }
      }
    }, 300);
  }

  /**
   * Reads the whole app list from port 10013 of the selected device until the server closes the
   * stream. It then parses the list into apps and posts 200, or posts 300 on any failure; the
   * socket is closed in both cases.
   */
  final class AppListLoader extends Thread {
    Socket socket = null;
    InputStream socketInput = null;
    /**
     * Counts runs of this thread object. loadAppList makes a new thread each time, so the count is
     * 1 per instance.
     */
    int loadCount = 0;

    /**
     * Rejects a length that would run past the buffer: with 100 bytes, offset 96 and length 8, it
     * throws because only 4 bytes remain. The exception reaches run's catch, which posts 300.
     */
    private int checkLength(byte[] bytes, int offset, int length) {
      if (offset < 0 || offset > bytes.length || length < 0 || length > bytes.length - offset) {
        throw new IndexOutOfBoundsException("length " + length + " at offset " + offset);
      }
      return length;
    }

    /**
     * After a 4-byte little-endian header, each record holds length-prefixed fields in order: a
     * name, a field stored as pkgName, a field stored as version, a version-code field whose first
     * four bytes are read as an int, and the icon bytes. Each length is a 4-byte little-endian
     * int, checked before copying.
     */
    private void parseAppList(byte[] bytes) {
      apps = new ArrayList<>();
      int dataLength = ByteUtils.readIntLE(bytes, 0);
      AppEntry appEntry = null;
      int startIndex = 4;
      // Records are read while the index stays below the header value. For example, with a 3-byte
      // name at index 4, its length sits at 4..7, the name at 8..10 and the next length at 11.
      while (startIndex < dataLength) {
        appEntry = new AppEntry();
        // startIndex + 4 is passed because startIndex still points at the length field, not the
        // name.
        int nameLength = checkLength(bytes, startIndex + 4, ByteUtils.readIntLE(bytes, startIndex));
        startIndex += 4;
        byte[] name = new byte[nameLength];
        System.arraycopy(bytes, startIndex, name, 0, nameLength);
        int idStart = startIndex + nameLength + 4;
        int idLength = checkLength(bytes, idStart, ByteUtils.readIntLE(bytes, startIndex + nameLength));
        appEntry.appName = new String(name);
        byte[] id = new byte[idLength];
        System.arraycopy(bytes, idStart, id, 0, idLength);
        int pkgStart = idLength + idStart + 4;
        int pkgLength = checkLength(bytes, pkgStart, ByteUtils.readIntLE(bytes, idStart + idLength));
        appEntry.pkgName = new String(id);
        byte[] pkg = new byte[pkgLength];
        System.arraycopy(bytes, pkgStart, pkg, 0, pkgLength);
        int verCodeStart = pkgLength + pkgStart + 4;
        int verCodeFieldLength = checkLength(bytes, verCodeStart, ByteUtils.readIntLE(bytes, pkgStart + pkgLength));
        appEntry.version = new String(pkg);
        appEntry.versionCode = ByteUtils.readIntLE(bytes, verCodeStart);
        // The version-code field is skipped by its declared length, not by a fixed four bytes.
        int iconLengthIndex = verCodeStart + verCodeFieldLength;
        int iconStart = iconLengthIndex + 4;
        int iconLength = checkLength(bytes, iconStart, ByteUtils.readIntLE(bytes, iconLengthIndex));
        byte[] icon = new byte[iconLength];
        System.arraycopy(bytes, iconStart, icon, 0, iconLength);
        startIndex = iconStart + iconLength;
        appEntry.icon = icon;
        apps.add(appEntry);
      }
      // Uptime 0 is already in the past, so message 200 is delivered as soon as the UI handler
      // reaches it.
      uiHandler.sendEmptyMessageAtTime(200, 0);
      // Clears this thread's interrupt flag, which only onPause sets in this class.
      Thread.interrupted();
    }

    public final void run() {
      try {
        // A failed connect leaves socketInput null; the read below then throws and the catch posts
        // 300.
        socket = new Socket(DeviceManager.selectedIp, 10013);
        socketInput = socket.getInputStream();
      } catch (IOException e) {
        e.printStackTrace();
      }
      loadCount++;
      new StringBuilder("start  get apps ,  count = ").append(loadCount);
      byte[] temp = new byte[1024];
      ByteArrayOutputStream fullStream = new ByteArrayOutputStream();
      try {
        // read returns -1 only when the server closes its side, so reading ends at end of stream,
        // not at the header's length.
        while (true) {
          int len = socketInput.read(temp);
          if (len == -1) {
            break;
          }
          fullStream.write(temp, 0, len);
        }
        byte[] fullArray = fullStream.toByteArray();
        new StringBuilder("get apps , length = ").append(fullArray.length);
        parseAppList(fullArray);
        socketInput.close();
      } catch (Exception e) {
        e.printStackTrace();
        // Any failure, whether a connect, read or parse error, shows the failed-load toast through
        // message 300.
        uiHandler.sendEmptyMessageAtTime(300, 0);
      } finally {
        try {
          if (socket != null) {
            socket.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Holds the child views of one grid cell, stored as the cell's tag.
   */
  final class AppViewHolder {
    ImageView icon;
    TextView label;
  }

  /**
   * Fills grid cells from AppEntry items; a recycled cell keeps its holder and only gets a new
   * icon and label.
   */
  final class AppGridAdapter extends ArrayAdapter<AppEntry> {
    Context context;

    public AppGridAdapter(@NonNull Context context) {
      super(context, 0);
      this.context = context;
    }

    /**
     * Decodes the icon bytes on every call. Bytes that BitmapFactory cannot decode give null,
     * which leaves the cell without an image.
     */
    @NonNull
    public final View getView(int position, @Nullable View view, @NonNull ViewGroup viewGroup) {
      AppViewHolder appViewHolder;
      if (view == null) {
        view = ((LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_app_grid, null);
        appViewHolder = new AppViewHolder();
        appViewHolder.icon = view.findViewById(R.id.app_icon);
        appViewHolder.label = view.findViewById(R.id.app_name);
        view.setTag(appViewHolder);
      } else {
        appViewHolder = (AppViewHolder) view.getTag();
      }
      appViewHolder.icon.setImageBitmap(BitmapFactory.decodeByteArray(getItem(position).icon, 0, getItem(position).icon.length));
      appViewHolder.label.setText(getItem(position).appName);
      return view;
    }
  }

  /**
   * Sends the key code with two zero arguments to the selected device; each button passes its own
   * fixed code.
   */
  private static void sendKey(int keyCode) {
    ClientApplication.getInstance().udpService.sendKeyEvent(DeviceManager.selectedIp, keyCode, 0, 0);
    DeviceManager.getReceiverType();
  }
}
