/*
 * Holds one subject's summary: a short subject code, the mean score and the number of tests taken,
 * all as strings. The field names match the keys ResultActivity writes under Performance, so the
 * database can map a node onto this class through the empty constructor and setters.
 */
package com.dorlalin.bio.quiz;

public class Performance {

    private String subjectResult;
    private String mean;
    private String tested;

    public Performance(String subjectResult, String mean,String tested) {
        this.subjectResult = subjectResult;
        this.mean = mean;
        this.tested = tested;
    }

    public Performance() {
    }

    public String getSubjectResult() {
        return subjectResult;
    }

    public void setSubjectResult(String subjectResult) {
        this.subjectResult = subjectResult;
    }

    public String getMean() {
        return mean;
    }

    public void setMean(String mean) {
        this.mean = mean;
    }

    public String getTested() {
        return tested;
    }

    public void setTested(String tested) {
        this.tested = tested;
    }
}
