/*
 * Drives the profile edit screen under Robolectric: each test starts EditProfileAgain, fills its
 * fields through the helpers, presses save and then checks the stored user record, the claims
 * under usernames, the latest toast and the next started activity. The helpers follow the order
 * the screen needs: pickBirthday taps the field so the date dialog exists before it is fetched,
 * and pickPicture answers the pick intent the screen itself launched. idle after a click lets the
 * queued work run before anything is asserted; pickPicture skips it when asked, so a save can land
 * while the picture is still being compressed.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

public class ProfileTest extends AppTestBase {

    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /**
     * Idling after the click lets the save's writes land before the caller reads stored values.
     */
    private static void save(EditProfileAgain screen) {
        screen.findViewById(R.id.save_profile).performClick();
        idle();
    }

    /** Opens the birthday picker by tapping the field and picks the date (month 0-based). */
    private static void pickBirthday(EditProfileAgain screen, int year, int month, int day) {
        field(screen, R.id.editText3).performClick();
        // The latest dialog is the picker opened by the click above; without that click this would
        // return an older dialog or none.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based here, so (1990, 2, 5) means 5 March 1990.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickPicture(EditProfileAgain screen, boolean compressed) throws Exception {
        screen.findViewById(R.id.user).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(screen.getCacheDir(), "picked.png");
        // A 400x300 bitmap saved as PNG, so the JPEG start bytes checked after upload show that
        // the screen re-encoded it.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Returns RESULT_OK with the file Uri as if the picker had chosen this file.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // With compressed false the looper is left unidled, so the picture is still being
        // processed when the caller saves.
        if (compressed) {
            idle();
        }
    }

    @Test
    public void newAccountCompletesProfileWithPicture() throws Exception {
        String uid = signIn("+15550001111");
        EditProfileAgain screen = start(EditProfileAgain.class, nextStarted());
        // A new account's username field starts out holding its uid.
        assertEquals(uid, field(screen, R.id.editText2).getText().toString());

        field(screen, R.id.editText).setText("Ann Lee");
        field(screen, R.id.editText2).setText("Ann Lee");
        pickBirthday(screen, 1990, 2, 5);
        // The 0-based month 2 is shown as 3, and the trailing space is part of the expected text.
        assertEquals("5-3-1990 ", field(screen, R.id.editText3).getText().toString());
        field(screen, R.id.editText4).setText("Hello");
        pickPicture(screen, true);
        save(screen);

        Map<?, ?> me = (Map<?, ?>) value("users/" + uid);
        assertEquals("Ann Lee", me.get("Name"));
        // The username is stored lowercased with the space removed: "Ann Lee" becomes "annlee".
        assertEquals("annlee", me.get("username"));
        assertEquals("Hello", me.get("bio"));
        // The birthday is stored as string parts with a 1-based month.
        assertEquals(map("day", "5", "month", "3", "year", "1990"), me.get("DOB"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), me.get("device_token"));
        // The placeholder claim under the uid is removed and the new name is claimed with true.
        assertNull(value("usernames/" + uid));
        assertEquals(true, value("usernames/annlee"));
        File uploaded = new File(Uri.parse((String) me.get("ProfileImageURL")).getPath());
        assertTrue(uploaded.getPath().contains("firebase-storage/photos/"));
        byte[] head = Files.readAllBytes(uploaded.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xD8, head[1] & 0xFF);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // This toast is the one for a save with a picture; text-only saves show "Profile Details
        // Updated!".
        assertEquals("Profile Updated!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadedProfileSavesTextChangesAndMovesUsernameClaim() {
        // Seeds a complete profile; the expected birthday 1-1-1990 and bio "Hi" below come from
        // it.
        String uid = user("+15550001111", "Ann Lee", "annlee");
        put("usernames/bob", true);
        // Discards the intent left by seeding, so the screen is started explicitly.
        nextStarted();
        EditProfileAgain screen = start(EditProfileAgain.class, intent(EditProfileAgain.class));
        assertEquals("Ann Lee", field(screen, R.id.editText).getText().toString());
        assertEquals("annlee", field(screen, R.id.editText2).getText().toString());
        assertEquals("1-1-1990", field(screen, R.id.editText3).getText().toString());
        assertEquals("Hi", field(screen, R.id.editText4).getText().toString());

        // A name held by another user marks the field and disables save; a free one clears both.
        EditText username = field(screen, R.id.editText2);
        // An ACTION_DOWN at view point (1,1), stamped with the current uptime, reaches the field
        // before the edits whose availability results are asserted.
        long now = SystemClock.uptimeMillis();
        username.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // "Bob" collides with the claim "bob" seeded above, so the check compares the lowercased
        // name.
        username.setText("Bob");
        idle();
        assertEquals("Username already in use!", username.getError().toString());
        assertFalse(screen.findViewById(R.id.save_profile).isEnabled());
        // "Ann B" maps to "annb", which nobody holds.
        username.setText("Ann B");
        idle();
        assertNull(username.getError());
        assertTrue(screen.findViewById(R.id.save_profile).isEnabled());

        field(screen, R.id.editText).setText("Ann Brown");
        field(screen, R.id.editText4).setText("New bio");
        // the birthday picker dismissed without a choice keeps the stored birthday
        field(screen, R.id.editText3).performClick();
        ShadowDialog.getLatestDialog().cancel();
        save(screen);
        assertEquals("Profile Details Updated!", ShadowToast.getTextOfLatestToast());
        Map<?, ?> me = (Map<?, ?>) value("users/" + uid);
        assertEquals("Ann Brown", me.get("Name"));
        assertEquals("annb", me.get("username"));
        assertEquals("New bio", me.get("bio"));
        assertEquals(map("day", "1", "month", "1", "year", "1990"), me.get("DOB"));
        // No picture was picked, so the seeded image URL stays.
        assertEquals("file:///tmp/annlee.png", me.get("ProfileImageURL"));
        assertNull(value("usernames/annlee"));
        assertEquals(true, value("usernames/annb"));
        // the user's own new claim is not reported as taken
        assertNull(username.getError());
        assertTrue(screen.findViewById(R.id.save_profile).isEnabled());
    }

    @Test
    public void eachCheckAnswersThenSaveWithoutPictureOpensTabs() throws Exception {
        String uid = signIn("+15550001111");
        // Snapshot of the first record, used to show that the failed saves below write nothing.
        Object firstRecord = value("users/" + uid);
        EditProfileAgain screen = start(EditProfileAgain.class, nextStarted());

        // The checks run in order (name, username, birthday, age, bio), and each save stops at the
        // first one that fails.
        save(screen);
        assertEquals("Please enter your Name!", ShadowToast.getTextOfLatestToast());
        field(screen, R.id.editText).setText("Ann Lee");
        // Cleared because a new account's username field is prefilled with the uid.
        field(screen, R.id.editText2).setText("");
        save(screen);
        assertEquals("Please select a username!", ShadowToast.getTextOfLatestToast());
        field(screen, R.id.editText2).setText("annlee");
        save(screen);
        assertEquals("Please select a your Birthday!", ShadowToast.getTextOfLatestToast());

        // Birthdays on 1 January have already passed this year, so the ages are exactly 17
        // (rejected on the field, not by toast) and 19 (accepted) whatever the date.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        pickBirthday(screen, thisYear - 17, 0, 1);
        save(screen);
        assertEquals("Sorry ! your age is below 18", field(screen, R.id.editText3).getError().toString());
        pickBirthday(screen, thisYear - 19, 0, 1);
        save(screen);
        assertEquals("Please enter a short Bio!", ShadowToast.getTextOfLatestToast());

        assertEquals(firstRecord, value("users/" + uid));
        // Only the uid's own claim exists, so no rejected save claimed a name.
        assertEquals(map(uid, true), value("usernames"));

        // a cancelled picture pick uploads nothing: the text-only save goes on to the tabs
        screen.findViewById(R.id.user).performClick();
        // A cancelled pick returns no data intent.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        field(screen, R.id.editText4).setText("Hello");
        save(screen);
        // The latest dialog is not left showing after this save.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Profile Details Updated!", ShadowToast.getTextOfLatestToast());
        assertEquals("Hello", value("users/" + uid + "/bio"));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // save pressed while the picked picture still compresses: the text is saved, no upload
        pickPicture(screen, false);
        field(screen, R.id.editText4).setText("Hi there");
        save(screen);
        assertEquals("Hi there", value("users/" + uid + "/bio"));
        // Saving before compression finished leaves no image URL, yet still opens the tabs.
        assertNull(value("users/" + uid + "/ProfileImageURL"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
