/*
 * Holds one test's saved score and its epoch-millisecond time, both as strings, which
 * ResultActivity fills from each child of the user's results through the empty constructor and
 * setters.
 */
package com.dorlalin.bio.quiz;

/**
 * Result for each test
 */
public class Result {
    private String score, dates;

    public Result() {
    }

    public Result(String score, String dates) {
        this.score = score;
        this.dates = dates;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getDates() {
        return dates;
    }

    public void setDates(String dates) {
        this.dates = dates;
    }
}
