/*
 * Builds check-request JSON from fixed values, reads JSON text from a plain file or from the first
 * entry of a zip, and looks up customization and modem-config versions in two matrix files on
 * disk. The request builders share getCommonJson and getLocation. The version lookups read their
 * matrix through loadJSONFromFile and return "0000" when the file is absent, the key is missing or
 * parsing throws JSONException. A DeviceInfos instance is fetched once when the class loads.
 */
package com.ralneza.custmanager.utils;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.services.CheckService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = "CustManager";

    public static final String MODEL = "model";
    public static final String SKUID = "skuid";
    public static final String PROJECT = "project";
    public static final String CUST_VERSION = "custVersion";
    public static final String RESPONSE_RESULT = "result";
    public static final String RESPONSE_STATUS = "status";
    public static final String RESPONSE_MESSAGE = "message";
    public static final String FILENAME = "fileName";
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String DEVICE_VERSION = "deviceVersion";
    public static final String DEVICE_SUB_VERSION = "deviceSubVersion";
    public static final String DEVICE_ID = "deviceId";
    public static final String LOCATION = "location";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String MCC_PLMN = "mccPlmn";
    public static final String MNC_PLMN = "mncPlmn";
    public static final String LAC = "lac";
    public static final String CELL_ID = "cellId";
    public static final String PUSH_TASK_ID = "pushTaskId";
    public static final String MCC = "mcc";
    public static final String MNC = "mnc";

    /**
     * getBtlCustversionByCarrier parses this file as a JSON object keyed by carrier id.
     */
    public static final String CARRIER_MATRIX_PATH = FileUtil.BTL_DIR + "/" + "carrierMatrix";

    /**
     * getBtlMcfgVersionByMccMnc parses this file as JSON, despite its .txt name.
     */
    public static final String MCFG_CARRIER_MATRIX_PATH = FileUtil.MODEM_FILE_PATH + "/" + "fih_atl/modem_config/mcfg_sw/btl_arr.txt";

    private static DeviceInfos sDeviceInfos;

    static {
        // Runs once at class load. CustManagerApp.getAppContext() must already return a context by
        // then.
        sDeviceInfos = DeviceInfos.GetInstance(CustManagerApp.getAppContext());
    }

    // Fixed test values for the check request
    public static JSONObject getCommonJson(CheckService.Task task) throws JSONException {

        JSONObject json = new JSONObject();
        json.put(PROJECT, "D1C");
        json.put(MODEL, "00WW");

        // Only ATL_TEST and ATL tasks get skuid, mcc, mnc and custVersion. Other tasks send just
        // project, model and location.
        if (task.equals(CheckService.Task.ATL_TEST) || task.equals(CheckService.Task.ATL)) {
            json.put(SKUID, "600WW");
            json.put(MCC, "466");
            json.put(MNC, "92");
            json.put(CUST_VERSION, "0001");
        }

        json.put(LOCATION, getLocation());

        return json;
    }

    /**
     * Returns the same fixed coordinates and cell identifiers on every call, as a new object each
     * time.
     */
    public static JSONObject getLocation() throws JSONException {
        JSONObject location = new JSONObject();
        location.put(LATITUDE, 22.604624);
        location.put(LONGITUDE, 120.301157);
        location.put(MCC_PLMN, "466");
        location.put(MNC_PLMN, "01");
        location.put(LAC, "10264");
        location.put(CELL_ID, "16555");
        return location;
    }

    /**
     * Putting LOCATION again replaces the object getCommonJson set with an equal new one. The
     * result therefore matches getCommonJson(task), just as getAtlCheckJson does.
     */
    public static JSONObject getTestCheckJson(CheckService.Task task) throws JSONException {
        JSONObject json = getCommonJson(task);
        json.put(LOCATION, getLocation());
        return json;
    }

    public static JSONObject getAtlCheckJson(CheckService.Task task) throws JSONException {
        JSONObject json = getCommonJson(task);
        json.put(LOCATION, getLocation());
        return json;
    }

    /**
     * Reads the file into one buffer sized by available() and decodes it as UTF-8. On IOException
     * it returns "{}", so a caller building a JSONObject from the result gets an empty object
     * rather than an exception.
     */
    public static String loadJSONFromFile(File file) {
        String json = "{}";
        try (InputStream is = new FileInputStream(file)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return json;
        }
        return json;
    }

    /**
     * Decodes only the first zip entry, as UTF-8. Returns null if the file is null or not a
     * regular file, if the zip has no entries, or if reading throws IOException.
     */
    public static String loadJSONFromZipFile(File zipFile) {

        String json = null;

        if (zipFile == null) {
            return json;
        }

        if (!zipFile.isFile()) {
            return json;
        }

        try (ZipInputStream is = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry = is.getNextEntry();
            if (entry != null) {
                StringWriter writer = new StringWriter();
                IOUtils.copy(is, writer, "UTF-8");
                json = writer.toString();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return json;
        }
        return json;
    }

    /**
     * Returns the text after the first hyphen. Example: "46692-123" gives "123", and "46692-"
     * gives "". A null input, or one with no hyphen, gives "".
     */
    public static String getCarrierId(String mccMnc) {
        String carrierId = "";
        if (mccMnc != null) {
            if (mccMnc.contains("-")) {
                try {
                    carrierId = mccMnc.substring(mccMnc.indexOf("-") + 1);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return carrierId;
    }

    /**
     * Expects the matrix to map a carrier id to an object holding a custVersion string. Example:
     * {"123":{"custVersion":"0005"}} with id "123" returns "0005". In every other case the result
     * stays "0000".
     */
    public static String getBtlCustversionByCarrier(String carrierId) {
        JSONObject carrierObj;
        String carrierCustVersion = "0000";

        File carrierMatrix = new File(CARRIER_MATRIX_PATH);

        if (carrierMatrix.isFile()) {
            try {
                JSONObject matrix = new JSONObject(JsonUtils.loadJSONFromFile(carrierMatrix));

                if (matrix.has(carrierId)) {
                    carrierObj = matrix.getJSONObject(carrierId);
                    carrierCustVersion = (String) carrierObj.get(JsonUtils.CUST_VERSION);
                    CMLog.i(TAG, "get btl custVersion from carrierMatrix");
                } else {
                    CMLog.i(TAG, "no custVersion in carrierMatrix");
                }
            } catch (JSONException e) {
                CMLog.e(TAG, "got exception to get carrier cust version");
                e.printStackTrace();
            }
            // Logged only when the matrix file exists.
            CMLog.i(TAG, "carrierId:" + carrierId + " btl custVersion is " + carrierCustVersion);
        }

        return carrierCustVersion;
    }

    /**
     * Expects the matrix to map a branch name to an array of objects, each mapping an mccMnc to a
     * version. Example: {"b1":[{"46692":"0003"},{"46692":"0004"}]} with branch b1 and mccMnc
     * "46692" returns "0003". The default is "0000".
     */
    public static String getBtlMcfgVersionByMccMnc(String mccMnc) {
        JSONArray modemArray;
        JSONObject carrierObj;
        String modemVersion = "0000";

        File modemMatrix = new File(MCFG_CARRIER_MATRIX_PATH);


        if (modemMatrix.isFile()) {
            try {
                JSONObject matrix = new JSONObject(JsonUtils.loadJSONFromFile(modemMatrix));

                if (matrix.has(DeviceInfos.getBranch())) {
                    CMLog.i(TAG, "get modem version from carrierMatrix with right branch");
                    modemArray = matrix.getJSONArray(DeviceInfos.getBranch());
                    if (modemArray != null) {
                        for (int i = 0; i < modemArray.length(); i++) {
                            carrierObj = (JSONObject) modemArray.get(i);
                            if (carrierObj != null) {
                                if (carrierObj.has(mccMnc)) {
                                    modemVersion = carrierObj.getString(mccMnc);
                                    CMLog.i(TAG, "get modem version  from modemMatrix : " + modemVersion);
                                    // Stopping here means the first object in array order that
                                    // holds the key wins.
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    CMLog.i(TAG, "no branch info in modemMatrix");
                }
            } catch (JSONException e) {
                CMLog.e(TAG, "got exception to get modem version");
                e.printStackTrace();
            }
            CMLog.i(TAG, "MCCMNC:" + mccMnc + " modemVersion : " + modemVersion);
        }

        return modemVersion;
    }
}
