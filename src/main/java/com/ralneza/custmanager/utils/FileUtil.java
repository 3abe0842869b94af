/*
 * Manages the on-device files of carrier customization packages. A static initializer resolves
 * every device-dependent path and regex once, from folder existence, system properties, the SDK
 * level and device info, so the application context must be available when the class is first
 * used. Packages are zips whose names start with a four-digit cust version. unZipLatestAtl unpacks
 * the newest of each kind into a carrier's unzip folder, and the getLatest and findLatest methods
 * read those folders back. moveLatestFiles, takeBtlMbnEffect and maintainMcfg copy results to
 * their targets and write completion markers, while sCurrentBtlVersion and sIsVersionChanged are
 * cached state compared against stored preferences.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.os.Build;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.UpdateWorker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Util class for operation
 */
@SuppressWarnings("all")
public class FileUtil {
    //=== Folder ===
    private static final String SUB_TAG = "[FileUtil] ";
    /**
     * Chosen once at class load: /data/vendor/cust when it already exists as a directory,
     * otherwise /data/misc/cust. Every cust path below is built from it, so the choice holds for
     * the whole process.
     */
    public static final String CUST_DIR =
            (new File("/data/vendor/cust").isDirectory()) ? "/data/vendor/cust" : "/data/misc/cust";

    public static final String BOOKMARK_TYPE = "_Bookmark_";
    public static final String HOMEPAGE_TYPE = "_Homepage_";
    /**
     * The wallpaper and ringtone markers are matched with contains() against zip file names.
     * unzip(File, String) routes all entries of such a zip into the wallpaper or ringtone
     * subfolder, and handleZipFile deletes the zip after unpacking it.
     */
    public static final String WALLPAPER_TYPE = "_Wallpaper_";
    public static final String RINGTONE_TYPE = "_Ringtone_";
    /**
     * Suffix test used by getRroApksCheckSum to pick overlay APKs. unZipLatestAtl also uses it:
     * for the second carrier, a higher overlay version does not replace the one already recorded.
     */
    public static final String OVERLAY_APK_FILENAME_EXTENSION = "overlay.apk";
    public static final String APK_FILENAME_EXTENSION = ".apk";
    public static final String FULL_APK_FILENAME_EXTENSION = ".full.apk";
    public static final String ZIP_FILENAME_EXTENSION = ".zip";
    public static final String MBN_FILENAME_EXTENSION = ".mbn";
    public static final String MCFG_FILENAME_EXTENSION = ".xml";
    public static final String OVERLAY_APK_PARENT_DIR = "/data/app-overlay";
    public static final String OVERLAY_APK_TARGET_DIR_A = "/data/app-overlay/A/";
    public static final String OVERLAY_APK_TARGET_DIR_B = "/data/app-overlay/B/";
    /**
     * Assigned in the static block. OVERLAY_APK_UPDATE_DIR is whichever of the A and B folders is
     * not current, and OVERLAY_APK_TARGET_DIR holds the same path.
     */
    public static final String OVERLAY_APK_TARGET_DIR;
    public static final String OVERLAY_APK_UPDATE_DIR;
    public static final String OVERLAY_APK_CURRENT_DIR;
    // directory name
    public static final String DIR_A = "A";
    public static final String DIR_B = "B";
    public static final String RINGTONE_NAME = "ringtone";
    public static final String WALLPAPER_NAME = "wallpaper";
    //=== APK target dir ===
    public static final String WALLPAPER_TARGET_DIR = "/data/app-overlay/wallpaper";
    //=== File names ===
    public static final String APN_FILE_NAME = "apns-conf.xml";
    /**
     * Used with String.matches, so the whole name must fit: a four-digit version followed by the
     * APN zip name, e.g. 0005_apns-conf.xml.zip.
     */
    public static final String APN_ZIP_FILE_NAME = "\\d{4}_apns-conf.xml.zip";
    public static final String BOOKMARK_FILE_NAME = "bookmarks.xml";
    public static final String HOMEPAGE_FILE_NAME = "homepage.xml";
    public static final String RINGTONE_XML_FILE_NAME = "ringtone.xml";
    public static final String WALLPAPER_XML_FILE_NAME = "wallpaper.xml";
    //=== MODEM ===
    public static final String MBN_DIR = CUST_DIR + "/mbn";
    /**
     * These format strings take a carrier folder name for %s; with "111222" they give
     * CUST_DIR/111222/ and CUST_DIR/111222/unzip.
     */
    public static final String ATL_CARRIER_DIR_FORMAT = CUST_DIR + "/%s/";
    public static final String ATL_CARRIER_UNZIP_DIR_FORMAT = CUST_DIR + "/%s/unzip";
    /**
     * Built in the static block from the device's internal model and branch. %s is filled with a
     * carrier alternative; group 1 captures the carrier and group 2 the version digits or the word
     * test.
     */
    public static final String MBN_CARRIER_RE_FORMAT;
    public static final String MCFG_CARRIER_RE_FORMAT;
    //=== BTL & ATL ===
    //for btl test
    public static final String BTL_TEST_DIR_NAME = "btl-test";
    /**
     * BTL test data lives in one folder under CUST_DIR. removeTestData deletes it whole, and
     * deleteAtlOlderPack skips it.
     */
    public static final String BTL_TEST_DIR = CUST_DIR + "/" + BTL_TEST_DIR_NAME;
    /**
     * Starts with a slash because unzip(File, String) appends it directly to the unzip path for
     * CarrierConfig_RRO entries.
     */
    public static final String BTL_TEST_CARRIER_CONFIG_DIR_NAME = "/common";
    public static final String BTL_TEST_CARRIER_CONFIG_DIR = BTL_TEST_DIR + BTL_TEST_CARRIER_CONFIG_DIR_NAME;
    /**
     * Cust version that marks test packages. getAtlCustVersion reports 9999 as "test",
     * getCustVersionInt maps "test" back to 9999, and removeTestData deletes every 9999_<name>.zip
     * in the carrier folders.
     */
    public static final String ATL_TEST_VERSION = "9999";
    public static final String ATL_TEST_FILE_RE_FORMAT = ATL_TEST_VERSION + "_([\\S ]+).zip";
    public static final String ATL_ZIP_FILE_PREFIX = ATL_TEST_VERSION + "_";
    public static final String BTL_TEST_PACKAGE = BTL_TEST_DIR_NAME + ZIP_FILENAME_EXTENSION;
    public static final String BTL_TEST_APN_FILE;
    public static final String BTL_DEFAULT_APN_FILE;
    public static final String CUST_VERSION_FILENAME = "custVersion";
    /**
     * getBtlCustVersion prefers this test file over the preloaded BTL one whenever it exists.
     */
    private static final String BTL_TEST_CUST_VERSION_FILE = BTL_TEST_DIR + "/" + CUST_VERSION_FILENAME;
    /**
     * unzip(File, String) places ringtone and wallpaper entries in these subfolders of a carrier's
     * unzip folder. unZipLatestAtl keeps the ringtone folder when it clears the rest.
     */
    public static final String RINGTONE_UNZIP_DIR_FORMAT = CUST_DIR + "/%s/unzip/" + RINGTONE_NAME + "/";
    public static final String RINGTONE_XML_FILE_FORMAT = RINGTONE_UNZIP_DIR_FORMAT + RINGTONE_XML_FILE_NAME;
    public static final String WALLPAPER_UNZIP_DIR_FORMAT = CUST_DIR + "/%s/unzip/" + WALLPAPER_NAME + "/";
    public static final String WALLPAPER_XML_FILE_FORMAT = WALLPAPER_UNZIP_DIR_FORMAT + WALLPAPER_XML_FILE_NAME;
    //=== Modem Config ===
    private static final String ATL_FILE_RE_FORMAT = "(\\d{4})_([\\S ]+).zip";
    /**
     * Like ATL_FILE_RE_FORMAT above, group 1 is the four-digit cust version, but only custVersion
     * marker zips such as 0004_custVersion.zip match. getAtlCustVersion takes the highest of them.
     */
    private static final String ATL_CUST_FILE_RE_FORMAT = "(\\d{4})_custVersion.zip";
    /**
     * Group indexes. The ZIP_ ones apply to ATL_FILE_RE_FORMAT; the MODEMFILE_ ones apply to the
     * carrier modem patterns, whose group 1 is the carrier and group 2 the version.
     */
    private static int ZIP_MATCHER_CUST_VERSION_GROUP = 1;
    private static int ZIP_MATCHER_MODEM_FILE_GROUP = 2;
    private static int MODEMFILE_MATCHER_CARRIER_GROUP = 1;
    private static int MODEMFILE_MATCHER_VERSION_GROUP = 2;
    // MODEM
    public static String SYS_PROPERTY_CURRENT_FOLDER = "persist.sys.rro.current.folder";
    /**
     * System property names. The current-folder property, defaulting to "A", selects the active
     * overlay folder in the static block and the overlay folder clearData keeps.
     */
    public static String SYS_PROPERTY_UPDATE_FOLDER = "persist.sys.rro.update.folder";
    /**
     * Marker file that takeBtlMbnEffect writes after the MBN list is in place.
     */
    private static final String MODEM_COPY_COMPLETED_FILE;
    /**
     * The static block picks this radio root by SDK level. The modem config, copy-complete and
     * load-complete paths all derive from it.
     */
    public static String MODEM_8937_RADIO_ROOT_PATH;
    public static final String MBN_TARGET_DIR;
    public static final String MBN_LOAD_COMPLETED_FILE_NAME = "load_complete";
    public static final String MBN_LOAD_COMPLETED_FILE;
    /**
     * Two candidate ATL-complete marker paths. The static block uses the second only when it
     * already exists as a file, otherwise the first.
     */
    public static final String MODEM_CONFIG_ATL_COMPLETE_FILE_PATH = "/data/misc/radio/atl_complete";
    public static final String MODEM_CONFIG_ATL_COMPLETE_FILE_PATH2 = "/data/vendor/radio/atl_complete";
    private static final String MODEM_CONFIG_FILE;
    public static final String MODEM_FILE_PATH;
    /**
     * Modem config folders derived from MODEM_FILE_PATH. maintainMcfg refreshes the BTL backup
     * from the first one before merging new files, and restoreModemConfig replaces the first one
     * with a given folder.
     */
    public static File MODEM_CONFIG_ROOT_FOLDER;
    public static File MODEM_CONFIG_ROOT_FOLDER_BACKUP;
    public static File MODEM_CONFIG_ROOT_FOLDER_BTL_BACKUP;
    public static final String CARRIER_MODEM_CONFIG_PATH_FORMAT = CUST_DIR + "/%s/unzip/mcfg_sw";
    public static final File MODEM_CONFIG_ATL_COMPLETE_FILE;
    public static final String DEFAULT_MODEM_CARRIER = "ROW";
    /**
     * Filled in the static block. The plain RE matches modem config zip names with a five- or
     * six-digit carrier or ROW and a three- or four-digit version; the LOCAL forms add the
     * four-digit cust version prefix that stored copies carry.
     */
    public static final String MODEM_CONFIG_ZIP_RE;
    public static final String MODEM_CONFIG_ZIP_RE_FORMAT;
    public static final String LOCAL_MODEM_CONFIG_ZIP_RE;
    public static final String LOCAL_MODEM_CONFIG_ZIP_RE_FORMAT;
    public static final File MODEM_CONFIG_SW_DIG_FILE;
    public static final File MODEM_CONFIG_OEM_SW_TXT;
    /**
     * Platform line separator; appendStrInFile writes it before every name it adds.
     */
    public static final String NEW_LINE_STR;
    public static final File RFS_COMPLETE_FILE;
    public static final String COMMON_MCC_CC_FULL_ZIP_FILE_NAME_FORMAT =
            "\\d{4}_com.android.carrierconfig.atl.common%s.full.apk.zip";

