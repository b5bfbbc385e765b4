/*
 * Opens a web page in a WebView with JavaScript enabled. The page address is stored in the
 * Firebase Constants node under the child key named by the intent extra "legal". A progress dialog
 * covers the wait; it is dismissed on the first data, or on cancellation, which also closes the
 * screen. onDestroy removes the listener.
 */
package com.dorlalin.bio;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class LegalActivity extends AppCompatActivity {
    WebView webView;
    ValueEventListener constantsListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
        webView = findViewById(R.id.webView);
        ProgressDialog progressDialog = new ProgressDialog(LegalActivity.this);
        progressDialog.setMessage("Loading . . .");
        progressDialog.show();
        webView.getSettings().setJavaScriptEnabled(true);

        // A live listener on all of Constants, so any change there reloads the page until the
        // screen is destroyed.
        constantsListener = FirebaseDatabase.getInstance().getReference("Constants")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Dismissed before the existence check, so the dialog closes even when
                        // Constants is empty.
                        progressDialog.dismiss();
                        if (snapshot.exists()) {
                            // The extra must name an existing child, because requireNonNull throws
                            // on a null value. The value's text is used as the URL as it stands.
                            String Terms = Objects.requireNonNull(snapshot.child(getIntent().getStringExtra("legal")).getValue()).toString();
                            webView.loadUrl(Terms);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        progressDialog.dismiss();
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same Constants reference the listener was added on, so later changes stop
        // reloading the page once the screen is gone.
        FirebaseDatabase.getInstance().getReference("Constants").removeEventListener(constantsListener);
    }
}
