/*
 * Keeps per-SIM persistent values: carrier id, whether a check was cancelled, and the last polling
 * time. Each method derives a private preferences file name from a SimTable.Item's mcc, mnc and
 * id, so values are kept per item and operator. Every setter commits synchronously.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.table.SimTable;

public class SimPrefs {
    private static final String CLASS_TAG = "[SimPrefs] ";

    /**
     * Example: mcc "310", mnc "260" and id 5 give "sim_prefs.310260.id-5". If an item's mcc or mnc
     * changes, it reads a different file and starts again from the defaults.
     */
    public static final String PREFS_FORMAT = "sim_prefs.%s.id-%s";  // mcc+mnc, _id

    public static final String KEY_LAST_POLLING_TIME = "last_polling_time";
    public static final String KEY_CARRIER_ID = "carrier_id";
    public static final String KEY_CHECK_CANCELLED = "check_cancelled";

    /**
     * Captured once when the class initialises and reused by every method, so calls use whatever
     * context that first lookup returned.
     */
    private static Context sContext = CustManagerApp.getAppContext();

    public static int getCarrierId(SimTable.Item item) {
        String prefsName = String.format(PREFS_FORMAT, item.mcc + item.mnc, item.getId());
        SharedPreferences shareKey = sContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int id = shareKey.getInt(KEY_CARRIER_ID, 0);  // 0 is invalid
        return id;
    }

    /**
     * Returns false when nothing was stored for this item.
     */
    public static boolean getCheckCancelled(SimTable.Item item) {
        String prefsName = String.format(PREFS_FORMAT, item.mcc + item.mnc, item.getId());
        SharedPreferences shareKey = sContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return shareKey.getBoolean(KEY_CHECK_CANCELLED, false);
    }

    // 0 is invalid value
    public static long getLastPollingTime(SimTable.Item item) {
        String prefsName = String.format(PREFS_FORMAT, item.mcc + item.mnc, item.getId());
        SharedPreferences shareKey = sContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return shareKey.getLong(KEY_LAST_POLLING_TIME, 0);
    }

    /**
     * Any value may be written, including 0, which getCarrierId's default also uses to mean no
     * carrier.
     */
    public static void setCarrierId(SimTable.Item item, int carrierId) {
        String prefsName = String.format(PREFS_FORMAT, item.mcc + item.mnc, item.getId());
        SharedPreferences shareKey = sContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareKey.edit();
        editor.putInt(KEY_CARRIER_ID, carrierId);
        editor.commit();
    }

    public static void setCheckCancelled(SimTable.Item item, boolean cancelled) {
        String prefsName = String.format(PREFS_FORMAT, item.mcc + item.mnc, item.getId());
        CMLog.d("CustManager", CLASS_TAG + "setCheckCancelled() " + prefsName + " set to " + cancelled);
        SharedPreferences shareKey = sContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareKey.edit();
        editor.putBoolean(KEY_CHECK_CANCELLED, cancelled);
        editor.commit();
    }

    /**
     * Stores the timestamp as given; getLastPollingTime returns 0 until this has been called for
     * the item.
     */
    public static void setLastPollingTime(SimTable.Item item, long timestamp) {
        String prefsName = String.format(PREFS_FORMAT, item.mcc + item.mnc, item.getId());
        SharedPreferences shareKey = sContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareKey.edit();
        editor.putLong(KEY_LAST_POLLING_TIME, timestamp);
        editor.commit();
    }
}
