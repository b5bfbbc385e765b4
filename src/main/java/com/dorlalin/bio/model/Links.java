package com.dorlalin.bio.model;

import java.io.Serializable;

/**
 * One video lesson under VideoLessons/<folder>. It travels in Intent extras, so it is Serializable.
 * videoPrice is "Pay" for a paid lesson.
 */
public class Links implements Serializable {

    private String names, imgUrl, link, videoPrice;

    public Links() {
    }

    public String getNames() {
        return names;
    }

    public void setNames(String names) {
        this.names = names;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getVideoPrice() {
        return videoPrice;
    }

    public void setVideoPrice(String videoPrice) {
        this.videoPrice = videoPrice;
    }
}
