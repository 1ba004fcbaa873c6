/*
 * Runs the batch sync as a JobScheduler job and keeps the job open until a local
 * ACTION_SYNC_COMPLETED broadcast arrives. onStartJob records the job id in preferences, keeps the
 * parameters and registers the receiver before it starts the sync. The receiver then unregisters
 * itself and calls jobFinished with those kept parameters. onStopJob resets the stored id to -1
 * and drops the receiver.
 */
package com.lanmedex.sdp.services;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.Constants;
import com.lanmedex.sdp.util.PreferenceUtils;

@SuppressLint("NewApi")
public class SyncJobService extends JobService {
    //region Global Variables
    private String TAG = "SYNC_JOB_SERVICE_AUTOSYNC";
    public static int JOB_ID = 16;
    private JobParameters jobParameters;
    //endregion

    private BroadcastReceiver downloadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            onJobFinished();
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob: ");
        Log.d("inside","onStartJob");
        PreferenceUtils.getDefaultInstance(this).putInt("pref_current_job_sync_id", params.getJobId());
        this.jobParameters = params;
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(downloadFinishedReceiver, new IntentFilter(Constants.BroadCasts.ACTION_SYNC_COMPLETED));
        Common.initateBatchSyncingProcess(this);
        // Returning true means the work goes on after return and ends only with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("inside","onStopJob");
        PreferenceUtils.getDefaultInstance(this).putInt("pref_current_job_sync_id", -1);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadFinishedReceiver);
        return false;
    }

    private void onJobFinished() {
        Log.d("inside","onJobFinished");
        // Passing false asks the system not to retry this run.
        jobFinished(jobParameters, false);
    }
}
