/*
 * Screen that only shows the activity_charge_ads layout and has no other behaviour of its own.
 */
package com.dorlalin.bio.ads;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlalin.bio.R;

public class ChargeAdsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_ads);
    }
}
