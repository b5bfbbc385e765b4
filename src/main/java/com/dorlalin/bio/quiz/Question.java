/*
 * Holds one question's text, its three option texts and the answer, all as Strings with get/set
 * pairs. Because the class is Serializable, every field must be serializable too, which String is.
 * A new field of a non-serializable type would make writing the list into the Bundle throw.
 */
package com.dorlalin.bio.quiz;

import java.io.Serializable;

/**
 * One quiz question with three options. The list travels to ResultActivity in a Bundle, so it
 * is Serializable.
 */
public class Question implements Serializable {

    private String question, optA, optB, optC, answer;

    public Question() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getOptA() {
        return optA;
    }

    public void setOptA(String optA) {
        this.optA = optA;
    }

    public String getOptB() {
        return optB;
    }

    public void setOptB(String optB) {
        this.optB = optB;
    }

    public String getOptC() {
        return optC;
    }

    public void setOptC(String optC) {
        this.optC = optC;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
