/*
 * Displays the activity_kwisha layout, with no state or logic of its own.
 */
package com.dorlalin.bio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Kwisha extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kwisha);
    }
}
