/*
 * Robolectric tests for Dialog_message, the screen that sends a picture into an open chat. open()
 * seeds two friends, opens Ann's chat with Bob and starts the screen. Tapping the picture slot
 * starts a crop activity for a result. Sending writes an image message to both sides of the chat.
 * The tests cover a successful send, a cancelled pick and a cropped file that is gone before
 * sending.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

public class PictureMessageTest extends AppTestBase {

    /**
     * Set by open(), so each test can build database paths for the two users.
     */
    String ann, bob;

    /** Ann has a chat with Bob open, which names the receiver, then opens the picture message screen. */
    ActivityController<Dialog_message> open() {
        // Ann is created last and is the signed-in sender of the messages checked below.
        bob = user("+15550000002", "Bob Ray", "bobray");
        ann = user("+15550000001", "Ann Lee", "annlee");
        ChatTest.befriend(ann, "annlee", bob, "bobray");
        ChatTest.chat(bob);
        // setup() takes the screen through create, start and resume before idle() lets pending
        // work run.
        ActivityController<Dialog_message> screen = Robolectric.buildActivity(Dialog_message.class,
                intent(Dialog_message.class)).setup();
        idle();
        return screen;
    }

    @Test
    public void pickedPictureIsSentToBothSidesOfTheChat() throws IOException {
        ActivityController<Dialog_message> screen = open();
        Dialog_message dialog = screen.get();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog).getVisibility());
        dialog.findViewById(R.id.postimage).performClick();
        // ChatTest.crop answers the crop request, and the preview then shows a bitmap 1000 pixels
        // wide.
        ChatTest.crop(screen);
        ImageView preview = (ImageView) dialog.findViewById(R.id.postimage);
        assertEquals(1000, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        dialog.findViewById(R.id.postbutton).performClick();
        idle();
        // The message is written to Ann's chat with Bob and to Bob's chat with Ann, and both
        // copies are equal.
        Map<String, Object> sent = ChatTest.only("chats/" + ann + "/" + bob + "/messages");
        assertEquals(sent, ChatTest.only("chats/" + bob + "/" + ann + "/messages"));
        assertEquals("image", sent.get("messagetype"));
        assertEquals(ann, sent.get("senderid"));
        // currentmessage holds a file URI whose file must exist and not be empty.
        assertTrue(new File(Uri.parse((String) sent.get("currentmessage")).getPath()).length() > 0);
        assertEquals("Pic sent", ShadowToast.getTextOfLatestToast());
        // The screen only closes after a delay: 400 ms of looper time must pass before
        // isFinishing() is true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void cancelledPickSaysSoAndKeepsTheScreen() {
        ActivityController<Dialog_message> screen = open();
        Dialog_message dialog = screen.get();
        dialog.findViewById(R.id.postimage).performClick();
        Intent cropper = shadowOf(dialog).getNextStartedActivityForResult().intent;
        // The crop is answered with RESULT_CANCELED and no data.
        shadowOf(dialog).receiveResult(cropper, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.postbutton).performClick();
        idle();
        // Sending with no picture shows the same toast again, making two in total, and writes
        // nothing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());
        assertNull(value("chats/" + ann));
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void aPictureThatCannotBeReadIsNotSent() throws IOException {
        ActivityController<Dialog_message> screen = open();
        Dialog_message dialog = screen.get();
        dialog.findViewById(R.id.postimage).performClick();
        ChatTest.crop(screen);
        // the cropped file is gone from the cache before the user sends it
        assertTrue(new File(dialog.resultUri.getPath()).delete());
        dialog.findViewById(R.id.postbutton).performClick();
        idle();
        // Nothing reaches the chats node, and the screen stays open after the error toast.
        assertNull(value("chats/" + ann));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
    }
}
