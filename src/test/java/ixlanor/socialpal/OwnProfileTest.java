/*
 * Robolectric tests for the profile tab, page 3 of MainActivity's ViewPager. The first test seeds
 * the signed-in user's birth date, bio, two posts and three friends, opens the page and checks the
 * shown fields and the screens its grid, friend count and message button open. The second clears
 * the saved "User" preferences before the page is shown and expects empty fields.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.Period;

public class OwnProfileTest extends AppTestBase {

    /**
     * Reads a TextView's text inside the fragment's view rather than the activity.
     */
    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void profileTabShowsOwnInfoAndOpensPostsFriendsSettings() {
        String uid = user("+15550001111", "Ann Lee", "annlee");
        put("users/" + uid + "/DOB", map("day", "15", "month", "6", "year", "1990"));
        put("users/" + uid + "/bio", "Loves hiking");
        put("users/" + uid + "/posts/p1", map("postimageurl", "file:///tmp/p1.png", "timestamp", "p1"));
        put("users/" + uid + "/posts/p2", map("postimageurl", "file:///tmp/p2.png", "timestamp", "p2"));
        put("friends/" + uid + "/myfriends/f1", "1-1-2020");
        put("friends/" + uid + "/myfriends/f2", "1-1-2020");
        put("friends/" + uid + "/myfriends/f3", "1-1-2020");
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        pager.setCurrentItem(3);
        idle();
        // The adapter's getItem(3) returns the fragment whose view is being checked.
        View tab = ((MainActivity.ViewPagerAdapter) pager.getAdapter()).getItem(3).getView();

        // The expected age is the whole years from 15 June 1990 to today, using java.time.
        int years = Period.between(LocalDate.of(1990, 6, 15), LocalDate.now()).getYears();
        assertEquals(String.valueOf(years), text(tab, R.id.age));
        assertEquals("Ann Lee", text(tab, R.id.name));
        assertEquals("annlee", text(tab, R.id.username));
        assertEquals("Loves hiking", text(tab, R.id.bio));
        assertEquals("2", text(tab, R.id.postsno));
        assertEquals("3", text(tab, R.id.friendsno));

        // Drains screens started so far, such as the sign-in routing, so the intents below belong
        // to the taps in this test.
        while (nextStarted() != null) {
        }
        RecyclerView grid = (RecyclerView) tab.findViewById(R.id.recyclerView2);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 1 holds p2, so the grid keeps the order the posts were stored in.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent post = nextStarted();
        assertEquals(PostViewUser.class.getName(), post.getComponent().getClassName());
        assertEquals("p2", post.getStringExtra("keycontent"));
        assertEquals(uid, post.getStringExtra("uid"));

        tab.findViewById(R.id.friendsno).performClick();
        Intent friends = nextStarted();
        assertEquals(MfriendsProfile.class.getName(), friends.getComponent().getClassName());
        assertEquals(uid, friends.getStringExtra("id"));

        // On one's own profile the message button opens Settings instead of a chat.
        tab.findViewById(R.id.sendmessage).performClick();
        assertEquals(Settings.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void profileTabWithoutSavedUserShowsBareLayout() {
        user("+15550001111", "Ann Lee", "annlee");
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        // The preferences are cleared after MainActivity has started but before page 3 is shown,
        // so the tab finds no saved user.
        RuntimeEnvironment.getApplication().getSharedPreferences("User", 0).edit().clear().commit();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        pager.setCurrentItem(3);
        idle();
        View tab = ((MainActivity.ViewPagerAdapter) pager.getAdapter()).getItem(3).getView();
        assertEquals("", text(tab, R.id.name));
    }
}
