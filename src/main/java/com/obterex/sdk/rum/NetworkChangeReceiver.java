/*
 * Keeps the current network type in a static field that RUM events read. The field is updated on
 * each connectivity broadcast, and ObterexRum is told the old and new types when they differ. It
 * holds "none" until initialize() reads the real type.
 */
package com.obterex.sdk.rum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows connectivity changes and tells ObterexRum when the network type switches.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static NetworkChangeReceiver receiver;
    private static Context appContext;
    private static String currentNetworkType = "none";

    /**
     * Registers the receiver once, and reads the current network type.
     */
    public static synchronized void initialize(Context context) {
        appContext = context.getApplicationContext();
        // The type is read before the receiver is registered, so a first broadcast reporting the
        // same type triggers no change callback.
        currentNetworkType = readNetworkType(appContext);
        // Later calls refresh the context and the type but never register a second receiver.
        if (receiver == null) {
            receiver = new NetworkChangeReceiver();
            appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static String getCurrentNetworkType() {
        return currentNetworkType;
    }

    /**
     * "wifi", "mobile", "other" or "none".
     */
    private static String readNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both lead to "none".
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Connected types other than Wi-Fi and mobile, such as Ethernet, are reported as "other".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String oldType;
        String newType = readNetworkType(context);
        // The swap happens under the class lock, the same lock initialize() holds, so each new
        // type is paired with exactly the previous one. The callback is made after the lock is
        // released.
        synchronized (NetworkChangeReceiver.class) {
            oldType = currentNetworkType;
            currentNetworkType = newType;
        }
        // Only real switches are reported. Wi-Fi to mobile calls onNetworkChange("wifi",
        // "mobile"), while Wi-Fi to Wi-Fi does nothing.
        if (!newType.equals(oldType)) {
            ObterexRum.getInstance().onNetworkChange(oldType, newType);
        }
    }
}
