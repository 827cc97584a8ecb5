package com.torsavel.mobile.component.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Message text that breaks its lines itself, filling each line to the width by characters, so
 * mixed Chinese and Latin text does not leave ragged gaps where a long word would wrap.
 */
public class AutoSplitTextView extends TextView {

    public AutoSplitTextView(Context context) {
        super(context);
    }

    public AutoSplitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        CharSequence text = getText();
        // Styled text keeps the normal wrapping; once split, each line fits and nothing changes.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0
                && !(text instanceof Spanned)) {
            String split = split(text.toString(), getPaint(), width);
            if (!split.contentEquals(text)) {
                setText(split);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Breaks each source line wherever the paint stops fitting characters into width, joining the
     * pieces with newlines. Carriage returns are dropped, and the original line breaks are kept.
     */
    static String split(String text, Paint paint, float width) {
        StringBuilder out = new StringBuilder();
        // The limit of -1 keeps trailing empty pieces, so "a\n" yields "a" and "" and the output
        // still ends with a newline.
        String[] lines = text.replace("\r", "").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            while (line.length() > 0) {
                // breakText returns 0 when even one character is wider than width; taking at least
                // 1 keeps the loop moving instead of spinning forever.
                int count = Math.max(1, paint.breakText(line, true, width, null));
                out.append(line, 0, count);
                line = line.substring(count);
                if (line.length() > 0) {
                    out.append('\n');
                }
            }
            if (i < lines.length - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }
}
