/*
 * Runs a floating overlay panel from a service: it inflates a device list with snapshot, speak and
 * preview controls and puts it on screen through FloatingActionButton and the window manager. The
 * panel switches between a list form, whose height follows the channel count, and a round ball of
 * minSize. minimize() and restore() animate this with FloatTransition, and when the animation ends
 * they clamp the position to the screen, push floatParams and call refreshData(). refreshData()
 * reloads channelList from SmallBallManager on the view's thread, then updates either the ball's
 * count or the panel's height. Other code reaches the instance through
 * ClientApplication.masterControlService, set in onStartCommand, and all UI work from outside is
 * posted to floatButton, so onCreate must run first.
 */
package com.torsavel.mobile.smallball;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.SmallBallManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.view.ShSwitchView;
import com.torsavel.mobile.smallball.overlays.FloatTransition;
import com.torsavel.mobile.smallball.overlays.FloatView;
import com.torsavel.mobile.smallball.overlays.FloatingActionButton;
import com.torsavel.mobile.smallball.overlays.TransitionListener;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.util.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registered as the click listener of the snapshot, speak and preview rows, and with DeviceAdapter
 * through adapter.setCallback(this) in onCreate.
 */
public class FeituBoxMasterControlService extends Service implements View.OnClickListener,
        DeviceCallback {

    private static final String TAG = FeituBoxMasterControlService.class.getSimpleName();
    /**
     * 最小高度时展示的item行数
     */
    private final int minRowCount = 2;
    /**
     * 列表展示项item
     */
    private final int maxItemCount = 6;
    /**
     * 悬浮窗宽度和高度比例
     */
    private final float sizeScale = 1f;
    /**
     * Root of the overlay window. Each posted task, layout update and transition goes through it,
     * so it must be built before any public method runs.
     */
    FloatingActionButton floatButton;
    /**
     * Shows the channel count on the ball. Its visibility is the flag that refreshData and the
     * touch listener use to tell the ball form (VISIBLE) from the list form.
     */
    TextView subText;
    RelativeLayout upLayout;
    /**
     * 悬浮窗的参数
     */
    WindowManager.LayoutParams floatParams;
    LinearLayout bottomLayout;
    /**
     * Ball diameter. minimize() uses it as the target width, the target height and the end corner
     * radius.
     */
    int minSize;
    RecyclerView recyclerView;
    /**
     * List-panel width, set once to zkBallWidth in onCreate and kept by both transitions.
     */
    int floatWidth;
    /**
     * List-panel height. After onCreate it is written only by clampHeight, so it stays between
     * collapsedHeight and maxHeight.
     */
    int floatHeight;
    private TextView titleView;
    private ImageView minImage;
    private LinearLayout snapshotLayout;
    private LinearLayout speakLayout;
    private LinearLayout previewLayout;
    private LinearLayout imgMinLayout;
    private ShSwitchView snapshotSwitch;
    private ShSwitchView speakSwitch;
    private TextView centralControlText;
    private TextView lockText;
    private TextView hostText;
    private TextView snapshotText;
    private TextView speakText;
    private TextView modeText;
    private ImageView previewImage;
    private LinearLayout previewContainer;
    private String titleText;
    private int headerHeight;
    private int footerHeight;
    private int itemHeight;
    private String countSuffix;
    private boolean dataChanged;
    /**
     * 最大的悬浮窗高度值
     */
    private int maxHeight;
    /**
     * 最小悬浮窗高度 布局中要展示2行， 所以显示的值=header + footer + 2行的items高度
     */
    private int minHeight;
    /**
     * 悬浮窗高度的下限
     */
    private int collapsedHeight;
    private int zkBallWidth;
    private DeviceAdapter adapter;
    /**
     * 列表真是的数据源
     */
    private List<PapaDevice> channelList = new ArrayList<PapaDevice>();
    /**
     * LocalBinder has no members, so binding yields only this IBinder. The service object itself
     * is published through ClientApplication.masterControlService.
     */
    private final IBinder binder = new LocalBinder();

    public FeituBoxMasterControlService() {
    }

    /**
     * Taken around every write of floatHeight in clampHeight.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Keeps h within [collapsedHeight, maxHeight]. With header 40, footer 40 and item 50, the
     * range is 180 to 380: one channel (130) becomes 180, four (320) stay at 320, and eight (480)
     * become 380.
     */
    private void clampHeight(int h) {
        lock.lock();
        if (h < collapsedHeight) {
            floatHeight = collapsedHeight;
        } else if (h < maxHeight) {
            floatHeight = h;
        } else {
            floatHeight = maxHeight;
        }
        lock.unlock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onClick(View v) {
        // View ids are looked up by name through ResourceIds, so they are matched with an if chain
        // rather than a switch.
        final int id = v.getId();
        // The switch is flipped visually first, and then command byte 5 is sent over the UDP
        // service.
        if (id == ResourceIds.getIdResource("ll_zk_wireless_snapshot")) {
            snapshotSwitch.setChecked(!snapshotSwitch.isChecked(), true, false);
            ClientApplication.getInstance().udpService.sendCommand((byte) 5, 0, 0, 0, 0);
        } else if (id == ResourceIds.getIdResource("ll_zk_wireless_speak")) {
            speakSwitch.setChecked(!speakSwitch.isChecked(), true, false);
            ClientApplication.getInstance().udpService.sendCommand((byte) 6, 0, 0, 0, 0);
        } else if (id == ResourceIds.getIdResource("ll_zk_wireless_preview")) {
            // Flips previewMode between 0 and 1. Any nonzero value becomes 0. The label and icon
            // must be read after the flip, so that they show the new mode.
            SmallBallManager.previewMode = SmallBallManager.previewMode != 0 ? 0 : 1;
            modeText.setText(SmallBallManager.previewMode == 0 ? R.string.zk_wireless_quarters : R.string.zk_wireless_preview);
            previewImage.setImageResource(SmallBallManager.previewMode == 0 ? R.mipmap.zk_four_quarters : R.mipmap.zk_preview);
            // Sent after previewMode has been flipped, so that the label and icon already match
            // the mode being requested.
            ClientApplication.getInstance().udpService.sendCommand((byte) 9, 0, 0, 0, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new StringBuilder("onConfigurationChanged() newConfig=").append(newConfig.toString());

        centralControlText.setText(R.string.wireless_central_control);
        lockText.setText(R.string.zk_lock);
        hostText.setText(R.string.zk_host);
        snapshotText.setText(R.string.zk_wireless_snapshot);
        speakText.setText(R.string.zk_wireless_speak);
        modeText.setText(SmallBallManager.previewMode == 0 ? R.string.zk_wireless_quarters : R.string.zk_wireless_preview);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug(TAG, "onCreate()");
        // Inflated with no parent, because the view becomes the content of floatButton through the
        // builder below.
        FloatView view = (FloatView) LinearLayout.inflate(this, R.layout.floatview, null);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        minImage = (ImageView) view.findViewById(R.id.img_min);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_floatview);
        upLayout = (RelativeLayout) view.findViewById(ResourceIds.getIdResource("rl_floatview_up"));
        bottomLayout = (LinearLayout) view.findViewById(ResourceIds.getIdResource("rl_floatview_bottom"));
        snapshotSwitch = (ShSwitchView) view.findViewById(ResourceIds.getIdResource("rlayout_swv_snapshot"));
        speakSwitch = (ShSwitchView) view.findViewById(ResourceIds.getIdResource("rlayout_swv_speak"));
        centralControlText = (TextView) view.findViewById(ResourceIds.getIdResource("tv_wireless_central_control"));
        lockText = (TextView) view.findViewById(ResourceIds.getIdResource("tv_zk_lock"));
        hostText = (TextView) view.findViewById(ResourceIds.getIdResource("tv_zk_host"));
        snapshotText = (TextView) view.findViewById(ResourceIds.getIdResource("tv_zk_wireless_snapshot"));
        speakText = (TextView) view.findViewById(ResourceIds.getIdResource("tv_zk_wireless_speak"));
        previewContainer = (LinearLayout) view.findViewById(ResourceIds.getIdResource("ll_preview"));
        modeText = (TextView) view.findViewById(ResourceIds.getIdResource("tv_zk_wireless_preview"));
        previewImage = (ImageView) view.findViewById(ResourceIds.getIdResource("iv_zk_preview"));
        snapshotLayout = (LinearLayout) view.findViewById(ResourceIds.getIdResource("ll_zk_wireless_snapshot"));
        speakLayout = (LinearLayout) view.findViewById(ResourceIds.getIdResource("ll_zk_wireless_speak"));
        previewLayout = (LinearLayout) view.findViewById(ResourceIds.getIdResource("ll_zk_wireless_preview"));
        imgMinLayout = (LinearLayout) view.findViewById(ResourceIds.getIdResource("ll_img_min"));
        modeText.setText(SmallBallManager.previewMode == 0 ? R.string.zk_wireless_quarters : R.string.zk_wireless_preview);
        previewImage.setImageResource(SmallBallManager.previewMode == 0 ? R.mipmap.zk_four_quarters : R.mipmap.zk_preview);
        // The preview row is removed from layout whenever previewAllowed is 0; any other value
        // shows it.
        previewContainer.setVisibility(SmallBallManager.previewAllowed == 0 ? View.GONE : View.VISIBLE);
        snapshotLayout.setOnClickListener(this);
        speakLayout.setOnClickListener(this);
        previewLayout.setOnClickListener(this);
        // The icon is made non-clickable so that taps on it fall through to previewLayout's click
        // listener.
        previewImage.setClickable(false);
        // Listeners are attached only when both switches exist in the inflated layout.
        if (snapshotSwitch != null && speakSwitch != null) {
            snapshotSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
                @Override
                public void onStateChanged(boolean isOn) {
                    new StringBuilder("rlayout_swv_snapshot.setOnSwitchStateChangeListener() isOn=").append(isOn)
                            .append(", call sendSmallBallUiEventCmd(CLICK_SMALLBALL_SNAPSHOT)");
                    // A state change from the switch itself sends the same command byte 5 as a tap
                    // on the snapshot row.
                    ClientApplication.getInstance().udpService.sendCommand((byte) 5, 0, 0, 0, 0);
                }
            });
            speakSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
                @Override
                public void onStateChanged(boolean isOn) {
                    new StringBuilder("rlayout_swv_speak.setOnSwitchStateChangeListener() isOn=").append(isOn)
                            .append(", call sendSmallBallUiEventCmd(CLICK_SMALLBALL_SPEAK)");
                    ClientApplication.getInstance().udpService.sendCommand((byte) 6, 0, 0, 0, 0);
                }
            });
        }

        subText = (TextView) view.findViewById(R.id.sub_text);
        // Concatenating with "" turns the resource CharSequence into a String.
        titleText = getResources().getText(R.string.connected_channel) + "";
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        adapter = new DeviceAdapter(channelList);
        adapter.setCallback(this);
        recyclerView.setAdapter(adapter);
        headerHeight = getResources().getDimensionPixelOffset(R.dimen.floatview_header);
        footerHeight = getResources().getDimensionPixelOffset(R.dimen.floatview_footer);
        minSize = getResources().getDimensionPixelOffset(R.dimen.floatview_min);
        zkBallWidth = getResources().getDimensionPixelOffset(R.dimen.zk_floatball_width);
        itemHeight = getResources().getDimensionPixelOffset(R.dimen.float_item_height);
        // The list may show up to six rows. With header 40, item 50 and footer 40, the height is
        // 40 + 300 + 40 = 380.
        maxHeight = headerHeight + itemHeight * maxItemCount + footerHeight;
        minHeight = headerHeight + itemHeight * minRowCount + footerHeight;
        // The list panel is never shorter than two rows, even with fewer channels.
        collapsedHeight = minHeight;
        floatWidth = zkBallWidth;
        floatHeight = collapsedHeight;
        // The builder supplies the base window params, and only the width and height are
        // overridden here.
        floatParams = FloatingActionButton.Builder.createParams(this);
        floatParams.width = floatWidth;
        floatParams.height = floatHeight;
        FloatingActionButton.Builder builder = new FloatingActionButton.Builder(this);
        floatButton = builder.init()
                .setContentView(view)
                .setDraggable()
                .setLayoutParams(floatParams)
                .build();
        // The window root is not clickable, so taps are handled by the child listeners and by
        // touchListener.
        floatButton.setClickable(false);
        imgMinLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                minimize();
            }
        });
        subText.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                restore();
            }
        });

        // The same listener instance is set on the window and on subText, so both share one set of
        // drag state fields.
        floatButton.setOnTouchListener(touchListener);
        subText.setOnTouchListener(touchListener);
        floatViewVisible = true;
        updateVisibility();

        // minimize() is asynchronous, and hide() acts at once. The window stays gone until something
        // calls updateVisibility().
        minimize();
        hide();
    }

    @Override
    public void onDestroy() {
        if (floatButton != null) {
            floatButton.remove();
        }
        stopSelf();
        super.onDestroy();
        DebugLog.logDebug(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logDebug(TAG, "onStartCommand()");
        // Each start overwrites the application-wide reference that other components use to call
        // refreshData, handleState and the other public methods.
        ClientApplication.getInstance().masterControlService = this;
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 刷新列表数据并计算高度
     */
    public final void refreshData() {
        if (dataChanged) {
            new StringBuilder("refreshData()->").append(Arrays.toString(channelList.toArray()));
            dataChanged = false;
        }

        // The reload runs on floatButton's thread, so calls from other threads do not touch views
        // or channelList directly.
        floatButton.post(new Runnable() {
            public final void run() {
                // cnt comes from getBallCount, but the list branch below recomputes it from
                // channelList after the copy.
                int cnt = SmallBallManager.getBallCount();
                channelList.clear();
                if (cnt > 0) {
                    channelList.addAll(SmallBallManager.getBalls());
                    // Layout is not touched while the window is hidden or a list item is held
                    // down, so the window does not jump under the finger; the rows are still told
                    // of the new list.
                    if (floatViewVisible && !adapter.isViewPressed()) {
                        int totalHeight;
                        // In the ball form only the count text changes. The window size stays at
                        // minSize.
                        if (subText.getVisibility() == View.VISIBLE) {
                            subText.setText(String.valueOf(cnt));
                            adapter.notifyDataSetChanged();
                        } else {
                            // With three channels, item 50, header 40 and footer 40, totalHeight
                            // is 230. This passes through clampHeight unchanged.
                            cnt = channelList.size();
                            totalHeight = cnt * itemHeight + headerHeight + footerHeight;
                            clampHeight(totalHeight);
                            // With eight channels and maxItemCount 6 the title ends in "(8)". With
                            // six or fewer the suffix is empty.
                            countSuffix = cnt > maxItemCount ? "(" + cnt + ")" : "";
                            titleText = getResources().getText(R.string.connected_channel) + "";
                            titleView.setText(titleText + countSuffix);
                            // setParamW/H keep floatButton's own size in step, because the touch
                            // listener reads it back on ACTION_MOVE.
                            floatParams.width = floatWidth;
                            floatParams.height = floatHeight;
                            floatButton.setParamW(floatWidth);
                            floatButton.setParamH(floatHeight);
                            floatButton.getWindowManager().updateViewLayout(floatButton, floatParams);

                            // notifyDataSetChanged throws IllegalStateException if the
                            // RecyclerView is computing a layout or scrolling. The exception is
                            // caught so the rest of the posted task still runs.
                            try {
                                adapter.notifyDataSetChanged();
                            } catch (IllegalStateException e) {
                                new StringBuilder("IllegalStateException e=").append(e.toString());
                            }

                        }

                        // Applies floatViewVisible again after the resize, which shows the window
                        // if hide() had removed it.
                        updateVisibility();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // With no channels the list is emptied and the window hidden. It returns only
                    // through updateVisibility, reached by handleState(1) or by a later refresh
                    // that finds channels.
                    adapter.notifyDataSetChanged();
                    hide();
                }
            }
        });

    }

    /**
     * Does nothing until floatButton exists.
     */
    public final void updateVisibility() {
        if (floatButton != null) {
            if (floatViewVisible) {
                floatButton.setVisibility(View.VISIBLE);
            } else {
                floatButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 0 hides the window, 1 applies floatViewVisible, and 2 runs minimize(). Any other value does
     * nothing. All of these run on the view's thread.
     */
    public final void handleState(final int state) {
        floatButton.post(new Runnable() {
            @Override
            public final void run() {
                if (state == 0) {
                    hide();
                } else if (1 == state) {
                    updateVisibility();
                } else if (2 == state) {
                    minimize();
                }
            }
        });
    }

    /**
     * Only the value 1 turns a switch on. previewMode and previewAllowed are read when the task
     * runs on the view thread, not when this method is called.
     */
    public final void applyUiState(final int snapshotOn, final int speakOn) {
        floatButton.post(new Runnable() {
            @Override
            public final void run() {
                snapshotSwitch.setChecked(1 == snapshotOn, false, false);
                speakSwitch.setChecked(1 == speakOn, false, false);
                modeText.setText(SmallBallManager.previewMode == 0 ? R.string.zk_wireless_quarters : R.string.zk_wireless_preview);
                previewImage.setImageResource(SmallBallManager.previewMode == 0 ? R.mipmap.zk_four_quarters : R.mipmap.zk_preview);
                previewContainer.setVisibility(SmallBallManager.previewAllowed == 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Keeps the current window size and only pulls the position back on screen. With realHeight
     * 1920, height 380 and y 1700, y becomes 1540.
     */
    public final void restorePosition() {
        floatButton.post(new Runnable() {
            @Override
            public final void run() {
                int left = floatParams.x;
                int top = floatParams.y;
                int width = floatParams.width;
                int height = floatParams.height;
                if (left > 0) {
                    if (DeviceManager.realWidth - left < width * sizeScale) {
                        left = (int) (DeviceManager.realWidth - width * sizeScale);
                    }
                } else if (Math.abs(left) > width * 0f) {
                    left = -((int) (width * 0f));
                }

                if (top > 0) {
                    if (DeviceManager.realHeight - top < height * sizeScale) {
                        top = (int) (DeviceManager.realHeight - height * sizeScale);
                    }
                } else if (Math.abs(top) > height * 0f) {
                    top = -((int) (height * 0f));
                }

                floatParams.x = left;
                floatParams.y = top;
                floatParams.width = width;
                floatParams.height = height;
                floatButton.setPosition(left, top);
                floatButton.setSize(width, height);
                floatButton.getWindowManager().updateViewLayout(floatButton, floatParams);
            }
        });
    }

    /**
     * 隐藏悬浮窗
     */
    public final void hide() {
        // Changes only the view's visibility and leaves floatViewVisible as it is, so a later
        // updateVisibility() can show the window again.
        if (floatButton != null) {
            floatButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shrinks the panel into a round ball of minSize. The ball grows back into the list panel only
     * through restore(), which is called from a tap on subText or the touch listener.
     */
    public final void minimize() {
        // The same flag value is written to the static FloatingActionButton.windowFlags and to
        // floatParams, so both hold it before the next updateViewLayout.
        FloatingActionButton.windowFlags = 552;
        floatParams.flags = 552;
        // Animates from the current panel size to a minSize square, with the corner radius going
        // from 0 to minSize so that the square ends up round.
        FloatTransition floatTransition = new FloatTransition(floatButton);
        floatTransition.setFromWidth(floatWidth);
        floatTransition.setToWidth(minSize);
        floatTransition.setFromHeight(floatHeight);
        floatTransition.setToHeight(minSize);
        floatTransition.setBgColor(getResources().getColor(R.color.floatview_bg));
        floatTransition.setStrokeColor(getResources().getColor(R.color.floatview_stroke));
        floatTransition.setFromRadius(0f);
        floatTransition.setToRadius(minSize);
        // prepare() is called before the listener is set and start() is called, in the same order
        // as in restore().
        floatTransition.prepare();
        floatTransition.setListener(new TransitionListener() {
            @Override
            public final void onEnd() {
                // mutate() gives this window its own copy of the drawable, so the shared resource
                // drawable is not changed through it.
                GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.floatview_bg_min).mutate();
                floatButton.getContentView().setBackground(drawable);
                upLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                subText.setVisibility(View.VISIBLE);
                // The start position comes from floatButton's own params rather than floatParams,
                // because the transition may have moved the window.
                int left = floatButton.getParamX();
                int top = floatButton.getParamY();
                int width = minSize;
                int height = minSize;
                // A positive x is pulled back so that the right edge stays within
                // DeviceManager.realWidth. With realWidth 1080, size 200 and x 950, x becomes 880.
                // Since the factor is 0f, any negative x is reset to 0.
                if (left > 0) {
                    if (DeviceManager.realWidth - left < width * sizeScale) {
                        left = (int) (DeviceManager.realWidth - width * sizeScale);
                    }
                } else if (Math.abs(left) > width * 0f) {
                    left = -((int) (width * 0f));
                }

                // Uses the same rule as x, with DeviceManager.realHeight as the bottom
                // limit. A negative y becomes 0.
                if (top > 0) {
                    if (DeviceManager.realHeight - top < height * sizeScale) {
                        top = (int) (DeviceManager.realHeight - height * sizeScale);
                    }
                } else if (Math.abs(top) > height * 0f) {
                    top = -((int) (height * 0f));
                }

                floatParams.x = left;
                floatParams.y = top;
                floatParams.width = width;
                floatParams.height = height;
                floatButton.setPosition(left, top);
                floatButton.setSize(width, height);
                floatButton.getWindowManager().updateViewLayout(floatButton, floatParams);
                // subText is now visible, so this refresh takes the ball branch and only writes
                // the count.
                refreshData();
            }
        });
        floatTransition.start();
    }

    public final void restore() {
        // subText is hidden at once, so refreshData and the touch listener treat the window as the
        // list form while the animation runs.
        subText.setVisibility(View.GONE);
        int adapterItemCount = channelList.size();
        // The target height comes from the current list. With header 40, footer 40 and item 50,
        // five channels give 330, which is inside the clamp range.
        int countHeight = adapterItemCount * itemHeight + headerHeight + footerHeight;
        clampHeight(countHeight);
        FloatTransition floatTransition = new FloatTransition(floatButton);
        floatTransition.setFromWidth(minSize);
        floatTransition.setToWidth(floatWidth);
        floatTransition.setFromHeight(minSize);
        floatTransition.setToHeight(floatHeight);
        // The colours are swapped compared with minimize(), so the ball's look turns back into the
        // panel's.
        floatTransition.setBgColor(getResources().getColor(R.color.floatview_stroke));
        floatTransition.setStrokeColor(getResources().getColor(R.color.floatview_bg));
        floatTransition.setFromRadius(minSize);
        floatTransition.setToRadius(0f);
        floatTransition.prepare();
        floatTransition.setListener(new TransitionListener() {
            @Override
            public final void onEnd() {
                // Clears the round ball background that minimize() set.
                floatButton.getContentView().setBackground(null);
                upLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                subText.setVisibility(View.GONE);
                int left = floatButton.getParamX();
                int top = floatButton.getParamY();
                int width = floatWidth;
                int height = floatHeight;
                if (left > 0) {
                    if (DeviceManager.realWidth - left < width * sizeScale) {
                        left = (int) (DeviceManager.realWidth - width * sizeScale);
                    }
                } else if (Math.abs(left) > width * 0f) {
                    left = -((int) (width * 0f));
                }

                if (top > 0) {
                    if (DeviceManager.realHeight - top < height * sizeScale) {
                        top = (int) (DeviceManager.realHeight - height * sizeScale);
                    }
                } else if (Math.abs(top) > height * 0f) {
                    top = -((int) (height * 0f));
                }

                floatParams.x = left;
                floatParams.y = top;
                floatParams.width = width;
                floatParams.height = height;
                floatButton.setPosition(left, top);
                floatButton.setSize(width, height);
                floatButton.getWindowManager().updateViewLayout(floatButton, floatParams);
                // With subText gone, this refresh takes the list branch and sizes the panel to the
                // reloaded channels.
                refreshData();
            }
        });
        floatTransition.start();
        // Command byte 7 is sent as soon as the restore starts, not when the animation ends.
        ClientApplication.getInstance().udpService.sendCommand((byte) 7, 0, 0, 0, 0);
    }

    /**
     * 悬浮窗可见
     */
    private boolean floatViewVisible = true;
    /**
     * 处理悬浮窗展开消息
     */
    private Handler handler = new Handler() {
        // The Handler was made with no Looper, so it runs on the thread that built the service. A
        // delayed MSG_MIN_SMALLBALL_UI_DELAY therefore minimizes later on that thread.
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This message code starts minimize(), and all other messages are ignored.
            switch (msg.what) {
                case What.MSG_MIN_SMALLBALL_UI_DELAY:
                    minimize();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 悬浮窗滑动时认为是滑动，而不是单独的条目点击事件
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        //悬浮窗左上x坐标
        int startX;
        //悬浮窗左上y坐标
        int startY;

        // The touch position at ACTION_DOWN, in the touched view's coordinates. Each move offsets
        // the window from this point.
        float downX;
        float downY;
        /**
         * 1表示已拖动过
         */
        int moved = 0;

        // Handles drags on the window. A gesture that moves the window more than 5 px is treated
        // as a drag and ends with a clamp to the screen. A shorter tap on the ball calls
        // restore().
        public final boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            // The window position is captured on every event until a move has happened, so startX
            // and startY hold where the gesture began.
            if (moved == 0) {
                startX = floatParams.x;
                startY = floatParams.y;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                downX = x;
                downY = y;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Width and height are taken from floatButton before each move, so a move does not
                // undo a size set by a transition.
                floatParams.width = floatButton.getParamW();
                floatParams.height = floatButton.getParamH();
                // Only a third of the finger offset is applied per move event. A finger 30 px
                // right of the down point adds 10 to x.
                floatParams.x += (int) (x - downX) / 3;
                floatParams.y += (int) (y - downY) / 3;
                moved = 1;
                floatButton.getWindowManager().updateViewLayout(floatButton, floatParams);
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                int windowX = floatParams.x;
                int windowY = floatParams.y;
                // A gesture counts as a drag only if the window moved more than 5 px on either
                // axis. For example, startX 100 with x now 104 is not a drag and falls through to
                // the tap check.
                if (Math.abs(startX - windowX) > 5 || Math.abs(startY - windowY) > 5) {
                    moved = 0;
                    new StringBuilder("onTouch()->ACTION_UP:floatParam.x=").append(floatParams.x)
                            .append(",floatParam.y=").append(floatParams.y);
                    int clampedX = windowX;
                    int clampedY = windowY;
                    int width = floatParams.width;
                    int height = floatParams.height;

                    if (windowX > 0) {
                        if (DeviceManager.realWidth - windowX < width * sizeScale) {
                            clampedX = (int) (DeviceManager.realWidth - width * sizeScale);
                        }
                    } else if (Math.abs(windowX) > width * 0f) {
                        clampedX = -((int) (width * 0f));
                    }

                    if (windowY > 0) {
                        if (DeviceManager.realHeight - windowY < height * sizeScale) {
                            clampedY = (int) (DeviceManager.realHeight - height * sizeScale);
                        }
                    } else if (Math.abs(windowY) > height * 0f) {
                        clampedY = -((int) (height * 0f));
                    }

                    floatParams.x = clampedX;
                    floatParams.y = clampedY;
                    floatParams.width = width;
                    floatParams.height = height;
                    floatButton.setPosition(clampedX, clampedY);
                    floatButton.setSize(width, height);
                    floatButton.getWindowManager().updateViewLayout(floatButton, floatParams);
                    return true;
                }
                // A short tap restores the panel only in the ball form. In the list form it has no
                // effect here.
                if (subText.getVisibility() == View.VISIBLE) {
                    restore();
                }
            }
            // Returning true consumes each event, so the touched view's own click handling does
            // not run. On subText, the tap reaches restore() through the check above.
            return true;
        }
    };

    public final class LocalBinder extends Binder {
    }

}
