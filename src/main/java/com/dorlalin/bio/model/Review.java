/*
 * Holds one review as eight String fields with get/set pairs: the review's own id, the media it is
 * for, its writer, the seller it concerns, the rating, the comment, the seller's reply and the
 * date.
 */
package com.dorlalin.bio.model;

/**
 * One review under MediaReviews/<reviewId>. rating is text such as "4.0", reviewDate epoch
 * milliseconds as text, and reviewReply is " " until the seller replies.
 */
public class Review {

    /**
     * rating and reviewDate are text, so a caller must parse them before any arithmetic; for
     * example, Double.parseDouble("4.0") gives 4.0. Fields that were never set read back as null.
     */
    private String reviewId, mediaId, userId, sellerId, rating, reviewComment, reviewReply, reviewDate;

    public Review() {
    }

    public String getReviewId() {
        return reviewId;
    }

    public void setReviewId(String reviewId) {
        this.reviewId = reviewId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReviewComment() {
        return reviewComment;
    }

    public void setReviewComment(String reviewComment) {
        this.reviewComment = reviewComment;
    }

    public String getReviewReply() {
        return reviewReply;
    }

    public void setReviewReply(String reviewReply) {
        this.reviewReply = reviewReply;
    }

    public String getReviewDate() {
        return reviewDate;
    }

    public void setReviewDate(String reviewDate) {
        this.reviewDate = reviewDate;
    }
}
