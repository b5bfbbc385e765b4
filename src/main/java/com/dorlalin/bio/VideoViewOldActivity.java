package com.dorlalin.bio;

/**
 * Plays a video lesson that LessonAdapter opens: the file "videoUri" under the level's
 * "baseUriVideo" address, with its "title" and "description".
 */
public class VideoViewOldActivity extends VideoViewActivity {

    @Override
    protected void load() {
        play(getIntent().getStringExtra("title"), getIntent().getStringExtra("description"),
                getIntent().getStringExtra("baseUriVideo") + getIntent().getStringExtra("videoUri"));
    }
}
