package com.dravavo.ifollow;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Started by the kernel services (API 21+). It schedules a periodic job, and each run starts the
 * kernel service of the stored user type, as AlarmBroadcastReceiver does.
 */
public class JobHandlerService extends JobService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(1, new ComponentName(this, JobHandlerService.class))
                .setPeriodic(15 * 60 * 1000)
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new AlarmBroadcastReceiver().onReceive(getApplicationContext(), new Intent());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
