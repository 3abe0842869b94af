package com.ralneza.custmanager;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import com.ralneza.custmanager.services.CMService;
import com.ralneza.custmanager.table.SimTable;
import com.ralneza.custmanager.table.WorkTable;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.FileUtil;
import com.ralneza.custmanager.utils.IntentUtils;
import com.ralneza.custmanager.utils.PackageUtil;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.SimUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Applies the newest packs stored for the carriers of a work's SIMs: APN, bookmark, homepage,
 * wallpaper, ringtone, overlays (RRO), carrier-config APKs and modem config.
 */
public class ApplyWorker {
    private static final String TAG = "CustManager";
    private static final String SUB_TAG = "[ApplyWorker] ";

    // Module ids as ReportService.toModulesString names them
    public static final int MODULE_APN = 2;
    public static final int MODULE_MBN = 3;
    public static final int MODULE_MCFG = 4;
    public static final int MODULE_RINGTONE = 5;
    public static final int MODULE_WALLPAPER = 6;
    public static final int MODULE_BOOKMARK = 7;
    public static final int MODULE_HOMEPAGE = 8;
    public static final int MODULE_RRO = 9;
    public static final int MODULE_CC = 10;

    private final Context mContext;

    public ApplyWorker(Context context) {
        mContext = context;
    }

