/*
 * A Robolectric test for the practice quiz result screen. It seeds two earlier results for Amina
 * and passes the questions, her choices, the score and the subject in the intent. It then checks
 * the shown score, the per-question review rows, the chart of past scores and the Performance
 * record the screen writes. Last, it destroys the screen and checks that its results listener has
 * been removed.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dorlalin.bio.quiz.Question;
import com.dorlalin.bio.quiz.ResultActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * Only the question text and answer are set; these are all the result rows need.
     */
    private static Question question(String text, String answer) {
        Question question = new Question();
        question.setQuestion(text);
        question.setAnswer(answer);
        return question;
    }

    @Test
    public void showsTheScoreTheAnswersAndThePastScoresAndWritesTheSubjectAverage() {
        Market.reset();
        Market.signInAmina();
        // Earlier results are cleared, so the chart and average see only the two seeded below.
        Market.ref("MultiChoiceQuiz").removeValue();
        // Two past results with scores 1 and 8 are the data behind the chart and the mean.
        Learn.put("MultiChoiceQuiz/BiologyQuizResults/" + Market.AMINA + "/Test 1", "score", "1", "dates", "1700000000000");
        Learn.put("MultiChoiceQuiz/BiologyQuizResults/" + Market.AMINA + "/Test 2", "score", "8", "dates", "1700000100000");
        Bundle questions = new Bundle();
        // The questions travel as a serializable list inside a Bundle. ChoicesList holds Amina's
        // choice for each question in the same order.
        questions.putSerializable("QuestionsList", new ArrayList<>(Arrays.asList(
                question("Which organelle makes proteins?", "Ribosome"), question("What is the basic unit of life?", "Cell"))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("BundleQuestions", questions)
                .putStringArrayListExtra("ChoicesList", new ArrayList<>(Arrays.asList("Ribosome", "Tissue")))
                .putExtra("score", 1).putExtra("total", 2).putExtra("subject", "Biology").putExtra("test", "Test 1");
        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        ResultActivity result = controller.get();
        Market.layout(result);

        // 1 right out of 2 is shown as 10/20, on a scale of 20.
        assertEquals("10/20", ((TextView) result.findViewById(R.id.score)).getText().toString());
        assertEquals(Arrays.asList("1. Which organelle makes proteins?", "Your answer: Ribosome", "Correct answer: Ribosome",
                        "2. What is the basic unit of life?", "Your answer: Tissue", "Correct answer: Cell"),
                Market.texts(result.findViewById(R.id.your_work_recycler)));
        // The stored scores 1 and 8 appear on the chart as 10 and 80.
        assertEquals(Arrays.asList(10f, 80f), TestsActivityTest.scores(result.findViewById(R.id.chart1)));
        // Two tests are recorded, and the mean of 1 and 8 (4.5) is written as "4".
        assertEquals(Map.of("subjectResult", "Bio", "tested", "2", "mean", "4"),
                Market.value("MultiChoiceQuiz/Performance/" + Market.AMINA + "/Biology"));

        // Closed, the screen stops listening to the results.
        controller.pause().stop().destroy();
        assertEquals(0, FirebaseDatabase.listenersStub("MultiChoiceQuiz/BiologyQuizResults/" + Market.AMINA));
    }
}
