/*
 * Runs background sync jobs for the app on the single worker thread of an IntentService. Each
 * intent names a sync type and carries user data as JSON; onHandleIntent parses it, sets a shared
 * "pref_is_syncing" preference flag, builds every task object and wires their end callbacks so one
 * task starts the next. The chain for the chosen type then runs through the task objects, and its
 * final callbacks broadcast dashboard refreshes and result dialogs. Local broadcasts from the
 * tasks are caught by receivers registered in onCreate and removed in onDestroy, which also clears
 * the flag and signals completion.
 */
package com.lanmedex.sdp.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanmedex.sdp.R;
import com.lanmedex.sdp.SdpAsyncTask.DownloadCases;
import com.lanmedex.sdp.SdpAsyncTask.DownloadJobsAsyncTask;
import com.lanmedex.sdp.SdpAsyncTask.DownloadTimeSheetAsyncTask;
import com.lanmedex.sdp.SdpAsyncTask.DownloadZipFiles;
import com.lanmedex.sdp.SdpAsyncTask.UploadingTaskTimeSheet_ZipUpload;
import com.lanmedex.sdp.SdpAsyncTask.UploadingTask_ZipUpload;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.Singlton.SharedPreferenceHandler;
import com.lanmedex.sdp.SyncType;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SyncInfoLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each queued intent on one worker thread and builds a chain of sync tasks, where each task's
 * end callback starts the next. The "pref_is_syncing" preference keeps a second sync from starting
 * while one is marked running. onDestroy clears it, unless a case download still waits for its
 * answer; that download clears it when it ends.
 */
public class SyncService extends IntentService {
    /**
     * Used both as the worker thread name passed to the IntentService constructor and as the log
     * tag in the callbacks.
     */
    public static final String TAG = "SyncService";
    /**
     * Created once per service instance in onCreate; the receivers below append to it, so it must
     * exist before they are registered.
     */
    private SyncInfoLogger syncInfoLogger;
    /**
     * Built from the creation time at second resolution, so each service instance writes its
     * detailed log under its own time-based name.
     */
    private String detailedSyncFileName;
    /**
     * Replaced on every handled intent. The ALL_EXCEPT_RESOURCES callbacks read its
     * isZipsFilesUpdated field even though that branch never runs it.
     */
    private DownloadZipFiles downloadZipFiles = null;

    /**
     * These task fields are rebuilt on each handled intent. The anonymous callbacks read the
     * fields when they fire rather than capturing them, so they see the objects of the latest
     * intent.
     */
    private DownloadCases downloadCases;
    private DownloadJobsAsyncTask downloadJobsAsyncTask;
    private DownloadTimeSheetAsyncTask downloadTimeSheetAsyncTask;
    private UploadingTask_ZipUpload uploadingTask;
    private UploadingTaskTimeSheet_ZipUpload uploadingTimeSheetTask;
    /** True when the sync last started here is a case download, whose answer comes after onHandleIntent returns. */
    private boolean isDownloadingCases = false;