    /**
     * @return true when the result only takes effect after a reboot.
     */
    public boolean processWork(WorkTable.Item work, boolean downloaded) {
        SimTable.Item[] sims = work.getSim();
        String[] carriers = SimUtils.getCarriersName(sims);
        CMLog.i(TAG, "[SystemLog] Apply " + SimUtils.toSimpleString(sims) + " downloaded=" + downloaded);

        // The test reset clears test data before anything else, even when no carrier names
        // resolve.
        if (CMService.ACTION_TEST_RESET.equals(work.getAction())) {
            FileUtil.removeTestData();
        }
        // With no carriers nothing is applied, reported or rebooted.
        if (carriers == null) {
            return false;
        }

        HashSet<Integer> todo = new HashSet<>();
        HashSet<Integer> failed = new HashSet<>();
        boolean needReboot = false;

        // An unzip failure is only logged. The steps below still run on whatever unzipped files
        // already exist.
        try {
            FileUtil.unZipLatestAtl(carriers);
        } catch (IOException e) {
            CMLog.printStackTraceLog(e);
        }

        // APN, bookmark and homepage: an empty list brings the defaults back
        List<File> apns = FileUtil.getLatestAtlApnFiles(carriers);
        // The test APN file takes precedence over the default one whenever it exists.
        IntentUtils.sendReloadAPNIntent(mContext, false, FileUtil.checkBtlApnTestFileExist() ?
                FileUtil.BTL_TEST_APN_FILE : FileUtil.BTL_DEFAULT_APN_FILE, apns);
        List<File> bookmarks = FileUtil.getLatestBookmarkFiles(carriers);
        IntentUtils.sendUpdateBookmarkIntent(mContext, bookmarks);
        List<File> homepages = FileUtil.getLatestHomepageFiles(carriers);
        IntentUtils.sendUpdateHomepageIntent(mContext, homepages);
        // A module counts as applied only when its list was non-empty, so sending the defaults
        // back adds nothing to the report.
        addIf(todo, MODULE_APN, !apns.isEmpty());
        addIf(todo, MODULE_BOOKMARK, !bookmarks.isEmpty());
        addIf(todo, MODULE_HOMEPAGE, !homepages.isEmpty());

        // Wallpaper and ringtone of the first carrier that has them
        for (String carrier : carriers) {
            File dir = new File(String.format(FileUtil.WALLPAPER_UNZIP_DIR_FORMAT, carrier));
            Map<String, Boolean> names = FileUtil.getNameMap(FileUtil.WALLPAPER_NAME,
                    new File(String.format(FileUtil.WALLPAPER_XML_FILE_FORMAT, carrier)));
            // A carrier with an empty name map is skipped. The break stops at the first carrier
            // that has names, even when moving its files failed, so a later carrier is never
            // tried.
            if (!names.isEmpty()) {
                try {
                    // With onlyDefault false, namedFiles keeps only the listed names that exist as
                    // files in the unzip folder.
                    FileUtil.moveLatestFiles(namedFiles(dir, names, false), FileUtil.WALLPAPER_TARGET_DIR);
                    IntentUtils.sendUpdateWallpaperIntent(mContext);
                    todo.add(MODULE_WALLPAPER);
                } catch (IOException e) {
                    CMLog.printStackTraceLog(e);
                    failed.add(MODULE_WALLPAPER);
                }
                break;
            }
        }
        for (String carrier : carriers) {
            File dir = new File(String.format(FileUtil.RINGTONE_UNZIP_DIR_FORMAT, carrier));
            Map<String, Boolean> names = FileUtil.getNameMap(FileUtil.RINGTONE_NAME,
                    new File(String.format(FileUtil.RINGTONE_XML_FILE_FORMAT, carrier)));
            if (!names.isEmpty()) {
                applyRingtones(dir, names, todo, failed);
                break;
            }
        }

        // Overlays go into the update slot; changed checksums need a reboot
        FileUtil.removeTargetDirFiles(FileUtil.OVERLAY_APK_TARGET_DIR,
                FileUtil.OVERLAY_APK_FILENAME_EXTENSION);
        // The target folder was emptied of overlay APKs first, so the checksum set describes only
        // this run's overlays. Only a set that differs from the stored one marks RRO and asks for
        // a reboot. For example, the same overlays as last time give equal sets, so there is no
        // RRO entry and no reboot.
        try {
            FileUtil.moveLatestFiles(FileUtil.getLatestFullApkFiles(carriers,
                    FileUtil.OVERLAY_APK_FILENAME_EXTENSION), FileUtil.OVERLAY_APK_TARGET_DIR);
            Set<String> checkSums = FileUtil.getRroApksCheckSum(FileUtil.OVERLAY_APK_TARGET_DIR);
            if (!checkSums.equals(SharedPrefHelper.getStringSetPreference(mContext,
                    SharedPrefHelper.PREF_KEY_ALL_RRO_CHECK_SUM))) {
                SharedPrefHelper.setStringSetPreference(mContext,
                        SharedPrefHelper.PREF_KEY_ALL_RRO_CHECK_SUM, checkSums);
                todo.add(MODULE_RRO);
                needReboot = true;
            }
        } catch (IOException e) {
            // Any IOException while moving or checksumming marks RRO failed. If it is thrown
            // before the set is stored, the stored checksums stay as they were.
            CMLog.printStackTraceLog(e);
            failed.add(MODULE_RRO);
        }

        // Carrier config and other full APKs
        HashSet<String> pkgs = PackageUtil.loadPkgs();
        for (File apk : FileUtil.getLatestFullApkFiles(carriers, FileUtil.FULL_APK_FILENAME_EXTENSION)) {
            String pkg = PackageUtil.getPackageName(apk.getAbsolutePath());
            if (pkg != null && PackageUtil.installPackage(apk, pkg)) {
                pkgs.add(pkg);
                todo.add(MODULE_CC);
            } else {
                CMLog.w(TAG, SUB_TAG + "install failed: " + apk);
                failed.add(MODULE_CC);
            }
        }
        // The package list is saved once after the loop, even when nothing was installed.
        PackageUtil.savePkgs();

        // Modem config
        if (CustManagerApp.isNewMbnMode()) {
            // New mode copies modem zips and maintains MCFG. Otherwise the MTK MCFG announcement
            // and the MBN step both run on the work's SIMs.
            addIf(todo, MODULE_MCFG, applyModemConfig(carriers));
        } else {
            addIf(todo, MODULE_MCFG, processMtkMcfgWork(work));
            // null means there were no MBN files, and MBN is then left out of both sets.
            Boolean mbn = processMbnWork(work);
            if (mbn != null) {
                (mbn ? todo : failed).add(MODULE_MBN);
            }
        }

        // Pack versions of the first and second SIM's carrier
        SharedPrefHelper.setSharedPreference(mContext, SharedPrefHelper.PREF_KEY_PACK_1_VERSION,
                FileUtil.getAppliedCustVersionName(carriers[0]));
        // Pack 1 always comes from the first carrier. Pack 2 comes from the last carrier and only
        // when there is more than one SIM. For example, carriers [A, B] give pack 1 from A and
        // pack 2 from B.
        if (sims.length > 1) {
            SharedPrefHelper.setSharedPreference(mContext, SharedPrefHelper.PREF_KEY_PACK_2_VERSION,
                    FileUtil.getAppliedCustVersionName(carriers[carriers.length - 1]));
        }

        // Without report data the module sets are only logged.
        if (work.getReportData() != null) {
            work.getReportData().setTodoSet(todo);
            work.getReportData().setFinalTodoSet(failed);
        }
        CMLog.i(TAG, "[SystemLog] Applied modules=" + todo + " failed=" + failed
                + " reboot=" + needReboot);
        // Only a change in overlay checksums makes this true.
        return needReboot;
    }

    /**
     * Announces the newest MCFG file of each carrier, once per file.
     *
     * @return true when files were announced.
     */
    public boolean processMtkMcfgWork(WorkTable.Item work) {
        // The list's toString is what gets remembered. The same files in the same order return
        // false and send nothing. For example, a stored "[x.mcfg]" followed by the same list again
        // gives false.
        List<File> files = latestModemFiles(work, FileUtil.MCFG_CARRIER_RE_FORMAT);
        String applied = files.toString();
        if (!files.isEmpty() && !applied.equals(SharedPrefHelper.getSharedPreference(mContext,
                SharedPrefHelper.PREF_KEY_APPLY_MTK_MCFG_FILE, ""))) {
            IntentUtils.sendDownloadCompletedIntent(mContext, files);
            SharedPrefHelper.setSharedPreference(mContext,
                    SharedPrefHelper.PREF_KEY_APPLY_MTK_MCFG_FILE, applied);
            return true;
        }
        return false;
    }

