package com.torsavel.mobile.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.ui.ClientApplication;

/**
 * Text input of the remote control: every character typed into the field is sent to the
 * receiver as it is typed, every deleted one as a delete key, and Done as an enter key.
 */
public class KeyboardActivity extends BaseActivity implements View.OnClickListener {

    /** Key codes after those of RemoteControlActivity (1 home ... 18 page down). */
    static final int KEY_TEXT = 19; // arg1 = Unicode code point of the typed character
    /**
     * Sent once per deleted character. arg1 is sent as 0.
     */
    static final int KEY_DEL = 20;
    /**
     * Sent when the keyboard's Done action fires, just before the screen closes.
     */
    static final int KEY_ENTER = 21;

    private Handler handler;
    private EditText inputEditText;

    @Override
    public void initHandler() {
        handler = getHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);
        findViewById(R.id.back_imageView).setOnClickListener(this);
        findViewById(R.id.setting_imageView).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_textView)).setText(R.string.function_remote);
        inputEditText = (EditText) findViewById(R.id.et_keyboard_input);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A replaced run is sent as that many deletes followed by the new characters.
                for (int i = 0; i < before; i++) {
                    // Example: an IME replacing "ab" with "abc" reports before = 2 and count = 3,
                    // which sends two deletes followed by a, b and c.
                    sendKey(KEY_DEL, 0);
                }
                String typed = s.subSequence(start, start + count).toString();
                // Stepping by code point sends a character outside the BMP as one key with its
                // full code point, not as two surrogate halves.
                for (int i = 0; i < typed.length(); i = typed.offsetByCodePoints(i, 1)) {
                    sendKey(KEY_TEXT, typed.codePointAt(i));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendKey(KEY_ENTER, 0);
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_imageView) {
            finish();
        }
    }

    private static void sendKey(int keyCode, int arg1) {
        // The target is whatever selectedIp holds at the moment each key is sent.
        ClientApplication.getInstance().udpService.sendKeyEvent(DeviceManager.selectedIp, keyCode, arg1, 0);
    }
}
