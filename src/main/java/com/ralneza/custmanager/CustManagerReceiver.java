/*
 * Routes the app's broadcasts: boot completion, SIM state changes, secret dialer codes,
 * storage-check alarms and package install or uninstall results. Every intent first passes three
 * gates in this order. It is dropped while CustManagerApp.sResetMode is set, when the receiving
 * user is not the system user, and in FTM boot mode; CMLog is initialised from the receiver
 * context only after the first two gates. Boot work then falls through into the same deferred
 * SIM-change handling that SIM state broadcasts use.
 */
package com.ralneza.custmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.UserManager;
import android.provider.Settings.Global;
import android.provider.Telephony;

import com.ralneza.custmanager.services.ReportService;
import com.ralneza.custmanager.table.SimTable;
import com.ralneza.custmanager.table.WorkTable;
import com.ralneza.custmanager.ui.InfoActivity;
import com.ralneza.custmanager.ui.MainActivity;
import com.ralneza.custmanager.utils.AlarmUtils;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.IntentUtils;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.SimUtils;
import com.ralneza.custmanager.utils.StorageUtils;

import java.util.Set;

public class CustManagerReceiver extends BroadcastReceiver {

    private static final String SUB_TAG = "[CustManagerReceiver] ";

    public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    /**
     * Custom actions; the install and uninstall results carry PackageInstaller status extras that
     * are read below.
     */
    public static final String ACTION_APK_INSTALL_COMPLETE = "com.ralneza.custmanager.APK_INSTALL_COMPLETE";

    public static final String ACTION_APK_UNINSTALL_COMPLETE = "com.ralneza.custmanager.APK_UNINSTALL_COMPLETE";

    /**
     * Handled by re-arming or cancelling the storage-check alarm through AlarmUtils.
     */
    public static final String ACTION_STORAGE_CHECK = "com.ralneza.custmanager.STORAGE_CHECK";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Ensure the receiver is started by SYSTEM_USER
        CMLog.i(CustManagerApp.TAG, "[CustManagerReceiver] <Confirm User First>  action=" + intent.getAction());
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        // Checked before the user check, so a reset stops everything, including CMLog
        // initialisation.
        if (CustManagerApp.sResetMode) {
            CMLog.i(CustManagerApp.TAG, "[CustManagerReceiver] ResetMode=" + CustManagerApp.sResetMode + "  return receiver");
            return;
        }

        // Only the system user proceeds; instances running for other users return here.
        if (manager.isSystemUser()) {
            CMLog.i(CustManagerApp.TAG, "[CustManagerReceiver] isSystemUser()=true, proceed");
        } else {
            CMLog.i(CustManagerApp.TAG, "[CustManagerReceiver] isSystemUser()=false, return");
            return;
        }

        CMLog.initFromReceiver(context);

        if (CustManagerApp.isFTMMode()) {
            CMLog.w(CustManagerApp.TAG, "[CustManagerReceiver] FTM mode stop all actions");
            return;
        }

        final String action = intent.getAction();
        CMLog.i(CustManagerApp.TAG, "[CustManagerReceiver] !!! onReceive() action=" + action);

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:

                // inProvisionBoot defaults to true and is persisted as false once
                // DEVICE_PROVISIONED reads non-zero; after that the setting is not queried again.
                // A missing setting defaults to 1 and so counts as provisioned.
                boolean inProvisionBoot = SharedPrefHelper.getSharedPreference(context,
                        "inProvisionBoot", true);
                if (inProvisionBoot) {
                    int isProvisioned = Global.getInt(context.getContentResolver(),
                            Global.DEVICE_PROVISIONED, 1);
                    // Same as isProvisioned == 0: for example, 1 gives false and 0 gives true.
                    inProvisionBoot = !(isProvisioned != 0);
                    if (!inProvisionBoot) {
                        SharedPrefHelper.setSharedPreference(context,
                                "inProvisionBoot", false);

                    }
                }

                // The flag is only logged here; nothing later in this receiver branches on it.
                CMLog.i(CustManagerApp.TAG, "[CustManagerReceiver] inProvisionBoot=" + inProvisionBoot);

