/*
 * Schedules jobs that wait for any connected network, then turns the job id into a service start
 * when the scheduler runs it. A retry starts CMService with ACTION_RETRY and the stored work id,
 * while the register and report jobs start their own services. The job's work ends inside
 * onStartJob, because it only requests a service start.
 */
package com.ralneza.custmanager.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.ralneza.custmanager.utils.CMLog;

/**
 * Network wait: a job that runs once a network is connected and restarts what waited for it.
 * 831234: retry of the work WORK_ID; 831235: registration; 831236: reports.
 */
public class CMJobService extends JobService {

    private static final String TAG = "CustManager";
    private static final String SUB_TAG = "[CMJobService] ";

    public static final int JOB_ID_RETRY = 831234;
    public static final int JOB_ID_REGISTER = 831235;
    public static final int JOB_ID_REPORT = 831236;

    /**
     * JobScheduler replaces a pending job that has the same id. A repeated request therefore keeps
     * only the newest work id.
     */
    public static void scheduleNetworkJob(Context context, int workId, int jobId) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("WORK_ID", workId);
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(context, CMJobService.class));
        // Any connected network satisfies the job, metered or not.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setExtras(extras);
        jobScheduler.schedule(builder.build());
        CMLog.i(TAG, SUB_TAG + "scheduleNetworkJob() jobId=" + jobId + " workId=" + workId);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        CMLog.i(TAG, SUB_TAG + "onStartJob " + params.getJobId());
        Intent intent;
        switch (params.getJobId()) {
            case JOB_ID_RETRY:
                intent = new Intent(this, CMService.class);
                intent.setAction(CMService.ACTION_RETRY);
                // The work id is read back only for a retry. For the other ids it is ignored.
                intent.putExtra("WORK_ID", params.getExtras().getInt("WORK_ID"));
                break;
            case JOB_ID_REGISTER:
                intent = new Intent(this, RegisterService.class);
                break;
            case JOB_ID_REPORT:
                intent = new Intent(this, ReportService.class);
                break;
            default:
                // An unknown id starts nothing.
                return false;
        }
        startService(intent);
        // false tells the scheduler the job is complete once the start is requested, so it is
        // neither held nor rescheduled.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A job stopped before it runs is not rescheduled.
        return false;
    }
}
