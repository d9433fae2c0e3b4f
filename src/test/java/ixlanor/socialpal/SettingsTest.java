/*
 * Drives the Settings screen: open seeds a signed-in user, drains the intents started while
 * seeding and starts Settings. tap clicks a view, idles and returns the next started intent, or
 * null if the click started nothing. The tests check the share chooser and page links, that the
 * feedback form swaps visibility with the menus and writes an entry under feedbacks, and the
 * logout confirmation.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SettingsTest extends AppTestBase {

    private static Settings open() {
        user("+15550001111", "Ann Lee", "annlee");
        // Drains every queued intent so the first tap sees only its own.
        while (nextStarted() != null) {
        }
        return start(Settings.class, intent(Settings.class));
    }

    private static Intent tap(Settings screen, int id) {
        screen.findViewById(id).performClick();
        idle();
        return nextStarted();
    }

    @Test
    public void inviteSharesStoreLinkAndPagesOpenTheirUrls() {
        Settings screen = open();
        Intent chooser = tap(screen, R.id.invite_friend);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=ixlanor.socialpal"));

        // ids and urls are parallel arrays matched by index k; a new page needs an entry in both.
        int[] ids = {R.id.rate_opal, R.id.privac_polic, R.id.terms, R.id.help};
        String[] urls = {"https://play.google.com/store/apps/details?id=ixlanor.socialpal",
                "https://social-app.example/privacy-policy/",
                "https://social-app.example/terms-of-service/",
                "https://social-app.example/help-centre/"};
        for (int k = 0; k < ids.length; k++) {
            Intent page = tap(screen, ids[k]);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(urls[k], page.getDataString());
        }
    }

    @Test
    public void feedbackFormSendsTextAndCloses() {
        Settings screen = open();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        View menus = screen.findViewById(R.id.menus);
        View form = screen.findViewById(R.id.feed);

        tap(screen, R.id.send_feedback);
        // Opening the form hides the menus.
        assertEquals(View.GONE, menus.getVisibility());
        assertEquals(View.VISIBLE, form.getVisibility());
        ((EditText) screen.findViewById(R.id.caption)).setText("Great app");
        tap(screen, R.id.send_feed);
        assertEquals("feedback sent!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menus.getVisibility());
        assertEquals(View.GONE, form.getVisibility());
        // Feedback entries sit under generated keys, so the values are searched for one equal to
        // the sender and text.
        boolean sent = false;
        for (Object entry : ((Map<?, ?>) value("feedbacks")).values()) {
            sent |= entry.equals(map("from", uid, "feedback", "Great app"));
        }
        assertTrue(sent);

        tap(screen, R.id.send_feedback);
        // Closing without sending restores the menus and also hides sendlay.
        tap(screen, R.id.close);
        assertEquals(View.VISIBLE, menus.getVisibility());
        assertEquals(View.GONE, form.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sendlay).getVisibility());
    }

    @Test
    public void logOutAsksFirst() {
        Settings screen = open();
        ImageView icon = (ImageView) screen.findViewById(R.id.log_out);

        tap(screen, R.id.log_out);
        // The icon shows logout while the dialog is up and logoutnew once it is declined.
        assertEquals(R.drawable.logout, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(R.drawable.logoutnew, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
        // Declining keeps the user signed in and starts nothing.
        assertNull(nextStarted());

        tap(screen, R.id.log_out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming empties the "User" preferences before the sign-in screen opens on a cleared
        // task.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("User", 0).getAll().isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent signIn = nextStarted();
        assertEquals(PhoneAuthActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
