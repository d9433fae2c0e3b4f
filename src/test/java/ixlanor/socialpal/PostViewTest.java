/*
 * Robolectric tests for the two post screens: PostView opens a public post by its push key, and
 * PostViewUser opens a post by its timestamp key and owner uid. seedPost writes a post in every
 * place the app keeps copies of it. The tests then drive likes by double tap and by heart, reports
 * and edits through the options menu, deletion, hashtag links, and taps made before the data has
 * loaded. Each check reads the database or the intent the tap started.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class PostViewTest extends AppTestBase {

    /**
     * The fixed push key of the public copy, which PostView takes as keycontent.
     */
    static final String PUSH = "-Npost1";

    /**
     * A post of owner (two hours old) in the shape Dialog writes: own copy, public copy under
     * PUSH and a feed copy for each friend. Returns the post's key.
     */
    static String seedPost(String owner, String caption, String... friends) throws Exception {
        // The post is two hours and one minute old, so its age reads a little over two hours ("2
        // hrs ago").
        long time = System.currentTimeMillis() - 2 * 3600 * 1000L - 60000;
        // Subtracting from 9999999999999 gives newer posts smaller keys, and the key stays 13
        // digits long while time is below 9×10^12, so string order matches numeric order. For
        // example, time 1000000000000 gives 8999999999999.
        String ts = String.valueOf(9999999999999L - time);
        String url = NewPostTest.picture("post.png").toString();
        String username = (String) value("users/" + owner + "/username");
        put("users/" + owner + "/posts/" + ts, map("caption", caption, "posttime", String.valueOf(time),
                "timestamp", ts, "postimageurl", url, "push_id", PUSH));
        // The same map is stored as the public copy and as every friend's feed entry.
        Map<String, Object> copy = map("username", username, "caption", caption,
                "profileimageurl", value("users/" + owner + "/ProfileImageURL"), "postimageurl", url,
                "posttime", String.valueOf(time), "feedtimestamp", ts, "userid", owner);
        put("public_posts/" + PUSH, copy);
        for (String friend : friends) {
            // Each friend gets a feedfriends entry under the owner plus the post in their own feed
            // under ts.
            put("feedfriends/" + owner + "/myfriends/" + friend, map("userid", friend));
            put("feeds/" + friend + "/" + ts, copy);
        }
        return ts;
    }

    static int drawableRes(Activity screen, int id) {
        // Returns the resource id the ImageView's drawable was made from, which tells heart apart
        // from heart_color.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Clicks, checks that the next started screen is target, and returns its intent for checks on
     * extras.
     */
    static Intent clickOpens(Activity screen, int id, Class<?> target) {
        click(screen, id);
        Intent next = nextStarted();
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the "..." menu and picks an item. */
    static void menu(Activity screen, int item) {
        click(screen, R.id.textViewOptions);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow's click listener is called directly with the chosen item instead of tapping
        // the popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** Taps the caption's first hashtag link; returns the tag the hashtag screen is opened with. */
    static String firstTagOpens(TextView caption) {
        // The hashtag links are ClickableSpans in the caption text, in caption order.
        ClickableSpan[] tags = ((Spanned) caption.getText()).getSpans(0, caption.length(), ClickableSpan.class);
        tags[0].onClick(caption);
        return nextStarted().getStringExtra("hashtag");
    }

    @Test
    public void tagBeforeATrailingSpaceOpensWithoutTheSpace() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        user("+15550001111", "Ann Lee", "annlee");
        // The caption ends in a space right after the tag.
        String ts = seedPost(author, "Sunset #Beach ");
        PostView view = start(PostView.class, intent(PostView.class, "keycontent", PUSH));
        assertEquals("#Beach", firstTagOpens((TextView) view.findViewById(R.id.caption_data_short)));
        // The same post opened through its owner's copy must give the same tag.
        PostViewUser his = start(PostViewUser.class, intent(PostViewUser.class, "keycontent", ts, "uid", author));
        assertEquals("#Beach", firstTagOpens((TextView) his.findViewById(R.id.caption_data_short)));
    }

    /** Starts the screen and taps the given views before the database answers. */
    static Activity tappedBeforeItLoads(Class<? extends Activity> screen, Intent intent, int... taps) {
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
        // The clicks are queued at the front of the main looper. They run at idle(), once the
        // views exist, ahead of work queued during setup such as database answers.
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
            for (int id : taps) {
                controller.get().findViewById(id).performClick();
            }
        });
        controller.setup();
        idle();
        return controller.get();
    }

    @Test
    public void tapsBeforeThePostLoadsDoNothing() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = seedPost(author, "Sunset");
        Activity his = tappedBeforeItLoads(PostViewUser.class, intent(PostViewUser.class, "keycontent", ts, "uid", author),
                R.id.heart, R.id.postimage, R.id.postimage);
        Activity view = tappedBeforeItLoads(PostView.class, intent(PostView.class, "keycontent", PUSH), R.id.heart);
        // No like is written for the post or for the user, and both screens still show zero likes.
        assertNull(value("users/" + author + "/posts/" + ts + "/likes"));
        assertNull(value("users/" + me + "/mylikes"));
        assertEquals("0  likes", text(his, R.id.number_likes));
        assertEquals("0  likes", text(view, R.id.number_likes));
    }

    @Test
    public void publicPostShowsLikesReportsAndOpensItsScreens() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = seedPost(author, "Sunset #Beach #fun_2");
        String url = (String) value("public_posts/" + PUSH + "/postimageurl");
        // One seeded comment gives the comment count of 1.
        put("users/" + author + "/posts/" + ts + "/comments/c1", map("comment", "Hi", "userid", author));

        PostView view = start(PostView.class, intent(PostView.class, "keycontent", PUSH));
        TextView caption = (TextView) view.findViewById(R.id.caption_data_short);
        assertEquals("Sunset #Beach #fun_2", caption.getText().toString());
        ClickableSpan[] tags = ((Spanned) caption.getText()).getSpans(0, caption.length(), ClickableSpan.class);
        // Two tags give two links. The second, #fun_2, shows that an underscore and digits stay
        // part of the tag.
        assertEquals(2, tags.length);
        tags[1].onClick(caption);
        assertEquals("#fun_2", nextStarted().getStringExtra("hashtag"));
        assertEquals("2 hrs ago", text(view, R.id.timeago));
        assertEquals("bochan", text(view, R.id.username));
        assertEquals("0  likes", text(view, R.id.number_likes));
        assertEquals("1  comments", text(view, R.id.number_comments));

        // double tap likes, once only
        for (int i = 0; i < 2; i++) {
            view.findViewById(R.id.postimage).performClick();
            view.findViewById(R.id.postimage).performClick();
            idle();
        }
        assertEquals(map("userid", me), value("users/" + author + "/posts/" + ts + "/likes/" + me));
        assertEquals(map("postimage", url, "feedtime", ts), value("users/" + me + "/mylikes/" + ts));
        assertEquals(R.drawable.heart_color, drawableRes(view, R.id.heart));
        assertEquals("1  likes", text(view, R.id.number_likes));
        assertEquals(999999995L, value("featuredPal/" + me + "/points"));
        FeedTest.likeNoted(author, me, ts, url);

        // The heart toggles the like off, clearing both the post's likes and the user's mylikes.
        click(view, R.id.heart);
        assertNull(value("users/" + author + "/posts/" + ts + "/likes"));
        assertNull(value("users/" + me + "/mylikes"));
        assertEquals(R.drawable.heart, drawableRes(view, R.id.heart));
        assertEquals("0  likes", text(view, R.id.number_likes));

        menu(view, R.id.menu1);
        assertEquals("Post reported!", ShadowToast.getTextOfLatestToast());
        // A second report only shows a toast, so Reportings keeps a single entry for the post.
        menu(view, R.id.menu1);
        assertEquals("Already reported!", ShadowToast.getTextOfLatestToast());
        Map<?, ?> reports = (Map<?, ?>) value("Reportings/" + ts);
        assertEquals(1, reports.size());
        assertEquals(map("userid", author, "postid", ts, "reporting_user", me), reports.values().iterator().next());

        Intent likes = clickOpens(view, R.id.number_likes, Likes_screen.class);
        assertEquals(ts, likes.getStringExtra("timestamp"));
        assertEquals(author, likes.getStringExtra("hisid"));
        assertEquals(ts, clickOpens(view, R.id.comment, Comment_screen.class).getStringExtra("timestamp"));
        assertEquals(url, clickOpens(view, R.id.send, sendto_screen.class).getStringExtra("content"));
        assertEquals(author, clickOpens(view, R.id.username, Other_User_Profile.class).getStringExtra("content"));
        Intent full = clickOpens(view, R.id.full_screen, ShowPic.class);
        assertEquals(url, full.getStringExtra("content"));

        // Glide loads on its own threads; the picture view holds the load started for it
        ShowPic pic = start(ShowPic.class, full);
        assertTrue(pic.findViewById(R.id.picture).getTag() instanceof Request);
    }

    @Test
    public void ownPostMenuEditsAndDeletesOthersReport() throws Exception {
        String friend = user("+15550002222", "Bo Chan", "bochan");
        String me = user("+15550001111", "Ann Lee", "annlee");
        String ts = seedPost(me, "Sunset #Beach", friend);

        PostViewUser view = start(PostViewUser.class, intent(PostViewUser.class, "keycontent", ts, "uid", me));
        assertEquals("Sunset #Beach", text(view, R.id.caption_data_short));
        assertEquals("annlee", text(view, R.id.username));
        // On one's own post, menu item 1 opens EditPost instead of reporting.
        menu(view, R.id.menu1);
        Intent edit = nextStarted();
        assertEquals(EditPost.class.getName(), edit.getComponent().getClassName());
        assertEquals(ts, edit.getStringExtra("timestamp"));
        assertEquals(me, edit.getStringExtra("hisid"));
        // The cx extra must parse as an int, otherwise this throws and fails the test.
        Integer.parseInt(edit.getStringExtra("cx"));

        // the post seen before in Explore: its screen takes the deletion without a fault
        start(PostView.class, intent(PostView.class, "keycontent", PUSH)).finish();
        // Deleting goes through a confirmation dialog whose positive button is clicked.
        menu(view, R.id.menu2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Post Deleted!", ShadowToast.getTextOfLatestToast());
        // The public copy, the owner's posts and the friend's feed copy are all removed.
        assertNull(value("public_posts"));
        assertNull(value("users/" + me + "/posts"));
        assertNull(value("feeds/" + friend));

        // Reopening the deleted post hides the post layout and shows the deleted message.
        PostViewUser gone = start(PostViewUser.class, intent(PostViewUser.class, "keycontent", ts, "uid", me));
        assertEquals(View.INVISIBLE, gone.findViewById(R.id.posti).getVisibility());
        assertEquals("This Post has been deleted!", text(gone, R.id.snackbar_text));

        // someone else's post: a double tap likes it, the menu reports it
        String other = seedPost(friend, "Hello");
        PostViewUser his = start(PostViewUser.class, intent(PostViewUser.class, "keycontent", other, "uid", friend));
        his.findViewById(R.id.postimage).performClick();
        his.findViewById(R.id.postimage).performClick();
        idle();
        assertEquals("1  likes", text(his, R.id.number_likes));
        assertEquals(R.drawable.heart_color, drawableRes(his, R.id.heart));
        assertEquals("post_like", ((Map<?, ?>) ((Map<?, ?>) value("notifications/" + friend)).values()
                .iterator().next()).get("notification_type"));
        menu(his, R.id.menu1);
        assertEquals("Post reported!", ShadowToast.getTextOfLatestToast());
        // The report is also recorded under the reporting user's myreports, keyed by post.
        assertEquals(true, value("users/" + me + "/myreports/" + other));
    }
}
