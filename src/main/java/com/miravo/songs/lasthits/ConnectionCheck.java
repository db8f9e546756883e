/*
 * Keeps network reachability in a static flag that each connectivity broadcast refreshes, so
 * isAvailable is a plain volatile read.
 */
package com.miravo.songs.lasthits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Keeps whether the active network is connected, from the CONNECTIVITY_CHANGE broadcasts. */
public class ConnectionCheck extends BroadcastReceiver {
    /**
     * The flag is true until the first broadcast arrives, so a network is assumed before any
     * report says otherwise.
     */
    private static volatile boolean available = true;

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        available = info != null && info.isConnected();
    }

    public static boolean isAvailable() {
        return available;
    }
}