    /**
     * Makes the newest MBN files of the carriers take effect.
     *
     * @return true when they took effect, false when that failed, null when there were none.
     */
    public Boolean processMbnWork(WorkTable.Item work) {
        // The three results let processWork tell "nothing to do" apart from a failure.
        List<File> files = latestModemFiles(work, FileUtil.MBN_CARRIER_RE_FORMAT);
        if (files.isEmpty()) {
            return null;
        }
        try {
            FileUtil.takeBtlMbnEffect(files);
            return true;
        } catch (IOException e) {
            CMLog.printStackTraceLog(e);
            return false;
        }
    }

    /** The newest modem files of the work's carriers whose names match the format. */
    private static List<File> latestModemFiles(WorkTable.Item work, String filenameREFormat) {
        // Null carriers give an empty list, which both callers treat as having nothing to apply.
        String[] carriers = SimUtils.getCarriersName(work.getSim());
        return carriers == null ? new ArrayList<File>()
                : FileUtil.findLatestCarrierModemFiles(false, filenameREFormat, carriers, false);
    }

    /**
     * Copies the carriers' modem zips to MBN_DIR and maintains MCFG with them. A test modem
     * config is applied only after the current one is backed up.
     */
    private boolean applyModemConfig(String[] carriers) {
        File mbnDir = new File(FileUtil.MBN_DIR);
        boolean copied = false;
        try {
            for (String carrier : carriers) {
                File dir = new File(String.format(FileUtil.ATL_CARRIER_DIR_FORMAT, carrier));
                // listFiles returns null for a missing folder, and that carrier is skipped.
                File[] zips = dir.listFiles(new FileUtil.ModemConfigZipFilter());
                if (zips == null || zips.length == 0) {
                    continue;
                }
                for (File zip : zips) {
                    // The current modem config is backed up only when an ATL-prefixed zip is
                    // present and no backup folder exists yet. Later runs keep that first backup.
                    if (zip.getName().startsWith(FileUtil.ATL_ZIP_FILE_PREFIX)
                            && !FileUtil.MODEM_CONFIG_ROOT_FOLDER_BACKUP.isDirectory()) {
                        FileUtils.copyDirectory(FileUtil.MODEM_CONFIG_ROOT_FOLDER,
                                FileUtil.MODEM_CONFIG_ROOT_FOLDER_BACKUP);
                    }
                }
                // copied turns true after the first carrier's zips are copied. An IOException for
                // any carrier returns false, even when earlier carriers were copied, and
                // maintainMcfg is then skipped.
                FileUtil.copyModemConfigZipFile(dir, mbnDir);
                copied = true;
            }
        } catch (IOException e) {
            CMLog.printStackTraceLog(e);
            return false;
        }
        if (copied) {
            FileUtil.maintainMcfg(mContext);
        }
        return copied;
    }

    private void applyRingtones(File dir, Map<String, Boolean> names, Set<Integer> todo,
            Set<Integer> failed) {
        String folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES).getAbsolutePath();
        try {
            // Only the files that were actually moved are added to the media database.
            List<File> moved = FileUtil.moveLatestFiles(namedFiles(dir, names, false), folder);
            List<String> paths = new ArrayList<>();
            for (File file : moved) {
                paths.add(file.getAbsolutePath());
            }
            // The defaults are the names flagged true, resolved in the ringtone folder, whether or
            // not they exist there.
            final List<File> defaults = namedFiles(new File(folder), names, true);
            FileUtil.addToMediaDB(mContext, paths, (path, uri) -> {
                // A path becomes the default ringtone only when the media database returned a uri
                // for it and it is one of the flagged names.
                if (uri != null && defaults.contains(new File(path))) {
                    RingtoneManager.setActualDefaultRingtoneUri(mContext,
                            RingtoneManager.TYPE_RINGTONE, uri);
                }
            });
            // RINGTONE is recorded once the move and the media call return without throwing, not
            // when a default ringtone is set.
            todo.add(MODULE_RINGTONE);
        } catch (IOException e) {
            CMLog.printStackTraceLog(e);
            failed.add(MODULE_RINGTONE);
        }
    }

    /**
     * Keys are trimmed before use. For example, names {"a.ogg ": true, "b.ogg": false} give both
     * files when onlyDefault is false and both exist. With onlyDefault true they give only a.ogg,
     * and existence is not checked.
     */
    private static List<File> namedFiles(File dir, Map<String, Boolean> names, boolean onlyDefault) {
        List<File> files = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : names.entrySet()) {
            File file = new File(dir, entry.getKey().trim());
            if ((!onlyDefault || entry.getValue()) && (onlyDefault || file.isFile())) {
                files.add(file);
            }
        }
        return files;
    }

    private static void addIf(Set<Integer> set, int module, boolean condition) {
        if (condition) {
            set.add(module);
        }
    }
}
