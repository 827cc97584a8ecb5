package com.torsavel.mobile.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;

import java.util.Hashtable;

public class AboutUsActivity extends BaseActivity {
    private ImageView backImageView;
    private TextView titleTextView;
    private ImageView settingImageView;
    private ImageView logoImageView;
    private ImageView qrCodeImageView;
    /**
     * Stays zero until the logo is tapped ten times, then stays 1 for the rest of this instance.
     * It is a plain field and is not saved, so a recreated activity starts locked again.
     */
    int easterEggUnlocked;
    int clickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        backImageView = findViewById(R.id.back_imageView);
        titleTextView = findViewById(R.id.title_textView);
        settingImageView = findViewById(R.id.setting_imageView);
        titleTextView.setText(getText(R.string.main_about_us));
        settingImageView.setVisibility(View.GONE);
        logoImageView = findViewById(R.id.ic_logo_fanwei);
        // Ten taps on the logo enable the hidden info shown on a long press of the QR code
        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCount++;
                // Resetting the counter means each further run of ten taps shows the toast again,
                // while the flag only ever goes from 0 to 1.
                if (clickCount == 10) {
                    showToast(getString(R.string.anti_counterfeiting_status_turned_on));
                    clickCount = 0;
                    easterEggUnlocked = 1;
                }
            }
        });
        qrCodeImageView = findViewById(R.id.qr_code);
        qrCodeImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (easterEggUnlocked == 1) {
                    showToast(R.string.copyright);
                    showToast(getString(R.string.update_time) + "2019-08-29 14:32:35");
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String downloadUrl = System.getProperty("update.about", "http://www.download.example/apk/2/4/Mobile-rc.apk");
        // An empty property value skips QR generation, so the image view keeps whatever the layout
        // gave it.
        if (!downloadUrl.equals("")) {
            Bitmap qrCode = null;
            try {
                Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                // Width and height are read back from the returned matrix rather than assumed to
                // be 300.
                BitMatrix bitMatrix = new MultiFormatWriter().encode(downloadUrl, BarcodeFormat.QR_CODE, 300, 300);
                int w = bitMatrix.getWidth();
                int h = bitMatrix.getHeight();
                int[] data = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // A set module becomes opaque black at row-major index y*w+x; for example,
                        // x=5, y=2, w=300 gives 605. Unset entries keep 0, which is fully
                        // transparent in ARGB.
                        if (bitMatrix.get(x, y)) {
                            data[y * w + x] = Color.BLACK;
                        }
                    }
                }
                qrCode = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                qrCode.setPixels(data, 0, w, 0, 0, w, h);
            } catch (WriterException e) {
                e.printStackTrace();
            }

            if (qrCode != null) {
                qrCodeImageView.setImageBitmap(qrCode);
            }
        }
    }

    @Override
    public void initHandler() {

    }

}
