/*
 * Shows the HTML manual bundled in the app's assets in a WebView. The layout is set in
 * onPostCreate, after onCreate has returned.
 */
package com.example.android.dataterminalcollection;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class ManualActivity extends AppCompatActivity
{

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        WebView webView = findViewById(R.id.web_view_manual);
        webView.loadUrl("file:///android_asset/manual_app.html");
    }
}
