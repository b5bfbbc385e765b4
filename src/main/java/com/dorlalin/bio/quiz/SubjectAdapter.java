/*
 * Fills a RecyclerView with one card per Subject_selector, each showing the subject name and a
 * darkened image that Glide loads from the item's image URL. Each bind sizes the card image from
 * the screen dimensions, and tapping a card opens TestsActivity with the subject name as the
 * "subject" extra.
 */
package com.dorlalin.bio.quiz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.dorlalin.bio.R;

import java.util.List;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.ViewHolder> {

    /**
     * Kept as an Activity rather than a plain Context because binding reads the window's display
     * metrics and starts activities.
     */
    private Activity context;
    private List<Subject_selector> subjectList;
    private String IMG_URL;

    private DatabaseReference reference;

    public SubjectAdapter(Activity context, List<Subject_selector> subjectList) {
        this.context = context;
        this.subjectList = subjectList;
    }

    @Override
    public SubjectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.quizelet_layout, parent, false);
        return new SubjectAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SubjectAdapter.ViewHolder holder, int position) {
        final Subject_selector subject_selector = subjectList.get(position);
        holder.ClassTextView.setText(subject_selector.getSubject());

        //dynamic heights and width of a view

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Screen metrics are read again on every bind; the image gets half the screen width and an
        // eighth of its height, so 1080×1920 pixels gives 540×240.
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        holder.imageView.setMaxWidth(width / 2);
        holder.imageView.setMinimumWidth(width / 2);
        holder.imageView.setMaxHeight(height / 8);
        holder.imageView.setMinimumHeight(height / 8);

        String[] maths = {
                "file:///android_asset/chem/img1.png",
                "file:///android_asset/chem/img1.jpg",
                "file:///android_asset/chem/img1.jpg",
                "file:///android_asset/chem/img1.jpg",
                "file:///android_asset/chem/img1.jpg",
                "file:///android_asset/chem/img1.jpg",
                "file:///android_asset/chem/img1.jpg", };

        // load the subject image
        Glide.with(context)
                .load(subject_selector.getImgUrl())
                .thumbnail(0.5f)
                .into(holder.imageView);

        //darken image view
        holder.imageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        // The listener is set again on every bind, so a recycled card opens the subject it
        // currently shows.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, TestsActivity.class);
            intent.putExtra("subject", subject_selector.getSubject());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so a caller that changes it must notify the adapter for
        // the display to match.
        return subjectList.size();
    }

    /**
     * Caches one card's name and image views, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView ClassTextView;
        private ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            ClassTextView = itemView.findViewById(R.id.subject);
            imageView = itemView.findViewById(R.id.subject_imageview);
        }
    }
}
