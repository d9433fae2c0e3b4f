/*
 * Gives every Robolectric test the same starting state, plus helpers that act on the app the way a
 * device would. Each helper that writes, reads or opens a screen ends with idle(). That way,
 * listeners and callbacks waiting on the main looper have run before the test asserts anything.
 * signIn drives the real sign-in screen and reads back the uid it stored, and user() builds a
 * profile on top of it, so the last user() call leaves that user signed in.
 */
package ixlanor.socialpal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/** Shared set-up for the app's tests: an empty tree and nobody signed in before each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    @Before
    public void resetStandIns() {
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        // Compressor works on the io scheduler; run it on the test thread so idle() delivers it.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void restoreSchedulers() {
        // Drops the io scheduler handler so the trampoline does not carry over into other test
        // classes.
        RxJavaPlugins.reset();
    }

    static void idle() {
        // Runs every task now queued on the main looper; helpers call this after each action so
        // screens have reacted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Writes server data, as another device would. */
    static void put(String path, Object value) {
        ref(path).setValue(value);
        idle();
    }

    /** The data at path now (a Map for a node), or null. */
    static Object value(String path) {
        // A one-slot array, because the anonymous listener may only capture effectively final
        // locals; if the read is cancelled or nothing is delivered by idle(), the method returns
        // null, the same as for missing data.
        final Object[] out = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out[0];
    }

    /**
     * Pairs arguments by position, so map("a", 1, "b", 2) yields {a=1, b=2}; an odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Signs in through the sign-in screen; returns the uid it saved. */
    static String signIn(String phone) {
        PhoneAuthActivity screen = Robolectric.buildActivity(PhoneAuthActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.phone_number)).setText(phone);
        screen.findViewById(R.id.verify).performClick();
        idle();
        // Mode 0 is MODE_PRIVATE; a sign-in that saved nothing comes back as the empty string
        // rather than an exception.
        return RuntimeEnvironment.getApplication().getSharedPreferences("User", 0).getString("saveuserid", "");
    }

    /** Signs in and gives the user a finished profile (the shape EditProfileAgain saves). */
    static String user(String phone, String name, String username) {
        String uid = signIn(phone);
        put("users/" + uid, map("userid", uid, "Name", name, "username", username, "bio", "Hi",
                "online", "offline", "ProfileImageURL", "file:///tmp/" + username + ".png",
                "DOB", map("day", "1", "month", "1", "year", "1990")));
        put("usernames/" + username, true);
        return uid;
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() drives create, start and resume; idle() then lets the screen's first listeners
        // deliver their data.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static Intent intent(Class<?> screen, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras are string key/value pairs read like map(), so intent(X, "content", uid) carries
        // content=uid.
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return i;
    }

    static Intent nextStarted() {
        // Returns the oldest launch not yet taken and removes it, or null when nothing has been
        // started since.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
