/*
 * A job service that waits totalDelay ms on a main-thread Handler. It then sets the PAI preference
 * to PAI_END unless it already holds that value, and finishes the job.
 */
package com.ralneza.custmanager.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.PaiReceiver;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.SharedPrefHelper;

/**
 * Job 921625: when PAI has not ended after "totalDelay" ms, marks it ended, which lets
 * RebootDialogService show the reboot prompt.
 */
public class PaiMonitorService extends JobService {

    private static final String TAG = "CustManager";
    private static final String SUB_TAG = "[PaiMonitorService] ";

    @Override
    public boolean onStartJob(final JobParameters params) {
        // A missing extra reads as 0, so the check runs on the next pass of the looper.
        long totalDelay = params.getExtras().getLong("totalDelay");
        CMLog.i(TAG, SUB_TAG + "onStartJob totalDelay=" + totalDelay);
        // The Handler uses the looper of the thread calling onStartJob, which for a JobService is
        // the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!PaiReceiver.PAI_END.equals(SharedPrefHelper.getSharedPreference(
                        CustManagerApp.getAppContext(), PaiReceiver.PREF_KEY_PAI, ""))) {
                    CMLog.i(TAG, SUB_TAG + "PAI timeout, mark it ended");
                    SharedPrefHelper.setSharedPreference(CustManagerApp.getAppContext(),
                            PaiReceiver.PREF_KEY_PAI, PaiReceiver.PAI_END);
                }
                // false asks for no reschedule, so the job ends here.
                jobFinished(params, false);
            }
        }, totalDelay);
        // true keeps the job active until jobFinished is called from the delayed check.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
