/*
 * Runs a coin betting game on a seven-slot wheel for the signed-in user, backed by the Firebase
 * realtime database. onCreate builds the wheel and calls switchOff, whose profile listener checks
 * the account and, if it is active on this device, calls loadWallet. loadWallet's wallet listener
 * keeps the balance current and, the first time, registers a PriceData listener; each price
 * snapshot calls algo_ya_kuiya_besha, which wires the amount, animal and bet handlers. A bet
 * debits the wallet in a transaction, spins the wheel to a random slot, writes a MatchPlayed
 * record and, on a win, credits the payout. The fields amount_for_bet, stake and my_pick carry the
 * user's choices from the click handlers into that chain of callbacks, and onDestroy releases the
 * shared MediaPlayer and removes the stored listeners.
 */
package com.dorlalin.bio.livematch;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daasuu.cat.CountAnimationTextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.LogoutHelper;
import com.dorlalin.bio.Marihi;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SearchActivity;
import com.dorlalin.bio.livematch.model.PlayedMatch;
import com.dorlalin.bio.livematch.model.Wallet;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.utils.LogUtil;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import rubikstudio.library.LuckyWheelView;
import rubikstudio.library.model.LuckyItem;

public class MatchActivity extends AppCompatActivity {
    /**
     * availableCoinText shows the wallet balance; bustedTextView shows "Playing...", then the won
     * amount or the busted message once the wheel stops.
     */
    TextView availableCoinText, bustedTextView;
    /**
     * True when the wallet node is missing, does not map to a Wallet, or holds fewer than 10
     * coins; the bet button then opens the deposit screen instead of playing.
     */
    boolean no_coin;
    FirebaseUser firebaseUser;
    /**
     * Coin amount taken from the chosen option (option1..option5); 0 means none is chosen. The bet
     * handler debits it from the wallet, and it is reset to 0 after each spin.
     */
    private int amount_for_bet = 0;
    /**
     * Code of the chosen animal: 2 rhino, 3 leopard, 4 buffalo, 5 elephant, 6 twiga, 7 simba, and
     * 0 for none. The payout switch, the win test and the busted message all key on these codes.
     */
    private int my_pick = 0;
    /**
     * Gross payout for the current bet, amount_for_bet times the multiplier, computed when the
     * debit finishes and read later by the win branch.
     */
    int value = 0;
    TextView autoWinEditText;
    private rubikstudio.library.LuckyWheelView luckyWheelView;
    /**
     * Last balance reported by the wallet listener; it stays 0 until the first snapshot arrives
     * and is set back to 0 when the wallet is missing.
     */
    private int coinInWallet;
    /**
     * Holds the interstitial only after a successful load; it is null before that and after a
     * failed load, and onBackPressed checks for null before showing it.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd mInterstitialAd;
    private Random random;
    TextView option1, option2, option3, option4, option5;
    /**
     * Starts at 1000 and is overwritten from PriceData/maxWin each time a bet starts.
     */
    int maxWin = 1000;
    /**
     * Filled from the MatchPlayed records on each bet; after the loop they hold the values of the
     * last record read, and both stay 0 when there are none.
     */
    private int coinWon, amountLost;
    CardView elephant, simba, leopard, rhino, twiga, buffalo;
    /**
     * Set by the animal click handlers so that only the flag of the last picked animal is true.
     */
    boolean simba_p, leopard_p, rhino_p, twiga_p, buffalo_p, elephant_p;
    /**
     * Amounts read from PriceData option1..option5 and shown on the five option views; a click
     * copies one of them into amount_for_bet.
     */
    int option1_amount, option2_amount, option3_amount, option4_amount, option5_amount;
    RecyclerView previousGamesRec;
    private int simba_n, leopard_n, rhino_n, twiga_n, buffalo_n, elephant_n;
    /**
     * Holds a value from 1 to 6, drawn when a bet starts and again after the spin begins.
     */
    private int run_to_number;
    CountAnimationTextView counterTextView;
    CardView betButton;
    /**
     * Multiplier of the chosen animal (2, 4, 8, 10, 50 or 100), and 0 before any pick. Unlike
     * my_pick it is not reset after a spin, so the next amount click still shows an expected win.
     */
    int stake = 0;
    private int amount_won;
    CardView cancelButton, withdrawButton;
    /**
     * Both are set from the same PriceData key, spinningSound, when a bet starts.
     */
    String spinSound, spinningSound;
    /**
     * One player shared by every sound. Each handler releases it and builds a new one before
     * playing, and onDestroy releases it.
     */
    MediaPlayer player = new MediaPlayer();
    CardView cardRecharge;
    /**
     * Kept so onDestroy can remove them, and so loadWallet can drop its previous wallet listener
     * and register only one price listener.
     */
    private ValueEventListener profileListener, walletListener, priceListener;

