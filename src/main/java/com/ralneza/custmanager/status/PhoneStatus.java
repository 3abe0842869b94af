/*
 * Keeps the phone's first and second carrier names in one shared instance, mirrored as JSON in
 * preferences under "phone_status", and keeps a last-polling timestamp per database name in a
 * separate preferences file. The static block loads the saved JSON once at class load.
 * preserveCarriers creates or updates the instance and writes it straight back, while getCarriers
 * and getPrimaryCarrier read from it. The timestamp helpers format epoch milliseconds with two
 * shared date patterns.
 */
package com.ralneza.custmanager.status;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhoneStatus {

    private static final String KEY_LAST_POLLING_RESULT = "last_polling_result";
    public static final String KEY_LAST_POLLING_TIME = "last_polling_time";
    public static final String PREFS_PREFIX = "cust_info_";
    /**
     * Static initializers run in textual order, so this must stay above the static block, which
     * reads it through getPhoneStatus.
     */
    private static Context sContext = CustManagerApp.getAppContext();
    private static PhoneStatus sPhoneStatus;

    /**
     * Both patterns use the device's default locale and time zone.
     */
    private static SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    private static SimpleDateFormat sdFormatShort = new SimpleDateFormat("MM/dd HH:mm");

    static {
        // The instance stays null when nothing was saved or the JSON fails to parse, and a later
        // getPhoneStatus call tries the load again.
        sPhoneStatus = getPhoneStatus();
    }

    private String primaryCarrier;
    private String secondaryCarrier;

    private PhoneStatus(List<String> carrierList) {
        setCarriers(carrierList);
    }

    private static PhoneStatus createPhoneStatus(List<String> carrierList) {
        synchronized (PhoneStatus.class) {
            sPhoneStatus = new PhoneStatus(carrierList);
            return sPhoneStatus;
        }
    }

    /**
     * Builds a new list on each call. It returns null when no status exists or the primary is
     * null, one entry when the secondary is null or empty, and two entries otherwise. For primary
     * "A" and secondary "" the result is [A], and an empty-string primary still yields [""].
     */
    public static ArrayList<String> getCarriers() {
        PhoneStatus ps = getPhoneStatus();
        if (ps == null) {
            return null;
        }

        String primary = ps.primaryCarrier;
        String secondary = ps.secondaryCarrier;
        ArrayList<String> carrierList = null;
        if (primary != null) {
            carrierList = new ArrayList<>();
            carrierList.add(primary);
            if (secondary != null && !secondary.isEmpty()) {
                carrierList.add(secondary);
            }
        }

        return carrierList;
    }

    //format string : 1994/12/12 11:11:11.200
    public static String getLastPollingTime(String dbName) {
        // A time that was never set reads as 0, so this formats the start of the epoch in the
        // local time zone.
        return sdFormat.format(new Date(getLastPollingUnixTime(dbName)));
    }

    public static long getLastPollingUnixTime(String dbName) {
        // Each database name gets its own preferences file, so dbName "main" reads from
        // "cust_info_main".
        SharedPreferences prefs =  sContext.getSharedPreferences(
                PREFS_PREFIX + dbName, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_LAST_POLLING_TIME, 0);
    }

    /**
     * Loads lazily under the class lock. A null result means the status was never saved or could
     * not be parsed.
     */
    private static PhoneStatus getPhoneStatus() {
        synchronized (PhoneStatus.class) {
            if (sPhoneStatus == null) {
                Gson gson = new Gson();
                try {
                    String carrierInfoJson =
                            SharedPrefHelper.getSharedPreference(sContext, "phone_status", "");
                    // The empty default means nothing was saved, so parsing is skipped and the
                    // status stays null.
                    if (!carrierInfoJson.isEmpty()) {
                        sPhoneStatus = gson.fromJson(carrierInfoJson, PhoneStatus.class);
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

            return sPhoneStatus;
        }
    }

    public static String getPrimaryCarrier() {
        // Returns the field as it stands and, unlike getCarriers, does not try to load from
        // preferences.
        if (sPhoneStatus == null) {
            return null;
        } else {
            return sPhoneStatus.primaryCarrier;
        }
    }

    /**
     * The in-memory carriers change first, and then the whole status is written back as JSON.
     */
    public static void preserveCarriers(List<String> carrierList) {
        if (sPhoneStatus == null) {
            sPhoneStatus = createPhoneStatus(carrierList);
        } else {
            sPhoneStatus.setCarriers(carrierList);
        }
        setPhoneStatus(sPhoneStatus);
    }

    /**
     * The list must be non-null. An empty list sets primary to "" and keeps the old secondary, [A]
     * gives A and "", and [A, B, C] gives A and B and drops C.
     */
    private void setCarriers(List<String> carrierList) {
        if (carrierList.size() == 0) {
            primaryCarrier = "";
        }
        if (carrierList.size() > 0) {
            primaryCarrier = carrierList.get(0);
        }

        if (carrierList.size() > 1) {
            secondaryCarrier = carrierList.get(1);
        }
        if (carrierList.size() == 1) {
            secondaryCarrier = "";
        }
    }

    /**
     * commit writes synchronously, so the new time is stored by the time this returns.
     */
    public static void setLastPollingUnixTime(String dbName, long unixTime) {
        SharedPreferences prefs = sContext.getSharedPreferences(
                PREFS_PREFIX + dbName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_POLLING_TIME, unixTime);
        editor.commit();
    }

    private static void setPhoneStatus(PhoneStatus phoneStatus) {
        synchronized (PhoneStatus.class) {
            // A null status is ignored, and the saved JSON is left as it was.
            if (phoneStatus != null) {
                Gson gson = new Gson();
                SharedPrefHelper.setSharedPreference(sContext, "phone_status",
                        gson.toJson(phoneStatus));
            }
        }
    }

    public static String toDateString(long unixTime) {
        return sdFormat.format(new Date(unixTime));
    }
    /**
     * Drops the year, seconds and milliseconds, so only month, day, hour and minute appear.
     */
    public static String toDateStringShort(long unixTime) {
        return sdFormatShort.format(new Date(unixTime));
    }

}
