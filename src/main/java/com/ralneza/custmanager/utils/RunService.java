/*
 * Job that keeps itself running for a span given in its extras, logging at a fixed interval until
 * the span ends, then finishes without rescheduling.
 */
package com.ralneza.custmanager.utils;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.SystemClock;

public class RunService extends JobService{

    private static final String TAG = "CustManager";

    // Called by the Android system when it's time to run the job
    @Override
    public boolean onStartJob(final JobParameters params)
    {

        long mTotalTime=params.getExtras().getLong("totalTime");
        long mInterval=params.getExtras().getLong("interval");
        String msg=params.getExtras().getString("msg");

        // Deadline on the uptime clock. With totalTime 10000 and interval 2000, the runnable logs
        // about five times before finishing. Missing extras read as 0, so it finishes on its first
        // run.
        long endTime=SystemClock.uptimeMillis()+mTotalTime;
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long nowTime = SystemClock.uptimeMillis();
                CMLog.i(TAG, msg + "jobId " + params.getJobId() +" nowTime:"+nowTime + " endTime:"+endTime);
                if(endTime>nowTime)
                {
                    handler.postDelayed(this,mInterval);
                }else{
                    jobFinished(params,false);

                }

            }
        },mInterval);
        // True tells the system that work continues on the handler until jobFinished is called.
        return true;
    }

    // Called by the Android system if it decides to stop the job early
    @Override
    public boolean onStopJob(JobParameters params)
    {
        CMLog.i(TAG, "onStopJob " + params.getJobId());
        // False asks the system not to reschedule a job it stopped.
        return false;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        CMLog.i(TAG, "onDestroy 88224");
    }
}
