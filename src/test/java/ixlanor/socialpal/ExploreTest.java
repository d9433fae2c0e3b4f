/*
 * Exercises the explore tab, the second page of the main pager. It checks the public post grid and
 * its order, and the search field that swaps the grid for people results or, after a leading "#",
 * hashtag results. It also checks the cut button that restores the grid. Other tests check that
 * grid cells and reused tag rows stay bound to their own data as the database changes. Posts come
 * from FeedTest.post, people from person, and tags are written straight under hashtags.
 */
package ixlanor.socialpal;

import static ixlanor.socialpal.FeedTest.MIN;
import static ixlanor.socialpal.FeedTest.cls;
import static ixlanor.socialpal.FeedTest.list;
import static ixlanor.socialpal.FeedTest.post;
import static ixlanor.socialpal.FeedTest.row;
import static ixlanor.socialpal.FeedTest.tab;
import static ixlanor.socialpal.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

public class ExploreTest extends AppTestBase {

    /**
     * Writes a user record directly under users with the name, username and image fields the
     * search rows display.
     */
    static void person(String uid, String name, String username) {
        put("users/" + uid, map("userid", uid, "Name", name, "username", username,
                "ProfileImageURL", "file:///tmp/" + username + ".png"));
    }

    /**
     * Clicks a view, idles, and returns the next started intent, or whatever nextStarted gives
     * when none was started.
     */
    static Intent tap(View v) {
        v.performClick();
        idle();
        return nextStarted();
    }

    static View view(TwoFragment f, int id) {
        return f.getView().findViewById(id);
    }

    /**
     * Setting the text fires the field's text watcher, and idling lets its query results arrive.
     */
    static void type(TwoFragment f, String text) {
        ((EditText) view(f, R.id.searchquery)).setText(text);
        idle();
    }

