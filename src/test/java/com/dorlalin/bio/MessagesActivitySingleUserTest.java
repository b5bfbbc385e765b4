/*
 * Robolectric tests drive the one-to-one chat screen, opened with Market.BRIAN as the "userId"
 * extra while Market.AMINA is signed in. setUp resets the database through Market, empties
 * ChatsSingle, writes an Updates banner and the receiver's token, and starts StubServers, which
 * tearDown stops, so the push that a send makes has somewhere to go. Each test opens the screen
 * with open() and then acts through send() or seeds messages with chat(). It then checks database
 * paths, recorded pushes, toasts and listener counts.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlalin.bio.chat_single_user.MessagesActivitySingleUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivitySingleUserTest {
    /**
     * Set by open(), so it stays null in any test that never calls it.
     */
    private MessagesActivitySingleUser activity;

    /** A message in ChatsSingle, not yet seen. */
    private static void chat(String key, String sender, String receiver, String message) {
        // Writes one whole ChatsSingle entry under a key the test picks, so the test can later
        // read ChatsSingle/<key>/isSeen by path. Because isSeen starts false, a true value can
        // only come from the screen.
        Map<String, Object> c = new HashMap<>();
        c.put("sender", sender);
        c.put("receiver", receiver);
        c.put("message", message);
        c.put("isSeen", false);
        c.put("createdDate", 1_700_000_000_000L);
        Market.ref("ChatsSingle/" + key).setValue(c);
    }

    @Before
    public void setUp() throws Exception {
        // Reset comes first and ChatsSingle is emptied after it, so the later counts hold: one
        // send must give exactly one entry, and a refused send must leave the node null.
        Market.reset();
        Market.ref("ChatsSingle").removeValue();
        StubServers.start();
        Market.ref("Updates").setValue("Exams week: all notes half price");
        Market.ref("Tokens/" + Market.BRIAN + "/token").setValue("brian-token");
        // Sign-in comes after the seeding, so everything the screen reads is already in place when
        // it opens.
        Market.signInAmina();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private static Intent chatWithBrian() {
        // The "userId" extra names the other person; closingTheChatDropsItsListeners reuses this
        // same intent.
        return new Intent(RuntimeEnvironment.getApplication(), MessagesActivitySingleUser.class).putExtra("userId", Market.BRIAN);
    }

    private void open() {
        // setup() runs the activity through create, start and resume. Market.layout follows so
        // that the recycler rows exist when Market.texts reads them.
        activity = Robolectric.buildActivity(MessagesActivitySingleUser.class, chatWithBrian()).setup().get();
        Market.layout(activity);
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.sendText)).setText(text);
        activity.findViewById(R.id.sendBtn).performClick();
        // Idling before returning lets each caller assert right after send() without a wait of its
        // own.
        Market.idle();
    }

    @Test
    public void sendingWritesTheMessageBothChatListsAPushAndANotification() {
        open();
        assertEquals("Exams week: all notes half price", ((TextView) activity.findViewById(R.id.updates)).getText().toString());
        send("Hello Brian");

        Map<?, ?> chats = (Map<?, ?>) Market.value("ChatsSingle");
        assertEquals(1, chats.size());
        Map<?, ?> chat = (Map<?, ?>) chats.values().iterator().next();
        assertEquals(Market.AMINA, chat.get("sender"));
        assertEquals(Market.BRIAN, chat.get("receiver"));
        assertEquals("Hello Brian", chat.get("message"));
        assertEquals(Market.BRIAN, Market.value("ChatLists/" + Market.AMINA + "/" + Market.BRIAN + "/id"));
        assertEquals(Market.AMINA, Market.value("ChatLists/" + Market.BRIAN + "/" + Market.AMINA + "/id"));
        // The notification is awaited rather than read at once, and the push count is checked only
        // after it appears. The push must carry the receiver's token and the text prefixed with
        // the sender's name.
        Market.await(() -> Market.value("Notifications/" + Market.BRIAN) != null);
        assertEquals(1, StubServers.pushes().size());
        assertTrue(StubServers.pushes().get(0).contains("brian-token"));
        assertTrue(StubServers.pushes().get(0).contains("Amina: Hello Brian"));
        Map<?, ?> notification = (Map<?, ?>) ((Map<?, ?>) Market.value("Notifications/" + Market.BRIAN)).values().iterator().next();
        assertEquals("messages", notification.get("notificationTarget"));
        assertEquals("Hello Brian", notification.get("notificationMessage"));
        assertTrue(Market.texts(activity.findViewById(R.id.recyclerView)).contains("Hello Brian"));
    }

    @Test
    public void theOtherPersonsMessagesAreMarkedSeen() {
        // k1 goes from the other user to the signed-in one and k2 goes the other way, so opening
        // the screen must mark only k1 seen.
        chat("k1", Market.BRIAN, Market.AMINA, "Hi Amina");
        chat("k2", Market.AMINA, Market.BRIAN, "Hi Brian");
        open();
        assertEquals(true, Market.value("ChatsSingle/k1/isSeen"));
        assertEquals(false, Market.value("ChatsSingle/k2/isSeen"));
        assertTrue(Market.texts(activity.findViewById(R.id.recyclerView)).contains("Hi Amina"));
    }

    @Test
    public void anEmptyOrTooLongMessageIsNotSent() {
        open();
        send("");
        assertEquals("Can't Send Empty Message", ShadowToast.getTextOfLatestToast());
        // 401 is one past the 400-character limit. The refused text stays in the box and
        // ChatsSingle is still null, so neither attempt wrote anything.
        String tooLong = "a".repeat(401);
        send(tooLong);
        assertEquals("Message exceeds 400 characters", ShadowToast.getTextOfLatestToast());
        assertEquals(tooLong, ((EditText) activity.findViewById(R.id.sendText)).getText().toString());
        assertNull(Market.value("ChatsSingle"));
    }

    @Test
    public void sendingOrAProfileChangeAddsNoListeners() {
        open();
        // Two sends and a phone change on each profile run inside keepsListeners, which is given
        // the three paths whose listener counts this test guards.
        Market.keepsListeners(() -> {
            send("one");
            send("two");
            Market.ref("profiles/" + Market.BRIAN + "/userPhone").setValue("0712000009");
            Market.ref("profiles/" + Market.AMINA + "/userPhone").setValue("0712000008");
            Market.idle();
        }, "ChatsSingle", "profiles/" + Market.AMINA, "profiles/" + Market.BRIAN);
        // Nothing stays on the chat lists or the tokens, so a new token of Brian's sends nothing again.
        assertEquals(0, FirebaseDatabase.listenersStub("ChatLists/" + Market.AMINA + "/" + Market.BRIAN)
                + FirebaseDatabase.listenersStub("ChatLists/" + Market.BRIAN + "/" + Market.AMINA) + FirebaseDatabase.listenersStub("Tokens"));
    }

    @Test
    public void closingTheChatDropsItsListeners() {
        // Market.dropsItsListeners gets the screen class, its intent and the four paths to check,
        // with Updates among them.
        Market.dropsItsListeners(MessagesActivitySingleUser.class, chatWithBrian(), "ChatsSingle", "profiles/" + Market.AMINA, "profiles/" + Market.BRIAN, "Updates");
    }
}
