/*
 * Builds a titled message dialog with cancel and OK buttons from one inflated layout. The setters
 * store the title, message and button texts in fields, and show() copies them into the views,
 * hiding the title or message when none was set. For that reason setTitle, setCancelText and
 * setOkText, which only store their text, must be called before show(). Both buttons dismiss the
 * dialog by default, until setCancelListener or setOkListener replaces that handler. onCreate
 * sizes the window width, and a back press can be reported through BackListener.
 */
package com.torsavel.mobile.component.view.device;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.component.view.AutoSplitTextView;

/**
 * 自定义对话框信息
 *
 */
public final class CommonDialog extends BaseDialog implements View.OnClickListener {

    /**
     * 内容视图对象
     */
    private View contentView;
    /**
     * 标题对象
     */
    private TextView titleView;
    /**
     * 提示消息对象
     */
    private AutoSplitTextView messageView;

    /**
     * 底部分隔线
     */
    private View bottomDivider;

    /**
     * 按钮容器
     */
    private LinearLayout buttonContainer;
    /**
     * 取消按钮对象
     */
    private TextView cancelButton;
    /**
     * 确认按钮对象
     */
    private TextView okButton;
    /**
     * 返回键监听事件
     */
    BackListener backListener;
    private int contentHeight = 50;

    private LinearLayout subView;

    /**
     * Initialised during construction, after the Dialog constructor has created the window;
     * onCreate later writes the computed width into these attributes.
     */
    WindowManager.LayoutParams windowParams = getWindow().getAttributes();
    Display display = getWindow().getWindowManager().getDefaultDisplay();
    /**
     * 标题
     */
    private CharSequence title;
    /**
     * 提示消息
     */
    private CharSequence message;
    /**
     * 取消按钮文本
     */
    private CharSequence cancelText;
    /**
     * 确认按钮文本
     */
    private CharSequence okText;
    /**
     * 上下文
     */
    private Context context;
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public CommonDialog(Context context) {
        this(context, R.style.dialogTheme);
        this.context = context;
    }

    /**
     * 构造方法
     *
     * @param theme   主题
     */
    private CommonDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        // The whole view tree is inflated and wired here, before onCreate, so setters such as
        // setMessage and addCustomView can reach the views of a dialog that has never been shown.
        contentView = View.inflate(context, R.layout.dialog_common_layout, null);
        titleView = (TextView) contentView.findViewById(R.id.dialog_title);
        messageView = (AutoSplitTextView) contentView.findViewById(R.id.dialog_message);
        bottomDivider = contentView.findViewById(R.id.body_bottom_divider);
        buttonContainer = (LinearLayout) contentView.findViewById(R.id.ll_btn_container);
        cancelButton = (TextView) contentView.findViewById(R.id.dialog_cancel);
        okButton = (TextView) contentView.findViewById(R.id.dialog_ok);
        subView = (LinearLayout) contentView.findViewById(R.id.subview);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public final void dismiss() {
        super.dismiss();
    }

    /**
     * 监听物理按钮动作
     */
    @Override
    public final void onBackPressed() {
        // The default back handling runs first, and the listener, if one is set, is told
        // afterwards.
        super.onBackPressed();
        if (backListener != null) {
            backListener.onBack();
        }
    }

    /**
     * 接口点击事件
     *
     * @param view 视图
     */
    @Override
    public final void onClick(View view) {
        final int id = view.getId();
        // Both buttons only dismiss the dialog; this runs only while the buttons still have this
        // class as their listener.
        if (id == R.id.dialog_cancel) {
            this.dismiss();
        } else if (id == R.id.dialog_ok) {
            this.dismiss();
        }
    }

    /**
     * 创建Dialog
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        //重新计算宽度
        int width = (int) (display.getWidth() * 0.45);
        int minWidth = (int) (300 * this.context.getResources().getDisplayMetrics().density + 0.5f);
        if (width <= minWidth) {
            width = minWidth;
        }
        windowParams.width = width;
    }

    /**
     * 设置标题ID
     *
     * @param id 标题ID
     */
    @Override
    public final void setTitle(final int id) {
        // Only stored; show() puts it into the title view and makes that view visible.
        title = context.getText(id);
    }

    /**
     * 显示视图
     */
    @Override
    public final void show() {
        // An unset title or message shows as empty text and its view is hidden, so it takes no
        // layout space.
        titleView.setText(title == null ? "" : title);
        messageView.setText(message == null ? "" : message);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        if (message != null) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // When setCancelText or setOkText was never called, the button keeps the label from the
        // layout.
        cancelButton.setText(cancelText == null ? cancelButton.getText() : cancelText);
        okButton.setText(okText == null ? okButton.getText() : okText);
        messageView.requestLayout();
        super.show();
    }

    /**
     * 隐藏按钮
     */
    public final void hideButtons() {
        buttonContainer.setVisibility(View.GONE);
        bottomDivider.setVisibility(View.GONE);
        this.contentHeight -= 50;
    }

    /**
     * 取消监听事件
     *
     * @param listener 点击对象
     */
    public final void setCancelListener(final View.OnClickListener listener) {
        // Replaces this dialog as the click listener, so the cancel button no longer dismisses
        // unless the given listener does.
        cancelButton.setOnClickListener(listener);
    }

    /**
     * 添加自定义视图对象
     *
     * @param customView 视图对象
     */
    public final void addCustomView(final View customView) {
        // A null view is ignored; any other view is appended to the subview container, filling its
        // width and height, and repeated calls stack the views.
        if (customView != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            subView.addView(customView, layoutParams);
        }
    }

    /**
     * 绑定返回事件
     */
    public final void setBackListener(final BackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * 设置提示消息
     *
     * @param message 字符串
     */
    public final void setMessage(final String message) {
        this.message = message;
        // Unlike setTitle, the text goes into the view at once and is also kept for show().
        messageView.setText(this.message == null ? "" : this.message);
    }

    /**
     * 设置提示信息资源ID
     *
     * @param message 资源ID
     */
    public final void setMessage(final int message) {
        this.message = context.getText(message);
        messageView.setText(this.message == null ? "" : this.message);
    }

    /**
     * 设置确认监听事件
     *
     * @param listener 监听对象
     */
    public final void setOkListener(final View.OnClickListener listener) {
        // Works like setCancelListener: the OK button stops dismissing by itself.
        okButton.setOnClickListener(listener);
    }

    /**
     * 设置取消按钮文本
     *
     * @param id 资源ID
     */
    public final void setCancelText(final int id) {
        cancelText = context.getText(id);
    }

    /**
     * 设置确认按钮文本
     *
     * @param id 资源ID
     */
    public final void setOkText(final int id) {
        okText = context.getText(id);
    }

    /**
     * Callback for the back key, run after the dialog's own back handling in onBackPressed.
     */
    public interface BackListener {
        /**
         * 物理按钮 接口
         */
        void onBack();
    }
}
