/*
 * Tests the lucky-wheel match screen for the signed-in account: balance and stake display, win and
 * loss payouts, refused bets, the deposit path, the withdraw button, and release of listeners and
 * click-sound players. draw(n) fixes where the wheel stops by putting FixedDraw in place as the
 * provider named SUN, so SHA1PRNG yields a chosen nextInt(6), and tearDown puts the real provider
 * back. open(coins) seeds the wallet before starting the screen. tap() idles after each click so
 * database writes and callbacks land before the next step.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.dorlalin.bio.livematch.DepositCoinsActivity;
import com.dorlalin.bio.livematch.MatchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The lucky wheel. Where it stops is drawn by SecureRandom "SHA1PRNG" of the provider "SUN"; the
 * tests that spin put a provider of that name first, which draws a set number and hands every other
 * service on to the real one.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {
    /**
     * The real provider, captured when the class loads and before any test replaces it; FixedDraw
     * delegates to it and tearDown restores it.
     */
    private static final Provider SUN = Security.getProvider("SUN");
    private MatchActivity match;

    @Before
    public void setUp() {
        // Robolectric's media player plays a sound only when told how long it lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Market.reset();
        Market.signInAmina();
    }

    @After
    public void tearDown() {
        // Only tests that called draw leave another SUN in place; the real one goes back at
        // position 1 so later tests draw normally.
        if (Security.getProvider("SUN") != SUN) {
            Security.removeProvider("SUN");
            Security.insertProviderAt(SUN, 1);
        }
    }

    private void open(int coins) {
        // The wallet is written before the screen starts, so the screen's first balance read
        // already sees it.
        Market.ref("CoinWallet/" + Market.AMINA + "/coinAmount").setValue(coins);
        match = Robolectric.setupActivity(MatchActivity.class);
        Market.idle();
    }

    private void tap(int... ids) {
        for (int id : ids) {
            match.findViewById(id).performClick();
            // Idles after each click so that click's database work finishes before the next one.
            Market.idle();
        }
    }

    private String text(int id) {
        return ((TextView) match.findViewById(id)).getText().toString();
    }

    /** The wheel's next draw will be nextInt(6) == n, so that it stops on slice n + 1. */
    private static void draw(int n) {
        // n is static and must be set before the provider draws; because the old SUN is removed
        // first, lookups of SUN find FixedDraw.
        FixedDraw.n = n;
        Security.removeProvider("SUN");
        Security.insertProviderAt(new FixedDraw(), 1);
    }

    /** The one MatchPlayed record. */
    private static Map<?, ?> played() {
        Map<?, ?> all = (Map<?, ?>) Market.value("MatchPlayed");
        // Fails unless exactly one match was recorded, then returns that record's fields.
        assertEquals(1, all.size());
        return (Map<?, ?>) all.values().iterator().next();
    }

    private static Object coins() {
        // The value as stored; tests compare it with Long values such as 420L.
        return Market.value("CoinWallet/" + Market.AMINA + "/coinAmount");
    }

    @Test
    public void showsBalanceAndStakeOptions() {
        open(400);
        assertEquals("Balance: 🥇 400", text(R.id.availableCoinText));
        assertEquals(Arrays.asList("10", "20", "50", "100", "200"), Arrays.asList(text(R.id.option1),
                text(R.id.option2), text(R.id.option3), text(R.id.option4), text(R.id.option5)));
    }

    @Test
    public void winCreditsStakeTimesMultiplier() {
        open(400);
        tap(R.id.option2, R.id.rhino);
        // A stake of 20 on the rhino shows the possible win of 40.
        assertEquals("40 Coins", text(R.id.autoWinEditText));
        draw(0);
        tap(R.id.betButton);
        // Slice 1 is the rhino's (2 ×): 20 staked, 40 won.
        assertEquals("Won 40 Coins", text(R.id.bustedTextView));
        // 400 minus the 20 stake plus the 40 won gives 420, while amountWon records 20, the net
        // gain.
        assertEquals(420L, coins());
        Map<?, ?> game = played();
        assertEquals("Won", game.get("matchStatus"));
        assertEquals("20", game.get("amountWon"));
        assertEquals(Market.AMINA, game.get("userId"));
    }

    @Test
    public void lossTakesTheStake() {
        open(400);
        tap(R.id.option2, R.id.leopard);
        // The same draw stops on the rhino's slice, so a leopard bet loses.
        draw(0);
        tap(R.id.betButton);
        assertEquals("Leopard Has Been Busted", text(R.id.bustedTextView));
        // 400 less the 20 stake.
        assertEquals(380L, coins());
        Map<?, ?> game = played();
        assertEquals("Lost", game.get("matchStatus"));
        assertEquals("20", game.get("amountLost"));
    }

    @Test
    public void betAboveBalanceOrWithoutAnimalIsRefused() {
        open(15);
        // A stake of 20 on a balance of 15 is refused with a toast.
        tap(R.id.option2, R.id.rhino, R.id.betButton);
        assertEquals("Enter amount below 15", ShadowToast.getTextOfLatestToast());
        // A fresh screen clears the earlier choices, so the next taps give a stake but no animal.
        match = Robolectric.setupActivity(MatchActivity.class);
        Market.idle();
        tap(R.id.option1, R.id.betButton);
        assertEquals("Please pick a stake", ShadowToast.getTextOfLatestToast());
        // Neither refusal touches the wallet or records a match.
        assertEquals(15L, coins());
        assertNull(Market.value("MatchPlayed"));
    }

    @Test
    public void underTenCoinsTheBetOpensDeposit() {
        open(5);
        tap(R.id.option1, R.id.rhino, R.id.betButton);
        // A stake of 10 on a balance of 5 starts the deposit screen instead of betting, and the
        // balance stays at 5.
        assertEquals(DepositCoinsActivity.class.getName(), Market.started().getComponent().getClassName());
        assertEquals(5L, coins());
    }

    /** Wallet and profile changes keep one listener each, a finished click sound is released, and closing releases all. */
    @Test
    public void listenersAndClickSoundsAreReleased() throws Exception {
        Market.ref("CoinWallet/" + Market.AMINA + "/coinAmount").setValue(400);
        ActivityController<MatchActivity> screen = Robolectric.buildActivity(MatchActivity.class).setup();
        match = screen.get();
        Market.idle();
        Market.ref("CoinWallet/" + Market.AMINA + "/coinAmount").setValue(390);
        Market.ref("profiles/" + Market.AMINA + "/userName").setValue("Amina W");
        Market.idle();
        String[] paths = {"PriceData", "CoinWallet/" + Market.AMINA, "profiles/" + Market.AMINA};
        // One listener each after the wallet and profile updates, so updates must not attach more
        // listeners.
        assertEquals(Arrays.asList(1, 1, 1), Market.listeners(paths));
        // player is private and is read by reflection to get the MediaPlayer behind each click.
        Field player = MatchActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        tap(R.id.option1);
        MediaPlayer first = (MediaPlayer) player.get(match);
        // Advances the main looper past the 100 ms length set in setUp, so the first sound has
        // finished.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        tap(R.id.option2);
        // The second click must have released the finished first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = (MediaPlayer) player.get(match);
        screen.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        // Destroying the screen releases the current player and the listeners at all three paths.
        assertEquals(Arrays.asList(0, 0, 0), Market.listeners(paths));
    }

    /** Back while a bet runs: it still ends and pays, without touching a released player or leaving one unreleased. */
    @Test
    public void aBetThatEndsAfterTheScreenClosedNeitherCrashesNorLeavesAPlayer() {
        List<MediaPlayer> players = new ArrayList<>();
        // Act as a device's player does: a call in the wrong state throws.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            // Every created player is collected so the end of the test can check that each one was
            // released.
            players.add(created);
        });
        Market.ref("CoinWallet/" + Market.AMINA + "/coinAmount").setValue(400);
        ActivityController<MatchActivity> screen = Robolectric.buildActivity(MatchActivity.class).setup();
        match = screen.get();
        Market.idle();
        tap(R.id.option2, R.id.rhino);
        draw(0);
        // Clicked without idling, so the bet is still running when the screen is destroyed.
        match.findViewById(R.id.betButton).performClick();
        screen.pause().stop().destroy();
        // Lets the bet finish after destroy; it must still credit 420 and record a win.
        Market.idle();
        assertEquals(420L, coins());
        assertEquals("Won", played().get("matchStatus"));
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void withdrawOpensTheWallet() {
        open(400);
        tap(R.id.cardWithdraw);
        assertEquals(Marihi.class.getName(), Market.started().getComponent().getClassName());
    }

    /** A provider named "SUN" whose SHA1PRNG draws n; all else comes from the real SUN. */
    public static final class FixedDraw extends Provider {
        /**
         * Shared by every FixedDraw and its Spi, and set by draw() before the provider is
         * installed.
         */
        static int n;
        /**
         * Provider.Service creates Spi by reflection from this class name, which needs Spi to be a
         * public class with a no-argument constructor.
         */
        private final Service draw = new Service(this, "SecureRandom", "SHA1PRNG", Spi.class.getName(), null, null);

        FixedDraw() {
            // Named SUN so that lookups for that provider name reach this class.
            super("SUN", "1", "fixed SHA1PRNG for the wheel");
        }

        @Override
        public synchronized Service getService(String type, String algorithm) {
            // Only SecureRandom with SHA1PRNG is replaced; any other type or algorithm is answered
            // by the real SUN.
            return type.equals("SecureRandom") && algorithm.equals("SHA1PRNG") ? draw : SUN.getService(type, algorithm);
        }

        public static final class Spi extends SecureRandomSpi {
            @Override
            protected void engineSetSeed(byte[] seed) {
            }

            /** SecureRandom.nextInt(6) takes four bytes, shifted right by one. */
            @Override
            protected void engineNextBytes(byte[] bytes) {
                // nextInt(6) reads next(31), combining the bytes big-endian, then takes the result
                // modulo 6. With only the last byte set to n << 1, the shift gives back n. For
                // example, n = 0 leaves every byte zero and gives 0, which is slice 1, while n = 3
                // sets the byte to 6, which gives 3.
                Arrays.fill(bytes, (byte) 0);
                bytes[bytes.length - 1] = (byte) (n << 1);
            }

            @Override
            protected byte[] engineGenerateSeed(int count) {
                return new byte[count];
            }
        }
    }
}
