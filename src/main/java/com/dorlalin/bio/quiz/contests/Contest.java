/*
 * Holds one contest's subject, start time, description, image link and price. All five are kept as
 * plain strings, with no checks or conversion when they are set or read.
 */
package com.dorlalin.bio.quiz.contests;

public class Contest {

    /**
     * Every field is a String, so callers must parse any value they need as a number or date
     * themselves.
     */
    private String ContestSubject, ContestTime, ContestDescription, ContestImg, contestPrice;

    public Contest(String ContestSubject, String ContestTime, String ContestDescription, String ContestImg, String contestPrice) {
        this.ContestSubject = ContestSubject;
        this.ContestTime = ContestTime;
        this.ContestDescription = ContestDescription;
        this.ContestImg = ContestImg;
        this.contestPrice = contestPrice;
    }

    /**
     * Firebase's getValue(Class) needs this empty constructor to build an instance, which it then
     * fills through the setters. Removing it breaks mapping from the database.
     */
    public Contest() {
    }

    public String getContestPrice() {
        return contestPrice;
    }

    public void setContestPrice(String contestPrice) {
        this.contestPrice = contestPrice;
    }

    public String getContestImg() {
        return ContestImg;
    }

    public void setContestImg(String ContestImg) {
        this.ContestImg = ContestImg;
    }

    public String getContestSubject() {
        return ContestSubject;
    }

    public void setContestSubject(String ContestSubject) {
        this.ContestSubject = ContestSubject;
    }

    public String getContestTime() {
        return ContestTime;
    }

    public void setContestTime(String ContestTime) {
        this.ContestTime = ContestTime;
    }

    public String getContestDescription() {
        return ContestDescription;
    }

    public void setContestDescription(String ContestDescription) {
        this.ContestDescription = ContestDescription;
    }
}
