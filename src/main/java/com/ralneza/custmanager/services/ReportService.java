/*
 * Keeps a queue of per-package status reports that survives restarts, and uploads them one at a
 * time to the server as gzip-compressed JSON. upload() appends entries, saves the whole queue to
 * shared preferences through Gson and starts the service. onHandleIntent then works from the head
 * of the queue and removes an entry only after the server replies with status "Ok". On a failed
 * upload it stops and either schedules a network job or sets a 900-second alarm. The static list
 * is the shared state; code that touches it synchronizes on it, and the list is reloaded from
 * preferences when the class is initialized.
 */
package com.ralneza.custmanager.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralneza.custmanager.ApplyWorker;
import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.ReportData;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.DeviceInfos;
import com.ralneza.custmanager.utils.MiscUtils;
import com.ralneza.custmanager.utils.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportService extends IntentService {
    private static final String PREFS_NAME = "report_logs";
    private static final String KEY_LOG_QUEUE = "queue";

    /**
     * Starts as an empty list so that loadDataList(), called from the static block, has a non-null
     * object to synchronize on. sContext must be assigned before that block runs, because loading
     * reads preferences through it.
     */
    private static ArrayList<UploadData> sUploadDataList = new ArrayList<>();
    private static Context sContext = CustManagerApp.getAppContext();

    static {
        // Restore the pending reports persisted by saveDataList()
        sUploadDataList = loadDataList();
    }

    /**
     * One queued report. Gson serializes every field of it, including the private cpStatus, into
     * the persisted queue. deviceTime is set when the entry is queued, not when it is finally
     * sent.
     */
    public static class UploadData {
        private ReportData.CpStatus cpStatus;
        public boolean isSecondary;
        public int retryCount;
        public long deviceTime;

        public UploadData(ReportData.CpStatus cpStatus, int retryCount, boolean isSecondary) {
            this.cpStatus = cpStatus;
            this.isSecondary = isSecondary;
            this.retryCount = retryCount;
            this.deviceTime = System.currentTimeMillis();
        }
    }

    /**
     * Rewrites the whole list as one JSON string under KEY_LOG_QUEUE. commit() writes
     * synchronously, so the stored queue matches memory when this returns. It is called after each
     * batch is added and after each successful removal.
     */
    private static void saveDataList() {
        synchronized (sUploadDataList) {
            Gson gson = new Gson();
            SharedPreferences settings = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(KEY_LOG_QUEUE, gson.toJson(sUploadDataList));
            editor.commit();
        }
    }

    /**
     * When nothing is stored or parsing yields null, the queue starts as an empty list instead of
     * null.
     */
    private static ArrayList<UploadData> loadDataList() {
        synchronized (sUploadDataList) {
            Gson gson = new Gson();
            SharedPreferences settings = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Type type = new TypeToken<ArrayList<UploadData>>(){}.getType();
            ArrayList<UploadData> dataList = gson.fromJson(settings.getString(KEY_LOG_QUEUE, ""), type);
            if (dataList == null) {
                dataList = new ArrayList<>();
            }
            return dataList;
        }
    }

    /**
     * Builds one {"key", "value"} entry of the statistic array and returns null if the put fails.
     */
    private JSONObject createStatisticsItem(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    public ReportService() {
        super(ReportService.class.getSimpleName());
    }

    /**
     * Any earlier alarm for this intent is cancelled first, so only one pending retry exists at a
     * time. RTC does not wake a sleeping device; for example, sec 900 fires 900000 ms after now.
     */
    public static void setReportAlarm(Context context, int sec) {
        CMLog.i("CustManager", "[ReportService] setReportAlarm() "
                + sec + " sec");
        Intent intent = new Intent(context,
                ReportService.class);
        PendingIntent pi = PendingIntent.getService(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pi);
        am.set(AlarmManager.RTC,
                System.currentTimeMillis()+sec*1000, pi);
    }

    /**
     * Queues one entry per CpStatus in the report. isSecondary is true when the status's serving
     * carrier id differs from reportCarrierId. Persisting and starting the service happen only
     * when at least one entry was added.
     */
    public static void upload(ReportData reportData, int retryCount, String reportCarrierId) {
        if (reportData == null || reportData.getCpStatusList() == null)
            return;

        ArrayList<ReportData.CpStatus> cpStatusList = reportData.getCpStatusList();
        for (int i = 0; i < cpStatusList.size(); i++) {
            ReportData.CpStatus status = cpStatusList.get(i);
            UploadData uploadData =  new UploadData(status, retryCount, !status.getServCarrierId().equals(reportCarrierId));
            synchronized (sUploadDataList) {
                sUploadDataList.add(uploadData);
            }
        }

        if (cpStatusList.size() > 0) {
            ReportService.saveDataList();
            Intent intent = new Intent(sContext, ReportService.class);
            sContext.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CMLog.d("CustManager", "[ReportService] onHandleIntent()");

        // The head is read without being removed, so a failed upload leaves it queued. The lock is
        // released during network I/O, so upload() can append while a send is in progress.
        while (true) {
            UploadData uploadData;
            synchronized (sUploadDataList) {
                if (sUploadDataList.size() <= 0)
                    return;
                uploadData = sUploadDataList.get(0);
            }

            // Without connectivity, a job is scheduled to resume once the network is back, and the
            // queue is left untouched.
            if (!NetworkUtils.isNetworkConnected()) {
                CMJobService.scheduleNetworkJob(this, 0, CMJobService.JOB_ID_REPORT);
                return;
            }

            if (reportResult(uploadData)) {
                synchronized (sUploadDataList) {
                    // The entry is removed and the queue re-saved only after a confirmed success,
                    // so a crash mid-upload means a resend rather than a lost report.
                    sUploadDataList.remove(0);
                    saveDataList();
                }
            } else {
                // The network is checked again to tell a lost connection from a server-side
                // failure. The first case waits for connectivity; the second retries after 15
                // minutes. Either way, break leaves the remaining entries for the next run.
                if (!NetworkUtils.isNetworkConnected()) {
                    CMJobService.scheduleNetworkJob(this, 0, CMJobService.JOB_ID_REPORT);
                } else {
                    setReportAlarm(this, 900);
                }
                break;
            }
        }
    }

    /**
     * Turns module codes into a comma-separated list of names and skips unknown codes. For
     * example, {CC, APN} gives "CC, APN", in HashSet iteration order; null or an empty set gives
     * "".
     */
    private String toModulesString(final HashSet<Integer> cusItems) {
        String modules = "";

        if (cusItems == null)
            return modules;

        for (int item: cusItems) {

            switch (item) {
                case ApplyWorker.MODULE_CC:
                    modules += ", CC";
                    break;
                case ApplyWorker.MODULE_RRO:
                    modules += ", RRO";
                    break;
                case ApplyWorker.MODULE_BOOKMARK:
                    modules += ", Bookmark";
                    break;
                case ApplyWorker.MODULE_HOMEPAGE:
                    modules += ", Homepage";
                    break;
                case ApplyWorker.MODULE_RINGTONE:
                    modules += ", Ringtone";
                    break;
                case ApplyWorker.MODULE_WALLPAPER:
                    modules += ", Wallpaper";
                    break;
                case ApplyWorker.MODULE_MCFG:
                    modules += ", MCFG";
                    break;
                case ApplyWorker.MODULE_MBN:
                    modules += ", MBN";
                    break;
                case ApplyWorker.MODULE_APN:
                    modules += ", APN";
                    break;
                default:
                    break;
            }
        }

        if (!modules.isEmpty())
            modules = modules.substring(2);

        return modules;
    }

    private boolean reportResult(UploadData uploadData) {
        String status = "Ok";
        if (uploadData.cpStatus.getTodoSet() == null) {
            status = "Failed";
        }

        // The factor 1000 treats transfer time as milliseconds, and dividing by 1024 twice gives
        // MB per second. For example, 2097152 bytes in 1000 ms gives 2.0. A zero time gives
        // Infinity or NaN through float division rather than an exception.
        float downloadSpeedMB = ((1000 * (float)uploadData.cpStatus.downloadTransferAmount)
                / (float)uploadData.cpStatus.downloadTransferTime) / 1024 / 1024;

        JSONArray jsonArray = new JSONArray();
        // Locale.US keeps a dot as the decimal separator whatever the device locale; %f prints six
        // decimals.
        jsonArray.put(createStatisticsItem("DownloadSpeed", String.format(Locale.US, "%f", downloadSpeedMB) ));
        jsonArray.put(createStatisticsItem("DownloadRetryCount", String.valueOf(uploadData.retryCount) ));
        jsonArray.put(createStatisticsItem("QueryTime", String.valueOf(uploadData.cpStatus.queryTime) ));
        jsonArray.put(createStatisticsItem("DownloadLatencyTotal", String.valueOf(uploadData.cpStatus.downloadLatencyTotal) ));
        jsonArray.put(createStatisticsItem("DownloadLatencyMax", String.valueOf(uploadData.cpStatus.downloadLatencyMax) ));
        jsonArray.put(createStatisticsItem("DownloadLatencyMin", String.valueOf(uploadData.cpStatus.downloadLatencyMin) ));
        jsonArray.put(createStatisticsItem("DownloadTransferTime", String.valueOf(uploadData.cpStatus.downloadTransferTime) ));
        jsonArray.put(createStatisticsItem("DownloadTransferAmount", String.valueOf(uploadData.cpStatus.downloadTransferAmount) ));

        DeviceInfos deviceInfos = DeviceInfos.GetInstance(this);
        String server = CustManagerApp.getCMServer();
        String url = server + "/api/v1/ApprovedCp/UpdateResult";
        CMLog.d("CustManager", "[ReportService] url: " + url);

        HttpURLConnection conn = null;
        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // Request and response bodies are gzip-compressed
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("X-Content-Encoding", "gzip");
            conn.setRequestProperty("Content-Encoding", "gzip");

            JSONObject jsonStr = new JSONObject();
            jsonStr.put("packageId", uploadData.cpStatus.getPackageId());
            jsonStr.put("isSecondary", uploadData.isSecondary);
            jsonStr.put("deviceId", deviceInfos.getSerialNumber());
            jsonStr.put("status", status);
            jsonStr.put("deviceTime", MiscUtils.toYear2SecondString(uploadData.deviceTime));
            jsonStr.put("modules", toModulesString(uploadData.cpStatus.getTodoSet()));
            jsonStr.put("failedModules", toModulesString(uploadData.cpStatus.getFinalSet()));
            jsonStr.put("statistic", jsonArray);
            
            CMLog.lines("CustManager", "[ReportService] " + jsonStr.toString(4), Log.DEBUG);

            StringBuilder queryResult = new StringBuilder();

            // This is only logged, and it is the size before compression.
            long length = jsonStr.toString().getBytes().length;
            CMLog.i("CustManager", "entity size:" + length);

            byte[] jsonBody = jsonStr.toString().getBytes("UTF-8");
        
            // Closing the gzip stream through try-with-resources writes the gzip trailer. flush()
            // alone would leave the compressed body incomplete.
            try (GZIPOutputStream zipStream = new GZIPOutputStream(conn.getOutputStream())) {
                zipStream.write(jsonBody);
                zipStream.flush();
            }

            // Sends the request and blocks until the status line arrives.
            int httpRet = conn.getResponseCode();

            String contentEncodingHeaderName = conn.getContentEncoding();
            CMLog.i("CustManager", "contentEncodingHeaderName:" + contentEncodingHeaderName);

            BufferedReader in;
            if (httpRet == HttpURLConnection.HTTP_OK) {
                // The response is decompressed only when the server labels it gzip; otherwise it
                // is read as plain text.
                if ("gzip".equals(contentEncodingHeaderName)) {
                    in = new BufferedReader(new InputStreamReader(new GZIPInputStream(conn.getInputStream())));
                } else {
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }

                String tmpLine = "";
                try {
                    while ((tmpLine = in.readLine()) != null) {
                        queryResult.append(tmpLine);
                    }
                } finally {
                    in.close();
                }

                String jsonString = queryResult.toString();
                // The body must be a JSON object with both "status" and "message". A missing key
                // throws, and the catch below turns that into false.
                JSONObject jsonObject = new JSONObject(jsonString);

                String queryStatus = jsonObject.getString("status");
                String msg = jsonObject.getString("message");
                if (queryStatus.equals("Ok")) {
                    CMLog.d("CustManager", "[ReportService] Success! msg:" + msg);
                    return true;
                } else {
                    CMLog.d("CustManager", "[ReportService] Failed! Query status: " + queryStatus + " msg:"
                            + msg);
                }

                // A 200 response whose status is not "Ok" still counts as a failure, so the entry
                // stays queued.
                return false;
            } else {
                CMLog.d("CustManager", "[ReportService] Fail! http return code: " + httpRet);
            }

        } catch (Exception e) {
            // Any exception, including I/O, malformed URL or JSON errors, ends as false, so the
            // caller keeps the entry and reschedules it.
            e.printStackTrace();
            CMLog.d("CustManager", "[ReportService] Exception: " + e.getMessage());
        } finally {
            // The connection is released on every path, including early returns and exceptions.
            if (conn != null)
                conn.disconnect();
        }
        return false;
    }
}
