/*
 * Loads an item's record once from Media/MediaList using the "mediaId" extra and passes its name,
 * description and address to play. play shows the texts and starts streaming with playback
 * controls. load and play are protected so a subclass can change where the data comes from, as
 * VideoViewOldActivity does with intent extras.
 */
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
 * Plays an item's video or audio (extra "mediaId") from its stored address, under its title
 * and description.
 */
public class VideoViewActivity extends AppCompatActivity {
    VideoView videoView;
    TextView videoTitle, videoDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        videoView = findViewById(R.id.videoView);
        videoTitle = findViewById(R.id.videoTitle);
        videoDescription = findViewById(R.id.videoDescription);
        // Called after the views are found, because play writes to them.
        load();
    }

    protected void load() {
        FirebaseDatabase.getInstance().getReference("Media").child("MediaList")
                .child(getIntent().getStringExtra("mediaId")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the record is missing, nothing is shown and nothing plays.
                if (snapshot.exists()) {
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    play(Objects.requireNonNull(mediaSale).getMediaName(), mediaSale.getMediaDescription(),
                            mediaSale.getMediaUri());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    protected void play(String title, String description, String uri) {
        setTitle(title);
        videoTitle.setText(title);
        videoDescription.setText(description);
        MediaController mediaController = new MediaController(this);
        // Anchoring to the VideoView places the controls over it.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(uri));
        // Calling start before the video is prepared is allowed; VideoView begins playback once
        // preparation completes.
        videoView.start();
    }
}
