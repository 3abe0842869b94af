/*
 * Stores SIM identity records in memory and in the "sim_table" preferences file as Gson JSON, with
 * a counter for the next id. findOrAdd returns the stored record that matches on six identity
 * fields, or else adds the given one, giving it the next id and placing it first. Each add saves
 * the whole list and the counter. The six-argument constructor turns nulls into empty strings, so
 * a null argument and an empty one build equal records.
 */
package com.ralneza.custmanager.table;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.utils.SimPrefs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class SimTable {
    private static final String KEY_ID = "id";
    private static final String KEY_TABLE = "table";
    private static final String PREFS_NAME = "sim_table";
    private static Context sContext = CustManagerApp.getAppContext();
    /**
     * This must stay below sContext because loadTable reads it during class initialization.
     */
    private static ArrayList<Item> sTable = loadTable();
    /**
     * The next id to hand out, which defaults to 1 when nothing is stored.
     */
    private static int sId = loadId();

    /**
     * When an equal record is already stored, tsim is left unchanged and the method returns false.
     */
    public static boolean add(Item tsim) {
        synchronized (SimTable.class) {
            if (!contains(tsim)) {
                tsim.mId = sId++;

                //** always put the new sim at the first position */
                sTable.add(0, tsim);
                save();
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean contains(Item tsim) {
        synchronized (SimTable.class) {
            Item exSim = getItem(tsim);
            return (exSim != null);
        }
    }

    /**
     * When nothing matches, the caller's own object becomes the stored record, so later edits to
     * its fields change the in-memory table until save writes them out.
     */
    public static Item findOrAdd(Item in) {
        synchronized (SimTable.class) {
            Item exSim = getItem(in);
            if (exSim == null) {
                SimTable.add(in);
                return in;
            } else {
                return exSim;
            }
        }
    }

    /**
     * Nulls become "" before matching, so null and empty values find the same record.
     */
    public static Item findOrAdd(String mcc, String mnc,
                                        String spn, String pnn,
                                        String imsi, String gid1) {
        synchronized (SimTable.class) {
            Item item = new Item(
                    mcc, mnc, spn, pnn, imsi, gid1);
            Item exItem = getItem(item);
            if (exItem == null) {
                add(item);
                return item;
            } else {
                return exItem;
            }
        }
    }

    /**
     * Scans the list in order and returns null when no record carries that id.
     */
    public static Item getItem(int id) {
        synchronized (SimTable.class) {
            for (Item tsim : sTable) {
                if (tsim.mId == id) {
                    return tsim;
                }
            }
            return null;
        }
    }

    public static Item getItem(Item target) {
        synchronized (SimTable.class) {
            for (Item tsim : sTable) {
                if (tsim.equals(target)) {
                    return tsim;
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
     * Gson returns null for the empty default string, and that null is replaced with an empty
     * list.
     */
    private static ArrayList<Item> loadTable() {
        Gson gson = new Gson();
        SharedPreferences prefs = sContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        Type type = new TypeToken<ArrayList<Item>>(){}.getType();
        ArrayList<Item> table = gson.fromJson(prefs.getString(KEY_TABLE, ""), type);
        if (table == null) {
            table = new ArrayList<>();
        }
        return table;
    }

    /**
     * Writes the list and the counter in one synchronous commit, so the stored ids and the counter
     * stay consistent with each other.
     */
    public static void save() {
        synchronized (SimTable.class) {
            Gson gson = new Gson();
            SharedPreferences prefs = sContext.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(KEY_TABLE, gson.toJson(sTable));
            editor.putInt(KEY_ID, sId);
            editor.commit();
        }
    }

    public static boolean update(Item tsim) {
        synchronized (SimTable.class) {
            Item exSim = getItem(tsim);
            if (exSim == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static class Item {
        /**
         * Gson serializes these fields under their names, so renaming them stops stored tables
         * from reading back. mId is set by add or restored from storage.
         */
        public String mcc;
        public String mnc;
        public String spn;
        public String pnn;
        public String imsi;
        public String gid1;
        private int mId;

        /**
         * Leaves every field null, unlike the other constructor, so such a record matches only
         * records with the same nulls.
         */
        public Item() {

        }

        public Item(String mcc, String mnc, String spn, String pnn,
                                        String imsi, String gid1) {
            this.mcc = mcc == null ? "" : mcc;
            this.mnc = mnc == null ? "" : mnc;
            this.spn = spn == null ? "" : spn;
            this.pnn = pnn == null ? "" : pnn;
            this.imsi = imsi == null ? "" : imsi;
            this.gid1 = gid1 == null ? "" : gid1;
        }

        /**
         * A static shortcut that saves the whole table, not just this record.
         */
        public static void save() {
            SimTable.save();
        }

        /**
         * Keeps mId. Clearing a stored record changes its match key in memory, and save must be
         * called to store that change.
         */
        public void clear() {
            mcc = mnc = spn = pnn = imsi = gid1 = "";
        }

        /**
         * This overload is what getItem calls. mId is not compared, so records that differ only in
         * id are equal.
         */
        public boolean equals(Item tsim) {
            if (!Objects.equals(tsim.mcc, this.mcc)) {
                return false;
            }
            if (!Objects.equals(tsim.mnc, this.mnc)) {
                return false;
            }
            if (!Objects.equals(tsim.spn, this.spn)) {
                return false;
            }
            if (!Objects.equals(tsim.pnn, this.pnn)) {
                return false;
            }
            if (!Objects.equals(tsim.imsi, this.imsi)) {
                return false;
            }
            if (!Objects.equals(tsim.gid1, this.gid1)) {
                return false;
            }
            return true;
        }

        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            return "Simx{" +
                    "mcc='" + mcc + '\'' +
                    ", mnc='" + mnc + '\'' +
                    ", spn='" + spn + '\'' +
                    ", pnn='" + pnn + '\'' +
                    ", imsi='" + imsi + '\'' +
                    ", gid1='" + gid1 + '\'' +
                    ", carrier=" + SimPrefs.getCarrierId(this) +
                    '}';
        }
    }
}
