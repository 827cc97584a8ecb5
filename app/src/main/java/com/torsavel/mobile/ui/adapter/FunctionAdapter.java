/*
 * Shows NamedValue items as icon-and-label rows, passes taps on a whole row to a
 * FunctionClickListener, and keeps one CircleProgressView taken from the row bound at position 0.
 * The progress setters forward to that view and do nothing until such a row has been bound, so
 * calls made before the list first draws are dropped.
 */
package com.torsavel.mobile.ui.adapter;

import android.content.Context;
import android.view.View;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.NamedValue;
import com.torsavel.mobile.component.view.CircleProgressView;
import com.torsavel.mobile.ui.adapter.utils.CommonAdapter;
import com.torsavel.mobile.ui.adapter.utils.ViewHolder;

import java.util.List;

public final class FunctionAdapter extends CommonAdapter {

    FunctionClickListener clickListener;

    public interface FunctionClickListener {
        void onFunctionClick(NamedValue value);
    }

    public FunctionAdapter(Context context, List<?> items, int layoutId) {
        super(context.getApplicationContext(), items, layoutId);
    }

    /**
     * Stays null until convert binds position 0; once set, it is never reassigned.
     */
    private CircleProgressView progressView;

    public void setMaxProgress(int maxValue) {
        if (progressView != null) {
            progressView.setMaxProgress(maxValue);
        }
    }

    public void setClickListener(FunctionClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void convert(ViewHolder holder, Object object) {
        final NamedValue value = (NamedValue) object;
        // only the first item carries the progress view
        if (progressView == null) {
            if (holder.getPosition() == 0) {
                progressView = (CircleProgressView) holder.findView(R.id.circleProgressbar);
            }
        }
        holder.setImageResource(R.id.item_function_imageView, value.iconRes);
        holder.setText(R.id.item_function_textView, value.text);

        // The whole row is the click target, and the listener is replaced on each bind so a
        // recycled row reports its current value.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onFunctionClick(value);
                }
            }
        });
    }

    public void setProgress(int progress) {
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setProgressVisibility(int visibility) {
        if (progressView != null) {
            progressView.setVisibility(visibility);
        }
    }
}
