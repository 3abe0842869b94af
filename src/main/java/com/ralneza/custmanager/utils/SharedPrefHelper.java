/*
 * Typed read and write wrappers over the app's default SharedPreferences, plus the public key
 * names other classes pass to them. Each call looks the preferences up again, and every setter
 * commits synchronously. A value is therefore written when the setter returns and is seen by any
 * later getter. Carriers are stored as two string keys, primary and secondary, which getCarriers,
 * setCarriers and removeAllCarriers keep consistent.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SharedPrefHelper {

    // Constants.
    public static final String DEFAULT_BLANK = "";

    /**
     * Private, so the carrier entries are only read and written through the carrier methods below.
     */
    private static final String PREF_KEY_PRIMARY_CARRIER = "primary_carrier";
    private static final String PREF_KEY_SECONDARY_CARRIER = "secondary_carrier";

    public static final String PREF_KEY_POLLING_PERIOD = "polling_period";
    public static final String PREF_KEY_POLLING_OFFSET_DAYS = "polling_offset";
    public static final String PREF_KEY_REGISTER_SERVER_ADDRESS = "register_server_address";
    public static final String PREF_KEY_CHECK_SERVER_ADDRESS = "check_server_address";

    public static final String PREF_KEY_FIRST_TIME_ATL_CHECK = "first_time_atl_check";
    public static final String PREF_KEY_PHONE_VERSION = "phone_version";
    public static final String PREF_KEY_CUST_VERSION = "cust_version";
    public static final String PREF_KEY_PHONE_STATUS = "phone_status";
    public static final String PREF_KEY_ALL_RRO_CHECK_SUM = "all_rro_checksum";
    public static final String PREF_KEY_APPLY_STATUS = "apply_statuss";
    public static final String PREF_KEY_IN_PROVISION_BOOT = "inProvisionBoot";
    /**
     * RegisterInfo.isRegisterNeeded reads these two keys with a "" default to obtain the pack
     * versions it compares.
     */
    public static final String PREF_KEY_PACK_1_VERSION = "persist.cm.pack.ver";
    public static final String PREF_KEY_PACK_2_VERSION = "persist.cm.pack2.ver";
    public static final String PREF_KEY_REBOOT_CANCELABLE = "reboot_cancelable";
    public static final String PREF_KEY_FAKE_PRIMARY_CARRIER = "fake_primary_carrier";
    public static final String PREF_KEY_FAKE_SECONDARY_CARRIER = "fake_secondary_carrier";
    public static final String PREF_KEY_APPLY_MTK_MCFG_FILE = "apply_mtk_mcfg_file";

    /**
     * Returns null when no primary carrier was ever stored. Callers can tell this apart from the
     * list [""] that follows setCarriers with an empty list. The secondary carrier is appended
     * only when non-empty, so a returned list has one or two entries.
     */
    public static ArrayList<String> getCarriers(Context ctx) {
        ArrayList<String> carriers = new ArrayList<String>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String primary_carrier = sp.getString(PREF_KEY_PRIMARY_CARRIER, null);
        if (primary_carrier == null) {
            return null;
        }
        else {
            carriers.add(primary_carrier);
        }
        String secondary_carrier = sp.getString(PREF_KEY_SECONDARY_CARRIER, "");
        if  (!secondary_carrier.equals("")) {
            carriers.add(secondary_carrier);
        }

        return carriers;
    }

    /**
     * The overload is chosen by the default's type, which must match the type stored under the
     * key. For example, passing the literal 0 for a key written as a long selects the int
     * overload, and SharedPreferences throws ClassCastException.
     */
    public static float getSharedPreference(Context ctx, String pref, float deValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getFloat(pref, deValue);
    }

    public static int getSharedPreference(Context ctx, String pref, int deValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getInt(pref, deValue);
    }

    public static long getSharedPreference(Context ctx, String pref, long deValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getLong(pref, deValue);
    }

    public static String getSharedPreference(Context ctx, String pref, String deValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getString(pref, deValue);
    }

    public static boolean getSharedPreference(Context ctx, String pref, boolean deValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean(pref, deValue);
    }

    /**
     * Returns a fresh empty set when the key is absent. A set that is present comes from
     * SharedPreferences and must not be modified in place.
     */
    public static Set<String> getStringSetPreference(Context ctx, String pref) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        return sp.getStringSet(pref, new HashSet<String>());
    }

    /**
     * Removing both keys returns getCarriers to its null result.
     */
    public static void removeAllCarriers(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(PREF_KEY_PRIMARY_CARRIER);
        editor.remove(PREF_KEY_SECONDARY_CARRIER);
        editor.commit();
    }

    /**
     * An empty list stores "" as primary rather than removing it, so getCarriers then returns
     * [""], not null. A single entry is stored with null turned into "". With two or more entries,
     * only the first two are written and the rest are ignored.
     */
    public static void setCarriers(Context ctx, ArrayList<String> carriers) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        if (carriers.size() == 0) {
            editor.putString(PREF_KEY_PRIMARY_CARRIER, "");
            editor.remove(PREF_KEY_SECONDARY_CARRIER);
        }
        else if(carriers.size() == 1){
            editor.putString(PREF_KEY_PRIMARY_CARRIER, carriers.get(0) == null ? "" : carriers.get(0));
            editor.remove(PREF_KEY_SECONDARY_CARRIER);
        }
        else {
            editor.putString(PREF_KEY_PRIMARY_CARRIER, carriers.get(0));
            editor.putString(PREF_KEY_SECONDARY_CARRIER, carriers.get(1));
        }
        // A single commit applies both carrier keys together, so readers do not see primary and
        // secondary half updated.
        editor.commit();
    }

    /**
     * Each setter opens a fresh editor and commits one key synchronously, so a caller on the main
     * thread waits for the disk write.
     */
    public static void setSharedPreference(Context ctx, String pref, float value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(pref, value).commit();
    }

    public static void setSharedPreference(Context ctx, String pref, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(pref, value).commit();
    }

    public static void setSharedPreference(Context ctx, String pref, long value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(pref, value).commit();
    }

    public static void setSharedPreference(Context ctx, String pref, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(pref, value).commit();
    }

    public static void setSharedPreference(Context ctx, String pref, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(pref, value).commit();
    }

    /**
     * Pairs with getStringSetPreference, which reads an absent key back as an empty set.
     */
    public static void setStringSetPreference(Context ctx, String pref, Set<String> set) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(pref, set).commit();
    }
}
