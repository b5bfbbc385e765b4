package com.dorlalin.bio.model;

/**
 * One topic of a form's notes.
 */
public class Topic {

    private String topicTitle;

    public Topic() {
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }
}
