/*
 * Holds the project, PSN and software version strings for an upload, together with two lists of
 * file paths. A path is admitted into either list only if a file exists there when it is added.
 * Each add locks the list it changes, and the getters return the lists themselves rather than
 * copies.
 */
package com.ralneza.custmanager.aprdirectupload;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class AduConfig {
    private String mProject;
    private String mSwVer;
    private String mPsn;
    /**
     * Paths of existing files queued for upload, kept in the order they were added.
     */
    private ArrayList<String> mUploadFiles = new ArrayList<>();
    private ArrayList<String> mListingFiles = new ArrayList<>();

    public AduConfig(String project, String psn, String swVer) {
        mProject = project;
        mPsn = psn;
        mSwVer = swVer;
    }

    /**
     * Returns true after appending the path, or logs the path and returns false when no file
     * exists there; duplicates are not checked, so the same path can be added twice.
     */
    public boolean addListingFile(String fullPathName) {
        File file = new File(fullPathName);
        if (file.exists()) {
            synchronized (mListingFiles) {
                mListingFiles.add(fullPathName);
            }
        } else {
            StringBuilder logitem = new StringBuilder();
            logitem.append("addListingFile:");
            logitem.append(fullPathName);
            logitem.append(" failed.");
            Log.i(AduCore.TAG, logitem.toString());
            return false;
        }
        return true;
    }

    public boolean addUploadFile(String fullPathName) {
        File file = new File(fullPathName);
        if (file.exists()) {
            synchronized (mUploadFiles) {
                mUploadFiles.add(fullPathName);
            }
        } else {
            StringBuilder logitem = new StringBuilder();
            logitem.append("addUploadFile:");
            logitem.append(fullPathName);
            logitem.append(" failed.");
            Log.i(AduCore.TAG, logitem.toString());
            return false;
        }
        return true;
    }

    public ArrayList<String> getListingFiles() {
        return mListingFiles;
    }

    public String getProject() {
        return mProject;
    }

    public String getPsn() {
        return mPsn;
    }

    public String getSwVer() {
        return mSwVer;
    }

    public ArrayList<String> getUploadFiles() {
        return mUploadFiles;
    }

}
