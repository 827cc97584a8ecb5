/*
 * A four-character PIN entry dialog. Typed characters go into one EditText, mEditText; the four
 * TextViews edit1 to edit4 each show one of those characters; and text1 to text4 are markers whose
 * background color moves to show the next cell to fill. onCreate inflates the layout and wires
 * these views. From then on, every change to mEditText runs through mTextWatcher, which updates
 * the cells and markers based on the current length. At length four it closes the keyboard and
 * passes the whole string to the InputCompleteListener. Tapping any digit cell reopens the
 * keyboard on mEditText.
 */
package com.quatetor.testtffmobilesdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.utils.CommonUtil;

public class PinCodeInputDialog extends Dialog {
    private static final String TAG = PinCodeInputDialog.class.getSimpleName();
    private Context mContext;
    private EditText mEditText;
    private TextView edit1;
    private TextView edit2;
    private TextView edit3;
    private TextView edit4;
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private TextView text4;
    /**
     * Stays null until a fourth character arrives, then holds the full four-character string just
     * reported.
     */
    private String pinCodeStr = null;

    /**
     * Used without a null check when the fourth character arrives, so it must be set through
     * setListener before then.
     */
    private InputCompleteListener mListener;

    public PinCodeInputDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_view_layout);

        // Touches outside the dialog do not cancel it, so entry is not lost by a stray tap.
        setCanceledOnTouchOutside(false);

        initInputDialogView();
    }

    private void initInputDialogView() {
        mEditText = (EditText) findViewById(R.id.input_edit);
        edit1 = (TextView) findViewById(R.id.edit1);
        edit2 = (TextView) findViewById(R.id.edit2);
        edit3 = (TextView) findViewById(R.id.edit3);
        edit4 = (TextView) findViewById(R.id.edit4);

        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        text3 = (TextView) findViewById(R.id.text3);
        text4 = (TextView) findViewById(R.id.text4);

        mEditText.addTextChangedListener(mTextWatcher);
        edit1.setOnClickListener(onClickListener);
        edit2.setOnClickListener(onClickListener);
        edit3.setOnClickListener(onClickListener);
        edit4.setOnClickListener(onClickListener);

        // Highlights the first marker so the starting state points at cell one.
        text1.setBackgroundResource(R.color.title_bar_bg);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit1:
                case R.id.edit2:
                case R.id.edit3:
                case R.id.edit4:
                    CommonUtil.openKeyboard(mEditText);
                    Log.e(TAG, "onClickListener");
                    text1.setBackgroundResource(R.color.title_bar_bg);
                    break;
            }
        }
    };

    /**
     * Gives "" for a null or empty source; otherwise the range must fit the string. Callers pass
     * end equal to the current length, so for "123", subStr(s, 2, 3) returns "3", the newest
     * character.
     */
    private String subStr(String src, int start, int end) {
        return (src == null || src.length() < 1) ? "" : src.substring(start, end);
    }

    /**
     * Does nothing if called before onCreate, because mEditText is still null then.
     */
    public void openSoftInput() {
        if (mEditText != null) {
            CommonUtil.openKeyboard(mEditText);
        }
    }

    /**
     * Empties the hidden field and the digit cells edit1 to edit4, so the next key is the first
     * digit again. The null checks allow calling it before onCreate has found the views.
     */
    public void clearPinCode() {
        if (mEditText != null) {
            mEditText.setText("");
        }
        if (edit1 != null) {
            edit1.setText("");
        }
        if (edit2 != null) {
            edit2.setText("");
        }
        if (edit3 != null) {
            edit3.setText("");
        }
        if (edit4 != null) {
            edit4.setText("");
        }
    }

    /**
     * Only afterTextChanged does work; the other two callbacks are empty.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int len = editable.length();
            String tmpStr = editable.toString();
            // Each case writes only the cell for the newest character and blanks the later cells.
            // This covers deleting too: going from 3 to 2 characters rewrites cell two and clears
            // cell three. The marker after the last filled cell is highlighted, so with 2
            // characters text3 is highlighted.
            switch (len) {
                case 1:
                    edit1.setText(tmpStr);
                    edit2.setText("");
                    edit3.setText("");
                    edit4.setText("");

                    text1.setBackgroundResource(R.color.edit_text_line_bg);
                    text2.setBackgroundResource(R.color.title_bar_bg);
                    text3.setBackgroundResource(R.color.edit_text_line_bg);
                    text4.setBackgroundResource(R.color.edit_text_line_bg);
                    break;
                case 2:
                    edit2.setText(subStr(tmpStr, 1, 2));
                    edit3.setText("");
                    edit4.setText("");

                    text1.setBackgroundResource(R.color.edit_text_line_bg);
                    text2.setBackgroundResource(R.color.edit_text_line_bg);
                    text3.setBackgroundResource(R.color.title_bar_bg);
                    text4.setBackgroundResource(R.color.edit_text_line_bg);
                    break;
                case 3:
                    edit3.setText(subStr(tmpStr, 2, 3));
                    edit4.setText("");

                    text1.setBackgroundResource(R.color.edit_text_line_bg);
                    text2.setBackgroundResource(R.color.edit_text_line_bg);
                    text3.setBackgroundResource(R.color.edit_text_line_bg);
                    text4.setBackgroundResource(R.color.title_bar_bg);
                    break;
                // text4 is not touched here, so it keeps the highlight set when the third
                // character arrived.
                case 4:
                    edit4.setText(subStr(tmpStr, 3, 4));

                    if (edit4.getText() != null) {
                        // Closes the keyboard, keeps the string and notifies the listener.
                        // Deleting back to three characters and typing again fires the callback a
                        // second time.
                        CommonUtil.closeKeyboard(getContext(), mEditText);
                        pinCodeStr = tmpStr;
                        mListener.onInputCompletion(pinCodeStr);
                    }
                    text1.setBackgroundResource(R.color.edit_text_line_bg);
                    text2.setBackgroundResource(R.color.edit_text_line_bg);
                    text3.setBackgroundResource(R.color.edit_text_line_bg);
                    break;
                // Reached for an empty field (length 0): edit1 is cleared and the first marker is
                // highlighted again.
                default:
                    edit1.setText(tmpStr);

                    text1.setBackgroundResource(R.color.title_bar_bg);
                    text2.setBackgroundResource(R.color.edit_text_line_bg);
                    text3.setBackgroundResource(R.color.edit_text_line_bg);
                    text4.setBackgroundResource(R.color.edit_text_line_bg);
                    break;
            }
        }
    };

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void setListener(InputCompleteListener listener) {
        mListener = listener;
    }


    public interface InputCompleteListener {
        void onInputCompletion(String pinCode);
    }
}
