/*
 * An activity that adds nothing to AppCompatActivity.
 */
package com.example.android.dataterminalcollection;

import androidx.appcompat.app.AppCompatActivity;

public class ViewProductCard extends AppCompatActivity {

}
