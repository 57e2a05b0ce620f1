package com.example.android.dataterminalcollection;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Camera capture screen passed to ScanOptions.setCaptureActivity; the zxing-android-embedded
 * capture activity with the app's own manifest entry.
 */
public class CustomScannerActivity extends CaptureActivity {
}
