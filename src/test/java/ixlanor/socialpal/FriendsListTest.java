/*
 * Robolectric tests of the friends list screen, MfriendsProfile, opened with the owner's id under
 * "id". Each test seeds an owner and friends with put, starts the screen and reads rows through
 * the shared row and text helpers. The first test covers the whole list, live search while typing,
 * exact search from the search button, the cut button that brings back the whole list, and taps
 * that start Other_User_Profile with the friend's id under "content". The second scrolls long
 * lists so rows are reused, then checks each visible row still shows its own friend.
 */
package ixlanor.socialpal;

import static ixlanor.socialpal.OtherProfileTest.forgetStarted;
import static ixlanor.socialpal.OtherProfileTest.row;
import static ixlanor.socialpal.OtherProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.firebase.ui.database.FirebaseRecyclerAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FriendsListTest extends AppTestBase {

    /** A friend as Other_User_Profile writes it for owner, with the friend's profile. */
    static void friend(String owner, String id, String name, String username) {
        // The picture URL is built from the username, so every seeded friend gets a distinct
        // picture path.
        put("users/" + id, map("userid", id, "Name", name, "username", username,
                "online", "offline", "ProfileImageURL", "file:///tmp/" + username + ".png"));
        put("friends/" + owner + "/myfriends/" + id, "2024-01-01");
        // This entry is keyed by username rather than id, and its name is lowercased with spaces
        // removed, so "Bobby Tan" is stored as "bobbytan".
        put("feedfriends/" + owner + "/myfriends/" + username,
                map("userid", id, "Nameofuser", name.toLowerCase().replace(" ", "")));
    }

    /** Touches the search field (which arms its live search) and types text. */
    static void type(EditText field, String text) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, with equal down and event times at (1,1); it has to come
        // before setText, or the text change would not start a search.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.setText(text);
        // Lets pending database callbacks and list updates run before the caller asserts.
        idle();
    }

    @Test
    public void listSearchCutAndOpen() {
        String ann = user("+15550000001", "Ann Lee", "annlee");
        friend(ann, "u1", "Bob", "bob1");
        friend(ann, "u2", "Bobby Tan", "bobby");
        friend(ann, "u3", "Dan Li", "danli");
        MfriendsProfile screen = start(MfriendsProfile.class,
                intent(MfriendsProfile.class, "cx", "10", "cy", "10", "id", ann));
        // Drops intents started while the screen opened, so each later nextStarted returns only
        // what a row tap started.
        forgetStarted();
        RecyclerView all = (RecyclerView) screen.findViewById(R.id.recyclerView);
        RecyclerView found = (RecyclerView) screen.findViewById(R.id.recyclerView2);
        assertEquals(3, all.getAdapter().getItemCount());
        View first = row(all, 0);
        assertEquals("Bob", text(first, R.id.textresult));
        assertEquals("bob1", text(first, R.id.usernameuser));
        assertEquals("Dan Li", text(row(all, 2), R.id.textresult));

        EditText query = (EditText) screen.findViewById(R.id.searchquery);
        // Typing "bob" matches both "Bob" and "Bobby Tan", so the results list replaces the full
        // list and holds 2 rows.
        type(query, "bob");
        assertEquals(View.GONE, all.getVisibility());
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals("Bobby Tan", text(row(found, 1), R.id.textresult));

        // The button search is narrower than the live one: the same "bob" now finds only "Bob".
        screen.findViewById(R.id.search).performClick();
        idle();
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("Bob", text(row(found, 0), R.id.textresult));
        // "Bobby Tan" typed with capitals and a space is found exactly
        type(query, "Bobby Tan");
        screen.findViewById(R.id.search).performClick();
        idle();
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("Bobby Tan", text(row(found, 0), R.id.textresult));

        row(found, 0).performClick();
        Intent opened = nextStarted();
        assertEquals(Other_User_Profile.class.getName(), opened.getComponent().getClassName());
        assertEquals("u2", opened.getStringExtra("content"));

        // Cut hides the results and shows the full list again with all 3 friends.
        screen.findViewById(R.id.cut).performClick();
        idle();
        assertEquals(View.VISIBLE, all.getVisibility());
        assertEquals(View.GONE, found.getVisibility());
        assertEquals(3, all.getAdapter().getItemCount());
        row(all, 2).performClick();
        assertEquals("u3", nextStarted().getStringExtra("content"));
        // Null here proves each tap started exactly one screen.
        assertNull(nextStarted());
    }

    /** Scrolls the list a little at a time: rows that leave the screen are reused for later ones. */
    static void scrollThrough(RecyclerView list) {
        row(list, 0);
        // 40 steps of 100 pixels, 4000 pixels in all, small enough that rows leaving the top are
        // reused for rows entering below.
        for (int k = 0; k < 40; k++) {
            list.scrollBy(0, 100);
            idle();
        }
    }

    /**
     * Scrolls the list to its end, then changes the username of every friend no row shows: each
     * shown row still shows its own friend's.
     */
    static void rowsKeepTheirOwnFriend(RecyclerView list) {
        scrollThrough(list);
        FirebaseRecyclerAdapter<?, ?> adapter = (FirebaseRecyclerAdapter<?, ?>) list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int c = 0; c < list.getChildCount(); c++) {
            // Records the database key each visible child is bound to, found through its adapter
            // position.
            shown.add(adapter.getRef(list.getChildAdapterPosition(list.getChildAt(c))).getKey());
        }
        for (int k = 0; k < adapter.getItemCount(); k++) {
            String id = adapter.getRef(k).getKey();
            if (!shown.contains(id)) {
                // Appends "x" to every username that is off screen, e.g. "bob10" becomes "bob10x";
                // a reused row still bound to such a friend would pick up the new text.
                put("users/" + id + "/username", value("users/" + id + "/username") + "x");
            }
        }
        for (int c = 0; c < list.getChildCount(); c++) {
            // Children are read in the same order as before, because nothing scrolls in between,
            // so shown.get(c) still names the friend of child c.
            assertEquals(value("users/" + shown.get(c) + "/username"), text(list.getChildAt(c), R.id.usernameuser));
        }
    }

    @Test
    public void reusedRowsShowOnlyTheirOwnFriend() {
        String ann = user("+15550000001", "Ann Lee", "annlee");
        for (int k = 10; k < 35; k++) {
            // 25 friends, all named "Bob", with usernames bob10 to bob34, so only the username
            // tells the rows apart.
            friend(ann, "bob" + k, "Bob", "bob" + k);
        }
        MfriendsProfile screen = start(MfriendsProfile.class,
                intent(MfriendsProfile.class, "cx", "10", "cy", "10", "id", ann));
        rowsKeepTheirOwnFriend((RecyclerView) screen.findViewById(R.id.recyclerView));

        ((EditText) screen.findViewById(R.id.searchquery)).setText("Bob");
        screen.findViewById(R.id.search).performClick();
        idle();
        RecyclerView found = (RecyclerView) screen.findViewById(R.id.recyclerView2);
        // All 25 match, because every name is exactly "Bob".
        assertEquals(25, found.getAdapter().getItemCount());
        rowsKeepTheirOwnFriend(found);
    }
}
