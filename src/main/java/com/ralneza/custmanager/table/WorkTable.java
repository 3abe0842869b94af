/*
 * Keeps a process-wide list of work items in memory and mirrors the disk-backed ones to shared
 * preferences as a Gson JSON array, along with the next id to hand out. The list and the counter
 * are read once, when the class is first used. Every static method is synchronized on the class,
 * so queueing, removal, status changes and saving don't interleave. Callers queue an item, take
 * the first READY item with getWork and move it through the State values. Each item is then either
 * removed, or parked at status 3 until resetWaiting or removeWaitingWorks handles it.
 */
package com.ralneza.custmanager.table;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.ReportData;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.SimPrefs;
import com.ralneza.custmanager.utils.SimUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

// Queue of work items, persisted to shared preferences.
public class WorkTable
{

    private static final String PREFS_NAME = "work_table";
    private static final String KEY_TABLE = "table";
    private static final String KEY_ID = "id";

    /**
     * Status codes stored in Item.mStatus; BUSY and WAITING share the value 3, so a check against
     * either matches the same items.
     */
    public static class State
    {
        public static final int READY = 0;
        public static final int UPDATING = 1;
        public static final int APPLYING = 2;
        public static final int WAITING = 3;
        public static final int BUSY = 3;
    }

    /**
     * Display labels indexed by status value, one for each value from 0 to 3.
     */
    private static final String sStateString[] =
            {"IDLE", "UPDATING", "APPLYING", "WAITING(RETRY/NETWORK)"};

    /**
     * Gson writes every field of an item, so mSaved, mRetryCount and mReportData are stored along
     * with the action and SIMs.
     */
    public static class Item
    {
        private String mAction;
        private SimTable.Item[] mSim;
        private int mStatus;
        private String mReason;
        private int mRetryCount;
        private int mId;
        private boolean mUIPrompt;
        /**
         * True once the latest changes are written; most setters clear it, but setRetryCount,
         * setUIPrompt and the single push download setters leave it as it is.
         */
        private boolean mSaved;
        /**
         * Only items with this flag are written by WorkTable.save; it starts false and only
         * setNeedSave turns it on.
         */
        private boolean mSaveToDisk;
        private String mUrl;
        private String mPushId;
        private String mPushDownloadURL;
        private String mPushDownloadChecksum;
        private String mPushDownloadCarrier;
        private ReportData mReportData;

        public Item(String action)
        {
            this(action, null, null);
        }

        /**
         * New items start READY with an empty push id; mId stays 0 until queue assigns one.
         */
        public Item(String action, String reason, SimTable.Item sim[])
        {
            mAction = action;
            mReason = reason;
            mSim = sim;
            mStatus = State.READY;
            mRetryCount = 0;
            mUIPrompt = false;
            mSaved = false;
            mSaveToDisk = false;
            mPushId = "";
            mReportData = null;
        }

        public void setReportData(ReportData reportData)
        {
            mReportData = reportData;
        }

        public ReportData getReportData()
        {
            return mReportData;
        }

        public String getAction()
        {
            return mAction;
        }

        public void setAction(String action)
        {
            mAction = action;
            mSaved = false;
        }

        public SimTable.Item[] getSim()
        {
            return mSim;
        }

        public void setSim(SimTable.Item sim[])
        {
            mSim = sim;
            mSaved = false;
        }

        public int getStatus()
        {
            return mStatus;
        }

        public void setStatus(int status)
        {
            mStatus = status;
            mSaved = false;
        }

        public void setStatusAndSave(int status)
        {
            mStatus = status;
            mSaved = false;
            save();
        }

        public String getReason()
        {
            return mReason;
        }

        public void setReason(String reason)
        {
            mReason = reason;
            mSaved = false;
        }

        public int getRetryCount()
        {
            return mRetryCount;
        }

        public void setRetryCount(int retryCount)
        {
            mRetryCount = retryCount;
        }

        public boolean needUIPrompt()
        {
            return mUIPrompt;
        }

        public void setUIPrompt(boolean value)
        {
            mUIPrompt = value;
        }

