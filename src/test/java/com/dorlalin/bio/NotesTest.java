/*
 * A Robolectric test walks the notes path from end to end: the form list, the topic list of the
 * chosen form, the notes page, and a search on that page. Each screen is built from the intent the
 * previous one started, read back with Market.started(). FindingWebView is installed for WebView
 * through @Config, so the search is checked by what reached findAll and findNext.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotesTest.FindingWebView.class)
public class NotesTest {

    /** Robolectric's WebView renders nothing: this one keeps what the page search asked of it. */
    @Implements(WebView.class)
    public static class FindingWebView extends ShadowWebView {
        /**
         * Each shadow instance keeps its own record: the last findAll query, which is null until a
         * search is made, and the number of findNext calls.
         */
        String found;
        int nexts;

        @Implementation
        protected int findAll(String find) {
            // Returning 0 reports no matches; the test checks only the query and never the count.
            found = find;
            return 0;
        }

        @Implementation
        protected void findNext(boolean forward) {
            nexts++;
        }
    }

    @Test
    public void aFormOpensItsTopicsAndATopicOpensItsPageWhereSearchFindsTextAndMovesOn() {
        FormActivity forms = Robolectric.buildActivity(FormActivity.class).setup().get();
        Market.layout(forms);
        assertEquals(Arrays.asList("Form 1", "Form 2", "Form 3", "Form 4"), Market.texts(forms.findViewById(R.id.formRecyclerView)));
        Learn.tapRow(forms, "Form 2");
        Intent topicIntent = Market.started();
        // The form number is passed as a String extra, not as an int.
        assertEquals("2", topicIntent.getStringExtra("form"));

        TopicActivity topics = Robolectric.buildActivity(TopicActivity.class, topicIntent).setup().get();
        Market.layout(topics);
        assertEquals(Arrays.asList("Transport in Plants and Animals", "Gaseous Exchange", "Respiration", "Excretion and Homeostasis"),
                Market.texts(topics.findViewById(R.id.topicRecyclerView)));
        Learn.tapRow(topics, "Respiration");
        Intent pageIntent = Market.started();
        assertEquals(NotesViewerActivity.class.getName(), pageIntent.getComponent().getClassName());

        NotesViewerActivity notes = Robolectric.buildActivity(NotesViewerActivity.class, pageIntent).setup().get();
        WebView page = notes.findViewById(R.id.webView);
        // The Respiration row must load the asset page 23.html.
        assertEquals("file:///android_asset/23.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(notes).clickMenuItem(R.id.search);
        LinearLayout bar = notes.findViewById(R.id.layoutId);
        EditText box = Learn.first(bar, EditText.class);
        box.setText("glucose");
        // Enter in the bar's EditText and a click on the bar's second child must together leave
        // one findAll query, "glucose", and one findNext call.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        bar.getChildAt(1).performClick();
        // Shadow.extract gives the FindingWebView behind this page, which holds what the search
        // recorded.
        FindingWebView search = Shadow.extract(page);
        assertEquals("glucose", search.found);
        assertEquals(1, search.nexts);
    }
}
