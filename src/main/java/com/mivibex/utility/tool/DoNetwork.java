/*
 * Reports whether the device has an active network that is marked available, using
 * ConnectivityManager from DoApp.context; no active network gives false.
 */
package com.mivibex.utility.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// CHECK NETWORK TOOL

public class DoNetwork {
    public static boolean isNetWorkAvilable() {
        ConnectivityManager mConnectivity = (ConnectivityManager) DoApp.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {
            return false;
        } else {
            return true;
        }
    }
}
