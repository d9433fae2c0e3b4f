/*
 * Covers the home feed tab and supplies helpers that other tests reuse. post seeds a post the way
 * the app stores one, tab opens a pager page and returns its fragment, list and row lay out and
 * fetch rows, and text, drawn, likeNoted and cls read results. The tests walk a friend's post row
 * end to end: counts, time-ago text, hashtag links, caption toggle, double-tap like and heart
 * unlike with their records, points and notification, the screens each part opens, one-time
 * reporting and the quick-view grid. Others check time-ago wording across ages, and that taps,
 * likes and counts stay with the row's own post when newer posts shift positions or rows are
 * recycled.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class FeedTest extends AppTestBase {

    /**
     * One minute in milliseconds.
     */
    static final long MIN = 60 * 1000L;

    /** The post and its copies as Dialog.sendpost writes them; returns the post key. */
    static String post(String owner, String username, String caption, long posttime, String... friends) {
        // Keys are the post time subtracted from a thirteen-digit constant, so newer posts get
        // smaller keys; posttime 1000 gives "9999999998999". While results keep thirteen digits,
        // string order matches numeric order, so newest sorts first.
        String ts = String.valueOf(9999999999999L - posttime);
        String url = "file:///tmp/post" + ts + ".png";
        // push().getKey() only generates a key; nothing is written until the put below.
        String pushId = ref("public_posts").push().getKey();
        // One map serves as both the public copy and each friend's feed copy; feedtimestamp links
        // it back to the owner's post key.
        Map<String, Object> feed = map("username", username, "caption", caption,
                "profileimageurl", "file:///tmp/" + username + ".png", "postimageurl", url,
                "posttime", String.valueOf(posttime), "feedtimestamp", ts, "userid", owner);
        put("users/" + owner + "/posts/" + ts, map("caption", caption, "posttime", String.valueOf(posttime),
                "timestamp", ts, "postimageurl", url, "push_id", pushId));
        put("public_posts/" + pushId, feed);
        // With no friends, only the owner's post and the public copy are written.
        for (String friend : friends) {
            put("feeds/" + friend + "/" + ts, feed);
        }
        return ts;
    }

    static <T extends Fragment> T tab(MainActivity main, int position, Class<T> type) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView list(Fragment f, int id) {
        RecyclerView rv = (RecyclerView) f.getView().findViewById(id);
        // Measures and lays out the list at 720 by 20000 pixels so every row these tests use is
        // bound and findViewHolderForAdapterPosition can find it.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 20000);
        return rv;
    }

    static View row(Fragment f, int id, int position) {
        // A position with no bound holder yields null, and reading itemView then throws
        // NullPointerException.
        return list(f, id).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int drawn(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The author has one notification, a like of the post by annlee, and a marker. */
    static void likeNoted(String author, String me, String ts, String url) {
        // Exactly one notification is expected, so a duplicate like notification fails this check.
        Map<?, ?> notes = (Map<?, ?>) value("notifications/" + author);
        assertEquals(1, notes.size());
        Map<?, ?> note = (Map<?, ?>) notes.values().iterator().next();
        assertEquals("post_like", note.get("notification_type"));
        assertEquals(me, note.get("from_user"));
        assertEquals("annlee", note.get("username"));
        assertEquals(ts, note.get("postid"));
        assertEquals(url, note.get("postImageURL"));
        assertEquals("on", value("notifications_marker/" + author + "/marker"));
    }

    static Intent clickAndNext(View row, int id) {
        // Clicks a child of the row, idles, and returns the next intent started.
        row.findViewById(id).performClick();
        idle();
        return nextStarted();
    }

    static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void friendsPostShowsLikesAndOpensItsScreens() {
        String bea = user("+15550002222", "Bea Cruz", "beacruz");
        String me = user("+15550003333", "Ann Lee", "annlee");
        // Five minutes old and copied into the signed-in user's feed, with one comment added on
        // the owner's post.
        String ts = post(bea, "beacruz", "Sunset at #beach tonight", System.currentTimeMillis() - 5 * MIN, me);
        put("users/" + bea + "/posts/" + ts + "/comments/c1", map("comment", "Nice", "userid", bea, "time", "1"));
        String url = (String) value("feeds/" + me + "/" + ts + "/postimageurl");

        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        OneFragment feed = tab(main, 0, OneFragment.class);
        View row = row(feed, R.id.recyclerView, 0);
        assertEquals("beacruz", text(row, R.id.username));
        assertEquals("0  likes", text(row, R.id.number_likes));
        assertEquals("1  comments", text(row, R.id.number_comments));
        assertEquals("5 minutes ago", text(row, R.id.timeago));
        TextView caption = (TextView) row.findViewById(R.id.caption_data_short);
        Spanned spanned = (Spanned) caption.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("#beach", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        // The span is invoked directly and must open the hashtag screen with the tag, hash
        // included.
        links[0].onClick(caption);
        Intent tag = nextStarted();
        assertEquals(HashTag.class.getName(), cls(tag));
        assertEquals("#beach", tag.getStringExtra("hashtag"));

        // show more / show less swap the captions
        row.findViewById(R.id.show_more).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.caption_data_full).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.caption_data_short).getVisibility());
        row.findViewById(R.id.show_less).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.caption_data_short).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.caption_data_full).getVisibility());

        // double tap likes
        row.performClick();
        row.performClick();
        idle();
        // The row is fetched again after idling, because the like rebinds it.
        row = row(feed, R.id.recyclerView, 0);
        // A like is written in several places: a true flag in the liker's feed copy, a userid
        // entry under the owner's post, a mylikes record holding image and key, and the liker's
        // points.
        assertEquals(true, value("feeds/" + me + "/" + ts + "/likes/" + me));
        assertEquals(me, value("users/" + bea + "/posts/" + ts + "/likes/" + me + "/userid"));
        assertEquals(map("postimage", url, "feedtime", ts), value("users/" + me + "/mylikes/" + ts));
        // A like lowers points by 5, as tapsActOnTheTappedPostAfterANewerOneArrives shows with
        // 1000 becoming 995.
        assertEquals(999999995L, value("featuredPal/" + me + "/points"));
        assertEquals("1  likes", text(row, R.id.number_likes));
        assertEquals(R.drawable.heart_color, drawn(row, R.id.heart));
        likeNoted(bea, me, ts, url);

        // the heart unlikes
        row.findViewById(R.id.heart).performClick();
        idle();
        row = row(feed, R.id.recyclerView, 0);
        // Unliking removes all three like records, and the count and heart revert.
        assertNull(value("feeds/" + me + "/" + ts + "/likes"));
        assertNull(value("users/" + bea + "/posts/" + ts + "/likes"));
        assertNull(value("users/" + me + "/mylikes/" + ts));
        assertEquals("0  likes", text(row, R.id.number_likes));
        assertEquals(R.drawable.heart, drawn(row, R.id.heart));

        // Each click below opens a screen. The extras checked are the post key and owner id, the
        // image URL for sharing and full screen, or the owner id for the profile.
        Intent likes = clickAndNext(row, R.id.number_likes);
        assertEquals(Likes_screen.class.getName(), cls(likes));
        assertEquals(ts, likes.getStringExtra("timestamp"));
        assertEquals(bea, likes.getStringExtra("hisid"));
        Intent comments = clickAndNext(row, R.id.number_comments);
        assertEquals(Comment_screen.class.getName(), cls(comments));
        assertEquals(ts, comments.getStringExtra("timestamp"));
        assertEquals(bea, comments.getStringExtra("hisid"));
        assertEquals(Comment_screen.class.getName(), cls(clickAndNext(row, R.id.comment)));
        Intent send = clickAndNext(row, R.id.send);
        assertEquals(sendto_screen.class.getName(), cls(send));
        assertEquals(url, send.getStringExtra("content"));
        Intent pic = clickAndNext(row, R.id.full_screen);
        assertEquals(ShowPic.class.getName(), cls(pic));
        assertEquals(url, pic.getStringExtra("content"));
        Intent author = clickAndNext(row, R.id.username);
        assertEquals(Other_User_Profile.class.getName(), cls(author));
        assertEquals(bea, author.getStringExtra("content"));
        assertEquals(bea, clickAndNext(row, R.id.imageView).getStringExtra("content"));

        // report writes once
        for (int k = 0; k < 2; k++) {
            row.findViewById(R.id.textViewOptions).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu1));
            idle();
        }
        assertEquals("Already reported!", ShadowToast.getTextOfLatestToast());
        // Reports are kept under Reportings by post key, one child per report.
        Map<?, ?> reports = (Map<?, ?>) value("Reportings/" + ts);
        assertEquals(1, reports.size());
        assertEquals(map("userid", bea, "postid", ts, "reporting_user", me), reports.values().iterator().next());

        // quick view: the grid and back
        row.findViewById(R.id.quick_view2).performClick();
        assertEquals(View.GONE, feed.getView().findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.close_quickview).getVisibility());
        // A grid cell opens the user's post view with the post key and the owner id.
        Intent cell = clickAndNext(row(feed, R.id.recyclerView2, 0), R.id.postimage);
        assertEquals(PostViewUser.class.getName(), cls(cell));
        assertEquals(ts, cell.getStringExtra("keycontent"));
        assertEquals(bea, cell.getStringExtra("uid"));
        feed.getView().findViewById(R.id.cutcut).performClick();
        idle();
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, feed.getView().findViewById(R.id.recyclerView2).getVisibility());
        assertEquals(View.GONE, feed.getView().findViewById(R.id.close_quickview).getVisibility());
    }

    @Test
    public void rowsShowTimeAgoAndLinkEveryTag() {
        String bea = user("+15550002222", "Bea Cruz", "beacruz");
        String me = user("+15550003333", "Ann Lee", "annlee");
        long now = System.currentTimeMillis();
        long hour = 60 * MIN;
        long day = 24 * hour;
        // Each age pairs with the text expected at the same index, newest first, so row i shows
        // shown[i]; for example 30 hours reads "yesterday" and 800 days reads "2 years ago".
        long[] ages = {30 * 1000L, 61 * MIN, 3 * hour, 30 * hour, 10 * day, 100 * day, 800 * day};
        String[] shown = {"just now", "an hour ago", "3 hrs ago", "yesterday", "a week ago", "3 months ago", "2 years ago"};
        for (long age : ages) {
            post(bea, "beacruz", "Hi #sun and #fun", now - age, me);
        }
        OneFragment feed = tab(start(MainActivity.class, intent(MainActivity.class)), 0, OneFragment.class);
        for (int i = 0; i < ages.length; i++) {
            assertEquals(shown[i], text(row(feed, R.id.recyclerView, i), R.id.timeago));
        }
        // Both tags in the full caption become links, in order of appearance.
        Spanned caption = (Spanned) ((TextView) row(feed, R.id.recyclerView, 0).findViewById(R.id.caption_data_full)).getText();
        ClickableSpan[] links = caption.getSpans(0, caption.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("#sun", caption.subSequence(caption.getSpanStart(links[0]), caption.getSpanEnd(links[0])).toString());
        assertEquals("#fun", caption.subSequence(caption.getSpanStart(links[1]), caption.getSpanEnd(links[1])).toString());
    }

    @Test
    public void tagBeforeATrailingSpaceOpensWithoutTheSpace() {
        String bea = user("+15550002222", "Bea Cruz", "beacruz");
        String me = user("+15550003333", "Ann Lee", "annlee");
        post(bea, "beacruz", "Sunset #beach ", System.currentTimeMillis() - MIN, me);
        OneFragment feed = tab(start(MainActivity.class, intent(MainActivity.class)), 0, OneFragment.class);
        View row = row(feed, R.id.recyclerView, 0);
        // firstTagOpens from PostViewTest returns the tag the first link opens; the trailing space
        // must not be part of it.
        assertEquals("#beach", PostViewTest.firstTagOpens((TextView) row.findViewById(R.id.caption_data_short)));
    }

    @Test
    public void tapsActOnTheTappedPostAfterANewerOneArrives() {
        String bea = user("+15550002222", "Bea Cruz", "beacruz");
        String me = user("+15550003333", "Ann Lee", "annlee");
        // Points start at 1000 so the single like below can be checked as 995.
        put("featuredPal/" + me, map("userid", me, "points", 1000L));
        String old = post(bea, "beacruz", "old", System.currentTimeMillis() - 50 * MIN, me);
        OneFragment feed = tab(start(MainActivity.class, intent(MainActivity.class)), 0, OneFragment.class);
        View row = row(feed, R.id.recyclerView, 0);
        // One click on its own must not like.
        row.performClick();
        idle();
        assertNull(value("feeds/" + me + "/" + old + "/likes"));

        // The newer post takes position 0 and shifts the old row to 1, while the test keeps the
        // same view object.
        String newer = post(bea, "beacruz", "new", System.currentTimeMillis() - MIN, me);
        assertEquals(row, row(feed, R.id.recyclerView, 1));
        // A double tap on the shifted row must like the old post, not the one now at its former
        // position.
        row.performClick();
        row.performClick();
        idle();
        assertEquals(true, value("feeds/" + me + "/" + old + "/likes/" + me));
        assertNull(value("feeds/" + me + "/" + newer + "/likes"));
        // Exactly one like was made: 1000 minus 5.
        assertEquals(995L, value("featuredPal/" + me + "/points"));
        row = row(feed, R.id.recyclerView, 1);
        assertEquals(R.drawable.heart_color, drawn(row, R.id.heart));
        assertEquals(R.drawable.heart, drawn(row(feed, R.id.recyclerView, 0), R.id.heart));
        // Sharing from the shifted row carries the old post's image URL.
        assertEquals(value("feeds/" + me + "/" + old + "/postimageurl"), clickAndNext(row, R.id.send).getStringExtra("content"));

        row(feed, R.id.recyclerView, 1).findViewById(R.id.heart).performClick();
        idle();
        assertNull(value("feeds/" + me + "/" + old + "/likes"));
        assertNull(value("users/" + bea + "/posts/" + old + "/likes"));

        // the owner deletes the post shared before: no share screen opens again
        while (nextStarted() != null) {
            // drops the screens opened so far
        }
        // Removing the feed copy of the post that was shared must not start another screen.
        put("feeds/" + me + "/" + old, null);
        assertNull(nextStarted());
    }

    @Test
    public void likeRecordFollowsTheLastLikeOrUnlikeMadeElsewhere() {
        String bea = user("+15550002222", "Bea Cruz", "beacruz");
        String me = user("+15550003333", "Ann Lee", "annlee");
        String ts = post(bea, "beacruz", "Sunset", System.currentTimeMillis() - 5 * MIN, me);
        // The record a feed like is expected to write under mylikes.
        Object liked = map("postimage", value("feeds/" + me + "/" + ts + "/postimageurl"), "feedtime", ts);
        OneFragment feed = tab(start(MainActivity.class, intent(MainActivity.class)), 0, OneFragment.class);
        View row = row(feed, R.id.recyclerView, 0);
        row.performClick();
        row.performClick();
        idle();
        assertEquals(liked, value("users/" + me + "/mylikes/" + ts));

        // unliked on the post's screen: the feed does not write the record back
        PostViewUser post = start(PostViewUser.class, intent(PostViewUser.class, "keycontent", ts, "uid", bea));
        post.findViewById(R.id.heart).performClick();
        idle();
        assertNull(value("users/" + me + "/mylikes/" + ts));

        // the feed's heart, then a like on the post's screen and the owner's edit: the record stays
        row(feed, R.id.recyclerView, 0).findViewById(R.id.heart).performClick();
        idle();
        post.findViewById(R.id.postimage).performClick();
        post.findViewById(R.id.postimage).performClick();
        idle();
        put("feeds/" + me + "/" + ts + "/caption", "Sunset!");
        // After the unlike on the post screen, the feed's heart, the post screen's double tap and
        // the caption edit, the record must equal the one first written.
        assertEquals(liked, value("users/" + me + "/mylikes/" + ts));
    }

    @Test
    public void reusedRowShowsOnlyItsNewPostsCounts() {
        String bea = user("+15550002222", "Bea Cruz", "beacruz");
        String me = user("+15550003333", "Ann Lee", "annlee");
        String[] ts = new String[3];
        for (int i = 0; i < 3; i++) {
            ts[i] = post(bea, "beacruz", "Post " + i, System.currentTimeMillis() - (i + 1) * MIN, me);
        }
        OneFragment feed = tab(start(MainActivity.class, intent(MainActivity.class)), 0, OneFragment.class);
        RecyclerView rv = (RecyclerView) feed.getView().findViewById(R.id.recyclerView);
        // With no view cache, rows scrolled out go straight to the recycled pool and are reused
        // for later positions.
        rv.setItemViewCacheSize(0);
        View first = null;
        for (int p = 0; p < 3; p++) {
            // a screen one row high, scrolled row by row
            rv.scrollToPosition(p);
            rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 720, 100);
            idle();
            // Keeps the view that showed position 0; by position 2 it has been reused.
            first = p == 0 ? rv.findViewHolderForAdapterPosition(0).itemView : first;
        }
        assertEquals(first, rv.findViewHolderForAdapterPosition(2).itemView);
        // A like and a comment on post 0 must not reach the row that now shows post 2.
        put("users/" + bea + "/posts/" + ts[0] + "/likes/" + me, map("userid", me));
        put("users/" + bea + "/posts/" + ts[0] + "/comments/c1", map("comment", "Hi", "userid", me, "time", "1"));
        assertEquals("0  likes", text(first, R.id.number_likes));
        assertEquals("0  comments", text(first, R.id.number_comments));
        // A like on post 2 does update the reused row.
        put("users/" + bea + "/posts/" + ts[2] + "/likes/" + me, map("userid", me));
        assertEquals("1  likes", text(first, R.id.number_likes));
    }
}
