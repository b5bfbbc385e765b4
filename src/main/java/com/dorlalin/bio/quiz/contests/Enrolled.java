package com.dorlalin.bio.quiz.contests;

/**
 * One contest enrolment (contestId, contestSubjects, enrollmentId), as ContestsAdapter writes it.
 */
public class Enrolled {

    public Enrolled() {
    }
}
