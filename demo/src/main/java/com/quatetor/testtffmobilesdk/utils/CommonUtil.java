/*
 * Collects static helpers used across the demo: showing and hiding the soft keyboard, runtime
 * permission checks that return small integer codes, time formatting, a network probe, reading
 * Android system properties through the getprop command, and toast display. The helpers keep no
 * state apart from one shared Toast that both showToast overloads reuse.
 */
package com.quatetor.testtffmobilesdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.quatetor.testtffmobilesdk.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 【类作用】：封装通用的工具类
 */

public class CommonUtil {
    private static final String TAG = CommonUtil.class.getSimpleName();
    /**
     * Shared by both showToast overloads; it is created with the context of the first call and
     * reused afterwards.
     */
    private static Toast toast=null;

    /**
     * 函数作用：弹出键盘
     */
    public static void openKeyboard(final EditText view) {
        // showSoftInput acts on a focused view, so focusability and focus are set before the first
        // request.
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setClickable(true);
        view.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, 0);
        // 弹出键盘有时间延迟，延时后再弹出一次。
        Timer timer = new Timer();
        // The retry runs 500 ms later on the Timer's own background thread, not the UI thread, and
        // each call creates a new Timer.
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
                Log.e("test_input","showSoftInput");
            }
        }, 500);
    }

    /**
     * 函数作用：收起键盘
     */
    public static void closeKeyboard(Context context, View view) {
        // A null context or view makes this a no-op.
        if(context != null && view != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 【函数作用】：返回当前手机安全服务设置中是否开启 “在其他应用的上层显示”
     * @return
     * 0：true ；开启了权限，无需操作
     * 1：false；未开启权限，需要去开启权限
     */
    public static int checkHasCanDrawOverlaysPermission() {
        // 对6.0（包括）以上版本进行判断。返回值：是否开启“在其他应用的上层显示”
        int rstCode=0;
        // Below Android 6.0 the check is skipped and 0 is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean result = Settings.canDrawOverlays(MyApplication.getInstance().getApplicationContext());
            if(!result){
                rstCode = 1;// 没有权限
            }
        }
        return rstCode;
    }

    /**
     * 【函数作用】：检查读写SD卡的动态权限
     *
     * @return
     * 0：动态权限已开启，无需继续动态申请权限
     * 1：缺失读权限，需要动态申请权限
     * 2：缺失写权限，需要动态申请权限
     */
    @SuppressLint("NewApi")
    public static int checkReadExternalPermission(Activity activity) {
        int rstCode = 0;
        // 【解释】：checkSelfPermission，判断权限是否已经赋予
        boolean isHigherThan_M = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        if(isHigherThan_M){
            if(activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                rstCode = 1;
            }
            // The write check runs after the read check and overwrites its code: with both missing
            // the result is 2, with only read missing it is 1.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                rstCode = 2;
            }
            Log.e(TAG,"checkReadExternalPermission() rstCode="+rstCode);
        }
        return rstCode;
    }

    /**
     * 【函数作用】：格式化输出当前视频播放进度。
     *
     * @param time ：毫秒级
     * @return
     */
    public static String formatTimeStr(int time){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");  //初始化Formatter的转换格式。
        // With GMT+0 the epoch starts at 00:00:00, so 3661000 ms formats as 01:01:01; durations of
        // 24 hours or more wrap, e.g. 90000000 ms gives 01:00:00.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));  //【此项操作很关键，避免本地时区带来的小时偏移】
        return formatter.format(time);
    }

    /**
     * 【函数作用】：检查网络连通状态
     *
     * @return 0正常连通，1未获取到数据流，2异常
     */
    public static int checkNet(){
        int rstCode = 0;
        try{
            // The probe URL can be overridden with the demo.probe system property. openStream does
            // network I/O, so on Android this must run off the main thread; otherwise the thrown
            // exception is caught and 2 is returned.
            URL url = new URL(System.getProperty("demo.probe", "http://www.baidu.com"));
            if(url.openStream() != null){
                Log.e(TAG, "checkNet() network is ok");
            } else{
                rstCode = 1;
            }
        }catch (Exception e){
            rstCode = 2;
            Log.e(TAG, "checkNet() network is bad, catch Exception="+e);
        }
        return rstCode;
    }

    /**
     * 【函数作用】：获取系统的属性
     *
     * @param propName: 这个是系统属性名
     * @return
     */
    public static String getSystemProperty(String propName)
    {
        String line;
        BufferedReader input = null;
        try {
            // Runs the getprop shell command and returns only the first line of its output, or
            // null when no line is read or an IOException occurs.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to read sysprop " + propName, ex);
            line = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }

    /**
     * 【函数作用】：弹出系统Toast信息
     * @param context： 弹窗所在控制器引用
     * @param message：弹窗展示内容。
     */
    public static void showToast(Context context, String message) {
        // Reusing one Toast makes a new message replace the text of the current one instead of
        // queueing another toast.
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        }
        else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Same reuse as above for a string resource: the first call builds the Toast from the resource
     * ID, and later calls resolve the text through context.getString.
     */
    public static void showToast(Context context, int msgId) {
        if (toast == null) {
            toast = Toast.makeText(context, msgId, Toast.LENGTH_SHORT);
        }
        else {
            toast.setText(context.getString(msgId));
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }
}
