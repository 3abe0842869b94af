/*
 * Schedules and cancels the app's AlarmManager alarms, each aimed at CMService,
 * RebootDialogService or a package-local broadcast. Every alarm is a PendingIntent with its own
 * request code. A cancel method only removes its alarm when it rebuilds the same component or
 * action, package and request code as the matching set method; extras are not part of that match.
 * Polling timing comes from two shared preferences: getPollingPeriod supplies the interval, and
 * getPollingOffset adds random jitter. The caller adds these to a base time and passes the result
 * to setPollingAlarm.
 */
package com.ralneza.custmanager.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.services.CMService;
import com.ralneza.custmanager.ui.RebootDialogService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <pre>
 * This class defines and uses common alarms for CustManager
 * </pre>
 */

public class AlarmUtils
{
    public static String SUB_TAG = "[" + AlarmUtils.class.getSimpleName() + "] ";

    /**
     * Half a day, used when no "polling_offset" preference exists; getPollingOffset turns it into
     * a random shift of up to this many days either way.
     */
    public static final float DEFAULT_POLLING_OFFSET_DAYS = 0.5f;
    /**
     * Seven days in milliseconds (7 × 24 × 3,600,000), returned when no "polling_period"
     * preference exists.
     */
    public static final long DEFAULT_POLLING_PERIOD = 604_800_000L;

    /**
     * Each set and cancel pair must use the same request code, because that code is part of how
     * PendingIntents are matched.
     */
    private static final int POLLING_CODE = 990099;
    private static final int CHECK_STORAGE_CODE = 990055;
    private static final int DELAYED_PUSH_CODE = 999999;
    private static final int MAINTAINANCE_CODE = 990022;
    private static final int CHECK_LAUNCHER_CODE = 990066;
    private static final int DELAYED_SIM_CHANGE_CODE = 990044;
    private static final int UPDATE_SERVICE_CODE = 990011;

    /**
     * Added to DELAYED_PUSH_CODE so that each delayed push gets its own PendingIntent; it restarts
     * at 0 with the process.
     */
    private static int pushCount = 0;
    /**
     * Used only to make scheduled times readable in log lines.
     */
    private static SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Read once when the class initializes, and shared by every method here.
     */
    private static Context sContext = CustManagerApp.getAppContext();

    // cancel CheckLauncherAlarm
    public static void cancelCheckLauncherAlarm()
    {
        CMLog.d("CustManager", SUB_TAG + "cancelCheckLauncherAlarm()");

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        // Has no "check_count" extra, yet it still matches the alarm from setCheckLauncherAlarm,
        // since extras are ignored when PendingIntents are compared.
        Intent intent = new Intent(sContext, RebootDialogService.class);
        PendingIntent mPendingIntent = PendingIntent.getService(sContext, CHECK_LAUNCHER_CODE,
            intent, PendingIntent.FLAG_ONE_SHOT);
        mAlarmMgr.cancel(mPendingIntent);
    }

    // cancel MaintainAlarm
    public static void cancelMaintainAlarm()
    {
        CMLog.d("CustManager", SUB_TAG + "cancelMaintainAlarm()");

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(sContext, CMService.class);
        // Action and request code must stay identical to setMaintainAlarm, or the repeating alarm
        // survives this cancel.
        intent.setAction("cmservice.MAINTANANCE");
        PendingIntent mPendingIntent = PendingIntent.getService(sContext, MAINTAINANCE_CODE,
            intent, 0);
        mAlarmMgr.cancel(mPendingIntent);
    }

