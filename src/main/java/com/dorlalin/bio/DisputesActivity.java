/*
 * Shows the disputes layout; the screen does nothing beyond inflating it.
 */
package com.dorlalin.bio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DisputesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disputes);
    }
}
