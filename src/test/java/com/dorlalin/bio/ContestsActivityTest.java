/*
 * Tests the contest list screen against the stub servers, with each test building its contests
 * relative to one captured now. contest() stores one available contest per subject. The tests tap
 * rows through Learn's helpers and read what each tap started or toasted. They cover the WhatsApp
 * support link, joining, waiting or seeing results depending on the start time and the saved
 * attempt, sign-in prompts, the all-contests and single-contest purchase flows under the Zii price
 * setting, and listener counts when the price changes and when the screen closes.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.dorlalin.bio.quiz.contests.ContestResultsActivity;
import com.dorlalin.bio.quiz.contests.ContestsActivity;
import com.dorlalin.bio.quiz.contests.QuestionsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class ContestsActivityTest {
    private static final long MINUTE = 60_000L;
    /**
     * Captured once per test, so every contest time and the expected contestId derive from the
     * same instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        Market.reset();
        StubServers.start();
        // Clearing Contests leaves only the contests each test writes.
        Market.ref("Contests").removeValue();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    /** A contest of the subject that started at the given time. */
    static void contest(String subject, long start, String price) {
        // The contest is keyed by subject alone, so a second call for the same subject overwrites
        // it; one test uses this to switch a contest from Free to Pay.
        Learn.put("Contests/AvailableContests/" + subject, "contestSubject", subject, "contestTime", String.valueOf(start),
                "contestDescription", subject + " for Form 4", "contestImg", "", "contestPrice", price);
    }

    private static ContestsActivity open() {
        ContestsActivity contests = Robolectric.buildActivity(ContestsActivity.class).setup().get();
        Market.layout(contests);
        return contests;
    }

    @Test
    public void listsTheContestsAndTheSupportLinkOpensWhatsApp() {
        Learn.prices("Sawa");
        contest("Biology", now - 30 * MINUTE, "Free");
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Send");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        // The package manager is given a com.whatsapp activity that handles https VIEW intents, so
        // the support link resolves to that package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsApp, view);
        ContestsActivity contests = open();
        assertEquals("Biology Contest", ((TextView) Learn.row(contests, "Biology Contest").findViewById(R.id.contestTitle)).getText().toString());
        contests.findViewById(R.id.whatsAppUs).performClick();
        Intent sent = Market.started();
        assertEquals("com.whatsapp", sent.getPackage());
        // The link carries the support phone number and a prefilled greeting in its query.
        assertEquals("https://api.whatsapp.com/send?phone=+254700000000&text= Hello message from Biology Notes user, ", sent.getDataString());
    }

    @Test
    public void aContestJoinsWhileItRunsAndOtherwiseWaitsOrShowsItsResults() {
        Learn.prices("Sawa");
        Market.signInAmina();
        // The attempt is saved as the subject followed by the start time, the same form as the
        // contest id, which marks Chemistry as already attempted.
        long attempted = now - 20 * MINUTE;
        contest("Biology", now - 30 * MINUTE, "Free");
        contest("Chemistry", attempted, "Free");
        // The start times choose the outcomes: Biology 30 minutes ago and not yet attempted joins,
        // Chemistry 20 minutes ago but attempted must wait, Physics a day ahead has not started,
        // and Geography 3 hours ago shows its results.
        contest("Physics", now + 24 * 60 * MINUTE, "Free");
        contest("Geography", now - 180 * MINUTE, "Free");
        RuntimeEnvironment.getApplication().getSharedPreferences("Contests", Context.MODE_PRIVATE).edit()
                .putString("Attempted", "Chemistry" + attempted).commit();
        ContestsActivity contests = open();

        Learn.tapRow(contests, "Biology Contest");
        Intent join = Market.started();
        assertEquals(QuestionsActivity.class.getName(), join.getComponent().getClassName());
        // The joined contest's id is the subject followed by its start time, for example "Biology"
        // + (now - 1,800,000).
        assertEquals("Biology" + (now - 30 * MINUTE), join.getStringExtra("contestId"));
        Learn.tapRow(contests, "Chemistry Contest");
        assertEquals("In progress wait until 1 hr ends since Contest time", ShadowToast.getTextOfLatestToast());
        Learn.tapRow(contests, "Physics Contest");
        assertEquals("It is yet to start", ShadowToast.getTextOfLatestToast());
        Learn.tapRow(contests, "Geography Contest");
        assertEquals(ContestResultsActivity.class.getName(), Market.started().getComponent().getClassName());
        // After the results screen has been read, nothing else was started, so the two toast taps
        // opened no screen.
        assertNull(Market.started());
    }

    @Test
    public void aRunningContestAsksWhoeverIsSignedOutToSignIn() {
        Learn.prices("Sawa");
        contest("Biology", now - 30 * MINUTE, "Free");
        Learn.tapRow(open(), "Biology Contest");
        assertEquals(ActivityLogin.class.getName(), Market.started().getComponent().getClassName());
    }

    @Test
    public void buyingAllContestsOrOneContestStaysUnpaid() {
        Learn.prices("Zii");
        Market.signInAmina();
        long start = now - 30 * MINUTE;
        contest("Biology", start, "Pay");
        ContestsActivity contests = open();
        // Under the Zii setting the pay button offers the whole package, and after an M-Pesa
        // request it turns into a confirm button.
        contests.findViewById(R.id.payBtn).performClick();
        assertEquals("Buy AllContests", Learn.dialogTitle());
        Learn.payWithMpesa();
        assertEquals("Confirm Payments", ((TextView) contests.findViewById(R.id.payTextView)).getText().toString());
        contests.findViewById(R.id.payBtn).performClick();
        Market.idle();
        // Confirming before the payment is reported as paid writes no whole-package record for
        // this device.
        assertNull(Market.value("Payments/WholePackage/AllContests/" + Market.DEVICE));
        Learn.dialog().dismiss();

        Learn.tapRow(contests, "Biology Contest");
        // Tapping an unpaid Pay contest opens a purchase dialog titled with that contest's id.
        assertEquals("Buy Biology" + start, Learn.dialogTitle());
        Learn.payWithMpesa();
        String payment = "Payments/ContestPayments/Biology" + start + "/" + Market.DEVICE;
        // The M-Pesa request leaves a pending record with paid set to No for this device and
        // contest.
        assertEquals("No", Market.value(payment + "/paid"));
        Learn.tapRow(contests, "Biology Contest");
        // Tapping again while the record is still unpaid deletes it and starts nothing.
        assertNull(Market.value(payment));
        assertNull(Market.started());
    }

    @Test
    public void aFinishedContestTheUserAttemptedAsksWhoeverIsSignedOutToSignIn() {
        // The contest started 3 hours ago and is saved as attempted, and no one is signed in, so
        // each tap below must lead to login.
        long start = now - 180 * MINUTE;
        RuntimeEnvironment.getApplication().getSharedPreferences("Contests", Context.MODE_PRIVATE).edit()
                .putString("Attempted", "Biology" + start).commit();
        Learn.prices("Zii");
        contest("Biology", start, "Free");
        ContestsActivity contests = open();
        Learn.tapRow(contests, "Biology Contest");
        assertEquals(ActivityLogin.class.getName(), Market.started().getComponent().getClassName());

        // Even a Paid record with the contest switched to Pay, and then the Sawa setting, still
        // lead to login.
        Learn.put("Payments/ContestPayments/Biology" + start + "/" + Market.DEVICE, "paid", "Yes");
        contest("Biology", start, "Pay");
        Learn.tapRow(contests, "Biology Contest");
        assertEquals(ActivityLogin.class.getName(), Market.started().getComponent().getClassName());

        Learn.prices("Sawa");
        Learn.tapRow(contests, "Biology Contest");
        assertEquals(ActivityLogin.class.getName(), Market.started().getComponent().getClassName());
    }

    @Test
    public void priceChangesAddNoListenersAndClosingTheListRemovesThem() {
        Learn.prices("Zii");
        long start = now - 30 * MINUTE;
        contest("Biology", start, "Pay");
        ActivityController<ContestsActivity> controller = Robolectric.buildActivity(ContestsActivity.class).setup();
        Market.layout(controller.get());
        // A price change while the screen is open must not add listeners, so each of the four
        // watched paths keeps exactly one.
        Market.ref("PriceData/contestPrice").setValue("45");
        Market.layout(controller.get());
        String[] paths = {"Contests/AvailableContests", "PriceData", "Payments/WholePackage/AllContests/" + Market.DEVICE,
                "Payments/ContestPayments/Biology" + start + "/" + Market.DEVICE};
        assertEquals(Arrays.asList(1, 1, 1, 1), Market.listeners(paths));
        // Closing the screen through its whole lifecycle removes all four listeners.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(0, 0, 0, 0), Market.listeners(paths));
    }
}
