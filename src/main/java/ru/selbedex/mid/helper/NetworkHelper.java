/*
 * Reports whether the device currently has an active network that is connected, by asking the
 * system ConnectivityManager.
 */
package ru.selbedex.mid.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {


    public static boolean isConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (conn != null) {
            networkInfo = conn.getActiveNetworkInfo();
        }
        // Returns false when the service is unavailable or when there is no active network
        // (getActiveNetworkInfo gave null); otherwise returns that network's connected state.
        return networkInfo != null && networkInfo.isConnected();

    }

}
