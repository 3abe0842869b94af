/*
 * Reports whether free storage is below STORAGE_THRESHOLD megabytes, measuring external storage
 * first and the app cache directory if that fails.
 */
package com.ralneza.custmanager.utils;

import android.os.Environment;
import android.os.StatFs;

import com.ralneza.custmanager.CustManagerApp;

public class StorageUtils {
    public static final int STORAGE_THRESHOLD = 50; // MB

    public static boolean isLowStorage() {
        StatFs stat = null;
        try {
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        } catch (Exception e) {
            CMLog.w("CustManager", e.toString());
            e.printStackTrace();
        }
        if (stat == null) {
            try {
                stat = new StatFs(CustManagerApp.getAppContext().getCacheDir().getAbsolutePath());
            } catch (Exception e) {
                CMLog.w("CustManager", e.toString());
                e.printStackTrace();
                // If neither location can be measured, storage is reported as low.
                return true;
            }
        }

        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        // Bytes are converted to whole megabytes by integer division; 10000 free blocks of 4096
        // bytes give 39 MB, which is below the threshold.
        long mbytes = availableBlocks * blockSize / 1048576L;

        CMLog.i("CustManager", mbytes + "MB available");
        if (mbytes >= STORAGE_THRESHOLD) {
            return false;
        } else {
            return true;
        }
    }
}
