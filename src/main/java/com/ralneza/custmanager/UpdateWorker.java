/*
 * Checks for newer carrier customization packages for a work item, then downloads them and moves
 * them into place. processWork picks the check for the item's action. atlCheck posts a
 * gzip-compressed JSON request for each SIM to a check endpoint, while pushCheck fetches a zip
 * from a push URL and reads JSON from it. Both pass the server result to preDownloadProcess, which
 * records the carrier, prepares its directory, filters components by version and appends
 * DownloadJobs to the list that DownloadJob stores under the item id. processWork then runs
 * Downloader on each pending job and renames the staged files only if every job succeeded.
 * setRetry and setWaitNetwork put an item back to WAITING for a later attempt.
 */
package com.ralneza.custmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralneza.custmanager.remote.DownloadJob;
import com.ralneza.custmanager.remote.Downloader;
import com.ralneza.custmanager.services.CMJobService;
import com.ralneza.custmanager.services.CMService;
import com.ralneza.custmanager.table.CarrierTable;
import com.ralneza.custmanager.table.SimTable;
import com.ralneza.custmanager.table.WorkTable;
import com.ralneza.custmanager.ui.MainActivity;
import com.ralneza.custmanager.utils.AlarmUtils;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.ContentUtils;
import com.ralneza.custmanager.utils.DeviceInfos;
import com.ralneza.custmanager.utils.FileUtil;
import com.ralneza.custmanager.utils.JsonUtils;
import com.ralneza.custmanager.utils.NetworkUtils;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.SimPrefs;
import com.ralneza.custmanager.utils.SimUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWorker {

    private static final String CLASS_TAG = "[UpdateWorker] ";
    /**
     * getSimpleName resolves to "UpdateWorker", so this produces the same text as CLASS_TAG.
     */
    private static final String SUB_TAG = "[" + UpdateWorker.class.getSimpleName() + "] ";

    /**
     * Return codes of processWork. NEED_NETWORK is returned only when there is no network and the
     * item needs no UI prompt. NEED_RETRY is returned when the check failed or any job did not
     * reach STATUS_DONE.
     */
    public static class Result {
        public static final int NOTHING_TODO = 0;
        public static final int DOWNLOAD_OK = 1;
        public static final int NEED_RETRY = 2;
        public static final int NEED_NETWORK = 3;
    }

    /**
     * Each carrier dir has this staging subdirectory for downloads and the custVersion marker.
     * maintainCarrierDirs wipes and recreates it before new jobs are queued.
     */
    private static final String DOWNLOAD_DIR = "/downloading/";

    private Context mContext;
    /**
     * Set from the item at the start of processWork, so every toast raised during that run follows
     * the item's prompt setting.
     */
    private boolean mPromptUI = false;
    /**
     * Read once when the class loads. On Android O and later it holds the trimmed text of
     * MBN_BTL_VERSION_FILE, and otherwise it is empty. isOlderThanBTL compares it as a string, and
     * an empty value sorts below any non-empty file version.
     */
    public static String sMbnBtlVersion;
    /**
     * Per-call cache of the carrier's BTL cust version from the carrier matrix. preDownloadProcess
     * resets it to null before its component loop, so the lookup runs at most once per result.
     */
    private static String sCarrierBtlCustVersion = null;
    static {
        // The preference is written only when the file's value differs from the stored one, so
        // repeated class loads with an unchanged file do not write it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && FileUtil.MBN_BTL_VERSION_FILE.exists()) {
            String oldVersion = SharedPrefHelper.getSharedPreference(CustManagerApp.getAppContext(),
                    "MBN_BTL_VERSION", "");
            sMbnBtlVersion = FileUtil.getTextFromFile(FileUtil.MBN_BTL_VERSION_FILE.getAbsolutePath());
            sMbnBtlVersion = ((sMbnBtlVersion == null) ? "" : sMbnBtlVersion.trim());
            if (!sMbnBtlVersion.equals(oldVersion)) {
                SharedPrefHelper.setSharedPreference(CustManagerApp.getAppContext(),
                        "MBN_BTL_VERSION", sMbnBtlVersion);
            }
        }
        else {
            sMbnBtlVersion = "";
        }
    }

    public UpdateWorker(Context ctx) {
        mContext = ctx;
    }

    /* push -> get download url and download
     * atl -> check url and download
     */
    public int processWork(WorkTable.Item item) {
        // Ends up holding only the message of the last job that failed in this run.
        String errinfo = "";

        // When network access is forbidden, nothing is checked or downloaded and no retry state is
        // produced.
        if (NetworkUtils.forbidNetworkAccess()) {
            return Result.NOTHING_TODO;
        }
        CMLog.i("CustManager", "[SystemLog] CM: Updating");
        // Must be set before any showToast call below, because the check methods raise their own
        // toasts.
        mPromptUI = item.needUIPrompt();
        item.getSim();

        boolean bCheckOk = true;
        boolean bDownloadOk = true;

        // If the saved job list already belongs to this item id, an earlier run of this item left
        // it behind. The check is then skipped and that list is resumed, and the loop below skips
        // jobs already at STATUS_DONE. Otherwise the list is cleared and rebuilt by a fresh check.
        if (DownloadJob.getId(mContext) != item.getId()) {
            // An item that wants a UI prompt only gets a toast and NOTHING_TODO. A background item
            // gets NEED_NETWORK so it can wait for connectivity.
            if (!NetworkUtils.isNetworkConnected()) {
                showToast("No network!");
                if (!item.needUIPrompt())
                    return Result.NEED_NETWORK;
                return Result.NOTHING_TODO;
            }

            // Cleared before the check because preDownloadProcess reads the stored list, appends
            // to it and saves it back. Without this, jobs from another item would be mixed in.
            DownloadJob.clearList(mContext);

            // POLLING, SIM_CHECK and TEST_CP always use the ATL check. PUSH uses pushCheck only
            // when the item carries a push download URL. TEST_BP runs no request and goes straight
            // to the list read below. An unknown action returns after the list was already
            // cleared.
            switch (item.getAction()) {
                case "cmservice.POLLING":
                case "cmservice.SIM_CHECK":
                case "cmservice.TEST_CP":
                    bCheckOk = atlCheck(item);
                    break;
                case "cmservice.TEST_BP":
                    bCheckOk = true;
                    break;
                case "cmservice.PUSH":
                    if (item.getPushDownloadURL() != null) {
                        bCheckOk = pushCheck(item);
                        break;
                    }
                    bCheckOk = atlCheck(item);
                    break;

                default:
                    CMLog.e("CustManager", CLASS_TAG + "unknown action " + item.getAction());
                    return Result.NOTHING_TODO;
            }
        }
        else {
            // downloads had started and not finish yet.
            bCheckOk = true;
        }

        // Read after the check so it includes everything preDownloadProcess queued and saved,
        // possibly for several SIMs.
        ArrayList<DownloadJob> list = DownloadJob.getList(mContext);

        if (bCheckOk) {
            // An empty list, for example when every component was filtered out as not newer, ends
            // the run as NOTHING_TODO rather than a retry.
            if (list.size() > 0) {
                DownloadJob.dumpToLog(list);
            } else {
                showToast("No files for download");
                return Result.NOTHING_TODO;
            }
            // Jobs already at STATUS_DONE are skipped, both those saved in an earlier run and the
            // custVersion job, which is created with that status. A job that fails marks the whole
            // run as failed, but the loop goes on so the other jobs still get their attempt.
            for (DownloadJob job : list) {
                if (job.status == DownloadJob.STATUS_DONE)
                    continue;
                // CpStatus entries are keyed by server carrier id. preDownloadProcess creates them
                // with the same id it stores in each job.
                ReportData.CpStatus cpstatus = null;
                if (item.getReportData() != null) {
                    cpstatus = item.getReportData().getCpStatus(job.servCarrierId);
                }
                Downloader.run(job, cpstatus);
                if (job.status != DownloadJob.STATUS_DONE) {
                    errinfo = "Saving " + job.saveTarget + " error(" + job.status + ")";
                    showToast(errinfo);
                    bDownloadOk = false;
                }
            }
            // Per-job statuses are saved under this item id, so a NEED_RETRY run of the same item
            // resumes at the jobs that are not done.
            DownloadJob.saveList(mContext, item.getId(), list);
            item.forceSave();
        }

        if (bCheckOk && bDownloadOk) {
            showToast("All Downloaded");

            // Files are moved from the downloading dir into place only when every job reached
            // STATUS_DONE, so a partial set never replaces the current files.
            for (DownloadJob job : list) {
                new File(job.saveTemp).renameTo(new File(job.saveTarget));
                CMLog.i("CustManager", "renaming " + job.saveTemp + " => " + job.saveTarget);
            }
            return Result.DOWNLOAD_OK;
        }
        else {
            // Reached when the check failed, in which case nothing was downloaded, or when any job
            // failed. In both cases the saved list stays for the next attempt.
            showToast("Check/Downloading occurs some problems. " +
                    "(see logs for detail)");
            return Result.NEED_RETRY;
        }
    }

    /**
     * Posts one check request per SIM, with the SIM's identifiers and the current cust version. A
     * result object is turned into queued jobs, while a null or missing result means that SIM is
     * up to date. In the default mode, with no item URL, the first failing SIM stops the check
     * with false and drops the report data; if every SIM is up to date, it returns true with
     * nothing queued. In single-URL mode, failures do not stop the loop, and the method returns
     * true only if some SIM got a result.
     */
    private boolean atlCheck(WorkTable.Item workItem){
        CMLog.i("CustManager", SUB_TAG + "atlCheck()");
        // a work item with its own url only needs one successful check
        boolean onlyCheckOneSIM = false;

        String errinfo = "";

        if(workItem.getUrl() != null)
            onlyCheckOneSIM = true;

        SimTable.Item[] sims = workItem.getSim();
        boolean SIM1SyncedIsSuccessful = false;

        boolean verifyResult = false;

        int index = 0;
        DeviceInfos deviceInfos = DeviceInfos.GetInstance(mContext);

        // The default endpoint on the configured server. The item's own URL replaces it below and
        // switches on single-URL mode.
        String url = CustManagerApp.getCMServer() + "/api/v1/ApprovedCp/Check";

        if (onlyCheckOneSIM)
            url = workItem.getUrl();

        CMLog.d("CustManager", CLASS_TAG + "url: " +url);

        for (SimTable.Item sim : sims) {

            HttpURLConnection conn = null;
            try {
                URL connectURL = new URL(url);
                conn = (HttpURLConnection) connectURL.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                // Asks for a gzip response and declares the body as gzip. The body really is
                // gzip-compressed when it is written below.
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setRequestProperty("X-Content-Encoding", "gzip");
                conn.setRequestProperty("Content-Encoding", "gzip");

                // A SIM with no known carrier passes a placeholder dir name to getCurrentVersion.
                CarrierTable.Item carrier = CarrierTable.getItem(SimPrefs.getCarrierId(sim));
                String carrierVersionDir = (carrier == null) ? "dir-not-found" : carrier.getDirName();

                // Sends the higher of the BTL and ATL versions, or "test" when either side is a
                // test build.
                String custVersion = getCurrentVersion(carrierVersionDir);

                JSONObject request = new JSONObject();
                request.put("project", deviceInfos.getInternalModel());
                request.put("model", deviceInfos.getImageID());
                request.put("skuid", deviceInfos.getSKUID());
                request.put("mcc", sim.mcc);
                request.put("mnc", sim.mnc);
                request.put("spn", sim.spn);
                request.put("gid1", sim.gid1);
                request.put("pnn", sim.pnn);
                request.put("imsi", sim.imsi);
                request.put("mcfgBranch", DeviceInfos.getBranch());
                request.put("custVersion", custVersion);
                request.put("deviceId", deviceInfos.getSerialNumber());
                request.put("deviceVersion", deviceInfos.getVersion());
                request.put("deviceSubVersion", deviceInfos.getSubVersion());
                // pushTaskId is sent only when the item has a non-empty push id. getPushId must
                // not return null here.
                if(!workItem.getPushId().isEmpty())
                    request.put("pushTaskId", workItem.getPushId());
                request.put("reason", workItem.getReason());

                CMLog.lines("CustManager", CLASS_TAG + request.toString(4), Log.DEBUG);

                // Measures from before the body is written until the response code arrives.
                // preDownloadProcess stores this as the CpStatus queryTime.
                final long timeStart = SystemClock.uptimeMillis();

                // Used for logging only. The bytes actually sent are the UTF-8 bytes on the next
                // line.
                long entitySize = request.toString().getBytes().length;
                CMLog.i("CustManager","entity size:" + entitySize);

                byte[] entitySrc = request.toString().getBytes("UTF-8");
                // Closing the gzip stream writes the gzip trailer and closes the request body,
                // which has to happen before getResponseCode sends the request.
                try (GZIPOutputStream gzipOut = new GZIPOutputStream(conn.getOutputStream())) {
                    gzipOut.write(entitySrc);
                    gzipOut.flush();
                }

                int HttpResult = conn.getResponseCode();
                final long timeGet = SystemClock.uptimeMillis();

                BufferedReader reader;
                StringBuilder sb = new StringBuilder();
                String line;

                CMLog.i("CustManager","contentEncodingHeaderName:" + conn.getContentEncoding());

                // SIM1SyncedIsSuccessful can become true only in single-URL mode. Once one SIM has
                // succeeded there, later errors are no longer added to the message.
                if (HttpResult != HttpURLConnection.HTTP_OK) {
                    if (!SIM1SyncedIsSuccessful)
                        errinfo += "ATL HTTP Error: " + HttpResult+ " " + conn.getResponseMessage();
                    verifyResult = false;
                }
                else {
                    // The response is unzipped only when the server labels it gzip, and it is read
                    // with the platform default charset.
                    if("gzip".equals(conn.getContentEncoding()))
                        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(conn.getInputStream())));
                    else
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        reader.close();
                    }

                    String resStr = sb.toString();

                    // Malformed JSON, or a missing "status" or "message", throws and is handled by
                    // the catch below as a failed SIM.
                    JSONObject root = new JSONObject(resStr);

                    CMLog.lines("CustManager", CLASS_TAG + root.toString(4), Log.INFO);

                    String status = root.getString("status");//Ok/Error
                    String message = root.getString("message");

                    if(status.equals("Ok")) {
                        CMLog.i("CustManager", SUB_TAG + conn.getResponseMessage());

                        // isNull is also true when the key is absent, so a response without
                        // "result" counts as "already latest".
                        if(!root.isNull("result")) {
                            JSONObject result = root.getJSONObject("result");
                            // Replaces errinfo instead of appending, so in single-URL mode earlier
                            // SIMs' errors are dropped once a SIM succeeds.
                            errinfo = preDownloadProcess(result, workItem, timeGet - timeStart, index);
                            verifyResult = true;
                            if (onlyCheckOneSIM)
                                SIM1SyncedIsSuccessful = true;
                        }
                        else {
                            // is latest version
                            CMLog.i("CustManager", "ATL is already the latest version for  " + sim.mcc + sim.mnc);
                            // The continue skips the toast and the failure check below, so an
                            // up-to-date SIM neither toasts nor fails the default mode.
                            index++;
                            continue;
                        }
                    }
                    else {
                        if (!SIM1SyncedIsSuccessful)
                            errinfo += "ATL Server: " + message;
                        verifyResult = false;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                CMLog.printStackTraceLog(e);
                if (!SIM1SyncedIsSuccessful) {
                    errinfo += "ATL Exception: " + e.getMessage();
                }
                verifyResult = false;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            // In default mode each SIM's message is shown right away. In single-URL mode the
            // accumulated text is shown once, at the last SIM. For example, with two SIMs that
            // happens when index is 1.
            if (!onlyCheckOneSIM || index == sims.length - 1)
                showToast(errinfo);
            // Clearing the report data keeps CpStatus entries from earlier SIMs from being saved
            // for a check that failed as a whole. processWork then skips downloading and returns
            // NEED_RETRY.
            if (!onlyCheckOneSIM && !verifyResult) {
                workItem.setReportData(null);
                return false;
            }
            if (!errinfo.isEmpty())
                errinfo += "\n";
            index++;
        }

        // Report data exists only if preDownloadProcess queued jobs for at least one SIM, and it
        // is saved with the item here.
        if (workItem.getReportData() != null) {
            workItem.forceSave();
        }

        if (onlyCheckOneSIM)
            return SIM1SyncedIsSuccessful;

        return true;
    }

    // push to check download url.
    private boolean pushCheck(WorkTable.Item workItem) {
        CMLog.i("CustManager", SUB_TAG + "pushCheck");

        // Runs a GET only when the push URL is non-empty and the push carrier matches one of the
        // item's SIMs. It returns true only after the zip was fully read, matched the push
        // checksum, and its JSON was queued through preDownloadProcess for that SIM's slot. A
        // non-200 response, a checksum mismatch or any exception gives false.
        boolean pushCheck = false;
        String errinfo = "";
        SimTable.Item[] sims = workItem.getSim();
        String pushDownloadURL = workItem.getPushDownloadURL();
        String pushDownloadCarrier = workItem.getPushDownloadCarrier();
        String pushDownloadChecksum = workItem.getPushDownloadChecksum();

        CMLog.i("CustManager", SUB_TAG + " httpReuest pushDownloadURL=" + pushDownloadURL + " downloadChecksum=" + pushDownloadChecksum + " downloadCarrier=" + pushDownloadCarrier);
        // -1 means no SIM matches the push carrier, so no request is made and the method returns
        // false.
        int targetSimIndex = SimUtils.findTargetSimIndex(pushDownloadCarrier, sims);
        if (pushDownloadURL != null && !pushDownloadURL.isEmpty() && targetSimIndex != -1 ) {
            HttpURLConnection urlConnection = null;
            File tempFile = null;
            try {

                final long timeStart = SystemClock.uptimeMillis();
                URL url = new URL(pushDownloadURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");

                int responseCode = urlConnection.getResponseCode();
                final long timeGet = SystemClock.uptimeMillis();

                CMLog.i("CustManager", SUB_TAG + " HTTP Reuest responseCode : " + responseCode);

                // Created before the status check. The finally block deletes it on every exit
                // path, including the early returns inside the try.
                tempFile = File.createTempFile("json", ".zip");

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String contentType = urlConnection.getContentType();
                    String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
                    int jsonLength = urlConnection.getContentLength();


                    CMLog.i("CustManager", SUB_TAG +  "Content-Type = " + contentType);
                    CMLog.i("CustManager", SUB_TAG +  "Content-Disposition = " + contentDisposition);
                    CMLog.i("CustManager", SUB_TAG +  "Content-Length = " + jsonLength);

                    try (InputStream srcIn = urlConnection.getInputStream();
                            FileOutputStream dstOut = new FileOutputStream(tempFile)) {
                        // Copies the body in chunks of up to 1 MiB. The stream is flushed and
                        // synced to disk before it is closed and its checksum is computed.
                        final int BUFFER_SIZE = 1048576;
                        byte[] buf = new byte[BUFFER_SIZE];
                        int len = -1;
                        while ( (len = srcIn.read(buf)) > 0)
                        {
                            dstOut.write(buf, 0, len);
                        }

                        dstOut.flush();
                        dstOut.getFD().sync();
                    }

                    // An empty push checksum is handled like a mismatch: nothing is queued and
                    // false is returned.
                    if(!TextUtils.isEmpty(pushDownloadChecksum)
                            && pushDownloadChecksum.equalsIgnoreCase(FileUtil.getFileCheckSum(tempFile))) {
                        String loadJSONFromZipFile = JsonUtils.loadJSONFromZipFile(tempFile);
                        JSONObject result = (loadJSONFromZipFile == null) ? null : new JSONObject(loadJSONFromZipFile);
                        CMLog.lines("CustManager", CLASS_TAG + result.toString(4), 4);

                        // The time passed on covers only the wait for the response code, not the
                        // body download.
                        errinfo += preDownloadProcess(result, workItem, timeGet - timeStart, targetSimIndex);
                        CMLog.i("CustManager", SUB_TAG + errinfo);
                    }
                    else {
                        return pushCheck;
                    }
                }
                else {
                    return pushCheck;
                }
            } catch (Exception e) {
                CMLog.w("CustManager", SUB_TAG + e.getLocalizedMessage());
                CMLog.printStackTraceLog(e);
                e.printStackTrace();
                pushCheck = false;
                return pushCheck;
            } finally {
                if (tempFile != null)
                    tempFile.delete();
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            // Reached only when preDownloadProcess returned normally, because every other path
            // returns earlier.
            pushCheck = true;
        }

        return pushCheck;
    }


    /**
     * String.matches requires the whole name to match the pattern, not just a part of it.
     */
    private boolean isNewMbn(String fileName) {
        return (fileName.matches(FileUtil.MODEM_CONFIG_ZIP_RE));
    }

    /**
     * A missing key yields null instead of an exception, so CarrierTable.findOrAdd receives null
     * for every field the result omits.
     */
    private String getOptionalStr(JSONObject jsonObject, String tagName) {
        try {
            return jsonObject.getString(tagName);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * "test" on either side wins, and BTL is checked first. Otherwise a missing version counts as
     * 1 and the larger one is padded to four digits. For example, BTL "12" and ATL "15" give
     * "0015", and both missing give "0001". A non-numeric version throws NumberFormatException.
     */
    private String getCurrentVersion(String carrierDirName) {
        String btlCustVersion = FileUtil.getBtlCustVersion();
        String atlCustVersion = FileUtil.getAtlCustVersion(carrierDirName);
        if (btlCustVersion != null && btlCustVersion.equals("test"))
            return "test";
        if (atlCustVersion != null && atlCustVersion.equals("test"))
            return "test";
        int btlVersion = (btlCustVersion == null) ? 1 : Integer.valueOf(btlCustVersion);
        int atlVersion = (atlCustVersion == null) ? 1 : Integer.valueOf(atlCustVersion);
        return String.format(Locale.US, "%04d", Math.max(atlVersion, btlVersion));
    }

    /**
     * An existing target with a matching checksum means no job is needed. A target with a
     * different checksum is deleted, so only the downloaded copy can take its place.
     */
    private boolean hasDownload(String targetFile, String checksum) {
        File file = new File(targetFile);
        if (file.isFile()) {
            if (checksum.equalsIgnoreCase(FileUtil.getFileCheckSum(file))) {
                CMLog.i("CustManager", SUB_TAG + file.getName() + " has downloaded before");
                return true;
            }
            CMLog.i("CustManager", SUB_TAG + file.getName() + " check sum not equal");
            file.delete();
            return false;
        }
        CMLog.i("CustManager", SUB_TAG + file.getName() + " need download");
        return false;
    }

    // Queues download jobs for the components of a check result and returns a summary.
    private String preDownloadProcess(JSONObject result, WorkTable.Item workItem,
            long httpRespTime, int simSlot)
            throws Exception{
        String infoSum = "";

        SimTable.Item[] sims = workItem.getSim();

        // simSlot is atlCheck's loop index or pushCheck's target index, so it always refers to the
        // SIM the result was fetched for.
        SimTable.Item sim = sims[simSlot];


        String process = "";
        // "process" is optional and defaults to "". "latestCustVersion" and "packageId" are
        // required, and a missing one throws out of the whole call.
        if (result.has("process"))
            process = result.getString("process");
        String latestCustVersion = result.getString("latestCustVersion");

        String packageId = result.getString("packageId");

        CarrierTable.Item carrier = CarrierTable.findOrAdd(
                getOptionalStr(result, "mcc"),
                getOptionalStr(result, "mnc"),
                getOptionalStr(result, "spn"),
                getOptionalStr(result, "pnn"),
                getOptionalStr(result, "imsiPattern"),
                getOptionalStr(result, "imsiRange"),
                getOptionalStr(result, "gid1"),
                getOptionalStr(result, "moName"),
                getOptionalStr(result, "carrierId"),
                process);
        // If the carrier's process differs from what was stored before,
        // MainActivity.selfFactoryReset is triggered before anything is queued.
        if (carrier.isProcessChanged()) {
            CMLog.i("CustManager", SUB_TAG + carrier.getMcc() + carrier.getMnc() +
                    " process was changed to " + process);
            MainActivity.selfFactoryReset(mContext, false);
            Log.i("CustManager", "should not logged");
        }

        // Stores the carrier on the SIM. This is the id atlCheck later looks up to pick the
        // carrier dir for the reported version.
        if (SimPrefs.getCarrierId(sim) != carrier.getId()) {
            SimPrefs.setCarrierId(sim, carrier.getId());
        }

        // When SIM slot 1 resolves to the same carrier as slot 0, nothing is queued a second time.
        // Returning here also keeps maintainCarrierDirs from wiping the downloading dir that
        // already holds slot 0's custVersion marker.
        if (simSlot == 1 && SimPrefs.getCarrierId(sims[0]) == SimPrefs.getCarrierId(sims[1])) {
            return "";
        }


        // Must run before createCustVersionJob, which writes into the downloading dir created
        // here.
        maintainCarrierDirs(carrier.getDir());

        JSONArray jsonArray = result.getJSONArray("components");
        int completed = 0;

        // Already holds jobs that earlier calls queued in this run, for example another SIM's. The
        // saveList call at the end writes the combined list back.
        ArrayList<DownloadJob> list = DownloadJob.getList(mContext);

        String btlCustVersion = FileUtil.getBtlCustVersion();
        // as getCurrentVersion and getCustVersionInt read it: none counts as 1, "test" as 9999
        if (btlCustVersion == null)
            btlCustVersion = "1";
        else if (btlCustVersion.equals("test"))
            btlCustVersion = FileUtil.ATL_TEST_VERSION;

        // Used only in the "test" branch, where components must be newer than what this carrier
        // dir already has.
        int currentCustVersion = FileUtil.getCustVersionInt(carrier.getDirName());
        sCarrierBtlCustVersion = null;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject component = jsonArray.getJSONObject(i);

            // "version" and "fileChecksum" are read only to require them. A component missing any
            // of these keys throws and aborts the whole result.
            String type = component.getString("type");
            component.getString("version");
            String compatibility = component.getString("custVersion");
            String url = component.getString("downloadUrl");
            String filename = component.getString("filename");
            String checksum = component.getString("checksum");
            component.getString("fileChecksum");
            // A "test" component is treated as version 9999, both in the comparisons and in the
            // saved file name.
            if(compatibility.equals("test"))
                compatibility = "9999";

            // Only these four types are gated by version. Every other type goes straight to naming
            // and the existing-file check.
            if (type.equals("MCFG") || type.equals("MMCFG") || type.equals("CarrierConfig") || type.equals("APN")) {
                // In a test result, a component is kept only if it is numerically above the
                // carrier's current version, and its name then gets 9999. For example, with
                // current 20, "0020" is skipped, while "0021" is kept and saved as 9999_<name>.
                if (latestCustVersion.equals("test")) {
                    // sd need download test version even the version is the same
                    if(Integer.valueOf(compatibility) <= currentCustVersion) {
                        CMLog.i("CustManager", SUB_TAG + compatibility + "_" + filename + ".zip version is lower than current version : " + currentCustVersion);
                        continue;
                    }
                    else {
                        CMLog.i("CustManager", SUB_TAG + compatibility + "_" + filename + ".zip version is greater than current version : " + currentCustVersion);
                    }
                    compatibility = "9999";
                } else if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CustManagerApp.isNewMbnMode()
                        && type.equals("MCFG"))) {
                    // in new MBN mode an MCFG component is not compared with the BTL versions here

                    if (new File(JsonUtils.CARRIER_MATRIX_PATH).isFile()) {
                        // With a carrier matrix present, the comparison is a string comparison
                        // against that carrier's BTL version. For example,
                        // "0012".compareTo("0015") < 0, so 0012 is skipped. This ordering matches
                        // numeric order only for strings of the same width.
                        if (sCarrierBtlCustVersion == null) {
                            sCarrierBtlCustVersion = JsonUtils.getBtlCustversionByCarrier(
                                    JsonUtils.getCarrierId(carrier.getDirName()));
                        }
                        if (compatibility.compareTo(sCarrierBtlCustVersion) <= 0){
                            CMLog.i("CustManager", CLASS_TAG + compatibility + "_" + filename + ".zip version is lower than carrier btl version");
                            continue;
                        }
                    } else {
                        // Without a matrix, the device-wide BTL version is compared numerically.
                        // For example, compatibility "0010" against BTL "12" gives 10 <= 12, so it
                        // is skipped.
                        if (Integer.valueOf(compatibility) <= Integer.valueOf(btlCustVersion)) {
                            CMLog.i("CustManager", CLASS_TAG + compatibility + "_" + filename + ".zip version is lower than  btl version");
                            continue;
                        }
                    }
                }
            }

            // content types get their type as a file name prefix
            if(ContentUtils.isContentType(type))
                filename = type + "_" + filename;

            String targetFile;
            // A name already ending in .zip must be a new-format MBN name or the component is
            // dropped. Its target keeps the name unchanged and gets no extra .zip.
            if(filename.endsWith(".zip")) {
                if (isNewMbn(filename)) {
                    targetFile = carrier.getDir() + "/" + compatibility + "_" + filename;
                    // On O and later, an MBN at or below the BTL version is dropped. Otherwise it
                    // is compared with the local files in MBN_DIR.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isOlderThanBTL(filename)) {
                        CMLog.i("CustManager", SUB_TAG + "do not need download mbn");
                        continue;
                    }
                    else if (!needDownloadMcfg(filename, checksum)) {
                        CMLog.i("CustManager", SUB_TAG + "do not need download mbn");
                        continue;
                    }
                    else {
                        CMLog.i("CustManager", SUB_TAG + "need download mbn " + filename);
                    }
                }
                else {
                    CMLog.i("CustManager", SUB_TAG + "8998 MCFG name mismatch : " + filename);
                    continue;
                }
            }
            else {
                // Other names get ".zip" appended. The canonical-path check rejects names that
                // would resolve outside the carrier dir, such as ones containing "..".
                targetFile = carrier.getDir() + "/" + compatibility + "_" + filename + ".zip";
                if (!isInsideDir(carrier.getDir(), targetFile)) {
                    CMLog.i("CustManager", SUB_TAG + "invalid component file name : " + filename);
                    continue;
                }
                if (hasDownload(targetFile, checksum))
                    continue;
            }

            // The staging path must stay inside the downloading dir, and the target path inside
            // the carrier dir. This is the first time the .zip branch's target is checked this
            // way.
            String saveTemp = carrier.getDir() + DOWNLOAD_DIR +  compatibility + "_" + filename + ".zip";
            if (!isInsideDir(carrier.getDir(), targetFile)
                    || !isInsideDir(carrier.getDir() + DOWNLOAD_DIR, saveTemp)) {
                CMLog.i("CustManager", SUB_TAG + "invalid component file name : " + filename);
                continue;
            }

            DownloadJob dlJob = new DownloadJob();
            dlJob.downloadUrl = url;
            dlJob.saveTarget = targetFile;
            dlJob.saveTemp = saveTemp;
            dlJob.checksum = checksum;
            // This server carrier id links the job to the CpStatus created below, which
            // processWork passes to Downloader.
            dlJob.servCarrierId = carrier.getServCarrierId();
            list.add(dlJob);

            // Counts only the jobs this call queued, for the summary message.
            completed++;
        }

        // The custVersion marker is added whenever the list holds any job. Its STATUS_DONE means
        // it is never downloaded, only renamed into place with the rest.
        if (jsonArray.length() > 0 && list.size() > 0) {

            list.add(createCustVersionJob(carrier.getDir(), latestCustVersion,
                    carrier.getMoName()));

            // Report data is created the first time any SIM queues jobs. Each call then adds one
            // CpStatus keyed by its package id and server carrier id.
            if (workItem.getReportData() == null)
                workItem.setReportData(new ReportData());
            ReportData.CpStatus cpStatus = workItem.getReportData().createCpStatus(packageId, carrier.getServCarrierId());
            // The HTTP wait measured by the caller. For example, if atlCheck saw the response code
            // 350 ms after starting, queryTime is 350.
            cpStatus.queryTime = httpRespTime;
        }

        // Saved even when nothing new was queued, so the list processWork reads afterwards always
        // reflects this call.
        DownloadJob.saveList(mContext, workItem.getId(), list);

        infoSum += "ATL will download " + completed + " files for "+ sim.mcc + sim.mnc + "(" + carrier.getMoName() + ")";
        return infoSum;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so that "/a/b2/x" does not count as inside "/a/b". If either path cannot be resolved, the
     * answer is no.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the text before the first underscore as the MCC/MNC prefix. Every file in MBN_DIR
     * matching the local pattern for that prefix is compared as a string: the part of its name
     * after its first underscore against the whole ATL filename. Any local name sorting the same
     * or later means no download. A missing or unreadable MBN_DIR means a download.
     */
    private boolean needDownloadMcfg(String filename, String checksum) {
        // <mcc><mnc>_<version>
        String MccMnc = filename.substring(0, filename.indexOf("_"));
        File file = new File(FileUtil.MBN_DIR);
        if (file.isDirectory() && file.listFiles() != null) {
            for (File file1 : file.listFiles()) {
                String fileName = file1.getName();
                if (fileName.matches(String.format(FileUtil.LOCAL_MODEM_CONFIG_ZIP_RE_FORMAT, MccMnc))) {
                    CMLog.i("CustManager", CLASS_TAG + fileName + " compare to " + filename);
                    String localFileName = file1.getName().substring(fileName.indexOf("_") + 1);
                    String atlFileName = filename;
                    if (localFileName.compareTo(atlFileName) >= 0) {
                        CMLog.i("CustManager", CLASS_TAG + filename + " do not need download");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    // if btl MCFG version is not lower than filename version, return true
    private boolean isOlderThanBTL(String filename) {
        // The file version is the text between the last underscore and ".zip", so "name_0005.zip"
        // gives "0005". It is compared as a string with the per-MCC/MNC matrix version if that
        // file exists, or with sMbnBtlVersion otherwise. Any exception, such as a name without
        // ".zip", returns true and the MBN is skipped.
        String fileVersion;
        String btlVersion;
        try{
            fileVersion = filename.substring(filename.lastIndexOf("_") + 1, filename.indexOf(".zip"));
            if(new File(JsonUtils.MCFG_CARRIER_MATRIX_PATH).isFile()) {
                btlVersion = JsonUtils.getBtlMcfgVersionByMccMnc(filename.substring(0, filename.indexOf("_")));
                CMLog.i("CustManager", CLASS_TAG + "modem matrix Version:" + btlVersion + "   mbnFileVersion:" + fileVersion);
                return (btlVersion.compareTo(fileVersion) >= 0);
            }
            CMLog.i("CustManager", CLASS_TAG + "sMbnBtlVersion:"+ sMbnBtlVersion + "   mbnFileVersion:" + fileVersion);
            return (sMbnBtlVersion.compareTo(fileVersion) >= 0);
        } catch (Exception e) {
            e.printStackTrace();
            CMLog.printStackTraceLog(e);
        }
        return true;
    }

    /**
     * Makes sure the carrier dir exists and that its downloading dir starts empty, so no staged
     * file from an earlier check can be renamed into place.
     */
    private void maintainCarrierDirs(String carrierDir) {
        File dir = new File(carrierDir);

        if (!dir.exists())
            dir.mkdirs();

        //remove a leftover download dir, then create it again.
        File dlDir = new File(carrierDir + DOWNLOAD_DIR);

        if(dlDir.exists())
            FileUtil.removeFolder(dlDir.getAbsolutePath());

        //try create
        dlDir.mkdirs();
    }

    /**
     * Deletes regular component zips in the carrier dir that no component in the list names. It
     * also deletes the custVersion zip sharing each deleted file's version prefix. For example,
     * removing 0012_foo.zip also removes 0012_custVersion.zip. A name without an underscore maps
     * to plain custVersion.zip. A null dir, an empty dir or nothing to delete returns early.
     */
    private void deleteUnnecessaryZip(JSONArray components, String carrierDir) throws JSONException {
        if (carrierDir == null)
            return;
        File dir = new File(carrierDir);
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0)
            return;
        File[] unnecessaryFiles = dir.listFiles(new UnnecessaryFileFilter(components));
        if (unnecessaryFiles == null || unnecessaryFiles.length <= 0)
            return;

        Set<String> custVersionNames = new HashSet<>();
        for (File file : unnecessaryFiles) {
            String name = file.getName();
            custVersionNames.add(file.getName().substring(0, name.indexOf("_") + 1) + "custVersion" + ".zip");
        }
        for (File file : dir.listFiles(new UnnecessaryCustVersionFilter(custVersionNames))) {
            CMLog.i("CustManager", SUB_TAG + "delete custVersion : " + file.getAbsolutePath());
            file.delete();
        }
        for (File file : unnecessaryFiles) {
            CMLog.i("CustManager", SUB_TAG + "delete CP : " + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * Builds the marker job without any download. It writes a text file named custVersion in the
     * downloading dir and zips it to the job's staging path. STATUS_DONE means processWork only
     * renames it. For example, version "0015" gives <dir>/0015_custVersion.zip with the text
     * "(name) version 0015". A "test" version names the zip 9999 but keeps "test" in the text. IO
     * errors propagate to preDownloadProcess's caller.
     */
    private DownloadJob createCustVersionJob(String carrierDir, String custVersion, String moName) throws Exception {

        String zipVersion = custVersion;
        if (custVersion.equals("test"))
            zipVersion = "9999";
        final String FILE_NAME = "custVersion";
        final String ZIP_EXT = ".zip";
        String zipName = zipVersion + "_" + FILE_NAME + ZIP_EXT;

        DownloadJob custVersionJob = new DownloadJob();
        custVersionJob.downloadUrl = "";
        custVersionJob.saveTarget = carrierDir + "/" + zipName;
        custVersionJob.saveTemp = carrierDir + DOWNLOAD_DIR + zipName;
        custVersionJob.status = DownloadJob.STATUS_DONE;

        String filePath = carrierDir + DOWNLOAD_DIR + FILE_NAME;

        FileOutputStream out = new FileOutputStream(new File(filePath));
        FileWriter writer = new FileWriter(out.getFD());
        writer.write("(" + moName + ") version " + custVersion);
        writer.flush();
        // Synced before the writer is closed: closing it closes the shared descriptor on a JVM.
        out.getFD().sync();
        writer.close();
        out.close();

        String zipPath = custVersionJob.saveTemp;
        FileUtil.zip(new String[] { (filePath) }, zipPath);

        return custVersionJob;
    }

    /**
     * Null or empty text is dropped entirely, not even logged. The toast is posted to the main
     * looper, so this can be called from a worker thread, while the log line is written on the
     * calling thread.
     */
    public void showToast(final String info) {
        if (TextUtils.isEmpty(info))
            return;
        if (mPromptUI) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
                }
            });
        }

        CMLog.d("CustManager", "[SystemLog] " + info);
    }

    /**
     * Items that want a UI prompt, and items that have already retried 5 times, get no retry. The
     * count is incremented before the delay is computed, so the delay grows by 3 minutes per
     * attempt: retry 1 waits 180000 ms and retry 5 waits 15 minutes.
     */
    public boolean setRetry(WorkTable.Item workItem) {
        if (workItem.needUIPrompt() || workItem.getRetryCount() >= 5) {
            CMLog.i("CustManager", "setRetry(): no retry");
            return false;
        }
        workItem.setRetryCount(workItem.getRetryCount() + 1);
        workItem.setStatus(WorkTable.State.WAITING);
        WorkTable.save();

        Intent intent = new Intent(mContext, CMService.class);
        intent.setAction("cmservice.RETRY");
        intent.putExtra("WORK_ID", workItem.getId());
        AlarmUtils.setUpdateServiceRetry(intent, 3 * workItem.getRetryCount() * 60 * 1000);
        showToast("handleRetry(): will retry in " + (3 * workItem.getRetryCount()) +
                " min. retryCount=" + workItem.getRetryCount());
        return true;
    }

    /**
     * Uses the same gate as setRetry but does not increase the retry count. The item waits in
     * WAITING until CMJobService runs the scheduled network job.
     */
    public boolean setWaitNetwork(WorkTable.Item workItem) {
        if (workItem.needUIPrompt() || workItem.getRetryCount() >= 5) {
            CMLog.i("CustManager", "setWaitNetwork(): no retry");
            return false;
        }
        workItem.setStatus(WorkTable.State.WAITING);
        WorkTable.save();

        CMJobService.scheduleNetworkJob(mContext, workItem.getId(), CMJobService.JOB_ID_RETRY);
        CMLog.i("CustManager", "setWaitNetwork(): [" + workItem.getId() + "] will wait until " +
                "network connected");
        return true;
    }

    /**
     * Accepts only files whose name is exactly one of the given custVersion zip names.
     */
    public static class UnnecessaryCustVersionFilter implements FileFilter {
        Set<String> mCustVersionSet;

        public UnnecessaryCustVersionFilter(Set<String> custVersionSet) throws JSONException {
            mCustVersionSet = custVersionSet;
        }

        @Override
        public boolean accept(File file) {
            return mCustVersionSet.contains(file.getName());
        }
    }

    /**
     * Expected names are built as "<custVersion>_<filename>.zip" from the raw component fields.
     * Accepts regular files that are neither a four-digit custVersion marker nor one of those
     * names.
     */
    public static class UnnecessaryFileFilter implements FileFilter {
        ArrayList<String> mComponentZipFileNames = new ArrayList<>();

        public UnnecessaryFileFilter(JSONArray components) throws JSONException {
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                mComponentZipFileNames.add(component.getString("custVersion") + "_"
                        + component.getString("filename") + ".zip");
            }
        }

        @Override
        public boolean accept(File file) {
            if (!file.isDirectory() && !file.getName().matches("(\\d{4})_custVersion.zip")) {
                return !mComponentZipFileNames.contains(file.getName());
            }
            return false;
        }
    }
}
