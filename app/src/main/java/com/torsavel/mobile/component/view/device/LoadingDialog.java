/*
 * Shows a progress spinner with a line of text and widens its window to fit that text. The layout
 * is inflated in the constructor and the text and progress views are looked up in onCreate. If
 * setContentText is called first, it looks the text view up itself. Each show() measures the
 * current text and sets the window width.
 */
package com.torsavel.mobile.component.view.device;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsavel.mobile.R;

/**
 * 自定义加载中的Dialog
 *
 */
public final class LoadingDialog extends Dialog {

    /**
     * 模式
     */
    public int mode;
    /**
     * 内容视图对象
     */
    private View contentView;
    /**
     * 内容文本对象
     */
    private TextView contentText;
    /**
     * 进度条
     */
    private ProgressBar progressBar;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public LoadingDialog(Context context) {
        this(context, R.style.dialogTheme);
        mode = 0;
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param theme   主题
     */
    private LoadingDialog(Context context, int theme) {
        super(context, theme);
        contentView = View.inflate(context, R.layout.loading_dialog, null);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 创建Dialog
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(contentView, layoutParams);
        contentText = (TextView) contentView.findViewById(R.id.loading_content);
        progressBar = (ProgressBar) contentView.findViewById(R.id.loading_progress);
    }

    /**
     * 显示视图
     */
    @Override
    public final void show() {
        // super.show() runs onCreate on the first show, so the view lookups are done by the time
        // of the null check below.
        super.show();
        /*修改宽度*/
        if (contentText == null || progressBar == null) {
            return;
        }

        if (contentText.getText() == null) {
            return;
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        Paint textPaint = contentText.getPaint();
        // Width is the pixel width of the text drawn with the view's paint, raised to the progress
        // bar's measured width and then to loading_min_width. For example, 120 px of text, a 48 px
        // bar and a 160 px minimum give 160 px.
        int width = (int) textPaint.measureText(contentText.getText().toString());

        if (width < progressBar.getMeasuredWidth()) {
            width = progressBar.getMeasuredWidth();
        }
        //处理对话框的最小宽度
        int minWidth = getContext().getResources().getDimensionPixelSize(R.dimen.loading_min_width);
        if (width < minWidth) {
            params.width = minWidth;
        } else {
            params.width = width;
        }
        // Writing the changed attributes back to the window applies the new width.
        getWindow().setAttributes(params);
    }

    /**
     * 设置显示内容
     *
     * @param text 资源ID
     */
    public final void setContentText(int text) {
        // Before the first show, onCreate has not run, so the view is found in the layout inflated
        // by the constructor; show() then sizes the window for this text.
        if (contentText == null) {
            contentText = (TextView) contentView.findViewById(R.id.loading_content);
        }
        contentText.setText(text);
    }

    public final void setContentText(String text) {
        if (contentText == null) {
            contentText = (TextView) contentView.findViewById(R.id.loading_content);
        }
        contentText.setText(text);
    }
}
