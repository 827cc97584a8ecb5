/*
 * Shows why a QR code could not be used, with an optional URL line and an OK button that dismisses
 * the dialog. setError picks the hint text by error type and formats it as HTML from the string
 * resources of the MainActivity the dialog was built with. The layout is inflated and its views
 * found in the constructor, so setError may be called before show().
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
 * 自定义二维码显示失败提示Dialog
 *
 */
public final class QrCodeErrorDialog extends Dialog implements View.OnClickListener {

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
    private TextView hintView, urlView, okButton;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public QrCodeErrorDialog(Context context) {
        this(context, R.style.dialogTheme);
        activity = (MainActivity) context;
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param theme   主题
     */
    private QrCodeErrorDialog(Context context, int theme) {
        super(context, theme);
        // The context must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) context;
        contentView = View.inflate(context, R.layout.dialog_qrcode_error, null);
        hintView = (TextView) contentView.findViewById(R.id.tv_hint);
        urlView = (TextView) contentView.findViewById(R.id.tv_url);
        okButton = (TextView) contentView.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 点击事件处理
     *
     * @param view 视图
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
     * 设置错误
     * 1: check_ap_status
     * 2: qrcode_need_more_info
     * 3: check_ap_is_open
     *
     * @param errorType 错误类型
     * @param url       URL地址
     */
    public final void setError(int errorType, String url) {
        // The URL line is shown on every call and hidden again only for type 3. Any type other
        // than 1, 2 or 3 sets the URL and leaves the hint unchanged.
        urlView.setVisibility(View.VISIBLE);
        urlView.setText(url);
        if (errorType == 1) {
            String color = "<font color='#00ff00'>";
            // The tip string, wrapped in a font-color tag, fills the resource's placeholder, and
            // Html.fromHtml then turns the markup into styled text.
            String text = String.format(activity.getString(R.string.check_ap_status)
                    , color + activity.getString(R.string.window_dialog_tip_click) + "</font>");
            hintView.setText(Html.fromHtml(text));
        } else if (errorType == 2) {
            String color = "<font color='#00ff00'>";
            String tips = activity.getString(R.string.qrcode_need_more_info);
            // Same pattern as type 1, using the qrcode_need_more_info resource.
            String text = String.format(tips, color + activity.getString(R.string.window_dialog_tip_click) + "</font>");
            hintView.setText(Html.fromHtml(text));
        } else if (errorType == 3) {
            // The resource is parsed as HTML without formatting, and the URL line is hidden.
            hintView.setText(Html.fromHtml(activity.getString(R.string.check_ap_is_open)));
            urlView.setVisibility(View.GONE);
        }
    }
}
