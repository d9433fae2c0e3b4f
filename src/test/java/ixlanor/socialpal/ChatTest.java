/*
 * Tests the one-to-one chat screen through the database paths it writes and the views it shows.
 * Each test starts from two friends, with the later-created user, ann, signed in and chatting with
 * bob. Stored messages are checked under chats/<me>/<other>/messages for both sides and decrypted
 * with CRYPT. List entries are checked under mychats and notices under notifications_chat.
 * Switching sides means finishing the screen, signing in with the other phone and opening a new
 * chat. Picture features run through crop(), which feeds the chosen image back through the
 * activity lifecycle.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import se.simbio.encryption.Encryption;

public class ChatTest extends AppTestBase {

    /**
     * CRYPT must use the same key, salt and IV as the app's encryption; otherwise decryptOrNull
     * returns null and every decrypted-text assertion fails.
     */
    static final byte[] IV = {(byte) 0xA7, (byte) 0xED, (byte) 0x11, (byte) 0xAD, (byte) 0x56, (byte) 0x6A, (byte) 0xE1, (byte) 0x1E,
            (byte) 0xFB, (byte) 0x91, (byte) 0x3D, (byte) 0xB5, (byte) 0xAC, (byte) 0x5F, (byte) 0x78, (byte) 0xCB};
    static final Encryption CRYPT = Encryption.getDefault("YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPTION_SALT", IV);

    /**
     * The two users' uids as returned by user().
     */
    String ann, bob;

    @Before
    public void twoFriends() {
        // bob is created first so that ann, created last, is the one left signed in.
        bob = user("+15550000002", "Bob Ray", "bobray");
        ann = user("+15550000001", "Ann Lee", "annlee");
        befriend(ann, "annlee", bob, "bobray");
    }

    /** The friendship as Other_User_Profile's accept writes it (names without spaces equal the usernames here). */
    static void befriend(String a, String aUsername, String b, String bUsername) {
        // Writes both directions of the friendship and of the feed list; the feed entries are
        // keyed by username and have the fields Sendto_Item reads.
        put("friends/" + a + "/myfriends/" + b, "2024-01-01");
        put("friends/" + b + "/myfriends/" + a, "2024-01-01");
        put("feedfriends/" + a + "/myfriends/" + bUsername, map("userid", b, "Nameofuser", bUsername));
        put("feedfriends/" + b + "/myfriends/" + aUsername, map("userid", a, "Nameofuser", aUsername));
    }

    static Chat_Activity chat(String with) {
        return chatScreen(with).get();
    }

    static ActivityController<Chat_Activity> chatScreen(String with) {
        ActivityController<Chat_Activity> screen = Robolectric.buildActivity(Chat_Activity.class,
                intent(Chat_Activity.class, "content", with)).setup();
        idle();
        return screen;
    }

    static RecyclerView.ViewHolder row(View root, int position) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerView);
        // scrollToPosition only records a request; the explicit measure and layout at 720x1280 px
        // make the list bind that row. That size is the configured 360dp by 640dp at xhdpi, times
        // two. Without the layout pass, findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> only(String path) {
        // Message keys are generated by the app and not known to the test, so this checks there is
        // exactly one child and returns it; an absent path fails with a NullPointerException.
        Map<String, Object> node = (Map<String, Object>) value(path);
        assertEquals(1, node.size());
        return (Map<String, Object>) node.values().iterator().next();
    }

    static Uri picture() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
        // 1000 by 800 pixels, larger than the compressed copy that
        // attachSendsACompressedPictureThatOpensFullScreen expects.
        Bitmap bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * The cropper stand-in covers the screen that started it and returns a picture: the screen is
     * stopped, restarted and gets the result before it resumes, in Android's order.
     */
    static void crop(ActivityController<? extends Activity> screen) throws IOException {
        Intent cropper = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropper.getComponent().getClassName());
        // idle() after stopping lets work posted during pause and stop run before the screen comes
        // back.
        screen.pause().stop();
        idle();
        screen.restart();
        shadowOf(screen.get()).receiveResult(cropper, Activity.RESULT_OK, new Intent().setData(picture()));
        screen.resume();
        idle();
    }

    @Test
    public void textGoesEncryptedToBothSidesAndTheOtherReadsIt() {
        Chat_Activity mine = chat(bob);
        ((TextView) mine.findViewById(R.id.message_text)).setText("Hello there");
        mine.findViewById(R.id.send_message).performClick();
        idle();

        Map<String, Object> stored = only("chats/" + ann + "/" + bob + "/messages");
        assertEquals(stored, only("chats/" + bob + "/" + ann + "/messages"));
        // Differing from the typed text shows the stored copy is encrypted, while the next line
        // proves it decrypts back.
        assertNotEquals("Hello there", stored.get("currentmessage"));
        assertEquals("Hello there", CRYPT.decryptOrNull((String) stored.get("currentmessage")));
        assertEquals("text", stored.get("messagetype"));
        assertEquals(ann, stored.get("senderid"));
        // The sender's list entry is marked sent, and the receiver's is marked received and
        // unseen; lastmessage keeps the encrypted form, while the notice carries plain text and
        // the sender's username.
        assertEquals("sent", value("mychats/" + ann + "/" + bob + "/type"));
        assertEquals("received", value("mychats/" + bob + "/" + ann + "/type"));
        assertEquals("unseen", value("mychats/" + bob + "/" + ann + "/status"));
        assertEquals(stored.get("currentmessage"), value("mychats/" + bob + "/" + ann + "/lastmessage"));
        assertEquals("on", value("chats_marker/" + bob + "/marker"));
        assertEquals("Hello there", only("notifications_chat/" + bob).get("currentmessage"));
        assertEquals("annlee", only("notifications_chat/" + bob).get("username"));

        mine.finish();
        // Signing in with bob's phone makes bob the current user, so the new screen reads bob's
        // copy of the chat and marks it seen on opening.
        signIn("+15550000002");
        Chat_Activity theirs = chat(ann);
        assertEquals("seen", value("mychats/" + bob + "/" + ann + "/status"));
        View bubble = row(theirs.getWindow().getDecorView(), 0).itemView;
        assertEquals("Hello there", text(bubble, R.id.message_item_text));
        assertEquals(Color.WHITE, ((TextView) bubble.findViewById(R.id.message_item_text)).getCurrentTextColor());
    }

    @Test
    public void emptyTextSendsNothingAndTypingAndOnlineShowBothWays() {
        Chat_Activity mine = chat(bob);
        // The field is still empty, so the click must write no message and no chats list entry.
        mine.findViewById(R.id.send_message).performClick();
        idle();
        assertNull(value("chats/" + ann + "/" + bob));
        // opening the chat made no chats list entry
        assertNull(value("mychats/" + ann));

        EditText field = (EditText) mine.findViewById(R.id.message_text);
        // A touch-down reaches the field before typing, as on a device.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.setText("Hel");
        idle();
        // Typing records the typing text and whom it is aimed at; clearing the field leaves a
        // single space rather than removing the node.
        assertEquals(map("typing", "typing...", "with", bob), value("users/" + ann + "/types"));
        field.setText("");
        idle();
        assertEquals(" ", value("users/" + ann + "/types/typing"));

        // The indicator follows bob's typing state only when its "with" names ann; typing aimed at
        // someone else leaves it empty.
        put("users/" + bob + "/types", map("typing", "typing...", "with", "someone-else"));
        assertEquals("", text(mine.getWindow().getDecorView(), R.id.online_green));
        put("users/" + bob + "/types/with", ann);
        assertEquals("typing...", text(mine.getWindow().getDecorView(), R.id.online_green));

        View dot = mine.findViewById(R.id.online_stat);
        assertEquals(View.INVISIBLE, dot.getVisibility());
        put("users/" + bob + "/online", "online");
        assertEquals(View.VISIBLE, dot.getVisibility());
        // while Bob is online the notice waits for the last message
        field.setText("Hey");
        mine.findViewById(R.id.send_message).performClick();
        idle();
        field.setText("Hi");
        mine.findViewById(R.id.send_message).performClick();
        idle();
        assertNull(value("notifications_chat/" + bob));
        put("users/" + bob + "/online", "offline");
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertEquals("Hi", only("notifications_chat/" + bob).get("currentmessage"));
    }

    @Test
    public void aNotificationForAnotherChatOpensThatChat() throws Exception {
        // cat is not a friend of ann; the chat opens from the notice alone.
        put("users/cat", map("userid", "cat", "username", "catkim", "online", "offline"));
        ActivityController<Chat_Activity> screen = chatScreen(bob);
        Intent notice = intent(Chat_Activity.class, "from_user_id", "cat");
        screen.newIntent(notice);
        // Android makes a recreated activity with the intent it last set; Robolectric with its first one
        Field first = ComponentController.class.getDeclaredField("intent");
        first.setAccessible(true);
        first.set(screen, notice);
        idle();
        Chat_Activity shown = screen.get();
        assertEquals("catkim", text(shown.getWindow().getDecorView(), R.id.username));
        ((TextView) shown.findViewById(R.id.message_text)).setText("Hi Cat");
        shown.findViewById(R.id.send_message).performClick();
        idle();
        assertEquals("Hi Cat", CRYPT.decryptOrNull((String) only("chats/" + ann + "/cat/messages").get("currentmessage")));
        assertNull(value("chats/" + ann + "/" + bob));
    }

    @Test
    public void swipeLoadsOlderMessages() throws Exception {
        Map<String, Object> messages = new HashMap<>();
        // String.format("m%02d") gives keys m00..m44, whose text order matches k, so message order
        // equals key order.
        for (int k = 0; k < 45; k++) {
            messages.put(String.format("m%02d", k), map("currentmessage", CRYPT.encryptOrNull("hi " + k),
                    "messagetype", "text", "seen", "unseen", "senderid", bob, "time", "1:00 PM"));
        }
        put("chats/" + ann + "/" + bob + "/messages", messages);
        Chat_Activity mine = chat(bob);
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.recyclerView);
        // Only the newest 40 load first: 45 - 40 = 5, so row 0 holds "hi 5".
        assertEquals(40, list.getAdapter().getItemCount());
        assertEquals("hi 5", text(row(list, 0).itemView, R.id.message_item_text));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mine.findViewById(R.id.swipe_layout_chat);
        // SwipeRefreshLayout has no getter for its listener, so it is read by field name;
        // setRefreshing(true) first mirrors a real swipe before onRefresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        // After the refresh all 45 are shown, the oldest ("hi 0") on top, and the spinner is
        // turned off.
        assertEquals(45, list.getAdapter().getItemCount());
        assertEquals("hi 0", text(row(list, 0).itemView, R.id.message_item_text));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void attachSendsACompressedPictureThatOpensFullScreen() throws IOException {
        ActivityController<Chat_Activity> screen = chatScreen(bob);
        screen.get().findViewById(R.id.attach).performClick();
        crop(screen);

        Map<String, Object> sent = only("chats/" + ann + "/" + bob + "/messages");
        assertEquals(sent, only("chats/" + bob + "/" + ann + "/messages"));
        assertEquals("image", sent.get("messagetype"));
        String url = (String) sent.get("currentmessage");
        Bitmap stored = BitmapFactory.decodeFile(Uri.parse(url).getPath());
        // The stored file is smaller in both sides than the 1000 by 800 original, showing that it
        // was compressed.
        assertTrue(stored.getWidth() < 1000 && stored.getHeight() < 800);
        // The list entry and the notice show "Image" instead of the picture URL.
        assertEquals("Image", value("mychats/" + ann + "/" + bob + "/lastmessage"));
        assertEquals("received", value("mychats/" + bob + "/" + ann + "/type"));
        assertEquals("Image", only("notifications_chat/" + bob).get("currentmessage"));

        // Tapping the picture opens ShowPic with its URL and the "msg" marker.
        row(screen.get().getWindow().getDecorView(), 0).itemView.performClick();
        idle();
        Intent show = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ShowPic.class.getName(), show.getComponent().getClassName());
        assertEquals(url, show.getStringExtra("content"));
        assertEquals("msg", show.getStringExtra("id"));

        // the chat, left and then deleted from the chats list, opens nothing more
        shadowOf(screen.get()).clearNextStartedActivities();
        // Destroying the screen before deleting the chat checks that its listeners launch nothing
        // afterwards.
        screen.pause().stop().destroy();
        put("chats/" + ann + "/" + bob, null);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void aTappedPictureOpensItselfAfterANewerMessage() {
        Map<String, Object> messages = new HashMap<>();
        for (int k = 0; k < 40; k++) {
            // Messages m00..m37 are text, and m38 and m39 are pictures.
            boolean text = k < 38;
            messages.put(String.format("m%02d", k), map("currentmessage", text ? CRYPT.encryptOrNull("hi " + k) : "file:///tmp/pic" + k + ".png",
                    "messagetype", text ? "text" : "image", "seen", "unseen", "senderid", bob, "time", "1:00 PM"));
        }
        put("chats/" + ann + "/" + bob + "/messages", messages);
        Chat_Activity mine = chat(bob);
        // Before the new message, rows 0..39 hold m00..m39, so row 38 is pic38. After m40 arrives,
        // m38 moves to row 37 and row 38 holds pic39. The held view must still open pic38, not
        // whatever now sits at its old position.
        View picture = row(mine.getWindow().getDecorView(), 38).itemView;
        // the newest 40 are shown: the new message pushes the oldest out and every row up one
        put("chats/" + ann + "/" + bob + "/messages/m40", map("currentmessage", CRYPT.encryptOrNull("hi 40"),
                "messagetype", "text", "seen", "unseen", "senderid", bob, "time", "1:01 PM"));
        picture.performClick();
        idle();
        assertEquals("file:///tmp/pic38.png", shadowOf(mine).getNextStartedActivity().getStringExtra("content"));
    }

    @Test
    public void chatThemeIsUploadedForBothSides() throws IOException {
        ActivityController<Chat_Activity> screen = chatScreen(bob);
        // The setback button starts the cropper for a theme picture rather than a message.
        screen.get().findViewById(R.id.setback).performClick();
        crop(screen);

        // The theme URL points at a non-empty file and is written to both sides' chattheme, with
        // no message added.
        String url = (String) value("chats/" + ann + "/" + bob + "/chattheme/themeurl");
        assertTrue(new File(Uri.parse(url).getPath()).length() > 0);
        assertEquals(url, value("chats/" + bob + "/" + ann + "/chattheme/themeurl"));
        assertNull(value("chats/" + ann + "/" + bob + "/messages"));
        assertEquals(url, screen.get().theme);
        // The other side's list entry and notice both carry "Changed chat theme".
        assertEquals("Changed chat theme", value("mychats/" + bob + "/" + ann + "/lastmessage"));
        assertEquals("Changed chat theme", only("notifications_chat/" + bob).get("currentmessage"));

        screen.get().finish();
        signIn("+15550000002");
        // The other user opening the chat loads the same theme from the database.
        assertEquals(url, chat(ann).theme);
    }

    @Test
    public void messageAdapterShowsEachTextInTheSendersBubble() {
        Chat_Activity mine = chat(bob);
        // Each ChatItem takes the message, its type, seen state, sender uid and time, in that
        // order.
        MessageAdapter adapter = new MessageAdapter(Arrays.asList(
                new ChatItem("mine", "text", "seen", ann, "1:00 PM"),
                new ChatItem("yours", "text", "seen", bob, "1:01 PM")));
        RecyclerView list = new RecyclerView(mine);
        list.setLayoutManager(new LinearLayoutManager(mine));
        // One holder is bound twice, so each bind must hide the bubble it does not use; a message
        // from ann, the signed-in user, goes in chat_me.
        MessageAdapter.MessageViewHolder holder = adapter.createViewHolder(list, 0);

        adapter.bindViewHolder(holder, 1);
        assertEquals("yours", holder.chat_other.getText().toString());
        assertEquals(View.VISIBLE, holder.chat_other.getVisibility());
        assertEquals(View.GONE, holder.chat_me.getVisibility());
        adapter.bindViewHolder(holder, 0);
        assertEquals("mine", holder.chat_me.getText().toString());
        assertEquals(View.VISIBLE, holder.chat_me.getVisibility());
        assertEquals(View.GONE, holder.chat_other.getVisibility());
    }
}
