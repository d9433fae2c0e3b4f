/*
 * Drives the comment screen of one seeded post against the test database. It checks that the
 * seeded comment shows with its author and zero likes, and that a blank comment writes nothing. A
 * real comment is expected to be stored under the signed-in user along with a notification and
 * marker for the post's author. The heart should toggle a like stored under the comment, and the
 * like count should open the likers list, whose row opens a profile. row and heart are static so
 * other tests can reuse them.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Map;

public class CommentTest extends AppTestBase {

    /**
     * Scans the rendered rows of the recycler view and returns the first whose comment text equals
     * the string exactly. With duplicate texts the earlier row wins. It fails the test instead of
     * returning null, so callers can use the result directly.
     */
    static View row(android.app.Activity screen, String comment) {
        for (View row : HashTagTest.rows(screen, R.id.recyclerView)) {
            if (LikesTest.text(row, R.id.comment).equals(comment)) {
                return row;
            }
        }
        throw new AssertionError("no row " + comment);
    }

    /**
     * Reads, through Robolectric's shadow, the resource id the heart's drawable was created from,
     * which tells the filled heart from the outline one.
     */
    static int heart(View row) {
        return Shadows.shadowOf(((ImageView) row.findViewById(R.id.heart)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void commentsListSendNotifyAndLike() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = PostViewTest.seedPost(author, "Sunset");
        String url = (String) value("users/" + author + "/posts/" + ts + "/postimageurl");
        String comments = "users/" + author + "/posts/" + ts + "/comments";
        put(comments + "/c1", map("comment", "Hi", "userid", author, "time", "1"));

        Comment_screen screen = start(Comment_screen.class,
                intent(Comment_screen.class, "timestamp", ts, "hisid", author, "cx", "1", "cy", "2"));
        View first = row(screen, "Hi");
        assertEquals("Bo Chan", LikesTest.text(first, R.id.username));
        assertEquals("0 likes", LikesTest.text(first, R.id.likes_count));

        EditText text = (EditText) screen.findViewById(R.id.comment_text);
        // A whitespace-only comment is expected to write nothing: the comments node still holds
        // only c1 and no notifications node appears.
        text.setText("  ");
        PostViewTest.click(screen, R.id.send_comment);
        assertEquals(1, ((Map<?, ?>) value(comments)).size());
        assertNull(value("notifications"));

        text.setText("Nice!");
        PostViewTest.click(screen, R.id.send_comment);
        assertEquals("", text.getText().toString());
        Map<?, ?> all = (Map<?, ?>) value(comments);
        assertEquals(2, all.size());
        // The new comment's push key is unknown to the test, so removing c1 leaves it as the only
        // value.
        all.remove("c1");
        Map<?, ?> mine = (Map<?, ?>) all.values().iterator().next();
        assertEquals("Nice!", mine.get("comment"));
        assertEquals(me, mine.get("userid"));
        assertEquals("Ann Lee", LikesTest.text(row(screen, "Nice!"), R.id.username));
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) value("notifications/" + author)).values().iterator().next();
        // The notification's time is compared with the stored comment's time rather than a fixed
        // clock value.
        assertEquals(map("from_user", me, "notification_data", "commented on your post",
                "notification_type", "post_comment", "postid", ts, "postImageURL", url, "to_user", author,
                "time", mine.get("time"), "username", "annlee"), note);
        assertEquals("on", value("notifications_marker/" + author + "/marker"));

        first = row(screen, "Hi");
        first.findViewById(R.id.heart).performClick();
        idle();
        assertEquals(map("userid", me), value(comments + "/c1/likes/" + me));
        assertEquals(R.drawable.heart_color, heart(first));
        assertEquals("1 likes", LikesTest.text(first, R.id.likes_count));
        first.findViewById(R.id.heart).performClick();
        idle();
        // Unliking removes the whole likes node, because it held only this one like.
        assertNull(value(comments + "/c1/likes"));
        assertEquals(R.drawable.heart, heart(first));
        // A third click likes again, so the likers list opened next has exactly one row.
        first.findViewById(R.id.heart).performClick();
        idle();

        first.findViewById(R.id.likes_count).performClick();
        idle();
        Intent open = nextStarted();
        assertEquals(Likes_screen_comments.class.getName(), open.getComponent().getClassName());
        assertEquals("c1", open.getStringExtra("commentid"));
        // The started intent is only recorded, so the likers screen is launched by hand with it.
        Likes_screen_comments likes = start(Likes_screen_comments.class, open);
        View[] likers = HashTagTest.rows(likes, R.id.recyclerView);
        assertEquals(1, likers.length);
        assertEquals("Ann Lee", LikesTest.text(likers[0], R.id.textresult));
        assertEquals("annlee", LikesTest.text(likers[0], R.id.usernameuser));
        likers[0].performClick();
        idle();
        Intent profile = nextStarted();
        assertEquals(Other_User_Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals(me, profile.getStringExtra("content"));
    }
}
