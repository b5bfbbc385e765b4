/*
 * Shows each lesson level as a card with its title and a thumbnail, and clicking a card opens the
 * lesson screen for that level. The host activity supplies the list plus two base URIs: the image
 * base is used here to build each thumbnail URL, and the video base is passed unchanged to the
 * lesson screen.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlalin.bio.LessonActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.model.Level;

import java.util.List;

public class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.ViewHolder> {

    private final List<Level> levelList;
    private final Activity context;
    /**
     * The image base is joined to the level text, and the video base is forwarded in the click
     * intent.
     */
    private String baseUriImg, baseUriVideo;

    public LevelAdapter(Activity context, List<Level> levelList, String baseUriImg, String baseUriVideo){

        this.levelList = levelList;
        this.context = context;
        this.baseUriImg = baseUriImg;
        this.baseUriVideo = baseUriVideo;

    }

    /**
     * Inflates with the parent for layout params but attachToRoot false, because RecyclerView
     * attaches the row itself.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.level_layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        Level level = levelList.get(position);
        viewHolder.titleTxtView.setText(level.getLessonLevel());

        // Reads the screen size from the activity's default display, so the background image is
        // pinned to half the screen width and a seventh of its height. For example, on a 1080x2340
        // screen that is 540 by 334 pixels, because integer division drops the remainder.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        viewHolder.imageBack.setMaxWidth(width / 2);
        viewHolder.imageBack.setMinimumWidth(width / 2);
        viewHolder.imageBack.setMaxHeight(displayMetrics.heightPixels / 7);
        viewHolder.imageBack.setMinimumHeight(displayMetrics.heightPixels / 7);

        // The thumbnail name is the level text plus ".png". A level of "2" gives baseUriImg +
        // "2.png", so the base must end with whatever separator the server expects.
        String url = baseUriImg + level.getLessonLevel() + ".png";

        Glide.with(context)
                .load(url)
                .into(viewHolder.imageView);

        viewHolder.itemView.setOnClickListener(view -> {

            // LessonActivity receives the lesson id under "level", not the level title that is
            // shown on the card.
            Intent intent = new Intent(context, LessonActivity.class);
            intent.putExtra("level", level.getLesson_id());
            intent.putExtra("baseUriVideo", baseUriVideo);
            context.startActivity(intent);

        });

    }

    @Override
    public int getItemCount() {
        return levelList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView imageView, imageBack;
        private final TextView titleTxtView;

        public ViewHolder(@NonNull View itemView) {

            super(itemView);
            titleTxtView = itemView.findViewById(R.id.level);
            cardView = itemView.findViewById(R.id.level_card);
            imageView = itemView.findViewById(R.id.imageViewLevel);
            imageBack = itemView.findViewById(R.id.imageViewBack);

        }

    }

}
