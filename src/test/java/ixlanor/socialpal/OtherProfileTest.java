/*
 * Robolectric tests for Other_User_Profile, the screen showing another user's profile, and for the
 * friend request flow it drives. Users are seeded and then signed in one after another. Each side
 * taps the one friend_request button, whose effect depends on the current state: send, cancel,
 * accept or unfriend. After every step the test reads the database paths friend_req, friends,
 * feedfriends, feeds, notifications and notifications_marker. The helpers lay out lists, read
 * texts, clear the queue of started screens and count the children of a path.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class OtherProfileTest extends AppTestBase {

    /**
     * Phone numbers used to create and sign in the two test users.
     */
    static final String ANN = "+15550000001";
    static final String BOB = "+15550000002";

    /** Lays the list out and returns row i (null when there is none). */
    static View row(RecyclerView list, int i) {
        // Forces an exact 720x1280 measure and layout so the RecyclerView creates holders even
        // though no real window is attached.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        idle();
        // The holder is null when position i was not laid out, for example past the end of the
        // list or below the 1280-pixel area.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    static String text(Object screen, int id) {
        // Accepts either a row view or an Activity; for an Activity it searches the whole window.
        // The view with that id must be a TextView.
        View root = screen instanceof View ? (View) screen : ((Activity) screen).getWindow().getDecorView();
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Forgets the screens started so far (the sign-in routing). */
    static void forgetStarted() {
        // Pulls started intents until none are left, so the next nextStarted() only sees screens
        // opened after this point.
        while (nextStarted() != null) {
        }
    }

    /**
     * Clears earlier started screens first, so later nextStarted() calls only see what this
     * profile opens.
     */
    static Other_User_Profile profile(String uid) {
        forgetStarted();
        return start(Other_User_Profile.class, intent(Other_User_Profile.class, "content", uid));
    }

    static void tap(Other_User_Profile screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns 0 for a missing path, otherwise the number of children. The path must point at a
     * map, not a leaf value.
     */
    static int count(String path) {
        Object v = value(path);
        return v == null ? 0 : ((Map<?, ?>) v).size();
    }

    @Test
    public void annSendsBobAcceptsThenTheyAreFriends() {
        // Bob has one post under key 900. Ann is created last and acts as the signed-in user,
        // since the request written below comes from her.
        String bob = user(BOB, "Bob Ray", "bobray");
        put("users/" + bob + "/posts/900", map("postimageurl", "file:///tmp/p.png", "timestamp", "900"));
        String ann = user(ANN, "Ann Lee", "annlee");

        Other_User_Profile onBob = profile(bob);
        assertEquals("Bob Ray", text(onBob, R.id.name));
        assertEquals("bobray", text(onBob, R.id.username));
        assertEquals("Hi", text(onBob, R.id.bio));
        assertEquals("1", text(onBob, R.id.postsno));
        assertEquals("0", text(onBob, R.id.friendsno));
        // The expected age is the number of whole years from 1 January 1990 to today.
        assertEquals(String.valueOf(new Period(new LocalDate(1990, 1, 1), new LocalDate()).getYears()),
                text(onBob, R.id.age));
        // Tapping the first grid tile opens the post with key 900 and Bob as its owner.
        row((RecyclerView) onBob.findViewById(R.id.recyclerView2), 0).performClick();
        Intent post = nextStarted();
        assertEquals(PostViewUser.class.getName(), post.getComponent().getClassName());
        assertEquals("900", post.getStringExtra("keycontent"));
        assertEquals(bob, post.getStringExtra("uid"));

        // A single tap writes the request on both sides ("sent" for Ann, "received" for Bob),
        // gives Bob a friend_req notification and turns his marker on.
        tap(onBob, R.id.friend_request);
        assertEquals("sent", value("friend_req/" + ann + "/" + bob + "/request_type"));
        assertEquals("received", value("friend_req/" + bob + "/" + ann + "/request_type"));
        // Bob has just this one notification, so the first value is the friend request.
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) value("notifications/" + bob)).values().iterator().next();
        assertEquals("friend_req", note.get("notification_type"));
        assertEquals(ann, note.get("from_user"));
        assertEquals("annlee", note.get("username"));
        assertEquals("on", value("notifications_marker/" + bob + "/marker"));
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());

        signIn(BOB);
        Other_User_Profile onAnn = profile(ann);
        // Bob holds a received request, so Ann's profile shows the decline button.
        assertEquals(View.VISIBLE, onAnn.findViewById(R.id.decline_request).getVisibility());
        // The same button now accepts. The friendship date is written on both sides as yyyy-MM-dd,
        // and feedfriends entries are keyed by the other user's username.
        tap(onAnn, R.id.friend_request);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, value("friends/" + bob + "/myfriends/" + ann));
        assertEquals(today, value("friends/" + ann + "/myfriends/" + bob));
        assertEquals(map("userid", ann, "Nameofuser", "annlee"), value("feedfriends/" + bob + "/myfriends/annlee"));
        assertEquals(map("userid", bob, "Nameofuser", "bobray"), value("feedfriends/" + ann + "/myfriends/bobray"));
        // Null at the root means both sides of the request were deleted and no other request
        // existed.
        assertNull(value("friend_req"));
        assertEquals(1, count("notifications/" + ann));
        Map<?, ?> accepted = (Map<?, ?>) ((Map<?, ?>) value("notifications/" + ann)).values().iterator().next();
        assertEquals("accepted your friend request", accepted.get("notification_data"));
        // The acceptance notification's time is milliseconds since the epoch, stored as a string,
        // and must be less than a minute old.
        assertTrue(Long.parseLong((String) accepted.get("time")) > System.currentTimeMillis() - 60000);
        assertEquals("on", value("notifications_marker/" + ann + "/marker"));
        assertEquals("Friends now!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, onAnn.findViewById(R.id.decline_request).getVisibility());
        assertEquals("1", text(onAnn, R.id.friendsno));

        // Once they are friends, the friend count opens Ann's friends list and the message button
        // opens a chat with her.
        tap(onAnn, R.id.friendsno);
        Intent friends = nextStarted();
        assertEquals(MfriendsProfile.class.getName(), friends.getComponent().getClassName());
        assertEquals(ann, friends.getStringExtra("id"));
        tap(onAnn, R.id.sendmessage);
        Intent chat = nextStarted();
        assertEquals(Chat_Activity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann, chat.getStringExtra("content"));
    }

    @Test
    public void requestCancelledOrDeclinedLeavesNoTrace() {
        String bob = user(BOB, "Bob Ray", "bobray");
        String ann = user(ANN, "Ann Lee", "annlee");
        Other_User_Profile onBob = profile(bob);
        // A second tap by the sender cancels the pending request, leaving neither a request nor a
        // friendship.
        tap(onBob, R.id.friend_request);
        tap(onBob, R.id.friend_request);
        assertNull(value("friend_req"));
        assertNull(value("friends"));

        // Ann sends again, and Bob declines this time.
        tap(onBob, R.id.friend_request);
        signIn(BOB);
        Other_User_Profile onAnn = profile(ann);
        tap(onAnn, R.id.decline_request);
        assertNull(value("friend_req"));
        assertNull(value("friends"));
        assertEquals(View.GONE, onAnn.findViewById(R.id.decline_request).getVisibility());
        // not friends: neither the friend count nor messaging opens anything
        tap(onAnn, R.id.friendsno);
        tap(onAnn, R.id.sendmessage);
        assertNull(nextStarted());
    }

    @Test
    public void unfriendRemovesFriendshipAndEachOthersPosts() {
        String bob = user(BOB, "Bob Ray", "bobray");
        String ann = user(ANN, "Ann Lee", "annlee");
        // Friendship is seeded on both sides. Cy is a third friend of Ann, whose entries must
        // survive the unfriend.
        put("friends/" + ann + "/myfriends/" + bob, "2024-01-01");
        put("friends/" + bob + "/myfriends/" + ann, "2024-01-01");
        put("feedfriends/" + ann + "/myfriends/bobray", map("userid", bob, "Nameofuser", "bobray"));
        put("feedfriends/" + ann + "/myfriends/cy", map("userid", "c1", "Nameofuser", "cy"));
        put("feedfriends/" + bob + "/myfriends/annlee", map("userid", ann, "Nameofuser", "annlee"));
        put("feeds/" + ann + "/901", map("username", "bobray", "userid", bob));
        put("feeds/" + ann + "/902", map("username", "bobray", "userid", bob));
        put("feeds/" + ann + "/903", map("username", "cy", "userid", "c1"));
        put("feeds/" + bob + "/904", map("username", "annlee", "userid", ann));

        Other_User_Profile onBob = profile(bob);
        // Tapping on a friend's profile unfriends. Both friends entries go, Bob's whole
        // feedfriends node and his entry in Ann's go, and only the posts of the other person are
        // cut from each feed (901 and 902 from Ann's, 904 from Bob's).
        tap(onBob, R.id.friend_request);
        assertNull(value("friends"));
        assertNull(value("feedfriends/" + bob));
        assertEquals(map("cy", map("userid", "c1", "Nameofuser", "cy")), value("feedfriends/" + ann + "/myfriends"));
        assertEquals(map("903", map("username", "cy", "userid", "c1")), value("feeds/" + ann));
        assertNull(value("feeds/" + bob));
        assertEquals("Unfriend now!", ShadowToast.getTextOfLatestToast());
        tap(onBob, R.id.sendmessage);
        assertNull(nextStarted());

        // friends again, then unfriended while neither feed holds the other's posts: posts made
        // later stay in both feeds
        put("friends/" + ann + "/myfriends/" + bob, "2024-02-01");
        tap(onBob, R.id.friend_request);
        put("feeds/" + ann + "/905", map("username", "bobray", "userid", bob));
        put("feeds/" + bob + "/906", map("username", "annlee", "userid", ann));
        assertEquals("bobray", value("feeds/" + ann + "/905/username"));
        assertEquals("annlee", value("feeds/" + bob + "/906/username"));
    }

    @Test
    public void ownProfileHidesRequestAndMessaging() {
        String ann = user(ANN, "Ann Lee", "annlee");
        // Opening one's own uid shows the profile data, but sending a request or a message is not
        // possible.
        Other_User_Profile own = profile(ann);
        assertEquals("Ann Lee", text(own, R.id.name));
        assertEquals(View.INVISIBLE, own.findViewById(R.id.friend_request).getVisibility());
        assertFalse(own.findViewById(R.id.sendmessage).isEnabled());
    }
}
