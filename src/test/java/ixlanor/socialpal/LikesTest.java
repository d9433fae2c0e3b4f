/*
 * Robolectric tests of the screens listing who liked a post (Likes_screen) or a comment
 * (Likes_screen_comments), both opened with the post key under "timestamp" and its author under
 * "hisid". They check that each liker row shows that user's name and username and opens
 * Other_User_Profile with the liker's id. They also check that a row still opens its own user
 * after an earlier-sorting like arrives, and that reused rows keep showing their own user. Rows
 * are read through the HashTagTest helpers.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

public class LikesTest extends AppTestBase {

    @Test
    public void likersListedAndOpenTheirProfiles() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        String fan = user("+15550003333", "Cy Diaz", "cydiaz");
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = PostViewTest.seedPost(author, "Sunset");
        // Likes are keyed by the liker's id and hold that id again under "userid".
        put("users/" + author + "/posts/" + ts + "/likes", map(fan, map("userid", fan), me, map("userid", me)));

        Likes_screen likes = start(Likes_screen.class,
                intent(Likes_screen.class, "timestamp", ts, "hisid", author, "cx", "1", "cy", "2"));
        View[] rows = HashTagTest.rows(likes, R.id.recyclerView);
        assertEquals(2, rows.length);
        String[] shown = new String[2];
        for (int i = 0; i < 2; i++) {
            shown[i] = text(rows[i], R.id.textresult) + "/" + text(rows[i], R.id.usernameuser);
        }
        // The test does not fix the order of rows, so they are compared as sorted "name/username"
        // strings.
        java.util.Arrays.sort(shown);
        assertEquals("Ann Lee/annlee", shown[0]);
        assertEquals("Cy Diaz/cydiaz", shown[1]);
        // The fan's row is chosen by its username, not by position.
        View fanRow = text(rows[0], R.id.usernameuser).equals("cydiaz") ? rows[0] : rows[1];
        fanRow.performClick();
        idle();
        android.content.Intent profile = nextStarted();
        assertEquals(Other_User_Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals(fan, profile.getStringExtra("content"));
    }

    @Test
    public void likerRowOpensItsOwnProfileAfterAnEarlierLike() throws Exception {
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = PostViewTest.seedPost(me, "Sunset");
        String post = "users/" + me + "/posts/" + ts;
        put(post + "/likes/" + me, map("userid", me));
        put(post + "/comments/c1", map("comment", "Hi", "userid", me, "likes", map(me, map("userid", me))));
        android.app.Activity[] screens = {
                start(Likes_screen.class, intent(Likes_screen.class, "timestamp", ts, "hisid", me, "cx", "1", "cy", "2")),
                start(Likes_screen_comments.class, intent(Likes_screen_comments.class, "timestamp", ts, "hisid", me,
                        "commentid", "c1", "cx", "1", "cy", "2"))};
        // The first row of each list is kept as a view before the new like arrives; at this point
        // both lists hold only my own like.
        View[] mine = {HashTagTest.rows(screens[0], R.id.recyclerView)[0], HashTagTest.rows(screens[1], R.id.recyclerView)[0]};
        // a like whose key sorts first arrives while the lists are open
        put(post + "/likes/0", map("userid", "0"));
        put(post + "/comments/c1/likes/0", map("userid", "0"));
        for (View row : mine) {
            row.performClick();
            idle();
            assertEquals(me, nextStarted().getStringExtra("content"));
        }
    }

    @Test
    public void reusedLikerRowsShowOnlyTheirOwnUser() throws Exception {
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = PostViewTest.seedPost(me, "Sunset");
        java.util.Map<String, Object> likers = map();
        // 15 likers, u10 to u24 with usernames fan10 to fan24; the same map seeds the likes on
        // both the post and the comment.
        for (int i = 10; i < 25; i++) {
            put("users/u" + i, map("userid", "u" + i, "Name", "Fan " + i, "username", "fan" + i));
            likers.put("u" + i, map("userid", "u" + i));
        }
        put("users/" + me + "/posts/" + ts + "/likes", likers);
        put("users/" + me + "/posts/" + ts + "/comments/c1", map("comment", "Hi", "userid", me, "likes", likers));

        android.app.Activity[] screens = {
                start(Likes_screen.class, intent(Likes_screen.class, "timestamp", ts, "hisid", me, "cx", "1", "cy", "2")),
                start(Likes_screen_comments.class, intent(Likes_screen_comments.class, "timestamp", ts, "hisid", me,
                        "commentid", "c1", "cx", "1", "cy", "2"))};
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (android.app.Activity screen : screens) {
            // Each list is laid out 300 pixels high and scrolled to its end, so its holders are
            // reused.
            RecyclerView list = HashTagTest.scrolledToEnd((RecyclerView) screen.findViewById(R.id.recyclerView));
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.add(text(list.getChildAt(i), R.id.usernameuser));
            }
        }
        // The first liker is off screen in both lists.
        assertFalse(shown.contains("fan10"));
        for (int i = 10; i < 25; i++) {
            if (!shown.contains("fan" + i)) {
                // Only off-screen likers are renamed; a reused row still bound to one of them
                // would show "gone".
                put("users/u" + i + "/username", "gone");
            }
        }
        for (android.app.Activity screen : screens) {
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
            for (int i = 0; i < list.getChildCount(); i++) {
                String liker = ((LikesItem) HashTagTest.item(list, list.getChildAt(i))).getUserid();
                // The screen's class name is the assertion message, so a failure shows which list
                // went wrong.
                assertEquals(screen.getLocalClassName(), value("users/" + liker + "/username"),
                        text(list.getChildAt(i), R.id.usernameuser));
            }
        }
    }

    /**
     * Reads the text of a TextView inside a row; it throws if the row has no view with that id.
     */
    static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