        public int getId()
        {
            return mId;
        }

        public void setSaved(boolean saved)
        {
            mSaved = saved;
        }

        public boolean isSaved()
        {
            return mSaved;
        }

        public boolean needSave()
        {
            return mSaveToDisk;
        }

        public void setNeedSave()
        {
            mSaveToDisk = true;
            mSaved = false;
        }

        /**
         * Writes the whole table, not just this item, and only when the item is disk-backed, has
         * unsaved changes and is still queued, so an item already removed is never written.
         */
        public void save()
        {
            if (mSaveToDisk && !mSaved && WorkTable.getItem(mId) != null)
            {
                WorkTable.save();
                mSaved = true;
            }
        }

        /**
         * Same checks as save except mSaved, so it writes even when nothing has changed.
         */
        public void forceSave()
        {
            if (mSaveToDisk && getItem(mId) != null)
            {
                WorkTable.save();
                mSaved = true;
            }
        }

        public String getUrl()
        {
            return mUrl;
        }

        public void setUrl(String url)
        {
            mUrl = url;
            mSaved = false;
        }

        public String getPushId()
        {
            return mPushId;
        }

        public void setPushId(String pushId)
        {
            mPushId = pushId;
            mSaved = false;
        }

        /**
         * Clears mSaved once for all four push fields, while the separate download setters leave
         * it unchanged.
         */
        public void setPushId(String pushId, String downloadUrl, String checksum, String carrier)
        {
            mPushId = pushId;
            mSaved = false;
            mPushDownloadURL = downloadUrl;
            mPushDownloadChecksum = checksum;
            mPushDownloadCarrier = carrier;
        }

        public String getPushDownloadURL()
        {
            return mPushDownloadURL;
        }

        public void setPushDownloadURL(String downloadUrl)
        {
            mPushDownloadURL = downloadUrl;
        }

        public String getPushDownloadChecksum()
        {
            return mPushDownloadChecksum;
        }

        public void setPushDownloadChecksum(String downloadChecksum)
        {
            mPushDownloadChecksum = downloadChecksum;
        }

        public String getPushDownloadCarrier()
        {
            return mPushDownloadCarrier;
        }

        public void setPushDownloadCarrier(String downloadCarrier)
        {
            mPushDownloadCarrier = downloadCarrier;
        }

