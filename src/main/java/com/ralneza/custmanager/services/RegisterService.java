/*
 * Registers the device with the server through a gzip-compressed JSON POST, run on the
 * IntentService worker thread for each intent. doRegister first checks whether registration is
 * needed and whether there is a network. It then sends the device, SIM and package details. On an
 * "Ok" reply it saves those details through RegisterInfo. If it fails, it either schedules a
 * network job when offline or sets a timed alarm that starts this service again. The static retry
 * counter chooses between a short and a long delay.
 */
package com.ralneza.custmanager.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.DeviceInfos;
import com.ralneza.custmanager.utils.FileUtil;
import com.ralneza.custmanager.utils.NetworkUtils;
import com.ralneza.custmanager.utils.RegisterInfo;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.SimUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class RegisterService extends IntentService {

    /**
     * Counts failed attempts for the whole process and is never reset on success; at
     * Integer.MAX_VALUE it wraps to 1.
     */
    private static int sRetryCount;

    public RegisterService() {
        super(RegisterService.class.getSimpleName());
    }

    /**
     * Keeps the last four characters of a stored package version: "ABC0123" gives "0123", while
     * null or a string shorter than four characters gives "".
     */
    public static String getCustVersionFromPreference(String target) {
        String ret = "";
        if (target != null && target.length() >= 4) {
            ret = target.substring(target.length() - 4, target.length());
        }

        return ret;
    }

    /**
     * Does nothing when network access is forbidden. Otherwise it cancels any pending start of
     * this service and sets one RTC alarm after "second" seconds. The delay is computed in int
     * milliseconds, so a value above 2147483 would overflow; the calls here pass 300 and 21600.
     */
    public static void setCheckRegisterAlarm(Context context, int second) {
        if (NetworkUtils.forbidNetworkAccess()) {
            CMLog.i("CustManager", "[RegisterService] SetCheckRegisterAlarm() "
                    + second + " sec => ignored (forbid na)");
            return;
        }
        CMLog.i("CustManager", "[RegisterService] SetCheckRegisterAlarm() " + second + " sec");
        Intent _intent = new Intent(context, RegisterService.class);
        // FLAG_CANCEL_CURRENT together with the cancel call keeps at most one pending start at a
        // time.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, _intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (second * 1000), pendingIntent);
    }

    /**
     * Only an HTTP 200 reply whose JSON has status "Ok" counts as success and saves RegisterInfo;
     * any other code, status or exception leads to the retry logic at the end.
     */
    private void doRegister() {

        CMLog.d("CustManager", "[RegisterService] onHandleIntent()");

        // SIM data is loaded before isRegisterNeeded and the SimUtils getters below are called.
        SimUtils.loadSystemSimData();
        if (!RegisterInfo.isRegisterNeeded(this))
            return;

        if (!NetworkUtils.isNetworkConnected()) {
            // With no connection, the job scheduler runs registration again under JOB_ID_REGISTER,
            // and the HTTP request is skipped.
            CMJobService.scheduleNetworkJob(this, 0, CMJobService.JOB_ID_REGISTER);
            return;
        }
        DeviceInfos deviceInfos = DeviceInfos.GetInstance(this);

        String serverAddress = CustManagerApp.getCMServer();
        String endPoint = "/api/v1/PushService/Register";
        String url = serverAddress + endPoint;

        CMLog.d("CustManager", "[RegisterService] url: " + url);
        boolean isSuccess = false;
        HttpURLConnection conn = null;
        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            //compress http body
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("X-Content-Encoding", "gzip");
            conn.setRequestProperty("Content-Encoding", "gzip");

            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String mcc = SimUtils.getMcc();
            String mnc = SimUtils.getMnc();
            String spn = SimUtils.getSpn();
            String pnn = SimUtils.getPnn();
            String imsi = SimUtils.getImsi();
            String gid1 = SimUtils.getGid1();
            String mcc2 = SimUtils.getMcc2();
            String mnc2 = SimUtils.getMnc2();
            String spn2 = SimUtils.getSpn2();
            String pnn2 = SimUtils.getPnn2();
            String imsi2 = SimUtils.getImsi2();
            String gid12 = SimUtils.getGid12();
            String packVersionSim1 = SharedPrefHelper.getSharedPreference(RegisterService.this, "persist.cm.pack.ver", "");
            String packVersionSim2 = SharedPrefHelper.getSharedPreference(RegisterService.this, "persist.cm.pack2.ver", "");

            // Only the last four characters of each SIM's stored pack version are sent and saved.
            packVersionSim1 = getCustVersionFromPreference(packVersionSim1);
            packVersionSim2 = getCustVersionFromPreference(packVersionSim2);

            JSONObject extraInfoJson = new JSONObject();
            extraInfoJson.put("project", deviceInfos.getInternalModel());
            extraInfoJson.put("model", deviceInfos.getImageID());
            extraInfoJson.put("version", deviceInfos.getVersion());
            extraInfoJson.put("subVersion", deviceInfos.getSubVersion());
            extraInfoJson.put("skuid", deviceInfos.getSKUID());
            extraInfoJson.put("imei", deviceInfos.getDeviceID());
            extraInfoJson.put("imei2", deviceInfos.getDeviceID2());
            extraInfoJson.put("cdaVersion", "005");
            extraInfoJson.put("mcc", mcc);
            extraInfoJson.put("mnc", mnc);
            extraInfoJson.put("spn", spn);
            extraInfoJson.put("pnn", pnn);
            extraInfoJson.put("imsi", imsi);
            extraInfoJson.put("gid1", gid1);
            extraInfoJson.put("mcc2", mcc2);
            extraInfoJson.put("mnc2", mnc2);
            extraInfoJson.put("spn2", spn2);
            extraInfoJson.put("pnn2", pnn2);
            extraInfoJson.put("imsi2", imsi2);
            extraInfoJson.put("gid12", gid12);
            extraInfoJson.put("mcfgBranch", DeviceInfos.getBranch());
            extraInfoJson.put("packageName", packageInfo.packageName);
            extraInfoJson.put("packageVersionCode", String.valueOf(packageInfo.versionCode));
            extraInfoJson.put("packageVersionName", packageInfo.versionName);
            extraInfoJson.put("custVersion", packVersionSim1);
            extraInfoJson.put("custVersion2", packVersionSim2);

            String btlVersion = FileUtil.getBtlVersion();
            if (btlVersion == null) {
                btlVersion = "";
            }
            extraInfoJson.put("btlVersion", btlVersion);

            // The top-level "deviceId" is the serial number, while the device IDs go inside
            // extraInfo.
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("deviceId", deviceInfos.getSerialNumber());
            jsonobject.put("extraInfo", extraInfoJson);

            CMLog.lines("CustManager", "[RegisterService] " + jsonobject.toString(4), 3);

            // The logged size is the uncompressed length in the default charset, while the bytes
            // sent are UTF-8 before compression.
            long l = jsonobject.toString().getBytes().length;
            CMLog.i("CustManager", "entity size:" + l);
            byte[] buffer = jsonobject.toString().getBytes("UTF-8");
            // Closing the gzip stream writes its trailer and closes the request body; this must
            // happen before getResponseCode reads the reply.
            try (GZIPOutputStream zipStream = new GZIPOutputStream(conn.getOutputStream())) {
                zipStream.write(buffer);
                zipStream.flush();
            }

            int code = conn.getResponseCode();
            StringBuilder sb = new StringBuilder();
            String contentEncodingHeaderName = conn.getContentEncoding();
            CMLog.i("CustManager", "contentEncodingHeaderName:" + contentEncodingHeaderName);
            if (code == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br;
                InputStreamReader isr;

                // the response body may be gzip compressed
                if ("gzip".equals(contentEncodingHeaderName)) {
                    br = new BufferedReader
                            (new InputStreamReader(new GZIPInputStream(conn.getInputStream())));
                } else {
                    isr = new InputStreamReader(
                            conn.getInputStream());
                    br = new BufferedReader(isr);
                }

                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    br.close();
                }
                String response = sb.toString();
                JSONObject responseJsonObject = new JSONObject(response);
                // Both "status" and "message" are required; a missing key throws and is handled as
                // a failure.
                String queryStatus = responseJsonObject.getString("status");
                String queryMessage = responseJsonObject.getString("message");

                if (queryStatus.equals("Ok")) {
                    isSuccess = true;
                    CMLog.d("CustManager", "[RegisterService] Success! " + "msg:" + queryMessage);
                    CMLog.i("CustManager", "[SystemLog] Registered (" + SimUtils.getMcc() + SimUtils.getMnc() + "/" + SimUtils.getMcc2() + SimUtils.getMnc2() + ")");
                    String btlVer = FileUtil.getBtlVersion();
                    btlVer = btlVer == null ? "" : btlVer;
                    RegisterInfo info = new RegisterInfo(RegisterService.this,
                            deviceInfos.getSerialNumber(),
                            deviceInfos.getInternalModel(),
                            deviceInfos.getImageID(),
                            deviceInfos.getVersion(),
                            deviceInfos.getSubVersion(),
                            deviceInfos.getSKUID(),
                            deviceInfos.getDeviceID(),
                            deviceInfos.getSKUID(),
                            mcc,
                            mnc,
                            spn,
                            pnn,
                            imsi,
                            gid1,
                            mcc2,
                            mnc2,
                            spn2,
                            pnn2,
                            imsi2,
                            gid12,
                            packageInfo.versionCode,
                            packageInfo.versionName,
                            deviceInfos.getDeviceID2(),
                            btlVer,
                            packVersionSim1,
                            packVersionSim2);

                    // Saving the registration details to preferences is the only lasting result of
                    // a successful run.
                    info.writeRegisterInfoPref();
                } else {
                    CMLog.d("CustManager", "[RegisterService] Query failed! Query status: "
                            + queryStatus + " msg:" + queryMessage);
                }
            } else {
                CMLog.d("CustManager", "[RegisterService] Query fail! http return code: " + code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMLog.d("CustManager", "[RegisterService] Query Exception: " + e.getMessage());
        } finally {
            // The connection is closed on every path, including exceptions.
            if (conn != null)
                conn.disconnect();
        }

        if (!isSuccess) {
            // A failure with no connection waits for the network job instead of a timed alarm.
            if (!NetworkUtils.isNetworkConnected()) {
                CMJobService.scheduleNetworkJob(this, 0, CMJobService.JOB_ID_REGISTER);
                return;
            }

            // The retry delay depends on the failure count: counts 1 to 4 wait 300 seconds, 5
            // waits 21600, 6 to 9 wait 300, 10 waits 21600, and so on.
            sRetryCount = (sRetryCount == Integer.MAX_VALUE) ? 1 : (sRetryCount + 1);
            if (sRetryCount % 5 == 0) {
                setCheckRegisterAlarm(this, 21600);
            } else {
                setCheckRegisterAlarm(this, 300);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every intent, whether from the alarm or elsewhere, runs the same registration path, and
        // its extras are not read.
        doRegister();
    }
}
