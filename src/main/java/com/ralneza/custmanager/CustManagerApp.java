/*
 * Holds process-wide state for the app and reads its JSON configuration files. getCMConfig and
 * getCMServer each choose a file by preferring the system etc path and falling back to the product
 * etc path only when the system file is not a regular file. They then hand that path to getConfig,
 * which parses the file through readConfig and returns the key's value or a default. isFTMMode,
 * isNewMbnMode and getCMServer compute their result once and cache it in a static field for the
 * rest of the process. onCreate stores the base context, so getAppContext returns null until the
 * Application has been created.
 */
package com.ralneza.custmanager;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.DeviceInfos;
import com.ralneza.custmanager.utils.FileUtil;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.SimUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CustManagerApp extends Application {

    //==============================
    // Configuration keys
    //==============================
    private static String CONFIG_KEY_CM_SERVER = "CMServer";

    //==============================
    // Configurations
    //==============================
    private static final String DEFAULT_CM_SERVER = "https://cps.c2dms.com";

    /**
     * Set in onCreate; null before then.
     */
    private static Context sContext = null;

    /**
     * Forced back to false on every onCreate, so it never survives a process restart.
     */
    public static boolean sDebugMode = false;

    /**
     * A global flag used to know if CM is reset,
     * don't do anything if it's true.
     */
    public static boolean sResetMode = false;

    public static final java.lang.String TAG = "CustManager";

    public static final java.lang.String SYSTEM_PROPERTY_BOOT_MODE = "ro.bootmode";

    public static final java.lang.String FTM_BOOT_MODE_VALUE = "2";

    /**
     * Cache for the trimmed boot mode property; null means it has not been read yet.
     */
    private static String sBootMode = null;

    /**
     * Boxed so that null can mean "not checked yet"; isNewMbnMode fills it on the first call and
     * never re-checks the marker files.
     */
    public static Boolean sNewMbnMode = null;

    /**
     * Configuration inside system partition has higher priority
     */
    public static final java.lang.String CUSTMANAGER_CONFIG_PATH = "/system/etc/CustManager.config";

    /**
     * Used by getCMConfig only when the system path is not a regular file and this one is.
     */
    public static final java.lang.String CUSTMANAGER_P_CONFIG_PATH = "/system/product/etc/CustManager.config";

    public static final java.lang.String PRODUCT_CONFIG_PATH = "/system/etc/RalnezaCloud.config";

    /**
     * Used by getCMServer only when the system product config is not a regular file and this one
     * is.
     */
    public static final java.lang.String PRODUCT_P_CONFIG_PATH = "/system/product/etc/RalnezaCloud.config";

    /**
     * Once getCMServer sets it, it is never reread, so a changed config file takes effect only in
     * a new process.
     */
    private static String sCMServer = null;

    public static Context getAppContext() {
        return sContext;
    }


    /**
     * Get CustManager configuration inside CustManager.config by given key
     * @param key     Key of the configuration
     * @param defVal  Default value
     * @return        configuration
     */
    public static String getCMConfig(String key, String defVal) {
        // If neither file exists, the system path is still passed on, readConfig fails to open it,
        // and defVal comes back.
        String configPath = CUSTMANAGER_CONFIG_PATH;
        File fileSystem = new File(CUSTMANAGER_CONFIG_PATH);
        if (!fileSystem.isFile()) {
            File fileProduct = new File(CUSTMANAGER_P_CONFIG_PATH);
            if (fileProduct.isFile()) {
                configPath = CUSTMANAGER_P_CONFIG_PATH;
            }
        }
        return getConfig(configPath, key, defVal);
    }

    /**
     * Calling getConfig and assign it to a global static string
     * @return CM server name
     */
    public static String getCMServer() {
        // Only the first call reads the file; later calls just log and return the cached value.
        if (sCMServer == null) {
            String configPath = PRODUCT_CONFIG_PATH;
            File fileSystem = new File(PRODUCT_CONFIG_PATH);
            if (!fileSystem.isFile()) {
                File fileProduct = new File(PRODUCT_P_CONFIG_PATH);
                if (fileProduct.isFile()) {
                    configPath = PRODUCT_P_CONFIG_PATH;
                }
            }

            sCMServer = getConfig(configPath, CONFIG_KEY_CM_SERVER, DEFAULT_CM_SERVER);
        }

        StringBuilder msg = new StringBuilder();
        msg.append("CMServer=");
        msg.append(sCMServer);
        CMLog.i(CustManagerApp.TAG, msg.toString());
        return sCMServer;
    }

    /**
     * Returns defVal when the file cannot be opened, is empty, is not valid JSON, lacks the key,
     * holds an empty string for it, or getString throws. Otherwise it returns the string value.
     */
    public static final java.lang.String getConfig(String cfgFile, String cfgKey, String defVal) {
        JSONObject conf = readConfig(cfgFile);
        if (conf != null) {
            try {
                if (conf.has(cfgKey) && !TextUtils.isEmpty(conf.getString(cfgKey))) {
                    String cfgVal = conf.getString(cfgKey);
                    StringBuilder msg = new StringBuilder();
                    msg.append("[CustManagerApp] config ");
                    msg.append(cfgKey);
                    msg.append(":");
                    msg.append(cfgVal);
                    CMLog.v(TAG, msg.toString());
                    return cfgVal;
                } else {
                    return defVal;
                }
            } catch (Exception e) {
                StringBuilder msg = new StringBuilder();
                msg.append("[CustManagerApp]  got exception:");
                msg.append(e.getMessage());
                CMLog.w(TAG, msg.toString());
                e.printStackTrace();
            }

            return defVal;
        } else {
            return defVal;
        }
    }

    /**
     * Reads the ro.bootmode property once, trimming whitespace, and reports true only on an exact
     * match with FTM_BOOT_MODE_VALUE. An unset property yields the fallback passed here and so
     * gives false.
     */
    public static boolean isFTMMode() {
        // lazy init default value
        if (sBootMode == null) {
            sBootMode = DeviceInfos.getSystemProperty(SYSTEM_PROPERTY_BOOT_MODE, "").trim();
        }
        return FTM_BOOT_MODE_VALUE.equals(sBootMode);
    }

    /**
     * True when either marker file exists, checking the misc path first. The result is cached, so
     * a marker created later in the same process is not seen.
     */
    public static boolean isNewMbnMode() {
        if (sNewMbnMode == null) {
            File marker = new File("/data/misc/radio/atl_complete");
            sNewMbnMode = marker.exists();
            if (!sNewMbnMode) {
                File marker1 = new File("/data/vendor/radio/atl_complete");
                sNewMbnMode = marker1.exists();
            }
        }
        return sNewMbnMode;
    }

    /**
     * Concatenates every line of the file with no separator and parses the result. Returns null
     * when nothing was read or parsing fails.
     */
    private static final JSONObject readConfig(String cfgFile) {

        File file = new File(cfgFile);
        StringBuilder builder = new StringBuilder();
        BufferedReader bufReader = null;
        try {
            // Read content of the configuration
            bufReader = new BufferedReader(new FileReader(file));
            String strLine = bufReader.readLine();
            while (strLine != null) {
                builder.append(strLine);
                strLine = bufReader.readLine();
            }
        } catch (Exception e) {
            CMLog.d(TAG, "readConfig(): cannot read config file, use default. ");
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If content of the configuration is empty
        if (builder.length() == 0)
            return null;

        // Return JSONObject
        try {
            return new JSONObject(builder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate() {

        // The context must be stored before CMLog.initFromApp and before the BTL check, because
        // setSharedPreference below receives getAppContext().
        super.onCreate();

        // Initialize static variables

        sDebugMode = false;

        // Get and save global context
        sContext = getBaseContext();

        CMLog.initFromApp(sContext);

        CMLog.i(CustManagerApp.TAG, "cust BTL version : " + FileUtil.getBtlCustVersion());

        CMLog.i(CustManagerApp.TAG, "real BTL version : " + FileUtil.getBtlVersion());

        CMLog.i(CustManagerApp.TAG, "9.0010.09 current:" + DeviceInfos
                .getSystemProperty(FileUtil.SYS_PROPERTY_CURRENT_FOLDER) + "  update" +
                DeviceInfos.getSystemProperty(FileUtil.SYS_PROPERTY_UPDATE_FOLDER));


        // When FileUtil reports a BTL change, older ATL packs and the applied-SIM record are
        // cleared, and the current BTL version is saved under cust_version.
        if (FileUtil.isBtlChanged()) {
            FileUtil.deleteAtlOlderPack();
            SimUtils.deleteSimApplied();
            SharedPrefHelper.setSharedPreference(CustManagerApp.getAppContext(), "cust_version",
                    FileUtil.getBtlVersion());
        }
    }
}
