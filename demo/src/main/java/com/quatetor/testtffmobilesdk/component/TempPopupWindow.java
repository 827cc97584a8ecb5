/*
 * Shows a 1x1 popup centered over an Activity with an entry animation, using the temp_popup layout
 * as content. Its backgroundAlpha helper sets the window alpha and adds a full dim behind the
 * popup, and the dismiss listener clears that dim flag. The context must be an Activity, because
 * initWindow casts it.
 */
package com.quatetor.testtffmobilesdk.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.quatetor.testtffmobilesdk.R;

/**
 * @description: 快速弹出窗
 */
public class TempPopupWindow extends PopupWindow {
    private static final String TAG = TempPopupWindow.class.getSimpleName();
    private Context context;

    private View viewRoot;

    public TempPopupWindow(Context context) {
        super(context);

        this.context = context;
        init();

        View contentView = getContentView();
        contentView.measure(makeDropDownMeasureSpec(getWidth()),
                makeDropDownMeasureSpec(getHeight()));
    }

    private void init() {
        viewRoot = LayoutInflater.from(context).inflate(R.layout.temp_popup, null);
        setContentView(viewRoot);
        initWindow();

    }

    private void initWindow() {

        this.context.getResources().getDisplayMetrics();
        //设置弹出动画
        setAnimationStyle(R.style.pop_anim_style);
        // With both sizes at 1, the constructor measures the content with EXACTLY 1 on each axis.
        setWidth( 1);
        setHeight(1);

        setFocusable(true);
        setOutsideTouchable(true);
        update();
        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        backgroundAlpha((Activity)context, 1f);

        //OnDismissListener是PopupWindow的一个的内部接口。当PopupWindon消失的时候，会调用到OnDismissListener中的onDismiss()方法。
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Alpha stays 1 here; clearing FLAG_DIM_BEHIND is what removes the dim that
                // backgroundAlpha added.
                backgroundAlpha((Activity)context, 1f);
                ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            }
        });
    }

    /**
     * Takes any alpha value without a range check, and every call sets dimAmount to 1.0 and adds
     * FLAG_DIM_BEHIND.
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        lp.dimAmount = 1.0f;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }

    public void showPopupWindow(View view) {
        // Centered on the window containing view, offset 10 px on each axis, and the dim is
        // applied again after showing.
        showAtLocation(view, Gravity.CENTER, 10, 10);
        backgroundAlpha((Activity)context, 1f);
    }


    /**
     * Same conversion as in MyPopupWindow; here both sizes are 1, so both specs come out as
     * EXACTLY 1.
     */
    private static int makeDropDownMeasureSpec(int measureSpec) {
        int mode;
        if (measureSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mode = View.MeasureSpec.UNSPECIFIED;
        } else {
            mode = View.MeasureSpec.EXACTLY;
        }
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(measureSpec), mode);
    }

}
