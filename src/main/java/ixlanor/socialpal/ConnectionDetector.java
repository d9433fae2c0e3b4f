/*
 * Asks ConnectivityManager for the active network on every call, using the Context kept from the
 * constructor; nothing is cached.
 */
package ixlanor.socialpal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network right now.
 */
public class ConnectionDetector {

    private Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Only a network already connected counts; one still connecting gives false.
        return info != null && info.isConnected();
    }
}
