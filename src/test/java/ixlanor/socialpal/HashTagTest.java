package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

public class HashTagTest extends AppTestBase {

    /** Lays the list out and returns its row views. */
    static View[] rows(android.app.Activity screen, int id) {
        RecyclerView list = (RecyclerView) screen.findViewById(id);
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
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 300);
        list.scrollBy(0, 100000);
        idle();
        return list;
    }

    @Test
    public void tagLinkShowsTaggedPostsAndOpensOne() throws Exception {
        String author = user("+15550002222", "Bo Chan", "bochan");
        String ts = PostViewTest.seedPost(author, "Sunset #Beach");
        put("hashtags/beach", map("tagname", "#beach", "posts", map(ts, map("postid", ts, "userid", author))));
        put("hashtags/sea/posts/1", map("postid", "1", "userid", author));

        // the caption links pass the tag as written in the caption
        HashTag tag = start(HashTag.class, intent(HashTag.class, "hashtag", "#Beach", "cx", "3", "cy", "4"));
        assertEquals("#Beach", PostViewTest.text(tag, R.id.tagname));
        assertEquals("1  posts", PostViewTest.text(tag, R.id.tag_count));
        View[] cells = rows(tag, R.id.recyclerView2);
        assertEquals(1, cells.length);
        cells[0].performClick();
        idle();
        Intent open = nextStarted();
        assertEquals(PostViewUser.class.getName(), open.getComponent().getClassName());
        assertEquals(ts, open.getStringExtra("keycontent"));
        assertEquals(author, open.getStringExtra("uid"));
    }
}
