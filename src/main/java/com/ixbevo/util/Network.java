/*
 * Answers connectivity questions through the system ConnectivityManager, reached from an
 * application Context stored by init(). init() must run before any query, since each one reads
 * that stored context. A missing manager or missing network info yields false or State.None rather
 * than an error.
 */
package com.ixbevo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {

    public enum State {
        Mobile,
        None,
        Wifi
    }


    /**
     * Equals the system connectivity-change broadcast action, so it can be used as the intent
     * action to listen for, e.g. as the name given to NotificationCenter.registerBroadcastForward.
     */
    public static final String NetworkStatusDidChangeNotification = "android.net.conn.CONNECTIVITY_CHANGE";

    private static Context appContext;


    public static void init(Context context) {
        appContext = context;
    }


    public static boolean isConnected() {
        ConnectivityManager connectionManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectionManager == null) return false;

        // Any active network counts here, whether or not it reports isConnected().
        return (connectionManager.getActiveNetworkInfo() != null);
    }


    public static boolean isConnected(int networkType) {
        ConnectivityManager connectionManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectionManager == null) return false;

        //-- Don't use getActiveNetworkInfo() for checking if Mobile is connected
        //-- it returns Wifi even if Wifi is disconnected
        NetworkInfo n = connectionManager.getNetworkInfo(networkType);
        if (n == null) return false;

        return n.isConnected();
    }


    public static boolean isConnectedToMobile() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }


    public static boolean isConnectedToWifi() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }


    public State getConnectionState() {
        ConnectivityManager connectionManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectionManager == null) return State.None;

        // Wifi is checked first, so a device connected on both reports Wifi.
        NetworkInfo nw = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (nw != null && nw.isConnected()) return State.Wifi;

        nw = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (nw != null && nw.isConnected()) return State.Mobile;

        return State.None;
    }

}
