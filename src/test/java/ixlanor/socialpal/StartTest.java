/*
 * Robolectric tests of what app start does. MainActivity sends a visitor with no saved user to
 * PhoneAuthActivity and a user without a birthday to EditProfileAgain. Otherwise it shows five
 * tabs, whose icons at index 2 and 4 follow the notifications and chats marker values in the
 * database. The new-post button opens Dialog and records its own centre in MainActivity.cx and cy.
 * Each SocialPal.onCreate takes five points off a known user's featuredPal entry.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void launcherRoutesBySavedUser() {
        MainActivity first = start(MainActivity.class, intent(MainActivity.class));
        assertTrue(first.isFinishing());
        // With no user saved yet, MainActivity finishes itself and PhoneAuthActivity is the
        // activity it starts.
        assertEquals(PhoneAuthActivity.class.getName(), nextStarted().getComponent().getClassName());

        user("+15550001111", "Ann Lee", "annlee");
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        // Tab 2 carries no icon while no notifications marker is on.
        assertNull(tabs.getTabAt(2).getIcon());

        // signed in but left the profile unfinished (no birthday): sent to finish it
        signIn("+15550002222");
        // Discards the intent left by signIn, so the next read is the one MainActivity starts.
        nextStarted();
        MainActivity unfinished = start(MainActivity.class, intent(MainActivity.class));
        assertTrue(unfinished.isFinishing());
        assertEquals(EditProfileAgain.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void tabsMarkUnreadAndNewPostOpensDialog() {
        String uid = user("+15550001111", "Ann Lee", "annlee");
        put("chats_marker/" + uid + "/marker", "on");
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertNull(tabs.getTabAt(2).getIcon());
        // A chats marker that was on before launch puts the icon on tab 4, not on tab 2.
        assertNotNull(tabs.getTabAt(4).getIcon());

        put("notifications_marker/" + uid + "/marker", "on");
        put("chats_marker/" + uid + "/marker", "off");
        // Swapping the markers moves the icon, since notifications drive tab 2 and chats drive tab
        // 4.
        assertNotNull(tabs.getTabAt(2).getIcon());
        assertNull(tabs.getTabAt(4).getIcon());
        put("notifications_marker/" + uid + "/marker", "off");
        assertNull(tabs.getTabAt(2).getIcon());

        // Drains every started intent so that the click's Dialog is the next one read.
        while (nextStarted() != null) {
        }
        View newpost = main.findViewById(R.id.newpost);
        newpost.performClick();
        assertEquals(Dialog.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(newpost.getWidth() > 0);
        // cx and cy must be the button's centre in its parent; for example, left 100 and width 40
        // give 120.
        assertEquals(newpost.getLeft() + newpost.getWidth() / 2, MainActivity.cx);
        assertEquals(newpost.getTop() + newpost.getHeight() / 2, MainActivity.cy);
    }

    @Test
    public void appStartKeepsFeaturedPoints() {
        SocialPal app = (SocialPal) RuntimeEnvironment.getApplication();
        app.onCreate();
        idle();
        // With no users, app start writes nothing under featuredPal.
        assertNull(value("featuredPal"));

        String uid = user("+15550001111", "Ann Lee", "annlee");
        app.onCreate();
        idle();
        // The first start after a user exists records them with 999999995 points, and the next
        // start takes five more off instead of resetting the value.
        assertEquals(map("userid", uid, "points", 999999995L), value("featuredPal/" + uid));
        app.onCreate();
        idle();
        assertEquals(999999990L, value("featuredPal/" + uid + "/points"));
    }
}
