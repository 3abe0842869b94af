/*
 * Answers two connectivity questions. One is whether the active network is present, connected and
 * available, checked through ConnectivityManager from the application context. The other is
 * whether network access is forbidden, decided by the final SKU id system property.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralneza.custmanager.CustManagerApp;

public class NetworkUtils {

    private static final String TAG = "CustManager";

    public static NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) CustManagerApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Returns false at the first failing check, in this order: null info, not connected, not
     * available. Each failure logs which check failed.
     */
    public static boolean isNetworkConnected() {
        NetworkInfo info = NetworkUtils.getNetworkInfo();

        if (info == null) {
            CMLog.d(TAG, "[NetworkUtils] isNetworkConnected() network info is null.");
            return false;
        }

        if (!info.isConnected()) {
            CMLog.d(TAG, "[NetworkUtils] isNetworkConnected() network is not connected.");
            return false;
        }

        if (!info.isAvailable()) {
            CMLog.d(TAG, "[NetworkUtils] isNetworkConnected() network is not available.");
            return false;
        }

        return true;
    }

    /**
     * True only when the trimmed property ends with "0A". With the default "", the result is
     * false.
     */
    public static boolean forbidNetworkAccess() {
        String skuFinalName = "ro.cda.skuid.id_final";
        String skuIdFinal = DeviceInfos.getSystemProperty(skuFinalName, "").trim();

        if (skuIdFinal.endsWith("0A")) {
            return true;
        } else {
            return false;
        }
    }

}
