/*
 * Holds one contestant's outcome in one contest: user name and id, contest id, subject and the
 * mark. Both results screens read it from Contests/ContestResult/<subject>/<contestId> and map
 * each child to one instance.
 */
package com.dorlalin.bio.quiz.contests;

public class ContestResult {
    private String userNAME, contestId, contestSubjects, userID;
    /**
     * The mark is the only numeric field. Both screens sort results by the MARKS child and then
     * reverse the list, so the highest mark comes first.
     */
    private int MARKS;

    public ContestResult(String userNAME, String contestId, String contestSubjects, String userID, int MARKS) {
        this.userNAME = userNAME;
        this.contestId = contestId;
        this.contestSubjects = contestSubjects;
        this.userID = userID;
        this.MARKS = MARKS;
    }

    /**
     * Firebase needs this no-argument constructor to map a snapshot child into this class.
     */
    public ContestResult() {
    }

    public String getUserNAME() {
        return userNAME;
    }

    public void setUserNAME(String userNAME) {
        this.userNAME = userNAME;
    }

    public String getContestId() {
        return contestId;
    }

    public void setContestId(String contestId) {
        this.contestId = contestId;
    }

    public String getContestSubjects() {
        return contestSubjects;
    }

    public void setContestSubjects(String contestSubjects) {
        this.contestSubjects = contestSubjects;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getMARKS() {
        return MARKS;
    }

    public void setMARKS(int MARKS) {
        this.MARKS = MARKS;
    }
}
