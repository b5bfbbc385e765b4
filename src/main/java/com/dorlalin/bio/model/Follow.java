/*
 * Holds a follow relation as two user ids, which Firebase reads and writes through the getters and
 * setters by the same property names.
 */
package com.dorlalin.bio.model;

/**
 * One follow record under Community/<pushId>: who follows whom.
 */
public class Follow {

    private String followerId, followedId;

    public Follow() {
    }

    public String getFollowerId() {
        return followerId;
    }

    public void setFollowerId(String followerId) {
        this.followerId = followerId;
    }

    public String getFollowedId() {
        return followedId;
    }

    public void setFollowedId(String followedId) {
        this.followedId = followedId;
    }
}
