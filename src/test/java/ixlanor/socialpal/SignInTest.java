/*
 * Drives PhoneAuthActivity: enter builds the screen, types a phone number and taps verify, and
 * saved reads the uid stored under saveuserid in the "User" preferences, or "" when none is
 * stored. The tests check the first record made for a new account, routing of returning accounts
 * by whether their profile is complete, and that rejected numbers sign nobody in and write
 * nothing.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTestBase {

    private static PhoneAuthActivity enter(String phone) {
        PhoneAuthActivity screen = Robolectric.buildActivity(PhoneAuthActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.phone_number)).setText(phone);
        screen.findViewById(R.id.verify).performClick();
        idle();
        return screen;
    }

    private static String saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("User", 0).getString("saveuserid", "");
    }

    @Test
    public void newAccountGetsFirstRecordAndCompletesProfile() {
        PhoneAuthActivity screen = enter("+15550001111");
        String uid = saved();
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The first record uses the uid as username, is marked offline, and claims the uid under
        // usernames.
        assertEquals(map("userid", uid, "username", uid, "online", "offline"), value("users/" + uid));
        assertEquals(true, value("usernames/" + uid));
        assertEquals(EditProfileAgain.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void returningAccountsRouteByProfile() {
        String uid = user("+15550001111", "Ann Lee", "annlee");
        // Discards the intent left by seeding.
        nextStarted();
        FirebaseAuth.getInstance().signOut();
        enter("+15550001111");
        assertEquals(uid, saved());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A complete profile goes to the tabs on a cleared task.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("annlee", value("users/" + uid + "/username"));

        // A started profile without a birthday keeps its chosen username and is sent to finish it.
        put("users/" + uid + "/DOB", null);
        put("users/" + uid + "/username", "ann");
        enter("+15550001111");
        assertEquals(EditProfileAgain.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("ann", value("users/" + uid + "/username"));
    }

    @Test
    public void malformedNumberShowsErrorAndSignsNobodyIn() {
        // Both a short number and an empty one are rejected, and each loop pass checks that
        // nothing was stored or started.
        for (String phone : new String[] {"12", ""}) {
            PhoneAuthActivity screen = enter(phone);
            assertNotNull(((EditText) screen.findViewById(R.id.phone_number)).getError());
            assertEquals("", saved());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertNull(nextStarted());
            assertNull(value("users"));
        }
    }
}
