/*
 * Drives sendto_screen, which shares the post Uri from its content extra with chosen friends. open
 * seeds ann with friends u1 Bob, u2 Cy and u3 Cyd Moe, which fill rows 0 to 2 of the full list.
 * tapFriend toggles a row's selection, footer renders the footer state as text, send taps the
 * footer, and message asserts that exactly one message lies at a path. The tests check mirrored
 * chat messages, notifications and mychats entries, and that the closing animation finishes the
 * screen; open must run before the helpers that read screen.
 */
package ixlanor.socialpal;

import static ixlanor.socialpal.FriendsListTest.friend;
import static ixlanor.socialpal.FriendsListTest.type;
import static ixlanor.socialpal.OtherProfileTest.count;
import static ixlanor.socialpal.OtherProfileTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class ShareTest extends AppTestBase {

    /**
     * The content sent as each message and compared in the chats.
     */
    static final String POST = "file:///tmp/post.png";

    String ann;
    /**
     * Set by open or by a test directly; tapFriend, send and footer read it.
     */
    sendto_screen screen;

    sendto_screen open() {
        ann = user("+15550000001", "Ann Lee", "annlee");
        friend(ann, "u1", "Bob", "bob1");
        friend(ann, "u2", "Cy", "cy");
        friend(ann, "u3", "Cyd Moe", "cydmoe");
        screen = start(sendto_screen.class, intent(sendto_screen.class, "content", POST, "cx", "10", "cy", "10"));
        return screen;
    }

    /** Taps row i of the full list. */
    View tapFriend(int i) {
        View r = row((RecyclerView) screen.findViewById(R.id.recyclerView), i);
        r.performClick();
        idle();
        return r;
    }

    void send() {
        screen.findViewById(R.id.footer).performClick();
        idle();
    }

    /** Lets the closing animation run. */
    static void animate() {
        // Advances the main looper clock by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    String footer() {
        TextView label = (TextView) screen.findViewById(R.id.send_button);
        int background = ((ColorDrawable) screen.findViewById(R.id.footer).getBackground()).getColor();
        // Yields e.g. "Send grey dark" with nothing picked, "Send white accent" after a pick, and
        // "Cancel grey dark" after every pick is undone.
        return label.getText() + (label.getCurrentTextColor() == Color.WHITE ? " white" : " grey")
                + (background == screen.getResources().getColor(R.color.colorAccent) ? " accent" : " dark");
    }

    /** The one message from ann in the chat at path. */
    static Map<?, ?> message(String path) {
        Map<?, ?> messages = (Map<?, ?>) value(path);
        // Fails on zero or several messages, since each send writes one.
        assertEquals(1, messages.size());
        return (Map<?, ?>) messages.values().iterator().next();
    }

    @Test
    public void pickFriendsAndSearchThenShare() {
        open();
        assertEquals("Send grey dark", footer());
        View bob = tapFriend(0);
        assertTrue(((ToggleButton) bob.findViewById(R.id.toggle_send)).isChecked());
        assertEquals("Send white accent", footer());

        EditText query = (EditText) screen.findViewById(R.id.searchquery);
        RecyclerView found = (RecyclerView) screen.findViewById(R.id.recyclerView2);
        type(query, "cy");
        // Typing "cy" lists both Cy and Cyd Moe; pressing search narrows the list to one.
        assertEquals(2, found.getAdapter().getItemCount());
        screen.findViewById(R.id.search).performClick();
        idle();
        assertEquals(1, found.getAdapter().getItemCount());
        row(found, 0).performClick();
        idle();
        // cut closes the search and the full list shows again.
        screen.findViewById(R.id.cut).performClick();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recyclerView).getVisibility());

        send();
        animate();
        // u1 was picked by tap and u2 through search; u3 was never picked.
        for (String friend : new String[] {"u1", "u2"}) {
            Map<?, ?> mine = message("chats/" + ann + "/" + friend + "/messages");
            // The sender's and recipient's copies of the message are equal.
            assertEquals(mine, message("chats/" + friend + "/" + ann + "/messages"));
            assertEquals(POST, mine.get("currentmessage"));
            assertEquals("image", mine.get("messagetype"));
            assertEquals(ann, mine.get("senderid"));
            Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) value("notifications_chat/" + friend)).values().iterator().next();
            assertEquals(ann, note.get("from_user"));
            assertEquals("annlee", note.get("username"));
            assertEquals("sent", value("mychats/" + ann + "/" + friend + "/type"));
            assertEquals("received", value("mychats/" + friend + "/" + ann + "/type"));
            assertEquals("image", value("mychats/" + friend + "/" + ann + "/msgtype"));
        }
        assertNull(value("chats/" + ann + "/u3"));
        assertEquals("Post shared!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        RecyclerView chats = ChatsListTest.chatsTab(start(MainActivity.class, intent(MainActivity.class)));
        // The chats tab then previews the shared post as "shared a post".
        assertEquals("shared a post", ChatsListTest.text(ChatsListTest.row(chats, 0), R.id.chat_message));

        // a recipient's later profile change sends nothing again
        put("users/u1/bio", "new");
        put("users/u2/bio", "new");
        assertEquals(1, count("notifications_chat/u1"));
        assertEquals(1, count("notifications_chat/u2"));
    }

    @Test
    public void deselectedFriendsGetNothing() {
        open();
        // A second tap undoes the first; rows 1, 2, 1 then leave only u3 picked.
        tapFriend(0);
        tapFriend(0);
        assertEquals("Cancel grey dark", footer());
        tapFriend(1);
        tapFriend(2);
        tapFriend(1);
        assertEquals("Send white accent", footer());
        send();
        assertNull(value("chats/" + ann + "/u1"));
        assertNull(value("chats/" + ann + "/u2"));
        assertEquals(POST, message("chats/u3/" + ann + "/messages").get("currentmessage"));
    }

    @Test
    public void aFriendAddedMeanwhileLeavesTheTappedRowsFriend() {
        open();
        // Al, added after open, takes row 0 and pushes Bob to row 1; the message goes to the
        // tapped row's friend u1, not to u0.
        friend(ann, "u0", "Al", "al");
        assertEquals("Bob", ((TextView) tapFriend(1).findViewById(R.id.textresult)).getText().toString());
        send();
        assertNull(value("chats/u0"));
        assertEquals(POST, message("chats/u1/" + ann + "/messages").get("currentmessage"));
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnFriend() {
        ann = user("+15550000001", "Ann Lee", "annlee");
        // Twenty-five friends u10 to u34, enough for rows to be recycled while scrolling.
        for (int k = 10; k < 35; k++) {
            friend(ann, "u" + k, "Friend " + k, "f" + k);
        }
        screen = start(sendto_screen.class, intent(sendto_screen.class, "content", POST, "cx", "10", "cy", "10"));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        FriendsListTest.scrollThrough(list);
        // the friends scrolled away change their names; their rows now show other friends
        for (int k = 10; k < 22; k++) {
            put("users/u" + k + "/Name", "Renamed");
        }
        for (int k = 15; k < 25; k++) {
            assertEquals("Friend " + (k + 10), ((TextView) row(list, k).findViewById(R.id.textresult)).getText().toString());
        }
    }

    @Test
    public void onlineFriendGetsTheMessageOnly() {
        open();
        // An online recipient gets the message but no notification and no mychats entries.
        put("users/u2/online", "online");
        tapFriend(1);
        send();
        assertEquals(POST, message("chats/u2/" + ann + "/messages").get("currentmessage"));
        assertNull(value("notifications_chat"));
        assertNull(value("mychats"));
        assertEquals("Post shared!", ShadowToast.getTextOfLatestToast());
        animate();
        assertTrue(screen.isFinishing());
    }
}
