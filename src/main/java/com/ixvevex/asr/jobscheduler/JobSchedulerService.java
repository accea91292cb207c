/*
 * Runs scheduled jobs: job id 1 runs a PendingUploadJob, any other id does nothing, and every job
 * is reported finished when onStartJob returns.
 */
package com.ixvevex.asr.jobscheduler;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.ixvevex.asr.App;

import com.ixvevex.asr.debug.Logger;

@TargetApi(24)
public class JobSchedulerService extends JobService {
    @Override
    public void onCreate() {
        super.onCreate();
        if (App.DEBUG) {
            Logger.log("JobSchedulerService", "Service created");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (App.DEBUG) {
            Logger.log("JobSchedulerService", "Service destroyed");
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (App.DEBUG) {
            Logger.log("JobSchedulerService", "onStartJob called. Job id " + jobParameters.getJobId());
        }

        if (jobParameters.getJobId() == 1) {
            if (App.DEBUG) {
                Logger.log("JobSchedulerService", "Run PendingUploadJob");
            }
            // run() executes right here, on the main thread, where the system calls onStartJob.
            new PendingUploadJob(this).run();
        }
        // Returning false tells the system the job is already complete.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (App.DEBUG) {
            Logger.log("JobSchedulerService", "onStopJob called. Job details: " + jobParameters.toString());
        }

        // Returning true asks the system to reschedule the stopped job.
        return true;
    }
}
