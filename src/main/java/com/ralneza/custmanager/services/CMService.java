/*
 * Runs the carrier customization work queue as an IntentService. onStartCommand runs on the main
 * thread: it drops intents in reset mode or for non-system users, turns each supported action into
 * a WorkTable item (or puts a stored item back to READY), then passes the intent to the
 * IntentService queue. onHandleIntent then takes every item WorkTable.getWork() returns, on the
 * worker thread, whichever intent woke it. For SIM-driven items, prepareSimWork compares the
 * current SIMs with the last applied set and returns NEED_CHECK/NEED_APPLY flags, which choose
 * between UpdateWorker and ApplyWorker. When any apply asks for a reboot, a PAI monitor job may be
 * scheduled and the reboot dialog is started.
 */
package com.ralneza.custmanager.services;

import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.ralneza.custmanager.ApplyWorker;
import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.PaiReceiver;
import com.ralneza.custmanager.ReportData;
import com.ralneza.custmanager.UpdateWorker;
import com.ralneza.custmanager.remote.DownloadJob;
import com.ralneza.custmanager.table.CarrierTable;
import com.ralneza.custmanager.table.SimTable;
import com.ralneza.custmanager.table.WorkTable;
import com.ralneza.custmanager.ui.RebootDialogService;
import com.ralneza.custmanager.utils.AlarmUtils;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.FileUtil;
import com.ralneza.custmanager.utils.IntentUtils;
import com.ralneza.custmanager.utils.NetworkUtils;
import com.ralneza.custmanager.utils.PhoneState;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.SimPrefs;
import com.ralneza.custmanager.utils.SimUtils;
import com.ralneza.custmanager.utils.StorageUtils;
import com.ralneza.custmanager.utils.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, and the
 * service stops itself once its intent queue is empty.
 */
public class CMService extends IntentService {
    private static final String TAG = "CustManager";
    final private static String SUB_TAG = "[CMService] ";

    /**
     * Both workers are built in onCreate, which runs before the first onStartCommand, so they
     * exist before any work item is handled.
     */
    private UpdateWorker mUpdateWorker;
    private ApplyWorker mApplyWorker;

    /**
     * Static, so it outlives one service instance within the process. It is raised from
     * WorkTable.isBusy() in onStartCommand and cleared once the work loop empties. It only decides
     * whether a "CM is busy" toast is shown; the item is still queued.
     */
    private static boolean sBusy = false;
    /**
     * Makes WorkTable.resetWorking() run only once per process, on the first start command that
     * passes the user checks.
     */
    private static boolean sWorkInitialized = false;

    /**
     * Bit flags combined in checkOrApply and returned by prepareSimWork; for example 0x03 means
     * check and then apply.
     */
    private static final int NEED_CHECK = 0x01;
    private static final int NEED_APPLY = 0x02;

    /**
     * These strings serve both as intent actions and as the action stored on a work item. Logs
     * keep only the text after the last '.', so "cmservice.PUSH" is logged as "PUSH".
     */
    public static final String ACTION_MAINTANANCE = "cmservice.MAINTANANCE";
    public static final String ACTION_PRELAUNCH = "cmservice.PRELAUNCH";
    public static final String ACTION_PUSH = "cmservice.PUSH";
    public static final String ACTION_POLLING = "cmservice.POLLING";
    public static final String ACTION_CP_SELECTED = "cmservice.CP_SELECTED";
    public static final String ACTION_SIM_CHECK = "cmservice.SIM_CHECK";
    public static final String ACTION_RETRY = "cmservice.RETRY";
    public static final String ACTION_TEST_RESET = "cmservice.TEST_RESET";
    public static final String ACTION_TEST_CP = "cmservice.TEST_CP";
    public static final String ACTION_TEST_BP = "cmservice.TEST_BP";

    /**
     * prepareSimWork stores these names as text on a work item through setReason.
     */
    public static enum Reason {
        ATL_TEST, BTL_TEST, EXPIRED, PUSH,
        SIM_CHANGED_EXPIRED, POLLING, WAS_CANCELLED;
    }

