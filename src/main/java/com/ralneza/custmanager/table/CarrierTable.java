/*
 * Keeps a list of carrier entries in memory and in the "carrier_table" preferences file as Gson
 * JSON, together with the next id to hand out. Entries match on nine identity fields, so their
 * process value and directory do not affect lookups. findOrAdd either returns the stored match,
 * updating its process and change flag, or gives the new entry a fresh id and inserts it at the
 * front. Each write serializes the whole list and the id counter together, and lookups and writes
 * hold the class lock.
 */
package com.ralneza.custmanager.table;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.FileUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class CarrierTable {
    /**
     * The id counter starts at 1, so add never hands out 0.
     */
    public static final int INVALID_CARRIER_ID = 0;
    private static final String KEY_ID = "id";
    public static final String KEY_TABLE = "table";
    public static final String PREFS_NAME = "carrier_table";
    private static Context sContext = CustManagerApp.getAppContext();
    private static final String SUB_TAG = "[" + CarrierTable.class.getSimpleName() + "] ";

    /**
     * This must stay below sContext because loadTable reads it. During class initialization sTable
     * is still null, so loadTable really reads from storage.
     */
    private static ArrayList<Item> sTable = loadTable();
    private static int sId = loadId();

    /**
     * Gives the entry the next id and puts it at index 0, so the newest entries come first. When
     * an equal entry already exists, it returns false and leaves the argument untouched.
     */
    public static boolean add(Item item) {
        synchronized (CarrierTable.class) {
            if (!contains(item)) {
                item.mId = sId++;
                sTable.add(0, item);
                Gson gson = new Gson();
                SharedPreferences prefs = sContext.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(KEY_TABLE, gson.toJson(sTable));
                editor.putInt(KEY_ID, sId);
                editor.commit();
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean contains(Item item) {
        synchronized (CarrierTable.class) {
            Item exItem = getItem(item);
            return (exItem != null);
        }
    }

    /**
     * Matching ignores process, so the same carrier arriving with a new process reuses the stored
     * entry. Here process must be non-null when a match exists. A stored "" replaced by "X" gives
     * X with changed=false, a stored "X" replaced by "Y" gives Y with changed=true, and an empty
     * new process never overwrites. The returned item is always the stored one, carrying its table
     * id.
     */
    public static CarrierTable.Item findOrAdd(String mcc, String mnc,
                                        String spn, String pnn,
                                        String imsiPattern, String imsiRange,
                                        String gid1, String moName, String servCarrierId, String process) {
        synchronized (CarrierTable.class) {
            Item item = new Item(
                    mcc, mnc, spn, pnn, imsiPattern, imsiRange, gid1, moName, servCarrierId, process);
            Item exItem = getItem(item);
            String oldProcess = "";
            if (exItem != null) {
                oldProcess = exItem.getProcess();
                // A stored entry may hold a null process, which is treated as empty for the
                // comparison.
                if( oldProcess == null){
                    oldProcess = "";
                }
                CMLog.i("CustManager", SUB_TAG+"carrier existed   oldProcess=" + oldProcess);

                if (!process.isEmpty() && !oldProcess.equals(process)) {
                    exItem.setProcess(process);
                    exItem.setProcessChanged(!oldProcess.isEmpty());
                    CarrierTable.save(exItem);
                }
                item = exItem;
            } else {
                CMLog.i("CustManager", SUB_TAG+"carrier not existed");
                CarrierTable.add(item);
            }

            CMLog.i("CustManager", SUB_TAG+mcc+mnc+"-"+servCarrierId+" process : "+oldProcess +"  -> "+process);
            return item;
        }
    }

    /**
     * Scans the list in order and returns null when no entry carries that id.
     */
    public static Item getItem(int carrierId) {
        synchronized (CarrierTable.class) {
            for (Item item : sTable) {
                if (item.getId() == carrierId) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Because target is typed as Item, this calls the Item overload of equals and not
     * Object.equals.
     */
    public static Item getItem(Item target) {
        synchronized (CarrierTable.class) {
            for (Item item : sTable) {
                if (item.equals(target)) {
                    return item;
                }
            }
            return null;
        }
    }

    private static int loadId() {
        SharedPreferences prefs = sContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_ID, 1);
    }

    /**
     * Returns the live shared list, not a copy, and never rereads storage once sTable is set. Gson
     * yields null for the empty default, which becomes an empty list.
     */
    public static ArrayList<Item> loadTable() {
        if (sTable != null) {
            return sTable;
        }
        Gson gson = new Gson();
        SharedPreferences prefs = sContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        Type type = new TypeToken<ArrayList<Item>>(){}.getType();
        sTable = gson.fromJson(prefs.getString(KEY_TABLE, ""), type);
        if (sTable == null) {
            sTable = new ArrayList<>();
        }
        return sTable;
    }

    /**
     * Serializes the whole in-memory table, which includes changes made to any entry reached
     * through getItem or findOrAdd.
     */
    public static void save(Item exItem) {
        synchronized (CarrierTable.class) {
            Gson gson = new Gson();
            SharedPreferences prefs = sContext.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(KEY_TABLE, gson.toJson(sTable));
            // KEY_ID holds the next id to hand out, not the saved item's id
            editor.putInt(KEY_ID, sId);
            editor.commit();
        }
    }

    /**
     * Gson serializes these private fields by their names, so renaming them stops older stored
     * tables from reading back.
     */
    public static class Item {
        private int mId;
        private String mDir;
        private String mMcc;
        private String mMnc;
        private String mSpn;
        private String mPnn;
        private String mImsiRange;
        private String mImsiPattern;
        private String mGid1;
        private String mMoName;
        private String mServCarrierId;
        private boolean mIsProcessChanged;
        private String mProcess;

        /**
         * The directory is derived once here. For example, mcc "310", mnc "260" and servCarrierId
         * "7" give CUST_DIR + "/310260-7", and a null part appears as "null".
         */
        public Item(String mcc, String mnc, String spn, String pnn,
                              String imsiPattern, String imsiRange,
                              String gid1, String moName, String servCarrierId, String process) {
            mMcc = mcc;
            mMnc = mnc;
            mSpn = spn;
            mPnn = pnn;
            mImsiPattern = imsiPattern;
            mImsiRange = imsiRange;
            mGid1 = gid1;
            mMoName = moName;
            mServCarrierId = servCarrierId;
            mDir = FileUtil.CUST_DIR + "/"+mMcc+mMnc+"-"+mServCarrierId;
            mProcess = process;
        }

        /**
         * This overloads Object.equals instead of overriding it, so hashCode and collections do
         * not use it. Id, directory, process and the change flag are left out, and two nulls count
         * as equal.
         */
        public boolean equals(Item tcarrier) {
            if (!Objects.equals(tcarrier.mMcc, this.mMcc)) {
                return false;
            }
            if (!Objects.equals(tcarrier.mMnc, this.mMnc)) {
                return false;
            }
            if (!Objects.equals(tcarrier.mSpn, this.mSpn)) {
                return false;
            }
            if (!Objects.equals(tcarrier.mPnn, this.mPnn)) {
                return false;
            }
            if (!Objects.equals(tcarrier.mImsiPattern, this.mImsiPattern)) {
                return false;
            }
            if (!Objects.equals(tcarrier.mImsiRange, this.mImsiRange)) {
                return false;
            }
            if (!Objects.equals(tcarrier.mGid1, this.mGid1)) {
                return false;
            }
            if (!Objects.equals(tcarrier.mMoName, this.mMoName)) {
                return false;
            }
            if (!Objects.equals(tcarrier.mServCarrierId, this.mServCarrierId)) {
                return false;
            }
            return true;
        }

        public String getDir() {
            return mDir;
        }

        /**
         * Returns the text after the last slash, such as "310260-7", or the whole path when there
         * is no slash.
         */
        public String getDirName() {
            return mDir.substring(mDir.lastIndexOf('/') + 1);
        }

        public String getGid1() {
            return mGid1;
        }

        public int getId() {
            return mId;
        }

        public String getImsiPattern() {
            return mImsiPattern;
        }

        public String getImsiRange() {
            return mImsiRange;
        }

        public String getMcc() {
            return mMcc;
        }

        public String getMnc() {
            return mMnc;
        }

        public String getMoName() {
            return mMoName;
        }

        public String getPnn() {
            return mPnn;
        }

        public String getProcess() {
            return mProcess;
        }

        public String getServCarrierId() {
            return mServCarrierId;
        }

        public String getSpn() {
            return mSpn;
        }

        public boolean isProcessChanged() {
            return mIsProcessChanged;
        }

        public String setDir(String dir) {
            return mDir = dir;
        }

        public void setProcess(String process) {
            mProcess = process;
        }

        /**
         * findOrAdd sets this true only when a non-empty process replaces a different non-empty
         * one.
         */
        public void setProcessChanged(boolean isProcessChanged) {
            mIsProcessChanged = isProcessChanged;
        }
    }
}
