/*
 * Static helpers that start and cancel two JobScheduler jobs through the application context and
 * show alert dialogs that block until dismissed. runCMProgram and cancelCMProgram manage the job
 * with id 88223 for CustManagerJobService. runProgram schedules RunService under jobId and passes
 * its time, message and interval as extras. Dialogs are built on the main thread:
 * showDialogOnMainThread posts to showDialog, which keeps the newest dialog in sAlertDialog so the
 * next post can check whether it is still showing.
 */
package com.ralneza.custmanager.utils;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.WindowManager;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.services.CustManagerJobService;

public class Utils {
    public static final String SUB_TAG = "[" + Utils.class.getSimpleName() + "] ";
    /**
     * Newest dialog from showDialog; written and read on the main thread, since showDialog is only
     * called from the runnable that showDialogOnMainThread posts.
     */
    public static AlertDialog sAlertDialog;
    /**
     * Differs from 88223, so this job and the one runCMProgram schedules never replace each other,
     * as JobScheduler replaces a pending job with the same id.
     */
    public static final int jobId = 88224;

    public static void cancelCMProgram() {
        JobScheduler jobScheduler =
                (JobScheduler) CustManagerApp.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Returns early when nothing is pending under 88223, so cancel is only called for a job
        // that exists.
        if (jobScheduler.getPendingJob(88223) == null) {
            return;
        }
        jobScheduler.cancel(88223);
    }

    public static boolean isNokiaLauncher(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(homeIntent, 0);
        // True only when the resolved home activity's package is com.android.launcher3; with no
        // activityInfo the result is false.
        if (resolveInfo.activityInfo != null
                && "com.android.launcher3".equals(resolveInfo.activityInfo.packageName)) {
            return true;
        }
        return false;
    }

    public static void runCMProgram() {
        JobScheduler jobScheduler =
                (JobScheduler) CustManagerApp.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job under the same id is cancelled before the new one is scheduled.
        if (jobScheduler.getPendingJob(88223) != null) {
            cancelCMProgram();
        }

        ComponentName serviceName = new ComponentName(
                CustManagerApp.getAppContext(), CustManagerJobService.class);
        PersistableBundle bundl = new PersistableBundle();
        JobInfo.Builder builder =
                new JobInfo.Builder(88223, serviceName);
        // A 1 ms minimum latency makes the job eligible to run almost at once.
        builder.setMinimumLatency(1);

        jobScheduler.schedule(builder.build());
    }

    public static void runProgram(long totalTime, String msg, long interval) {
        JobScheduler jobScheduler =
                (JobScheduler) CustManagerApp.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        ComponentName serviceName = new ComponentName(
                CustManagerApp.getAppContext(), RunService.class);
        PersistableBundle bundl = new PersistableBundle();

        // For example, runProgram(60000, "hi", 1000) stores totalTime 60000, msg "hi" and interval
        // 1000 under these exact keys.
        bundl.putLong("totalTime", totalTime);
        bundl.putString("msg", msg);
        bundl.putLong("interval", interval);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);
        builder.setExtras(bundl);
        builder.setMinimumLatency(1);

        // Scheduling again under jobId replaces any pending job with that id, so only the newest
        // arguments are kept.
        jobScheduler.schedule(builder.build());
    }

    /**
     * Outside touches and the back key are ignored, so only the OK button closes the dialog, after
     * logging the message. The system alert window type means it is not tied to an activity
     * window.
     */
    private static void showDialog(final Context context, final String message) {
        sAlertDialog = new AlertDialog.Builder(context).create();
        sAlertDialog.setCanceledOnTouchOutside(false);
        sAlertDialog.setCancelable(false);
        sAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        sAlertDialog.setMessage(message);
        sAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                context.getText(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CMLog.i("CustManager", SUB_TAG + "onClick()  : " + message);
                    }
                });

        sAlertDialog.show();
    }

    public static void showDialogOnMainThread(final Context context, final String message) {
        // Posting to the main looper lets callers on any thread ask for a dialog; the work runs
        // later on the main thread.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new "-99" message is dropped while a dialog is still showing, so those repeats
                // don't stack up; any other message always opens another dialog. Checked here, on
                // the main thread that sets sAlertDialog.
                if (sAlertDialog != null && sAlertDialog.isShowing() && message.contains("-99")) {
                    return;
                }
                showDialog(context, message);
            }
        });
    }
}
