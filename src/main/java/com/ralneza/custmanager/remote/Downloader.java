/*
 * Fetches one job's file over HTTP into its temp path, resuming from the bytes already there when
 * the job holds an ETag, then checks the file against the job's checksum. The outcome is written
 * into job.status and job.eTag. On a verified download it also adds latency and throughput figures
 * to the optional ReportData.CpStatus. Exceptions are turned into status codes rather than thrown.
 */
package com.ralneza.custmanager.remote;

import android.os.SystemClock;

import com.ralneza.custmanager.ReportData;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class Downloader {

    private static final String TAG = "CustManager";

    private static final long MIN_RECORD_PROGRESS_PERIOD = 1000;
    private static final int BUF_SIZE = 1024 *  1024;

    public static void run(DownloadJob job, ReportData.CpStatus status) {
        FileOutputStream fos = null;
        long offset = 0;
        HttpURLConnection conn = null;

        try {
            File tmpFile = new File(job.saveTemp);

            // The existing temp file length is the resume point; a missing file means a fresh
            // download from byte 0.
            if (tmpFile.exists())
                offset = tmpFile.length();

            CMLog.i(TAG, "[Downloader] Offset: "  + offset + " DownloadURL: " + job.downloadUrl);
            CMLog.i(TAG, "[Downloader] saving to: " + job.saveTemp);

            URL url = new URL(job.downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");

            // Resume a partial download only when the server gave an ETag before
            if (offset != 0 && job.eTag != null && !job.eTag.equals("")) {
                conn.setRequestProperty("RANGE", "bytes=" + offset + "-");
                conn.setRequestProperty("If-Match", job.eTag);
            }

            long latencyStart = SystemClock.uptimeMillis();
            // getResponseCode sends the request and waits for the status line, so the span around
            // it is taken as request latency.
            int res = conn.getResponseCode();
            CMLog.i(TAG, "[Downloader] httpReuest responseCode : " + res);
            long latencyEnd = SystemClock.uptimeMillis();

            // 206 means the range was honoured and bytes are appended. 200 means the whole body is
            // coming, so the temp file is truncated and rewritten, for example when offset was
            // 5000 but no ETag was stored. Any other code, including a refused range, ends the run
            // with the temp file left as it was.
            if (res == 200 || res == 206) {
                // The new ETag replaces the old one and becomes null if the server sends none,
                // which turns off resuming on the next run.
                job.eTag = conn.getHeaderField("ETag");

                boolean rangeRequest = res == 206;
                fos = new FileOutputStream(tmpFile, rangeRequest);
            } else {
                CMLog.i(TAG, "[Downloader] connection.getResponseMessage() - " + conn.getResponseMessage());
                job.status = DownloadJob.STATUS_HTTP_RETURN_BAD_CODE;
                return;
            }

            conn.connect();

            InputStream is = conn.getInputStream();
            byte buffer[] = new byte[BUF_SIZE];
            int read;
            int lastpro = 0;
            long downloadSize = 0;
            long lastRecordTime = 0;

            while ((read = is.read(buffer)) > 0) {
                // Checked before each write so a temp file deleted by path mid-download stops the
                // run with its own status.
                if (!tmpFile.exists()) {
                    job.status = DownloadJob.STATUS_DOWNLOAD_FILE_REMOVED;
                    return;
                }
                fos.write(buffer, 0, read);
                // Flushing and syncing every chunk keeps the on-disk length equal to the bytes
                // counted, so a later run resumes from a correct offset.
                fos.flush();
                fos.getFD().sync();
                offset += read;
                downloadSize += read;

                // Progress in KiB of the whole file. For example, offset 3,500,000 gives 3417.
                // Chunks that don't cross a KiB boundary skip the timing check.
                int pro = (int) (offset / 1024);
                if (lastpro == pro)
                    continue;

                if (System.currentTimeMillis() - lastRecordTime > MIN_RECORD_PROGRESS_PERIOD
                        || downloadSize == conn.getContentLength()) {
                    lastRecordTime = System.currentTimeMillis();
                }
                lastpro = pro;
            }

            long speedEnd = SystemClock.uptimeMillis();

            // A null job.checksum throws here and ends as STATUS_DOWNLOAD_REMOTE_FAIL through the
            // generic catch.
            if (!job.checksum.equalsIgnoreCase(FileUtil.getFileCheckSum(tmpFile))) {
                CMLog.i(TAG, "[Downloader] checksum failed. NG=" + FileUtil.getFileCheckSum(tmpFile)
                        + " Good=" + job.checksum);
                job.status = DownloadJob.STATUS_VERIFY_FILE_FAIL;
            } else {
                // Transfer time runs from the response arriving to the last read. The amount
                // counts only this run's bytes, not the resumed prefix.
                long diff = latencyEnd - latencyStart;

                if (status != null) {
                    status.downloadLatencyTotal += diff;
                    status.downloadLatencyMax = Math.max(diff, status.downloadLatencyMax);
                    status.downloadLatencyMin = Math.min(diff, status.downloadLatencyMin);

                    status.downloadTransferTime += speedEnd - latencyEnd;
                    status.downloadTransferAmount += downloadSize;
                }

                job.status = DownloadJob.STATUS_DONE;
            }
        } catch (SocketTimeoutException e) {
            CMLog.i(TAG, "[Downloader] SocketTimeoutException");
            job.status = DownloadJob.STATUS_DOWNLOAD_SOCKET_TIMEOUT;
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            CMLog.i(TAG, "[Downloader] FileNotFoundException");
            job.status = DownloadJob.STATUS_DOWNLOAD_FILE_REMOVED;
            e.printStackTrace();
        } catch (IOException e) {
            CMLog.i(TAG, "[Downloader] IOException");
            job.status = DownloadJob.STATUS_DOWNLOAD_IOEXCEPTION;
            e.printStackTrace();
        } catch (Exception e) {
            CMLog.i(TAG, "[Downloader] Exception -" + e.getMessage());
            job.status = DownloadJob.STATUS_DOWNLOAD_REMOTE_FAIL;
            e.printStackTrace();
        } finally {
            // Runs on every early return too, so the output stream is always closed and the
            // connection, with its response stream, released.
            CMLog.i(TAG, "[Downloader] Downloader close!!");
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
        }
    }
}
