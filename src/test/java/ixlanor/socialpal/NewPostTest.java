/*
 * Robolectric tests of the new-post screen, Dialog, where a picture is picked through an
 * ACTION_PICK result and compressed into a preview before posting. After a post, the tests check
 * each place it lands: the user's own posts, a public_posts copy, the feeds of friends listed in
 * feedfriends, one hashtag entry per tag, and the featuredPal points. Other tests post with no
 * picture, tap post before compression finishes, post as a user without a profile picture, and
 * make the upload fail and then retry. The helpers run in order: picture makes the file,
 * pickPicture feeds it to the screen, post sends it.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPostTest extends AppTestBase {

    /** A small picture in the cache folder, as a gallery pick hands it over. */
    static Uri picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 40 by 30 opaque PNG; only that it decodes matters.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff8800);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens the new-post screen, answers its picker with a picture and waits for the preview. */
    static Dialog pickPicture() throws Exception {
        // Set on MainActivity before the start, because this intent carries no extras of its own.
        MainActivity.cx = 10;
        MainActivity.cy = 20;
        Dialog dialog = start(Dialog.class, intent(Dialog.class));
        ImageView preview = (ImageView) dialog.findViewById(R.id.postimage);
        // The first drawable is kept, so the check below proves the preview was replaced by the
        // picked picture.
        Drawable placeholder = preview.getDrawable();
        preview.performClick();
        Intent pick = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the picker with a file Uri in the data, as a gallery would.
        shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("pick.png")));
        idle();
        assertTrue(preview.getDrawable() != placeholder);
        return dialog;
    }

    static void post(Dialog dialog, String caption) {
        ((EditText) dialog.findViewById(R.id.caption)).setText(caption);
        dialog.findViewById(R.id.postbutton).performClick();
        idle();
        // One more second on the main looper runs delayed tasks such as the success toast before
        // callers assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void postGoesToOwnPostsPublicFeedsAndHashtags() throws Exception {
        String friend = user("+15550002222", "Bo Chan", "bochan");
        String me = user("+15550001111", "Ann Lee", "annlee");
        // Only users listed here get a copy in their feed.
        put("feedfriends/" + me + "/myfriends/" + friend, map("userid", friend));

        Dialog dialog = pickPicture();
        // One tag has a capital and one an underscore and a digit; they are expected as "beach"
        // and "fun_2".
        post(dialog, "Sunset #Beach #fun_2");
        // the window closes with a reveal that only a render thread runs; the toast comes just before
        assertEquals("Upload success", ShadowToast.getTextOfLatestToast());

        Map<?, ?> posts = (Map<?, ?>) value("users/" + me + "/posts");
        assertEquals(1, posts.size());
        String ts = (String) posts.keySet().iterator().next();
        Map<?, ?> post = (Map<?, ?>) posts.get(ts);
        assertEquals("Sunset #Beach #fun_2", post.get("caption"));
        assertEquals(ts, post.get("timestamp"));
        // The key and post time add up to 9999999999999, e.g. a post time of 1000 gives key
        // 9999999998999, so a later post gets a smaller key and sorts first.
        assertEquals(9999999999999L - Long.parseLong((String) post.get("posttime")), Long.parseLong(ts));
        String url = (String) post.get("postimageurl");
        // The stored URL points to a non-empty local file.
        assertTrue(new File(Uri.parse(url).getPath()).length() > 0);

        // The public copy is keyed by push_id, not by the timestamp; its feedtimestamp field
        // carries the timestamp.
        Map<?, ?> copy = (Map<?, ?>) value("public_posts/" + post.get("push_id"));
        assertEquals(map("username", "annlee", "caption", "Sunset #Beach #fun_2",
                "profileimageurl", "file:///tmp/annlee.png", "postimageurl", url,
                "posttime", post.get("posttime"), "feedtimestamp", ts, "userid", me), copy);
        // Each friend's feed gets the same copy under the timestamp key, while the author's own
        // feed gets none.
        assertEquals(copy, value("feeds/" + friend + "/" + ts));
        assertNull(value("feeds/" + me));

        for (String tag : new String[] {"beach", "fun_2"}) {
            // The tag name keeps the '#', and each tag's entry points back to the post by its key
            // and author.
            assertEquals("#" + tag, value("hashtags/" + tag + "/tagname"));
            assertEquals(map("postid", ts, "userid", me), value("hashtags/" + tag + "/posts/" + ts));
        }
        assertEquals(999999995L, value("featuredPal/" + me + "/points"));

        PostView view = start(PostView.class, intent(PostView.class, "keycontent", (String) post.get("push_id")));
        ImageView shown = (ImageView) view.findViewById(R.id.postimage);
        // Waits up to about 5 seconds for the progress bar to hide once the picture loads.
        for (int i = 0; i < 100 && view.findViewById(R.id.progressBar).getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            idle();
        }
        // A GlideBitmapDrawable shows that Glide loaded the stored picture into the view.
        assertTrue(shown.getDrawable() instanceof GlideBitmapDrawable);
    }

    @Test
    public void noPictureWarnsAndUserWithoutPictureCanPost() throws Exception {
        // A user created by signIn alone has no profile picture URL.
        String me = signIn("+15550003333");
        assertNull(value("users/" + me + "/ProfileImageURL"));
        // Starting from 100 points, one post leaves 95, so each post costs 5 points.
        put("featuredPal/" + me, map("userid", me, "points", 100L));

        Dialog empty = start(Dialog.class, intent(Dialog.class));
        empty.findViewById(R.id.postbutton).performClick();
        idle();
        assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());
        empty.findViewById(R.id.postimage).performClick();
        shadowOf(empty).receiveResult(shadowOf(empty).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());
        empty.findViewById(R.id.postbutton).performClick();
        idle();
        assertNull(value("users/" + me + "/posts"));
        assertNull(value("public_posts"));
        // Refused posts leave the screen open.
        assertFalse(empty.isFinishing());

        Dialog dialog = pickPicture();
        post(dialog, "No tags here");
        assertEquals("Upload success", ShadowToast.getTextOfLatestToast());
        Map<?, ?> copy = (Map<?, ?>) ((Map<?, ?>) value("public_posts")).values().iterator().next();
        // With no saved username, the copy's username holds the user's id.
        assertEquals(me, copy.get("username"));
        assertNull(copy.get("profileimageurl"));
        assertNotNull(copy.get("postimageurl"));
        // A caption without '#' writes no hashtag entries at all.
        assertNull(value("hashtags"));
        assertEquals(95L, value("featuredPal/" + me + "/points"));
    }

    @Test
    public void postWaitsForThePickedPictureToBeCompressed() throws Exception {
        String me = user("+15550001111", "Ann Lee", "annlee");
        Dialog dialog = start(Dialog.class, intent(Dialog.class));
        ((EditText) dialog.findViewById(R.id.caption)).setText("Sunset");
        // Each pick is followed by a tap before idle, so compression has not finished and the post
        // is refused; the second pick replaces the first.
        for (String name : new String[] {"first.png", "second.png"}) {
            dialog.findViewById(R.id.postimage).performClick();
            shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(picture(name)));
            // tapped before the compressed picture has come back
            dialog.findViewById(R.id.postbutton).performClick();
            idle();
            assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());
            assertNull(value("users/" + me + "/posts"));
        }
        // After idle, the last compressed picture is ready and the same tap now posts.
        dialog.findViewById(R.id.postbutton).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Upload success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedUploadLeavesNoPostAndAllowsAnotherTry() throws Exception {
        String me = user("+15550001111", "Ann Lee", "annlee");
        Dialog dialog = pickPicture();
        // the system clears the app's cache before the upload reads the compressed picture
        for (File f : new File(dialog.getCacheDir(), "images").listFiles()) {
            f.delete();
        }
        post(dialog, "Sunset #beach");
        assertNull(value("users/" + me + "/posts"));
        // The post button is shown and the progress bar hidden again, which allows another try.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.postbutton).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.progressbar).getVisibility());
        assertEquals("Some error occurred!", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.postimage).performClick();
        shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picture("again.png")));
        idle();
        post(dialog, "Sunset");
        assertEquals("Upload success", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) value("users/" + me + "/posts")).size());
        // The retry's caption has no tag, and the failed "#beach" post left no hashtag entry
        // behind.
        assertNull(value("hashtags"));
    }
}