    /**
     * Builds the wheel, starts the account check, sets up the recharge button and loads the ads.
     * The game handlers are not wired here; they are attached later through switchOff, loadWallet
     * and the price listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);
        availableCoinText = findViewById(R.id.availableCoinText);
        bustedTextView = findViewById(R.id.bustedTextView);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);
        option3 = findViewById(R.id.option3);
        option4 = findViewById(R.id.option4);
        option5 = findViewById(R.id.option5);
        autoWinEditText = findViewById(R.id.autoWinEditText);
        withdrawButton = findViewById(R.id.cardWithdraw);
        previousGamesRec = findViewById(R.id.previousGamesRec);
        cancelButton = findViewById(R.id.cancelButton);
        cardRecharge = findViewById(R.id.cardRecharge);
        betButton = findViewById(R.id.betButton);
        luckyWheelView = findViewById(R.id.luckyWheel);
        elephant = findViewById(R.id.elephant);
        simba = findViewById(R.id.simba);
        leopard = findViewById(R.id.leopard);
        rhino = findViewById(R.id.rhino);
        twiga = findViewById(R.id.twiga);
        buffalo = findViewById(R.id.buffalo);
        // Three parallel arrays indexed by slot: the icon, color and multiplier label of each of
        // the seven slots. Slot p-1 holds animal pick p, e.g. rhino (pick 2) sits in slot 1 with
        // "2 ×", and simba (pick 7) in slot 6 with "100 ×".
        int[] icons = {R.drawable.test4, R.drawable.rhino, R.drawable.leopard, R.drawable.buffalo, R.drawable.elephant, R.drawable.twiga, R.drawable.simba};
        int[] color = {R.color.H, R.color.A, R.color.B, R.color.C, R.color.Q, R.color.E, R.color.U};
        String[] costs = {"1", "2", "4", "8", "10", "50", "100"};
        List<LuckyItem> data = new ArrayList<>();
        // Runs i from 1 to 7 and reads index i-1, so all seven entries of each array are used in
        // order.
        for (int i = 1; i <= 7; i++) {
            LuckyItem luckyItem = new LuckyItem();
            luckyItem.topText = costs[i - 1] + " ×";
            luckyItem.icon = icons[i - 1];
            // The color arrays hold resource ids, which getColor turns into the ARGB value the
            // wheel item stores.
            luckyItem.color = getResources().getColor(color[i - 1]);
            data.add(luckyItem);
        }
        luckyWheelView.setData(data);
        luckyWheelView.setRound(10);
        // Disables touch on the wheel so it only spins when the bet handler starts it with a
        // target index.
        luckyWheelView.setTouchEnabled(false);
        // Starts the profile check; the wallet load and all game handlers depend on its result.
        switchOff(firebaseUser);

        cardRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the deposit screen; the bet handler does the same when no_coin is set.
                startActivity(new Intent(MatchActivity.this, DepositCoinsActivity.class));
            }
        });
        AdRequest adRequest2 = new AdRequest.Builder().build();
        // Loads the interstitial asynchronously; the callbacks only store or clear the reference,
        // and the ad is shown later from onBackPressed.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest2, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
        // The banner ad is loaded once, with no callbacks.
        AdView mAdView3 = findViewById(R.id.adView);
        AdRequest adRequest3 = new AdRequest.Builder().build();
        mAdView3.loadAd(adRequest3);

    }


    /**
     * Watches CoinWallet/<uid> and, on each change, refreshes coinInWallet, the balance label,
     * no_coin and the withdraw button. It does nothing without a signed-in user. The first wallet
     * snapshot also registers the PriceData listener that wires the game handlers.
     */
    private void loadWallet() {
        if (firebaseUser != null) {
            DatabaseReference refe = FirebaseDatabase.getInstance().getReference("CoinWallet").child(firebaseUser.getUid());
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Resetting first means a missing or unreadable wallet leaves the balance at 0
                    // instead of an old value.
                    coinInWallet = 0;
                    if (snapshot.exists()) {
                        Wallet wallet = snapshot.getValue(Wallet.class);
                        if (wallet != null) {
                            coinInWallet = wallet.getCoinAmount();
                            availableCoinText.setText("Balance: 🥇 " + wallet.getCoinAmount());
                            // The threshold is strict: 9 coins sets no_coin, and 10 clears it.
                            no_coin = coinInWallet < 10;
                            // Reattached on every wallet change; the lambda reads coinInWallet at
                            // click time, so 51 coins opens Marihi and 50 shows the toast.
                            withdrawButton.setOnClickListener(view -> {
                                if (coinInWallet > 50) {
                                    startActivity(new Intent(MatchActivity.this, Marihi.class));
                                } else {
                                    Toast.makeText(MatchActivity.this, "You have less than 100 coins", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            no_coin = true;
                        }
                    } else {
                        no_coin = true;
                    }
                    DatabaseReference priceData = FirebaseDatabase.getInstance().getReference("PriceData");
                    // one price listener serves every wallet change
                    if (priceListener == null) priceListener = priceData.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Each option key must exist and hold an integer; a missing child
                            // makes requireNonNull throw, and a non-numeric value makes parseInt
                            // throw.
                            option1_amount = Integer.parseInt(Objects.requireNonNull(snapshot.child("option1").getValue()).toString());
                            option2_amount = Integer.parseInt(Objects.requireNonNull(snapshot.child("option2").getValue()).toString());
                            option3_amount = Integer.parseInt(Objects.requireNonNull(snapshot.child("option3").getValue()).toString());
                            option4_amount = Integer.parseInt(Objects.requireNonNull(snapshot.child("option4").getValue()).toString());
                            option5_amount = Integer.parseInt(Objects.requireNonNull(snapshot.child("option5").getValue()).toString());

                            // Concatenating with "" passes a String; an int passed to setText
                            // would be taken as a string resource id.
                            option1.setText(option1_amount + "");
                            option2.setText(option2_amount + "");
                            option3.setText(option3_amount + "");
                            option4.setText(option4_amount + "");
                            option5.setText(option5_amount + "");
                            // Runs on every price change, and setOnClickListener replaces the
                            // earlier handlers. Each option handler reads its amount field when
                            // clicked, but an amount_for_bet picked before the change keeps its
                            // old value until it is picked again.
                            algo_ya_kuiya_besha();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            };
            // switchOff's profile listener can call loadWallet again, so the previous wallet
            // listener is removed first to keep one active.
            if (walletListener != null) refe.removeEventListener(walletListener);
            walletListener = refe.addValueEventListener(listener);
        }
    }

    /**
     * Attaches the click handlers for the five amount options, the six animals and the bet button.
     * Amount and animal clicks only update the shared fields and the expected-win text; the bet
     * handler reads those fields and runs the debit, spin, record and credit chain.
     */
    private void algo_ya_kuiya_besha() {

        // Picks option1's amount; with stake already set the expected win is stake times amount,
        // e.g. stake 4 and amount 20 show "80 Coins".
        option1.setOnClickListener(view -> {
            // Sound pattern used by every handler: an idle or missing player is released and
            // replaced, a playing one is stopped first. Either way a new player on click.mp3
            // starts from the beginning.
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    // openFd only works on assets stored uncompressed; a failure is an
                    // IOException, which is caught and only printed, so the click goes ahead
                    // without sound.
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    // prepare() is synchronous and returns once the player can start.
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The chosen option turns solid green and the other four get their drawable back, so
            // only one looks selected.
            option1.setBackgroundColor(Color.GREEN);
            option2.setBackground(getDrawable(R.drawable.edit_background));
            option3.setBackground(getDrawable(R.drawable.edit_background));
            option4.setBackground(getDrawable(R.drawable.edit_background));
            option5.setBackground(getDrawable(R.drawable.edit_background));
            amount_for_bet = option1_amount;
            // stake is 0 until an animal has been picked.
            if (stake != 0) {
                autoWinEditText.setText(stake * amount_for_bet + " Coins");
            } else {
                autoWinEditText.setText("Select your stake");
            }

        });

        // Same as option1, using option2's amount.
        option2.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            option2.setBackgroundColor(Color.GREEN);
            option1.setBackground(getDrawable(R.drawable.edit_background));
            option3.setBackground(getDrawable(R.drawable.edit_background));
            option4.setBackground(getDrawable(R.drawable.edit_background));
            option5.setBackground(getDrawable(R.drawable.edit_background));
            amount_for_bet = option2_amount;
            if (stake != 0) {
                autoWinEditText.setText(stake * amount_for_bet + " Coins");
            } else {
                autoWinEditText.setText("Select your stake");
            }

        });

        // Same as option1, using option3's amount.
        option3.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            option3.setBackgroundColor(Color.GREEN);
            option1.setBackground(getDrawable(R.drawable.edit_background));
            option2.setBackground(getDrawable(R.drawable.edit_background));
            option4.setBackground(getDrawable(R.drawable.edit_background));
            option5.setBackground(getDrawable(R.drawable.edit_background));
            amount_for_bet = option3_amount;
            if (stake != 0) {
                autoWinEditText.setText(stake * amount_for_bet + " Coins");
            } else {
                autoWinEditText.setText("Select your stake");
            }

        });