    // put mcfg_sw inside ATL zip in /data/misc/cust/mbn/
    public static final File ATL_MCFG_UNZIP_ROOT_FOLDER = new File(MBN_DIR, "mcfg_sw");

    // mbn btl version file
    public static final File MBN_BTL_VERSION_FILE;
    public static final String MBN_BTL_VERSION_KEY = "MBN_BTL_VERSION";

    // xml default name
    public static final String XML_DEFAULT_ATTRIBUTE = "default";

    public static String BTL_DIR;
    /**
     * Derived from BTL_DIR, so the static block assigns it only after BTL_DIR is chosen.
     */
    public static final String BTL_PRELOAD_CUST_VERSION_FILE; // BTL CustVersion

    /**
     * First line of the preloaded BTL custVersion file, read once at class load; null when the
     * file is missing or empty. isBtlVersionLegal rejects null and "test", and isBtlChanged and
     * deleteAtlOlderPack compare it with the cust_version preference.
     */
    public static String sCurrentBtlVersion;
    /**
     * Cache for isPhoneVersionChanged. It is null until first computed and then kept for the
     * process; setPhoneVersion sets it to false after storing the current version.
     */
    public static Boolean sIsVersionChanged = null;

    static {
        // This method depends on the DeviceInfo
        BTL_TEST_APN_FILE = CUST_DIR + "/" + BTL_TEST_DIR_NAME + "/" + APN_FILE_NAME;

        // The product partition's APN file is preferred. The system one is the fallback, whether
        // or not it exists.
        File defaultApnFile = new File("/system/product/etc/apns-conf.xml");
        if (defaultApnFile.isFile()) {
            BTL_DEFAULT_APN_FILE = "/system/product/etc/apns-conf.xml";
        } else {
            BTL_DEFAULT_APN_FILE = "/system/etc/apns-conf.xml";
        }

        // Default BTL folder path
        if ((new File("/system/cust")).isDirectory()) {
            // /system/cust wins when present; otherwise /system/vendor/cust is used without
            // checking it.
            BTL_DIR = "/system/cust";
        } else {
            BTL_DIR = "/system/vendor/cust";
        }

        // Btl CustVersion
        BTL_PRELOAD_CUST_VERSION_FILE = BTL_DIR + "/" + CUST_VERSION_FILENAME;

        // Must follow the BTL_PRELOAD_CUST_VERSION_FILE assignment, since getTextFromFile reads
        // that path. A null result here makes isBtlVersionLegal false, which stops
        // deleteAtlOlderPack.
        sCurrentBtlVersion = getTextFromFile(BTL_PRELOAD_CUST_VERSION_FILE);

        // Device info is read with the application context during class initialization. FileUtil
        // therefore depends on CustManagerApp having its context before any member is first used.
        String internalName = DeviceInfos.GetInstance(CustManagerApp.getAppContext())
                .getInternalModel();
        // With internal model M and branch B, formatting with "ROW" gives a pattern that matches
        // ROW_M_B_12_mcfg_sw.mbn, capturing ROW as the carrier and 12 as the version. The word
        // test in place of the digits also matches.
        MBN_CARRIER_RE_FORMAT = "(%s)_" + internalName + "_"
                + DeviceInfos.getBranch() + "_(\\d+|test)_mcfg_sw"
                + MBN_FILENAME_EXTENSION;
        // Same as the MBN form but without the branch, e.g. ROW_M_12_mcfg.xml.
        MCFG_CARRIER_RE_FORMAT = "(%s)_" + internalName + "_(\\d+|test)_mcfg"
                + MCFG_FILENAME_EXTENSION;

        // The A and B overlay folders are created only when /data/app-overlay already exists. Each
        // is made readable by the owner only and traversable by everyone.
        File folderA = new File(OVERLAY_APK_TARGET_DIR_A);
        File folderB = new File(OVERLAY_APK_TARGET_DIR_B);
        File overlayParentFolder = new File(OVERLAY_APK_PARENT_DIR);
        if (overlayParentFolder.exists()) { // check if the folder'/data/app-overlay' being created
            if (!folderA.isDirectory()) {
                folderA.mkdirs();
                folderA.setReadable(true, true);
                folderA.setExecutable(true, false);
            }
            if (!folderB.isDirectory()) {
                folderB.mkdirs();
                folderB.setReadable(true, true);
                folderB.setExecutable(true, false);
            }
        }

        // The current folder is the parent plus the property value, defaulting to A. The update
        // folder is B only when that string equals the A target path exactly; a property of B, or
        // any other value, selects A.
        OVERLAY_APK_CURRENT_DIR = OVERLAY_APK_PARENT_DIR + "/" +
                DeviceInfos.getSystemProperty(SYS_PROPERTY_CURRENT_FOLDER, DIR_A) + "/";
        OVERLAY_APK_UPDATE_DIR = (OVERLAY_APK_CURRENT_DIR.equals(OVERLAY_APK_TARGET_DIR_A)) ?
                OVERLAY_APK_TARGET_DIR_B : OVERLAY_APK_TARGET_DIR_A;
        // TARGET and UPDATE name the same folder, so writes go to the copy that is not current.
        OVERLAY_APK_TARGET_DIR = OVERLAY_APK_UPDATE_DIR;

        // API 26 and later use the vendor radio folder; older releases use the misc one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MODEM_8937_RADIO_ROOT_PATH = "/data/vendor/radio/";
        } else {
            MODEM_8937_RADIO_ROOT_PATH = "/data/misc/radio/";
        }

        //=== Modem Config ===
        MBN_TARGET_DIR = MODEM_8937_RADIO_ROOT_PATH + "modem_config/mcfg_sw";
        // The list and marker files share the radio root. takeBtlMbnEffect writes
        // MODEM_CONFIG_FILE first and MODEM_COPY_COMPLETED_FILE after it.
        MODEM_CONFIG_FILE = MODEM_8937_RADIO_ROOT_PATH + "modem_config/mbn_ota.txt";
        MODEM_COPY_COMPLETED_FILE = MODEM_8937_RADIO_ROOT_PATH + "copy_complete";
        MBN_LOAD_COMPLETED_FILE = MODEM_8937_RADIO_ROOT_PATH + MBN_LOAD_COMPLETED_FILE_NAME;

        File atlCompleteFile = new File(MODEM_CONFIG_ATL_COMPLETE_FILE_PATH);
        File atlCompleteFile2 = new File(MODEM_CONFIG_ATL_COMPLETE_FILE_PATH2);
        if (atlCompleteFile2.isFile()) {
            atlCompleteFile = atlCompleteFile2;
        }
        MODEM_CONFIG_ATL_COMPLETE_FILE = atlCompleteFile;

        // MODEM_FILE_PATH is /data/vendor only when its fih_atl folder already exists. All modem
        // config, dig, oem_sw.txt, rfs and btl_ver paths below are built on it.
        if ((new File("/data/vendor/fih_atl")).isDirectory()) {
            MODEM_FILE_PATH = "/data/vendor";
        } else {
            MODEM_FILE_PATH = "/data/misc";
        }
        MODEM_CONFIG_ROOT_FOLDER = new File(MODEM_FILE_PATH + "/fih_atl/modem_config/mcfg_sw");
        MODEM_CONFIG_ROOT_FOLDER_BACKUP = new File(MODEM_FILE_PATH + "/fih_atl/modem_config/mcfg_sw_backup");
        MODEM_CONFIG_ROOT_FOLDER_BTL_BACKUP = new File(MODEM_FILE_PATH + "/fih_atl/modem_config/mcfg_sw_btl_backup");

        // Example with model M and branch B: 12345_M_B_0102.zip matches with group 1 12345 and
        // group 2 0102. ROW is allowed in place of the digits.
        MODEM_CONFIG_ZIP_RE = "(\\d{5,6}|" + DEFAULT_MODEM_CARRIER + ")_"
                + DeviceInfos.GetInstance(CustManagerApp.getAppContext()).getInternalModel() + "_"
                + DeviceInfos.getBranch() + "_(\\d{3,4}).zip";

        // Format variant with %s in the carrier group, for callers that supply their own carrier
        // alternative.
        MODEM_CONFIG_ZIP_RE_FORMAT = "(%s)_"
                + DeviceInfos.GetInstance(CustManagerApp.getAppContext()).getInternalModel() + "_"
                + DeviceInfos.getBranch() + "_(\\d{3,4}).zip";
        // Adds the four-digit cust version prefix, e.g. 0007_12345_M_B_0102.zip. maintainMcfg and
        // ModemConfigZipFilter use it with whole-name matching.
        LOCAL_MODEM_CONFIG_ZIP_RE = "\\d{4}_" + MODEM_CONFIG_ZIP_RE;
        LOCAL_MODEM_CONFIG_ZIP_RE_FORMAT = "\\d{4}_" + MODEM_CONFIG_ZIP_RE_FORMAT;
        MODEM_CONFIG_SW_DIG_FILE = new File(MODEM_FILE_PATH + "/fih_atl/modem_config/mcfg_sw/mbn_sw.dig");
        MODEM_CONFIG_OEM_SW_TXT = new File(MODEM_FILE_PATH + "/fih_atl/modem_config/mcfg_sw/oem_sw.txt");
        NEW_LINE_STR = System.getProperty("line.separator");
        RFS_COMPLETE_FILE = new File(MODEM_FILE_PATH + "/fih_mcfg/rfs_complete");

