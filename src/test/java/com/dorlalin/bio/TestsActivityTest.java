/*
 * Robolectric tests for the Biology tests screen. setUp seeds two stored quiz results and two
 * tests under MultiChoiceQuiz: Test 1 is free and Test 2 is paid. Each test opens the screen
 * through open(), which keeps the controller so a test can run the later lifecycle steps itself.
 * Tests check the greeting, the score chart, the test list and the listeners left after closing,
 * and they drive the M-Pesa pay dialogs; aPaidTestOpensTheQuiz sets MpesaStatus.paid so that every
 * payment is reported paid.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.dorlalin.bio.quiz.MainActivity;
import com.dorlalin.bio.quiz.TestsActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.MpesaStatus;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TestsActivityTest {
    /**
     * Where the single-test payment for Test 2 is stored for this device.
     */
    private static final String PAYMENTS = "Payments/TestsPayments/Test 2/" + Market.DEVICE;
    private ActivityController<TestsActivity> controller;

    @Before
    public void setUp() throws Exception {
        Market.reset();
        StubServers.start();
        Market.signInAmina();
        Market.ref("MultiChoiceQuiz").removeValue();
        Learn.prices("Zii");
        // Scores 7 and 8 appear on the chart as 70 and 80.
        Learn.put("MultiChoiceQuiz/BiologyQuizResults/" + Market.AMINA + "/Test 1", "score", "7", "dates", "1700000000000");
        Learn.put("MultiChoiceQuiz/BiologyQuizResults/" + Market.AMINA + "/Test 3", "score", "8", "dates", "1700000100000");
        // The free Test 1 row shows only its name, while the paid Test 2 row also shows Pay.
        Learn.put("MultiChoiceQuiz/Tests/Biology/t1", "test", "Test 1", "subject", "Biology", "testPrice", "Free");
        Learn.put("MultiChoiceQuiz/Tests/Biology/t2", "test", "Test 2", "subject", "Biology", "testPrice", "Pay");
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private TestsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestsActivity.class).putExtra("subject", "Biology");
        // The controller is kept in a field so a test can pause, stop and destroy the same screen.
        controller = Robolectric.buildActivity(TestsActivity.class, intent).setup();
        TestsActivity tests = controller.get();
        Market.layout(tests);
        return tests;
    }

    static List<Float> scores(LineChart chart) {
        // Reads only the first data set and lists each entry's y value in entry order.
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        List<Float> scores = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) scores.add(set.getEntryForIndex(i).getY());
        return scores;
    }

    @Test
    public void showsTheScoreChartAndTheTestsAndAFreeTestOpensTheQuiz() {
        TestsActivity tests = open();
        assertTrue(((TextView) tests.findViewById(R.id.textDetailed)).getText().toString().startsWith("Amina  here are your Biology performances."));
        assertEquals(Arrays.asList(70f, 80f), scores(tests.findViewById(R.id.chart1)));
        assertEquals(Arrays.asList("Test 1", "Test 2", "Pay"), Market.texts(tests.findViewById(R.id.recyclerTests)));
        Learn.tapRow(tests, "Test 1");
        Intent quiz = Market.started();
        assertEquals(MainActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals("Test 1", quiz.getStringExtra("test"));
    }

    @Test
    public void aNamelessProfileIsGreetedAsUserAndClosingRemovesTheListeners() {
        Market.ref("profiles/" + Market.AMINA + "/userName").removeValue();
        TestsActivity tests = open();
        // With no userName in the profile, the greeting falls back to User.
        assertTrue(((TextView) tests.findViewById(R.id.textDetailed)).getText().toString().startsWith("User  here are your Biology performances."));
        // A new result and a price change while the screen is open must not add listeners; each
        // watched path keeps exactly one.
        Learn.put("MultiChoiceQuiz/BiologyQuizResults/" + Market.AMINA + "/Test 2", "score", "5", "dates", "1700000200000");
        Market.ref("PriceData/testQuizPrice").setValue("15");
        Market.idle();
        String results = "MultiChoiceQuiz/BiologyQuizResults/" + Market.AMINA, profile = "profiles/" + Market.AMINA,
                payment = "Payments/WholePackage/AllTests/" + Market.DEVICE, list = "MultiChoiceQuiz/Tests/Biology";
        assertEquals(Arrays.asList(1, 1, 1, 1), Market.listeners(results, profile, payment, list));
        int prices = FirebaseDatabase.listenersStub("PriceData");
        controller.pause().stop().destroy();
        // After destroy the four paths have no listeners left, and PriceData has one fewer than
        // while the screen was open.
        assertEquals(Arrays.asList(0, 0, 0, 0, prices - 1), Market.listeners(results, profile, payment, list, "PriceData"));
    }

    @Test
    public void buyingAllTestsOrOneTestStaysUnpaid() {
        TestsActivity tests = open();
        TextView payAll = tests.findViewById(R.id.payTextView);
        assertEquals("Buy all Tests @ 100 /=", payAll.getText().toString());
        tests.findViewById(R.id.payBtn).performClick();
        assertEquals("Buy AllTests", Learn.dialogTitle());
        Learn.payWithMpesa();
        // After the M-Pesa request the label changes to Confirm Payments; with the payment not
        // reported paid, confirming writes no whole-package record.
        assertEquals("Confirm Payments", payAll.getText().toString());
        tests.findViewById(R.id.payBtn).performClick();
        Market.idle();
        assertNull(Market.value("Payments/WholePackage/AllTests/" + Market.DEVICE));
        Learn.dialog().dismiss();

        Learn.tapRow(tests, "Test 2");
        assertEquals("Buy Test 2", Learn.dialogTitle());
        Learn.payWithMpesa();
        // Starting a single-test payment stores it with paid set to No.
        assertEquals("No", Market.value(PAYMENTS + "/paid"));
        Learn.row(tests, "Test 2").findViewById(R.id.payBtn).performClick();
        Market.idle();
        // Confirming an unpaid test removes its payment record and starts no quiz.
        assertNull(Market.value(PAYMENTS));
        assertNull(Market.started());
    }

    @Test
    public void aPaidTestOpensTheQuiz() {
        // Every payment is reported paid here, so confirming marks Test 2 paid Yes and a later tap
        // starts the quiz.
        MpesaStatus.paid = id -> true;
        TestsActivity tests = open();
        Learn.tapRow(tests, "Test 2");
        Learn.payWithMpesa();
        Learn.row(tests, "Test 2").findViewById(R.id.payBtn).performClick();
        Market.idle();
        assertEquals("Yes", Market.value(PAYMENTS + "/paid"));
        Learn.tapRow(tests, "Test 2");
        assertEquals("Test 2", Market.started().getStringExtra("test"));
    }
}