                //Mark waiting to all units
                WorkTable.resetWaiting();

                // The report alarm is scheduled on every boot, whether or not any SIM data exists.
                ReportService.setReportAlarm(context, 20);

                SimTable.Item[] items = SimUtils.loadSystemSimData();

                // No polling alarm is set without stored SIM data. The delay is the SIM polling
                // time plus the polling offset and period; for example, 100, 10 and 50 give 160 in
                // AlarmUtils' unit.
                if (items != null && items.length > 0) {
                    long delayTime = SimUtils.getSimPollingTime(items) + AlarmUtils.getPollingOffset() +
                            AlarmUtils.getPollingPeriod();
                    AlarmUtils.setPollingAlarm(delayTime);
                }
                // Boot continues with the SIM change handling below
            case ACTION_SIM_STATE_CHANGED:
                // Reached directly for SIM_STATE_CHANGED and by fall-through after boot. The SIM
                // handling is deferred through AlarmUtils rather than done inline.
                IntentUtils.dumpIntentExtras(intent, "(Boot or SIMChange Intent)");
                AlarmUtils.sendDelayedSIMChange();
                break;
            // The URI host selects the target. 32878 opens MainActivity with the engineering-mode
            // extra true, 2878 opens it with false, and 2883 opens InfoActivity.
            case Telephony.Sms.Intents.SECRET_CODE_ACTION:
                Intent receiver = new Intent(Intent.ACTION_MAIN);
                String host = intent.getData().getHost();

                switch (host) {
                    case "32878":
                    case "2878":
                        receiver.putExtra(MainActivity.EXTRA_KEY_ENG_MODE,
                                "32878".equals(host));
                        receiver.setClass(context, MainActivity.class);
                        break;
                    case "2883":
                        receiver.setClass(context, InfoActivity.class);
                        break;
                    default:
                        break;
                }

                // NEW_TASK is needed because startActivity is called from a receiver context, not
                // an Activity.
                receiver.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(receiver);
                break;
            case ACTION_STORAGE_CHECK:
                // While storage is low, the alarm is re-armed and the SIM work stays deferred.
                // Once storage is not low, the alarm is cancelled and the delayed SIM change is
                // sent.
                if (StorageUtils.isLowStorage()) {
                    AlarmUtils.setStorageCheckAlarm();
                } else {
                    AlarmUtils.cancelStorageCheckAlarm();
                    AlarmUtils.sendDelayedSIMChange();
                }
                break;

            // Install results are only logged: package name, status message and status code (-100
            // when absent), then every extra key with its value.
            case ACTION_APK_INSTALL_COMPLETE:
                StringBuilder sb = new StringBuilder();
                sb.append("[CustManagerReceiver] install : ");
                sb.append(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
                sb.append("");
                sb.append(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                sb.append(" ");
                sb.append(intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -100));
                CMLog.i(CustManagerApp.TAG, sb.toString());
                Set<String> keyList = intent.getExtras().keySet();
                for (String key : keyList) {
                    StringBuilder info = new StringBuilder();
                    info.append("[CustManagerReceiver] key:");
                    info.append(key);
                    info.append("  vlaue:");
                    info.append(intent.getExtras().get(key));
                    CMLog.i(CustManagerApp.TAG, info.toString());
                }
                break;
            // Same logging as the install branch, with an uninstall prefix.
            case ACTION_APK_UNINSTALL_COMPLETE:
                StringBuilder sb1 = new StringBuilder();
                sb1.append("[CustManagerReceiver] uninstall : ");
                sb1.append(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
                sb1.append("");
                sb1.append(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                sb1.append(" ");
                sb1.append(intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -100));
                CMLog.i(CustManagerApp.TAG, sb1.toString());
                Set<String> keyList1 = intent.getExtras().keySet();
                for (String key : keyList1) {
                    StringBuilder info = new StringBuilder();
                    info.append("[CustManagerReceiver] key:");
                    info.append(key);
                    info.append("  vlaue:");
                    info.append(intent.getExtras().get(key));
                    CMLog.i(CustManagerApp.TAG, info.toString());
                }
                break;
            default:
                break;
        }
    }
}
