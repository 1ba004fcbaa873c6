/*
 * Runs as a started, unbound service whose work happens in onTaskRemoved: when the user removes
 * the app's task, it clears the stored sync state, cancels and reschedules background syncing,
 * then stops itself.
 */
package com.lanmedex.sdp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.PreferenceUtils;

public class ClearFromRecentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ClearFromRecentService", "Service Started");
        // START_NOT_STICKY means a service killed by the system is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ClearFromRecentService", "Service Destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("inside onTaskRemoved", "scheduling background syncing");
        PreferenceUtils.getDefaultInstance(this).putBoolean("pref_is_syncing", false);
        // -1 marks that no job is running, the same value SyncJobService.onStopJob stores.
        PreferenceUtils.getDefaultInstance(this).putInt("pref_current_job_sync_id", -1);
        Common.cancelBackgroundSyncing(this);
        Common.scheduleBackgroundSyncing(this);
        stopSelf();
    }
}
