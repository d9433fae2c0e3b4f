/*
 * Checks how network changes are handled, using a shadowed ConnectivityManager state plus explicit
 * connectivity broadcasts. Each broadcast should reach the listener registered on the application
 * and update ConnectivityReceiver.isConnected. The chat screen should show the not-connected
 * warning as soon as the connection drops while it is open, and also when it opens while offline.
 * shows searches a window's views for that warning text.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectivityTest extends AppTestBase {

    /**
     * Sets the active network that ConnectivityManager reports: a connected Wi-Fi NetworkInfo for
     * true, or null for false, which Android uses to mean no active network.
     */
    static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Depth-first walk of the view tree that stops at the first TextView, EditText included, whose
     * text equals the string exactly. Views that are not groups end the recursion.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                if (shows(((ViewGroup) view).getChildAt(k), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void receiverTellsTheListenerOfEachChange() {
        final List<Boolean> told = new ArrayList<>();
        SocialPal.getInstance().setConnectivityListener(new ConnectivityReceiver.ConnectivityReceiverListener() {
            @Override
            public void onNetworkConnectionChanged(boolean isConnected) {
                told.add(isConnected);
            }
        });
        // The state is set before each broadcast so that handling the broadcast sees the new
        // value.
        network(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(ConnectivityReceiver.isConnected());
        network(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(ConnectivityReceiver.isConnected());
        // Exactly one call per broadcast, in the order sent; a listener told twice, or not at all,
        // fails here.
        assertEquals(Arrays.asList(false, true), told);
    }

    @Test
    public void chatWithoutConnectionSaysSo() {
        String bob = user("+15550000002", "Bob Ray", "bobray");
        String ann = user("+15550000001", "Ann Lee", "annlee");
        ChatTest.befriend(ann, "annlee", bob, "bobray");
        String warning = "Sorry! Not connected to internet";

        Chat_Activity online = ChatTest.chat(bob);
        assertFalse(shows(online.getWindow().getDecorView(), warning));
        // losing the connection while the chat is open says so at once
        network(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(shows(online.getWindow().getDecorView(), warning));
        online.finish();
        // A chat opened while offline shows the warning from the start, without waiting for a
        // broadcast.
        Chat_Activity offline = ChatTest.chat(bob);
        assertTrue(shows(offline.getWindow().getDecorView(), warning));
    }
}
