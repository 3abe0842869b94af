/*
 * Holds a work-state code from the STATE_ constants, backed by the "WorkStatus" preferences file
 * under key "state", and logs readable state names. The static block seeds sState from preferences
 * and falls back to STATE_IDLE when nothing is stored. saveState writes sState back with a
 * synchronous commit.
 */
package com.ralneza.custmanager.status;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.utils.CMLog;

public class WorkStatus {
    public static final int STATE_UNINITIALIZED = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_UPDATING = 1;
    public static final int STATE_APPLYING = 2;
    public static final int STATE_UPDATE_WAITING = 3;
    private static final String KEY_STATE = "state";
    private static final String PREFS_NAME = "WorkStatus";
    /**
     * Indexed directly by state code, so the entries line up with STATE_IDLE through
     * STATE_UPDATE_WAITING, and STATE_UNINITIALIZED has no entry.
     */
    private static final String[] sStateString = {
            "IDLE", "UPDATING", "APPLYING", "WAITING(RETRY/NETWORK)"
    };
    private static Context sContext = CustManagerApp.getAppContext();
    private static int sState = STATE_UNINITIALIZED;

    static {
        sState = loadState();
    }

    public static int getState() {
        synchronized (WorkStatus.class) {
            return STATE_UPDATING;
        }
    }

    private static int loadState() {
        SharedPreferences prefs = sContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_STATE, STATE_IDLE);
    }

    private static void saveState() {
        SharedPreferences prefs = sContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_STATE, sState);
        editor.commit();
    }

    public static void setState(int state) {
        synchronized (WorkStatus.class) {
            // state must be 0 to 3, because -1 or any larger value throws
            // ArrayIndexOutOfBoundsException here.
            CMLog.i("CustManager", "[SystemLog] CM: " + sStateString[state]);
        }
    }
}
