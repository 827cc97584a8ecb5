/*
 * Switches among three lazily created media fragments in one container, passing each the device
 * address and the PIN flag from the launching intent. Every tab press runs one fragment
 * transaction that adds the fragment on its first visit and shows it while hiding the others. The
 * transaction then records the tab in the static curTab. A device-removed broadcast, registered
 * for the activity's lifetime, finishes the screen.
 */
package com.quatetor.testtffmobilesdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.common.Constant;
import com.quatetor.testtffmobilesdk.frament.MusicFragment;
import com.quatetor.testtffmobilesdk.frament.PhotoFragment;
import com.quatetor.testtffmobilesdk.frament.VideoFragment;

/**
 * Hosts the music (tab 0), video (tab 1) and photo (tab 2) fragments of the connected device.
 * Each fragment is made on its first visit and then only hidden, so music keeps its state while
 * another tab is shown. Closes when the device is removed.
 */
public class MediaBrowserActivity extends com.torsavel.mobile.base.BaseActivity implements MusicFragment.OnFragmentInteractionListener,
        VideoFragment.OnFragmentInteractionListener, PhotoFragment.OnFragmentInteractionListener {

    /**
     * The tab shown: 0 music, 1 video, 2 photo. The fragments only answer a PIN error on their own tab.
     */
    public static int curTab = 0;
    /**
     * Set from the dev_name extra on each onCreate; because it is static, it holds the name of the
     * device opened last.
     */
    public static String devName;

    private String devIp;
    /**
     * 0 when the extra is missing; every fragment gets it as its decimal string, e.g. 1 becomes
     * "1".
     */
    private int is_need_pincode;
    /**
     * Indexed by tab number; a null slot is a tab never visited.
     */
    private Fragment[] fragments = new Fragment[3];
    private TextView[] tabs = new TextView[3];

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_browser);
        Intent intent = getIntent();
        devName = intent.getStringExtra("dev_name");
        devIp = intent.getStringExtra("dev_ip");
        is_need_pincode = intent.getIntExtra("is_need_pincode", 0);

        tabs[0] = (TextView) findViewById(R.id.tab_music);
        tabs[1] = (TextView) findViewById(R.id.tab_video);
        tabs[2] = (TextView) findViewById(R.id.tab_photo);
        for (int i = 0; i < tabs.length; i++) {
            // A final copy on each pass lets each listener capture its own tab number.
            final int tab = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The position extra must be 0, 1 or 2; any other value would index past both arrays.
        showTab(intent.getIntExtra("position", 0));

        // Registered after the first tab is shown and removed in onDestroy.
        registerReceiver(mReceiver, new IntentFilter(Constant.ACTION_DEVICE_REMOVED_FROM_SDK));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    private void showTab(int tab) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragments[tab] == null) {
            String pinFlag = String.valueOf(is_need_pincode);
            if (tab == 0) {
                fragments[tab] = MusicFragment.newInstance(pinFlag, devIp);
            } else if (tab == 1) {
                fragments[tab] = VideoFragment.newInstance(pinFlag, devIp);
            } else {
                fragments[tab] = PhotoFragment.newInstance(pinFlag, devIp);
            }
            // Added in the same transaction that shows it, so it does not appear before the others
            // are hidden.
            ft.add(R.id.media_fragment_container, fragments[tab]);
        }
        for (int i = 0; i < fragments.length; i++) {
            // The shown tab's label is selected and every other label is cleared, whether or not
            // their fragment exists yet.
            tabs[i].setSelected(i == tab);
            if (fragments[i] != null) {
                if (i == tab) {
                    ft.show(fragments[i]);
                } else {
                    ft.hide(fragments[i]);
                }
            }
        }
        ft.commit();
        // curTab is set once commit is queued; the transaction itself runs later on the main
        // thread.
        curTab = tab;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // The fragments send nothing the host has to act on.
    }

    @Override
    public void initHandler() {
        // Only calls the base class's getHandler.
        getHandler();
    }
}