        MBN_BTL_VERSION_FILE = new File(MODEM_FILE_PATH + "/fih_atl/modem_config/mcfg_sw/btl_ver.txt");
    }

    /**
     * Only keep latest ATL zip file version for every carrier
     * and the zip file version of Current BTL folder.
     * ATL_CUST_FILE_RE only match carrier folders with ATL zip file. If files don't match, remove them.
     */
    public static void deleteAtlOlderPack() {
        // Each carrier folder under CUST_DIR loses the ATL zips older than its BTL cust version.
        // The newest bookmark zip, the newest homepage zip and, if present, the custVersion zip of
        // the newer of those two are kept.
        File custDir = new File(CUST_DIR);

        // ATL_FILE_RE_FORMAT: group 1 is the four-digit cust version and group 2 the rest of the
        // name, e.g. 0003_bookmarks.xml.zip gives 0003 and bookmarks.xml.
        Pattern pattern = Pattern.compile(ATL_FILE_RE_FORMAT);
        // The stored cust_version preference is the BTL version seen previously. The early return
        // below skips pruning whenever it equals the current BTL version.
        String oldBTLCustVersion = SharedPrefHelper.getSharedPreference(
                CustManagerApp.getAppContext(),
                "cust_version", "");
        String bBtlVersion = FileUtil.sCurrentBtlVersion;
        File file_CarrierMatrix = new File(JsonUtils.CARRIER_MATRIX_PATH);
        // When the carrier matrix file exists, each carrier folder gets its own threshold from
        // JsonUtils; otherwise every folder uses sCurrentBtlVersion.
        boolean isNewBtlVersion = file_CarrierMatrix.isFile();
        CMLog.i("CustManager", "bBtlVersion:" + bBtlVersion + " oldBTLCustVersion:" + oldBTLCustVersion);
        try {
            // Nothing is pruned for a null or test BTL version, an unchanged one, or a missing
            // CUST_DIR.
            if (!isBtlVersionLegal()
                    || oldBTLCustVersion.equals(bBtlVersion)
                    || !custDir.isDirectory()) {
                return;
            }

            File[] carrierFolders = custDir.listFiles();
            for (File carrierFolder : carrierFolders) {
                String latestAtlCustVerFileName = "";
                String latestAtlBookFileName = "";
                String latestAtlHomeFileName = "";
                String btlCustVersion;
                File latestAtlCustVerFile = null;
                File latestAtlBookFile = null;
                File latestAtlHomeFile = null;

                // Plain files, the BTL test folder and the mbn folder are never pruned here.
                if (carrierFolder.isFile()
                        || carrierFolder.getName().equals(FileUtil.BTL_TEST_DIR_NAME)
                        || carrierFolder.getName().equals("mbn")) {
                    continue;
                }

                List<File> deletedFiles = new ArrayList<>();
                if (isNewBtlVersion) {
                    // The carrier name is what follows the first dash, e.g. a-111222 gives 111222.
                    // Without a dash, indexOf returns -1 and the whole name is used.
                    String carrierName = carrierFolder.getName().substring(
                            carrierFolder.getName().indexOf("-") + 1);
                    btlCustVersion = JsonUtils.getBtlCustversionByCarrier(carrierName);
                } else {
                    btlCustVersion = sCurrentBtlVersion;
                }

                File[] fileList = carrierFolder.listFiles();
                // Versions compare as strings, which matches numeric order for four-digit
                // prefixes, e.g. 0003 < 0005. Any zip below the threshold is queued. Bookmark and
                // homepage zips also record the highest version of their kind, starting from the
                // empty string so the first match always wins.
                for (File file : fileList) {
                    if (!file.isDirectory()) {
                        Matcher matcher = pattern.matcher(file.getName());
                        if (matcher.matches()) {
                            String fileVersion = matcher.group(1);
                            if (!file.getName().contains("bookmark")) {
                                if (!file.getName().contains("homepage")) {
                                    if (fileVersion.compareTo(btlCustVersion) < 0) {
                                        deletedFiles.add(file);
                                    }
                                } else {
                                    if (fileVersion.compareTo(latestAtlHomeFileName) > 0) {
                                        latestAtlHomeFileName = fileVersion; // Record the latest homepage
                                        latestAtlHomeFile = file;
                                    }
                                    if (fileVersion.compareTo(btlCustVersion) < 0) {
                                        deletedFiles.add(file);
                                    }
                                }
                            } else {
                                if (fileVersion.compareTo(latestAtlBookFileName) > 0) {
                                    latestAtlBookFileName = fileVersion; // Record the latest bookmark
                                    latestAtlBookFile = file;
                                }
                                if (fileVersion.compareTo(btlCustVersion) < 0) {
                                    deletedFiles.add(file);
                                }
                            }
                        }
                    }
                }

                // To preserve current bookmarks and homepage
                if (latestAtlBookFile != null) {
                    // The newest bookmark zip is kept even when it is below the threshold.
                    // Example: threshold 0005 with 0003_ and 0004_bookmarks.xml.zip queues both,
                    // then takes 0004 back out.
                    deletedFiles.remove(latestAtlBookFile);
                    CMLog.i("CustManager", SUB_TAG + "preserve :" + latestAtlBookFile.getAbsolutePath());
                }
                if (latestAtlHomeFile != null) {
                    deletedFiles.remove(latestAtlHomeFile);
                    CMLog.i("CustManager", SUB_TAG + "preserve :" + latestAtlHomeFile.getAbsolutePath());
                }

                // To preserve current custVersion
                if (latestAtlBookFileName.compareTo(latestAtlHomeFileName) <= 0) {
                    // if homepage version >= bookmarks version: select hompage root path
                    latestAtlBookFileName = latestAtlHomeFileName;
                }
                // Picks the custVersion zip matching the newer of the bookmark and homepage
                // versions, e.g. bookmark 0004 and homepage 0006 keep 0006_custVersion.zip. With
                // neither present the name is _custVersion.zip, which is not a file there, so
                // nothing is taken back out.
                latestAtlCustVerFileName = latestAtlBookFileName + "_" + CUST_VERSION_FILENAME + ZIP_FILENAME_EXTENSION;
                latestAtlCustVerFile = new File(carrierFolder, latestAtlCustVerFileName);
                if (latestAtlCustVerFile.isFile()) {
                    deletedFiles.remove(latestAtlCustVerFile);
                    CMLog.i("CustManager", SUB_TAG + "preserve :" + latestAtlCustVerFile.getAbsolutePath());
                }

                // The result of delete() is not checked, and every queued file is logged as
                // deleted.
                for (File file : deletedFiles) {
                    file.delete();
                    CMLog.i("CustManager", SUB_TAG + "delete older pack :" + file);
                }

            }
        } catch (Exception e) {
            // Any exception ends the whole pass; carrier folders not yet visited are left as they
            // are.
            e.printStackTrace();
            CMLog.w("CustManager", SUB_TAG + e.toString() + " " + e.getMessage());
        }
    }

    /**
     * add file to Media DB so that the items can be searched
     */
    public static void addToMediaDB(Context context, List<String> nameList,
                                    OnScanCompletedListener onScanCompletedListener) {
        // Each path gets its own scanFile call, so the listener is called once per name. Null MIME
        // types let the scanner infer the type from the extension.
        Iterator<String> iterator = nameList.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            CMLog.i("CustManager", SUB_TAG + "addToMediaDB() : " + name);

            String[] files = {name};
            MediaScannerConnection.scanFile(context, files, null, onScanCompletedListener);
        }
    }

    /**
     * Write with append mode
     */
    public static void appendStrInFile(HashSet<String> nameSet, File dest) throws IOException {
        // FileWriter in append mode creates the file if missing and keeps existing content. Each
        // name is preceded by a line separator, so it starts a new line even when the file has no
        // trailing newline.
        BufferedWriter bw = new BufferedWriter(new FileWriter(dest, true));

        CMLog.i("CustManager", SUB_TAG + "write relative path to " + dest.getAbsolutePath());
        for (String singleName : nameSet) {
            CMLog.i("CustManager", SUB_TAG + "relative path " + singleName);
            bw.append(NEW_LINE_STR + singleName);
        }

        bw.close();
    }

    /**
     * Convert bytes to hex digits
     */
    public static String bytesToHex(byte[] bytes) {
        // Two uppercase hex digits per byte. %02X formats a Byte as unsigned, so {0x0A, (byte)
        // 0xFF} becomes 0AFF.
        StringBuilder buff = new StringBuilder();
        for (byte b : bytes) {
            buff.append(String.format("%02X", b));
        }
        return buff.toString();
    }

    /**
     * Check if there is BTL APN test file in phone.
     *
     * @return true if there is BTL APN test file in phone.
     */
    public static boolean checkBtlApnTestFileExist() {
        File apnTestFile = new File(FileUtil.BTL_TEST_APN_FILE);
        boolean exists = apnTestFile.exists();
        CMLog.i("CustManager", apnTestFile.getAbsolutePath() + " exist():" + exists);
        return exists;
    }

    /**
     * Delete all atl package.
     */
    public static void clearData() {
        // Wipes CUST_DIR, the app's data folder except its files folder, and the overlay parent
        // except the active A or B folder named by the current-folder property. Only first-level
        // names are spared.
        CMLog.i("CustManager", SUB_TAG + "clearData()");
        Context appCxt = CustManagerApp.getAppContext();
        File custFile = new File(CUST_DIR);
        if (custFile.isDirectory()) {
            removeFileInDir(custFile);
        }

        File appFolder = new File("/data/data/com.ralneza.custmanager");
        if (appFolder.isDirectory()) {
            removeFileInDir(appFolder, appCxt.getFilesDir().getName());
        }

        File overlayFolder = new File(FileUtil.OVERLAY_APK_PARENT_DIR);
        if (overlayFolder.isDirectory()) {
            removeFileInDir(overlayFolder,
                    DeviceInfos.getSystemProperty(FileUtil.SYS_PROPERTY_CURRENT_FOLDER, DIR_A));
        }
    }

    /**
     * Copy modem config zip files.
     *
     * @throws IOException files copy fail
     */
    public static void copyModemConfigZipFile(File fromFolder, File toFolder) throws IOException {
        // mkdir creates only the last level, so the parent of toFolder must already exist.
        // copyFileToDirectory overwrites same-named files there.
        if (!toFolder.isDirectory()) {
            CMLog.i("CustManager", "mkdir :" + toFolder.getAbsolutePath());
            toFolder.mkdir();
        }

        if (fromFolder.isDirectory()) {
            // Only names fully matching LOCAL_MODEM_CONFIG_ZIP_RE are copied. A missing source
            // folder leaves toFolder with whatever it held.
            File[] modemConfigZips = fromFolder.listFiles(new ModemConfigZipFilter());
            if (modemConfigZips != null && modemConfigZips.length > 0) {
                for (File modemConfigZip : modemConfigZips) {
                    FileUtils.copyFileToDirectory(modemConfigZip, toFolder);
                }
            }
        }
    }

    /**
     * Delete modem config zip files in directory.
     *
     * @param dir the directory you want to delete modem config zip files
     */
    public static void deleteModemConfigZipFile(File dir) {
        if (dir.isDirectory()) {
            // Uses the same filter as copyModemConfigZipFile; delete results are not checked.
            File[] modemConfigZips = dir.listFiles(new ModemConfigZipFilter());
            if (modemConfigZips != null && modemConfigZips.length > 0) {
                for (File modemConfigZip : modemConfigZips) {
                    modemConfigZip.delete();
                }
            }
        }
    }

    /**
     * For each carrier, a regex is built from filenameREFormat, which must be
     * MBN_CARRIER_RE_FORMAT or MCFG_CARRIER_RE_FORMAT, checked by string equality. Candidates come
     * from the BTL folder and then either the BTL test folder or the carrier's unzip folder. They
     * are reduced to the highest-version file per carrier captured in group 1, and the list order
     * follows HashMap values, so it is unspecified.
     */
    public static List<File> findLatestCarrierModemFiles(boolean appendBtlTest,
                                                         String filenameREFormat,
                                                         String[] carriers,
                                                         boolean isAPK) throws SecurityException {

        // Find lastest modem file for each carrier
        Map<String, File> latestFileMap = new HashMap<String, File>();
        // Declared outside the loop: with any other format string it stays null, nothing is
        // searched and the result is empty.
        Pattern carrierModemFilePattern = null;
        for (String carrier : carriers) {
            List<File> searchFileList = new ArrayList<>();
            String mccmnc = SimUtils.transferToMccMnc(carrier);
            if (filenameREFormat.equals(MBN_CARRIER_RE_FORMAT)) {
                String carrier_str;
                if (isAPK) {
                    carrier_str = carrier;
                } else {
                    // For non-APK MBN searches, the carrier part becomes the three-character MCC
                    // prefix plus two or three digits, or ROW. E.g. mccmnc 111222 gives
                    // (111\d{2,3}|ROW), so files for every carrier sharing that MCC and the ROW
                    // default all match; mccmnc needs at least three characters.
                    carrier_str = "" + mccmnc.substring(0, 3) + "\\d{2,3}|ROW";
                }
                CMLog.i("CustManager",
                        SUB_TAG + "carrierModemFilePattern:" +
                                String.format(filenameREFormat, carrier_str));
                carrierModemFilePattern = Pattern.compile(
                        String.format(filenameREFormat, carrier_str)
                );
            } else if (filenameREFormat.equals(MCFG_CARRIER_RE_FORMAT)) {
                carrierModemFilePattern = Pattern.compile(String.format(filenameREFormat, mccmnc));
            }

            if (carrierModemFilePattern != null) {
                // A. find file list
                PatternFileFilter patternFileFilter = new PatternFileFilter(carrierModemFilePattern);
                // 1. system cust folder
                File btlFolder = new File(FileUtil.BTL_DIR);
                // The BTL folder is always searched.
                if (btlFolder.isDirectory() && btlFolder.listFiles() != null) {
                    searchFileList.addAll(Arrays.asList(btlFolder.listFiles(patternFileFilter)));
                }

                // 2.1 cust test folder
                File btlTestFolder = new File(FileUtil.BTL_TEST_DIR);
                // The test folder is searched only when appendBtlTest is set, and the unzip folder
                // only when it is not set and the search isn't for APKs, so the two are never
                // combined.
                if (appendBtlTest && btlTestFolder.isDirectory() && btlTestFolder.listFiles() != null) {
                    searchFileList.addAll(Arrays.asList(btlTestFolder.listFiles(patternFileFilter)));
                }
                // 2.2 cust unzip folder
                File custTargetFolder = new File(String.format(ATL_CARRIER_UNZIP_DIR_FORMAT, carrier));
                if (!appendBtlTest
                        && custTargetFolder.isDirectory()
                        && !isAPK
                        && custTargetFolder.listFiles() != null) {
                    searchFileList.addAll(Arrays.asList(custTargetFolder.listFiles(patternFileFilter)));
                }

                // B. compare file version
                for (File file : searchFileList) {
                    CMLog.i("CustManager", SUB_TAG + file.getAbsolutePath());

                    // The map key comes from the file name's own group 1, not the carrier
                    // argument. ROW files found for several carriers therefore share one entry,
                    // and only the newest of them survives.
                    Matcher matcher = carrierModemFilePattern.matcher(file.getName());
                    if (matcher.matches()) {
                        String versionString = matcher.matches() ? matcher.group(MODEMFILE_MATCHER_VERSION_GROUP) : "";
                        String carrierString = matcher.matches() ? matcher.group(MODEMFILE_MATCHER_CARRIER_GROUP) : "";
                        updateNewestModemFile(latestFileMap, file, carrierString, versionString, carrierModemFilePattern);
                    }
                } // </B. compare file version>
            } // </carrierModemFilePattern != null >
        }

        // print latest modem file for each carrier
        for (File latestFile : latestFileMap.values()) {
            CMLog.i("CustManager", SUB_TAG + "latest modem file=" + latestFile.getAbsolutePath());
        }

        return new ArrayList<File>(latestFileMap.values());
    }

    /**
     * Adds each file's path from its first mcfg_sw segment onward, e.g.
     * /data/misc/cust/mbn/mcfg_sw/a/b.mbn gives mcfg_sw/a/b.mbn, so every path must contain
     * mcfg_sw. It then drops every entry already contained in some line of oemSwTxt, leaving
     * nameSet with paths not yet listed. If oemSwTxt can't be opened, the exception is caught and
     * nameSet keeps all added paths.
     */
    public static void findNewModemConfig(File oemSwTxt, Collection<File> filesOfAllCarrier,
                                          HashSet<String> nameSet) {
        for (File file : filesOfAllCarrier) {
            String path = file.getAbsolutePath();
            String relativePath = path.substring(path.indexOf("mcfg_sw"));
            nameSet.add(relativePath);
        }

        try (Scanner scanner = new Scanner(oemSwTxt)) {
            String line = "";
            while (scanner.hasNextLine()) {
                line = scanner.nextLine().trim();

                Iterator<String> setIterator = nameSet.iterator();
                while (setIterator.hasNext()) {
                    String relativeMcfgPath = setIterator.next();
                    if (line.contains(relativeMcfgPath))
                        setIterator.remove();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every line even after a match; a missing or unreadable file yields false.
     */
    public static boolean findStringInFile(File file, String str) {
        boolean result = false;

        try (Scanner scanner = new Scanner(file)) {
            while (scanner.hasNextLine()) {

                String line = scanner.nextLine();
                if (line.contains(str))
                    result = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the first line of the custVersion file in the carrier's unzip folder. It falls back to
     * the preloaded BTL file, read again here, and finally to 0001.
     */
    public static String getAppliedCustVersionName(String mccmnc) {
        String path = String.format(ATL_CARRIER_UNZIP_DIR_FORMAT, mccmnc) + "/" + CUST_VERSION_FILENAME;
        if (new File(path).isFile()) {
            String pack_CustVersion = getTextFromFile(path);
            if (pack_CustVersion != null) {
                return pack_CustVersion;
            }
        } // to comfirm Btl cust_version of current prj
        String btl_CustVersion = getTextFromFile(BTL_PRELOAD_CUST_VERSION_FILE);
        if (btl_CustVersion == null) {
            btl_CustVersion = "0001"; // if not find from BTL CustVersion, default value = 0001
        }
        return btl_CustVersion;
    }

    public static String getAtlCustVersion(String atlDirName) {
        // Only matched files can be found
        File atlFolder = new File(String.format(ATL_CARRIER_DIR_FORMAT, atlDirName));

        // Parses versions as integers, unlike the string comparisons elsewhere; e.g. 0003_ and
        // 0012_custVersion.zip give 12, returned as 0012. No match gives null, and 9999 gives
        // test.
        Pattern filePattern = Pattern.compile(ATL_CUST_FILE_RE_FORMAT);
        int intCustVersion = 0;

        if (atlFolder.isDirectory() && atlFolder.listFiles() != null) {
            CMLog.i("CustManager", SUB_TAG + "getAtlCustVersion() AtlDirName=" + atlDirName);
            for (File file : atlFolder.listFiles()) {
                String filename = file.getName();
                Matcher matcher = filePattern.matcher(filename);
                if (matcher.matches()) {
                    CMLog.i("CustManager", SUB_TAG + "CustVersion file:" + filename);
                    int fileIntVersion = Integer.parseInt(matcher.group(1));
                    if (intCustVersion < fileIntVersion) {
                        intCustVersion = fileIntVersion;
                    }
                }
            }
        }

        CMLog.i("CustManager", SUB_TAG + "getAtlCustVersion(" + atlDirName + ")=" + intCustVersion);
        if (intCustVersion == 0) {
            return null;
        } else if (intCustVersion == Integer.parseInt(ATL_TEST_VERSION)) {
            return "test";
        } else {
            return String.format("%04d", intCustVersion);
        }
    }

    /**
     * Read on every call, unlike sCurrentBtlVersion. The BTL test file wins when it exists, and
     * null comes back when the chosen file is missing or empty.
     */
    public static String getBtlCustVersion() {
        return (new File(BTL_TEST_CUST_VERSION_FILE).exists()) ?
                getTextFromFile(BTL_TEST_CUST_VERSION_FILE) :
                getTextFromFile(BTL_PRELOAD_CUST_VERSION_FILE);
    }

    /**
     * Returns the value cached at class load without reading the file again.
     */
    public static String getBtlVersion() {
        return sCurrentBtlVersion;
    }

    /**
     * Falls back from the ATL version to the BTL one to 0001, then turns test into 9999. Any other
     * non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public static int getCustVersionInt(String mccmnc) {
        String custVersionStr;
        custVersionStr = getAtlCustVersion(mccmnc);
        if (custVersionStr == null) {
            custVersionStr = getBtlCustVersion();
        }
        if (custVersionStr == null) {
            custVersionStr = "0001"; // no BTL custVersion either: 0001, as in getAppliedCustVersionName
        }
        if (custVersionStr.equals("test")) {
            custVersionStr = ATL_TEST_VERSION;
        }

        return Integer.valueOf(custVersionStr);
    }

    /**
     * Returns the uppercase hex MD5 of the file, 32 characters long, or null on any failure.
     */
    public static String getFileCheckSum(File file) {
        String fileMD5 = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] data = new byte[1024 * 16];
            long length = file.length();
            int nread = 0;

            // Reads at most file.length() bytes in 16 KiB chunks, shrinking the buffer for the
            // last one: a 40000-byte file is read as 16384, 16384 and a 7232-byte buffer. An early
            // end of stream stops the loop, and an empty file skips it and hashes no data.
            while (length > 0) {
                if (length < 1024 * 16) {
                    data = new byte[(int) length];
                }
                nread = fis.read(data, 0, data.length);
                if (nread < 0) {
                    break;
                }
                md.update(data, 0, nread);

                length = length - nread;
            }

            fileMD5 = FileUtil.bytesToHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileMD5;
    }

    /**
     * Build JSONObject from a file in String data.
     *
     * @param filePath the path we can find JSON file.
     * @return a JSONObject represents the JSON File. Null will be returned if the file is null or there is something wrong.
     */
    public static JSONObject getJsonObjectFromFile(String filePath) {
        // Lines are joined with no separator, which keeps JSON valid because line breaks may only
        // appear as whitespace between tokens. An unreadable or empty file, or text that fails to
        // parse, gives null.
        File file = new File(filePath);

        BufferedReader reader = null;
        StringBuilder jsonStringBuilder = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            while (line != null) {
                jsonStringBuilder.append(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            CMLog.d("CustManager", "readConfig(): cannot read config file, use default. ");
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (jsonStringBuilder.length() == 0) {
            return null;
        }

        JSONObject result = null;
        try {
            result = new JSONObject(jsonStringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Get latest ATL APN file list
     *
     * @param carriers Specified your carrier list if you need.
     * @return the latest ATL APN file list.
     */
    public static List<File> getLatestAtlApnFiles(String... carriers) {
        return getLatestFiles(APN_FILE_NAME, carriers);
    }

    /**
     * Return specified carrier latest bookmarks.xml in list
     *
     * @param carriers Specified your carrier list if you need.
     * @return the latest ATL bookmark file list.
     */
    public static List<File> getLatestBookmarkFiles(String... carriers) {
        return getLatestFiles(BOOKMARK_FILE_NAME, carriers);
    }

    //Only get the apk under the "unzip" folder.
    public static List<File> getLatestCarrierApkFiles(String carrier, String fileName) {
        // Returns every file in the carrier's unzip folder whose name ends with fileName; no
        // version selection happens here.
        List<File> carrierFiles = new ArrayList<File>();
        File carrierFolder = new File(String.format(ATL_CARRIER_UNZIP_DIR_FORMAT, carrier));
        if (carrierFolder.isDirectory() && carrierFolder.listFiles() != null) {
            for (File file : carrierFolder.listFiles()) {
                if (file.getName().endsWith(fileName)) {
                    carrierFiles.add(file);
                    CMLog.i("CustManager", SUB_TAG + "Latest ATL " + fileName + ":" + file.getAbsolutePath());
                }
            }
        }
        return carrierFiles;
    }

    /**
     * Looks for a file with exactly that name directly in each carrier's unzip folder. Blank
     * carrier names are skipped and missing files left out, so the result may be shorter than
     * carriers.
     */
    public static List<File> getLatestFiles(String apkFileNameSuffix, String... carriers) {
        List<File> latestApkFiles = new ArrayList<File>();
        for (String carrier : carriers) {
            if (carrier.trim().isEmpty()) {
                continue;
            }
            File carrierFile = new File(String.format(ATL_CARRIER_UNZIP_DIR_FORMAT, carrier), apkFileNameSuffix);
            if (carrierFile.isFile()) {
                latestApkFiles.add(carrierFile);
            }
        }
        return latestApkFiles;
    }


    /**
     * Null or empty carriers give an empty list; otherwise the matches of all carriers are
     * concatenated in carrier order.
     */
    public static List<File> getLatestFullApkFiles(String[] carriers, String apkFileNameSuffix) {
        List<File> latestFullApkFiles = new ArrayList<File>();
        if (carriers != null && carriers.length > 0) {
            for (String carrier : carriers) {
                List<File> latestApkFiles = getLatestCarrierApkFiles(carrier, apkFileNameSuffix);
                if (latestApkFiles.size() > 0) {
                    latestFullApkFiles.addAll(latestApkFiles);
                }
            }
        }
        return latestFullApkFiles;
    }

    /**
     * Return specified carrier latest homepage.xml in list
     *
     * @param carriers Specified your carrier list if you need.
     * @return the latest ATL homepage file list.
     */
    public static List<File> getLatestHomepageFiles(String... carriers) {
        return getLatestFiles(HOMEPAGE_FILE_NAME, carriers);
    }

    /**
     * Returns group 2 of the name, or the empty string when it doesn't match. The empty string
     * sorts below any version, so such a stored entry is always replaced.
     */
    private static String getModemVersion(String modemFileName, Pattern carrierModemFilePattern) {
        String versionString = "";
        Matcher mModemMatcher = carrierModemFilePattern.matcher(modemFileName);
        if (mModemMatcher.matches()) {
            versionString = mModemMatcher.group(MODEMFILE_MATCHER_VERSION_GROUP);
        }
        return versionString;
    }

    /**
     * Maps the text content of every xmlTag element to its default attribute parsed as a boolean.
     * A missing attribute throws inside the inner try and leaves false, and later elements with
     * the same text overwrite earlier ones. A missing file or a parse failure gives an empty map.
     */
    public static HashMap<String, Boolean> getNameMap(String xmlTag, File xml) {
        HashMap<String, Boolean> nameMap = new HashMap<>();
        if (xml.isFile()) {
            Node node;
            Boolean isDefault;
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                try {
                    // keep the parser from resolving external entities
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // the parser doesn't support these features
                }
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(xml);
                NodeList domElements = document.getElementsByTagName(xmlTag);
                for (int i = 0; i < domElements.getLength(); i++) {

                    node = domElements.item(i);
                    isDefault = false;
                    try {
                        isDefault = Boolean.parseBoolean(node.getAttributes().getNamedItem(XML_DEFAULT_ATTRIBUTE).getNodeValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    nameMap.put(node.getTextContent().toString(), isDefault);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nameMap;
    }

    /**
     * Returns the set of checksums of overlay APKs directly in the folder, so identical APKs count
     * once. A file whose checksum fails adds null.
     */
    public static Set<String> getRroApksCheckSum(String currentFolder) {
        Set<String> checkSums = new HashSet<String>();
        File folder = new File(currentFolder);
        if (folder.isDirectory() && folder.listFiles() != null) {
            for (File file : folder.listFiles()) {
                if (file.getName().endsWith(OVERLAY_APK_FILENAME_EXTENSION)) {
                    checkSums.add(FileUtil.getFileCheckSum(file));
                }
            }
        }
        return checkSums;
    }

    /**
     * Get the first line text content from the file.
     *
     * @param filePath the path we can find the file.
     * @return the first line text content from the file. Null will be returned if the file is null or there is something wrong.
     */
    public static String getTextFromFile(String filePath) {
        // Returns only the first line; null when the file is missing, unreadable or empty.
        BufferedReader reader = null;
        String line = null;
        try {
            reader = new BufferedReader(new FileReader(new File(filePath)));
            line = reader.readLine();
            CMLog.i("CustManager", SUB_TAG + new File(filePath).getAbsoluteFile() + " first line : " + line);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return line;
    }


    /**
     * Unpacks into the target folder, then deletes wallpaper and ringtone zips, whose entries now
     * sit in their subfolders. A missing zip is logged, not thrown.
     */
    static private void handleZipFile(File zipFile, File unzipTargetFolder) throws IOException {
        if (zipFile.isFile()) {
            unzip(zipFile, unzipTargetFolder.getAbsolutePath());
            if (zipFile.getName().contains(FileUtil.WALLPAPER_TYPE)
                    || zipFile.getName().contains(FileUtil.RINGTONE_TYPE)) {
                zipFile.delete();
            }
            CMLog.i("CustManager", SUB_TAG + zipFile.getAbsolutePath() + " unzip to : " + unzipTargetFolder.getAbsolutePath());
        } else {
            CMLog.wtf("CustManager", SUB_TAG + "ATL zip file not existed : " + zipFile.getAbsolutePath());
        }
    }

    /**
     * check if BTL package of phone and shared preferences are equal
     */
    public static boolean isBtlChanged() {
        // A null sCurrentBtlVersion never equals the preference, so it counts as changed. So does
        // a first run, where the preference is still empty.
        boolean bChanged = false;
        Context context = CustManagerApp.getAppContext();
        String prefCustVersion =
                SharedPrefHelper.getSharedPreference(
                        context,
                        "cust_version",
                        "");

        if (!prefCustVersion.equals(sCurrentBtlVersion)) {
            // IF BTL package is changed
            bChanged = true;
        }

        return bChanged;
    }

    /**
     * Check if the BTL version is legal
     *
     */
    public static boolean isBtlVersionLegal() {
        boolean result;
        if (FileUtil.sCurrentBtlVersion == null
                || FileUtil.sCurrentBtlVersion.equals("test")) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * check if phone version and shared preferences are equal
     */
    public static boolean isPhoneVersionChanged() {
        // Computed once per process by comparing version plus sub-version against the
        // phone_version preference; setPhoneVersion resets it to false.
        if (sIsVersionChanged == null) {
            Context context = CustManagerApp.getAppContext();
            String currentPhoneVersion =
                    DeviceInfos.GetInstance(context).getVersion() +
                            DeviceInfos.GetInstance(context).getSubVersion();

            String prefVersion =
                    SharedPrefHelper.getSharedPreference(
                            context,
                            "phone_version",
                            "");

            CMLog.i("CustManager", "phone version changed CurrentVersion:"
                    + currentPhoneVersion + "    version:" + prefVersion);
            sIsVersionChanged = !prefVersion.equals(currentPhoneVersion);
        }
        return sIsVersionChanged;
    }

    /**
     * Update modem config zip files.
     * IO failures and interruptions are logged.
     */
    public static void maintainMcfg(Context context) {
        // Steps run in order: back up the live mcfg_sw, prune mbn zips the BTL already covers, and
        // unpack the rest into a staging mcfg_sw. The staging folder is then merged into the live
        // one, new paths are appended to oem_sw.txt, permissions are fixed and the dig byte is
        // bumped. Finally it waits for calls to end and writes the ATL-complete marker; an IO or
        // interrupt failure stops the sequence at that step and is logged.
        CMLog.i("CustManager", SUB_TAG + "maintain mcfg");

        try {
            // backup mcfg_sw for btl update
            if (FileUtil.MODEM_CONFIG_ROOT_FOLDER_BTL_BACKUP.isDirectory()) {
                // The old backup is removed first so copyDirectory doesn't merge stale files into
                // the fresh copy.
                FileUtils.deleteDirectory(FileUtil.MODEM_CONFIG_ROOT_FOLDER_BTL_BACKUP);
            }
            FileUtils.copyDirectory(MODEM_CONFIG_ROOT_FOLDER,
                    FileUtil.MODEM_CONFIG_ROOT_FOLDER_BTL_BACKUP);

            File mbnDirFile = new File(MBN_DIR);
            if (mbnDirFile.isDirectory() && mbnDirFile.listFiles() != null) {
                String btlVersion = FileUtil.getBtlCustVersion();
                for (File file : mbnDirFile.listFiles()) {
                    String zipFileName = file.getName();
                    // Names must fully match the local modem config form, e.g.
                    // 0007_12345_M_B_0102.zip; anything else is passed to delete().
                    if (!zipFileName.matches(LOCAL_MODEM_CONFIG_ZIP_RE)) {
                        CMLog.i("CustManager", SUB_TAG + "delete format mismatch 8998mcfg : " + file.getAbsolutePath());
                        file.delete();
                        continue;
                    }

                    // The version is the text between the last underscore and .zip, 0102 in that
                    // example.
                    String fileVersion = zipFileName.substring(
                            zipFileName.lastIndexOf("_") + 1,
                            zipFileName.lastIndexOf(".zip"));
                    // The zip is deleted when the BTL's version is greater than or equal to it as
                    // a string, judged by the first rule that applies. With the matrix file, the
                    // per-carrier MCFG version is compared; else with btl_ver.txt,
                    // UpdateWorker.sMbnBtlVersion is used. Otherwise the BTL cust version is
                    // compared against the zip's four-digit prefix.
                    if (new File(JsonUtils.MCFG_CARRIER_MATRIX_PATH).isFile()) {
                        int carrierLen = zipFileName.indexOf("_");
                        // The carrier is the text between the first underscore and the underscore
                        // before the internal model, 12345 in that example.
                        String carrierStr = zipFileName.substring(
                                carrierLen + 1,
                                zipFileName.indexOf("_" + DeviceInfos
                                        .GetInstance(CustManagerApp.getAppContext())
                                        .getInternalModel()));
                        String btlMcfgVersion = JsonUtils.getBtlMcfgVersionByMccMnc(carrierStr);
                        if (btlMcfgVersion.compareTo(fileVersion) >= 0) {
                            file.delete();
                            CMLog.i("CustManager", SUB_TAG + "delete unnecessary 8998mcfg(by modemMatrix) : " + file.getAbsolutePath());
                        }
                    } else if (MBN_BTL_VERSION_FILE.exists()) {
                        // Overwrites btlVersion for the remaining files too.
                        btlVersion = UpdateWorker.sMbnBtlVersion;
                        if (btlVersion.compareTo(fileVersion) >= 0) {
                            file.delete();
                            CMLog.i("CustManager", SUB_TAG + "delete unnecessary 8998mcfg(by btlMCFG) : " + file.getAbsolutePath());
                        }
                    } else if (btlVersion.compareTo(zipFileName.substring(0, 4)) >= 0) {
                        file.delete();
                        CMLog.i("CustManager", SUB_TAG + "delete unnecessary 8998mcfg(by custVersion) : " + file.getAbsolutePath());
                    }
                }
            }

            // unzip mbn files under 'mbn' folder
            File[] pckFilelist = mbnDirFile.listFiles();
            // The folder is listed again after the deletions, so only the surviving zips are
            // unpacked.
            if (pckFilelist != null && pckFilelist.length > 0) {
                HashSet<String> nameSet = new HashSet<String>();
                // Name order puts lower cust version prefixes first, e.g. 0003_ before 0007_. When
                // two zips hold the same entry, the one with the higher prefix is unpacked last
                // and wins.
                Arrays.sort(pckFilelist, NameFileComparator.NAME_COMPARATOR);

                //Delete all the files in /data/misc/cust/mbn/mcfg_sw folder
                if (ATL_MCFG_UNZIP_ROOT_FOLDER.isDirectory()) {
                    // Clears the staging folder so only the current zips contribute.
                    FileUtils.deleteDirectory(ATL_MCFG_UNZIP_ROOT_FOLDER);
                }

                for (File pckFile : pckFilelist) {
                    String pckFileName = pckFile.getName();
                    if (pckFileName.matches(LOCAL_MODEM_CONFIG_ZIP_RE)) {
                        // Uses the private overload, which keeps entry paths, so an entry path
                        // starting with mcfg_sw/ lands in ATL_MCFG_UNZIP_ROOT_FOLDER.
                        unzip(pckFile, pckFile.getParentFile());
                        CMLog.i("CustManager", SUB_TAG + "unzip mbn : " + pckFile.getAbsolutePath());
                    }
                }

                if (ATL_MCFG_UNZIP_ROOT_FOLDER.isDirectory()) {
                    // Recursive list of .mbn files. findNewModemConfig leaves in nameSet only
                    // those not yet in oem_sw.txt, and it runs before the staging folder is merged
                    // into the live one.
                    Collection<File> mbnFiles = FileUtils.listFiles(ATL_MCFG_UNZIP_ROOT_FOLDER, new String[] { "mbn" }, true);
                    findNewModemConfig(MODEM_CONFIG_OEM_SW_TXT, mbnFiles, nameSet);

                    // copy proj files
                    FileUtils.copyDirectoryToDirectory(ATL_MCFG_UNZIP_ROOT_FOLDER, FileUtil.MODEM_CONFIG_ROOT_FOLDER.getParentFile()); // copy mcfg_sw to oem folder

                    // write modem config path in text file
                    if (nameSet.size() > 0) {
                        // Nothing is appended when every .mbn path is already listed.
                        appendStrInFile(nameSet, FileUtil.MODEM_CONFIG_OEM_SW_TXT);
                    }

                    //// file permission setting for subsequent procedure
                    FileUtil.updatePermission(FileUtil.MODEM_CONFIG_ROOT_FOLDER);
                    // Permissions and the dig byte at offset 0 are updated before the marker below
                    // is written.
                    FileUtil.updateDigFile(FileUtil.MODEM_CONFIG_SW_DIG_FILE);

                    // wait for phone call end and copy complete file
                    PhoneState.waitPhoneCallEnd(context, "maintain mcfg");
                    // The static block chooses this marker between the misc and vendor radio
                    // paths.
                    FileUtil.writeModemCompleted(FileUtil.MODEM_CONFIG_ATL_COMPLETE_FILE.getAbsolutePath());

                    FileUtils.deleteDirectory(ATL_MCFG_UNZIP_ROOT_FOLDER);
                    Thread.sleep(6000); // sleep for copy complete

                }
            } // mbn zip files check

        } catch (IOException e) {
            // Runtime exceptions are not caught and reach the caller.
            CMLog.printStackTraceLog(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            CMLog.printStackTraceLog(e);
            e.printStackTrace();
        }
    }

    /**
     * Move the latest files to MEDIA DIR
     *
     * @param unzipFiles files to be moved
     */
    public static List<File> moveLatestFiles(
            List<File> unzipFiles, String mediaFolder) throws IOException {
        // Same as the three-argument form without a backup folder, so temporary files are created
        // in mediaFolder itself.
        return moveLatestFiles(unzipFiles, mediaFolder, null);
    }

    /**
     * Move the latest files to MEDIA DIR
     *
     * @param mediaFolder MEDIA DIR
     * @param backupMediaFolder remove out of date files
     * @param unzipFiles files to be moved
     */
    public static List<File> moveLatestFiles(
            List<File> unzipFiles, String mediaFolder, File backupMediaFolder) throws IOException {
        // Copies each file, leaving the source in place, through a temporary file named by the
        // current time in milliseconds. The bytes are written and synced, then the temp file is
        // renamed to mediaFolder/<source name>. Any failure throws and stops the loop; files
        // copied before it stay but are not returned.
        List<File> moveFiles = new ArrayList<File>();
        FileOutputStream fOut = null;
        FileInputStream fIn = null;
        File tmp = null;

        final int BUFFER_SIZE = 512;
        byte[] buffer = new byte[BUFFER_SIZE];

        File mediaFile = new File(mediaFolder);
        // The media folder is made traversable by everyone and must be a directory afterwards,
        // else an IOException is thrown.
        mediaFile.mkdirs();
        mediaFile.setExecutable(true, false);
        if (mediaFile.isDirectory()) {
            // remove out of date ringtone files
            if (backupMediaFolder != null) {
                // Only first-level entries of the backup folder are deleted. A file at its path is
                // removed and the folder recreated, so it ends up empty.
                if (backupMediaFolder.isDirectory() && backupMediaFolder.listFiles() != null) {
                    for (File file : backupMediaFolder.listFiles()) {
                        file.delete();
                    }
                }

                if (backupMediaFolder.isFile()) {
                    backupMediaFolder.delete();
                }
                backupMediaFolder.mkdirs();
            }

            for (File unzipFile : unzipFiles) {
                try {
                    if (backupMediaFolder != null && backupMediaFolder.isDirectory()) {
                        // The temp file goes into the backup folder when there is one. renameTo
                        // works within one file system only, so that folder must be on the same
                        // one as mediaFolder, or the rename fails with the IOException below.
                        tmp = new File(backupMediaFolder, "" + new Date().getTime());
                    } else {
                        tmp = new File(mediaFolder, "" + new Date().getTime());
                    }
                    CMLog.i("CustManager", "[FileUtil] tmp path:" + tmp.getAbsolutePath());
                    tmp.deleteOnExit();

                    File dest = new File(mediaFile, unzipFile.getName());

                    fOut = new FileOutputStream(tmp);
                    fIn = new FileInputStream(unzipFile);
                    int b;
                    while ((b = fIn.read(buffer)) != -1) {
                        fOut.write(buffer, 0, b);
                    }
                    fOut.flush();
                    // sync forces the bytes to storage before the rename makes the file visible
                    // under its final name.
                    fOut.getFD().sync();

                    if (!tmp.renameTo(dest)) {
                        throw new IOException("failed to rename " + dest.getCanonicalPath());
                    }

                    CMLog.i("CustManager", "[FileUtil] copy " + unzipFile.getAbsolutePath() + " to " + dest.getAbsolutePath());
                    // The copied file is made readable by everyone.
                    dest.setReadable(true, false);
                    moveFiles.add(dest);

                } finally {
                    if (fOut != null) {
                        fOut.close();
                    }
                    if (fIn != null) {
                        fIn.close();
                    }
                    // After a successful rename the temp path no longer exists, so this delete
                    // only removes what a failed copy left behind.
                    if (tmp != null) {
                        tmp.delete();
                    }
                }
            }
        } else {
            throw new IOException("failed to create directory " + mediaFile.getCanonicalPath());
        }

        return moveFiles;
    }

    /**
     * Remove all the unzip folder inside sub folder of CUST_DIR
     */
    public static void removeAllUnzipFolder() {
        // Operation folder in system
        File system_cust = new File(CUST_DIR);
        // Deletes the unzip folder inside each first-level folder of CUST_DIR. A failure is
        // logged, and the next folder is still processed.
        if (system_cust.isDirectory() && system_cust.listFiles() != null) {
            for (File item : system_cust.listFiles()) {
                if (item.isDirectory()) {
                    File unzipFolder = new File(item, "unzip");
                    if (unzipFolder.isDirectory()) {
                        try {
                            FileUtils.deleteDirectory(unzipFolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove all the file and folder under the folder.
     *
     * @param folder the folder you want to deal
     * @param ignoredFilenames the files you don't want to delete.(only available for first level files.)
     */
    private static void removeFileInDir(File folder, String... ignoredFilenames) {
        // Ignored names match first-level entries exactly; deeper files are removed together with
        // their folder.
        if (folder.listFiles() != null) {
            for (File file : folder.listFiles()) {
                String filename = file.getName();

                boolean ignored = false;
                if (ignoredFilenames != null && ignoredFilenames.length > 0) {
                    for (String ignoredFilename : ignoredFilenames) {
                        if (ignoredFilename.equals(filename)) {
                            ignored = true;
                            break;
                        }
                    }
                }

                if (ignored) {
                    continue;
                }

                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    removeFolder(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Remove folder of specified path.
     *
     * @param filePathStr folder to be removed
     * @return if operation is done true will be returned
     */
    public static boolean removeFolder(String filePathStr) {
        // A regular file is deleted and that result returned. Anything else goes to
        // FileUtils.deleteDirectory, which returns without error for a missing path, so a missing
        // path yields true.
        boolean result = true;

        File file = new File(filePathStr);
        if (file.isFile()) {
            result = file.delete();
        } else {
            try {
                FileUtils.deleteDirectory(file);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Remove all files and sub folders except the folder name you want to keep.
     *
     * @param folderPathStr the folder path you want to check.
     * @param keepFolderName the folder name you want to keep.
     */
    public static void removeFolderButBeside(String folderPathStr, String keepFolderName) {
        // First-level files are always deleted, and only a subfolder named keepFolderName
        // survives, with its contents untouched. A file at folderPathStr itself is deleted.
        File file = new File(folderPathStr);
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            if (file.listFiles() != null) {
                for (File item : file.listFiles()) {
                    if (item.isFile()) {
                        item.delete();
                    } else if (item.isDirectory() && !item.getName().equals(keepFolderName)) {
                        removeFolder(item.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Remove files by the file extension in specified folder.
     *
     * @param folderPath the folder path you want to check.
     * @param deletedFileExtension file extension you want to delete.
     * @return If removing successful, will return true.
     */
    public static boolean removeTargetDirFiles(String folderPath, String deletedFileExtension) {
        // Returns false if any matching file can't be deleted, but keeps going; a missing folder
        // returns true.
        boolean succeed = true;
        File folder = new File(folderPath);

        if (folder.isDirectory() && folder.listFiles() != null) {
            for (File file : folder.listFiles()) {
                if (file.getName().endsWith(deletedFileExtension)) {
                    if (!file.delete()) {
                        CMLog.wtf("CustManager", "can't remove :" + file.getAbsolutePath());
                        succeed = false;
                    }
                }
            }
        }

        return succeed;
    }

    /**
     * Remove all BTL test data and ATL test data in /data/misc/cust
     *
     * @return if removing successful, will return true.
     */
    public static boolean removeTestData() {
        // The BTL test folder is removed whole; in every other carrier folder only files matching
        // 9999_<name>.zip are deleted. Any failure is logged and makes the result false while the
        // scan continues.
        boolean result = true;
        File custFolder = new File(CUST_DIR);
        if (custFolder.isDirectory() && custFolder.listFiles() != null) {
            for (File carrierFolder : custFolder.listFiles()) {
                if (carrierFolder.isDirectory() && carrierFolder.listFiles() != null) {

                    /**
                     * If we find the folder is BTL test folder, remove all.
                     * If the folder is not BTL test folder, check every file in every folder for ATL test.
                     */
                    if (carrierFolder.getName().equals(BTL_TEST_DIR_NAME)) {
                        if (!removeFolder(carrierFolder.getAbsolutePath())) {
                            CMLog.wtf("CustManager", SUB_TAG + "BTL test folder can't delete : " + carrierFolder.getAbsolutePath());
                            result = false;
                        }
                    } else {
                        /**
                         *  Check if file is ATL test file.
                         */
                        File[] carrierFiles = carrierFolder.listFiles();
                        for (File carrierFile : carrierFiles) {
                            if (carrierFile.getName().matches(FileUtil.ATL_TEST_FILE_RE_FORMAT)) {
                                if (!carrierFile.delete()) {
                                    CMLog.wtf("CustManager", SUB_TAG + "ATL test data can't delete : " + carrierFile.getAbsolutePath());
                                    result = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Restore modem config to system,
     *    MBN & DIG
     *
     * @param restoreModemConfigFolder the folder you want to restore to system.
     * @return if restoring successful, return true.
     */
    public static boolean restoreModemConfig(File restoreModemConfigFolder, int digIndex) {
        // Deletes the live mcfg_sw and renames the given folder into its place, then opens
        // permissions and increases the dig byte at digIndex. Returns true once these steps ran,
        // and false when the argument isn't a directory or an IOException occurs.
        boolean result = false;
        CMLog.i("CustManager", SUB_TAG + "restoreModemConfig() from " + restoreModemConfigFolder.getAbsolutePath());
        try {
            if (restoreModemConfigFolder.isDirectory()) {
                FileUtils.deleteDirectory(MODEM_CONFIG_ROOT_FOLDER);
                restoreModemConfigFolder.renameTo(MODEM_CONFIG_ROOT_FOLDER);
                updatePermission(MODEM_CONFIG_ROOT_FOLDER);
                updateDigFile(MODEM_CONFIG_SW_DIG_FILE, digIndex);
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * set phone current version to share preferences
     */
    public static void setPhoneVersion() {
        // Stores version plus sub-version under phone_version, the value isPhoneVersionChanged
        // compares with.
        Context context = CustManagerApp.getAppContext();
        String phone_full_version =
                DeviceInfos.GetInstance(context).getVersion() +
                        DeviceInfos.GetInstance(context).getSubVersion();
        SharedPrefHelper.setSharedPreference(context, "phone_version", phone_full_version);
        sIsVersionChanged = false;
    }

    /**
     * Make BTL mbn files take effect.
     *
     * @param unzipFiles the mbn files to be taken effect.
     * @throws IOException  writing the config or complete file failed.
     */
    public static void takeBtlMbnEffect(List<File> unzipFiles) throws IOException {
        // The MBN list is written before the copy-complete marker.
        writeModemConfig(unzipFiles);
        writeModemCompleted(MODEM_COPY_COMPLETED_FILE);
    }

    /**
     * Unzip latest ATL files for specified carriers.
     *
     * @param carriers The carriers you want to unzip files.
     * @throws IOException  zip files unzip fail
     */
    public static void unZipLatestAtl(String[] carriers) throws IOException {
        // For each carrier, the unzip folder is cleared except for ringtones, then only the newest
        // of each kind of ATL zip is unpacked. Device MBN and MCFG zips are chosen by modem
        // version per carrier, modem config zips by version across all carriers, and other zips by
        // cust version per name. When the first two carriers share a prefix, their APN or common
        // carrier-config zips are picked once across both.
        Pattern atlFilePattern = Pattern.compile(ATL_FILE_RE_FORMAT);
        // Device MBN and MCFG zips carry a four-digit cust prefix plus the device pattern with \w*
        // as the carrier. Group 1 is still the carrier and group 2 the version, because the prefix
        // adds no group.
        Pattern atlMBNPattern = Pattern.compile("\\d{4}_" + String.format(MBN_CARRIER_RE_FORMAT, "\\w*") + ".zip");
        Pattern atlMCFGPattern = Pattern.compile("\\d{4}_" + String.format(MCFG_CARRIER_RE_FORMAT, "\\w*") + ".zip");
        Pattern atlMODEMPattern = Pattern.compile("\\d{4}_" + MODEM_CONFIG_ZIP_RE);
        CMLog.i("CustManager", SUB_TAG + "atlMBNPattern:" + atlMBNPattern);
        CMLog.i("CustManager", SUB_TAG + "atlMCFGPattern:" + atlMCFGPattern);
        // Shared across all carriers and keyed by the carrier code in the file name. A modem
        // config zip found in several carrier folders is therefore unpacked once, at its newest
        // version, into the unzip folder next to it.
        Map<String, File> newCarrierModemMap = new HashMap<String, File>();

        // find common RRO file
        File targetAPNFile = null;
        File targetCommonMccCCFile = null;
        String commonMCCCC = null;
        boolean hasSameMCCMNC = false;
        boolean hasSameMCCCC = false;
        if (carriers != null) {
            if (carriers.length > 1) {
                // Only the first two carriers are compared. A shared three-character prefix, e.g.
                // 111222 and 111333 giving 111, enables the common carrier-config handling, and a
                // shared six-character prefix enables the shared APN handling.
                if (carriers[0].length() > 2 && carriers[1].length() > 2
                        && carriers[0].substring(0, 3).equals(carriers[1].substring(0, 3))) {
                    hasSameMCCCC = true;
                    commonMCCCC = carriers[0].substring(0, 3);
                }
                if (carriers[0].length() > 5 && carriers[1].length() > 5
                        && carriers[0].substring(0, 6).equals(carriers[1].substring(0, 6))) {
                    CMLog.i("CustManager", SUB_TAG + "the same MCC MNC : " + carriers[0].substring(0, 6));
                    hasSameMCCMNC = true;
                }
            }
        }

        for (int i = 0; i < carriers.length; i++) {
            File atlDirFile = new File(String.format(ATL_CARRIER_DIR_FORMAT, carriers[i]));
            Map<String, String> newestZip = new HashMap<String, String>(); // ATL unzip targets
            Map<String, String> carrierModemMap = new HashMap<String, String>();
            File unzipFolder = new File(String.format(ATL_CARRIER_UNZIP_DIR_FORMAT, carriers[i]));

            // A file occupying the unzip path is deleted so mkdirs can create the folder.
            if (unzipFolder.isDirectory()) {
                // clear unzip folder without deleting the ringtone folder
                removeFolderButBeside(unzipFolder.getAbsolutePath(), RINGTONE_NAME);
            } else {
                unzipFolder.delete();
            }

            // create folder for unzip and give it read and list permission
            unzipFolder.mkdirs();
            // The unzip folder is created and opened for traversal even for carriers without an
            // ATL folder, leaving it empty.
            if (unzipFolder.isDirectory()) {
                unzipFolder.setExecutable(true, false);
            }

            if (carriers[i].isEmpty() || !atlDirFile.isDirectory() || atlDirFile.listFiles() == null) {
                continue;
            }

            CMLog.i("CustManager", SUB_TAG + "unZipLatestAtl() carrier=" + carriers[i]);
            for (File atlFile : atlDirFile.listFiles()) {
                String atlFileName = atlFile.getName();

                // match file name format
                Matcher matcher = atlFilePattern.matcher(atlFileName);
                // Only names matching ATL_FILE_RE_FORMAT are considered; version is the four-digit
                // prefix and fileString the rest without .zip.
                if (matcher.matches()) {
                    CMLog.i("CustManager", SUB_TAG + "Candidate file:" + atlFileName);
                    String version = matcher.group(ZIP_MATCHER_CUST_VERSION_GROUP);

                    String fileString = matcher.group(ZIP_MATCHER_MODEM_FILE_GROUP);
                    Matcher mbnMatcher = atlMBNPattern.matcher(atlFileName);
                    Matcher mcfgMatcher = atlMCFGPattern.matcher(atlFileName);
                    Matcher modemMatcher = atlMODEMPattern.matcher(atlFileName);
                    // MBN and MCFG zips are tracked per carrier code by modem version; the cust
                    // version prefix plays no part in choosing among them.
                    if (mbnMatcher.matches()) {
                        updateNewestModemZipFile(carrierModemMap, atlFileName,
                            mbnMatcher.group(MODEMFILE_MATCHER_CARRIER_GROUP),
                            mbnMatcher.group(MODEMFILE_MATCHER_VERSION_GROUP),
                            atlMBNPattern, version);
                    } else if (mcfgMatcher.matches()) {
                        updateNewestModemZipFile(carrierModemMap, atlFileName,
                            mcfgMatcher.group(MODEMFILE_MATCHER_CARRIER_GROUP),
                            mcfgMatcher.group(MODEMFILE_MATCHER_VERSION_GROUP),
                            atlMCFGPattern, version);
                    } else if (modemMatcher.matches()) {
                        updateNewestModemZipFile(newCarrierModemMap, new File(atlDirFile, atlFileName),
                            modemMatcher.group(MODEMFILE_MATCHER_CARRIER_GROUP),
                            modemMatcher.group(MODEMFILE_MATCHER_VERSION_GROUP),
                            atlMODEMPattern, version);
                    } else { // keep only the newest version of other ATL files
                        // Names ending in these modem suffixes that didn't fit the device patterns
                        // are neither tracked nor unpacked.
                        if (atlFileName.endsWith("_mcfg_sw.mbn.zip")
                            || atlFileName.endsWith("_mcfg.xml.zip")) {
                            // skip
                        } else {
                            // newestZip keeps the highest cust version per name part, e.g.
                            // 0002_x.zip and 0005_x.zip leave x mapped to 0005.
                            String currentVersion = newestZip.get(fileString);
                            if (currentVersion == null) { //  must be the first one
                                newestZip.put(fileString, version);
                            } else if (version.compareTo(currentVersion) > 0) {
                                // For the second carrier, an overlay APK name keeps the first
                                // version recorded; later higher versions are not taken.
                                if (i == 1 && fileString.endsWith(OVERLAY_APK_FILENAME_EXTENSION)) {
                                    // skip
                                } else {
                                    newestZip.put(fileString, version);
                                }
                            }
                        }
                    }
                }
            }

            CMLog.i("CustManager", SUB_TAG + "carrierModemMap.size()= " + carrierModemMap.size());

            // unzip the latest modem zip file of each carrier
            for (String key : carrierModemMap.values()) {
                // Map values are file names relative to this carrier's ATL folder.
                File latestZip = new File(atlDirFile, key);
                handleZipFile(latestZip, unzipFolder);
            }

            CMLog.i("CustManager", SUB_TAG + "newestZip.size()= " + newestZip.size());

            // unzip the latest zip files
            for (Map.Entry<String, String> entry : newestZip.entrySet()) {
                String carString = entry.getKey(); // file name part
                String verString = entry.getValue(); // version

                // The zip name is rebuilt from version and name part, e.g. 0005 and apns-conf.xml
                // give 0005_apns-conf.xml.zip.
                File latestZip = new File(atlDirFile, "" + verString + "_" + carString + ".zip");

                // With a shared six-character prefix, APN zips aren't unpacked per carrier. The
                // greatest name across carriers is chosen and unpacked once, after the loop, into
                // the unzip folder of the carrier it came from.
                if (hasSameMCCMNC == true
                        && latestZip.getName().matches(APN_ZIP_FILE_NAME)) {
                    // find the latest APN zip of all carriers
                    if (targetAPNFile == null) {
                        targetAPNFile = latestZip;
                    } else if (latestZip.getName().compareTo(targetAPNFile.getName()) > 0) {
                        targetAPNFile = latestZip;
                    }
                } else if (hasSameMCCCC == true
                        && latestZip.getName().matches(String.format(COMMON_MCC_CC_FULL_ZIP_FILE_NAME_FORMAT, commonMCCCC))) {
                    // With a shared three-character prefix, the common carrier-config full APK zip
                    // for that prefix is chosen the same way and unpacked once after the loop.
                    CMLog.i("CustManager", "the same common mcc:" + commonMCCCC);
                    if (targetCommonMccCCFile == null) {
                        targetCommonMccCCFile = latestZip;
                    } else if (latestZip.getName().compareTo(targetCommonMccCCFile.getName()) > 0) {
                        targetCommonMccCCFile = latestZip;
                    }
                } else {
                    handleZipFile(latestZip, unzipFolder);
                }
            } // for: newestZip
        }

        if (newCarrierModemMap.size() > 0) {
            CMLog.i("CustManager", SUB_TAG + "newCarrierModemMap.size()= " + newCarrierModemMap.size());
            for (File key : newCarrierModemMap.values()) {
                handleZipFile(key, new File(key.getParentFile(), "unzip"));
            }
        }

        if (targetAPNFile != null) {
            CMLog.i("CustManager", SUB_TAG + "targetAPNFile = " + targetAPNFile.getAbsolutePath());
            handleZipFile(targetAPNFile, new File(targetAPNFile.getParentFile(), "unzip"));
        }
        if (targetCommonMccCCFile != null) {
            CMLog.i("CustManager",
                    SUB_TAG + "targetCommonMccCCFile = " + targetCommonMccCCFile.getAbsolutePath());
            handleZipFile(targetCommonMccCCFile, new File(targetCommonMccCCFile.getParentFile(), "unzip"));
        }
    }

    /**
     * Unzip the zip file
     *
     * @param zip the zip file you want to unzip
     * @param outputDir target directory for unzipping
     * @throws IOException  zip file unzip fail, or an entry outside outputDir
     */
    @SuppressWarnings("rawtypes")
    private static void unzip(File zip, File outputDir) throws IOException {
        // Keeps each entry's relative path under outputDir. Every target is checked before any
        // folder is made or byte written, so an entry like ../x stops the unzip with an
        // IOException, while entries already written stay.
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                File file = checkInside(new File(outputDir, entry.getName()), outputDir);
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry);
                            OutputStream out = new FileOutputStream(file)) {
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
    }

    /** The file of a zip entry, or an IOException when the entry's name leads out of the folder. */
    private static File checkInside(File file, File folder) throws IOException {
        // Compares canonical paths with a separator appended, so for folder /a/b the file /a/b/c
        // passes but /a/bc and /a/b itself fail.
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new IOException("zip entry outside " + folder + ": " + file);
        }
        return file;
    }

    /**
     * Unzip one zip file into target folder.
     *
     * @param inputFile The zip file you want to unzip.
     * @param unzipPath The path you want to store the unzip files.
     * @throws IOException  zip files unzip fail
     */
    public final static void unzip(File inputFile, String unzipPath) throws IOException {
        // Routes each entry by its own name and the zip's name, and checks every target path stays
        // under unzipPath before anything is written.
        String zipFileName = inputFile.getName();

        File targetFolderFile = new File(unzipPath);
        // Remove a file that occupies the target folder path.
        if (targetFolderFile.isFile()) {
            targetFolderFile.delete();
        }

        targetFolderFile.mkdirs();
        // The parent and the target folder are made traversable by everyone, as are any folders
        // created for entries below.
        targetFolderFile.getParentFile().setExecutable(true, false);
        targetFolderFile.setExecutable(true, false);

        try (ZipFile zipFile = new ZipFile(inputFile)) {
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (!entry.isDirectory()) {
                    File targetFile;
                    String entryName = entry.getName();
                    // CarrierConfig_RRO entries lose their first path segment and go under
                    // unzipPath/common, e.g. CarrierConfig_RRO/x/y.apk lands at
                    // unzipPath/common/x/y.apk. A name without a slash keeps its whole name, since
                    // indexOf gives -1.
                    if (entryName.startsWith("CarrierConfig_RRO")) {
                        targetFile = new File(unzipPath + BTL_TEST_CARRIER_CONFIG_DIR_NAME,
                                entryName.substring(entryName.indexOf("/") + 1));

                    } else if (entryName.startsWith("Generic_RRO")
                            || entryName.startsWith("MCFG")
                            || entryName.startsWith("APN")) {
                        // Generic_RRO, MCFG and APN entries lose only their first segment, e.g.
                        // APN/apns-conf.xml lands at unzipPath/apns-conf.xml.
                        targetFile = new File(unzipPath, entryName.substring(entryName.indexOf("/") + 1));
                        // Support for Ringtone
                    } else if (zipFileName.contains(RINGTONE_TYPE)
                            || entryName.contains(RINGTONE_XML_FILE_NAME)) {
                        // Rules are checked in order. A ringtone zip name or a ringtone.xml entry
                        // sends the entry, with its path kept, to the ringtone subfolder; the
                        // wallpaper rule below works the same way.
                        targetFile = new File(unzipPath + "/" + RINGTONE_NAME, entryName);
                        // Support for Wallpaper
                    } else if (zipFileName.contains(WALLPAPER_TYPE)
                            || entryName.contains(WALLPAPER_XML_FILE_NAME)) {
                        targetFile = new File(unzipPath + "/" + WALLPAPER_NAME, entryName);
                    } else if (entryName.contains("_mcfg")) {
                        // The entry name is ignored; output is named after the zip without its
                        // version prefix and .zip, e.g. 0004_ROW_M_12_mcfg.xml.zip gives
                        // ROW_M_12_mcfg.xml. Several such entries in one zip therefore write the
                        // same file.
                        int mcfgHeadPosition = zipFileName.indexOf("_") + 1;
                        String mcfgTailName = zipFileName.substring(mcfgHeadPosition, zipFileName.lastIndexOf(".zip"));
                        targetFile = new File(unzipPath, mcfgTailName); // zip name without version prefix and ".zip"
                    } else {
                        targetFile = new File(unzipPath, entryName);
                    }
                    // Checked against the canonical target folder before parent folders are
                    // created or data written.
                    checkInside(targetFile, targetFolderFile);

                    if (!targetFile.getParentFile().exists()) {
                        targetFile.getParentFile().mkdirs();
                        targetFile.getParentFile().setExecutable(true, false);
                    }
                    try (InputStream in = zipFile.getInputStream(entry);
                            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                        byte[] buf = new byte[8192];
                        while (true) {
                            int size = in.read(buf);
                            if (-1 == size) {
                                break;
                            }
                            out.write(buf, 0, size);
                        }
                    }
                    // Unpacked files are made readable by everyone.
                    targetFile.setReadable(true, false);
                }
            }
        }
    }

    /**
     * Increases the byte at offset 0.
     */
    public static void updateDigFile(File digFile) throws IOException {
        updateDigFile(digFile, 0);
    }

    /**
     * Reads the byte at digIndex and writes it back plus one, wrapping at the byte limit: 0x7F
     * becomes 0x80 and 0xFF becomes 0x00. Mode rw creates a missing file empty, and reading past
     * its end then throws EOFException.
     */
    public static void updateDigFile(File digFile, int digIndex) throws IOException {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(digFile, "rw")) {
            // update .dig
            randomAccessFile.seek(digIndex); // position
            byte old_value = randomAccessFile.readByte();
            randomAccessFile.seek(digIndex); // position
            randomAccessFile.writeByte((byte) ++old_value);
        }

        CMLog.i("CustManager", SUB_TAG + "update Dig File");
    }

    /**
     * Keeps in the map, per carrier key, the file whose version is greatest as a string; on a tie
     * the stored file stays. The stored file's version is read again from its name with the same
     * pattern, and equal-length digit strings compare numerically, e.g. 0102 beats 0099.
     */
    private static void updateNewestModemFile(Map<String, File> newestFileMap,
            File modemFile, String carrierName, String version, Pattern carrierModemFilePattern) {
        File newestVersionFile = newestFileMap.get(carrierName);
        if (newestVersionFile == null) {
            newestFileMap.put(carrierName, modemFile);
            CMLog.i("CustManager",
                    SUB_TAG + "add new modemFile "
                    + carrierName + ":" + modemFile.getAbsolutePath());
        } else {
            String newestVersionString = getModemVersion(
                    newestVersionFile.getName(), carrierModemFilePattern);

            if (newestVersionString.compareTo(version) < 0) {
                newestFileMap.put(carrierName, modemFile);
                CMLog.i("CustManager",
                        SUB_TAG + "overwrite modemFile "
                        + carrierName + ":   new=" + modemFile.getAbsolutePath()
                        + " old=" + newestVersionFile.getAbsolutePath());
            } else {
                CMLog.i("CustManager",
                        SUB_TAG + "keep modemFile "
                        + carrierName + ":   new=" + modemFile.getAbsolutePath()
                        + " old=" + newestVersionFile.getAbsolutePath());
            }
        }
    }

    /**
     * Same selection as updateNewestModemFile, for zip files; cust_version does not affect the
     * choice.
     */
    private static void updateNewestModemZipFile(Map<String, File> newestFileMap,
            File modemZipFile, String carrierName, String version, Pattern carrierModemFilePattern, String cust_version) {
        File newestVersionFile = newestFileMap.get(carrierName);
        if (newestVersionFile == null) {
            newestFileMap.put(carrierName, modemZipFile);
            CMLog.i("CustManager",
                    SUB_TAG + "add new modemZipFile "
                    + carrierName + ":" + modemZipFile.getAbsolutePath());
        } else {
            String newestVersionString = getModemVersion(
                    newestVersionFile.getName(), carrierModemFilePattern);

            if (newestVersionString.compareTo(version) < 0) {
                newestFileMap.put(carrierName, modemZipFile);
                CMLog.i("CustManager",
                        SUB_TAG + "overwrite modemZipFile "
                        + carrierName + ":   new=" + modemZipFile.getAbsolutePath()
                        + " old=" + newestVersionFile.getAbsolutePath());
            } else {
                CMLog.i("CustManager",
                        SUB_TAG + "keep modemFile "
                        + carrierName + ":   new=" + modemZipFile.getAbsolutePath()
                        + " old=" + newestVersionFile.getAbsolutePath());
            }
        }
    }

    /**
     * Variant that stores bare file names, which unZipLatestAtl later resolves against the
     * carrier's ATL folder.
     */
    private static void updateNewestModemZipFile(Map<String, String> newestFileMap,
            String modemZipFile, String carrierName, String version, Pattern carrierModemFilePattern, String cust_version) {
        String newestVersionFile = newestFileMap.get(carrierName);
        if (newestVersionFile == null) {
            newestFileMap.put(carrierName, modemZipFile);
            CMLog.i("CustManager",
                    SUB_TAG + "add new modemZipFile "
                    + carrierName + ":" + modemZipFile);
        } else {
            String newestVersionString = getModemVersion(
                    newestVersionFile, carrierModemFilePattern);

            if (newestVersionString.compareTo(version) < 0) {
                newestFileMap.put(carrierName, modemZipFile);
                CMLog.i("CustManager",
                        SUB_TAG + "overwrite modemZipFile "
                        + carrierName + ":   new=" + modemZipFile
                        + " old=" + newestVersionFile);
            } else {
                CMLog.i("CustManager",
                        SUB_TAG + "keep modemFile "
                        + carrierName + ":   new=" + modemZipFile
                        + " old=" + newestVersionFile);
            }
        }
    }

    /**
     * Includes targetFolder itself: every folder becomes readable and traversable by everyone and
     * every file readable, while write permissions are left alone. A non-directory argument does
     * nothing.
     */
    public static void updatePermission(File targetFolder) {
        if (targetFolder.isDirectory()) {
            @SuppressWarnings("unchecked")
            Collection<File> fileList = FileUtils.listFilesAndDirs(targetFolder, TrueFileFilter.INSTANCE, DirectoryFileFilter.INSTANCE);

            if (fileList != null && fileList.size() > 0) {
                for (File file : fileList) {

                    if (file.isDirectory()) {
                        file.setExecutable(true, false);
                        file.setReadable(true, false);
                    } else if (file.isFile()) {
                        file.setReadable(true, false);
                    }
                }
            }
        }
    }

    public static void writeModemCompleted(String completeFilePath) throws IOException {
        File completeFile = new File(completeFilePath);
        PrintWriter write = new PrintWriter(completeFile);
        write.println("1");
        write.flush();
        write.close();

        completeFile.setReadable(true, false);

        CMLog.i("CustManager", SUB_TAG + "writeModemCompleted()");
    }

    /**
     * Truncates MODEM_CONFIG_FILE and writes one line per file, made of its parent folder name and
     * file name, e.g. .../mcfg_sw/ROW/a.mbn gives ROW/a.mbn.
     */
    private static void writeModemConfig(List<File> newMbnFiles) throws IOException {
        File mbnConfigFile = new File(MODEM_CONFIG_FILE);
        PrintWriter write = new PrintWriter(mbnConfigFile);

        for (File file : newMbnFiles) {
            write.println(file.getParentFile().getName() + File.separator + file.getName());
        }

        write.flush();
        write.close();

        mbnConfigFile.setReadable(true, false);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // sub class
    ///////////////////////////////////////////////////////////////////////////////////
    public static class ModemConfigZipFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Whole-name match, so text before or after the pattern is rejected.
            return pathname.getName().matches(LOCAL_MODEM_CONFIG_ZIP_RE);
        }
    }

    /**
     * Accepts files whose bare name fully matches the pattern; findLatestCarrierModemFiles passes
     * it to listFiles for each searched folder.
     */
    static class PatternFileFilter implements FileFilter {
        Pattern mCarrierMbnFilePattern;

        PatternFileFilter(Pattern carrierMbnFilePattern) {
            mCarrierMbnFilePattern = carrierMbnFilePattern;
        }

        @Override
        public boolean accept(File file) {
            return mCarrierMbnFilePattern.matcher(file.getName()).matches();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // zip utility
    ///////////////////////////////////////////////////////////////////////////////////
    public static void zip(String[] fileList, String saveAbsoluteFileName) {
        // Writes a flat archive in which each entry is named by the text after the last slash of
        // its path, so two inputs with the same base name clash and the second putNextEntry
        // throws. Any exception is printed and the partial output file deleted; the caller gets no
        // signal.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(saveAbsoluteFileName)))) {
            byte[] data = new byte[8192];

            for (int i = 0; i < fileList.length; i++) {
                CMLog.v("CustManager", "Adding: " + fileList[i] + " into" + saveAbsoluteFileName);
                try (BufferedInputStream originStream = new BufferedInputStream(new FileInputStream(fileList[i]), 8192)) {
                    ZipEntry entry = new ZipEntry(fileList[i].substring(fileList[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = originStream.read(data, 0, 8192)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }

            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            new File(saveAbsoluteFileName).delete(); // no partial archive
        }
    }
}
