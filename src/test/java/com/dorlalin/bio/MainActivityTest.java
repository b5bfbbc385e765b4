/*
 * Runs the multiple-choice quiz against three seeded questions of Biology Test 1, answering by
 * question text rather than by position. One test steps through Next to Submit and checks the
 * score, the results screen's extras and the record saved under the signed-in account. The other
 * shows that the question set stays fixed once loaded, even if the test changes in the database.
 * Both start from open(), which resets data, signs in and waits for the questions.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorlalin.bio.quiz.MainActivity;
import com.dorlalin.bio.quiz.Question;
import com.dorlalin.bio.quiz.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(MainActivity quiz, int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    /** Checks the option that shows the text. */
    private static void choose(MainActivity quiz, String option) {
        for (int id : new int[]{R.id.radio0, R.id.radio1, R.id.radio2}) {
            RadioButton radio = quiz.findViewById(id);
            // Clicks each radio whose label matches; if none matches, including when option is
            // null, nothing is chosen.
            if (radio.getText().toString().equals(option)) radio.performClick();
        }
    }

    /** Opens Test 1 with its three questions, signed in as Amina. */
    private static MainActivity open() {
        Market.reset();
        Market.signInAmina();
        // Clears the quiz tree so only the three questions below exist and the total is 3.
        Market.ref("MultiChoiceQuiz").removeValue();
        Learn.put("MultiChoiceQuiz/Biology/Test 1/q1", "question", "Which organelle makes proteins?",
                "optA", "Ribosome", "optB", "Nucleus", "optC", "Vacuole", "answer", "Ribosome");
        Learn.put("MultiChoiceQuiz/Biology/Test 1/q2", "question", "Which gas do leaves take in?",
                "optA", "Oxygen", "optB", "Carbon dioxide", "optC", "Nitrogen", "answer", "Carbon dioxide");
        Learn.put("MultiChoiceQuiz/Biology/Test 1/q3", "question", "What is the basic unit of life?",
                "optA", "Tissue", "optB", "Organ", "optC", "Cell", "answer", "Cell");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("test", "Test 1").putExtra("subject", "Biology");
        MainActivity quiz = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idles so the question load is delivered before the first question is read.
        Market.idle();
        return quiz;
    }

    @Test
    public void nextMovesThroughTheQuestionsAndSubmitScoresSavesAndOpensTheResults() {
        MainActivity quiz = open();
        // Answers are keyed by question text, so the test does not depend on the order the screen
        // shows them in; "Tissue" is wrong, so the expected score is 2 of 3.
        Map<String, String> given = Map.of("Which organelle makes proteins?", "Ribosome",
                "Which gas do leaves take in?", "Carbon dioxide", "What is the basic unit of life?", "Tissue");

        String first = text(quiz, R.id.question);
        for (int i = 0; i < 3; i++) {
            // Looks up the answer for whichever question is showing, then presses Next.
            choose(quiz, given.get(text(quiz, R.id.question)));
            quiz.findViewById(R.id.button1).performClick();
            if (i == 0) {
                // After the first Next the screen echoes the question just answered, and the
                // progress line reports 2 of 3 questions remaining.
                assertEquals("Q. " + first, text(quiz, R.id.previous_question));
                assertTrue(text(quiz, R.id.progressResults).endsWith("/3 so far. 2 questions remaining."));
            }
        }
        // After the third Next there is no further question, so only Submit remains.
        assertEquals(View.GONE, quiz.findViewById(R.id.button1).getVisibility());
        quiz.findViewById(R.id.button2).performClick();
        // Submit asks for confirmation; the positive button scores, saves and moves on.
        Learn.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Market.idle();

        Intent results = Market.started();
        assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(2, results.getIntExtra("score", -1));
        assertEquals(3, results.getIntExtra("total", -1));
        List<?> questions = (List<?>) results.getBundleExtra("BundleQuestions").getSerializable("QuestionsList");
        List<String> choices = results.getStringArrayListExtra("ChoicesList");
        // Choices line up with the question list by index, so each stored choice must be the given
        // answer to that question.
        for (int i = 0; i < 3; i++) {
            assertEquals(given.get(((Question) questions.get(i)).getQuestion()), choices.get(i));
        }
        Map<?, ?> saved = (Map<?, ?>) Market.value("MultiChoiceQuiz/BiologyQuizResults/" + Market.AMINA + "/Test 1");
        assertEquals("2", saved.get("score"));
        // dates is stored as a number in a string and is only checked to be positive.
        assertTrue(Long.parseLong((String) saved.get("dates")) > 0);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void theQuestionsStayAsTheyAreWhenTheTestChangesMidQuiz() {
        MainActivity quiz = open();
        String first = text(quiz, R.id.question);
        // Deleting two questions after the load must not shrink the quiz: the shown question and
        // the total of 3 both stay.
        Market.ref("MultiChoiceQuiz/Biology/Test 1/q2").removeValue();
        Market.ref("MultiChoiceQuiz/Biology/Test 1/q3").removeValue();
        Market.idle();
        assertEquals(first, text(quiz, R.id.question));
        quiz.findViewById(R.id.button1).performClick();
        assertTrue(text(quiz, R.id.progressResults).endsWith("/3 so far. 2 questions remaining."));
    }
}