    public CMService() {
        // IntentService uses this name for its worker thread.
        super("CMService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mUpdateWorker = new UpdateWorker(this);
        mApplyWorker = new ApplyWorker(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service runs only through startService intents.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CMLog.i(TAG, SUB_TAG + "onHandleIntent() ");

        // Paired with Utils.cancelCMProgram at the end of this method.
        Utils.runCMProgram();

        File miscCust = new File("/data/misc/cust");
        // One-time migration on Android 9 and later: it runs only when both the misc and the
        // vendor cust directories exist and "isDirChanged" is still false. The preference is set
        // after changeWorkingFolder returns, and that method catches its own IOException, so the
        // move is attempted at most once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && miscCust.isDirectory()
                && SharedPrefHelper.getSharedPreference(this, "isDirChanged", false) == false
                && (new File("/data/vendor/cust")).isDirectory()) {
            changeWorkingFolder();
            SharedPrefHelper.setSharedPreference(this, "isDirChanged", true);

        }

        // Check maintainance
        if ((CustManagerApp.isNewMbnMode() &&
                FileUtil.isPhoneVersionChanged()) ||
                intent.getBooleanExtra("force_maintain", false)) {
            // Runs when new MBN mode is on and the phone version changed, or when the intent
            // carries force_maintain=true. setPhoneVersion follows, so a later run compares
            // against the version stored now.
            FileUtil.maintainMcfg(this);
            FileUtil.setPhoneVersion();
        }
        // Set before the queue is processed and cancelled again after it empties.
        AlarmUtils.setMaintainAlarm();

        // ORed over every item, so one reboot dialog covers all items handled in this run.
        boolean rebootNeeded = false;
        WorkTable.Item work;

        // Every branch either removes the item from the table or leaves it WAITING before the next
        // getWork() call. WAITING items stay stored until ACTION_RETRY sets them back to READY.
        while ((work = WorkTable.getWork()) != null) {
            String action = work.getAction();
            CMLog.i(TAG, "[SystemLog] CM: " +
                    action.substring(action.lastIndexOf(".") + 1) +
                    " start[" + work.getId() + "]");

            switch (action) {
                case ACTION_PUSH:
                case ACTION_POLLING:
                case ACTION_SIM_CHECK:
                case ACTION_TEST_CP:
                case ACTION_TEST_BP:
                    //Lock SIM
                    if (SimUtils.isSimLocked() && work.getSim() == null) {
                        int id = work.getId();
                        String reason = "SIM Locked id=[" + work.getId() + "]";
                        WorkTable.remove(id, reason);
                        showToastIfNeed(work, "SIM Locked");
                        break;
                    }

                    // Storage
                    if (StorageUtils.isLowStorage()) {
                        // The item is dropped rather than kept waiting. The storage-check alarm is
                        // set here and cancelled again once an item gets past this check.
                        WorkTable.remove(work.getId(), "Low Storage");
                        showToastIfNeed(work, "Low Storage");
                        AlarmUtils.setStorageCheckAlarm();
                        break;
                    }

                    AlarmUtils.cancelStorageCheckAlarm();
                    // Re-armed for every SIM item that passes the lock and storage checks.
                    RegisterService.setCheckRegisterAlarm(this, 300);

                    // Prepare SIM work
                    int checkOrApply = 0;

                    // Work already carries SIMs, i.e. it is being retried
                    boolean isRetry = false;

                    if (work.getSim() == null) {
                        // prepareSimWork returns before setSim when no SIM is present, so a null
                        // getSim() right after it means no SIM is inserted.
                        checkOrApply = prepareSimWork(work);
                        if (work.getSim() == null) {
                            String reason = "No SIM. " + action.substring(action.lastIndexOf(".") + 1) + " Finished";
                            showToastIfNeed(work, reason);
                            WorkTable.remove(work.getId(), "No SIM");
                            // no need processWork
                            continue;
                        } else if (checkOrApply == 0) {
                            CMLog.i(TAG, "[SystemLog] No expired or swap. " + action.substring(action.lastIndexOf(".") + 1) + " ignored");

                            // In old MBN mode, the MTK mcfg and MBN work still runs even though no
                            // check or apply is needed.
                            if (!CustManagerApp.isNewMbnMode()) {
                                mApplyWorker.processMtkMcfgWork(work);
                                mApplyWorker.processMbnWork(work);
                            }
                            String reason = " Finished";
                            WorkTable.remove(work.getId(), reason);
                            // no need processWork
                            continue;
                        }
                    } else if (NetworkUtils.forbidNetworkAccess()) {
                        // A retried item with network access forbidden can only re-apply. A check
                        // would need the network.
                        checkOrApply = NEED_APPLY;
                    } else {
                        // Retry path. If the current SIMs differ from the applied set but match
                        // the item's SIMs, the item checks and applies. Otherwise it only checks,
                        // plus applies when any current SIM has carrier id 0. For example, two
                        // SIMs where one reads carrier id 0 give 0x03.
                        SimTable.Item[] currentSims = SimUtils.loadSystemSimData();
                        SimTable.Item[] appliedSims = SimUtils.getSimApplied();

                        CMLog.w(TAG, SUB_TAG + "retry current=" + SimUtils.toSimString(currentSims));
                        CMLog.w(TAG, SUB_TAG + "retry applied=" + SimUtils.toSimString(appliedSims));
                        CMLog.w(TAG, SUB_TAG + "retry work=" + SimUtils.toSimString(work.getSim()));

                        if (currentSims != null && !SimUtils.isSameSims(currentSims, appliedSims) &&
                                SimUtils.isSameSims(work.getSim(), currentSims)) {

                            isRetry = true;
                            checkOrApply = NEED_CHECK | NEED_APPLY;

                            CMLog.i(TAG, SUB_TAG + "retry for checking  applying");
                        } else {
                            isRetry = true;
                            checkOrApply = NEED_CHECK;
                            //Check carrier id to check cust-files again
                            if (currentSims != null) {
                                for (SimTable.Item item : currentSims) {
                                    if (SimPrefs.getCarrierId(item) == 0) {
                                        checkOrApply |= NEED_APPLY;
                                    }
                                }
                            }

                            CMLog.i(TAG, SUB_TAG + "retry for checking ");
                        }
                    }

                    // Every SIM item reaching this point is flagged, including SIM_CHECK items
                    // that onStartCommand leaves unflagged.
                    work.setNeedSave();

                    // Every path that reaches here leaves checkOrApply nonzero, so test data is
                    // cleared for each item that gets this far.
                    if (((checkOrApply & NEED_APPLY) != 0) || ((checkOrApply & NEED_CHECK) != 0)) {
                        tryDeleteTestData();
                    }

                    // Stays NOTHING_TODO when no check runs. It is read only under NEED_CHECK and
                    // in the apply test below.
                    int updateRtn = UpdateWorker.Result.NOTHING_TODO;

                    if ((checkOrApply & NEED_CHECK) != 0) {
                        // Test actions leave other waiting items for the same SIMs in place. Real
                        // checks remove them, since this check replaces them.
                        if (!(action.equals(ACTION_TEST_CP) || action.equals(ACTION_TEST_BP))) {
                            WorkTable.removeWaitingWorks(work.getSim());
                        }

                        work.setStatusAndSave(WorkTable.State.UPDATING);

                        // A push whose download targets none of the current carriers skips the
                        // check. updateRtn stays NOTHING_TODO, so it is treated like a successful
                        // check: SIMs are saved and a report is uploaded.
                        if (work.getAction().equals(ACTION_PUSH) && work.getPushDownloadURL() != null &&
                                SimUtils.findCarrierStr(work.getPushDownloadCarrier(), SimUtils.getCarriersName(work.getSim())) == null) {
                            CMLog.i(TAG, SUB_TAG + " get push with download URL but no target carrier");
                        } else {
                            updateRtn = mUpdateWorker.processWork(work);
                        }
                    }

                    boolean needApply = false;
                    // Apply runs when it is forced by the flags or when the check asked for it
                    // (DOWNLOAD_OK). The second argument is true only in the latter case.
                    if ((checkOrApply & NEED_APPLY) != 0 || updateRtn == UpdateWorker.Result.DOWNLOAD_OK) {
                        needApply = true;

                        work.setStatusAndSave(WorkTable.State.APPLYING);
                        // The second argument is true only when this check has just downloaded new
                        // data. A true return means this item needs a reboot.
                        boolean rtn = mApplyWorker.processWork(work,
                                updateRtn == UpdateWorker.Result.DOWNLOAD_OK);
                        rebootNeeded |= rtn;
                    } else if (!isRetry && !CustManagerApp.isNewMbnMode()) {
                        mApplyWorker.processMtkMcfgWork(work);
                        mApplyWorker.processMbnWork(work);
                    }

                    // Applied SIMs are recorded when apply ran, or when the check returned
                    // NOTHING_TODO. After NEED_RETRY or NEED_NETWORK without apply they are not
                    // saved, so the next run still sees a SIM change.
                    boolean saveSim = needApply;
                    if ((checkOrApply & NEED_CHECK) != 0) {
                        if (updateRtn == UpdateWorker.Result.NOTHING_TODO) {
                            saveSim = true;
                        } else if (updateRtn == UpdateWorker.Result.NEED_RETRY) {
                            // The item is marked as waiting only when setRetry accepts it.
                            // Otherwise it stays UPDATING, and it is reported and removed below.
                            if (mUpdateWorker.setRetry(work)) {
                                work.setStatusAndSave(WorkTable.State.WAITING);
                            }
                        } else if (updateRtn == UpdateWorker.Result.NEED_NETWORK) {
                            work.setStatusAndSave(WorkTable.State.WAITING);
                        }
                    }

                    if (saveSim) {
                        SimUtils.saveSimApplied(work.getSim());
                    }

                    // Failed items (WAITING) are neither reported nor removed; they remain for a
                    // retry.
                    if (work.getStatus() != WorkTable.State.WAITING) {
                        // The report goes out with the retry count and the serving carrier id of
                        // the main SIM. Only then is the item removed.
                        ReportData reportData = work.getReportData();
                        int retryCount = work.getRetryCount();
                        String servCid = SimUtils.getMainSimServCarrierId(work.getSim());
                        ReportService.upload(reportData, retryCount, servCid);
                        WorkTable.remove(work.getId(), " Finished");
                    }

                    // Wait for network on failure
                    if (((checkOrApply & NEED_CHECK) != 0)
                            && updateRtn == UpdateWorker.Result.NEED_NETWORK) {
                        mUpdateWorker.setWaitNetwork(work);
                    }

                    break;
                // Test reset and a selected CP skip the SIM-lock and storage checks and apply with
                // the SIMs loaded right now.
                case ACTION_CP_SELECTED:
                case ACTION_TEST_RESET:
                    work.setSim(SimUtils.loadSystemSimData());
                    // The second argument is false because no download happened for this item. The
                    // item is removed whatever the result, and only its reboot request is kept.
                    rebootNeeded |= mApplyWorker.processWork(work, false);
                    WorkTable.remove(work.getId(), " Finished");
                    break;
                // NO_DEFAULT;
            }
        }

        if (rebootNeeded) {
            // The preference defaults to true when unset. Any package installer session that has a
            // package name counts as a PAI session, whether it is active or not.
            if (SharedPrefHelper.getSharedPreference(this, "inProvisionBoot", true)) {
                CMLog.i(TAG, SUB_TAG + "in provision boot");
                boolean isPaiExisted = false;
                List<PackageInstaller.SessionInfo> si = getPackageManager().getPackageInstaller().getAllSessions();
                for (PackageInstaller.SessionInfo info : si) {
                    if (info.getAppPackageName() != null) {
                        CMLog.i(TAG, SUB_TAG + info.getAppPackageName() + info.isActive());
                        isPaiExisted = true;
                    }
                }
                if (isPaiExisted == true) {
                    CMLog.i(TAG, SUB_TAG + "Pai session is existed");
                    SharedPrefHelper.setSharedPreference(CustManagerApp.getAppContext(),
                            "pai", PaiReceiver.PAI_START);

                    JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    // The job id is fixed, so scheduling again replaces a pending job with the
                    // same id instead of adding a second one.
                    JobInfo.Builder builder = new JobInfo.Builder(
                            921625,
                            new ComponentName(getPackageName(), PaiMonitorService.class.getName()));

                    PersistableBundle extras = new PersistableBundle();
                    long totalDelay = 1500000L; // 25 minutes
                    if (Utils.isNokiaLauncher(this))
                        totalDelay = 28800000L; // 8 hours
                    // The total delay reaches PaiMonitorService as a job extra. The minimum
                    // latency of 1 ms lets the job start almost at once.
                    extras.putLong("totalDelay", totalDelay);
                    builder.setExtras(extras);
                    builder.setMinimumLatency(1L);
                    jobScheduler.schedule(builder.build());
                } else {
                    CMLog.i(TAG, SUB_TAG + "Pai session is not existed");
                    SharedPrefHelper.setSharedPreference(CustManagerApp.getAppContext(),
                            "pai", PaiReceiver.PAI_END);
                }
            } else {
                SharedPrefHelper.setSharedPreference(CustManagerApp.getAppContext(),
                        "pai", PaiReceiver.PAI_END);
            }
            // Started in every reboot case, whether or not a PAI session was found.
            Intent serviceIntent = new Intent(this, RebootDialogService.class);
            startService(serviceIntent);
            CMLog.i(TAG, SUB_TAG + "Start Reboot Dialog Service");
        }
        // Cleared only after getWork() returns null. A start command that arrives during the loop
        // can raise it again through WorkTable.isBusy().
        sBusy = false;
        CMLog.i(TAG, "[SystemLog] CM: idle");
        AlarmUtils.cancelMaintainAlarm();
        Utils.cancelCMProgram();
    }

    /**
     * Returns 0 without attaching SIMs when no SIM is present. Otherwise it attaches the current
     * SIMs, sets a reason, re-arms the polling alarm and returns the flags. NEED_CHECK comes from
     * expiry, a forcing action or a cancelled check. NEED_APPLY comes from a SIM change. Check is
     * masked out when network access is forbidden.
     */
    private int prepareSimWork(WorkTable.Item work) {
        String action = work.getAction();

        SimTable.Item[] current = SimUtils.loadSystemSimData();
        SimTable.Item[] applied = SimUtils.getSimApplied();

        CMLog.w(TAG, SUB_TAG + "current=" + SimUtils.toSimString(current));
        CMLog.w(TAG, SUB_TAG + "applied=" + SimUtils.toSimString(applied));

        if (current == null || current.length == 0) {
            return 0; // no SIM
        }

        boolean simChanged = !SimUtils.isSameSims(current, applied);
        boolean simExpired = SimUtils.isSimExpired(current);
        boolean simCancelled = false;
        // Cancel flags are cleared as they are read, so one cancelled check causes at most one
        // extra check.
        for (SimTable.Item s : current) {
            if (SimPrefs.getCheckCancelled(s)) {
                SimPrefs.setCheckCancelled(s, false);
                simCancelled = true;
            }
        }

        CMLog.i(TAG, "prepareSimWork() simChanged=" + simChanged
                + " simExpired=" + simExpired
                + " simCancelled=" + simCancelled);

        if (simChanged) {
            String log = "[SystemLog] SIM Change: " +
                    SimUtils.toSimpleString(applied) + "=>" +
                    SimUtils.toSimpleString(current);
            CMLog.i(TAG, log);
        }

        work.setSim(current);

        // Reason
        if (action.equals(ACTION_PUSH)) {
            work.setReason(Reason.PUSH.toString());
        } else if (action.equals(ACTION_POLLING)) {
            work.setReason(Reason.POLLING.toString());
        } else if (action.equals(ACTION_TEST_CP)) {
            work.setReason(Reason.ATL_TEST.toString());
        } else if (action.equals(ACTION_TEST_BP)) {
            work.setReason(Reason.BTL_TEST.toString());
        } else if (simExpired && simChanged) {
            work.setReason(Reason.SIM_CHANGED_EXPIRED.toString());
        } else if (simCancelled) {
            work.setReason(Reason.WAS_CANCELLED.toString());
        }

        // Next polling (alarm)
        if (simExpired || action.equals(ACTION_POLLING)) {
            long pollingPeriod = AlarmUtils.getPollingPeriod();
            long pollingOffset = AlarmUtils.getPollingOffset();
            long pollingTime = 0;
            long currentTime = System.currentTimeMillis();
            long nextAlarm = 0;

            if (SimUtils.getSimPollingTime(current) == 0) {
                nextAlarm = System.currentTimeMillis() + pollingOffset + pollingPeriod;
            } else {
                pollingTime = SimUtils.getSimPollingTime(current);
                while (pollingTime < currentTime)
                    pollingTime += pollingPeriod;

                nextAlarm = pollingTime + pollingOffset;
                // After the loop pollingTime is at least currentTime, so this is true only with a
                // negative offset.
                if (currentTime > nextAlarm) {
                    nextAlarm += pollingPeriod;
                }
            }
            AlarmUtils.setPollingAlarm(nextAlarm);

            SimUtils.setSimPollingTime(current,
                    nextAlarm - pollingOffset - pollingPeriod);
        } else {
            // Neither expired nor polling: the alarm is re-armed from the stored time, and the
            // stored time is left unchanged.
            AlarmUtils.setPollingAlarm(
                    SimUtils.getSimPollingTime(current) +
                            AlarmUtils.getPollingOffset() +
                            AlarmUtils.getPollingPeriod());
        }

        // Check
        boolean forceCheck = false;
        // SIM_CHECK is the only SIM action that is not forced. It checks only on expiry or a
        // cancelled check.
        if (action.equals(ACTION_PUSH) ||
                action.equals(ACTION_POLLING) ||
                action.equals(ACTION_TEST_CP) ||
                action.equals(ACTION_TEST_BP)) {
            forceCheck = true;
            CMLog.i(TAG, SUB_TAG + "force check");
        }

        int rtn = 0;
        if (simExpired || forceCheck || simCancelled) {
            rtn |= NEED_CHECK;
        }

        // Apply (force)
        if (simChanged) {
            rtn |= NEED_APPLY;
        }
        // Only the check flag is masked. A changed SIM under forbidden network access still
        // returns NEED_APPLY (0x02), while an unchanged push becomes 0.
        if (NetworkUtils.forbidNetworkAccess()) {
            CMLog.i(TAG, SUB_TAG + "prepareSimWork() forbid na.");

            rtn = rtn & ~NEED_CHECK;
        }

        return rtn;
    }


    /**
     * onHandleIntent runs on a worker thread, so the toast is posted to the main looper. The
     * message is logged even when no prompt is wanted.
     */
    private void showToastIfNeed(WorkTable.Item work, final String text) {
        if (work.needUIPrompt()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CMService.this, text, Toast.LENGTH_LONG).show();
                }
            });
        }

        CMLog.d(TAG, "[SystemLog] " + text);
    }


    /**
     * Deletes test zips (names matching "9999_<text>.zip") in the cust folder of each applied
     * carrier. When the modem config backup folder exists, it restores from it. If anything was
     * deleted or restored, it sends homepage, bookmark and APN reload intents.
     */
    private void tryDeleteTestData() {
        boolean testDataDeleted = false;
        String[] carrierNameArray = SimUtils.getCarriersName(SimUtils.getSimApplied());
        if (carrierNameArray != null) {
            for (String carrier : carrierNameArray) {
                File dir = new File(FileUtil.CUST_DIR, carrier);
                // listFiles returns null on an I/O error, so it is checked before the loop, which
                // calls it again.
                if (dir.isDirectory() && dir.listFiles() != null) {
                    for (File dataFile : dir.listFiles()) {
                        if (dataFile.getName().matches("9999_([\\S ]+).zip")) {
                            dataFile.delete();
                            testDataDeleted = true;
                        }
                    }
                }
            }
        }

        if (FileUtil.MODEM_CONFIG_ROOT_FOLDER_BACKUP.isDirectory()) {
            // The flag is set as soon as the backup folder exists, even when the restore returns
            // false or throws, so the refresh intents still go out.
            testDataDeleted = true;
            try {
                if (FileUtil.restoreModemConfig(FileUtil.MODEM_CONFIG_ROOT_FOLDER_BACKUP, 1)) {

                    PhoneState.waitPhoneCallEnd(this, "restore mbn from test mbn");

                    FileUtil.writeModemCompleted(FileUtil.MODEM_CONFIG_ATL_COMPLETE_FILE.getAbsolutePath());
                    // Blocks the worker thread for 10 seconds before the next step runs.
                    Thread.sleep(10000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (testDataDeleted) {
            IntentUtils.sendUpdateHomepageIntent(this, null);
            IntentUtils.sendUpdateBookmarkIntent(this, null);
            IntentUtils.sendReloadAPNIntent(this, false, FileUtil.BTL_DEFAULT_APN_FILE, null);

            CMLog.i(TAG, "[CMService] Tested CP was removed automatically");
        }
    }

    /**
     * Runs on the main thread. Returns that skip super.onStartCommand never reach onHandleIntent.
     * Otherwise the intent is queued, and its worker run handles every ready item in WorkTable,
     * not only the one added here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        IntentUtils.dumpIntentExtras(intent, SUB_TAG + "CMService::onStartCommand intent=" + intent.getAction() + "  " + this.toString());

        // Nothing is queued in reset mode or for a secondary user.
        if (CustManagerApp.sResetMode) {
            CMLog.i(TAG, "[CMService] ResetMode=" + CustManagerApp.sResetMode + "  return service");
            return Service.START_NOT_STICKY;
        } else {
            UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
            if (um.isSystemUser()) {
                CMLog.i(TAG, "[CMService] isSystemUser()=true, proceed");
            } else {
                CMLog.i(TAG, "[CMService] isSystemUser()=false, return");
                return Service.START_NOT_STICKY;
            }
        }

        if (!sWorkInitialized) {
            sWorkInitialized = true;
            WorkTable.resetWorking();
        }

        String action = intent.getAction();
        WorkTable.Item item;
        switch (action) {
            // Only starts the service. It returns before super, so no work loop runs, apart from
            // the one-time resetWorking above.
            case ACTION_PRELAUNCH:
                return Service.START_NOT_STICKY;
            case ACTION_PUSH:
            case ACTION_POLLING:
            case ACTION_SIM_CHECK:
                item = new WorkTable.Item(action);
                if (action.equals(ACTION_PUSH)) {
                    Bundle mBundle = intent.getExtras();
                    // PUSH_ID is read through the extras bundle. The download fields are optional
                    // string extras and may be null.
                    String pushId = mBundle.getString("PUSH_ID");
                    String pushDownloadURL = intent.getStringExtra("PUSH_DOWNLOAD_URL");
                    String pushDownloadChecksum = intent.getStringExtra("PUSH_DOWNLOAD_CHECKSUM");
                    String pushDownloadCarrier = intent.getStringExtra("PUSH_DOWNLOAD_CARRIER");
                    CMLog.i(TAG, "[SystemLog] Handle Push. ID=" + pushId
                            + " pushDownloadURL=" + pushDownloadURL
                            + " pushDownloadChecksum=" + pushDownloadChecksum
                            + " pushDownloadCarrier=" + pushDownloadCarrier);

                    item.setPushId(pushId, pushDownloadURL, pushDownloadChecksum, pushDownloadCarrier);
                }
                // Push and polling items are flagged here. SIM_CHECK items are flagged later in
                // onHandleIntent. A SIM_CHECK whose "pai" extra equals PAI_END records that value
                // in preferences.
                if (!action.equals(ACTION_SIM_CHECK)) {
                    item.setNeedSave();
                } else {
                    String pai = intent.getStringExtra("pai");
                    if (PaiReceiver.PAI_END.equals(pai)) {
                        SharedPrefHelper.setSharedPreference(CustManagerApp.getAppContext(),
                                "pai", PaiReceiver.PAI_END);
                    }
                }

                WorkTable.queue(item);
                break;
            case ACTION_CP_SELECTED:
            case ACTION_TEST_RESET:
            case ACTION_TEST_CP:
            case ACTION_TEST_BP:
                // Only a toast is shown when busy. The item is still queued and runs after the
                // items ahead of it.
                if (sBusy) {
                    String msg = "CM is busy: Ignore " +
                            action.substring(action.lastIndexOf(".") + 1);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }

                item = new WorkTable.Item(action);
                // Turns on the toasts that showToastIfNeed shows for this item.
                item.setUIPrompt(true);

                if (action.equals(ACTION_TEST_CP) || action.equals(ACTION_TEST_BP)) {
                    // An empty URL is stored when TEST_URL is missing.
                    String testUrl = intent.getExtras().getString("TEST_URL", "");
                    item.setUrl(testUrl);
                }

                WorkTable.queue(item);
                break;
            case ACTION_RETRY:
                // An unknown WORK_ID gives a null item and is ignored. The intent still reaches
                // super, so a work loop runs.
                int id = intent.getExtras().getInt("WORK_ID");
                item = WorkTable.getItem(id);
                if (item != null) {
                    item.setStatusAndSave(WorkTable.State.READY);
                }
                break;
            // NO_DEFAULT
        }
        // ORed, so once set it stays set until the worker clears it at the end of onHandleIntent.
        sBusy |= WorkTable.isBusy();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies each entry of /data/misc/cust into /data/vendor/cust, fixes permissions and empties
     * the misc folder. It then rewrites carrier directories to the vendor path in the
     * "carrier_table" preferences (key "table", as JSON) and clears the download job list. An
     * IOException stops the remaining steps and is only logged.
     */
    private void changeWorkingFolder() {

        CMLog.i(TAG, SUB_TAG + "move cust folder");

        try {
            String vendor = "/data/vendor/cust";
            File vendorDir = new File(vendor);

            String misc = "/data/misc/cust";
            File miscDir = new File(misc);
            File[] folder = miscDir.listFiles();
            for (File f : folder) {
                if (f.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(f, vendorDir);
                } else {
                    FileUtils.copyFileToDirectory(f, vendorDir);
                }
            }

            FileUtil.updatePermission(vendorDir);
            FileUtils.cleanDirectory(miscDir);

            ArrayList<CarrierTable.Item> list = CarrierTable.loadTable();

            if (list != null && list.size() > 0) {
                for (CarrierTable.Item carrier : list) {
                    // String.replace changes every occurrence of the misc prefix in the stored
                    // directory.
                    carrier.setDir(carrier.getDir().replace("/data/misc/cust", "/data/vendor/cust"));
                }

                Gson gson = new Gson();
                SharedPreferences prefs = getSharedPreferences("carrier_table", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("table", gson.toJson(list));
                // commit writes synchronously, so the new table is stored before the download jobs
                // are cleared.
                edit.commit();
            }

            CMLog.i(TAG, SUB_TAG + "clear download job");

            DownloadJob.clearList(this);
        } catch (IOException e) {
            CMLog.printStackTraceLog(e);
            e.printStackTrace();
        }
    }
}
