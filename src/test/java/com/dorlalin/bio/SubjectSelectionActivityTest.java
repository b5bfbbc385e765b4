/*
 * Checks that the subject list loads its subjects from the quiz server started by StubServers and
 * shows them in order, and that tapping Chemistry opens the tests screen for that subject.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.quiz.SubjectSelectionActivity;
import com.dorlalin.bio.quiz.TestsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SubjectSelectionActivityTest {

    @After
    public void tearDown() {
        // Stopping the servers after each test keeps a running server from carrying into the next
        // test.
        StubServers.stop();
    }

    @Test
    public void listsTheSubjectsFromTheQuizApiAndASubjectOpensItsTests() throws Exception {
        Market.reset();
        StubServers.start();
        SubjectSelectionActivity subjects = Robolectric.buildActivity(SubjectSelectionActivity.class).setup().get();
        RecyclerView list = subjects.findViewById(R.id.recyclerView);
        // The adapter is set only once the server answers, so the wait checks that it is non-null
        // before counting three subjects.
        Market.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        Market.layout(subjects);
        assertEquals(Arrays.asList("Biology", "Chemistry", "Physics"), Market.texts(list));
        Learn.tapRow(subjects, "Chemistry");
        Intent tests = Market.started();
        assertEquals(TestsActivity.class.getName(), tests.getComponent().getClassName());
        assertEquals("Chemistry", tests.getStringExtra("subject"));
    }
}
