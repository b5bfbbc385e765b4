package com.dorlalin.bio.checkers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlalin.bio.R;

/**
 * Hosts the checkers navigation graph and keeps the state of the game being played.
 */
public class MainActivity extends AppCompatActivity {
    private static final String GAME = "game";
    private Bundle bundle = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bundle = savedInstanceState.getBundle(GAME);
        }
        setContentView(R.layout.activity_checkers);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(GAME, bundle);
    }

    /** Starts a fresh game state; the game screen keeps its board in it. */
    public void setBundle() {
        bundle = new Bundle();
    }

    public Bundle getBundle() {
        return bundle;
    }
}
