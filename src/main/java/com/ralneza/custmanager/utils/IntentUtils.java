/*
 * Builds and sends broadcasts that announce downloaded customization files: modem config
 * downloads, APN updates, bookmark and homepage files, and a wallpaper update. Each send method
 * creates a fresh Intent, sets an action, adds absolute file paths as string extras, logs what it
 * added and broadcasts it. The mcfg, bookmark and homepage sends name a target package with
 * setPackage; the APN and wallpaper sends do not. No state is kept between calls. dumpIntentExtras
 * is a separate logging helper that takes any intent.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public class IntentUtils {

    private static final String TAG = "CustManager";

    private static final String SUB_TAG = "[IntentUtils] ";

    private static final String AUTHORITY = "com.ralneza.custmanager";

    public static final String INTENT_ACTION_UPDATE_CARRIER_APN = AUTHORITY + ".UPDATE_CARRIER_APN";
    public static final String INTENT_ACTION_UPDATE_CARRIER_BOOKMARK = AUTHORITY + ".UPDATE_CARRIER_BOOKMARK";
    public static final String INTENT_ACTION_UPDATE_CARRIER_HOMEPAGE = AUTHORITY + ".UPDATE_CARRIER_HOMEPAGE";
    public static final String INTENT_ACTION_UPDATE_CARRIER_WALLPAPER = AUTHORITY + ".UPDATE_WALLPAPER";

    /**
     * This action is paired with MCFG_PACKAGE_NAME: sendDownloadCompletedIntent sends it to that
     * package only.
     */
    private static final String ACTION_MTK_MCFG_DOWNLOAD_COMPLETE = "com.melrolia.mcfg.MCFG_DOWNLOAD_COMPLETE";
    private static final String MCFG_PACKAGE_NAME = "com.melrolia.mcfg";

    private static final String EXTRA_MCC_MNC = "mccmnc";
    private static final String EXTRA_MCFG_PATH = "mcfg_path";
    private static final String EXTRA_KEY_BASE_APN_PATH = "base_apn_path";
    private static final String EXTRA_KEY_UPDATE_APN_PATH_1 = "apn_path_1";
    private static final String EXTRA_KEY_UPDATE_APN_PATH_2 = "apn_path_2";
    public static final String EXTRA_KEY_UPDATE_BOOKMARK_PATH = "bookmark_path";
    public static final String EXTRA_KEY_UPDATE_HOMEPAGE_PATH = "homepage_path";
    private static final String EXTRA_KEY_NEED_REBOOT = "need_reboot";

    /**
     * Logs the action and each extra, one line per key with its value and runtime class name. A
     * null intent or a null bundle logs a single marker line instead. The tag argument only labels
     * the header line.
     */
    public static void dumpIntentExtras(Intent intent, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append("Dump ").append(tag);
        CMLog.d(TAG, sb.toString());
        if (intent != null) {
            sb = new StringBuilder();
            sb.append("      action=").append(intent.getAction());
            CMLog.d(TAG, sb.toString());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Object val = extras.get(key);
                    if (val == null) {
                        CMLog.d(TAG, String.format("      key:[%s]    value:[null]", key));
                    } else {
                        CMLog.d(TAG, String.format("      key:[%s]    value:[%s]    type:[%s]",
                                key,  val.toString(),  val.getClass().getName()));
                    }
                }
            } else {
                CMLog.d(TAG, "      bundle=null");
            }
        } else {
            CMLog.d(TAG, "      intent =null");
        }
    }

    /**
     * Copies through an 8 KB buffer. read returns -1 at end of stream, and each pass writes only
     * the len bytes actually read.
     */
    private static void copyFile(File in, File out) throws IOException {
        byte buff[] = new byte[8192];
        int len = 0;
        FileInputStream fis = new FileInputStream(in);
        FileOutputStream fos = new FileOutputStream(out);
        while ((len = fis.read(buff))!= -1) {
            fos.write(buff, 0, len);
        }
        fos.flush();
        fos.close();
        fis.close();
    }

    /**
     * Sends two comma-joined lists whose entries line up by index: the name prefix of each file
     * and its absolute path. Example: /d/46692_a.bin and /d/310410_b.bin give mccmnc
     * "46692,310410" and mcfg_path "/d/46692_a.bin,/d/310410_b.bin".
     */
    public static void sendDownloadCompletedIntent(Context context, List<File> files) {
        Intent it = new Intent();
        it.setAction(ACTION_MTK_MCFG_DOWNLOAD_COMPLETE);
        StringBuilder mccmnc = new StringBuilder();
        StringBuilder mcfg_path = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            String fileName = files.get(i).getName();
            // This keeps the text before the first underscore. A name without "_" makes indexOf
            // return -1, and substring(0, -1) then throws StringIndexOutOfBoundsException.
            mccmnc.append(fileName.substring(0, fileName.indexOf("_")));
            mcfg_path.append(files.get(i).getAbsolutePath());
            // A separator goes only between entries, so there is no trailing comma. An empty list
            // sends two empty strings.
            if (i + 1 < files.size()) {
                mccmnc.append(",");
                mcfg_path.append(",");
            }
        }
        it.putExtra(EXTRA_MCC_MNC, mccmnc.toString());
        it.putExtra(EXTRA_MCFG_PATH, mcfg_path.toString());

        CMLog.i(TAG, SUB_TAG + "mcfg broadcast:" + ACTION_MTK_MCFG_DOWNLOAD_COMPLETE);
        CMLog.i(TAG, SUB_TAG + "with extra " + EXTRA_MCC_MNC + ":" + mccmnc.toString() + " " + EXTRA_MCFG_PATH + ":" + mcfg_path);

        it.setPackage(MCFG_PACKAGE_NAME);
        context.sendBroadcast(it);
    }

    /**
     * The base path is added only when it is non-null and non-empty. The first two files map to
     * apn_path_1 and apn_path_2, and any further files are ignored. need_reboot is always present.
     */
    public static void sendReloadAPNIntent(Context context, boolean needReboot,
            String baseApnPath, List<File> files) {
        Intent it = new Intent();
        it.setAction(INTENT_ACTION_UPDATE_CARRIER_APN);

        CMLog.i(TAG, SUB_TAG + "Send intent "
                + " action=" + INTENT_ACTION_UPDATE_CARRIER_APN);

        if (baseApnPath != null && !baseApnPath.isEmpty()) {
            it.putExtra(EXTRA_KEY_BASE_APN_PATH, baseApnPath);
            CMLog.i(TAG, SUB_TAG + "extra " + EXTRA_KEY_BASE_APN_PATH + "=" + baseApnPath);
        }

        if (files != null) {
            int size = files.size();
            // These checks are independent. Two or more files set both paths; exactly one file
            // sets only apn_path_1.
            if (size > 1) {
                it.putExtra(EXTRA_KEY_UPDATE_APN_PATH_2, files.get(1).getAbsolutePath());
                CMLog.i(TAG, SUB_TAG + "extra " + EXTRA_KEY_UPDATE_APN_PATH_2 + "=" + files.get(1));
            }
            if (size > 0) {
                it.putExtra(EXTRA_KEY_UPDATE_APN_PATH_1, files.get(0).getAbsolutePath());
                CMLog.i(TAG, SUB_TAG + "extra " + EXTRA_KEY_UPDATE_APN_PATH_1 + "=" + files.get(0));
            }
        }
        it.putExtra(EXTRA_KEY_NEED_REBOOT, needReboot);
        context.sendBroadcast(it);
    }

    /**
     * Sends the same APN broadcast without a base path, so base_apn_path is never set.
     */
    public static void sendUpdateAPNIntent(Context context, boolean needReboot, List<File> files) {
        sendReloadAPNIntent(context, needReboot, null, files);
    }

    /**
     * Only the first file's absolute path is sent. With a null or empty list the broadcast still
     * goes out, but without the path extra.
     */
    public static void sendUpdateBookmarkIntent(Context context, List<File> files) {
        Intent it = new Intent();
        it.setAction(INTENT_ACTION_UPDATE_CARRIER_BOOKMARK);

        CMLog.i(TAG, SUB_TAG + "Send intent "
                + " action=" + INTENT_ACTION_UPDATE_CARRIER_BOOKMARK);

        if (files != null && files.size() > 0) {
            it.putExtra(EXTRA_KEY_UPDATE_BOOKMARK_PATH,  files.get(0).getAbsolutePath());
            CMLog.i(TAG, SUB_TAG + "extra " + EXTRA_KEY_UPDATE_BOOKMARK_PATH + "=" + files.get(0));
        }
        it.setPackage("com.android.providers.partnerbookmarks");
        context.sendBroadcast(it);
    }

    /**
     * Follows the same pattern as the bookmark send, but with the homepage key and the partner
     * browser customizations package as target.
     */
    public static void sendUpdateHomepageIntent(Context context, List<File> files) {
        Intent it = new Intent();
        it.setAction(INTENT_ACTION_UPDATE_CARRIER_HOMEPAGE);

        CMLog.i(TAG, SUB_TAG + "Send intent "
                + " action=" + INTENT_ACTION_UPDATE_CARRIER_HOMEPAGE);

        if (files != null && files.size() > 0) {
            it.putExtra(EXTRA_KEY_UPDATE_HOMEPAGE_PATH,  files.get(0).getAbsolutePath());
            CMLog.i(TAG, SUB_TAG + "extra " + EXTRA_KEY_UPDATE_HOMEPAGE_PATH + "=" + files.get(0));
        }
        it.setPackage("com.android.partnerbrowsercustomizations");
        context.sendBroadcast(it);
    }

    /**
     * Carries no extras and names no target package.
     */
    public static void sendUpdateWallpaperIntent(Context context) {
        CMLog.i(TAG, SUB_TAG + "Send intent "
                + " action=" + INTENT_ACTION_UPDATE_CARRIER_WALLPAPER);

        Intent it = new Intent();
        it.setAction(INTENT_ACTION_UPDATE_CARRIER_WALLPAPER);
        context.sendBroadcast(it);
    }
}
