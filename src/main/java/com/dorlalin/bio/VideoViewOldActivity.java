package com.dorlalin.bio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays one video lesson from its address (extra "videoUri"), under its title and description.
 */
public class VideoViewOldActivity extends AppCompatActivity {
    VideoView videoView;
    TextView videoTitle, videoDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view_old);
        videoView = findViewById(R.id.videoView);
        videoTitle = findViewById(R.id.videoTitle);
        videoDescription = findViewById(R.id.videoDescription);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        videoTitle.setText(intent.getStringExtra("title"));
        videoDescription.setText(intent.getStringExtra("description"));

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("videoUri")));
        videoView.start();
    }
}
