/*
 * Builds each of seven plain screens without an intent and checks the text of the first label in
 * its layout.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlalin.bio.ads.ChargeAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest {

    /**
     * Reads the first child of the layout root under android.R.id.content; if the root is not a
     * ViewGroup, or that child is not a TextView, the cast fails and so does the test.
     */
    private static String shownText(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    @Test
    public void eachPlainScreenShowsItsLayout() {
        // Each screen is checked against the heading text its layout shows.
        assertEquals("Disputes", shownText(DisputesActivity.class));
        assertEquals("Earnings", shownText(EarningActivity.class));
        assertEquals("Finished", shownText(Kwisha.class));
        assertEquals("Notice", shownText(NoticeActivity.class));
        assertEquals("Tip preview", shownText(OddPreviewActivity.class));
        assertEquals("Pick media", shownText(PickMediaActivity.class));
        assertEquals("Ad charges", shownText(ChargeAdsActivity.class));
    }
}
