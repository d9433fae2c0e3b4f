/*
 * Covers editing and deleting the signed-in user's own post. An edit should rewrite the caption in
 * the owner's post, the public copy and each friend's feed copy, file the new hashtag, and finish
 * the screen. On the dialog's positive button a delete should remove every copy and open the home
 * screen. The negative button leaves everything in place, and friends added afterwards must not
 * bring a deleted or edited post back into feeds. answer presses a dialog button and lets the
 * queued work run.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

public class EditDeletePostTest extends AppTestBase {

    /**
     * Clicks a DialogInterface.BUTTON_* button on the most recently shown dialog, then idles so
     * its database writes and started screens can be asserted.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void editSavesCaptionEverywhereAndFilesNewTags() throws Exception {
        String friend = user("+15550002222", "Bo Chan", "bochan");
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = PostViewTest.seedPost(me, "Sunset", friend);

        EditPost edit = start(EditPost.class, intent(EditPost.class, "timestamp", ts, "hisid", me, "cx", "5", "cy", "7"));
        EditText caption = (EditText) edit.findViewById(R.id.caption);
        assertEquals("Sunset", caption.getText().toString());
        caption.setText("Evening #Night");
        edit.findViewById(R.id.postbutton).performClick();
        idle();
        // Runs anything the edit scheduled on the main looper within the next second before the
        // checks read the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Evening #Night", value("users/" + me + "/posts/" + ts + "/caption"));
        assertEquals("Evening #Night", value("public_posts/" + PostViewTest.PUSH + "/caption"));
        assertEquals("Evening #Night", value("feeds/" + friend + "/" + ts + "/caption"));
        // The tag node is keyed by the lower-cased word without its hash: "#Night" is filed as
        // node night with tagname "#night".
        assertEquals("#night", value("hashtags/night/tagname"));
        assertEquals(map("postid", ts, "userid", me), value("hashtags/night/posts/" + ts));
        assertEquals(true, edit.isFinishing());
        // a friend made later gets no caption-only feed entry
        put("feedfriends/" + me + "/myfriends/newfriend", map("userid", "newfriend"));
        assertNull(value("feeds/newfriend"));
    }

    @Test
    public void deleteRemovesEveryCopyAndGoesHome() throws Exception {
        String friend = user("+15550002222", "Bo Chan", "bochan");
        String friend2 = user("+15550003333", "Cy Diaz", "cydiaz");
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = PostViewTest.seedPost(me, "Sunset", friend, friend2);
        // Empties the queue of started intents so the home screen asserted after the delete is the
        // only new one.
        while (nextStarted() != null) {
            // drops the screens the sign-in opened
        }

        start(DeletePost.class, intent(DeletePost.class, "timestamp", ts, "hisid", me));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(value("users/" + me + "/posts"));
        // The post was the only entry in feeds and in public_posts, so deleting it leaves both
        // nodes null.
        assertNull(value("feeds"));
        assertNull(value("public_posts"));
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void deletedPostStaysOutOfFeedsWhenFriendsChange() throws Exception {
        String friend = user("+15550002222", "Bo Chan", "bochan");
        String me = user("+15550001111", "Ann Lee", "annlee");
        put("feedfriends/" + me + "/myfriends/" + friend, map("userid", friend));
        // This post goes through the new-post flow instead of being seeded, so its key is read
        // back from the owner's posts.
        NewPostTest.post(NewPostTest.pickPicture(), "Sunset");
        String ts = (String) ((Map<?, ?>) value("users/" + me + "/posts")).keySet().iterator().next();
        assertNotNull(value("feeds/" + friend + "/" + ts));

        start(DeletePost.class, intent(DeletePost.class, "timestamp", ts, "hisid", me));
        answer(DialogInterface.BUTTON_POSITIVE);
        // A friend added after the delete must not bring the post back into any feed.
        put("feedfriends/" + me + "/myfriends/newfriend", map("userid", "newfriend"));
        assertNull(value("feeds"));
    }

    @Test
    public void deleteWithoutFriendsAndNoKeepsThePost() throws Exception {
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = PostViewTest.seedPost(me, "Sunset");
        while (nextStarted() != null) {
            // drops the screens the sign-in opened
        }

        start(DeletePost.class, intent(DeletePost.class, "timestamp", ts, "hisid", me));
        // Negative button: the post and its public copy remain and no screen opens.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(value("users/" + me + "/posts/" + ts));
        assertNotNull(value("public_posts/" + PostViewTest.PUSH));
        assertNull(nextStarted());

        // A fresh DeletePost screen asks again, and this time the positive button deletes.
        start(DeletePost.class, intent(DeletePost.class, "timestamp", ts, "hisid", me));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(value("users/" + me + "/posts"));
        assertNull(value("public_posts"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
