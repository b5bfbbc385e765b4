/*
 * Shows a one-to-one chat between the signed-in user and the profile whose id arrives in the
 * "userId" intent extra, stored in Firebase Realtime Database. Start-up runs as a chain. onCreate
 * checks connectivity and sign-in, then switchOff watches the signed-in profile's device id. Only
 * on a match does readUserName load the partner profile, which starts readMessages and seenMessage
 * and wires the send button. A send writes the message under ChatsSingle, makes sure both users'
 * ChatLists entries exist and, guarded by the notify flag, pushes a Firebase Cloud Messaging
 * notification through Retrofit; each long-lived listener is kept in a field so onDestroy can
 * detach it.
 */
package com.dorlalin.bio.chat_single_user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.ActivityLogin;
import com.dorlalin.bio.LogoutHelper;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SearchActivity;
import com.dorlalin.bio.model.Notification;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.notification.Client;
import com.dorlalin.bio.notification.Data;
import com.dorlalin.bio.notification.MyResponse;
import com.dorlalin.bio.notification.Sender;
import com.dorlalin.bio.notification.Token;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The listener fields are filled in as the start-up chain advances and stay null until their step
 * runs, which onDestroy relies on when deciding what to detach.
 */
public class MessagesActivitySingleUser extends AppCompatActivity {

    /**
     * Partner's profile id from the intent; sendMessage builds the ChatLists paths from this field
     * rather than its receiver argument, which matches because readUserName is started with this
     * same value.
     */
    String userId;
    TextView userName;
    MessageAdapter messageAdapter;
    List<Chat> mChat;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    ImageView imageView;
    ImageButton sendBtn;
    EditText messagePart;
    FirebaseUser user;
    /**
     * Reassigned as the chain runs: to profiles/<partner> in onCreate, to ChatsSingle in
     * seenMessage and readMessages, and to profiles/<own uid> in sendMessage; onDestroy builds its
     * own references instead of using it.
     */
    DatabaseReference reference;
    APIService apiService;
    /**
     * Set true by the send button, then read and cleared in sendMessage's own-profile callback, so
     * each click yields at most one notification.
     */
    boolean notify = false;
    String updates;
    TextView textView;
    Intent intent;
    TextView profile_text;
    DatabaseReference databaseReference;
    /**
     * Also serves as the marker that readMessages and seenMessage have been attached; readUserName
     * and onDestroy both test it.
     */
    ValueEventListener seenListener;
    ValueEventListener updatesListener, deviceListener, profileListener, messagesListener;
    /**
     * Holds this activity for Glide and for the colour lookups in setDp, which run inside
     * callbacks where this means the listener.
     */
    Activity context;
    private String username;
    private String currentChatUsername;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        Toolbar toolbar = findViewById(R.id.toolBar);
        textView = findViewById(R.id.updates);
        progressBar = findViewById(R.id.progressBar);

        textView.setSelected(true);
        // Runs before the connectivity and sign-in checks, so its listener exists even when the
        // activity finishes below; onDestroy removes it without a null check and depends on that.
        getUpdates();

        setSupportActionBar(toolbar);
        // Blank title, since the partner's name goes into the separate username TextView.
        getSupportActionBar().setTitle("");

