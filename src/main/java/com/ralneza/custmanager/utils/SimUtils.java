/*
 * Reads the state and carrier identity (MCC, MNC, SPN, PNN, IMSI, GID1) of up to two SIM slots,
 * turns them into SimTable items and caches them for the getters. loadSystemSimData fills that
 * cache, preferring a simulated SIM stored in shared preferences over the real card for each slot.
 * The applied-SIM record and the simulated SIMs are stored as Gson JSON in two shared-preferences
 * files. The other helpers compare SIM sets against the applied record, track per-SIM polling
 * times through SimPrefs, and map SIMs to carrier directory names through CarrierTable.
 */
package com.ralneza.custmanager.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.carrier.CarrierIdentifier;
import android.telephony.CarrierConfigManager;
import android.telephony.TelephonyManager;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.table.CarrierTable;
import com.ralneza.custmanager.table.SimTable;
import com.ralneza.custmanager.table.SimTable.Item;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SimUtils {
    private static final String SUB_TAG = "[SimUtils] ";
    private static final String PREFS_SIM_APPLIED = "sim_applied";        // shared preferences file name
    private static final String PREFS_SIM_SIMULATION = "sim_simulation";  // shared preferences file name
    private static final String KEY_PRIMARY_SIM = "primary";              // sim slot 1
    private static final String KEY_SECONDARY_SIM = "secondary";          // sim slot 2
    private static final String KEY_DATA = "data";

    /**
     * Taken from the application context once, when the class is loaded, and used for every system
     * service and preferences lookup here.
     */
    private static Context sContext = CustManagerApp.getAppContext();
    /**
     * Created lazily by getSimState only; loadSystemSimData fetches its own TelephonyManager
     * instead.
     */
    private static TelephonyManager sTelephonyManager;
    /**
     * Cache written only by loadSystemSimData and read by the getters; it starts as an empty
     * array, so every getter returns "" until the first load.
     */
    private static Item[] sSimItems = new Item[0];

    /**
     * @return array of sim states. Item index is phone identifier.
     */
    public static int[] getSimState() {
        // Looked up on first use and then reused by later calls.
        if (sTelephonyManager == null) {
            sTelephonyManager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        }

        int simstates[] = null;
        // Index 1 exists only on multi-SIM devices, so callers must check the array length before
        // reading it.
        if (sTelephonyManager.isMultiSimEnabled()) {
            simstates = new int[2];
            simstates[1] = sTelephonyManager.getSimState(1);
        } else {
            simstates = new int[1];
        }
        simstates[0] = sTelephonyManager.getSimState(0);
        CMLog.i("CustManager", "!!!!!!!!!!!!!!simstates = {" + simstates[0]
                + (simstates.length > 1 ? ", " + simstates[1] : "") + "}");

        return simstates;
    }

    /**
     * Whether SIM is locked or not.
     *
     * @return true if any SIM is locked or its state is unknown.
     */
    public static boolean isSimLocked() {
        // Stops at the first slot that is locked or unknown; on a dual-SIM device one locked slot
        // is enough to return true.
        for (int simState : getSimState()) {
            switch (simState) {
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    return true;
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    return true;
            }
        }
        return false;
    }

    /**
     * @return the SIM items read from the SIM cards, or the simulated ones when present.
     */
    public static Item[] loadSystemSimData() {
        // Shares the class monitor with the synchronized getSystemSimData, so a reader waits until
        // an in-progress load has replaced the cache.
        synchronized (SimUtils.class) {
            TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
            ArrayList<Item> newSim = new ArrayList<>();

            try {
                CarrierIdentifier[] carriers;
                CarrierConfigManager carrierManager = (CarrierConfigManager) sContext.getSystemService(Context.CARRIER_CONFIG_SERVICE);
                // Carrier identity is fetched through reflection; if either method is absent, the
                // NoSuchMethodException lands in the catch below and the fallback path runs.
                Method carrierCmd = carrierManager.getClass().getMethod("getCarrierIdForPhoneId", int.class);
                Method getPnnCMD = CarrierIdentifier.class.getMethod("getPnn");

                if (tm.isMultiSimEnabled()) {
                    carriers = new CarrierIdentifier[2];
                    carriers[1] = (CarrierIdentifier) carrierCmd.invoke(carrierManager, 1);
                } else {
                    carriers = new CarrierIdentifier[1];
                }
                carriers[0] = (CarrierIdentifier) carrierCmd.invoke(carrierManager, 0);

                for (int phoneId = 0; phoneId < carriers.length; phoneId++) {
                    final Item fakeItem = readSimSimulation(phoneId);

                    // A simulated SIM with non-empty MCC and MNC replaces the real card for this
                    // slot and is used even when the slot is not ready.
                    if (fakeItem != null && !fakeItem.mcc.isEmpty() && !fakeItem.mnc.isEmpty()) {
                        Item tmpItem = SimTable.findOrAdd(fakeItem);
                        CMLog.i("CustManager", SUB_TAG + "loadSystemSimData(" + phoneId + ") using fake: " + tmpItem.toString());
                        newSim.add(tmpItem);
                        continue;
                    }

                    // A real card is taken only when both MCC and MNC are numeric strings;
                    // otherwise the slot contributes no item.
                    if (carriers[phoneId] == null
                            || carriers[phoneId].getMcc() == null
                            || carriers[phoneId].getMnc() == null
                            || !StringUtils.isNumeric(carriers[phoneId].getMcc())
                            || !StringUtils.isNumeric(carriers[phoneId].getMnc())) {
                        continue;
                    }
                    Item tmpItem = SimTable.findOrAdd(carriers[phoneId].getMcc(), carriers[phoneId].getMnc(),
                            carriers[phoneId].getSpn(), (String) getPnnCMD.invoke(carriers[phoneId]),
                            carriers[phoneId].getImsi(), carriers[phoneId].getGid1());
                    int simState = tm.getSimState(phoneId);
                    // The card is still registered in SimTable through findOrAdd, but it joins the
                    // result only when the SIM is ready.
                    if (simState == TelephonyManager.SIM_STATE_READY) {
                        CMLog.i("CustManager", SUB_TAG + "loadSystemSimData(" + phoneId + ") using real: " + tmpItem.toString());
                        newSim.add(tmpItem);
                    } else {
                        CMLog.i("CustManager", SUB_TAG + "loadSystemSimData(" + phoneId + ") skip real: " + tmpItem.toString() + " due to simState=" + simState);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CMLog.printStackTraceLog(e);
                if (e instanceof NoSuchMethodException) {
                    CMLog.i("CustManager", "Missing getCarrierIdForPhoneId()");
                }
                // Fallback when the carrier-identifier path throws: only the numeric operator
                // string is read, so SPN, PNN, IMSI and GID1 are left empty.
                try {
                    @SuppressLint("PrivateApi")
                    Class cTelMgr = Class.forName("android.telephony.TelephonyManager");
                    Method cmd = cTelMgr.getMethod("getSimOperatorNumericForPhone", int.class);
                    String carriers[];
                    if (tm.isMultiSimEnabled()) {
                        carriers = new String[2];
                        carriers[1] = (String) cmd.invoke(tm, 1);
                    } else {
                        carriers = new String[1];
                    }
                    carriers[0] = (String) cmd.invoke(tm, 0);

                    CMLog.i("CustManager", SUB_TAG + " use getSimOperatorNumericForPhone() instead. carrier=" + carriers[0] + (carriers.length > 1 ? "  carrier2=" + carriers[1] : ""));

                    for (int phoneId = 0; phoneId < carriers.length; phoneId++) {
                        final Item fakeItem = readSimSimulation(phoneId);
                        int simState;
                        if (fakeItem != null && !fakeItem.mcc.isEmpty() && !fakeItem.mnc.isEmpty()) {
                            Item tmpItem = SimTable.findOrAdd(fakeItem);
                            CMLog.i("CustManager", SUB_TAG + "(in catch)loadSystemSimData(" + phoneId + ") using fake: " + tmpItem.toString());
                            newSim.add(tmpItem);
                        } else if (carriers[phoneId].length() >= 5) {
                            Item tmpItem = SimTable.findOrAdd(
                                    carriers[phoneId].substring(0, 3),
                                    carriers[phoneId].substring(3),
                                    "",
                                    "",
                                    "",
                                    "");
                            simState = tm.getSimState(phoneId);
                            if (simState == TelephonyManager.SIM_STATE_READY) {
                                CMLog.i("CustManager", SUB_TAG + "(in catch)loadSystemSimData(" + phoneId + ") using real: " + tmpItem.toString());
                                newSim.add(tmpItem);
                            } else {
                                CMLog.i("CustManager", SUB_TAG + "(in catch)loadSystemSimData(" + phoneId + ") skip real: " + tmpItem.toString() + " due to simState=" + simState);
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // When both slots resolve to equal items, only one is kept, so callers see a single
            // SIM.
            if (newSim.size() == 2 && newSim.get(0).equals(newSim.get(1))) {
                newSim.remove(1);
            }

            // The new array replaces the cache wholesale, so slots that were skipped on this call
            // vanish from the getters.
            sSimItems = newSim.toArray(new Item[0]);
            return sSimItems;
        }
    }


    /**
     * @return found target sim index.
     */
    public static int findTargetSimIndex(String targetMCCMNC, Item[] items) {
        if (items != null && items.length > 0 && targetMCCMNC != null) {
            for (int i = 0; i < items.length; i++) {
                // Each item is mapped on its own to its carrier directory name, or to MCC+MNC when
                // it has no known carrier, and matched by suffix; for example, target "46692"
                // matches "46692" or any name ending in it.
                String[] tmp = getCarriersName(Arrays.copyOfRange(items, i, i + 1));
                if (tmp != null && tmp.length > 0 && tmp[0] != null && tmp[0].endsWith(targetMCCMNC)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the last entry ending with the target, not the first, because the loop keeps
     * overwriting without breaking; it returns null when nothing matches or an input is null.
     */
    public static String findCarrierStr(String targetMCCMNC, String[] allCarrierStr) {
        String targetCarrierStr = null;
        if (allCarrierStr != null && targetMCCMNC != null) {
            for (String itemCarrierStr : allCarrierStr) {
                if (itemCarrierStr.endsWith(targetMCCMNC)) {
                    targetCarrierStr = itemCarrierStr;
                }
            }
        }
        return targetCarrierStr;
    }


    /**
     * Returns the cached array itself, as left by the last loadSystemSimData call.
     */
    public synchronized static Item[] getSystemSimData() {
        return sSimItems;
    }

    /**
     * Index 0 is the first SIM kept by loadSystemSimData; the getters without a suffix read it and
     * the "2" getters read index 1, each returning "" when that entry does not exist.
     */
    public static String getMcc() {
        if (sSimItems != null && sSimItems.length >= 1) {
            return sSimItems[0].mcc;
        } else {
            return "";
        }
    }

    public static String getMnc() {
        if (sSimItems != null && sSimItems.length >= 1) {
            return sSimItems[0].mnc;
        } else {
            return "";
        }
    }

    public static String getMcc2() {
        if (sSimItems != null && sSimItems.length >= 2) {
            return sSimItems[1].mcc;
        } else {
            return "";
        }
    }

    public static String getMnc2() {
        if (sSimItems != null && sSimItems.length >= 2) {
            return sSimItems[1].mnc;
        } else {
            return "";
        }
    }

    public static String getSpn() {
        if (sSimItems != null && sSimItems.length >= 1) {
            return sSimItems[0].spn;
        } else {
            return "";
        }
    }

    public static String getSpn2() {
        if (sSimItems != null && sSimItems.length >= 2) {
            return sSimItems[1].spn;
        } else {
            return "";
        }
    }

    public static String getPnn() {
        if (sSimItems != null && sSimItems.length >= 1) {
            return sSimItems[0].pnn;
        } else {
            return "";
        }
    }

    public static String getPnn2() {
        if (sSimItems != null && sSimItems.length >= 2) {
            return sSimItems[1].pnn;
        } else {
            return "";
        }
    }

    public static String getImsi() {
        if (sSimItems != null && sSimItems.length >= 1) {
            return sSimItems[0].imsi;
        } else {
            return "";
        }
    }

    public static String getImsi2() {
        if (sSimItems != null && sSimItems.length >= 2) {
            return sSimItems[1].imsi;
        } else {
            return "";
        }
    }


    public static String getGid1() {
        if (sSimItems != null && sSimItems.length >= 1) {
            return sSimItems[0].gid1;
        } else {
            return "";
        }
    }

    public static String getGid12() {
        if (sSimItems != null && sSimItems.length >= 2) {
            return sSimItems[1].gid1;
        } else {
            return "";
        }
    }


    /**
     * Gson returns null for the empty default string, so this yields null when nothing has been
     * saved or after deleteSimApplied.
     */
    public static Item[] getSimApplied() {
        Gson gson = new Gson();
        SharedPreferences sp = sContext.getSharedPreferences(PREFS_SIM_APPLIED, Context.MODE_PRIVATE);
        Type t = new TypeToken<Item[]>() {
        }.getType();
        return gson.fromJson(sp.getString(KEY_DATA, ""), t);
    }

    public static void saveSimApplied(Item[] items) {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sContext.getSharedPreferences(PREFS_SIM_APPLIED, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_DATA, gson.toJson(items));
        // commit writes synchronously, so a following getSimApplied sees the new value.
        editor.commit();
    }

    public static void deleteSimApplied() {
        SharedPreferences.Editor editor = sContext.getSharedPreferences(PREFS_SIM_APPLIED, Context.MODE_PRIVATE).edit();
        editor.remove(KEY_DATA);
        editor.commit();
    }

    /**
     * Phone id 0 is stored under the primary key; any other id, not only 1, goes to the secondary
     * key.
     */
    public static void writeSimSimulation(int phoneId, String
            mcc, String mnc, String spn, String pnn, String imsi, String gid1) {
        Gson gson = new Gson();

        Item item = new Item(mcc, mnc, spn, pnn, imsi, gid1);

        String key;
        if (phoneId == 0) {
            key = KEY_PRIMARY_SIM;
        } else {
            key = KEY_SECONDARY_SIM;
        }
        CMLog.v("CustManager", SUB_TAG + "writeSimSimulation(" + phoneId + ") " + item.toString());

        SharedPreferences.Editor editor = sContext.getSharedPreferences(PREFS_SIM_SIMULATION, Context.MODE_PRIVATE).edit();
        editor.putString(key, gson.toJson(item));
        editor.commit();
    }

    /**
     * @return Simulation sim stored in Shared Preferences for the given phone id.
     */
    public static Item readSimSimulation(int phoneId) {
        Gson gson = new Gson();

        String key;
        if (phoneId == 0) {
            key = KEY_PRIMARY_SIM;
        } else {
            key = KEY_SECONDARY_SIM;
        }
        SharedPreferences sp = sContext.getSharedPreferences(PREFS_SIM_SIMULATION, Context.MODE_PRIVATE);
        Type t = new TypeToken<Item>() {
        }.getType();
        Item item = gson.fromJson(sp.getString(key, ""), t);

        CMLog.v("CustManager", SUB_TAG + "readSimSimulation(" + phoneId + ") " + (item == null ? "null" : item.toString()));

        return item;
    }

    /**
     * Whether a SIM card is one of the given SIM cards.
     *
     * @return true if the SIM card is in the array.
     */
    public static boolean isInSims(Item item, Item[] sims) {
        if (item == null || sims == null) {
            return false;
        }

        for (Item sim : sims) {
            if (item.equals(sim)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether two SIM cards are same or not.
     *
     * @return true if two SIM cards are same.
     */
    public static boolean isSameSims(Item[] sims1, Item[] sims2) {
        // Two null arrays count as equal, but null never equals a non-null array, even an empty
        // one.
        if (sims1 == null && sims2 == null) {
            return true;
        }
        if (sims1 == null) {
            return false;
        }
        if (sims2 == null) {
            return false;
        }
        if (sims1.length != sims2.length) {
            return false;
        }

        // The comparison is order-sensitive and looks at no more than the first two entries; two
        // empty arrays are equal.
        if (sims1.length > 1) {
            if (sims1[0].equals(sims2[0]) && sims1[1].equals(sims2[1])) {
                return true;
            }
        } else {
            if (sims1.length == 0 || sims1[0].equals(sims2[0])) {
                return true;
            }
        }

        return false;
    }

    /**
     * The sims are compared with the last record from saveSimApplied, so a device that has never
     * saved one reports a change for any non-null input.
     */
    public static boolean isSimChanged(Item[] sim) {
        Item applied[] = getSimApplied();
        return (!isSameSims(sim, applied));
    }

    public static boolean isSimExpired(Item[] sims) {
        boolean expired = false;
        long now = System.currentTimeMillis();
        for (Item sim : sims) {
            long pollingTime = SimPrefs.getLastPollingTime(sim);
            // A SIM expires once the polling period plus offset has passed since its last poll;
            // with a last poll at 1000, period 500 and offset 100, it expires once now exceeds
            // 1600.
            if (pollingTime + AlarmUtils.getPollingPeriod() + AlarmUtils.getPollingOffset() < now) {
                CMLog.i("CustManager", "[SystemLog] " + sim.mcc + sim.mnc + " expired. " + "Last:" + MiscUtils.toDateHourString(pollingTime));
                return true;
            }
        }
        // Reached only when no SIM has expired, including for an empty array.
        return expired;
    }

    public static void setSimPollingTime(Item[] sims, long pollingTime) {
        if (sims == null) {
            return;
        }
        for (Item sim : sims) {
            SimPrefs.setLastPollingTime(sim, pollingTime);
            CMLog.v("CustManager", SUB_TAG + "set " + sim.mcc + sim.mnc + " lastPolling:" + MiscUtils.toDateHourString(pollingTime));
        }

        // Called once after every SIM's polling time has been updated.
        SimTable.save();
    }

    public static long getSimPollingTime(Item[] sims) {
        // Returns the oldest polling time among the SIMs, so the set counts as polled only as
        // recently as its least recent SIM; an empty array gives Long.MAX_VALUE.
        long minSimPollingTime = Long.MAX_VALUE;
        for (Item sim : sims) {
            long pollingTime = SimPrefs.getLastPollingTime(sim);
            minSimPollingTime = Math.min(pollingTime, minSimPollingTime);
        }
        return minSimPollingTime;
    }

    /**
     * @return String array of the carriers' directory names, or mcc+mnc for SIMs without a known carrier.
     */
    public static String[] getCarriersName(Item[] sims) {
        if (sims == null || sims.length == 0) {
            return null;
        }

        // Names keep the order of the SIMs and duplicates are dropped, so two SIMs of one carrier
        // give one entry.
        List<String> carriers = new ArrayList<>();
        CarrierTable.Item ci;
        for (Item sim : sims) {
            ci = CarrierTable.getItem(SimPrefs.getCarrierId(sim));
            if (ci != null && !carriers.contains(ci.getDirName())) {
                carriers.add(ci.getDirName());
            }
            if (ci == null && !carriers.contains(sim.mcc + sim.mnc)) {
                carriers.add(sim.mcc + sim.mnc);
            }
        }

        if (carriers.size() != 0) {
            return carriers.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Only the first SIM is considered; the result is null when it has no carrier entry in
     * CarrierTable.
     */
    public static String getMainSimServCarrierId(Item[] sims) {
        if (sims == null || sims.length == 0) {
            return null;
        }

        CarrierTable.Item ci;
        ci = CarrierTable.getItem(SimPrefs.getCarrierId(sims[0]));
        if (ci == null) {
            return null;
        }

        return ci.getServCarrierId();
    }


    /**
     * transfer Carrier name to mcc/mnc by dropping everything from the first "-"
     */
    public static String transferToMccMnc(String strs) {
        String mccmnc = strs;
        int mccMncSeparator = strs.indexOf("-");
        // A dash at index 0 does not count, so such a string is returned unchanged; "46692-abc"
        // gives "46692".
        if (mccMncSeparator > 0) {
            mccmnc = strs.substring(0, mccMncSeparator);
        }
        return mccmnc;
    }

    /**
     * transfer Carrier names to mcc/mnc in place
     */
    public static String[] transferToMccMnc(String strs[]) {
        // Overwrites the caller's array elements and returns the same array.
        for (int i = 0; i < strs.length; i++) {
            strs[i] = transferToMccMnc(strs[i]);
        }
        return strs;
    }


    /**
     * Only the first two items are printed, matching the two SIM slots.
     */
    public static String toSimString(SimTable.Item[] simData) {
        if (simData == null) {
            return "{}";
        } else if (simData.length > 1) {
            return "{" + simData[0].toString() + " , " + simData[1].toString() + "}";
        } else if (simData.length > 0) {
            return "{" + simData[0].toString() + "}";
        }
        return "{}";
    }

    public static String toSimpleString(SimTable.Item[] simData) {
        if (simData == null) {
            return "";
        } else if (simData.length > 1) {
            return "" + simData[0].mcc + simData[0].mnc + "/" + simData[1].mcc + simData[1].mnc;
        } else if (simData.length > 0) {
            return "" + simData[0].mcc + simData[0].mnc;
        }
        return "";
    }
}
