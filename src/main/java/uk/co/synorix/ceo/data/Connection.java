/*
 * Asks ConnectivityManager for the active network. With no network the info is null, which counts
 * as not connected; otherwise the network's own isConnected() decides.
 */
package uk.co.synorix.ceo.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {

    /** True when the phone has a network connection. */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
