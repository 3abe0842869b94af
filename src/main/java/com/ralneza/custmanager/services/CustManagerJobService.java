/*
 * A job service that does no work of its own and only logs its start and stop. The job stays
 * active for as long as it is scheduled.
 */
package com.ralneza.custmanager.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.ralneza.custmanager.utils.CMLog;

/**
 * Job 88223: scheduled by Utils.runCMProgram when CMService starts its work and cancelled by
 * Utils.cancelCMProgram when CMService is idle. It keeps running until it is cancelled.
 */
public class CustManagerJobService extends JobService {

    private static final String TAG = "CustManager";

    @Override
    public boolean onStartJob(JobParameters params) {
        CMLog.i(TAG, "[CustManagerJobService] onStartJob " + params.getJobId());
        // Returning true keeps the job running until the scheduler stops it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CMLog.i(TAG, "[CustManagerJobService] onStopJob " + params.getJobId());
        // false means a stopped job is not rescheduled, so cancelling it ends it.
        return false;
    }
}
