package com.dorlalin.bio.quiz;

/**
 * One quiz subject with its picture, from Firebase or the subjects API.
 */
public class Subject_selector {

    private String subject, imgUrl;

    public Subject_selector() {
    }

    public Subject_selector(String subject, String imgUrl) {
        this.subject = subject;
        this.imgUrl = imgUrl;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
