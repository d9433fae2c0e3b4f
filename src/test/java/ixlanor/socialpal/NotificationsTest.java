/*
 * Robolectric tests for the notifications tab, which is MainActivity's tab 2 and a ThreeFragment.
 * Notifications are written straight into the database under notifications/<uid>, then the app is
 * started and the tab's rows, its unread marker and the screens each tap opens are checked. The
 * first test covers display order, the marker turning off and routing by notification_type. The
 * second checks that recycled rows keep their own sender's avatar. Seeding, row, tab and tap
 * helpers come from FeedTest and ExploreTest.
 */
package ixlanor.socialpal;

import static ixlanor.socialpal.ExploreTest.tap;
import static ixlanor.socialpal.FeedTest.MIN;
import static ixlanor.socialpal.FeedTest.cls;
import static ixlanor.socialpal.FeedTest.post;
import static ixlanor.socialpal.FeedTest.row;
import static ixlanor.socialpal.FeedTest.tab;
import static ixlanor.socialpal.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationsTest extends AppTestBase {

    /**
     * Adds one notification for user to, so several calls for one user build a list rather than
     * replacing each other.
     */
    static void note(String to, Map<String, Object> notification) {
        // The key comes from push() on the user's notifications node, so every call gets a fresh
        // child key instead of overwriting the previous notification.
        put("notifications/" + to + "/" + ref("notifications/" + to).push().getKey(), notification);
    }

    @Test
    public void newestFirstMarkerOffAndTapsRouteByType() {
        String bea = user("+15550002222", "Bea Cruz", "beacruz");
        String gus = user("+15550004444", "Gus Moe", "gusmoe");
        String me = user("+15550003333", "Ann Lee", "annlee");
        // All three notifications share this time string, so the display order checked below
        // cannot be decided by time alone.
        String now = String.valueOf(System.currentTimeMillis());
        // The post is ten minutes old. Its image URL is read back from what post() stored, so the
        // like and comment notifications point at the same picture the post has.
        String ts = post(me, "annlee", "mine", System.currentTimeMillis() - 10 * MIN);
        String url = (String) value("users/" + me + "/posts/" + ts + "/postimageurl");
        note(me, map("from_user", bea, "notification_data", "liked your post", "notification_type", "post_like",
                "postid", ts, "postImageURL", url, "time", now, "username", "beacruz"));
        note(me, map("from_user", bea, "notification_data", "commented on your post", "notification_type", "post_comment",
                "postid", ts, "postImageURL", url, "to_user", me, "time", now, "username", "beacruz"));
        note(me, map("from_user", gus, "notification_data", "sent you a friend request", "notification_type", "friend_req",
                "time", now, "username", "gusmoe"));
        // The marker starts "on" so the test can see that opening the tab turns it off and removes
        // the tab's icon.
        put("notifications_marker/" + me + "/marker", "on");

        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // Before tab 2 is shown, the "on" marker gives the tab an icon.
        assertNotNull(tabs.getTabAt(2).getIcon());
        ThreeFragment alerts = tab(main, 2, ThreeFragment.class);
        assertEquals("off", value("notifications_marker/" + me + "/marker"));
        assertNull(tabs.getTabAt(2).getIcon());

        // The friend request was written last. It sits at adapter position 2, yet the check below
        // expects it to be laid out highest, so the newest entry shows on top.
        View friendReq = row(alerts, R.id.recyclerView, 2);
        View comment = row(alerts, R.id.recyclerView, 1);
        View like = row(alerts, R.id.recyclerView, 0);
        assertTrue(friendReq.getTop() < comment.getTop() && comment.getTop() < like.getTop());
        assertEquals("gusmoe", text(friendReq, R.id.username));
        assertEquals("sent you a friend request", text(friendReq, R.id.notification_data));
        assertEquals("beacruz", text(like, R.id.username));
        // A friend request has no post, so its picture slot is hidden but still takes space. Post
        // notifications show the picture.
        assertEquals(View.INVISIBLE, friendReq.findViewById(R.id.postimage).getVisibility());
        assertEquals(View.VISIBLE, like.findViewById(R.id.postimage).getVisibility());

        // A like row opens the post itself: PostViewUser gets the post key as keycontent and the
        // owner as uid. The row's picture opens the same screen.
        Intent open = tap(like);
        assertEquals(PostViewUser.class.getName(), cls(open));
        assertEquals(ts, open.getStringExtra("keycontent"));
        assertEquals(me, open.getStringExtra("uid"));
        assertEquals(me, tap(like.findViewById(R.id.postimage)).getStringExtra("uid"));
        // A comment row goes to the comment screen, keyed by timestamp and the post owner's hisid.
        // Its picture still opens the post.
        open = tap(comment);
        assertEquals(Comment_screen.class.getName(), cls(open));
        assertEquals(ts, open.getStringExtra("timestamp"));
        assertEquals(me, open.getStringExtra("hisid"));
        open = tap(comment.findViewById(R.id.postimage));
        assertEquals(PostViewUser.class.getName(), cls(open));
        assertEquals(ts, open.getStringExtra("keycontent"));
        assertEquals(me, open.getStringExtra("uid"));
        // Friend request rows, and the username or avatar of any row, open the sender's profile
        // with the sender's uid in content.
        open = tap(friendReq);
        assertEquals(Other_User_Profile.class.getName(), cls(open));
        assertEquals(gus, open.getStringExtra("content"));
        assertEquals(bea, tap(comment.findViewById(R.id.username)).getStringExtra("content"));
        open = tap(friendReq.findViewById(R.id.imageView));
        assertEquals(Other_User_Profile.class.getName(), cls(open));
        assertEquals(gus, open.getStringExtra("content"));
    }

    @Test
    public void reusedRowsLoadOnlyTheirSendersAvatar() {
        String me = user("+15550003333", "Ann Lee", "annlee");
        // Twenty-five senders, s10 to s34, each with an avatar URL and a friend request
        // notification.
        for (int k = 10; k < 35; k++) {
            put("users/s" + k + "/ProfileImageURL", "file:///tmp/s" + k + ".png");
            note(me, map("from_user", "s" + k, "notification_data", "sent you a friend request",
                    "notification_type", "friend_req", "username", "s" + k));
        }
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        RecyclerView list = (RecyclerView) tab(main, 2, ThreeFragment.class).getView().findViewById(R.id.recyclerView);
        // The visible children are read only after scrolling, when their holders may already have
        // served other positions.
        FriendsListTest.scrollThrough(list);
        List<String> shown = new ArrayList<>();
        for (int c = 0; c < list.getChildCount(); c++) {
            shown.add(text(list.getChildAt(c), R.id.username));
        }
        // Only senders that are not on screen get new URLs. A reused row that still reacted to a
        // former sender's data would then take a URL that is not its own.
        for (int k = 10; k < 35; k++) {
            if (!shown.contains("s" + k)) {
                put("users/s" + k + "/ProfileImageURL", "file:///tmp/new" + k + ".png");
            }
        }
        // each row loads the avatar of its own notification's sender
        for (int c = 0; c < list.getChildCount(); c++) {
            // Child c of the list matches shown.get(c), because both loops walk the children in
            // the same order.
            ThreeFragment.FavActivityViewHolder row =
                    (ThreeFragment.FavActivityViewHolder) list.getChildViewHolder(list.getChildAt(c));
            assertEquals(value("users/" + shown.get(c) + "/ProfileImageURL"), row.prourl);
        }
    }
}
