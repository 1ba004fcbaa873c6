/*
 * Builds and sends the in-process broadcasts through which the sync code drives the UI: dialogs,
 * progress bars, dashboard web view loads, errors and sync completion. Each method creates an
 * Intent whose action and extra keys come from Constants.BroadCasts and sends it with
 * LocalBroadcastManager, so only receivers registered in this app process get it. Overloads
 * without isCancelable forward to the full method with false. Receivers must read extras under the
 * same keys and types written here.
 */
package com.lanmedex.sdp.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.util.Constants.BroadCasts;

public class BroadcastUtils {

    /**
     * The exceptionType argument travels under EXTRA_PROCESS_COUNT_STRING, as in the other methods
     * that take it, so receivers read it from that key.
     */
    public static void sendShowInfoDialogBroadcast(Context context, String message, String logMessage, boolean isCancelable, String selectedDrawable,String exceptionType) {
        Intent showDialogIntent = new Intent(BroadCasts.ACTION_SYNC_SHOW_INFO_DIALOG);
        showDialogIntent.putExtra(BroadCasts.EXTRA_MESSAGE, message);
        showDialogIntent.putExtra(BroadCasts.EXTRA_LOG_MESSAGE, logMessage);
        showDialogIntent.putExtra(BroadCasts.EXTRA_IS_CANCELABLE, isCancelable);
        showDialogIntent.putExtra(BroadCasts.EXTRA_DRAWABLE_TYPE, selectedDrawable);
        showDialogIntent.putExtra(BroadCasts.EXTRA_PROCESS_COUNT_STRING, exceptionType);
        // sendBroadcast queues the intent for the registered receivers and returns without waiting
        // for them to run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(showDialogIntent);
    }

    /**
     * Shortcut that sends a non-cancelable info dialog.
     */
    public static void sendShowInfoDialogBroadcast(Context context, String message, String logMessage,String selectedDrawable,String exceptionType) {
        sendShowInfoDialogBroadcast(context, message, logMessage, false, selectedDrawable,exceptionType);
    }

