/*
 * Manages one log archive in the _adu_ folder under the app's files directory, and keeps its
 * status only as the file-name suffix after the last "-". An instance built from an AduConfig runs
 * collectData, which writes device info and an ls dump, zips them with the configured upload
 * paths, and renames the archive to the success suffix. An instance built from an existing file
 * name recovers project, serial and id from that name. process then uploads on a background
 * thread, and upload renames the file again by the result. setStatusMessage derives the user text
 * from getStatus, so it has to run after each rename.
 */
package com.ralneza.custmanager.aprdirectupload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AduFile {
    private static final String TAG = "ADU";
    /**
     * The greedy groups split on the last underscores: "M_CMR_S1_1700.zip-zipSuccessed" gives M,
     * S1 and 1700. Anything after ".zip", such as the status suffix, is ignored.
     */
    private static final Pattern sPattern = Pattern.compile("(.+)_CMR_(.+)_(.+)\\.zip.*");
    public static String ADU_DIR = "_adu_";

    private AduConfig mAduConfig;
    private ArrayList<String> mListingFiles = new ArrayList<String>();
    private ArrayList<String> mUploadFiles = new ArrayList<String>();
    private Context mContext;
    private String mMsg, mId, mProject, mPsn, mSWVer;
    private String mZipName;
    private String mZipFullName;
    /**
     * These four values are also the file-name suffixes that getStatus returns, and the switch
     * statements compare against them.
     */
    final private String STATUS_ZIP_SUCCESSED = "zipSuccessed";
    final private String STATUS_ZIP_FAILED = "zipFailed";
    final private String STATUS_UPLOAD_SUCCESSED = "uploadSuccessed";
    final private String STATUS_UPLOAD_FAILED = "uploadFailed";

    /**
     * Rebuilds a record from an archive already on disk. The software version is not part of the
     * name, so it stays empty, and a name that validateFileName rejects throws.
     */
    public AduFile(Context context, String fileName) throws Exception {
        mContext = context;
        String[] values = validateFileName(fileName);

        if (values != null) {
            mProject = values[0];
            mPsn = values[1];
            mId = values[2];
            mSWVer = "";
            mZipName = fileName;
            mZipFullName = mContext.getFilesDir() + "/" + ADU_DIR + "/" + mZipName;
            setStatusMessage();
        } else {
            throw new Exception("parameter mismatch");
        }
    }

    /**
     * Copies both path lists so that the two generated files collectData appends go to this
     * instance only, not to the config's lists.
     */
    public AduFile(Context context, AduConfig config) {
        mContext = context;
        mAduConfig = config;
        mProject = mAduConfig.getProject(); //model name
        mPsn = mAduConfig.getPsn();
        mSWVer = mAduConfig.getSwVer();
        mListingFiles = (ArrayList<String>) mAduConfig.getListingFiles().clone();
        mUploadFiles = (ArrayList<String>) mAduConfig.getUploadFiles().clone();
    }

    /**
     * Replaces everything after the last "-" in the full path with "-" plus status, or drops it
     * when status is empty. For example, ".../P_CMR_S_1.zip-zipFailed" becomes
     * ".../P_CMR_S_1.zip-zipSuccessed" with zipSuccessed, and ".../P_CMR_S_1.zip" with "". A path
     * without "-" just gets the tail appended. If File.renameTo fails, the old path is returned,
     * so the caller keeps pointing at the file that exists.
     */
    private String renameTo(String oldFullName, String status) {
        String newFullName;
        String statusTail = "";

        if (!status.isEmpty()) {
            statusTail = "-" + status;
        }
        if (oldFullName.contains("-")) {
            newFullName = oldFullName.substring(0, oldFullName.lastIndexOf("-")) + statusTail;
        } else {
            newFullName = oldFullName + statusTail;
        }
        if (new File(oldFullName).renameTo(new File(newFullName))) {
            return newFullName;
        } else {
            return oldFullName;
        }
    }

    /**
     * Appends ls stdout and stderr, in the order ls writes them, to fw. An IOException for one path
     * is only printed, so the remaining paths are still listed.
     */
    private void runLS(FileWriter fw, String path) {
        String line;
        Process p = null;
        // one stream for both, so a full stderr pipe cannot block ls while stdout is read
        try {
            p = new ProcessBuilder("/system/bin/ls", "-alRZ", path).redirectErrorStream(true).start();
            try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                while ((line = stdInput.readLine()) != null) {
                    fw.write(line + "\n");
                }
            }
            // Waits only after the merged output is fully read, by which time ls has finished
            // writing.
            p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    // Call after any status changed
    private void setStatusMessage() {
        String head = "[id: " + mId + "] ";

        switch (getStatus()) {
            case STATUS_ZIP_SUCCESSED:
                mMsg = head + "logs collected. \n<click to upload or swipe to remove>";
                break;
            case STATUS_UPLOAD_FAILED:
                mMsg = head + "upload Failed. \nPlease make sure you can access the internet";
                break;
            case STATUS_ZIP_FAILED:
                mMsg = head + "collect data or zip failed. \nPlease make sure you have access permissions to what you collect";
                break;
            case STATUS_UPLOAD_SUCCESSED:
                mMsg = head + "upload sucessed. \nPlease report the 'id' and " + mPsn + " to track the issue. \n<swipe to remove the record>";
                break;
        }
    }

    public static String[] validateFileName(String name) {
        String[] result = null;
        Matcher m = sPattern.matcher(name);

        if (m.matches()) {
            result = new String[3];
            result[0] = m.group(1);
            result[1] = m.group(2);
            result[2] = m.group(3);
        }
        return result;
    }

    /**
     * Runs synchronously on the caller's thread and gives each call a new millisecond-based id.
     */
    public boolean collectData() {
        File aduDir = new File(mContext.getFilesDir() + "/" + ADU_DIR), dutInfoFile, lsFile;

        if (!aduDir.exists()) {
            aduDir.mkdir();
        }
        mId = String.valueOf(System.currentTimeMillis());
        // The archive is named with the zipFailed suffix from the start. If any step below throws,
        // getStatus and the message already report a failed zip without another rename.
        mZipName = mProject + "_CMR_" + mPsn + "_" + mId + ".zip-" + STATUS_ZIP_FAILED;
        mZipFullName = aduDir.toString() + "/" + mZipName;
        try {
            dutInfoFile = new File(aduDir.toString() + "/DUTInfo.txt");
            try (FileWriter fw = new FileWriter(dutInfoFile)) {
                fw.write("Device model: " + mProject + "\n");
                fw.write("Serial NO: " + mPsn + "\n");
                fw.write("SW Version: " + mSWVer + "\n");
                fw.flush();
            }

            lsFile = new File(aduDir.toString() + "/ls-al-dump.txt");
            try (FileWriter fw = new FileWriter(lsFile)) {
                for (String file : mListingFiles) {
                    runLS(fw, file);
                }
                fw.flush();
            }

            // The two generated files are zipped together with the configured paths. The _adu_
            // folder passed last keeps directory walks from descending into the stored archives.
            // The temporary files are deleted once the archive is written.
            mUploadFiles.add(dutInfoFile.toString());
            mUploadFiles.add(lsFile.toString());
            CompressZip.process(mUploadFiles, mZipFullName, mContext.getFilesDir() + "/" + ADU_DIR);

            dutInfoFile.delete();
            lsFile.delete();

            mZipFullName = renameTo(mZipFullName, STATUS_ZIP_SUCCESSED);
            setStatusMessage();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setStatusMessage();
            return false;
        }
    }

    // return false on failed
    public boolean delete() {
        boolean result = false;
        // Uses the current, possibly renamed path, so the file deleted is the one with the latest
        // status suffix.
        File f = new File(mZipFullName);

        if (f.delete()) {
            result = true;
        }
        return result;
    }

    public String getId() {
        return mId;
    }

    public String getMsg() {
        return mMsg;
    }

    /**
     * Yields a status only when the archive's name contains exactly one "-"; otherwise the result
     * is "unknown".
     */
    public String getStatus() {
        String status = "unknown";
        String[] tmp = new File(mZipFullName).getName().split("-");
        if (tmp.length == 2) {
            status = tmp[1];
        }
        return status;
    }

    /**
     * Starts an upload only for zipSuccessed, or for uploadFailed as a retry. The network call
     * runs on a new thread, and re-enabling the button and setting its final text are posted back
     * to the main looper, where views must be touched. Every branch returns true.
     */
    public boolean process(final Button btn) {
        switch (getStatus()) {
            case STATUS_ZIP_SUCCESSED:
            case STATUS_UPLOAD_FAILED: /* retry */
                btn.setText("processing");
                btn.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        upload();
                        setStatusMessage();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                btn.setEnabled(true);
                                btn.setText(mMsg);
                            }
                        });
                    }
                }).start();
                break;
            case STATUS_UPLOAD_SUCCESSED:
            case STATUS_ZIP_FAILED:
                return true;
        }
        return true;
    }

    // return false on failed
    public boolean upload() {
        // Strips the status suffix first, so the uploaded file is named plain ".zip". It is then
        // renamed to uploadSuccessed only when AduCore returns "successed", and to uploadFailed
        // otherwise. A null path skips all of this and returns false.
        boolean result = false;
        AduCore mAduCore;

        if (mZipFullName != null) {
            mAduCore = new AduCore();
            mZipFullName = renameTo(mZipFullName, "");
            if (mAduCore.upload(mProject, mSWVer, mZipFullName, "upload.example").equals("successed")) {
                mZipFullName = renameTo(mZipFullName, STATUS_UPLOAD_SUCCESSED);
                result = true;
            } else {
                mZipFullName = renameTo(mZipFullName, STATUS_UPLOAD_FAILED);
            }
        }
        return result;
    }
}
