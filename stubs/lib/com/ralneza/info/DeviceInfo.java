/*
 * Stand-in for the phone maker's device-information library, which no registry serves.
 * It reads the same facts from the device: system properties and the IMEIs of slots 0 and 1.
 */
package com.ralneza.info;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    private static final DeviceInfo sInstance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return sInstance;
    }

    public String getSerialNumber(Context context) {
        return SystemProperties.get("ro.serialno", "");
    }

    public String getProject() {
        return SystemProperties.get("ro.build.product", "");
    }

    public String getModel() {
        return SystemProperties.get("ro.product.model", "");
    }

    public String getVersion() {
        return SystemProperties.get("ro.build.version.incremental", "");
    }

    public String getSubVersion() {
        return SystemProperties.get("ro.build.version.release", "");
    }

    public String getSkuId() {
        return SystemProperties.get("ro.cda.skuid.id_final", "");
    }

    public String getDeviceID(Context context) {
        return getImei(context, 0);
    }

    public String getDeviceID2(Context context) {
        return getImei(context, 1);
    }

    private static String getImei(Context context, int slot) {
        try {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getImei(slot);
        } catch (SecurityException e) {
            return null;
        }
    }
}
