/*
 * Stand-in for the device-information library's log settings: the android.util.Log level that
 * logging starts with.
 */
package com.ralneza.info.log;

import android.util.Log;

public class DLog {
    public static final int DBG_LEVEL = Log.DEBUG;
}
