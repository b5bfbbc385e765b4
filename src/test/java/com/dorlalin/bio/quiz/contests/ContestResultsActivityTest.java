package com.dorlalin.bio.quiz.contests;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.Learn;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SellerProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContestResultsActivityTest {
    private static final String BRIAN = "brianUid0000000000000000002";
    private static final String ID = "Biology1700000000000";

    @Before
    public void setUp() {
        Learn.reset();
        Learn.put("KeyFeatures", "ContestResults", "ON");
        Learn.put("profiles/chegeUid", "userName", "Chege");
        Learn.put("Contests/ContestQuiz/Biology/" + ID + "/q1", "contestQuestion", "Which organelle makes proteins?",
                "choiceA", "Nucleus", "choiceB", "Ribosome", "choiceC", "Vacuole", "choiceD", "Golgi", "contestAnswer", "Ribosome");
        String[][] results = {{Learn.AMINA, "Amina", "9"}, {BRIAN, "Brian", "7"}, {"chegeUid", "Chege", "5"}, {"wanjaUid", "Wanja", "3"}};
        for (String[] r : results) {
            Learn.put("Contests/ContestResult/Biology/" + ID + "/" + r[0], "contestId", ID, "contestSubjects", "Biology",
                    "userID", r[0], "userNAME", r[1], "MARKS", Integer.parseInt(r[2]));
        }
    }

    private static ContestResultsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContestResultsActivity.class)
                .putExtra("contestId", ID).putExtra("contestTime", "1700000000000").putExtra("subject", "Biology")
                .putExtra("description", "Cells and their parts").putExtra("contestImg", "");
        ContestResultsActivity results = Robolectric.buildActivity(ContestResultsActivity.class, intent).setup().get();
        Learn.layout(results);
        return results;
    }

    private static String text(ContestResultsActivity results, int id) {
        return ((TextView) results.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDetailsTheQuestionsAndTheTopThreeAndAWinnerOpensTheirPage() {
        ContestResultsActivity results = open();
        assertEquals(Arrays.asList("Biology Contest", "Cells and their parts"),
                Arrays.asList(text(results, R.id.contestTitle), text(results, R.id.contestDescription)));
        assertEquals(Arrays.asList("1. Which organelle makes proteins?", "A. Nucleus\nB. Ribosome\nC. Vacuole\nD. Golgi", "Answer: Ribosome"),
                Learn.texts(results.findViewById(R.id.questionsRecycler)));
        assertEquals(Arrays.asList("Amina", "Brian", "Chege"), Arrays.asList(
                text(results, R.id.profileName1), text(results, R.id.profileName2), text(results, R.id.profileName3)));
        results.findViewById(R.id.profile_number2).performClick();
        Intent seller = Learn.started();
        assertEquals(SellerProfileActivity.class.getName(), seller.getComponent().getClassName());
        assertEquals(BRIAN, seller.getStringExtra("sellerId"));
    }

    @Test
    public void allOpensTheContestantsWhereANameSearchFiltersThem() {
        open().findViewById(R.id.btnAll).performClick();
        ContestantsResultsActivity all = Robolectric.buildActivity(ContestantsResultsActivity.class, Learn.started()).setup().get();
        Learn.layout(all);
        RecyclerView list = all.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("No. 1 Amina", "Marks 9", "No. 2 Brian", "Marks 7", "No. 3 Chege", "Marks 5", "No. 4 Wanja", "Marks 3"),
                Learn.texts(list));
        ((SearchView) all.findViewById(R.id.search)).setQuery("AN", false);
        Learn.await(() -> list.getAdapter().getItemCount() == 2);
        Learn.layout(all);
        assertEquals(Arrays.asList("No. 1 Brian", "Marks 7", "No. 2 Wanja", "Marks 3"), Learn.texts(list));
    }
}
