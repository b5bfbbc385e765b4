/*
 * Shows a bundled HTML note page in a WebView, chosen from two intent extras, with an in-page
 * search bar and an interstitial ad. onCreate sets up the WebView and loads the page only if
 * staysInAssetFolder accepts its path. It also starts an ad load whose callback fills
 * mInterstitialAd. The search menu item calls search, which adds Hide, Next and a text box to the
 * layoutId container. Back shows the ad once one has arrived.
 */
package com.dorlalin.bio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.reflect.Method;

public class NotesViewerActivity extends AppCompatActivity {
  private static final int SEARCH_MENU_ID = 1;
  private LinearLayout container;
  private EditText findBox;
  private Button closeButton;
  private Button nextButton;
  private WebView webView;
    /**
     * Null until the load callback delivers an ad, and set back to null if loading fails;
     * onBackPressed checks it before showing.
     */
    private InterstitialAd mInterstitialAd;
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notes_viewer);
      webView = findViewById(R.id.webView);
      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setAllowFileAccess(true);
      // Uses a cached copy of a resource whenever one exists, even a stale one, and goes to the
      // network only otherwise.
      webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
      webSettings.setBuiltInZoomControls(true);
      webSettings.setDisplayZoomControls(true);
      Intent intent = getIntent();

      // The extras are joined directly, so form "bio" and topicNumber "3" give "bio3.html"; a
      // missing extra becomes the text "null" in the name.
      String page = intent.getStringExtra("form")+intent.getStringExtra("topicNumber")+".html";
      // A page whose path would step out of the asset folder is never loaded, which leaves the
      // WebView blank.
      if (staysInAssetFolder(page)) {
          webView.loadUrl("file:///android_asset/"+page);
      }

      AdRequest adRequest = new AdRequest.Builder().build();

      InterstitialAd.load(this,"YOUR_AD_UNIT_ID", adRequest,
        new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until an ad is loaded.
                mInterstitialAd = interstitialAd;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });

  }

  /**
   * Decodes percent-escapes before checking, so an encoded path is caught too: "a%2F..%2Fb.html"
   * decodes to "a/../b.html", splits on either slash into "a", "..", "b.html", and returns false.
   */
  private static boolean staysInAssetFolder(String page) {
    String decoded = Uri.decode(page);
    for (String segment : decoded.split("[/\\\\]")) {
      if (segment.trim().equals("..")) {
        return false;
      }
    }
    return true;
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.search, menu);
    return true;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    return true;
  }

  /**
   * Always reports the event as handled, even for items other than search.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id){
      case R.id.search:
        search();
        return true;
    }
    return true;
  }
  /**
   * Each call adds a new Hide button, Next button and search box to the container.
   */
  public void search(){
    container = findViewById(R.id.layoutId);
    closeButton = new Button(this);
    container.setDividerPadding(30);
    closeButton.setText("Hide");
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hiding removes every child of the container, not only the views added by search.
        container.removeAllViews();
      }
    });
    container.addView(closeButton);
    nextButton = new Button(this);
    nextButton.setText("Next");
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        webView.findNext(true);
      }
    });
    container.addView(nextButton);
    findBox = new EditText(this);
    findBox.setMinEms(30);
    findBox.setSingleLine(true);
    findBox.setHint("Search any word..");
    findBox.setOnKeyListener(new EditText.OnKeyListener(){

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only an Enter key-down runs the search; both branches return false, so the EditText
            // still gets to handle the key itself.
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                webView.findAll(findBox.getText().toString());
                try {
                    // setFindIsUp is looked up by reflection, and any failure to find or call it
                    // is dropped, so findAll still runs.
                    Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
                    m.invoke(webView, true);
                } catch (Exception ignored) {
                }

                return false;
            }
            return false;

        }

    });

    container.addView(findBox);

  }

    @Override
    public void onBackPressed() {
      // Shows the ad only if one has loaded; the default back handling then runs straight after
      // show.
      if(mInterstitialAd != null){
          mInterstitialAd.show(NotesViewerActivity.this);
      }


        super.onBackPressed();
    }
}
