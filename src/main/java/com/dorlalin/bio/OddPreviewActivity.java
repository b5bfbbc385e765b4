package com.dorlalin.bio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OddPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odd_preview);
    }
}
