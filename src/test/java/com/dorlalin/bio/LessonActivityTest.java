package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LessonActivityTest {
    private static final String PAID = "Form 1 Biology lesson 02 The cell.mp4";

    @Before
    public void setUp() throws Exception {
        Learn.reset();
        StubServers.start();
        Learn.put("VideoLessons/141/a", "names", "Form 1 Biology lesson 01 Introduction.mp4", "imgUrl", "",
                "link", "141/intro.mp4", "videoPrice", "Free");
        Learn.put("VideoLessons/141/b", "names", PAID, "imgUrl", "",
                "link", "141/cell.mp4", "videoPrice", "Pay");
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private static LessonActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class)
                .putExtra("level", "1").putExtra("baseUriVideo", "http://127.0.0.1:9/videos/");
        LessonActivity lessons = Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
        Learn.layout(lessons);
        return lessons;
    }

    @Test
    public void theAllVideosPaymentStaysUnpaidAndKeepsThePaidLessonLocked() {
        Learn.prices("Zii");
        LessonActivity lessons = open();
        TextView payText = lessons.findViewById(R.id.payTextView);
        lessons.findViewById(R.id.payBtn).performClick();
        assertEquals("Buy AllVideos", ((TextView) Learn.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        Learn.payWithMpesa();
        assertEquals("No", Learn.value("Payments/WholePackage/AllVideos/" + Learn.DEVICE + "/paid"));
        assertEquals("Confirm Payments", payText.getText().toString());

        lessons.findViewById(R.id.payBtn).performClick();
        Learn.idle();
        assertNull(Learn.value("Payments/WholePackage/AllVideos/" + Learn.DEVICE));
        assertEquals(View.VISIBLE, lessons.findViewById(R.id.payBtn).getVisibility());
        Learn.dialog().dismiss();
        Learn.tapRow(lessons, PAID);
        assertEquals("Buy " + PAID, ((TextView) Learn.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(Learn.started());
    }

    @Test
    public void withEverythingFreeALessonOpensTheVideoPlayer() {
        Learn.prices("Sawa");
        LessonActivity lessons = open();
        assertEquals(View.GONE, lessons.findViewById(R.id.payBtn).getVisibility());
        Learn.tapRow(lessons, PAID);
        Intent intent = Learn.started();
        assertEquals(VideoViewOldActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, ((java.util.List<?>) intent.getBundleExtra("BundleUrl").getSerializable("UrlList")).size());

        VideoViewOldActivity player = Robolectric.buildActivity(VideoViewOldActivity.class, intent).setup().get();
        Learn.layout(player);
        assertEquals(Arrays.asList(PAID, PAID), Arrays.asList(
                ((TextView) player.findViewById(R.id.videoTitle)).getText().toString(),
                ((TextView) player.findViewById(R.id.videoDescription)).getText().toString()));
        assertEquals("http://127.0.0.1:9/videos/141/cell.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
    }
}
