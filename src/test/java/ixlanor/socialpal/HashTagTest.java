/*
 * Robolectric tests of the HashTag screen, opened with a tag as written in a caption under
 * "hashtag". The tests seed posts under hashtags/<tag>/posts. They check the tag title and post
 * count, that a grid cell starts PostViewUser with its own post key and author, that two open tag
 * screens each count only their own tag, and that reused grid cells draw only their own post's
 * picture. The static helpers rows, scrolledToEnd and item are also used by the likes tests.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

public class HashTagTest extends AppTestBase {

    /** Lays the list out and returns its row views. */
    static View[] rows(android.app.Activity screen, int id) {
        RecyclerView list = (RecyclerView) screen.findViewById(id);
        // A fixed 720 by 1280 pixel measure and layout binds rows without a real window;
        // findViewHolderForAdapterPosition gives null for any position not laid out, so a list
        // taller than this would throw here.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View[] rows = new View[list.getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.findViewHolderForAdapterPosition(i).itemView;
        }
        return rows;
    }

    /** Lays the list out 300 pixels high and scrolls it to its end, so its rows are reused. */
    static RecyclerView scrolledToEnd(RecyclerView list) {
        idle();
        // Only 300 pixels high, so just a few rows fit and scrolling reuses their holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 300);
        // 100000 pixels is far past the content, and RecyclerView stops scrolling at the last row.
        list.scrollBy(0, 100000);
        idle();
        return list;
    }

    @Test
    public void tagLinkShowsTaggedPostsAndOpensOne() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        String ts = PostViewTest.seedPost(author, "Sunset #Beach");
        // Stored as "beach" while the intent passes "#Beach": the screen must lowercase the tag
        // and drop the '#' to find it, yet it titles itself with the tag as passed.
        put("hashtags/beach", map("tagname", "#beach", "posts", map(ts, map("postid", ts, "userid", author))));
        // A post under another tag must not be counted, so the count stays at 1.
        put("hashtags/sea/posts/1", map("postid", "1", "userid", author));

        // the caption links pass the tag as written in the caption
        HashTag tag = start(HashTag.class, intent(HashTag.class, "hashtag", "#Beach", "cx", "3", "cy", "4"));
        assertEquals("#Beach", PostViewTest.text(tag, R.id.tagname));
        // The count text has two spaces between the number and "posts".
        assertEquals("1  posts", PostViewTest.text(tag, R.id.tag_count));
        View[] cells = rows(tag, R.id.recyclerView2);
        assertEquals(1, cells.length);
        cells[0].performClick();
        idle();
        Intent open = nextStarted();
        assertEquals(PostViewUser.class.getName(), open.getComponent().getClassName());
        assertEquals(ts, open.getStringExtra("keycontent"));
        assertEquals(author, open.getStringExtra("uid"));

        // a newer tagged post comes first; the cell still opens its own post
        String newer = String.valueOf(Long.parseLong(ts) - 60000);
        put("hashtags/beach/posts/" + newer, map("postid", newer, "userid", author));
        cells[0].performClick();
        idle();
        assertEquals(ts, nextStarted().getStringExtra("keycontent"));
    }

    @Test
    public void eachOpenTagScreenCountsItsOwnTag() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        put("hashtags/beach/posts/1", map("postid", "1", "userid", author));
        put("hashtags/sea/posts/2", map("postid", "2", "userid", author));
        HashTag beach = start(HashTag.class, intent(HashTag.class, "hashtag", "#beach", "cx", "3", "cy", "4"));
        HashTag sea = start(HashTag.class, intent(HashTag.class, "hashtag", "#sea", "cx", "3", "cy", "4"));
        // Written after both screens are open; only the beach screen's count rises, to 2.
        put("hashtags/beach/posts/3", map("postid", "3", "userid", author));
        assertEquals("1  posts", PostViewTest.text(sea, R.id.tag_count));
        assertEquals("2  posts", PostViewTest.text(beach, R.id.tag_count));
    }

    /** The model the list's adapter holds for a row it shows. */
    static Object item(RecyclerView list, View row) {
        return ((FirebaseRecyclerAdapter<?, ?>) list.getAdapter()).getItem(list.getChildAdapterPosition(row));
    }

    /** Waits for Glide until every cell of the grid shows a picture; returns the posts shown. */
    static java.util.Set<String> pictured(RecyclerView grid) throws InterruptedException {
        java.util.Set<String> shown = new java.util.HashSet<>();
        // Up to 100 rounds of 50 ms, about 5 seconds, because Glide decodes off the main thread;
        // the set is rebuilt each round, and on timeout a partial set is returned.
        for (int k = 0; k < 100 && shown.size() < grid.getChildCount(); k++) {
            Thread.sleep(50);
            idle();
            shown.clear();
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i)).getDrawable() != null) {
                    shown.add(((HashTag_Item) item(grid, grid.getChildAt(i))).getPostid());
                }
            }
        }
        return shown;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reusedCellShowsOnlyItsOwnPicture() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        // Posts 10 to 39, each an 8 by 8 PNG in an opaque colour whose low bits are i * 4, e.g.
        // post 12 gives 0xff000030.
        for (int i = 10; i < 40; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p" + i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff000000 | i * 4);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            put("users/" + author + "/posts/" + i, map("postimageurl", Uri.fromFile(file).toString()));
            put("hashtags/sea/posts/" + i, map("postid", "" + i, "userid", author));
        }
        HashTag tag = start(HashTag.class, intent(HashTag.class, "hashtag", "#sea", "cx", "3", "cy", "4"));
        RecyclerView grid = scrolledToEnd((RecyclerView) tag.findViewById(R.id.recyclerView2));
        java.util.Set<String> shown = pictured(grid);
        // Scrolled to the end, the first post is off screen, which proves cells were reused.
        assertFalse(shown.contains("10"));
        for (int i = 10; i < 40; i++) {
            if (!shown.contains("" + i)) {
                // A new like changes each off-screen post, so a reused cell still listening to its
                // old post would load that post's picture again.
                put("users/" + author + "/posts/" + i + "/likes/x", map("userid", "x"));
            }
        }
        pictured(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Bitmap drawn = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            Drawable picture = ((ImageView) grid.getChildAt(i)).getDrawable();
            picture.setBounds(0, 0, 8, 8);
            picture.draw(new Canvas(drawn));
            int post = Integer.parseInt(((HashTag_Item) item(grid, grid.getChildAt(i))).getPostid());
            // The centre pixel must be the colour built from the post this cell is bound to, the
            // same formula used when seeding.
            assertEquals(0xff000000 | post * 4, drawn.getPixel(4, 4));
        }
    }
}
