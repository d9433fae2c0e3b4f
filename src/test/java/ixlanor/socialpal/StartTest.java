package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherRoutesBySavedUser() {
        MainActivity first = start(MainActivity.class, intent(MainActivity.class));
        assertTrue(first.isFinishing());
        assertEquals(PhoneAuthActivity.class.getName(), nextStarted().getComponent().getClassName());

        user("+15550001111", "Ann Lee", "annlee");
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertNull(tabs.getTabAt(2).getIcon());
    }
}
