package com.torsavel.mobile.ui.adapter.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.List;

/**
 * Popup window base over a list of items: full width, dismissed by a touch outside. Subclasses find
 * their views in initViews and wire them in initListeners; both run from the constructor.
 */
public abstract class BaseViewAdapter<T> extends PopupWindow {
    protected Context context;
    protected List<T> datas;

    /**
     * initViews runs inside this constructor, so subclass fields with initializers are not yet
     * assigned there. context and datas are already set.
     */
    public BaseViewAdapter(View contentView, List<T> datas) {
        // The popup is focusable, so it takes key events such as back while shown.
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = contentView.getContext();
        this.datas = datas;
        // A background is needed for the outside touch to reach the window and dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        initViews();
        initListeners();
    }

    public View findView(int id) {
        return getContentView().findViewById(id);
    }

    public abstract void initViews();

    public abstract void initListeners();
}
