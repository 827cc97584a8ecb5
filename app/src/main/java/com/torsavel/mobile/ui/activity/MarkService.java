/*
 * Lets the user draw on top of other apps through two overlay windows: a panel with a Paintview
 * and a colour picker, and a small button strip anchored at the top right. While not marking, the
 * panel window stays at 1x1 pixel. A tap on the start button calls showMark to stretch it over the
 * screen, and a second tap clears the strokes and shrinks it back. Dragging the same button moves
 * the strip vertically. onCreate and onConfigurationChanged refresh the screen size that showMark
 * and the drag limit read, onStartCommand builds the windows once, and onDestroy removes them.
 */
package com.torsavel.mobile.ui.activity;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torsavel.mobile.R;
import com.torsavel.mobile.component.mark.Paintview;

public class MarkService extends Service {

    /**
     * Pixel size from the display metrics, refreshed on every configuration change; showMark sizes
     * the panel to it, and the drag limit reads the height.
     */
    private int screenWidth;
    int screenHeight;
    /**
     * Both windows take its negation as their y position; nothing in this class changes it from 0.
     */
    private int topOffset = 0;
    /**
     * Screen y and in-view y of the last ACTION_DOWN on the start button. The first measures how
     * far the finger moved; the second keeps the grip point under the finger while the window
     * moves.
     */
    float touchStartRawY = 0;
    float touchStartY = 0;
    /**
     * True while the panel covers the screen and accepts strokes; start-button taps toggle it, and
     * a configuration change reads it.
     */
    boolean isMarking = false;

    LinearLayout settingLayout;
    RelativeLayout panelLayout;
    RelativeLayout buttonsLayout; // LayoutParams width = -2, height = -2
    WindowManager windowManager;
    /**
     * The same params objects are passed to every updateViewLayout, so changing a field here and
     * updating resizes or moves the live window.
     */
    WindowManager.LayoutParams panelLayoutParams;
    WindowManager.LayoutParams buttonsLayoutParams;

    Paintview paintView;
    private ImageView btnColorRed;
    private ImageView btnColorGreen;
    private ImageView btnColorBlue;
    private ImageView btnColorBlack;
    private ImageView btnColorYellow;
    ImageView startMarkButton;
    ImageView markSettingButton;

