/*
 * Persists a list of download jobs and an integer id in a private SharedPreferences file, storing
 * the list as one Gson JSON string. Each job carries the remote URL, the expected checksum and
 * ETag, temp and target paths, and a status code from the constants below. Reads, writes and
 * clearing all lock on the class object, so in one process a save never interleaves with another
 * save or a read; clearing resets both keys to an empty list and id -1.
 */
package com.ralneza.custmanager.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.custmanager.utils.CMLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DownloadJob {

    private static final String TAG = "CustManager";

    private static final String PREF_KEY_ID = "id";
    public static final String PREF_KEY = "list";
    public static final String PREFS_NAME = "downloadJobs";

    public String checksum;
    public String eTag;
    public String downloadUrl;
    public String servCarrierId;
    public String saveTemp;
    public String saveTarget;
    /**
     * Holds one of the STATUS_ constants; Downloader.run sets it to STATUS_DONE or to the code of
     * the failure it met.
     */
    public int status;

    public static final int STATUS_INIT = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_VERIFYING = 2;
    public static final int STATUS_DONE = 3;
    public static final int STATUS_STORAGE_NOT_ENOUGH = 4;
    public static final int STATUS_DOWNLOAD_NO_NETWORK = 5;
    public static final int STATUS_DOWNLOAD_NETWORK_NOT_MATCH = 6;
    public static final int STATUS_HTTP_RETURN_BAD_CODE = 7;
    public static final int STATUS_DOWNLOAD_SOCKET_TIMEOUT = 8;
    public static final int STATUS_DOWNLOAD_FILE_REMOVED = 9;
    public static final int STATUS_DOWNLOAD_IOEXCEPTION = 10;
    public static final int STATUS_DOWNLOAD_REMOTE_FAIL = 11;
    public static final int STATUS_VERIFY_FILE_FAIL = 12;
    public static final int STATUS_INSTALL_EXCEPTION = 13;

    public static ArrayList<DownloadJob> getList(Context context) {
        synchronized (DownloadJob.class) {
            Gson gson = new Gson();
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            Type type = new TypeToken<ArrayList<DownloadJob>>() {
            }.getType();

            // Before any save the key is absent and the empty default is parsed, for which Gson
            // returns null, so callers get null rather than an empty list.
            String json = preferences.getString(PREF_KEY, "");
            ArrayList<DownloadJob> list = gson.fromJson(json, type);
            return list;
        }
    }

    public static void dumpToLog(ArrayList<DownloadJob> list) {
        for (int i = 0; i < list.size(); ++i) {
            DownloadJob job = list.get(i);
            CMLog.d(TAG, "[DownloadJob] list: " + job.saveTarget);
        }
    }

    public static int getId(Context context) {
        synchronized (DownloadJob.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            // -1 when nothing has been saved, the same value clearList writes.
            int id = preferences.getInt(PREF_KEY_ID, -1);
            return id;
        }
    }

    public static void saveList(Context context, int id, ArrayList<DownloadJob> jobs) {
        synchronized (DownloadJob.class) {
            // A null list leaves both stored keys unchanged.
            if (jobs == null) {
                return;
            }

            Gson gson = new Gson();
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            String json = gson.toJson(jobs);
            editor.putString(PREF_KEY, json);
            editor.putInt(PREF_KEY_ID, id);
            // commit writes synchronously, so the data is stored before the class lock is
            // released.
            editor.commit();
        }
    }

    public static void clearList(Context context) {
        synchronized (DownloadJob.class) {
            // The class lock is reentrant, so saveList taking it again here does not block.
            saveList(context, -1, new ArrayList<>());
        }
    }
}
