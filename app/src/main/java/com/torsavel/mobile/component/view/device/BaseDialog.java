/*
 * Base for the app's dialogs: closing always goes through dismiss, which first hides the soft
 * keyboard when a text field has focus. It also carries an integer index that callers set and
 * read.
 */
package com.torsavel.mobile.component.view.device;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * 自定义Dialog基类
 *
 */
public class BaseDialog extends Dialog {

    /**
     * 索引
     */
    private int index;

    /**
     * 构造方法
     *
     * @param context  上下文
     * @param themeRes 主题
     */
    public BaseDialog(@NonNull Context context, @StyleRes int themeRes) {
        super(context, themeRes);
    }

    /**
     * 隐藏对话框
     */
    @Override
    public void dismiss() {
        // EditText is a TextView, so this catches an open keyboard; it runs before
        // super.dismiss(), while the focused view still has its window token.
        View v = this.getCurrentFocus();
        if (v instanceof TextView) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        super.dismiss();
    }

    @Override
    public void hide() {
        // Because hide goes through dismiss, hiding removes the window and the keyboard instead of
        // only making the dialog invisible.
        dismiss();
    }

    /**
     * 显示对话框
     */
    @Override
    public void show() {
        super.show();
    }

    /**
     * 获取索引ID
     *
     * @return 返回索引ID
     */
    public final int getIndex() {
        return index;
    }

    /**
     * 设置索引ID
     *
     * @param value 索引值
     */
    public final void setIndex(int value) {
        this.index = value;
    }
}
