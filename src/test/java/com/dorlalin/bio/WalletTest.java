/*
 * Robolectric tests for both wallet screens: balances and lists, a successful Sunday cash out with
 * its admin push, every refusal in turn, a comma-decimal locale, denied writes, listener counts,
 * and coins won while a confirmation is open. Each test resets the data, starts the stub servers
 * and signs in. open(), withdraw() and tap() each run pending work before returning, so the
 * assertions that follow see the finished result. today() chooses the weekday the screens see, and
 * cashOut() and refusals() hold the steps shared by both screens.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.chat_single_user.ChatListActivity;
import com.dorlalin.bio.withdraw_coins.MarihiMangotore;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubserver.StubServers;

/**
 * The two wallets: Marihi (sales earnings, Withdrawals) and MarihiMangotore (coins, CoinWithdrawals).
 * They share their checks, so one walk tests each. The day they see is set through the default time
 * zone, which Calendar.getInstance() reads.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * The default zone and locale are captured once, at class load, so tearDown can restore them
     * after today() or Locale.setDefault has changed them.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static final Locale LOCALE = Locale.getDefault();
    private static final long DAY = 86_400_000L;
    /**
     * A request time given as a millisecond string. The refusals walk shows it is old enough that
     * a withdrawal with this date does not trigger the once-a-week refusal.
     */
    private static final String OLD = "1717900000000";

    @Before
    public void setUp() throws Exception {
        Market.reset();
        // The stub servers must be running before any screen opens, because cash outs send their
        // admin push to them.
        StubServers.start();
        Market.signInAmina();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
        Locale.setDefault(LOCALE);
        StubServers.stop();
    }

    @Test
    public void earningsShowSalesCashOutsAndBalance() {
        Activity wallet = open(Marihi.class);
        Market.layout(wallet);
        List<String> texts = Market.texts(wallet.getWindow().getDecorView());
        // Sales of 40, 40, 60 and 60, less the 50 cashed out; the newest sales (of 60) first.
        assertTrue(texts.contains("KES 150"));
        assertTrue(texts.contains("Total amount KES 50.0"));
        assertEquals(4, ((RecyclerView) wallet.findViewById(R.id.soldRecycler)).getAdapter().getItemCount());
        assertTrue(texts.indexOf("KES 60") < texts.indexOf("KES 40"));
        assertTrue(texts.contains("Chemistry Revision Questions"));
    }

    @Test
    public void coinsShowCashOutsAndBalance() {
        Activity wallet = open(MarihiMangotore.class);
        Market.layout(wallet);
        List<String> texts = Market.texts(wallet.getWindow().getDecorView());
        // The wallet of 400 already holds what is left after the 100 cashed out.
        assertTrue(texts.contains("KES 400"));
        assertTrue(texts.contains("Total amount KES 100.0"));
    }

    @Test
    public void earningsCashOutOnSunday() {
        // On Sunday the whole earnings balance of 150 is requested, so the new record stores
        // "150.0".
        cashOut(Marihi.class, "Withdrawals", "150.0", "admin-earnings-token");
    }

    @Test
    public void coinCashOutShowsOnItsOwnListAndEmptiesTheWallet() {
        Activity wallet = cashOut(MarihiMangotore.class, "CoinWithdrawals", "400.0", "admin-coins-token");
        // Cashing out all 400 coins leaves coinAmount at 0. Both the screen that did it and a
        // freshly opened one must show KES 0.
        assertEquals(0L, Market.value("CoinWallet/" + Market.AMINA + "/coinAmount"));
        for (Activity screen : new Activity[]{wallet, open(MarihiMangotore.class)}) {
            assertEquals("KES 0", ((TextView) screen.findViewById(R.id.actualBalanceText)).getText().toString());
        }
    }

    @Test
    public void earningsChecksRefuseWithTheirOwnMessages() {
        refusals(Marihi.class, "Withdrawals");
    }

    @Test
    public void coinChecksRefuseWithTheirOwnMessages() {
        refusals(MarihiMangotore.class, "CoinWithdrawals");
    }

    @Test
    public void fractionalEarningsOnACommaLocale() {
        // A German locale writes decimals with a comma. The balance must still parse "40.5" and
        // show 40.5 + 40 + 60 + 60 - 50 = 150.5.
        Locale.setDefault(Locale.GERMANY);
        Market.ref("Payments/MediaSales/sale2/productPrice").setValue("40.5");
        today(Calendar.SUNDAY);
        Activity wallet = open(Marihi.class);
        assertEquals("KES 150.5", ((TextView) wallet.findViewById(R.id.actualBalanceText)).getText().toString());
        withdraw(wallet);
        tap(R.id.okButton);
        assertEquals("Submitted successfully", ShadowToast.getTextOfLatestToast());
        // Cashing out earnings leaves the coin wallet untouched at 400.
        assertEquals("KES 400", ((TextView) open(MarihiMangotore.class).findViewById(R.id.actualBalanceText)).getText().toString());
    }

    /** Each change re-reads the lists, but one listener a list stays, and none after the screens close. */
    @Test
    public void listenersDoNotPileUpAndCloseWithTheScreens() {
        ActivityController<Marihi> earnings = Robolectric.buildActivity(Marihi.class).setup();
        ActivityController<MarihiMangotore> coins = Robolectric.buildActivity(MarihiMangotore.class).setup();
        Market.idle();
        // Raising sale2 from 40 to 45 and adding a coin withdrawal make both screens re-read their
        // lists. The earnings balance then becomes 150 + 5 = 155.
        Market.ref("Payments/MediaSales/sale2/productPrice").setValue("45");
        withdrawal("CoinWithdrawals", "old", "10.0", OLD);
        String[] paths = {"profiles/" + Market.AMINA, "Payments/MediaSales", "Withdrawals", "CoinWithdrawals", "CoinWallet/" + Market.AMINA};
        // With both screens open, the profile and MediaSales paths each have two listeners, one
        // for each screen; the other paths have one each. The counts stay the same after the
        // changes above.
        assertEquals(Arrays.asList(2, 2, 1, 1, 1), Market.listeners(paths));
        assertEquals("KES 155", ((TextView) earnings.get().findViewById(R.id.actualBalanceText)).getText().toString());
        earnings.destroy();
        coins.destroy();
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), Market.listeners(paths));
    }

    @Test
    public void refusedCashOutIsNotSubmittedNorDebited() {
        today(Calendar.SUNDAY);
        // Any write under either withdrawal node fails, so each screen shows the database error as
        // a toast.
        FirebaseDatabase.denyStub = path -> path.startsWith("Withdrawals/") || path.startsWith("CoinWithdrawals/");
        for (Class<? extends Activity> screen : List.of(Marihi.class, MarihiMangotore.class)) {
            withdraw(open(screen));
            tap(R.id.okButton);
            assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        }
        // A refused request must not debit the coins, so the wallet still holds 400.
        assertEquals(400L, Market.value("CoinWallet/" + Market.AMINA + "/coinAmount"));
    }

    @Test
    public void coinCashOutTakesOnlyTheAmountCashedOut() {
        today(Calendar.SUNDAY);
        withdraw(open(MarihiMangotore.class));
        // coins won while the confirmation is open stay in the wallet
        Market.ref("CoinWallet/" + Market.AMINA + "/coinAmount").setValue(450);
        Market.idle();
        tap(R.id.okButton);
        assertEquals(50L, Market.value("CoinWallet/" + Market.AMINA + "/coinAmount"));
    }

    /**
     * Makes it noon on that day of the week for Calendar.getInstance(), which the wallets read: the
     * default time zone is set that far ahead of UTC.
     */
    private static void today(int dayOfWeek) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Days from today's UTC weekday to the target, wrapped into 0 to 6. For example, from
        // Friday (6) to Sunday (1): (1 - 6 + 7) % 7 = 2.
        int days = (dayOfWeek - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        long timeOfDay = utc.getTimeInMillis() % DAY;
        // The offset moves local time to noon, that many days ahead. At Friday 18:00 UTC it is 2
        // days + 12h - 18h = 42h, so local time becomes Sunday 12:00. The largest offset, 6.5
        // days, still fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (days * DAY + DAY / 2 - timeOfDay), "Test"));
    }

    private static String message() {
        return text(R.id.messageText);
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Taps a view of the dialog shown last. */
    private static void tap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Market.idle();
    }

    /**
     * Writes a Pending withdrawal for the signed-in seller under node/id. The amount is a decimal
     * string, like the records the screens create.
     */
    private static void withdrawal(String node, String id, String amount, String requestDate) {
        Map<String, Object> w = new HashMap<>();
        w.put("sellerId", Market.AMINA);
        w.put("withdrawalAmount", amount);
        w.put("payoutId", id);
        w.put("requestDate", requestDate);
        w.put("transactionStatus", "Pending");
        w.put("paidDate", "Pending");
        Market.ref(node + "/" + id).setValue(w);
        Market.idle();
    }

    private static Activity open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Market.idle();
        return activity;
    }

    private static void withdraw(Activity wallet) {
        wallet.findViewById(R.id.withdrawBtn).performClick();
        Market.idle();
    }

    private static void assertStarted(Class<?> screen) {
        Intent intent = Market.started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** A Sunday request from the screen: its Pending record in node, the list that shows it, the admin's push. */
    private static Activity cashOut(Class<? extends Activity> screen, String node, String amount, String adminToken) {
        today(Calendar.SUNDAY);
        Activity wallet = open(screen);
        // Keys that exist before the request are remembered, so the one new key afterwards
        // identifies the record this cash out wrote.
        Set<Object> before = new HashSet<>(((Map<?, ?>) Market.value(node)).keySet());
        withdraw(wallet);
        assertTrue(message().startsWith("Confirm that you want to cash out"));
        tap(R.id.okButton);
        // The push reaches the stub server off the main thread, so the test waits until one is
        // recorded. Each wallet's push must carry its own admin token.
        Market.await(() -> !StubServers.pushes().isEmpty());
        assertTrue(StubServers.pushes().get(0).contains(adminToken));
        assertEquals("Submitted successfully", ShadowToast.getTextOfLatestToast());
        Map<?, ?> records = (Map<?, ?>) Market.value(node);
        Map<?, ?> request = null;
        for (Object key : records.keySet()) {
            if (!before.contains(key)) request = (Map<?, ?>) records.get(key);
        }
        assertEquals(Market.AMINA, request.get("sellerId"));
        assertEquals(amount, request.get("withdrawalAmount"));
        assertEquals("Pending", request.get("transactionStatus"));
        Market.layout(wallet);
        // After the new Pending record is listed, the withdrawals total equals the amount just
        // requested.
        assertTrue(Market.texts(wallet.getWindow().getDecorView()).contains("Total amount KES " + amount));
        return wallet;
    }

    /** Each check refuses with its own message, and the dialogs lead on to the payout form, the chats and the upload screen. */
    private static void refusals(Class<? extends Activity> screen, String node) {
        // Each step below sets up one refusal while leaving every earlier check passing, so the
        // steps depend on this order.
        today(Calendar.MONDAY);
        Activity wallet = open(screen);
        withdraw(wallet);
        assertTrue(message().startsWith("Cash outs are only requested on Sundays"));
        tap(R.id.cancelButton);

        today(Calendar.SUNDAY);
        // A minimum of 100000 is above either balance, so the limit message appears. Setting the
        // minimum back to 100 lets the later steps pass this check.
        Market.ref("Constants/withdrawMinimum").setValue(100000);
        withdraw(wallet);
        assertTrue(message().startsWith("Sorry your account balance is less than minimum withdrawal limit"));
        tap(R.id.cancelButton);
        Market.ref("Constants/withdrawMinimum").setValue(100);

        // With no payout account, OK leads to PaymentDetailsActivity. Writing back only sellerId
        // is enough to pass this check again.
        Market.ref("PayoutAccount/" + Market.AMINA).removeValue();
        withdraw(wallet);
        assertEquals(wallet.getString(R.string.cccc), message());
        tap(R.id.okButton);
        assertStarted(PaymentDetailsActivity.class);

        Market.ref("PayoutAccount/" + Market.AMINA + "/sellerId").setValue(Market.AMINA);
        Market.ref("profiles/" + Market.AMINA + "/disputeStatus").setValue("Open");
        Market.idle();
        withdraw(wallet);
        assertTrue(message().startsWith("Sorry you cannot cash out at the moment"));
        assertEquals("Resolve Dispute", text(R.id.okText));
        tap(R.id.okButton);
        // Resolving a dispute opens ChatListActivity and finishes the wallet, so a new wallet is
        // opened for the steps after it.
        assertStarted(ChatListActivity.class);
        assertTrue(wallet.isFinishing());

        Market.ref("profiles/" + Market.AMINA + "/disputeStatus").setValue("No");
        wallet = open(screen);
        // A withdrawal dated now counts as this week's cash out and triggers the once-only
        // refusal.
        withdrawal(node, "thisWeek", "10.0", String.valueOf(System.currentTimeMillis()));
        withdraw(wallet);
        assertTrue(message().startsWith("You can only cash out once"));
        tap(R.id.cancelButton);

        Market.ref(node + "/thisWeek").removeValue();
        Market.ref("CoinWallet/" + Market.AMINA + "/coinAmount").setValue(50);
        // This leaves coins at 50, and earnings at 200 - (50 + 300) = -150. Both are under the 100
        // minimum, so each screen offers Upload, which leads to Igirira.
        withdrawal(node, "large", "300.0", OLD);
        withdraw(wallet);
        assertTrue(message().startsWith("You must have at least KES 100"));
        assertEquals("Upload", text(R.id.okText));
        tap(R.id.okButton);
        assertStarted(Igirira.class);
    }
}