    /**
     * Clears old strokes, stretches the panel window to the stored screen size, shows the canvas
     * and the setting button, and switches the start icon to its hide image. It needs the windows
     * built by onStartCommand; before that, these fields are null.
     */
    final void showMark() {
        paintView.clear();
        panelLayoutParams.width = screenWidth;
        panelLayoutParams.height = screenHeight;
        windowManager.updateViewLayout(panelLayout, panelLayoutParams);
        paintView.setVisibility(View.VISIBLE);
        startMarkButton.setImageResource(R.drawable.icon_mirror_mark_hide);
        isMarking = true;
        markSettingButton.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through startService, so binding returns no binder.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //重新获取屏幕尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        Point realSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realSize);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        // Without the windows that onStartCommand adds there is nothing to move.
        if (buttonsLayout == null || buttonsLayout.getParent() == null) {
            return;
        }
        // Puts the button strip back at its starting y, dropping any drag offset from before the
        // change.
        buttonsLayoutParams.y = topOffset * -1;
        this.windowManager.updateViewLayout(buttonsLayout, buttonsLayoutParams);
        // An open panel is resized to the new screen size by going through showMark again, which
        // discards the strokes drawn so far.
        if (isMarking) {
            paintView.clear();
            showMark();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //获取屏幕尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        Point realSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realSize);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
    }

    @Override
    public void onDestroy() {
        try {
            // paintView is set only once onStartCommand has run. A removeView on a window that was
            // never added throws, and the catch logs it so super.onDestroy still runs.
            if (windowManager != null && paintView != null) {
                paintView.clear();
                windowManager.removeView(panelLayout);
                windowManager.removeView(buttonsLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start inflates and adds both windows; a later start keeps the windows already
        // added. Any failure, such as a missing overlay permission, is only logged.
        if (buttonsLayout != null && buttonsLayout.getParent() != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        try {
            //获取WindowManager
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            LayoutInflater layoutInflater = LayoutInflater.from(this);

            // 画笔面板
            panelLayout = (RelativeLayout) layoutInflater.inflate(R.layout.layout_mirror_mark_panel, null);
            paintView = (Paintview) panelLayout.findViewById(R.id.panel_view);
            settingLayout = (LinearLayout) panelLayout.findViewById(R.id.layout_setting);
            btnColorRed = (ImageView) panelLayout.findViewById(R.id.btn_color_red);
            btnColorGreen = (ImageView) panelLayout.findViewById(R.id.btn_color_green);
            btnColorBlue = (ImageView) panelLayout.findViewById(R.id.btn_color_blue);
            btnColorBlack = (ImageView) panelLayout.findViewById(R.id.btn_color_black);
            btnColorYellow = (ImageView) panelLayout.findViewById(R.id.btn_color_yellow);

            // Sets the starting stroke width; the colour stays whatever Paintview starts with
            // until a colour button is tapped.
            paintView.setPenWidth(4.0F);

            // One listener serves all five colour buttons, picking the colour by view id. Any tap
            // also closes the colour panel.
            View.OnClickListener colorListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.btn_color_red) {
                        paintView.setPenColor(Color.RED);
                    } else if (id == R.id.btn_color_green) {
                        paintView.setPenColor(Color.GREEN);
                    } else if (id == R.id.btn_color_blue) {
                        paintView.setPenColor(Color.BLUE);
                    } else if (id == R.id.btn_color_black) {
                        paintView.setPenColor(Color.BLACK);
                    } else if (id == R.id.btn_color_yellow) {
                        paintView.setPenColor(Color.YELLOW);
                    }
                    settingLayout.setVisibility(View.GONE);
                }
            };
            btnColorRed.setOnClickListener(colorListener);
            btnColorGreen.setOnClickListener(colorListener);
            btnColorBlue.setOnClickListener(colorListener);
            btnColorBlack.setOnClickListener(colorListener);
            btnColorYellow.setOnClickListener(colorListener);

            // Touching the canvas first closes an open colour panel, then passes the coordinates
            // and action to the Paintview. Returning true keeps the rest of the gesture coming to
            // this listener.
            paintView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (settingLayout.isShown()) {
                        settingLayout.setVisibility(View.GONE);
                    }
                    paintView.handleTouch(event.getX(), event.getY(), event.getAction());
                    return true;
                }
            });

            panelLayoutParams = new WindowManager.LayoutParams();
            // From API 26 on, app overlay windows must use TYPE_APPLICATION_OVERLAY; older
            // versions use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= 26) {
                panelLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                panelLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            panelLayoutParams.format = PixelFormat.RGBA_8888;
            // 标记为不可聚焦，窗口之外的任何事件都会分发到其后的窗口
            panelLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // FLAG_LAYOUT_NO_LIMITS lets the window be placed partly outside the screen bounds.
            panelLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            panelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            panelLayoutParams.x = 0;
            panelLayoutParams.y = topOffset * -1;
            // The panel starts at 1x1 pixel, so while not marking it covers almost nothing and
            // touches reach the apps underneath.
            panelLayoutParams.width = 1;
            panelLayoutParams.height = 1;

            windowManager.addView(panelLayout, panelLayoutParams);

            // 控制按钮面板
            buttonsLayout = (RelativeLayout) layoutInflater.inflate(R.layout.layout_mirror_mark_btns, null);
            startMarkButton = buttonsLayout.findViewById(R.id.btn_start_mark);
            markSettingButton = buttonsLayout.findViewById(R.id.btn_mark_setting);

            buttonsLayoutParams = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= 26) {
                buttonsLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                buttonsLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            buttonsLayoutParams.format = PixelFormat.RGBA_8888;
            // 标记为不可聚焦，窗口之外的任何事件都会分发到其后的窗口
            buttonsLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            buttonsLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            // Anchored at the top right: x 0 hugs the right edge, and y counts down from the top.
            buttonsLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            buttonsLayoutParams.x = 0;
            buttonsLayoutParams.y = topOffset * -1;
            buttonsLayoutParams.width = -2;
            buttonsLayoutParams.height = -2;

            // A move of more than 15 px in raw y from the down point counts as a drag and moves
            // the strip. An up within 15 px counts as a tap and toggles marking.
            startMarkButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float rawY = event.getRawY();
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchStartRawY = rawY;
                        touchStartY = event.getY();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(rawY - touchStartRawY) > 15.0F) {
                        // The new window y would be rawY - touchStartY, and only positive values
                        // are accepted, so the strip cannot go above its top position.
                        if (rawY - touchStartY <= 0) {
                            return false;
                        }
                        // Refuses moves that bring the finger within 300 px of the bottom. For
                        // example, with screenHeight 1920, a raw y of 1700 leaves 220 and is
                        // ignored.
                        if ((screenHeight - (int) event.getRawY()) < 300) {
                            return false;
                        }
                        // Example: a finger that went down 20 px into the button and is now at raw
                        // y 500 puts the window y at 480, keeping the same spot under the finger.
                        buttonsLayoutParams.y = (int) (rawY - touchStartY);
                        windowManager.updateViewLayout(buttonsLayout, buttonsLayoutParams);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // A tap while marking undoes showMark: it clears the strokes, shrinks the
                        // panel back to 1x1, hides the canvas and the setting button, and restores
                        // the start icon. Otherwise the tap opens the panel through showMark.
                        if (Math.abs(rawY - touchStartRawY) <= 15.0F) {
                            if (isMarking) {
                                paintView.clear();
                                panelLayoutParams.width = 1;
                                panelLayoutParams.height = 1;
                                windowManager.updateViewLayout(panelLayout, panelLayoutParams);
                                paintView.setVisibility(View.GONE);
                                startMarkButton.setImageResource(R.drawable.icon_mirror_mark_start);
                                isMarking = false;
                                markSettingButton.setVisibility(View.GONE);
                            } else {
                                showMark();
                            }
                        }
                    }
                    return false;
                }
            });
            // Each click flips the colour panel between shown and gone.
            markSettingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!settingLayout.isShown()) {
                        settingLayout.setVisibility(View.VISIBLE);
                    } else {
                        settingLayout.setVisibility(View.GONE);
                    }
                }
            });
            windowManager.addView(buttonsLayout, buttonsLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