    /**
     * max and progress go out as int extras unchanged, so a receiver reads them with getIntExtra.
     */
    public static void sendShowProgressDialogBroadcast(Context context, String message, int max, int progress, boolean isCancelable, String selectedDrawable,String exceptionType) {
        Intent showDialogIntent = new Intent(BroadCasts.ACTION_SYNC_SHOW_PROGRESS_DIALOG);
        showDialogIntent.putExtra(BroadCasts.EXTRA_MESSAGE, message);
        showDialogIntent.putExtra(BroadCasts.EXTRA_MAX_PROGRESS, max);
        showDialogIntent.putExtra(BroadCasts.EXTRA_PROGRESS, progress);
        showDialogIntent.putExtra(BroadCasts.EXTRA_IS_CANCELABLE, isCancelable);
        showDialogIntent.putExtra(BroadCasts.EXTRA_DRAWABLE_TYPE, selectedDrawable);
        showDialogIntent.putExtra(BroadCasts.EXTRA_PROCESS_COUNT_STRING,exceptionType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(showDialogIntent);
    }

    /**
     * Shortcut that sends a non-cancelable progress dialog.
     */
    public static void sendShowProgressDialogBroadcast(Context context, String message, int max, int progress, String selectedDrawable,String exceptionType) {
        sendShowProgressDialogBroadcast(context, message, max, progress, false, selectedDrawable,exceptionType);
    }

    /**
     * Adds jobId as a String extra to the fields of the show-progress broadcast and uses its own
     * action, ACTION_SYNC_UPDATE_PROGRESS_DIALOG.
     */
    public static void sendProgressUpdateBroadcast(Context context, String jobId, String message, int max, int progress, boolean isCancelable, String selectedDrawable,String exceptionType) {
        Intent progressUpdateIntent = new Intent(BroadCasts.ACTION_SYNC_UPDATE_PROGRESS_DIALOG);
        progressUpdateIntent.putExtra(BroadCasts.EXTRA_JOB_ID, jobId);
        progressUpdateIntent.putExtra(BroadCasts.EXTRA_MESSAGE, message);
        progressUpdateIntent.putExtra(BroadCasts.EXTRA_MAX_PROGRESS, max);
        progressUpdateIntent.putExtra(BroadCasts.EXTRA_PROGRESS, progress);
        progressUpdateIntent.putExtra(BroadCasts.EXTRA_IS_CANCELABLE, isCancelable);
        progressUpdateIntent.putExtra(BroadCasts.EXTRA_DRAWABLE_TYPE, selectedDrawable);
        progressUpdateIntent.putExtra(BroadCasts.EXTRA_PROCESS_COUNT_STRING, exceptionType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(progressUpdateIntent);
    }

    /**
     * Shortcut that sends a non-cancelable progress update.
     */
    public static void sendProgressUpdateBroadcast(Context context, String jobId, String message, int max, int progress, String selectedDrawable,String exceptionType) {
        sendProgressUpdateBroadcast(context, jobId, message, max, progress, false, selectedDrawable,exceptionType);
    }

    /**
     * Sends only the secondary progress value, with no max or message.
     */
    public static void sendSecondaryProgressUpdateBroadcast(Context context, int progress) {
        Intent secondaryProgressUpdateIntent = new Intent(BroadCasts.ACTION_SYNC_UPDATE_SECONDARY_PROGRESS);
        secondaryProgressUpdateIntent.putExtra(BroadCasts.EXTRA_SECONDARY_PROGRESS, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(secondaryProgressUpdateIntent);
    }

    /**
     * The action constant's string value is action_sync_show_error_dialog, so receivers filtering
     * on that text get this broadcast.
     */
    public static void sendShowCustomDialogBroadcast(Context context, String title, String message) {
        Intent showDialog = new Intent(BroadCasts.ACTION_SYNC_SHOW_CUSTOM_DIALOG);
        showDialog.putExtra(BroadCasts.EXTRA_TITLE, title);
        showDialog.putExtra(BroadCasts.EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(showDialog);
    }

    /**
     * Carries no extras; the action alone tells receivers to close the progress dialog.
     */
    public static void sendDismissProgressDialogBroadcast(Context context) {
        Intent dismissDialogIntent = new Intent(BroadCasts.ACTION_SYNC_DISMISS_PROGRESS_DIALOG);
        LocalBroadcastManager.getInstance(context).sendBroadcast(dismissDialogIntent);
    }

    /**
     * Like the dismiss broadcast, only the action is set.
     */
    public static void sendReloadDashboardWebViewBroadcast(Context context) {
        Intent reloadDashboardWebViewBroadcast = new Intent(BroadCasts.ACTION_RELOAD_DASHBOARD_WEB_VIEW);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reloadDashboardWebViewBroadcast);
    }

    /**
     * url is put as given under EXTRA_URL, null included.
     */
    public static void sendDashboardWebViewLoadUrlBroadcast(Context context, String url) {
        Intent dashboardWebViewLoadUrlBroadcast = new Intent(BroadCasts.ACTION_DASHBOARD_WEB_VIEW_LOAD_URL);
        dashboardWebViewLoadUrlBroadcast.putExtra(BroadCasts.EXTRA_URL, url);
        LocalBroadcastManager.getInstance(context).sendBroadcast(dashboardWebViewLoadUrlBroadcast);
    }

    /**
     * Sends message, cancelable flag, drawable and exceptionType but no progress values, under
     * ACTION_SYNC_UPDATE_DIALOG_MESSAGE.
     */
    public static void sendUpdateDialogMessageBroadcast(Context context, String message, boolean isCancelable, String selectedDrawable,String exceptionType) {
        Intent updateDialogIntent = new Intent(BroadCasts.ACTION_SYNC_UPDATE_DIALOG_MESSAGE);
        updateDialogIntent.putExtra(BroadCasts.EXTRA_MESSAGE, message);
        updateDialogIntent.putExtra(BroadCasts.EXTRA_IS_CANCELABLE, isCancelable);
        updateDialogIntent.putExtra(BroadCasts.EXTRA_DRAWABLE_TYPE, selectedDrawable);
        updateDialogIntent.putExtra(BroadCasts.EXTRA_PROCESS_COUNT_STRING, exceptionType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateDialogIntent);
    }

    /**
     * SyncJobService waits for this action before it calls jobFinished, so its job stays open
     * until this is sent.
     */
    public static void sendSyncCompletedBroadcast(Context context) {
        Intent completedIntent = new Intent(BroadCasts.ACTION_SYNC_COMPLETED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(completedIntent);
    }

    /**
     * Reports the message to the server through ExceptionHandler before broadcasting it, so the
     * report is made even when no receiver is registered.
     */
    public static void sendLogErrorBroadcast(Context context, String message) {
        ExceptionHandler.logExceptionToServer(context, message);

        Intent errorIntent = new Intent(BroadCasts.ACTION_SYNC_ERROR_OCCURRED);
        errorIntent.putExtra(BroadCasts.EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent);
    }

    public static void sendAssetsZipExtractedBroadcast(Context context) {
        Intent zipCompletedIntent = new Intent(BroadCasts.ACTION_ASSETS_ZIP_EXTRACTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(zipCompletedIntent);
    }
}
