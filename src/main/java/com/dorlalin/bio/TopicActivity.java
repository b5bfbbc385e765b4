/*
 * Builds the topic list for the form given in the "form" extra from a string-array resource looked
 * up by name, then hands the list and the form to NotesTopicAdapter.
 */
package com.dorlalin.bio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.adapter.NotesTopicAdapter;
import com.dorlalin.bio.model.Topic;

import java.util.ArrayList;

/**
 * Lists the notes topics of one form (extra "form"), read from the string-array
 * form&lt;form&gt;_topics. A topic opens its page in NotesViewerActivity.
 */
public class TopicActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    ArrayList<Topic> topicList;
    NotesTopicAdapter adapter;
    String form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        form = getIntent().getStringExtra("form");
        setTitle("Form " + form + " topics");

        recyclerView = findViewById(R.id.topicRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        topicList = new ArrayList<>();
        // The name is built at run time, so form "2" looks up form2_topics. A missing array gives
        // id 0, for which getStringArray throws Resources.NotFoundException.
        int topics = getResources().getIdentifier("form" + form + "_topics", "array", getPackageName());
        for (String title : getResources().getStringArray(topics)) {
            Topic topic = new Topic();
            topic.setTopicTitle(title);
            topicList.add(topic);
        }

        // Each Topic carries only its title; the form reaches the rows through the adapter.
        adapter = new NotesTopicAdapter(TopicActivity.this, topicList, form);
        recyclerView.setAdapter(adapter);
    }
}