    @Test
    public void gridSearchHashtagsAndCut() {
        user("+15550003333", "Ann Lee", "annlee");
        long now = System.currentTimeMillis();
        // The three posts are 1, 60 and 10 minutes old; the grid is expected newest first, as a,
        // c, b.
        post("u1", "alice", "a", now - MIN);
        post("u1", "alice", "b", now - 60 * MIN);
        post("u1", "alice", "c", now - 10 * MIN);
        person("u1", "Alice Ng", "alice");
        person("u2", "Alicia Ray", "alicex");
        person("u3", "Bob Stone", "bob");
        person("u4", "Malik Ali", "malik");
        // beach has two posts and bell one, so "#be" matches both tags while cat does not.
        put("hashtags/beach", map("tagname", "#beach", "posts", map("1", map("postid", "1", "userid", "u1"),
                "2", map("postid", "2", "userid", "u1"))));
        put("hashtags/bell", map("tagname", "#bell", "posts", map("3", map("postid", "3", "userid", "u1"))));
        put("hashtags/cat", map("tagname", "#cat", "posts", map("4", map("postid", "4", "userid", "u1"))));

        TwoFragment explore = tab(start(MainActivity.class, intent(MainActivity.class)), 1, TwoFragment.class);
        assertEquals(3, list(explore, R.id.recyclerView2).getAdapter().getItemCount());
        String[] captions = {"a", "c", "b"};
        // Each cell opens PostView with the public copy's key in keycontent, and the caption read
        // back confirms the cell order.
        for (int i = 0; i < 3; i++) {
            Intent open = tap(row(explore, R.id.recyclerView2, i));
            assertEquals(PostView.class.getName(), cls(open));
            assertEquals(captions[i], value("public_posts/" + open.getStringExtra("keycontent") + "/caption"));
        }

        // Touching the field adds its text watcher, as the watcher-count test below shows, so
        // typing afterwards searches.
        view(explore, R.id.searchquery).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        type(explore, "Ali");
        assertEquals(View.GONE, view(explore, R.id.recyclerView2).getVisibility());
        assertEquals(View.VISIBLE, view(explore, R.id.cut).getVisibility());
        // Two of the four people match "Ali"; Malik Ali, whose name only contains it, is not among
        // them.
        assertEquals(2, list(explore, R.id.recyclerView).getAdapter().getItemCount());
        assertEquals("Alice Ng", text(row(explore, R.id.recyclerView, 0), R.id.textresult));
        assertEquals("alicex", text(row(explore, R.id.recyclerView, 1), R.id.usernameuser));

        type(explore, "alice");
        // After the search button, "alice" leaves one result, u1, which the row then opens as a
        // profile.
        view(explore, R.id.search).performClick();
        idle();
        assertEquals(1, list(explore, R.id.recyclerView).getAdapter().getItemCount());
        Intent profile = tap(row(explore, R.id.recyclerView, 0));
        assertEquals(Other_User_Profile.class.getName(), cls(profile));
        assertEquals("u1", profile.getStringExtra("content"));

        type(explore, "#be");
        assertEquals(View.VISIBLE, view(explore, R.id.recyclerView3).getVisibility());
        assertEquals(2, list(explore, R.id.recyclerView3).getAdapter().getItemCount());
        View beach = row(explore, R.id.recyclerView3, 0);
        assertEquals("#beach", text(beach, R.id.tagresult));
        // The count text has two spaces between the number and "posts".
        assertEquals("2  posts", text(beach, R.id.counttag));
        assertEquals("#bell", text(row(explore, R.id.recyclerView3, 1), R.id.tagresult));
        Intent tag = tap(beach);
        assertEquals(HashTag.class.getName(), cls(tag));
        assertEquals("#beach", tag.getStringExtra("hashtag"));

        // Cut clears the query and restores the opening layout: grid visible, both result lists
        // hidden, search button back, all three posts still listed.
        view(explore, R.id.cut).performClick();
        idle();
        assertEquals("", ((EditText) view(explore, R.id.searchquery)).getText().toString());
        assertEquals(View.VISIBLE, view(explore, R.id.recyclerView2).getVisibility());
        assertEquals(View.GONE, view(explore, R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, view(explore, R.id.recyclerView3).getVisibility());
        assertEquals(View.VISIBLE, view(explore, R.id.search).getVisibility());
        assertEquals(3, list(explore, R.id.recyclerView2).getAdapter().getItemCount());
    }

    @Test
    public void cellOpensItsPostAfterANewerOneArrives() {
        user("+15550003333", "Ann Lee", "annlee");
        post("u1", "alice", "old", System.currentTimeMillis() - 60 * MIN);
        TwoFragment explore = tab(start(MainActivity.class, intent(MainActivity.class)), 1, TwoFragment.class);
        // The cell is taken before the newer post arrives, which moves it to position 1; tapping
        // it must still open the old post.
        View cell = row(explore, R.id.recyclerView2, 0);
        post("u1", "alice", "new", System.currentTimeMillis() - MIN);
        assertEquals(cell, row(explore, R.id.recyclerView2, 1));
        assertEquals("old", value("public_posts/" + tap(cell).getStringExtra("keycontent") + "/caption"));
    }

    @Test
    public void fieldTouchedTwiceKeepsOneWatcherAndCutsBeforeTyping() {
        user("+15550003333", "Ann Lee", "annlee");
        TwoFragment explore = tab(start(MainActivity.class, intent(MainActivity.class)), 1, TwoFragment.class);
        EditText field = (EditText) view(explore, R.id.searchquery);
        // Watchers already on the field are counted first, so only those added by touching are
        // measured.
        int watchers = shadowOf(field).getWatchers().size();
        // Two full taps, down-up-down-up, must add exactly one watcher rather than one per touch.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        assertEquals(watchers + 1, shadowOf(field).getWatchers().size());

        // Cut restores the grid and search button even when nothing was typed.
        view(explore, R.id.cut).performClick();
        idle();
        assertEquals(View.VISIBLE, view(explore, R.id.recyclerView2).getVisibility());
        assertEquals(View.VISIBLE, view(explore, R.id.search).getVisibility());
    }

    @Test
    public void reusedTagRowKeepsItsOwnCount() {
        user("+15550003333", "Ann Lee", "annlee");
        // Fifteen tags, t10 to t24, with one post each: more than the list shows at once, so
        // scrolling to the end recycles rows.
        for (int i = 10; i < 25; i++) {
            put("hashtags/t" + i, map("tagname", "#t" + i, "posts", map("p", map("postid", "p", "userid", "u1"))));
        }
        TwoFragment explore = tab(start(MainActivity.class, intent(MainActivity.class)), 1, TwoFragment.class);
        view(explore, R.id.searchquery).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        type(explore, "#t");
        RecyclerView tags = HashTagTest.scrolledToEnd((RecyclerView) view(explore, R.id.recyclerView3));
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            shown.add(text(tags.getChildAt(i), R.id.tagresult));
        }
        // Off-screen tags get a second post. Every row now on screen must still show "1  posts",
        // so a recycled row may not pick up updates for the tag it showed before.
        for (int i = 10; i < 25; i++) {
            if (!shown.contains("#t" + i)) {
                put("hashtags/t" + i + "/posts/q", map("postid", "q", "userid", "u1"));
            }
        }
        // t10 is at the start of the list, so after scrolling to the end its row must have been
        // reused.
        assertFalse(shown.contains("#t10"));
        for (int i = 0; i < tags.getChildCount(); i++) {
            String tag = text(tags.getChildAt(i), R.id.tagresult);
            assertEquals(shown.contains(tag) ? "1  posts" : "2  posts", text(tags.getChildAt(i), R.id.counttag));
        }

        // a new search replaces the adapter; the old rows stop counting
        View old = tags.getChildAt(0);
        // Records the old row's count, runs a new search, then adds a post to the old row's tag;
        // the old row's text must not change.
        String count = text(old, R.id.counttag);
        type(explore, "#t2");
        put("hashtags/" + text(old, R.id.tagresult).substring(1) + "/posts/r", map("postid", "r", "userid", "u1"));
        assertEquals(count, text(old, R.id.counttag));
    }
}