    // cancel StorageCheckAlarm
    public static void cancelStorageCheckAlarm()
    {
        CMLog.d("CustManager", SUB_TAG + "cancelStorageCheckAlarm()");

        Intent intent = new Intent();
        // Package, action and request code mirror setStorageCheckAlarm, so this PendingIntent
        // matches the scheduled one.
        intent.setPackage(sContext.getPackageName());
        intent.setAction("com.ralneza.custmanager.STORAGE_CHECK");
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(sContext, CHECK_STORAGE_CODE,
            intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        mAlarmMgr.cancel(mPendingIntent);
    }

    // compute Polling Offset
    public static long getPollingOffset()
    {
        float polling_offset =
            SharedPrefHelper.getSharedPreference(sContext, "polling_offset",
                DEFAULT_POLLING_OFFSET_DAYS);

        // Math.random() is in [0,1), so the factor 2 × (r − 0.5) is in [−1,1), which makes the
        // result range over ±polling_offset days. Example with the default 0.5 and r = 0.75: 0.5 ×
        // 2 × 0.25 = 0.25 day = 21,600,000 ms.
        long time_offset =
            (long) (polling_offset * 2f * (Math.random() - 0.5) * 1000 * 24 * 60 * 60);

        CMLog.i("CustManager", SUB_TAG + "PollingOffset:" + time_offset);

        return time_offset;
    }

    // get Polling Period
    public static long getPollingPeriod()
    {
        // Milliseconds between polls; the default is one week.
        long period =
            SharedPrefHelper.getSharedPreference(sContext, "polling_period",
                DEFAULT_POLLING_PERIOD);

        CMLog.i("CustManager", SUB_TAG + "PollingPeriod:" + period);

        return period;
    }

    // send Delayed Push Intent -- without download
    public static void sendDelayedPushIntent(String id)
    {
        // Passes nulls, so no download extras are attached.
        sendDelayedPushIntent(id, null, null, null);
    }

    // send Delayed Push Intent -- with download
    public static void sendDelayedPushIntent(String id, String download, String checksum,
        String carrier)
    {
        CMLog.i("CustManager", SUB_TAG + "sendDelayedPushIntent(): id=" + id);

        Intent intent = new Intent(sContext, CMService.class);
        intent.setAction("cmservice.PUSH");
        intent.putExtra("PUSH_ID", id);
        // Only non-null values become extras, so the receiver can tell the push without a download
        // by the missing keys.
        if (download != null)
            intent.putExtra("PUSH_DOWNLOAD_URL", download);
        if (checksum != null)
            intent.putExtra("PUSH_DOWNLOAD_CHECKSUM", checksum);
        if (carrier != null)
            intent.putExtra("PUSH_DOWNLOAD_CARRIER", carrier);
        // The code rises with each call (999999, 1000000, …), so FLAG_CANCEL_CURRENT never
        // replaces an earlier push that is still waiting.
        PendingIntent mPendingIntent = PendingIntent.getService(sContext,
            DELAYED_PUSH_CODE + pushCount, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        pushCount++;

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        mAlarmMgr.cancel(mPendingIntent);
        // Fires 15 s from now and wakes the device (RTC_WAKEUP).
        mAlarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, mPendingIntent);
    }

    // send Delayed SIM Change Intent -- without PAI
    public static void sendDelayedSIMChange()
    {
        sendDelayedSIMChange(null);
    }

    public static void sendDelayedSIMChange(String pai)
    {
        CMLog.i("CustManager", SUB_TAG + "sendDelayedSIMChange()");

        Intent intent = new Intent(sContext, CMService.class);
        if (pai != null)
        {
            intent.putExtra("pai", pai);
        }
        intent.setAction("cmservice.SIM_CHECK");
        // All calls share one request code with FLAG_CANCEL_CURRENT, so repeated calls within 5 s
        // replace the waiting alarm. Only the last call fires, carrying its own "pai".
        PendingIntent mPendingIntent = PendingIntent.getService(sContext, DELAYED_SIM_CHANGE_CODE,
            intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        mAlarmMgr.cancel(mPendingIntent);
        // RTC does not wake the device, so a sleeping device runs the check only after it wakes.
        mAlarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, mPendingIntent);

        // start the service right away with the pre-launch action
        Intent prelaunchIntent = new Intent(sContext, CMService.class);
        // Runs at once, about 5 s before the SIM_CHECK alarm.
        prelaunchIntent.setAction("cmservice.PRELAUNCH");
        sContext.startService(prelaunchIntent);
    }

    // set CheckLauncherAlarm
    public static void setCheckLauncherAlarm(long delay, int left)
    {
        CMLog.d("CustManager", SUB_TAG + "setCheckLauncherAlarm()");

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        Intent dialogIt = new Intent(sContext, RebootDialogService.class);
        // The remaining count is passed to RebootDialogService, and the caller decrements it for
        // each reschedule.
        dialogIt.putExtra("check_count", left);
        PendingIntent mPendingIntent = PendingIntent.getService(sContext, CHECK_LAUNCHER_CODE,
            dialogIt, PendingIntent.FLAG_ONE_SHOT);
        // The delay is relative to now, in milliseconds.
        mAlarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);
    }

    // set MaintainAlarm, repeat: every 5mins
    public static void setMaintainAlarm()
    {
        CMLog.d("CustManager", SUB_TAG + "setMaintainAlarm()");

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(sContext, CMService.class);
        intent.setAction("cmservice.MAINTANANCE");
        PendingIntent mPendingIntent = PendingIntent.getService(sContext, MAINTAINANCE_CODE,
            intent, 0);
        // The first run is 300,000 ms (5 min) from now, then every 5 min. Calling this again
        // replaces the existing repeating alarm, because the PendingIntent matches.
        mAlarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 300_000, 300_000,
            mPendingIntent);
    }

    // set PollingAlarm at the given time
    public static void setPollingAlarm(long time)
    {
        CMLog.d("CustManager", SUB_TAG + "setPollingAlarm(): " + sdFormat.format(new Date(time))
            + "  unix-time:" + time);

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(sContext, CMService.class);
        intent.setAction("cmservice.POLLING");
        PendingIntent mPendingIntent = PendingIntent.getService(sContext, POLLING_CODE, intent,
            PendingIntent.FLAG_ONE_SHOT);
        // The time is absolute epoch milliseconds. A new call replaces any waiting poll with the
        // same PendingIntent, and the alarm wakes the device.
        mAlarmMgr.set(AlarmManager.RTC_WAKEUP, time, mPendingIntent);
    }

    // set Storage Check one hour from now
    public static void setStorageCheckAlarm()
    {
        // 3,600,000 ms is one hour.
        long time = new Date().getTime() + 3_600_000;

        CMLog.d("CustManager", SUB_TAG + "setStorageCheckAlarm(): " + sdFormat.format(time));

        Intent intent = new Intent();
        intent.setAction("com.ralneza.custmanager.STORAGE_CHECK");
        // The package restricts the broadcast to receivers in this app.
        intent.setPackage(sContext.getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(sContext, CHECK_STORAGE_CODE,
            intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        mAlarmMgr.set(AlarmManager.RTC, time, mPendingIntent);
    }

    // UpdateService Retry
    public static void setUpdateServiceRetry(Intent intent, long period)
    {
        // Integer division, so 90,000 ms is logged as "1 min".
        CMLog.d("CustManager", SUB_TAG + "setUpdateServiceRetry() " + period / 1000 / 60 + " min");
        // The caller's intent is re-targeted to this package before it is wrapped.
        intent.setPackage(sContext.getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getService(sContext, UPDATE_SERVICE_CODE,
            intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager mAlarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        // Only one retry waits at a time, because the request code is fixed.
        mAlarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + period, mPendingIntent);
    }
}
