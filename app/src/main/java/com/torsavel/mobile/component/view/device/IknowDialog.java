/*
 * Shows a message with a single acknowledge button, which dismisses the dialog until
 * setButtonListener replaces its handler. The text setters write straight into the views, so they
 * work before or after show(). The layout is inflated in the constructor and attached with
 * wrap-content size in onCreate.
 */
package com.torsavel.mobile.component.view.device;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.component.view.AutoSplitTextView;

/**
 * 自定义提示的Dialog
 *
 */
public final class IknowDialog extends BaseDialog implements View.OnClickListener {

    /**
     * 上下文
     */
    private Context context;
    /**
     * 内容视图对象
     */
    private View dialogView;
    /**
     * 提示文本对象
     */
    private AutoSplitTextView messageView;
    /**
     * 确认按钮对象
     */
    private TextView okButton;

    /**
     * 构造方法
     */
    public IknowDialog(Context context) {
        this(context, R.style.dialogTheme);
        this.context = context;
    }

    /**
     * 构造方法
     *
     * @param theme   主题
     */
    private IknowDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        dialogView = View.inflate(context, R.layout.dialog_iknow_popup, null);
        messageView = (AutoSplitTextView) dialogView.findViewById(R.id.textview_msg);
        okButton = (TextView) dialogView.findViewById(R.id.textview_iknow);
        okButton.setOnClickListener(this);
        // A tap outside does not close the dialog; only the button or the back key does.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public final void onClick(View view) {
        final int id = view.getId();
        // Only the acknowledge button registers this listener, so this is the branch that fires.
        if (id == R.id.textview_iknow) {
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
        setContentView(dialogView, layoutParams);
    }

    @Override
    public final void show() {
        super.show();
    }

    /**
     * 设置点击监听
     *
     * @param listener 监听对象
     */
    public final void setButtonListener(final View.OnClickListener listener) {
        // Replaces this dialog as the listener, so the button no longer dismisses unless the given
        // listener does.
        okButton.setOnClickListener(listener);
    }

    /**
     * 设置文本提示消息
     *
     * @param value 字符串
     */
    public final void setMessage(final String value) {
        messageView.setText(value);
    }

    /**
     * 设置资源按钮id
     */
    public final void setButtonTextRes(int resid) {
        // Resolves the resource through the button itself, while setMessageRes goes through the
        // stored context; both show the resource text.
        okButton.setText(resid);
    }

    /**
     * 设置文本提示对象
     */
    public final void setMessageRes(int resid) {
        messageView.setText(context.getText(resid));
    }
}
