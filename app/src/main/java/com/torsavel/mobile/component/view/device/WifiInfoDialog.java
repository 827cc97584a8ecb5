/*
 * Shows a Wi-Fi connection failure hint with the network name and password, closed by its OK
 * button. setWifiInfo builds one HTML string from MainActivity string resources and the given
 * values, then sets it as styled text. The layout is inflated in the constructor, so setWifiInfo
 * can run before show().
 */
package com.torsavel.mobile.component.view.device;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.ui.activity.MainActivity;

/**
 * 自定义wifi信息提示Dialog
 */
public final class WifiInfoDialog extends Dialog implements View.OnClickListener {

    /**
     * 活动引用对象
     */
    private MainActivity activity;
    /**
     * 视图对象
     */
    private View contentView;
    /**
     * 内容对象
     */
    private TextView titleView, wifiInfoView, okButton;

    /**
     * 构造方法
     */
    public WifiInfoDialog(Context context) {
        this(context, R.style.dialogTheme);
        activity = (MainActivity) context;
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param theme   主题
     */
    private WifiInfoDialog(Context context, int theme) {
        super(context, theme);
        // The context must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) context;
        contentView = View.inflate(context, R.layout.dialog_wifi_info, null);
        titleView = (TextView) contentView.findViewById(R.id.dialog_title);
        wifiInfoView = (TextView) contentView.findViewById(R.id.tv_wifi_info);
        okButton = (TextView) contentView.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(this);
        // Only the OK button or the back key closes the dialog; touches outside are ignored.
        setCanceledOnTouchOutside(false);
    }

    /**
     * 点击事件处理
     */
    @Override
    public final void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.dialog_ok) {
            this.dismiss();
        }
    }

    /**
     * 创建Dialog
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(contentView, layoutParams);
    }

    @Override
    public final void show() {
        super.show();
    }

    /**
     * 设置Wifi信息
     *
     * @param ssid   wifi名称
     * @param passwd wifi密码
     */
    public final void setWifiInfo(String ssid, String passwd) {
        String color = "<font color='#00ff00'>";
        // The tip text, wrapped in a font-color tag, fills the placeholder of connect_failed_info.
        String text = String.format(activity.getString(R.string.connect_failed_info),
                color + activity.getString(R.string.window_dialog_tip_click) + "</font>");
        // Html.fromHtml ignores raw newlines, so line breaks are written as br tags: two after the
        // hint and one between the name and the password.
        text += "<br><br>";

        // ssid and passwd are escaped, so markup characters in them show as typed.
        text += String.format(activity.getString(R.string.wifi_name), Html.escapeHtml(ssid));
        text += "<br>";
        text += String.format(activity.getString(R.string.wifi_pwd), Html.escapeHtml(passwd));
        // The shown text reads: the hint, a blank line, the name line, then the password line.
        wifiInfoView.setText(Html.fromHtml(text));
    }
}
