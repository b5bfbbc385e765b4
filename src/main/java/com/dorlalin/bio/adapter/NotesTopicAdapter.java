/*
 * Lists note topics by title, and tapping one opens the notes viewer for that topic. The form
 * string given to the constructor is passed unchanged to every viewer launch, together with the
 * topic's title and its place in the list.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.NotesViewerActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.model.Topic;

import java.util.List;

public class NotesTopicAdapter extends RecyclerView.Adapter<NotesTopicAdapter.ViewHolder> {

    private final List<Topic> topicList;
    private final Activity context;
    private String form;

    public NotesTopicAdapter(Activity context, List<Topic> topicList, String form){

        this.topicList = topicList;
        this.context = context;
        this.form = form;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        // The lambda below captures this position at bind time, so the topic number it sends
        // matches the row as it was when it was bound.
        Topic topic = topicList.get(position);
        viewHolder.titleTxtView.setText(topic.getTopicTitle());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        viewHolder.itemView.setOnClickListener(view -> {

            // The viewer gets three string extras: the topic title, the 1-based topic number, and
            // the form. For example, the first row sends topicNumber "1".
            Intent intent = new Intent(context, NotesViewerActivity.class);
            intent.putExtra("topic", topic.getTopicTitle());
            intent.putExtra("topicNumber", "" + (position + 1));
            intent.putExtra("form", form);
            context.startActivity(intent);

        });

    }

    @Override
    public int getItemCount() {
        return topicList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleTxtView;

        public ViewHolder(@NonNull View itemView) {

            super(itemView);
            titleTxtView = itemView.findViewById(R.id.topicTextView);

        }

    }

}
