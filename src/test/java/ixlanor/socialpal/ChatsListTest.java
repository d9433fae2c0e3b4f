/*
 * Tests the chats tab of MainActivity, which lists the mychats/<uid> entries of the signed-in
 * user. Rows are ordered newest first, and each shows the friend's Name, the decrypted last
 * message and a relative time label. A received, unseen message is shown in red. Opening a row
 * marks the chat seen and starts Chat_Activity; long-pressing offers a delete behind a
 * confirmation dialog. The tests also check that a row keeps acting on its own chat after the list
 * reorders or recycles its views.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatsListTest extends AppTestBase {

    /**
     * Text colour of a received message not yet seen.
     */
    static final int RED = Color.parseColor("#ff5252");

    /**
     * ann is created last, so she is the signed-in user whose chats list is shown.
     */
    String ann, bob, cat;

    @Before
    public void friends() {
        bob = user("+15550000002", "Bob Ray", "bobray");
        cat = user("+15550000003", "Cat Kim", "catkim");
        ann = user("+15550000001", "Ann Lee", "annlee");
        ChatTest.befriend(ann, "annlee", bob, "bobray");
        ChatTest.befriend(ann, "annlee", cat, "catkim");
    }

    /** A chats list entry as Chat_Activity writes it, sent minutesAgo. */
    static Object entry(String with, String last, String msgtype, String type, String status, long minutesAgo) {
        // time is minutesAgo * 60000 ms before now, so entry(..., 5) is 300000 ms old. timestamp
        // subtracts time from a fixed constant, so newer entries get smaller timestamps: time 2000
        // gives 9999999997999 and time 1000 gives 9999999998999. An ascending sort on it therefore
        // lists the newest first.
        long time = System.currentTimeMillis() - minutesAgo * 60000;
        return map("chat_with", with, "lastmessage", last, "msgtype", msgtype, "type", type, "status", status,
                "time", String.valueOf(time), "timestamp", String.valueOf(9999999999999L - time));
    }

    /** The chats tab of the launcher. */
    static RecyclerView chatsTab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FiveFragment) {
                return (RecyclerView) f.getView();
            }
        }
        // Fails the test if no FiveFragment has been attached after switching pages.
        throw new AssertionError("no chats tab");
    }

    static View row(RecyclerView list, int position) {
        return ChatTest.row(list, position).itemView;
    }

    static String text(View row, int id) {
        return ChatTest.text(row, id);
    }

    @Test
    public void listShowsNewestFirstDecryptedAndOpensTheChat() {
        put("mychats/" + ann + "/" + cat, entry(cat, "Image", "image", "sent", "unseen", 5));
        // bob signs in, sends a real message to ann and leaves, then ann signs back in to read her
        // list.
        signIn("+15550000002");
        Chat_Activity bobs = ChatTest.chat(ann);
        ((TextView) bobs.findViewById(R.id.message_text)).setText("Hello there");
        bobs.findViewById(R.id.send_message).performClick();
        idle();
        bobs.finish();
        signIn("+15550000001");
        assertEquals("on", value("chats_marker/" + ann + "/marker"));

        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        RecyclerView list = chatsTab(main);
        // Showing the chats tab turns ann's marker off.
        assertEquals("off", value("chats_marker/" + ann + "/marker"));
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Bob Ray", text(first, R.id.username));
        assertEquals("Hello there", text(first, R.id.chat_message));
        // bob's message is newest, decrypted and red because ann received it unseen; cat's entry
        // was sent by ann, so it is not red although unseen.
        assertEquals("now", text(first, R.id.time));
        assertEquals(RED, ((TextView) first.findViewById(R.id.chat_message)).getCurrentTextColor());
        View second = row(list, 1);
        assertEquals("Cat Kim", text(second, R.id.username));
        assertEquals("Image", text(second, R.id.chat_message));
        assertEquals("5 min", text(second, R.id.time));
        assertNotEquals(RED, ((TextView) second.findViewById(R.id.chat_message)).getCurrentTextColor());

        row(list, 0).performClick();
        idle();
        // Opening the row marks the chat seen and passes bob's uid as "content".
        assertEquals("seen", value("mychats/" + ann + "/" + bob + "/status"));
        Intent open = nextStarted();
        assertEquals(Chat_Activity.class.getName(), open.getComponent().getClassName());
        assertEquals(bob, open.getStringExtra("content"));
    }

    @Test
    public void longPressAsksBeforeDeletingTheChat() {
        put("mychats/" + ann + "/" + bob, entry(bob, "Image", "image", "received", "seen", 0));
        put("chats/" + ann + "/" + bob + "/messages/m1", map("currentmessage", "x", "messagetype", "image", "senderid", bob));
        put("chats/" + bob + "/" + ann + "/messages/m1", map("currentmessage", "x", "messagetype", "image", "senderid", bob));
        RecyclerView list = chatsTab(start(MainActivity.class, intent(MainActivity.class)));
        // A received message already seen is not shown in red.
        assertNotEquals(RED, ((TextView) row(list, 0).findViewById(R.id.chat_message)).getCurrentTextColor());

        // The dialog is answered with No first and Yes second, so both answers run on the same
        // row.
        for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            View item = row(list, 0);
            item.performLongClick();
            assertEquals(View.VISIBLE, item.findViewById(R.id.delete).getVisibility());
            assertEquals(View.INVISIBLE, item.findViewById(R.id.time).getVisibility());
            item.findViewById(R.id.delete).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
            idle();
            if (answer == DialogInterface.BUTTON_NEGATIVE) {
                // After No, the row returns to its normal look and the entry is kept.
                assertEquals(View.INVISIBLE, item.findViewById(R.id.delete).getVisibility());
                assertEquals(View.VISIBLE, item.findViewById(R.id.time).getVisibility());
                assertEquals(Color.WHITE, ((ColorDrawable) item.findViewById(R.id.linearLayout).getBackground()).getColor());
                assertNotNull(value("mychats/" + ann + "/" + bob));
            }
        }
        // Yes removes ann's list entry and her copy of the messages, but bob's copy stays.
        assertNull(value("mychats/" + ann + "/" + bob));
        assertNull(value("chats/" + ann + "/" + bob));
        assertNotNull(value("chats/" + bob + "/" + ann));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Chat Deleted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsActOnTheirOwnChatAfterTheListReorders() {
        put("mychats/" + ann + "/" + bob, entry(bob, "Image", "image", "received", "unseen", 1));
        put("mychats/" + ann + "/" + cat, entry(cat, "Image", "image", "received", "unseen", 5));
        RecyclerView list = chatsTab(start(MainActivity.class, intent(MainActivity.class)));
        View bobs = row(list, 0);
        assertEquals("Bob Ray", text(bobs, R.id.username));
        // a new message from Cat moves her row above Bob's, which is not bound again
        put("mychats/" + ann + "/" + cat, entry(cat, "Image", "image", "received", "unseen", 0));
        assertEquals("Cat Kim", text(row(list, 0), R.id.username));

        // The held view of bob's row must mark bob's chat seen, not the chat now at its old
        // position.
        bobs.performClick();
        idle();
        assertEquals("seen", value("mychats/" + ann + "/" + bob + "/status"));
        assertEquals("unseen", value("mychats/" + ann + "/" + cat + "/status"));

        // Bob's row was bound again at 1; an older time moves Cat's row below it once more
        bobs = row(list, 1);
        // cat's entry, now 10 minutes old, sorts below bob's again; deleting through bob's view
        // must remove only bob's entry.
        put("mychats/" + ann + "/" + cat, entry(cat, "Image", "image", "received", "unseen", 10));
        assertEquals("Bob Ray", text(row(list, 0), R.id.username));
        bobs.performLongClick();
        bobs.findViewById(R.id.delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(value("mychats/" + ann + "/" + bob));
        assertNotNull(value("mychats/" + ann + "/" + cat));
    }

    @Test
    public void leavingBeforeTheDeleteCompletesKeepsTheAppRunning() {
        put("mychats/" + ann + "/" + bob, entry(bob, "Image", "image", "received", "seen", 0));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup();
        View item = row(chatsTab(main.get()), 0);
        item.performLongClick();
        item.findViewById(R.id.delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen is destroyed before idle() lets the delete finish; the entry must still go
        // away without a crash.
        main.pause().stop().destroy();
        idle();
        assertNull(value("mychats/" + ann + "/" + bob));
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnChat() {
        for (int k = 0; k < 25; k++) {
            put("users/u" + k, map("userid", "u" + k, "Name", "User " + k));
            // Entry k is k minutes old, so u0 is on top and uk sits in row k.
            put("mychats/" + ann + "/u" + k, entry("u" + k, "Image", "image", "received", "seen", k));
        }
        RecyclerView list = chatsTab(start(MainActivity.class, intent(MainActivity.class)));
        FriendsListTest.scrollThrough(list);
        // the chats scrolled away change; their rows now show other chats
        for (int k = 0; k < 12; k++) {
            put("users/u" + k + "/Name", "Renamed");
            put("mychats/" + ann + "/u" + k + "/status", "unseen");
        }
        for (int k = 15; k < 25; k++) {
            View r = row(list, k);
            assertEquals("User " + k, text(r, R.id.username));
            assertNotEquals(RED, ((TextView) r.findViewById(R.id.chat_message)).getCurrentTextColor());
        }
    }

    @Test
    public void timeShowsHowLongAgo() {
        // Paired by index: 61 minutes reads "an hr", 1500 minutes (25 hours) reads "yest..", 4320
        // reads "3 days", 20160 reads "2 wks", 87840 reads "2 mon" and 1152000 reads "2 yrs".
        long[] minutes = {0, 5, 61, 180, 1500, 4320, 20160, 87840, 1152000};
        String[] shown = {"now", "5 min", "an hr", "3 hrs", "yest..", "3 days", "2 wks", "2 mon", "2 yrs"};
        for (int k = 0; k < minutes.length; k++) {
            put("mychats/" + ann + "/u" + k, entry("u" + k, "Changed chat theme", "image", "sent", "seen", minutes[k]));
        }
        RecyclerView list = chatsTab(start(MainActivity.class, intent(MainActivity.class)));
        // Entries sort newest first, so row k carries minutes[k].
        for (int k = 0; k < minutes.length; k++) {
            assertEquals(shown[k], text(row(list, k), R.id.time));
        }
        // This last message is shown as stored, not decrypted.
        assertEquals("Changed chat theme", text(row(list, 0), R.id.chat_message));
    }
}
