/*
 * Shows a file-transfer warning whose check box toggles the application-wide showDocWarning flag.
 * The cancel button and a touch outside dismiss the dialog, while the OK button has no handler
 * until setOkListener installs one. The layout is inflated in the constructor and attached with
 * wrap-content size in onCreate.
 */
package com.torsavel.mobile.component.view.device;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.ui.ClientApplication;

/**
 * 自定义文件传输提示警告的Dialog
 *
 */
public final class DocWarningDialog extends BaseDialog {

    /**
     * 上下文
     */
    private Context context;
    /**
     * 内容视图对象
     */
    private View contentView;
    /**
     * 确认按钮对象
     */
    private TextView okButton;

    /**
     * 复选框图标
     */
    private ImageView checkBox;

    /**
     * 构造方法
     */
    public DocWarningDialog(Context context) {
        this(context, R.style.dialogTheme);
        this.context = context;
    }

    /**
     * 构造方法
     *
     * @param theme   主题
     */
    private DocWarningDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        contentView = View.inflate(context, R.layout.dialog_doc_warning, null);
        // Views are looked up once here, so setOkListener works before show().
        checkBox = (ImageView) contentView.findViewById(R.id.check_box);
        okButton = (TextView) contentView.findViewById(R.id.dialog_ok);

        // Cancel only dismisses, and showDocWarning keeps whatever value the check box last set.
        contentView.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // showDocWarning is a shared application flag; each tap flips it and shows the activated state
        // as its inverse, so a checked box means false.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClientApplication.getInstance().showDocWarning) {
                    ClientApplication.getInstance().showDocWarning = false;
                    checkBox.setActivated(true);
                } else {
                    ClientApplication.getInstance().showDocWarning = true;
                    checkBox.setActivated(false);
                }
            }
        });
        // Unlike the other dialogs here, a tap outside the window closes this one.
        setCanceledOnTouchOutside(true);
    }

    /**
     * 创建Dialog
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wrap-content params let the inflated layout's own size decide the content size.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(contentView, layoutParams);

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
    public final void setOkListener(final View.OnClickListener listener) {
        // Replaces any previous listener; the dialog does not dismiss on OK unless the given
        // listener calls dismiss.
        okButton.setOnClickListener(listener);
    }

}
