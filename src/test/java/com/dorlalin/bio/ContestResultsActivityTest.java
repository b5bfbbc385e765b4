/*
 * Tests the contest results screen and the full contestants list. setUp turns the ContestResults
 * key feature on, stores one question, and stores four results with marks 9, 7, 5 and 3 under the
 * contest. open() starts ContestResultsActivity with the contest's extras and lays it out. The
 * tests check the title, the question listing, the top three winners and the winners' links to
 * their profiles. They also check a winner with no profile, the listeners added and removed over
 * the screen's life, and the All button leading to a searchable ranked list.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.quiz.contests.ContestResultsActivity;
import com.dorlalin.bio.quiz.contests.ContestantsResultsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContestResultsActivityTest {
    /**
     * The contest id is the subject followed by the start time in milliseconds, matching the
     * contestTime extra, and it keys both the quiz and the result nodes.
     */
    private static final String ID = "Biology1700000000000";
    private ActivityController<ContestResultsActivity> controller;

    @Before
    public void setUp() {
        Market.reset();
        // The screen listens on KeyFeatures; the listener test later counts exactly one listener
        // there.
        Learn.put("KeyFeatures", "ContestResults", "ON");
        Learn.put("profiles/chegeUid", "userName", "Chege");
        Learn.put("Contests/ContestQuiz/Biology/" + ID + "/q1", "contestQuestion", "Which organelle makes proteins?",
                "choiceA", "Nucleus", "choiceB", "Ribosome", "choiceC", "Vacuole", "choiceD", "Golgi", "contestAnswer", "Ribosome");
        // Each row holds a uid, a display name and marks; the marks are parsed so that they are
        // stored as numbers.
        String[][] results = {{Market.AMINA, "Amina", "9"}, {Market.BRIAN, "Brian", "7"}, {"chegeUid", "Chege", "5"}, {"wanjaUid", "Wanja", "3"}};
        for (String[] r : results) {
            Learn.put("Contests/ContestResult/Biology/" + ID + "/" + r[0], "contestId", ID, "contestSubjects", "Biology",
                    "userID", r[0], "userNAME", r[1], "MARKS", Integer.parseInt(r[2]));
        }
    }

    private ContestResultsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContestResultsActivity.class)
                .putExtra("contestId", ID).putExtra("contestTime", "1700000000000").putExtra("subject", "Biology")
                .putExtra("description", "Cells and their parts").putExtra("contestImg", "");
        // setup() takes the activity through create, start and resume; the controller is kept so
        // that a test can tear the screen down.
        controller = Robolectric.buildActivity(ContestResultsActivity.class, intent).setup();
        ContestResultsActivity results = controller.get();
        Market.layout(results);
        return results;
    }

    private static String text(ContestResultsActivity results, int id) {
        return ((TextView) results.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDetailsTheQuestionsAndTheTopThreeAndAWinnerOpensTheirPage() {
        // Three contestants fill the three places.
        Market.ref("Contests/ContestResult/Biology/" + ID + "/wanjaUid").removeValue();
        ContestResultsActivity results = open();
        assertEquals(Arrays.asList("Biology Contest", "Cells and their parts"),
                Arrays.asList(text(results, R.id.contestTitle), text(results, R.id.contestDescription)));
        // A question renders as three texts: the numbered question, the four choices joined by
        // newlines, and the answer line.
        assertEquals(Arrays.asList("1. Which organelle makes proteins?", "A. Nucleus\nB. Ribosome\nC. Vacuole\nD. Golgi", "Answer: Ribosome"),
                Market.texts(results.findViewById(R.id.questionsRecycler)));
        // Places follow the marks from highest to lowest: Amina with 9, Brian with 7, Chege with
        // 5.
        assertEquals(Arrays.asList("Amina", "Brian", "Chege"), Arrays.asList(
                text(results, R.id.profileName1), text(results, R.id.profileName2), text(results, R.id.profileName3)));
        // The second-place badge belongs to Brian, so his id must reach SellerProfileActivity.
        results.findViewById(R.id.profile_number2).performClick();
        Intent seller = Market.started();
        assertEquals(SellerProfileActivity.class.getName(), seller.getComponent().getClassName());
        assertEquals(Market.BRIAN, seller.getStringExtra("sellerId"));
    }

    @Test
    public void aWinnerWithoutAProfileShowsNoNameAndClosingRemovesTheListeners() {
        // The result still holds the userNAME Chege, yet third place shows an empty name, so the
        // displayed name comes from the profiles node.
        Market.ref("profiles/chegeUid").removeValue();
        ContestResultsActivity results = open();
        assertEquals(Arrays.asList("Amina", "Brian", ""), Arrays.asList(
                text(results, R.id.profileName1), text(results, R.id.profileName2), text(results, R.id.profileName3)));
        // Rewriting the feature node and idling must not stack listeners: there is one each on the
        // flag, the results and the quiz, and none on Amina's profile.
        Learn.put("KeyFeatures", "ContestResults", "ON", "ContestDuration", "2");
        Market.idle();
        String winners = "Contests/ContestResult/Biology/" + ID, quiz = "Contests/ContestQuiz/Biology/" + ID;
        assertEquals(Arrays.asList(1, 1, 1, 0), Market.listeners("KeyFeatures", winners, quiz, "profiles/" + Market.AMINA));
        // Running the full pause, stop and destroy sequence must drop every listener the screen
        // added.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(0, 0, 0), Market.listeners("KeyFeatures", winners, quiz));
    }

    @Test
    public void allOpensTheContestantsWhereANameSearchFiltersThem() {
        open().findViewById(R.id.btnAll).performClick();
        // The intent started by the All button is reused to build the contestants screen, just as
        // the app would launch it.
        ContestantsResultsActivity all = Robolectric.buildActivity(ContestantsResultsActivity.class, Market.started()).setup().get();
        Market.layout(all);
        RecyclerView list = all.findViewById(R.id.recyclerView);
        // Every contestant takes two texts, a "No. n Name" rank and a "Marks m" line, ordered by
        // marks.
        assertEquals(Arrays.asList("No. 1 Amina", "Marks 9", "No. 2 Brian", "Marks 7", "No. 3 Chege", "Marks 5", "No. 4 Wanja", "Marks 3"),
                Market.texts(list));
        ((SearchView) all.findViewById(R.id.search)).setQuery("AN", false);
        Market.await(() -> list.getAdapter().getItemCount() == 2);
        Market.layout(all);
        assertEquals(Arrays.asList("No. 1 Brian", "Marks 7", "No. 2 Wanja", "Marks 3"), Market.texts(list));
    }
}
