package com.dorlalin.bio;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.model.MediaSale;

import java.util.Objects;

/**
 * Plays an item's video or audio (extra "mediaId") from its stored address, under its title.
 */
public class VideoViewActivity extends AppCompatActivity {
    VideoView videoView;
    TextView videoTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        videoView = findViewById(R.id.videoView);
        videoTitle = findViewById(R.id.videoTitle);

        FirebaseDatabase.getInstance().getReference("Media").child("MediaList")
                .child(getIntent().getStringExtra("mediaId")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    setTitle(Objects.requireNonNull(mediaSale).getMediaName());
                    videoTitle.setText(mediaSale.getMediaName());
                    MediaController mediaController = new MediaController(VideoViewActivity.this);
                    mediaController.setAnchorView(videoView);
                    videoView.setMediaController(mediaController);
                    videoView.setVideoURI(Uri.parse(mediaSale.getMediaUri()));
                    videoView.start();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
