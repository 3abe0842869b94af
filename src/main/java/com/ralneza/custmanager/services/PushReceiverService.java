/*
 * Handles push messages for this app, on top of a push-library base class that asks it for
 * credentials, notification icons and a bundle of device data. The base class calls newPushMessage
 * for each message. Only messages with pType "command" are acted on, and their title picks the
 * command. UpdatePollingInterval stores a polling period and offset in shared preferences and sets
 * the next polling alarm. PushCheckResult and CheckNow send a delayed push intent when the device
 * matches the message. UploadLog uploads the log when the message names this device's ID.
 */
package com.ralneza.custmanager.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;

import com.ralneza.custmanager.R;
import com.ralneza.custmanager.table.SimTable;
import com.ralneza.custmanager.utils.AlarmUtils;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.DeviceInfos;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.SimUtils;
import com.melrolia.push_system.lib.app.FihPushReceiveService;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiverService extends FihPushReceiveService {
    /**
     * Log prefix made from the class's simple name, so this service's lines are marked inside the
     * shared "CustManager" tag.
     */
    public static final String SUB_TAG = '[' + PushReceiverService.class.getSimpleName() + "] ";

    /**
     * The three credential constants are returned as they are by getAccessId, getAccessKey and
     * getSecretKey, which is how the base class gets them.
     */
    public static final String ACCESS_ID = "YOUR_ACCESS_ID";
    public static final String ACCESS_KEY = "YOUR_ACCESS_KEY";
    public static final String SECRET_kEY = "YOUR_SECRET_KEY";

    @Override
    public String getAccessId() {
        return ACCESS_ID;
    }

    @Override
    public String getAccessKey() {
        return ACCESS_KEY;
    }

    @Override
    public String getSecretKey() {
        return SECRET_kEY;
    }

    @Override
    public int getDefaultNotificationSmallIcon() {
        // Notification icons use the launcher mipmap; the big icon is decoded into a new Bitmap on
        // each call.
        return R.mipmap.ic_launcher;
    }

    @Override
    public Bitmap getDefaultNotificationBigIcon() {
        return BitmapFactory.decodeResource(
                getResources(), R.mipmap.ic_launcher);
    }

    /**
     * Builds the device description the base class reads: all values are strings, taken from
     * DeviceInfos, SimUtils and the platform SDK level.
     */
    @Override
    public Bundle getPushInfos() {

        DeviceInfos deviceInfo = DeviceInfos.GetInstance(this);

        String imei = deviceInfo.getDeviceID();
        // A null or empty device ID falls back to the serial number, so "DeviceID" holds one of
        // the two.
        if ((imei == null) || imei.equals("")) {
            imei = deviceInfo.getSerialNumber();
        }

        Bundle bundle = new Bundle();
        bundle.putString("InternalModel", deviceInfo.getInternalModel());
        bundle.putString("ImageID", deviceInfo.getImageID());
        bundle.putString("Version", deviceInfo.getVersion());
        bundle.putString("SubVersion", deviceInfo.getSubVersion());
        bundle.putString("DeviceID", imei);
        bundle.putString("MCC", SimUtils.getMcc());
        bundle.putString("MNC", SimUtils.getMnc());
        // The SDK level is put as a decimal string, for example 30 becomes "30", so every bundle
        // value has the same type.
        bundle.putString("SdkVersion", Integer.toString(Build.VERSION.SDK_INT));
        bundle.putString("Density", deviceInfo.getDensity());

        return bundle;
    }

    /**
     * Returns false only when the current user is not the system user; any other case returns
     * true, even unknown commands and caught parse failures.
     */
    @Override
    public boolean newPushMessage(Bundle bundle) {

        // Logs every key and value before any checks, so messages turned down for the user check
        // are logged too.
        for (String key : bundle.keySet()) {
            CMLog.i("CustManager", "key:" + key + "     value:" + bundle.get(key).toString());
        }

        // Push commands run only for the system user; other users return false before the bundle
        // is read further.
        if (!((UserManager) getSystemService(USER_SERVICE)).isSystemUser()) {
            CMLog.e("CustManager", "user not system, can't get push");
            return false;
        }

        CMLog.i("CustManager", "command   " + bundle.getString("pType"));
        if ("command".equals(bundle.getString("pType"))) {
            CMLog.i("CustManager", "command   " + bundle.getString("pType"));
            // The command name is in "title" and its JSON arguments are in "content".
            String command = bundle.getString("title");
            if ("UpdatePollingInterval".equals(command)) {
                String commandJsonStr = bundle.getString("content");
                CMLog.v("CustManager", "[PushReceiver] Receive" + command + " command");
                try {
                    JSONObject jsonObject = new JSONObject(commandJsonStr);
                    CMLog.lines("CustManager", "[PushReceiver] " + jsonObject.toString(4), 4);
                    Long polling_time = null;
                    Long polling_period = null;
                    Float polling_offset = null;

                    // Each of the three keys is optional and handled on its own: pollingCycle sets
                    // the period, maxPollingOffset sets the offset, and pollingTime sets the
                    // alarm.
                    if (jsonObject.has("pollingCycle")) {
                        // pollingCycle is given in days
                        polling_time = (long) (jsonObject.getDouble("pollingCycle") * 1000 * 24 * 60 * 60);
                        CMLog.i("CustManager", SUB_TAG + "pollingCycle:" + polling_time);
                        // Lower bound: a result below 604800, such as 0.001 days giving 86,400, is
                        // raised to 604800.
                        if (polling_time < 604800L) {
                            polling_time = 604800L;
                        }
                        polling_period = polling_time;
                        // The period is kept in preferences under "polling_period" so later reads
                        // see the pushed value.
                        SharedPrefHelper.setSharedPreference(PushReceiverService.this, "polling_period", polling_period.longValue());
                    } else {
                        // With no pollingCycle, the period already held by AlarmUtils is used for
                        // the alarm arithmetic below.
                        polling_period = AlarmUtils.getPollingPeriod();
                    }

                    if (jsonObject.has("maxPollingOffset")) {
                        // The sign is dropped before storing, so -2.5 and 2.5 both store 2.5 under
                        // "polling_offset".
                        polling_offset = Math.abs(((Double) jsonObject.getDouble("maxPollingOffset")).floatValue());
                        CMLog.i("CustManager", SUB_TAG + "maxPollingOffsetDays:" + polling_offset);
                        SharedPrefHelper.setSharedPreference(PushReceiverService.this, "polling_offset", polling_offset.floatValue());
                    }

                    if (jsonObject.has("pollingTime")) {
                        // pollingTime is applied only when SIM data loads with at least one item;
                        // otherwise nothing is scheduled and only a log line is written.
                        final SimTable.Item[] items = SimUtils.loadSystemSimData();
                        if (items != null && items.length > 0) {
                            polling_time = jsonObject.getLong("pollingTime");
                            CMLog.i("CustManager", SUB_TAG + " json polling time is " + polling_time);
                            long nowTime = System.currentTimeMillis();
                            CMLog.i("CustManager", SUB_TAG + "[PushReceiver] nowTime is " + nowTime);

                            //judge whether polling time is early than current time, recalculate the polling time according the time period
                            if (nowTime > polling_time && polling_period > 0) {
                                // A past pollingTime moves to the first time after now that lies a
                                // whole number of periods from it; with pollingTime 1000, now 2500
                                // and period 600, alignToPeriod gives 300, so the time becomes
                                // 2800, which is 1000 plus three periods.
                                polling_time = nowTime + alignToPeriod(polling_time, nowTime, polling_period);
                            }
                            long polling_time_offset = AlarmUtils.getPollingOffset();
                            // The offset from AlarmUtils is added after alignment; if that still
                            // leaves the time before now, one more period is added.
                            polling_time += polling_time_offset;
                            if (polling_time < nowTime) {
                                polling_time += polling_period;
                            }
                            CMLog.i("CustManager", SUB_TAG + "[PushReceiver] real polling time is " + polling_time + "  time offset is:" + polling_time_offset);
                            AlarmUtils.setPollingAlarm(polling_time);
                            // Each SIM item records a time one period before the scheduled alarm,
                            // with the offset taken out again, so it matches the aligned slot
                            // before the offset.
                            SimUtils.setSimPollingTime(items, polling_time - polling_period - polling_time_offset);
                        } else {
                            CMLog.i("CustManager", SUB_TAG + "[PushReceiver] no sim was inserted");
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, such as bad JSON, is only printed; the method still
                    // returns true.
                    e.printStackTrace();
                }

            } else if ("PushCheckResult".equals(command) || "CheckNow".equals(command)) {
                // The content JSON must have "taskId" and "reason", or getString throws and the
                // catch below logs it and sends no intent.
                String commandJsonStr = bundle.getString("content");
                CMLog.v("CustManager", "[PushReceiver] Receive" + command + " command");
                try {
                    JSONObject jsonObject = new JSONObject(commandJsonStr);
                    CMLog.lines("CustManager", "[PushReceiver] " + jsonObject.toString(4), 4);
                    String taskId = jsonObject.getString("taskId");
                    String reason = jsonObject.getString("reason");

                    DeviceInfos deviceInfos = DeviceInfos.GetInstance(PushReceiverService.this);

                    // With a "package" object, only its "project" is checked against the internal
                    // model; a mismatch returns true at once, and a match sends a task-only
                    // delayed intent.
                    if (jsonObject.has("package")) {
                        JSONObject packageJson = jsonObject.getJSONObject("package");
                        String project = packageJson.getString("project");

                        if (!project.equals(deviceInfos.getInternalModel())) {
                            CMLog.v("CustManager", "[PushReceiver] reject. Project not match");
                            return true;
                        } else {
                            AlarmUtils.sendDelayedPushIntent(taskId);
                        }

                    } else {

                        // Without "package", the message must have project, skuid and model;
                        // carrierId is optional and defaults to an empty string.
                        String[] simCarriers = SimUtils.getCarriersName(SimUtils.getSimApplied());
                        String project = jsonObject.getString("project");
                        String skuid = jsonObject.getString("skuid");
                        String model = jsonObject.getString("model");
                        String carrierId = "";
                        if (jsonObject.has("carrierId")) {
                            carrierId = jsonObject.getString("carrierId");
                        }
                        String branch = null;
                        String process = null;
                        if (jsonObject.has("branch")) {
                            branch = jsonObject.getString("branch");
                        }
                        if (jsonObject.has("process")) {
                            process = jsonObject.getString("process");
                        }

                        String product = deviceInfos.getInternalModel();
                        String deviceModel = deviceInfos.getImageID();
                        String skuid2 = deviceInfos.getSKUID();
                        branch = DeviceInfos.getBranch();

                        Log.i("CustManager", SUB_TAG + "deviceProject=" + product + "  deviceModel=" + deviceModel + " deviceSkuid=" + skuid2 + " deviceBranch=" + branch);
                        // All three of project, SKU ID and image ID must equal the device's
                        // values; Objects.equals makes two nulls match and one null a mismatch.
                        if (!Objects.equals(project, product) ||
                                !Objects.equals(skuid, skuid2) ||
                                !Objects.equals(model, deviceModel)) {
                            CMLog.i("CustManager", SUB_TAG + "miss match push");
                        } else {
                            // If a carrier string is found from carrierId and the applied SIMs'
                            // carriers, the intent also carries downloadUrl and checksum, and both
                            // must be in the JSON; otherwise only the task ID is sent.
                            String applyCarrierStr = SimUtils.findCarrierStr(carrierId, simCarriers);
                            if (applyCarrierStr != null) {
                                AlarmUtils.sendDelayedPushIntent(taskId, jsonObject.getString("downloadUrl"),
                                        jsonObject.getString("checksum"), applyCarrierStr);
                            } else {
                                AlarmUtils.sendDelayedPushIntent(taskId);
                            }

                        }
                    }
                } catch (JSONException e) {
                    // Only JSON errors are caught in this branch; they are logged and the method
                    // still returns true.
                    CMLog.e("CustManager", "" + e.toString());
                }
            } else if ("UploadLog".equals(command)) {
                CMLog.v("CustManager", "[PushReceiver] Receive UploadLog command");
                DeviceInfos deviceInfo = DeviceInfos.GetInstance(this);
                String imei = deviceInfo.getDeviceID();
                String commandId = bundle.getString("content");
                // The upload runs only when the content string equals this device's ID, and any
                // Throwable from it is logged.
                if (commandId.equals(imei)) {
                    try {
                        CMLog.uploadLog();
                    } catch (Throwable e) {
                        CMLog.printStackTraceLog(e);
                    }
                }
            }

        }

        return true;
    }

    /**
     * Returns how far past "from" the next time in time's residue class lies, in the range 0 to
     * period-1; with time 100, from 500 and period 600, the value is (100 - 500) % 600 = -400,
     * raised to 200, and 500 + 200 = 700 is one period after 100. The period must be positive.
     */
    private static long alignToPeriod(long time, long from, long period) {
        long offset = ((time % period) - (from % period)) % period;
        if (offset < 0) {
            offset += period;
        }
        return offset;
    }

}
