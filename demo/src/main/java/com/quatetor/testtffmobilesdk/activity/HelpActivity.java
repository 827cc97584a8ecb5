/*
 * Shows the help layout; its single control, the back image, finishes the activity.
 */
package com.quatetor.testtffmobilesdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.quatetor.testtffmobilesdk.R;

/**
 * Static help page opened from the overflow menu.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // finish() ends only this page and hands no result back to the screen that started it.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
