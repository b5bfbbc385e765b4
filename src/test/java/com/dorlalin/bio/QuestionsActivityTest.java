/*
 * Robolectric tests for the timed contest quiz. openAndAnswer stores two questions under a contest
 * id made of the subject and a start time some minutes in the past. It opens QuestionsActivity for
 * that contest and answers whichever question is shown first correctly. Each test ends the contest
 * a different way: submit, Back, the timer running out, or opening it after it has closed.
 * assertMarksSaved then checks the stored result record and the "Attempted" preference. The fields
 * time, contestId and controller are set by openAndAnswer and read by the checks that follow it.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorlalin.bio.quiz.contests.ContestResultsActivity;
import com.dorlalin.bio.quiz.contests.QuestionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuestionsActivityTest {
    private static final long MINUTE = 60_000L;
    private String time, contestId;
    private ActivityController<QuestionsActivity> controller;

    @Before
    public void setUp() {
        Market.reset();
        Market.signInAmina();
    }

    /** Opens a Biology contest that started the given minutes ago, with two questions, and answers the first one right. */
    private QuestionsActivity openAndAnswer(long minutesAgo) {
        // The start time is in milliseconds; for 30 minutes ago it is now minus 1,800,000.
        time = String.valueOf(System.currentTimeMillis() - minutesAgo * MINUTE);
        contestId = "Biology" + time;
        Learn.put("Contests/ContestQuiz/Biology/" + contestId + "/q1", "contestQuestion", "Which organelle makes proteins?",
                "choiceA", "Nucleus", "choiceB", "Ribosome", "choiceC", "Vacuole", "choiceD", "Golgi", "contestAnswer", "Ribosome");
        Learn.put("Contests/ContestQuiz/Biology/" + contestId + "/q2", "contestQuestion", "What is the basic unit of life?",
                "choiceA", "Tissue", "choiceB", "Organ", "choiceC", "Cell", "choiceD", "System", "contestAnswer", "Cell");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionsActivity.class)
                .putExtra("subject", "Biology").putExtra("contestTime", time).putExtra("contestId", contestId)
                .putExtra("description", "Cells").putExtra("contestImg", "");
        controller = Robolectric.buildActivity(QuestionsActivity.class, intent).setup();
        QuestionsActivity quiz = controller.get();
        Market.idle();
        // The check does not rely on question order: it takes the right answer for whichever
        // question the screen shows.
        String right = ((TextView) quiz.findViewById(R.id.question)).getText().toString().startsWith("Which") ? "Ribosome" : "Cell";
        for (int id : new int[]{R.id.radio0, R.id.radio1, R.id.radio2, R.id.radio3}) {
            RadioButton radio = quiz.findViewById(id);
            // Exactly one of the four labels equals the right answer, so exactly one radio is
            // clicked.
            if (radio.getText().toString().equals(right)) radio.performClick();
        }
        quiz.findViewById(R.id.button1).performClick();
        return quiz;
    }

    private void assertMarksSaved(int marks) {
        Map<?, ?> saved = (Map<?, ?>) Market.value("Contests/ContestResult/Biology/" + contestId + "/" + Market.AMINA);
        // The whole record is compared, so any extra or missing field fails. MARKS is compared as
        // a long because an Integer would not equal the stored Long.
        assertEquals(Map.of("contestId", contestId, "contestSubjects", "Biology", "userID", Market.AMINA,
                "MARKS", (long) marks, "userNAME", "Amina"), saved);
        // The contest id is also kept in the "Contests" preferences under "Attempted".
        assertEquals(contestId, RuntimeEnvironment.getApplication().getSharedPreferences("Contests", Context.MODE_PRIVATE)
                .getString("Attempted", null));
    }

    @Test
    public void submitWhileTheContestRunsSavesTheMarks() {
        QuestionsActivity quiz = openAndAnswer(30);
        // A contest started 30 minutes ago shows 89 minutes left, which is consistent with a
        // 120-minute window (120 - 30 = 90, and already under it).
        assertTrue(((TextView) quiz.findViewById(R.id.timer)).getText().toString().startsWith("Time remaining : 89"));
        quiz.findViewById(R.id.button1).performClick();
        quiz.findViewById(R.id.button2).performClick();
        // The submit confirmation dialog is accepted with its positive button.
        Learn.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Market.idle();
        // One of the two answers was right, so the marks are 1.
        assertMarksSaved(1);
        assertTrue(quiz.isFinishing());
        // A manual submit closes the quiz without opening the results screen.
        assertNull(Market.started());
    }

    @Test
    public void backSavesTheMarks() {
        QuestionsActivity quiz = openAndAnswer(30);
        quiz.onBackPressed();
        Market.idle();
        assertMarksSaved(1);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void whenTheTimeRunsOutTheMarksAreSavedAndTheResultsOpen() {
        // Started 119 minutes ago, about one minute remains. Running the main looper two minutes
        // ahead lets the timer expire.
        openAndAnswer(119);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertMarksSaved(1);
        Intent results = Market.started();
        assertEquals(ContestResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(contestId, results.getStringExtra("contestId"));
    }

    @Test
    public void aContestOpenedAfterItClosedEndsAtOnce() {
        // Started 180 minutes ago, past the window, the screen finishes at once and opens the
        // results.
        QuestionsActivity quiz = openAndAnswer(180);
        assertTrue(quiz.isFinishing());
        assertEquals(ContestResultsActivity.class.getName(), Market.started().getComponent().getClassName());
    }

    @Test
    public void theQuestionsStayAsTheyAreAndAfterBackTheTimerNeitherOpensTheResultsNorSavesAgain() {
        QuestionsActivity quiz = openAndAnswer(30);
        String shown = ((TextView) quiz.findViewById(R.id.question)).getText().toString();
        // A question removed from the store after loading must not change the one on screen.
        Market.ref("Contests/ContestQuiz/Biology/" + contestId + "/q1").removeValue();
        Market.idle();
        assertEquals(shown, ((TextView) quiz.findViewById(R.id.question)).getText().toString());

        quiz.onBackPressed();
        // The screen is destroyed and its saved result removed. A later write by the timer would
        // then show up as a non-null value, and 91 minutes covers the roughly 90 remaining.
        controller.pause().stop().destroy();
        String saved = "Contests/ContestResult/Biology/" + contestId + "/" + Market.AMINA;
        Market.ref(saved).removeValue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(91));
        assertNull(Market.started());
        assertNull(Market.value(saved));
    }
}