        // Retrofit client aimed at the Firebase Cloud Messaging base URL; sendNotification posts
        // through it.
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);
        context = this;
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Stacking from the end keeps the list pinned to the bottom, so the newest message stays
        // in view as the list grows.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        userName = findViewById(R.id.username);
        imageView = findViewById(R.id.profile_image);
        sendBtn = findViewById(R.id.sendBtn);
        messagePart = findViewById(R.id.sendText);
        intent = getIntent();

        userId = intent.getStringExtra("userId");
        profile_text = findViewById(R.id.profile_text);

        user = FirebaseAuth.getInstance().getCurrentUser();
        // Points at the partner's profile for now; the listeners below build their own references
        // and seenMessage replaces this one.
        reference = FirebaseDatabase.getInstance().getReference("profiles").child(userId);
        // Offline finishes at once with a toast; online but signed out goes to ActivityLogin; only
        // online and signed in proceeds to the device check.
        if(isOnline()){
            if (user != null){
                switchOff(user);
            }else {
                startActivity(new Intent(this, ActivityLogin.class));
                finish();
            }
        }else {
            Toast.makeText(this, "Please connect to internet", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void readUserName(String user_id) {
        // Stays attached to the partner's profile, so every change to it re-runs this callback.
        profileListener = FirebaseDatabase.getInstance().getReference("profiles").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    // Attached once; a later change of the profile only refreshes its name and photo.
                    if (seenListener == null) {
                        // Both work on the signed-in uid and the partner id; seenMessage setting
                        // seenListener is what stops a repeat on the next profile change.
                        readMessages(user.getUid(), user_id);

                        seenMessage(user_id);
                    }

                        try {
                            // Any exception while starting the photo load, a null profile
                            // included, is logged and skipped so the rest of the setup still runs.
                            Glide.with(context).load(Objects.requireNonNull(profile).getUserPhoto()).into(imageView);
                        }catch (Exception e){
                            Log.e("ActivityMessage", e.getLocalizedMessage());
                        }
                    userName.setText(Objects.requireNonNull(profile).getUserName());

                    // Re-registered on every profile change; setOnClickListener replaces the
                    // previous listener rather than adding a second one.
                    sendBtn.setOnClickListener(v -> {

                        String msg = messagePart.getText().toString();

                        // Example: "" toasts "Can't Send Empty Message"; 400 characters are sent
                        // and the box cleared; 401 characters toast the limit and leave the text
                        // in the box. Whitespace-only text is not empty and is sent.
                        if (!msg.isEmpty()) {
                            if (msg.length()<=400) {
                                notify = true;
                                sendMessage(user.getUid(), user_id, msg);
                                messagePart.setText("");
                            }else {
                                Toast.makeText(MessagesActivitySingleUser.this, "Message exceeds 400 characters", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(MessagesActivitySingleUser.this, "Can't Send Empty Message", Toast.LENGTH_SHORT).show();
                        }
                    });


                } else {
                    // No profile at the partner id, at start or after a later change, closes the
                    // chat.
                    finish();
                }
            }

            // Errors are ignored here, and every other onCancelled in this class and the Retrofit
            // onFailure are empty as well.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void getUpdates() {

        // The whole Updates node's value is shown as one string.
        updatesListener = FirebaseDatabase.getInstance().getReference("Updates").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Expects Updates to hold a value; an absent one makes requireNonNull throw a
                // NullPointerException.
                updates = Objects.requireNonNull(snapshot.getValue()).toString();
                textView.setSelected(true);
                textView.setText(updates);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Listens on the entire ChatsSingle node, so it re-runs on a change to any message, not just
     * this conversation.
     */
    private void seenMessage(String userId1) {
        reference = FirebaseDatabase.getInstance().getReference("ChatsSingle");
        seenListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot snapshot1: snapshot.getChildren()){
                    Chat chat = snapshot1.getValue(Chat.class);
                    // Only messages the partner sent to the signed-in user are marked. While the
                    // screen stays open, each new one is marked seen as soon as its snapshot
                    // arrives.
                    if (Objects.requireNonNull(chat).getReceiver().equals(user.getUid()) && chat.getSender().equals(userId1)){
                        HashMap<String, Object> hashMap = new HashMap<>();
                        // updateChildren writes just isSeen, leaving sender, receiver, message and
                        // createdDate untouched.
                        hashMap.put("isSeen", true);
                        snapshot1.getRef().updateChildren(hashMap);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void sendMessage(String sender, String receiver, String message){
        // Local reference that shadows the field; the field itself is reassigned further down.
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("sender", sender);
        hashMap.put("receiver", receiver);
        hashMap.put("message", message);
        hashMap.put("isSeen", false);
        // Epoch milliseconds from the device clock.
        hashMap.put("createdDate", new Date().getTime());

        // push() creates a new time-ordered unique key, so messages under ChatsSingle are read
        // back in send order.
        reference.child("ChatsSingle").push().setValue(hashMap);

        // ChatLists keeps a per-user index of conversation partners: ChatLists/<me>/<partner>/id =
        // partner and ChatLists/<partner>/<me>/id = me. When A first messages B both entries are
        // created; later sends find them and leave them as they are.
        final DatabaseReference chatRef = FirebaseDatabase.getInstance().getReference("ChatLists").child(user.getUid()).child(userId);

        final DatabaseReference chatRefReceiver = FirebaseDatabase.getInstance().getReference("ChatLists").child(userId).child(user.getUid());
        chatRefReceiver.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Written only when missing, so a repeat send does not rewrite the entry.
                if (!snapshot.exists()){
                    chatRefReceiver.child("id").setValue(user.getUid());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        chatRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()){
                    chatRef.child("id").setValue(userId);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Reads the sender's own profile to get the display name that goes into the notification.
        this.reference = FirebaseDatabase.getInstance().getReference("profiles").child(user.getUid());

        this.reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Profile profile = snapshot.getValue(Profile.class);
                if (notify) {
                    sendNotification(receiver, Objects.requireNonNull(profile).getUserName(), message);
                }
                notify = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    private void sendNotification(String receiver, String userName, String message) {
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("Tokens");
        // orderByKey().equalTo(receiver) selects only the Tokens child keyed by the receiver's id.
        // The loop therefore runs once when a token is stored and not at all when none is, in
        // which case no push is sent.
        Query query = tokens.orderByKey().equalTo(receiver);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot: snapshot.getChildren()){
                    Token token = dataSnapshot.getValue(Token.class);
                    // The text is built as "<sender name>: <message>", e.g. "Ann: hi"; the other
                    // arguments are passed to Data as they stand.
                    Data data = new Data(user.getUid(), R.mipmap.elimucup_launcher, userName+": "+message, "New Message", userId, "message");

                    Sender sender = new Sender(data, Objects.requireNonNull(token).getToken());

                    // enqueue sends asynchronously and reports back through the callback.
                    apiService.sendNotification(sender)
                            .enqueue(new Callback<MyResponse>() {
                                @Override
                                public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                    // The private notification record is written on any HTTP
                                    // response, non-200 ones included, which are also logged;
                                    // onFailure writes nothing.
                                    Notification notification = new Notification();
                                    notification.sendPrivateNotification(user, "Message received from "+ userName+": ", message, "messages", userId);
                                    if (response.code() != 200) {
                                        Log.e("Notification not sent", response.toString());
                                    }
                                }

                                @Override
                                public void onFailure(Call<MyResponse> call, Throwable t) {

                                }
                            });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    private void readMessages(String myId, String userId1){
        // A fresh list on each call; each adapter built below is handed this same list.
        mChat = new ArrayList<>();
        reference = FirebaseDatabase.getInstance().getReference("ChatsSingle");
        messagesListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared and rebuilt from the full ChatsSingle snapshot on every change.
                mChat.clear();
                for (DataSnapshot snapshot1: snapshot.getChildren()){
                    // The spinner hides as soon as the node has any child; with an empty
                    // ChatsSingle it stays visible.
                    progressBar.setVisibility(View.GONE);
                    Chat chat = snapshot1.getValue(Chat.class);
                    // && binds tighter than ||, so this reads (partner to me) or (me to partner).
                    // With myId "a" and userId1 "b", chats b→a and a→b pass; a→c does not.
                    if (Objects.requireNonNull(chat).getReceiver().equals(myId) && chat.getSender().equals(userId1) || chat.getReceiver().equals(userId1) && chat.getSender().equals(myId)){
                        mChat.add(chat);

                        // A new adapter is set for each matching chat, so after the loop the
                        // RecyclerView holds the full filtered list; if nothing matches, no
                        // adapter is set in this pass.
                        messageAdapter = new MessageAdapter(MessagesActivitySingleUser.this, mChat);
                        recyclerView.setAdapter(messageAdapter);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void switchOff(FirebaseUser firebaseUser) {
        // Watches the signed-in user's own profile, not the partner's.
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid());
        // ANDROID_ID of this device, compared with the profile's loggedDevice.
        String ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        deviceListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    // When the profile names a different logged device, this one is sent to
                    // SearchActivity as a fresh task and signed out. loggedDevice must be non-null
                    // or equals throws.
                    if (!Objects.requireNonNull(profile).getLoggedDevice().equals(ID)){
                        startActivity(new Intent(MessagesActivitySingleUser.this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        new LogoutHelper().signOut(MessagesActivitySingleUser.this);
                        finish();
                    }else if (profileListener == null) {
                        readUserName(userId);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Builds a letter avatar. It copies the prof drawable into a blank bitmap of the same size and
     * floods it with a colour picked from the first letter. The result is shown in imageView and
     * the uppercase letter in profile_text.
     */
    private void setDp(String Fullname){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.prof);
        Bitmap.Config config = bitmap.getConfig();
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        bitmap.copy(config, true);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Fullname must be non-empty; an empty string makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        char firstLetter = Fullname.charAt(0);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(300);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        Rect textBounds = new Rect();

        int height = imageView.getHeight();
        int width = imageView.getWidth();
        final int x = (mutableBitmap.getWidth() - textBounds.width()) / 4;
        final int y = (mutableBitmap.getHeight() + textBounds.height()) / 2;

        int[] mColors = {0, 1, 2, 3, 4, 5, 6};

        Random random = new Random();

        // Uppercasing first means "z" and "Z" pick the same colours.
        char tex = String.valueOf(firstLetter).toUpperCase().charAt(0);

        // text colour is the letter's colour, background the next letter's
        switch (tex){
            case 'A':
                profile_text.setTextColor(context.getResources().getColor(R.color.A));
                // drawColor fills the whole canvas, covering the prof image drawn onto it earlier.
                canvas.drawColor(context.getResources().getColor(R.color.B));
                break;
            case 'B':
                profile_text.setTextColor(context.getResources().getColor(R.color.B));
                canvas.drawColor(context.getResources().getColor(R.color.C));
                break;
            case 'C':
                profile_text.setTextColor(context.getResources().getColor(R.color.C));
                canvas.drawColor(context.getResources().getColor(R.color.D));
                break;
            case 'D':
                profile_text.setTextColor(context.getResources().getColor(R.color.D));
                canvas.drawColor(context.getResources().getColor(R.color.E));
                break;
            case 'E':
                profile_text.setTextColor(context.getResources().getColor(R.color.E));
                canvas.drawColor(context.getResources().getColor(R.color.F));
                break;
            case 'F':
                profile_text.setTextColor(context.getResources().getColor(R.color.F));
                canvas.drawColor(context.getResources().getColor(R.color.G));
                break;
            case 'G':
                profile_text.setTextColor(context.getResources().getColor(R.color.G));
                canvas.drawColor(context.getResources().getColor(R.color.H));
                break;
            case 'H':
                profile_text.setTextColor(context.getResources().getColor(R.color.H));
                canvas.drawColor(context.getResources().getColor(R.color.I));
                break;
            case 'I':
                profile_text.setTextColor(context.getResources().getColor(R.color.I));
                canvas.drawColor(context.getResources().getColor(R.color.J));
                break;
            case 'J':
                profile_text.setTextColor(context.getResources().getColor(R.color.J));
                canvas.drawColor(context.getResources().getColor(R.color.K));
                break;
            case 'K':
                profile_text.setTextColor(context.getResources().getColor(R.color.K));
                canvas.drawColor(context.getResources().getColor(R.color.L));
                break;
            case 'L':
                profile_text.setTextColor(context.getResources().getColor(R.color.L));
                canvas.drawColor(context.getResources().getColor(R.color.M));
                break;
            case 'M':
                profile_text.setTextColor(context.getResources().getColor(R.color.M));
                canvas.drawColor(context.getResources().getColor(R.color.N));
                break;
            case 'N':
                profile_text.setTextColor(context.getResources().getColor(R.color.N));
                canvas.drawColor(context.getResources().getColor(R.color.O));
                break;
            case 'O':
                profile_text.setTextColor(context.getResources().getColor(R.color.O));
                canvas.drawColor(context.getResources().getColor(R.color.P));
                break;
            case 'P':
                profile_text.setTextColor(context.getResources().getColor(R.color.P));
                canvas.drawColor(context.getResources().getColor(R.color.Q));
                break;
            case 'Q':
                profile_text.setTextColor(context.getResources().getColor(R.color.Q));
                canvas.drawColor(context.getResources().getColor(R.color.R));
                break;
            case 'R':
                profile_text.setTextColor(context.getResources().getColor(R.color.R));
                canvas.drawColor(context.getResources().getColor(R.color.S));
                break;
            case 'S':
                profile_text.setTextColor(context.getResources().getColor(R.color.S));
                canvas.drawColor(context.getResources().getColor(R.color.T));
                break;
            case 'T':
                profile_text.setTextColor(context.getResources().getColor(R.color.T));
                canvas.drawColor(context.getResources().getColor(R.color.U));
                break;
            case 'U':
                profile_text.setTextColor(context.getResources().getColor(R.color.U));
                canvas.drawColor(context.getResources().getColor(R.color.V));
                break;
            case 'V':
                profile_text.setTextColor(context.getResources().getColor(R.color.V));
                canvas.drawColor(context.getResources().getColor(R.color.W));
                break;
            case 'W':
                profile_text.setTextColor(context.getResources().getColor(R.color.W));
                canvas.drawColor(context.getResources().getColor(R.color.X));
                break;
            case 'X':
                profile_text.setTextColor(context.getResources().getColor(R.color.X));
                canvas.drawColor(context.getResources().getColor(R.color.Y));
                break;
            case 'Y':
                profile_text.setTextColor(context.getResources().getColor(R.color.Y));
                canvas.drawColor(context.getResources().getColor(R.color.Z));
                break;
            // Z wraps round to A for its background.
            case 'Z':
                profile_text.setTextColor(context.getResources().getColor(R.color.Z));
                canvas.drawColor(context.getResources().getColor(R.color.A));
                break;
            // Anything outside A–Z lands here, e.g. "7" or "É": black text on colour A.
            default:
                profile_text.setTextColor(Color.BLACK);
                canvas.drawColor(context.getResources().getColor(R.color.A));
                break;
        }
        canvas.save();

        imageView.setImageBitmap(mutableBitmap);

        // Shows the same first letter uppercased, e.g. "ann" gives "A".
        profile_text.setText(String.valueOf(firstLetter).toUpperCase());
    }

    private void deleteChat(String myId, String receiverId){
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed unconditionally because getUpdates always runs in onCreate, so updatesListener
        // is set.
        FirebaseDatabase.getInstance().getReference("Updates").removeEventListener(updatesListener);
        if (deviceListener != null) {
            // deviceListener is set only when a user was signed in, so user is non-null whenever
            // this runs.
            FirebaseDatabase.getInstance().getReference("profiles").child(user.getUid()).removeEventListener(deviceListener);
        }
        if (profileListener != null) {
            FirebaseDatabase.getInstance().getReference("profiles").child(userId).removeEventListener(profileListener);
        }
        // seenListener and messagesListener are attached together in readUserName,
        // messagesListener first, so testing one covers both.
        if (seenListener != null) {
            FirebaseDatabase.getInstance().getReference("ChatsSingle").removeEventListener(seenListener);
            FirebaseDatabase.getInstance().getReference("ChatsSingle").removeEventListener(messagesListener);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when there is an active network that is connected or connecting; no active network
     * (null) gives false.
     */
    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(MessagesActivitySingleUser.CONNECTIVITY_SERVICE);
        //noinspection ConstantConditions
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
