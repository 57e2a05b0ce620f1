/*
 * Start screen with four buttons, each starting one activity by explicit intent: scanning, the
 * database list, settings and the manual.
 */
package com.example.android.dataterminalcollection;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: one button for each screen of the app.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The tests press these same button ids through Screens.fromLauncher, so changing an id
        // here breaks them.
        findViewById(R.id.scanning_button).setOnClickListener(v -> startActivity(new Intent(this, ScanningOptions.class)));
        findViewById(R.id.database_button).setOnClickListener(v -> startActivity(new Intent(this, ViewTheDatabaseRecyclerView.class)));
        findViewById(R.id.settings_button).setOnClickListener(v -> startActivity(new Intent(this, AppSettings.class)));
        findViewById(R.id.manual_button).setOnClickListener(v -> startActivity(new Intent(this, ManualActivity.class)));
    }
}
