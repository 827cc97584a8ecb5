/*
 * Shows a ZXing embedded barcode scanner and hands the whole scan to CaptureManager, which takes
 * its options from the launching intent and any saved state; decode starts scanning, and the
 * result goes back to the caller through CaptureManager.
 */
package com.torsavel.mobile.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.torsavel.mobile.R;

/**
 * 此类主要是使用ZXing的扫描二维码功能
 */
public class QRCodeScanActivity extends Activity {
    CaptureManager captureManager;
    DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle callback is forwarded to CaptureManager, which resumes and pauses the
        // camera preview with the activity and saves its state across recreation.
        captureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

}
