/*
 * Displays the static activity_notice layout and nothing else, reading no input and keeping no
 * state.
 */
package com.dorlalin.bio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
    }
}