    /**
     * Copies only a non-empty log message into the detailed sync log; a null or empty message is
     * dropped.
     */
    private BroadcastReceiver mShowInfoDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equalsIgnoreCase("action_sync_show_info_dialog")) {
                String logMessage = Common.extractBroadcastStringExtra(intent, "extra_log_message");
                boolean isCancelable = Common.extractBroadcastBooleanExtra(intent, "extra_is_cancelable");

                if (logMessage != null && !logMessage.isEmpty()) {
                    syncInfoLogger.addMessageToDetailedSyncLog(logMessage);
                }
            }
        }
    };

    private BroadcastReceiver mShowProgressDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equalsIgnoreCase("action_sync_show_progress_dialog")) {
                String message = Common.extractBroadcastStringExtra(intent, "extra_message");
                int maxProgress = Common.extractBroadcastIntExtra(intent, "extra_max_progress");
                int progress = Common.extractBroadcastIntExtra(intent, "extra_progress");
                boolean isCancelable = Common.extractBroadcastBooleanExtra(intent, "extra_is_cancelable");
            }
        }
    };

    /**
     * Logs per-job progress as "jobId progress/max", for example job "J7" with progress 3 and max
     * 10 gives "J7 3/10". Broadcasts without a job id are not logged.
     */
    private BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equalsIgnoreCase("action_sync_update_progress_dialog")) {
                String jobId = Common.extractBroadcastStringExtra(intent, "extra_job_id");
                int maxProgress = Common.extractBroadcastIntExtra(intent, "extra_max_progress");
                int progress = Common.extractBroadcastIntExtra(intent, "extra_progress");
                boolean isCancelable = Common.extractBroadcastBooleanExtra(intent, "extra_is_cancelable");

                if (jobId != null && !jobId.isEmpty()) {
                    String message = progress + "/" + maxProgress;
                    syncInfoLogger.addMessageToDetailedSyncLog(jobId + " " + message);
                }

            }
        }
    };

    /**
     * Passes every error message to the detailed log. Unlike the info receiver, it makes no null
     * or empty check first.
     */
    private BroadcastReceiver mErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equalsIgnoreCase("action_sync_error_occurred")) {
                String message = Common.extractBroadcastStringExtra(intent, "extra_message");

                syncInfoLogger.addMessageToDetailedSyncLog(message);
            }
        }
    };

    private BroadcastReceiver mUpdateDialogMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equalsIgnoreCase("action_sync_update_dialog_message")) {
                String message = Common.extractBroadcastStringExtra(intent, "extra_message");
                boolean isCancelable = Common.extractBroadcastBooleanExtra(intent, "extra_is_cancelable");

            }
        }
    };

    /**
     * IntentService uses this name for its worker thread.
     */
    public SyncService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LocaleHandler.getInstance(this).updateLocale(this);

        // Pattern ddMMyyyyHHmmss gives a 14-digit timestamp, so log names sort by day first, not
        // chronologically across months.
        detailedSyncFileName = Common.getCurrentDate("ddMMyyyyHHmmss");
        syncInfoLogger = new SyncInfoLogger(detailedSyncFileName);

        // Must pair with unregisterReceivers in onDestroy, since LocalBroadcastManager keeps the
        // receiver instances until they are removed.
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        android.util.Log.d("inside", "onDestroy of SyncService");

        // Clears the running flag whichever branch ran, including branches that never clear it
        // themselves and runs that ended in the catch. A case download is still running here;
        // its own end and abort clear the flag.
        if (!isDownloadingCases)
            PreferenceUtils.getDefaultInstance(SyncService.this).putBoolean("pref_is_syncing", false);

        // Sent on every destroy, before any started task has necessarily finished. In the case
        // download, its end callback still runs afterwards.
        BroadcastUtils.sendSyncCompletedBroadcast(this);

        // After this, progress and error broadcasts from tasks still running no longer reach
        // syncInfoLogger.
        unregisterReceivers();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        SyncType syncType;
        boolean isUserInitiatedSync;
        JSONObject userJsonObject;
        Log.d("inside entry of", "SyncService");

        try {
            // A null intent throws here and is caught below. A missing or null sync type gets past
            // this line and the flag check, but the switch on a null enum throws, leaving the flag
            // true until onDestroy.
            syncType = (SyncType) intent.getSerializableExtra("extra_sync_resources");
            isUserInitiatedSync = intent.getBooleanExtra("extra_is_user_initiated_sync", false);

            String cases_Scope = "";

            // For case downloads the extra is a JSON array: element 0 is the user object as a
            // string, element 1 the case scope. With ["{...}", "S"] the scope is "S". An empty
            // array gives an empty user object and the scope stays "".
            if (syncType == SyncType.DOWNLOAD_MY_TIME_CASES) {
                JSONArray jsonArray = new JSONArray(intent.getStringExtra("extra_sync_user_info"));
                if (jsonArray.length() > 0)
                    userJsonObject = new JSONObject(jsonArray.getString(0));
                else userJsonObject = new JSONObject();

                if (jsonArray.length() > 1)
                    cases_Scope = jsonArray.getString(1);

            } else {
                // Every other type sends one JSON object string. Malformed JSON throws before the
                // flag is set, so the preference is left untouched.
                userJsonObject = new JSONObject(intent.getStringExtra("extra_sync_user_info"));
            }

            // Parsing runs before this check. An already-flagged sync returns with no task built
            // and no callback installed.
            if (PreferenceUtils.getDefaultInstance(SyncService.this).getBoolean("pref_is_syncing", false))
                return;

            // Set before any task is built. Each branch relies on a later end callback or on
            // onDestroy to clear it.
            PreferenceUtils.getDefaultInstance(SyncService.this).putBoolean("pref_is_syncing", true);
            // Decides whether onDestroy clears the flag; only the case download branch sets this
            // to true.
            isDownloadingCases = syncType == SyncType.DOWNLOAD_MY_TIME_CASES;

            android.util.Log.d("inside", "SyncService");

            // All tasks are built for every sync type, even those that use only one of them.
            // ALL_EXCEPT_RESOURCES still reads downloadZipFiles.isZipsFilesUpdated.
            downloadJobsAsyncTask = new DownloadJobsAsyncTask(SyncService.this, userJsonObject);
            // Built with isUserInitiatedSync like both upload tasks. The jobs, timesheet-download
            // and case tasks get only the user object.
            downloadZipFiles = new DownloadZipFiles(SyncService.this, DefaultValues.SERVER_PATH + "date.txt", isUserInitiatedSync);
            uploadingTask = new UploadingTask_ZipUpload(SyncService.this, userJsonObject, isUserInitiatedSync);
            uploadingTimeSheetTask = new UploadingTaskTimeSheet_ZipUpload(SyncService.this, userJsonObject, isUserInitiatedSync);
            downloadTimeSheetAsyncTask = new DownloadTimeSheetAsyncTask(SyncService.this, userJsonObject);
            downloadCases = new DownloadCases(SyncService.this, userJsonObject);

            switch (syncType) {
                // Chain order for ALL: zip files, then timesheet download, timesheet upload, jobs
                // download and jobs upload. Every callback is installed before
                // downloadZipFiles.execute starts the first step, so each step finds its successor
                // already set.
                case ALL:
                    // Last link of the ALL chain. Both outcomes clear the flag and refresh the
                    // dashboard dates before deciding whether to show a report dialog.
                    uploadingTask.setEndUploadingJobs(new UploadingTask_ZipUpload.EndUploadingJobs() {
                        @Override
                        public void end_UploadingSuccesfully(String messge) {
                            try {
                                PreferenceUtils.getDefaultInstance(SyncService.this).putBoolean("pref_is_syncing", false);

                                BroadcastUtils.sendDashboardWebViewLoadUrlBroadcast(SyncService.this, "javascript: setDates();");

                                // Two lists come from static lists on the download classes, two
                                // from the upload task objects. An empty string means that
                                // category has nothing to report.
                                String overwrittenJobs = Common.getOverwriteJobs(SyncService.this, DownloadJobsAsyncTask.MODIFIED_JOBS_LIST);
                                String uploadIsFailed = Common.getUploadingFailedJobs(SyncService.this, uploadingTask);
                                String overwrittenTimeSheets = Common.getOverwriteJobs(SyncService.this, DownloadTimeSheetAsyncTask.MODIFIED_TIMESHEETS_LIST);
                                String uploadTimeSheetIsFailed = Common.getUploadingFailedJobs(SyncService.this, uploadingTimeSheetTask);

                                if (!overwrittenJobs.isEmpty() || !uploadIsFailed.isEmpty() || !overwrittenTimeSheets.isEmpty() || !uploadTimeSheetIsFailed.isEmpty()) {
                                    // the error dialog shows every non-empty list
                                    String errorMessage = "";
                                    // The "+= \n" appends change the variables themselves, so the
                                    // information dialog below also gets trailing newlines.
                                    // errorMessage joins the non-empty lists in the order
                                    // overwritten jobs, job upload failures, overwritten
                                    // timesheets, timesheet upload failures, one per line.
                                    if (!overwrittenJobs.isEmpty()) {
                                        overwrittenJobs += "\n";
                                        errorMessage += overwrittenJobs;
                                    }
                                    if (!uploadIsFailed.isEmpty()) {
                                        uploadIsFailed += "\n";
                                        errorMessage += uploadIsFailed;
                                    }
                                    if (!overwrittenTimeSheets.isEmpty()) {
                                        overwrittenTimeSheets += "\n";
                                        errorMessage += overwrittenTimeSheets;
                                    }
                                    if (!uploadTimeSheetIsFailed.isEmpty()) {
                                        uploadTimeSheetIsFailed += "\n";
                                        errorMessage += uploadTimeSheetIsFailed;
                                    }

                                    // With only overwrites, for example overwrittenJobs "A" and
                                    // overwrittenTimeSheets "B", the information dialog shows
                                    // messge + "A\n" + "\n" + "B\n". Any upload failure switches
                                    // to the error dialog, which holds errorMessage "A\n...".
                                    if (uploadIsFailed.isEmpty() && uploadTimeSheetIsFailed.isEmpty()) {
                                        BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.Information_Title), messge + overwrittenJobs + "\n" + overwrittenTimeSheets);
                                    } else {
                                        BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.error), errorMessage);
                                    }

                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void end_UploadingALREADYSynced() {
                            try {
                                android.util.Log.d(TAG, "end_UploadingALREADYSynced: Start Downloading My Time");

                                PreferenceUtils.getDefaultInstance(SyncService.this).putBoolean("pref_is_syncing", false);

                                BroadcastUtils.sendDashboardWebViewLoadUrlBroadcast(SyncService.this, "javascript: setDates();");

                                // Four sources count as a change: the jobs download, the zip
                                // download, the timesheet download, and the timesheet upload flag
                                // set in its success callback below.
                                if (downloadJobsAsyncTask.isUpdated || downloadZipFiles.isZipsFilesUpdated || downloadTimeSheetAsyncTask.isUpdated || uploadingTimeSheetTask.isUpdated) {

                                    String overwrittenJobs = Common.getOverwriteJobs(SyncService.this, DownloadJobsAsyncTask.MODIFIED_JOBS_LIST);
                                    String uploadIsFailed = Common.getUploadingFailedJobs(SyncService.this, uploadingTask);
                                    String overwrittenTimeSheets = Common.getOverwriteJobs(SyncService.this, DownloadTimeSheetAsyncTask.MODIFIED_TIMESHEETS_LIST);
                                    String uploadTimeSheetIsFailed = Common.getUploadingFailedJobs(SyncService.this, uploadingTimeSheetTask);

                                    if (!overwrittenJobs.isEmpty() || !uploadIsFailed.isEmpty() || !overwrittenTimeSheets.isEmpty() || !uploadTimeSheetIsFailed.isEmpty()) {
                                        // the error dialog shows every non-empty list
                                        String errorMessage = "";
                                        if (!overwrittenJobs.isEmpty()) {
                                            overwrittenJobs += "\n";
                                            errorMessage += overwrittenJobs;
                                        }
                                        if (!uploadIsFailed.isEmpty()) {
                                            uploadIsFailed += "\n";
                                            errorMessage += uploadIsFailed;
                                        }
                                        if (!overwrittenTimeSheets.isEmpty()) {
                                            overwrittenTimeSheets += "\n";
                                            errorMessage += overwrittenTimeSheets;
                                        }
                                        if (!uploadTimeSheetIsFailed.isEmpty()) {
                                            uploadTimeSheetIsFailed += "\n";
                                            errorMessage += uploadTimeSheetIsFailed;
                                        }

                                        if (uploadIsFailed.isEmpty() && uploadTimeSheetIsFailed.isEmpty()) {
                                            // Uses the jobs_synced_successfully string followed by
                                            // a space, since no upload message is passed to this
                                            // callback.
                                            BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.Information_Title), getString(R.string.jobs_synced_successfully) + " " + overwrittenJobs + "\n" + overwrittenTimeSheets);
                                        } else {
                                            BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.error), errorMessage);
                                        }

                                    }
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Jobs download ends, then the job upload starts. The flag and the report wait
                    // for the upload's callbacks above.
                    downloadJobsAsyncTask.setEndDownloadJobs(new DownloadJobsAsyncTask.EndDownloadJobs() {
                        @Override
                        public void endDownloadJobs() {
                            uploadingTask.uploadingTaskStart(true);
                        }
                    });

                    // Timesheet upload ends, then the jobs download starts, whether the upload
                    // sent data or found everything already synced.
                    uploadingTimeSheetTask.setEndUploadingJobs(new UploadingTaskTimeSheet_ZipUpload.EndUploadingTimeSheet() {
                        @Override
                        public void end_UploadingSuccesfully(String messge) {
                            try {
                                // Recorded so the final job-upload callback counts a timesheet
                                // change even when the job upload itself finds nothing new.
                                uploadingTimeSheetTask.isUpdated = true;
                                downloadJobsAsyncTask.downloadMyJobs();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void end_UploadingALREADYSynced() {
                            try {
                                android.util.Log.d(TAG, "end_UploadingALREADYSynced: Start Downloading My Job");

                                downloadJobsAsyncTask.downloadMyJobs();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Timesheet download ends, then the timesheet upload starts. Its callbacks
                    // lead on to the jobs download.
                    downloadTimeSheetAsyncTask.setEndDownloadJobs(new DownloadTimeSheetAsyncTask.EndDownloadJobs() {
                        @Override
                        public void endDownloadJobs() {
                            uploadingTimeSheetTask.uploadingTaskStart(true);
                        }
                    });

                    // Set only in this branch, the one where downloadZipFiles is executed.
                    downloadZipFiles.autoUpdate = true;
                    downloadZipFiles.setEndDownloadZipFiles(new DownloadZipFiles.EndDownloadZipFiles() {
                        @Override
                        public void endDownloadZipFiles(boolean isDownloaded) {
                            // The chain continues to the timesheet download whatever isDownloaded
                            // holds, so a failed or skipped zip download does not stop the sync.
                            downloadTimeSheetAsyncTask.downloadMyTime();
                        }
                    });
                    // Starts the first step. All later steps run only through the callbacks
                    // installed above.
                    downloadZipFiles.execute();

                    break;

                // Uses the same chain as ALL but starts at the timesheet download. downloadZipFiles
                // is never executed in this branch.
                case ALL_EXCEPT_RESOURCES:
                    // The callbacks here match those in ALL. The chain starts at
                    // downloadTimeSheetAsyncTask.downloadMyTime at the end of this case.
                    uploadingTask.setEndUploadingJobs(new UploadingTask_ZipUpload.EndUploadingJobs() {
                        @Override
                        public void end_UploadingSuccesfully(String messge) {
                            try {
                                PreferenceUtils.getDefaultInstance(SyncService.this).putBoolean("pref_is_syncing", false);

                                BroadcastUtils.sendDashboardWebViewLoadUrlBroadcast(SyncService.this, "javascript: setDates();");

                                String overwrittenJobs = Common.getOverwriteJobs(SyncService.this, DownloadJobsAsyncTask.MODIFIED_JOBS_LIST);
                                String uploadIsFailed = Common.getUploadingFailedJobs(SyncService.this, uploadingTask);
                                String overwrittenTimeSheets = Common.getOverwriteJobs(SyncService.this, DownloadTimeSheetAsyncTask.MODIFIED_TIMESHEETS_LIST);
                                String uploadTimeSheetIsFailed = Common.getUploadingFailedJobs(SyncService.this, uploadingTimeSheetTask);

                                if (!overwrittenJobs.isEmpty() || !uploadIsFailed.isEmpty() || !overwrittenTimeSheets.isEmpty() || !uploadTimeSheetIsFailed.isEmpty()) {
                                    // the error dialog shows every non-empty list
                                    String errorMessage = "";
                                    if (!overwrittenJobs.isEmpty()) {
                                        overwrittenJobs += "\n";
                                        errorMessage += overwrittenJobs;
                                    }
                                    if (!uploadIsFailed.isEmpty()) {
                                        uploadIsFailed += "\n";
                                        errorMessage += uploadIsFailed;
                                    }
                                    if (!overwrittenTimeSheets.isEmpty()) {
                                        overwrittenTimeSheets += "\n";
                                        errorMessage += overwrittenTimeSheets;
                                    }
                                    if (!uploadTimeSheetIsFailed.isEmpty()) {
                                        uploadTimeSheetIsFailed += "\n";
                                        errorMessage += uploadTimeSheetIsFailed;
                                    }

                                    if (uploadIsFailed.isEmpty() && uploadTimeSheetIsFailed.isEmpty()) {
                                        BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.Information_Title), messge + overwrittenJobs + "\n" + overwrittenTimeSheets);
                                    } else {
                                        BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.error), errorMessage);
                                    }

                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void end_UploadingALREADYSynced() {
                            try {
                                // Cleared before the report is built, as in ALL, so a throw while
                                // building the report does not leave the sync flagged.
                                PreferenceUtils.getDefaultInstance(SyncService.this).putBoolean("pref_is_syncing", false);

                                BroadcastUtils.sendDashboardWebViewLoadUrlBroadcast(SyncService.this, "javascript: setDates();");

                                // downloadZipFiles was not run in this branch, so its
                                // isZipsFilesUpdated value is whatever the new task object starts
                                // with.
                                if (downloadJobsAsyncTask.isUpdated || downloadZipFiles.isZipsFilesUpdated || downloadTimeSheetAsyncTask.isUpdated || uploadingTimeSheetTask.isUpdated) {

                                    String overwrittenJobs = Common.getOverwriteJobs(SyncService.this, DownloadJobsAsyncTask.MODIFIED_JOBS_LIST);
                                    String uploadIsFailed = Common.getUploadingFailedJobs(SyncService.this, uploadingTask);
                                    String overwrittenTimeSheets = Common.getOverwriteJobs(SyncService.this, DownloadTimeSheetAsyncTask.MODIFIED_TIMESHEETS_LIST);
                                    String uploadTimeSheetIsFailed = Common.getUploadingFailedJobs(SyncService.this, uploadingTimeSheetTask);

                                    if (!overwrittenJobs.isEmpty() || !uploadIsFailed.isEmpty() || !overwrittenTimeSheets.isEmpty() || !uploadTimeSheetIsFailed.isEmpty()) {
                                        // the error dialog shows every non-empty list
                                        String errorMessage = "";
                                        if (!overwrittenJobs.isEmpty()) {
                                            overwrittenJobs += "\n";
                                            errorMessage += overwrittenJobs;
                                        }
                                        if (!uploadIsFailed.isEmpty()) {
                                            uploadIsFailed += "\n";
                                            errorMessage += uploadIsFailed;
                                        }
                                        if (!overwrittenTimeSheets.isEmpty()) {
                                            overwrittenTimeSheets += "\n";
                                            errorMessage += overwrittenTimeSheets;
                                        }
                                        if (!uploadTimeSheetIsFailed.isEmpty()) {
                                            uploadTimeSheetIsFailed += "\n";
                                            errorMessage += uploadTimeSheetIsFailed;
                                        }

                                        if (uploadIsFailed.isEmpty() && uploadTimeSheetIsFailed.isEmpty()) {
                                            BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.Information_Title), getString(R.string.jobs_synced_successfully) + " " + overwrittenJobs + "\n" + overwrittenTimeSheets);
                                        } else {
                                            BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.error), errorMessage);
                                        }

                                    }
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Jobs download ends, then the job upload starts, as in ALL.
                    downloadJobsAsyncTask.setEndDownloadJobs(new DownloadJobsAsyncTask.EndDownloadJobs() {
                        @Override
                        public void endDownloadJobs() {
                            uploadingTask.uploadingTaskStart(true);
                        }
                    });

                    // Timesheet upload ends, then the jobs download starts. Only success sets
                    // isUpdated, which the check at the end of the chain reads.
                    uploadingTimeSheetTask.setEndUploadingJobs(new UploadingTaskTimeSheet_ZipUpload.EndUploadingTimeSheet() {
                        @Override
                        public void end_UploadingSuccesfully(String messge) {
                            try {
                                uploadingTimeSheetTask.isUpdated = true;
                                downloadJobsAsyncTask.downloadMyJobs();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void end_UploadingALREADYSynced() {
                            try {
                                downloadJobsAsyncTask.downloadMyJobs();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Timesheet download ends, then the timesheet upload starts.
                    downloadTimeSheetAsyncTask.setEndDownloadJobs(new DownloadTimeSheetAsyncTask.EndDownloadJobs() {
                        @Override
                        public void endDownloadJobs() {
                            uploadingTimeSheetTask.uploadingTaskStart(true);
                        }
                    });

                    // Entry point of this chain, skipping the zip download step used by ALL.
                    downloadTimeSheetAsyncTask.downloadMyTime();
                    break;

                // Uploads jobs alone and stamps the upload date. The page's dates are refreshed and
                // the progress dialog is dismissed afterwards, and no result dialog is shown.
                case UPLOAD_JOBS:
                    // Without a network, no callback is installed and no task starts. No dismiss
                    // broadcast is sent, and the flag is left for onDestroy to clear.
                    if (!Common.isNetworkConnected(this)) {
                        break;
                    }

                    uploadingTask.setEndUploadingJobs(new UploadingTask_ZipUpload.EndUploadingJobs() {
                        @Override
                        public void end_UploadingSuccesfully(String messge) {
                            // The upload date is keyed by the UserID from the stored user object
                            // via Common.getUserJsonObject, not from the userJsonObject parsed
                            // from this intent.
                            new SharedPreferenceHandler(SyncService.this).setUploadDate(Common.getString(Common.getUserJsonObject(SyncService.this), "UserID"));
                            BroadcastUtils.sendDashboardWebViewLoadUrlBroadcast(SyncService.this, "javascript: setDates();");
                            BroadcastUtils.sendDismissProgressDialogBroadcast(SyncService.this);
                        }

                        @Override
                        public void end_UploadingALREADYSynced() {
                            new SharedPreferenceHandler(SyncService.this).setUploadDate(Common.getString(Common.getUserJsonObject(SyncService.this), "UserID"));
                            BroadcastUtils.sendDashboardWebViewLoadUrlBroadcast(SyncService.this, "javascript: setDates();");
                            BroadcastUtils.sendDismissProgressDialogBroadcast(SyncService.this);
                        }
                    });

                    // Both outcomes stamp the date, refresh the dates and dismiss the progress
                    // dialog. This branch never clears the flag itself.
                    uploadingTask.uploadingTaskStart(true);
                    break;

                case DOWNLOAD_JOBS:
                    // Only this branch records the download date; the flag is cleared by
                    // onDestroy, not here.
                    downloadJobsAsyncTask.setEndDownloadJobs(new DownloadJobsAsyncTask.EndDownloadJobs() {
                        @Override
                        public void endDownloadJobs() {
                            try {
                                JSONObject userObject = Common.getUserJsonObject(SyncService.this);
                                // The key joins "downloadDate_" and the UserID, for example user
                                // "u1" gives "downloadDate_u1". A null user object skips storing
                                // the date but still refreshes the dates.
                                if(userObject != null)
                                    PreferenceUtils.getDefaultInstance(SyncService.this).putString("downloadDate_" + userObject.getString("UserID"), Common.getCurrentDate());
                                BroadcastUtils.sendDashboardWebViewLoadUrlBroadcast(SyncService.this, "javascript: setDates();");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Outside the try, so the progress dialog is dismissed even when
                            // reading UserID throws JSONException. In that case the setDates
                            // refresh is skipped.
                            BroadcastUtils.sendDismissProgressDialogBroadcast(SyncService.this);
                        }
                    });
                    downloadJobsAsyncTask.downloadMyJobs();
                    break;

                case DOWNLOAD_MY_TIMESHEET:
                    downloadTimeSheetAsyncTask.setEndDownloadJobs(new DownloadTimeSheetAsyncTask.EndDownloadJobs() {
                        @Override
                        public void endDownloadJobs() {
                            // Shows a fixed English text rather than a string resource. No flag
                            // handling here; onDestroy clears it.
                            BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.Information_Title), "Synced Succesfully.");
                        }
                    });

                    downloadTimeSheetAsyncTask.downloadMyTime();
                    break;

                case DOWNLOAD_MY_TIME_CASES:
                    // This end callback clears the flag itself, because onDestroy skips that for
                    // case downloads.
                    downloadCases.setEndDownloadJobs(new DownloadCases.EndDownloadJobs() {
                        @Override
                        public void endDownloadJobs() {
                            PreferenceUtils.getDefaultInstance(SyncService.this).putBoolean("pref_is_syncing", false);

                            BroadcastUtils.sendDashboardWebViewLoadUrlBroadcast(SyncService.this, "javascript: setDates();");

                            BroadcastUtils.sendShowCustomDialogBroadcast(SyncService.this, getString(R.string.Information_Title), getString(R.string.cases_downloaded_successfully));
                            // Sets a static field on Common after the success dialog broadcast; it
                            // is set only on this path.
                            Common.BackButtonAllow = true;
                            Log.d(TAG, "endDownloadJobs: Cases Download Completed Successfully");
                        }
                    });

                    // The scope is "" when the intent's array had fewer than two elements.
                    downloadCases.downloadCases(cases_Scope);
                    break;
            }

        } catch (Exception e) {
            // Catches parse errors, a null intent or sync type, and anything thrown while building
            // or starting tasks. It only logs; onDestroy still runs the flag and completion
            // handling.
            android.util.Log.e("onHandleIntent", e.toString());
        }
    }

    /**
     * Each receiver gets a filter for its own action only, so the action checks inside onReceive
     * always match for these registrations.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mShowInfoDialogReceiver, new IntentFilter("action_sync_show_info_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mShowProgressDialogReceiver, new IntentFilter("action_sync_show_progress_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateProgressReceiver, new IntentFilter("action_sync_update_progress_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateDialogMessageReceiver, new IntentFilter("action_sync_update_dialog_message"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mErrorReceiver, new IntentFilter("action_sync_error_occurred"));
    }

    /**
     * Removes the same receiver instances registered in onCreate, which the LocalBroadcastManager
     * needs to find them.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowInfoDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowProgressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateDialogMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mErrorReceiver);
    }
}
