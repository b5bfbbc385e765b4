/*
 * Holds one contest question, choices A to D and the answer as Strings with get/set pairs, and the
 * empty constructor lets an instance start with every field null. ResultsAdapter reads every field
 * to build a row, so a field left null shows there as the text "null", for example "A. null".
 */
package com.dorlalin.bio.quiz.contests;

/**
 * One contest question with four choices.
 */
public class ContestQuestions {

    private String contestQuestion, choiceA, choiceB, choiceC, choiceD, contestAnswer;

    public ContestQuestions() {
    }

    public String getContestQuestion() {
        return contestQuestion;
    }

    public void setContestQuestion(String contestQuestion) {
        this.contestQuestion = contestQuestion;
    }

    public String getChoiceA() {
        return choiceA;
    }

    public void setChoiceA(String choiceA) {
        this.choiceA = choiceA;
    }

    public String getChoiceB() {
        return choiceB;
    }

    public void setChoiceB(String choiceB) {
        this.choiceB = choiceB;
    }

    public String getChoiceC() {
        return choiceC;
    }

    public void setChoiceC(String choiceC) {
        this.choiceC = choiceC;
    }

    public String getChoiceD() {
        return choiceD;
    }

    public void setChoiceD(String choiceD) {
        this.choiceD = choiceD;
    }

    public String getContestAnswer() {
        return contestAnswer;
    }

    public void setContestAnswer(String contestAnswer) {
        this.contestAnswer = contestAnswer;
    }
}
