/*
 * Reports whether any network is connected by scanning every network the system
 * ConnectivityManager knows about. Constructing an instance stores the manager in a static field
 * that all instances share, so the check only works after at least one construction.
 */
package com.dalrotro.casero.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnection {
    /**
     * Static, so each new instance replaces the manager that every other instance reads.
     */
    public static ConnectivityManager manager;

    public InternetConnection(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean hasInternetConnection() {
        return isNetAvailable();
    }

    /**
     * Returns true as soon as one network is in the CONNECTED state, and false when the manager or
     * its network list is null.
     */
    public boolean isNetAvailable() {
        if (manager != null) {
            NetworkInfo[] lNetworkInfo = manager.getAllNetworkInfo();

            if (lNetworkInfo != null) {
                for (NetworkInfo inf : lNetworkInfo) {
                    if (inf.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        }
        return false;
    }
}