        /**
         * Short label for log lines, holding only the id and the action.
         */
        public String SimpleString()
        {
            final StringBuilder sb = new StringBuilder("Item{");
            sb.append("id=").append(mId);
            sb.append(", action='").append(mAction).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Declared before sTable and sId because static initializers run in text order and both
     * loaders read sContext.
     */
    private static Context sContext = CustManagerApp.getAppContext();
    private static ArrayList<Item> sTable = loadTable();
    /**
     * Starts at 1 when no counter is stored.
     */
    private static int sId = loadId();

    /**
     * An item that is already queued returns false and keeps its id. Example: with sId at 5 the
     * task gets id 5, sId becomes 6, and save stores 6, so ids keep rising across restarts.
     */
    public static synchronized boolean queue(Item task)
    {
        if (!contains(task.mId))
        {
            task.mId = sId++;
            CMLog.i("CustManager", "[WorkTable] queue " + task.SimpleString());
            sTable.add(task);
            save();
            return true;
        }
        return false;
    }

    /**
     * Saves after removal so the item also drops out of storage; an unknown id returns false and
     * nothing is written.
     */
    public static synchronized boolean remove(int id, String reason)
    {
        Item item = getItem(id);
        if (item != null)
        {
            CMLog.i("CustManager", "[WorkTable] remove " + item.SimpleString() + ": " + reason);
            sTable.remove(item);
            save();
            return true;
        }
        return false;
    }

    /**
     * setStatus clears mSaved before save rewrites the table.
     */
    public static synchronized boolean updateStatus(int id, int status)
    {
        Item item = getItem(id);
        if (item != null)
        {
            item.setStatus(status);
            save();
            return true;
        }
        return false;
    }

    public static synchronized Item getItem(int id)
    {
        for (Item item : sTable)
            if (item.getId() == id)
                return item;
        return null;
    }

    /**
     * Returns the first READY item in queue order without changing its status, so the same item
     * comes back until the caller moves it to another state.
     */
    public static synchronized Item getWork()
    {
        for (Item item : sTable)
            if (item.getStatus() == State.READY)
                return item;
        return null;
    }

    // Busy while any item is not in the waiting state.
    public static synchronized boolean isBusy()
    {
        // Statuses below 3 are READY, UPDATING and APPLYING; an empty table is never busy.
        for (Item item : sTable)
            if (item.getStatus() < State.BUSY)
                return true;
        return false;
    }

    public static synchronized boolean contains(int id)
    {
        return getItem(id) != null;
    }

    /**
     * Items left in UPDATING or APPLYING go back to READY; nothing is written here, so the change
     * reaches disk only with the next save.
     */
    public static synchronized void resetWorking()
    {
        for (Item item : sTable)
            if (item.getStatus() == State.APPLYING || item.getStatus() == State.UPDATING)
                item.setStatus(State.READY);
    }

    /**
     * Unlike resetWorking, this writes the table after moving waiting items back to READY.
     */
    public static synchronized void resetWaiting()
    {
        for (Item item : sTable)
            if (item.getStatus() == State.WAITING)
                item.setStatus(State.READY);
        save();
    }

    /**
     * Rebuilds the stored list from disk-backed items only, marks each of them saved and writes
     * the list with the id counter; commit returns only after the write finishes.
     */
    public static synchronized void save()
    {
        ArrayList<Item> saveList = new ArrayList<>();
        for (Item item : sTable)
        {
            if (item.mSaveToDisk)
            {
                if (!item.isSaved())
                {
                }
                item.setSaved(true);
                saveList.add(item);
            }
        }

        Gson gson = new Gson();
        SharedPreferences.Editor editor = sContext.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString(KEY_TABLE, gson.toJson(saveList));
        editor.putInt(KEY_ID, sId);
        editor.commit();
    }

    /**
     * Writes only if the item is disk-backed and still queued; unlike Item.save it ignores mSaved.
     */
    public static synchronized void saveOnItem(Item item)
    {
        if (item.needSave() && contains(item.getId()))
        {
            save();
        }
    }

    /**
     * Removes every item with status 3, and for each SIM on such an item that is not in sim, sets
     * that SIM's cancelled-check flag.
     */
    public static synchronized void removeWaitingWorks(SimTable.Item[] sim)
    {
        boolean cancelled = false;
        // Walks backwards so that removing by index doesn't shift the items still to be visited.
        for (int i = sTable.size() - 1; i >= 0; i--)
        {
            Item item = sTable.get(i);
            if (item.getStatus() == State.BUSY)
            {
                if (item.getSim() != null)
                {
                    for (SimTable.Item s : item.getSim())
                    {
                        if (!SimUtils.isInSims(s, sim))
                            SimPrefs.setCheckCancelled(s, true);
                    }
                }
                // The table is rewritten only if a removed item was disk-backed, since the others
                // never appear in storage.
                cancelled |= item.needSave();
                CMLog.i("CustManager", "[WorkTable] remove " + item.SimpleString() + ": removeWaiting");
                sTable.remove(i);
            }
        }
        if (cancelled)
            save();
    }

    private static synchronized ArrayList<Item> loadTable()
    {
        Gson gson = new Gson();
        SharedPreferences prefs = sContext.getSharedPreferences(PREFS_NAME, 0);
        Type type = new TypeToken<ArrayList<Item>>()
        {
        }.getType();
        // When nothing is stored, the default "" makes Gson return null, which becomes an empty
        // list.
        ArrayList<Item> dstList = gson.fromJson(prefs.getString(KEY_TABLE, ""), type);
        if (dstList == null)
            return new ArrayList<>();
        return dstList;
    }

    private static synchronized int loadId()
    {
        return sContext.getSharedPreferences(PREFS_NAME, 0).getInt(KEY_ID, 1);
    }
}