        // Same as option1, using option4's amount.
        option4.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            option4.setBackgroundColor(Color.GREEN);
            option1.setBackground(getDrawable(R.drawable.edit_background));
            option2.setBackground(getDrawable(R.drawable.edit_background));
            option3.setBackground(getDrawable(R.drawable.edit_background));
            option5.setBackground(getDrawable(R.drawable.edit_background));
            amount_for_bet = option4_amount;
            if (stake != 0) {
                autoWinEditText.setText(stake * amount_for_bet + " Coins");
            } else {
                autoWinEditText.setText("Select your stake");
            }

        });

        // Same as option1, using option5's amount.
        option5.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            option5.setBackgroundColor(Color.GREEN);
            option1.setBackground(getDrawable(R.drawable.edit_background));
            option2.setBackground(getDrawable(R.drawable.edit_background));
            option3.setBackground(getDrawable(R.drawable.edit_background));
            option4.setBackground(getDrawable(R.drawable.edit_background));
            amount_for_bet = option5_amount;
            if (stake != 0) {
                autoWinEditText.setText(stake * amount_for_bet + " Coins");
            } else {
                autoWinEditText.setText("Select your stake");
            }

        });


        // Picks simba: code 7 and multiplier 100, so an amount of 5 shows "500 Coins".
        simba.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only the picked card turns green; the other five go back to the translucent black.
            simba.setCardBackgroundColor(Color.GREEN);
            leopard.setCardBackgroundColor(Color.parseColor("#4D000000"));
            twiga.setCardBackgroundColor(Color.parseColor("#4D000000"));
            buffalo.setCardBackgroundColor(Color.parseColor("#4D000000"));
            elephant.setCardBackgroundColor(Color.parseColor("#4D000000"));
            rhino.setCardBackgroundColor(Color.parseColor("#4D000000"));
            // my_pick and stake must stay paired as in the payout switch: 7 pays 100 times.
            my_pick = 7;
            stake = 100;
            elephant_p = false;
            rhino_p = false;
            leopard_p = false;
            simba_p = true;
            twiga_p = false;
            buffalo_p = false;
            // amount_for_bet is 0 until an amount option has been clicked.
            if (amount_for_bet != 0) {
                autoWinEditText.setText(amount_for_bet * 100 + " Coins");
            } else {
                autoWinEditText.setText("Select coin amount");
            }
        });


        // Picks elephant: code 5 and multiplier 10, so an amount of 20 shows "200 Coins".
        elephant.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            simba.setCardBackgroundColor(Color.parseColor("#4D000000"));
            leopard.setCardBackgroundColor(Color.parseColor("#4D000000"));
            twiga.setCardBackgroundColor(Color.parseColor("#4D000000"));
            buffalo.setCardBackgroundColor(Color.parseColor("#4D000000"));
            elephant.setCardBackgroundColor(Color.GREEN);
            rhino.setCardBackgroundColor(Color.parseColor("#4D000000"));
            my_pick = 5;
            elephant_p = true;
            rhino_p = false;
            leopard_p = false;
            simba_p = false;
            twiga_p = false;
            buffalo_p = false;
            stake = 10;
            if (amount_for_bet != 0) {
                autoWinEditText.setText(amount_for_bet * 10 + " Coins");
            } else {
                autoWinEditText.setText("Select coin amount");
            }
        });


        // Picks buffalo: code 4 and multiplier 8, so an amount of 20 shows "160 Coins".
        buffalo.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            simba.setCardBackgroundColor(Color.parseColor("#4D000000"));
            leopard.setCardBackgroundColor(Color.parseColor("#4D000000"));
            twiga.setCardBackgroundColor(Color.parseColor("#4D000000"));
            buffalo.setCardBackgroundColor(Color.GREEN);
            elephant.setCardBackgroundColor(Color.parseColor("#4D000000"));
            rhino.setCardBackgroundColor(Color.parseColor("#4D000000"));
            my_pick = 4;
            elephant_p = false;
            rhino_p = false;
            leopard_p = false;
            simba_p = false;
            twiga_p = false;
            buffalo_p = true;

            stake = 8;
            if (amount_for_bet != 0) {
                autoWinEditText.setText(amount_for_bet * 8 + " Coins");
            } else {
                autoWinEditText.setText("Select coin amount");
            }
        });


        // Picks twiga: code 6 and multiplier 50, so an amount of 20 shows "1000 Coins".
        twiga.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            simba.setCardBackgroundColor(Color.parseColor("#4D000000"));
            leopard.setCardBackgroundColor(Color.parseColor("#4D000000"));
            twiga.setCardBackgroundColor(Color.GREEN);
            buffalo.setCardBackgroundColor(Color.parseColor("#4D000000"));
            elephant.setCardBackgroundColor(Color.parseColor("#4D000000"));
            rhino.setCardBackgroundColor(Color.parseColor("#4D000000"));
            my_pick = 6;
            elephant_p = false;
            rhino_p = false;
            leopard_p = false;
            simba_p = false;
            twiga_p = true;
            buffalo_p = false;
            stake = 50;
            if (amount_for_bet != 0) {
                autoWinEditText.setText(amount_for_bet * 50 + " Coins");
            } else {
                autoWinEditText.setText("Select coin amount");
            }
        });


        // Picks leopard: code 3 and multiplier 4, so an amount of 20 shows "80 Coins".
        leopard.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            simba.setCardBackgroundColor(Color.parseColor("#4D000000"));
            leopard.setCardBackgroundColor(Color.GREEN);
            twiga.setCardBackgroundColor(Color.parseColor("#4D000000"));
            buffalo.setCardBackgroundColor(Color.parseColor("#4D000000"));
            elephant.setCardBackgroundColor(Color.parseColor("#4D000000"));
            rhino.setCardBackgroundColor(Color.parseColor("#4D000000"));
            my_pick = 3;
            elephant_p = false;
            rhino_p = false;
            leopard_p = true;
            simba_p = false;
            twiga_p = false;
            buffalo_p = false;
            stake = 4;
            if (amount_for_bet != 0) {
                autoWinEditText.setText(amount_for_bet * 4 + " Coins");
            } else {
                autoWinEditText.setText("Select coin amount");
            }
        });


        // Picks rhino: code 2 and multiplier 2, so an amount of 20 shows "40 Coins".
        rhino.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            simba.setCardBackgroundColor(Color.parseColor("#4D000000"));
            leopard.setCardBackgroundColor(Color.parseColor("#4D000000"));
            twiga.setCardBackgroundColor(Color.parseColor("#4D000000"));
            buffalo.setCardBackgroundColor(Color.parseColor("#4D000000"));
            elephant.setCardBackgroundColor(Color.parseColor("#4D000000"));
            rhino.setCardBackgroundColor(Color.GREEN);
            my_pick = 2;
            elephant_p = false;
            rhino_p = true;
            leopard_p = false;
            simba_p = false;
            twiga_p = false;
            buffalo_p = false;
            stake = 2;
            if (amount_for_bet != 0) {
                autoWinEditText.setText(amount_for_bet * 2 + " Coins");
            } else {
                autoWinEditText.setText("Select coin amount");
            }
        });


        // Starts a bet. It checks, in order, coins, amount, funds and pick, then reads PriceData
        // and MatchPlayed, debits the wallet, spins the wheel and settles the result when the
        // wheel stops. Each branch that stops early turns the controls back on.
        betButton.setOnClickListener(view -> {
            if (player == null || !player.isPlaying()) {
                if (player != null) player.release();
                player = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();

                try {
                    AssetFileDescriptor afd = getAssets().openFd("play.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Locking every input keeps amount_for_bet and my_pick fixed while the asynchronous
            // chain reads them; the wheel listener turns them back on when the spin ends.
            betButton.setEnabled(false);
            twiga.setEnabled(false);
            leopard.setEnabled(false);
            simba.setEnabled(false);
            elephant.setEnabled(false);
            rhino.setEnabled(false);
            buffalo.setEnabled(false);
            option1.setEnabled(false);
            option2.setEnabled(false);
            option3.setEnabled(false);
            option4.setEnabled(false);
            option5.setEnabled(false);
            // Below 10 coins or with no wallet, the user goes to the deposit screen and the
            // controls are unlocked at once.
            if (no_coin) {
                startActivity(new Intent(MatchActivity.this, DepositCoinsActivity.class));
                betButton.setEnabled(true);
                twiga.setEnabled(true);
                leopard.setEnabled(true);
                simba.setEnabled(true);
                elephant.setEnabled(true);
                rhino.setEnabled(true);
                buffalo.setEnabled(true);
                option1.setEnabled(true);
                option2.setEnabled(true);
                option3.setEnabled(true);
                option4.setEnabled(true);
                option5.setEnabled(true);
            } else {
                // The same wallet node is used for the debit here and for the credit after a win.
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference("CoinWallet").child(firebaseUser.getUid());
                if (amount_for_bet != 0) {
                    // Equal values pass, e.g. an amount of 30 with a balance of 30; an amount of
                    // 50 with 30 coins shows "Enter amount below 30".
                    if (amount_for_bet <= coinInWallet) {
                        if (my_pick != 0) {
                            {
                                bustedTextView.setTextColor(Color.YELLOW);
                                bustedTextView.setText("Playing...");
                                random = new Random();
                                // nextInt(6) gives 0 to 5, so run_to_number falls between 1 and 6.
                                run_to_number = random.nextInt(6) + 1;
                                DatabaseReference priceData = FirebaseDatabase.getInstance().getReference("PriceData");
                                // A one-time read: shouldWin, maxWin and spinningSound must all be
                                // present, since requireNonNull throws on any missing child.
                                priceData.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        // parseBoolean gives true only for "true" in any letter
                                        // case; any other text gives false.
                                        boolean sida = Boolean.parseBoolean(Objects.requireNonNull(snapshot.child("shouldWin").getValue()).toString());
                                        maxWin = Integer.parseInt(Objects.requireNonNull(snapshot.child("maxWin").getValue()).toString());
                                        spinningSound = Objects.requireNonNull(snapshot.child("spinningSound").getValue()).toString();
                                        spinSound = Objects.requireNonNull(snapshot.child("spinningSound").getValue()).toString();
                                        DatabaseReference matchReference = FirebaseDatabase.getInstance().getReference("MatchPlayed");
                                        // A one-time read of every MatchPlayed record, across all
                                        // users, before the wallet is debited.
                                        matchReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                coinWon = 0;
                                                amountLost = 0;
                                                // Each child must map to a PlayedMatch with numeric
                                                // amountWon and amountLost strings, or the parse
                                                // throws. The fields are overwritten on each pass,
                                                // so only the last child's values remain.
                                                for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                                                    PlayedMatch playedMatch = snapshot1.getValue(PlayedMatch.class);
                                                    coinWon = Integer.parseInt(Objects.requireNonNull(playedMatch).getAmountWon());
                                                    amountLost = Integer.parseInt(Objects.requireNonNull(playedMatch).getAmountLost());
                                                }
                                                // Debits the stake inside a transaction so
                                                // concurrent changes to the balance are not
                                                // overwritten.
                                                reference.child("coinAmount").runTransaction(new Transaction.Handler() {
                                                    @Override
                                                    public Transaction.Result doTransaction(MutableData mutableData) {
                                                        // The handler can run more than once, first with a
                                                        // null local value; null writes 0, otherwise the
                                                        // stake is subtracted, e.g. 120 coins with an amount
                                                        // of 20 becomes 100.
                                                        Integer coins = mutableData.getValue(Integer.class);
                                                        if (coins == null) {
                                                            mutableData.setValue(0);
                                                        } else {
                                                            mutableData.setValue(coins - amount_for_bet);
                                                        }
                                                        return Transaction.success(mutableData);
                                                    }


                                                    @Override
                                                    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                                                        LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");
                                                        // Maps the pick code to its multiplier, the same as
                                                        // the stake set by the animal handlers: leopard (3)
                                                        // with an amount of 20 gives value 80.
                                                        switch (my_pick) {
                                                            case 2:
                                                                value = amount_for_bet * 2;
                                                                break;
                                                            case 3:
                                                                value = amount_for_bet * 4;
                                                                break;
                                                            case 4:
                                                                value = amount_for_bet * 8;
                                                                break;
                                                            case 5:
                                                                value = amount_for_bet * 10;
                                                                break;
                                                            case 6:
                                                                value = amount_for_bet * 50;
                                                                break;
                                                            case 7:
                                                                value = amount_for_bet * 100;
                                                                break;
                                                        }
                                                        // The target index comes from kiubuthuki and lies
                                                        // between 1 and 6.
                                                        luckyWheelView.startLuckyWheelWithTargetIndex(kiubuthuki(coinWon, amountLost, coinInWallet, my_pick, sida, value, maxWin));
                                                        if (isDestroyed()) {
                                                            // The screen has closed: the bet still ends, without a sound.
                                                        } else if (player == null || !player.isPlaying()) {
                                                            // Same sound pattern as the clicks, playing
                                                            // spinning-sound.mp3 while the wheel turns.
                                                            if (player != null) player.release();
                                                            player = new MediaPlayer();
                                                            try {
                                                                AssetFileDescriptor afd = getAssets().openFd("spinning-sound.mp3");
                                                                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                                                afd.close();
                                                                player.prepare();
                                                                player.setVolume(1f, 1f);
                                                                player.start();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            player.stop();
                                                            player.release();
                                                            player = null;
                                                            player = new MediaPlayer();

                                                            try {
                                                                AssetFileDescriptor afd = getAssets().openFd("spinning-sound.mp3");
                                                                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                                                afd.close();
                                                                player.prepare();
                                                                player.setVolume(1f, 1f);
                                                                player.start();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        // Replaced on every bet, so only the current bet's
                                                        // listener runs when the wheel stops at slot i.
                                                        luckyWheelView.setLuckyRoundItemSelectedListener(new LuckyWheelView.LuckyRoundItemSelectedListener() {
                                                            @Override
                                                            public void LuckyRoundItemSelected(int i) {
                                                                // Unlocks the inputs and clears every highlight; the
                                                                // bet button itself is unlocked at the end of this
                                                                // callback.
                                                                twiga.setEnabled(true);
                                                                leopard.setEnabled(true);
                                                                simba.setEnabled(true);
                                                                elephant.setEnabled(true);
                                                                rhino.setEnabled(true);
                                                                buffalo.setEnabled(true);
                                                                autoWinEditText.setText("Expected win");
                                                                option1.setEnabled(true);
                                                                option2.setEnabled(true);
                                                                option3.setEnabled(true);
                                                                option4.setEnabled(true);
                                                                option5.setEnabled(true);
                                                                simba.setCardBackgroundColor(Color.parseColor("#4D000000"));
                                                                leopard.setCardBackgroundColor(Color.parseColor("#4D000000"));
                                                                twiga.setCardBackgroundColor(Color.parseColor("#4D000000"));
                                                                buffalo.setCardBackgroundColor(Color.parseColor("#4D000000"));
                                                                elephant.setCardBackgroundColor(Color.parseColor("#4D000000"));
                                                                rhino.setCardBackgroundColor(Color.parseColor("#4D000000"));
                                                                option1.setBackground(getDrawable(R.drawable.edit_background));
                                                                option2.setBackground(getDrawable(R.drawable.edit_background));
                                                                option3.setBackground(getDrawable(R.drawable.edit_background));
                                                                option4.setBackground(getDrawable(R.drawable.edit_background));
                                                                option5.setBackground(getDrawable(R.drawable.edit_background));
                                                                // Slot i holds pick i+1, so a rhino bet (2) wins
                                                                // when i is 1, the slot labeled "2 ×".
                                                                if (my_pick == i + 1) {
                                                                    DatabaseReference winReference = FirebaseDatabase.getInstance().getReference("MatchPlayed");
                                                                    // A random UUID serves as both the record key and
                                                                    // its matchId.
                                                                    String randomUUID = UUID.randomUUID().toString();
                                                                    HashMap<String, String> map = new HashMap<>();
                                                                    map.put("userId", firebaseUser.getUid());
                                                                    map.put("matchId", randomUUID);
                                                                    map.put("matchStatus", "Won");
                                                                    // Stores the net gain: an amount of 20 on leopard
                                                                    // gives value 80 and records "60", since the 20 was
                                                                    // already debited.
                                                                    map.put("amountWon", value - amount_for_bet + "");
                                                                    map.put("amountLost", "0");
                                                                    map.put("kurioN", my_pick + "");
                                                                    // The credit runs only once the MatchPlayed write
                                                                    // completes, and addOnCompleteListener fires whether
                                                                    // or not that write succeeds.
                                                                    winReference.child(randomUUID).setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            // The full value is credited back, so the balance
                                                                            // ends at the old balance plus the net gain: 120 −
                                                                            // 20 + 80 = 180.
                                                                            amount_won = value;
                                                                            bustedTextView.setVisibility(View.VISIBLE);
                                                                            bustedTextView.setTextColor(Color.GREEN);
                                                                            bustedTextView.setText("Won " + amount_won + " Coins");
                                                                            reference.child("coinAmount").runTransaction(new Transaction.Handler() {
                                                                                @Override
                                                                                public Transaction.Result doTransaction(MutableData mutableData) {
                                                                                    // A null local value becomes the payout itself;
                                                                                    // otherwise the payout is added to the current
                                                                                    // balance.
                                                                                    Integer coins = mutableData.getValue(Integer.class);
                                                                                    if (coins == null) {
                                                                                        mutableData.setValue(amount_won);
                                                                                    } else {
                                                                                        mutableData.setValue(coins + amount_won);
                                                                                    }
                                                                                    return Transaction.success(mutableData);
                                                                                }


                                                                                @Override
                                                                                public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                                                                                    LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");
                                                                                }
                                                                            });
                                                                        }
                                                                    });

                                                                } else {
                                                                    // A loss records the stake as amountLost and 0 as
                                                                    // amountWon; the debit made before the spin is the
                                                                    // only balance change.
                                                                    DatabaseReference winReference = FirebaseDatabase.getInstance().getReference("MatchPlayed");
                                                                    String randomUUID = UUID.randomUUID().toString();
                                                                    HashMap<String, String> map = new HashMap<>();
                                                                    map.put("userId", firebaseUser.getUid());
                                                                    map.put("matchId", randomUUID);
                                                                    map.put("matchStatus", "Lost");
                                                                    map.put("amountWon", "0");
                                                                    map.put("amountLost", amount_for_bet + "");
                                                                    map.put("kurioN", my_pick + "");
                                                                    winReference.child(randomUUID).setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                        }
                                                                    });

                                                                    bustedTextView.setVisibility(View.VISIBLE);
                                                                    bustedTextView.setTextColor(Color.RED);
                                                                    // The message follows the pick codes; a pick outside
                                                                    // 2 to 7 leaves the text unchanged.
                                                                    switch (my_pick) {
                                                                        case 2:
                                                                            bustedTextView.setText("Rhino Has Been Busted");
                                                                            break;
                                                                        case 3:
                                                                            bustedTextView.setText("Leopard Has Been Busted");
                                                                            break;
                                                                        case 4:
                                                                            bustedTextView.setText("Buffalo Has Been Busted");
                                                                            break;
                                                                        case 5:
                                                                            bustedTextView.setText("Elephant Has Been Busted");
                                                                            break;
                                                                        case 6:
                                                                            bustedTextView.setText("Giraffe Has Been Busted");
                                                                            break;
                                                                        case 7:
                                                                            bustedTextView.setText("Lion Has Been Busted");
                                                                            break;
                                                                    }
                                                                }
                                                                // onDestroy released the player, and a closed screen needs no new one.
                                                                if (!isDestroyed()) {
                                                                    player.stop();
                                                                    player.release();
                                                                    player = null;
                                                                    player = new MediaPlayer();
                                                                }
                                                                // Clearing the pick and amount forces both to be
                                                                // chosen again; stake is kept, so the expected-win
                                                                // text still works on the next amount click.
                                                                my_pick = 0;
                                                                betButton.setEnabled(true);
                                                                amount_for_bet = 0;
                                                            }
                                                        });
                                                        // Drawn again after the spin starts, in the same
                                                        // range of 1 to 6.
                                                        run_to_number = random.nextInt(6) + 1;
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error) {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });
                            }
                        } else {
                            // No animal picked: unlock everything and ask for one; nothing has
                            // been debited yet.
                            option1.setEnabled(true);
                            option2.setEnabled(true);
                            option3.setEnabled(true);
                            option4.setEnabled(true);
                            option5.setEnabled(true);
                            twiga.setEnabled(true);
                            leopard.setEnabled(true);
                            simba.setEnabled(true);
                            elephant.setEnabled(true);
                            rhino.setEnabled(true);
                            buffalo.setEnabled(true);
                            betButton.setEnabled(true);
                            Toast.makeText(MatchActivity.this, "Please pick a stake", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The amount is above the last known balance: unlock and show the balance
                        // as the limit.
                        option1.setEnabled(true);
                        option2.setEnabled(true);
                        option3.setEnabled(true);
                        option4.setEnabled(true);
                        option5.setEnabled(true);
                        twiga.setEnabled(true);
                        leopard.setEnabled(true);
                        simba.setEnabled(true);
                        elephant.setEnabled(true);
                        rhino.setEnabled(true);
                        buffalo.setEnabled(true);
                        betButton.setEnabled(true);
                        Toast.makeText(MatchActivity.this, "Enter amount below " + coinInWallet, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // No amount picked: unlock and ask for one.
                    option1.setEnabled(true);
                    option2.setEnabled(true);
                    option3.setEnabled(true);
                    option4.setEnabled(true);
                    option5.setEnabled(true);
                    twiga.setEnabled(true);
                    leopard.setEnabled(true);
                    simba.setEnabled(true);
                    elephant.setEnabled(true);
                    rhino.setEnabled(true);
                    buffalo.setEnabled(true);
                    betButton.setEnabled(true);
                    Toast.makeText(MatchActivity.this, "Select amount", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Shows a dialog that cannot be cancelled and has only an Exit button, which clears the task,
     * opens SearchActivity, signs the user out and finishes this screen.
     */
    private void showDialogK() {
        View view = LayoutInflater.from(this).inflate(R.layout.terminated, null);
        TextView textView = view.findViewById(R.id.messageText);
        textView.setText("This is a notification that your Svileo Seller account has been terminated. Reason for termination: Multiple violations of our policies. We are sorry for any inconveniences caused. We will not be restoring your account at this time.");

        CardView cancel = view.findViewById(R.id.cancelButton);
        // Hiding the cancel card leaves Exit as the only way out, together with
        // setCancelable(false).
        cancel.setVisibility(View.GONE);
        CardView apply = view.findViewById(R.id.okButton);
        TextView applyText = view.findViewById(R.id.okText);
        applyText.setText("Exit");

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(view);
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();

        // Any exception thrown by show() is swallowed, so the screen stays up without the dialog.
        try {
            alertDialog.show();
        } catch (Exception ignored) {
        }

        apply.setOnClickListener(view1 -> {
            alertDialog.dismiss();
            // The new task flags clear the back stack, so returning to this screen is not possible
            // after the sign-out.
            startActivity(new Intent(this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            new com.dorlalin.bio.LogoutHelper().signOut(this);
            finish();
        });
    }

    /**
     * Watches profiles/<uid> for as long as the screen lives. A "Cancelled" profile shows the exit
     * dialog, and a profile logged in on another device deletes the user's Cart node and signs
     * out. Otherwise it loads the wallet. A missing profile does nothing, so the wallet and game
     * stay unloaded.
     */
    private void switchOff(FirebaseUser user) {
        // ANDROID_ID identifies this device; it is compared with the profile's loggedDevice.
        String ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        DatabaseReference reference1 = FirebaseDatabase.getInstance().getReference("profiles").child(user.getUid());
        ValueEventListener vlistener = new ValueEventListener() {
            @Override
            public void onDataChange(@NotNull DataSnapshot snapshot) {

                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    if (Objects.requireNonNull(profile).getUserActive().equals("Cancelled")) {
                        showDialogK();
                    } else {
                        if (!Objects.requireNonNull(profile).getLoggedDevice().equals(ID)) {
                            // Sign-out waits for the Cart removal to finish, and the completion
                            // runs even when the removal reports an error.
                            FirebaseDatabase.getInstance().getReference("Cart").child(user.getUid()).removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                    startActivity(new Intent(MatchActivity.this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    new LogoutHelper().signOut(MatchActivity.this);
                                    finish();
                                }
                            });
                        } else {
                            // Runs on every profile change; loadWallet removes its earlier wallet
                            // listener before adding a new one.
                            loadWallet();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NotNull DatabaseError error) {
            }
        };
        // Stored so onDestroy can remove it with the same path.
        profileListener = reference1.addValueEventListener(vlistener);
    }

    /**
     * Returns the wheel target: nextInt(6) + 1 from a SHA1PRNG SecureRandom of the SUN provider, a
     * value from 1 to 6. These are the slots of the six animals, since pick p sits in slot p-1.
     */
    private int kiubuthuki(int coinWon, int amountLost, int coinInWallet, int my_pick, boolean shouldWin, int value, int maxWin) {
        int nextInt;
        try {

            SecureRandom instance = SecureRandom.getInstance("SHA1PRNG", "SUN");
            nextInt = instance.nextInt(6);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // When that algorithm or provider is missing, a default SecureRandom is used with the
            // same 1-to-6 range.
            e.printStackTrace();
            SecureRandom random = new SecureRandom();
            return random.nextInt(6) + 1;
        }
        return nextInt + 1;
    }


    /**
     * Releases the player and removes the profile, wallet and price listeners, each on the same
     * path where it was added.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this the asynchronous callbacks check isDestroyed() before touching the player
        // again.
        if (player != null) player.release();
        if (profileListener != null) FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid()).removeEventListener(profileListener);
        if (walletListener != null) FirebaseDatabase.getInstance().getReference("CoinWallet").child(firebaseUser.getUid()).removeEventListener(walletListener);
        if (priceListener != null) FirebaseDatabase.getInstance().getReference("PriceData").removeEventListener(priceListener);
    }

    /**
     * Shows the interstitial only if one has loaded, then finishes either way.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(MatchActivity.this);
        }
        finish();
    }

}
