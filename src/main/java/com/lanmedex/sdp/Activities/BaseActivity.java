/*
 * Mirrors the state of a background sync in on-screen dialogs, driven by local broadcasts that
 * arrive only while the activity is in the foreground. The receivers are registered in onResume
 * and removed in onPause. Sync code elsewhere sends actions to show an indeterminate info dialog
 * or a determinate progress dialog, update its progress or message, dismiss it, or replace it with
 * a title-and-message error dialog. Every progress receiver shares the single mProgressDialog
 * field, reusing it while it is showing and replacing it otherwise, and its cancel button raises
 * static cancel flags on three download task classes. Two further actions forward a URL or a
 * forced reload to a dashboard web view through a listener that subclasses set.
 */
package com.lanmedex.sdp.Activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.lanmedex.sdp.CustomDialog.CustomPDialog;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.SdpAsyncTask.DownloadJobsAsyncTask;
import com.lanmedex.sdp.SdpAsyncTask.DownloadTimeSheetAsyncTask;
import com.lanmedex.sdp.SdpAsyncTask.DownloadZipFiles;
import com.lanmedex.sdp.interfaces.DashboardWebViewActionsListener;
import com.lanmedex.sdp.util.PreferenceUtils;

import static com.lanmedex.sdp.Singlton.Common.extractBroadcastBooleanExtra;
import static com.lanmedex.sdp.Singlton.Common.extractBroadcastIntExtra;
import static com.lanmedex.sdp.Singlton.Common.extractBroadcastStringExtra;
import static com.lanmedex.sdp.Singlton.Common.showCustomDialog;

public class BaseActivity extends AppCompatActivity {
    /**
     * The one sync dialog shared by all the receivers; when it is null or not showing, the next
     * show or update broadcast builds a fresh one instead of reusing it.
     */
    private CustomPDialog mProgressDialog;
    /**
     * Error dialog returned by showCustomDialog; the show, update and message receivers close it
     * first so it never sits under a progress dialog.
     */
    private Dialog mCustomDialog;

    private String TAG = "BASE_ACTIVITY_INSIDE";

    /**
     * Set by subclasses that host the dashboard web view; while it is null, the reload and
     * load-url broadcasts do nothing.
     */
    protected DashboardWebViewActionsListener mDashboardWebViewListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        // Only hands the saved state to the superclass; this activity adds no setup of its own at
        // creation.
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Receivers live only between onResume and onPause, so broadcasts sent while the activity
        // is paused are not delivered here; the stored syncing flag below is what restores the
        // right dialog state on return.
        registerReceivers();
        // Sync flag off but a dialog is still on screen: it is dismissed but the field is not
        // cleared, which is harmless because every reuse check also requires isShowing().
        if (mProgressDialog != null && mProgressDialog.isShowing() && !PreferenceUtils.getDefaultInstance(this).getBoolean("pref_is_syncing", false)) {
            mProgressDialog.dismiss();
        } else if (PreferenceUtils.getDefaultInstance(this).getBoolean("pref_is_syncing", false)) {
            Log.d(TAG, "onResume: sync is in progress");
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                Log.d(TAG, "onResume: progress is showing");
            } else {
                Log.d(TAG, "onResume: new progress dialog initiated");
                // The two strings are joined with a <br/> tag, the same form the cancel handlers
                // use for their messages.
                showProgressBar(getString(R.string.please_wait_sync_in_progress) + "<br/>" + getString(R.string.please_wait_for_sync_process));
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each filter string must match the action the sync code broadcasts; every receiver also
     * rechecks the action case-insensitively and only logs when it does not match.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mShowInfoDialogReceiver, new IntentFilter("action_sync_show_info_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mShowProgressDialogReceiver, new IntentFilter("action_sync_show_progress_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateProgressReceiver, new IntentFilter("action_sync_update_progress_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateSecondaryProgressReceiver, new IntentFilter("action_sync_update_secondary_progress"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateDialogMessageReceiver, new IntentFilter("action_sync_update_dialog_message"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mDismissProgressDialogReceiver, new IntentFilter("action_sync_dismiss_progress_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mShowCustomDialogReceiver, new IntentFilter("action_sync_show_error_dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadDashboardReceiver, new IntentFilter("action_reload_dashboard_web_view"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mDashboardWebViewLoadUrlReceiver, new IntentFilter("action_dashboard_web_view_load_url"));
    }

    /**
     * Removes exactly the instances added in registerReceivers; a receiver added there but left
     * out here would keep receiving after onPause.
     */
    private void unRegisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowInfoDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowProgressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateSecondaryProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateDialogMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDismissProgressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowCustomDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadDashboardReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDashboardWebViewLoadUrlReceiver);
    }

    /**
     * Shows an indeterminate dialog with a message; a null or empty message leaves the current
     * dialogs untouched, although any error dialog has already been closed by then.
     */
    private BroadcastReceiver mShowInfoDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_sync_show_info_dialog")) {
                hideCustomDialog();
                String message = extractBroadcastStringExtra(intent, "extra_message");
                String drawableType = extractBroadcastStringExtra(intent, "extra_drawable_type");
                String countText = extractBroadcastStringExtra(intent, "extra_process_count_string");
                final boolean isCancelable = extractBroadcastBooleanExtra(intent, "extra_is_cancelable");

                if (message != null && !message.isEmpty()) {
                    // reuses the showing dialog if there is one, otherwise a new one is created
                    mProgressDialog = getInfoDialog(message, isCancelable);
                    // getInfoDialog hands back the dialog already on screen when there is one, so
                    // show() runs only for a newly built dialog.
                    if (!mProgressDialog.isShowing())
                        mProgressDialog.show();

                    // A cancellable broadcast enables the negative button and attaches a handler;
                    // the same handler body is repeated in each receiver that can build or reuse a
                    // dialog.
                    if (isCancelable) {
                        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click only raises the static flags on the three download
                                // classes; the dialog stays open with a "cancelling" message until
                                // a later dismiss or error broadcast closes it.
                                DownloadZipFiles.isDownloadingCanceled = true;
                                DownloadJobsAsyncTask.isDownloadingCanceled = true;
                                DownloadTimeSheetAsyncTask.isDownloadingCanceled = true;
                                // Disabling and greying the button right away stops a second click
                                // while the cancellation is pending.
                                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(context.getResources().getColor(R.color.btn_disabled_backgroud));

                                String msg = context.getResources().getString(R.string.cancel_in_progress) + "<br/>" + context.getResources().getString(R.string.please_wait_for_sync_process);
                                mProgressDialog.setMessage(msg);
                                Log.d(TAG, "onClick: Cancel Click");
                            }
                        });
                    } else {
                        // On a reused dialog, any listener attached earlier stays in place; it
                        // cannot fire while the button is disabled.
                        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                    }

                    // The drawable type and count text are applied on every broadcast, so each
                    // step of the sync can restyle the dialog and update its counter.
                    mProgressDialog.updateColorAndDrawable(context,drawableType);
                    mProgressDialog.setCountTextView(countText);
                }
            } else {
                Log.e("mShowInfoDialogReceiver", "inside else");
            }
        }
    };

    /**
     * Shows a determinate dialog using the max and progress extras; unlike the info receiver, it
     * does not check whether the message is empty.
     */
    private BroadcastReceiver mShowProgressDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_sync_show_progress_dialog")) {
                hideCustomDialog();
                String message = extractBroadcastStringExtra(intent, "extra_message");
                int maxProgress = extractBroadcastIntExtra(intent, "extra_max_progress");
                int progress = extractBroadcastIntExtra(intent, "extra_progress");
                final boolean isCancelable = extractBroadcastBooleanExtra(intent, "extra_is_cancelable");
                String drawableType = extractBroadcastStringExtra(intent, "extra_drawable_type");
                String countText = extractBroadcastStringExtra(intent, "extra_process_count_string");

                // reuses the showing dialog if there is one, otherwise a new one is created
                mProgressDialog = getProgressDialog(message, maxProgress, progress, isCancelable);
                // getProgressDialog returns the showing dialog switched to determinate mode when
                // one exists, so show() runs only for a new instance.
                if (!mProgressDialog.isShowing())
                    mProgressDialog.show();

                if (isCancelable) {
                    mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                    mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DownloadZipFiles.isDownloadingCanceled = true;
                            DownloadJobsAsyncTask.isDownloadingCanceled = true;
                            DownloadTimeSheetAsyncTask.isDownloadingCanceled = true;
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(context.getResources().getColor(R.color.btn_disabled_backgroud));

                            String msg = context.getResources().getString(R.string.cancel_in_progress) + "<br/>" + context.getResources().getString(R.string.please_wait_for_sync_process);
                            mProgressDialog.setMessage(msg);
                            Log.d(TAG, "onClick: Cancel Click");
                        }
                    });
                } else {
                    mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                }

                mProgressDialog.updateColorAndDrawable(context,drawableType);
                mProgressDialog.setCountTextView(countText);

            } else {
                Log.e("mShowProgressDialogReceiver", "inside else");
            }
        }
    };

    /**
     * Advances progress in place when possible; a dialog that is not showing, or that was built
     * for a different maximum, is thrown away and rebuilt.
     */
    private BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_sync_update_progress_dialog")) {
                String message = extractBroadcastStringExtra(intent, "extra_message");
                int maxProgress = extractBroadcastIntExtra(intent, "extra_max_progress");
                int progress = extractBroadcastIntExtra(intent, "extra_progress");
                final boolean isCancelable = extractBroadcastBooleanExtra(intent, "extra_is_cancelable");
                String drawableType = extractBroadcastStringExtra(intent, "extra_drawable_type");
                String countText = extractBroadcastStringExtra(intent, "extra_process_count_string");

                if (!message.isEmpty()) {
                    hideCustomDialog();
                    // Reuse needs a showing dialog whose max equals the broadcast max. Example: a
                    // dialog with max 50 and a broadcast with max 50 and progress 20 just sets
                    // progress to 20; a broadcast with max 80 dismisses that dialog and builds a
                    // new one with max 80.
                    if (mProgressDialog != null && mProgressDialog.isShowing() && mProgressDialog.getMax() == maxProgress) {
                        if (mProgressDialog.getMax() == 100)
                            mProgressDialog.setMax(maxProgress);

                        mProgressDialog.setMessage(message);
                        mProgressDialog.setProgress(progress);
                        // In the reuse path a cancellable update leaves the button as it was; only
                        // a non-cancellable update changes it, by disabling it.
                        if (!isCancelable) {
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        }
                    } else {
                        // if progressbar is hidden or has a different max, replace it with a new one
                        hideProgressDialog();
                        mProgressDialog = getProgressDialog(message, maxProgress, progress, isCancelable);
                        mProgressDialog.show();

                        if (isCancelable) {
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DownloadZipFiles.isDownloadingCanceled = true;
                                    DownloadJobsAsyncTask.isDownloadingCanceled = true;
                                    DownloadTimeSheetAsyncTask.isDownloadingCanceled = true;
                                    mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                                    mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(context.getResources().getColor(R.color.btn_disabled_backgroud));

                                    String msg = context.getResources().getString(R.string.cancel_in_progress) + "<br/>" + context.getResources().getString(R.string.please_wait_for_sync_process);
                                    mProgressDialog.setMessage(msg);
                                    Log.d(TAG, "onClick: Cancel Click");
                                }
                            });
                        } else {
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        }
                    }

                    mProgressDialog.updateColorAndDrawable(context,drawableType);
                    mProgressDialog.setCountTextView(countText);
                }
            } else {
                Log.e("mUpdateProgressReceiver", "inside else");
            }
        }
    };

    /**
     * Listens for the secondary progress action and reads the extra only while a dialog is
     * showing; the dialog itself is not changed.
     */
    private BroadcastReceiver mUpdateSecondaryProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_sync_update_secondary_progress")) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    int secondaryProgress = extractBroadcastIntExtra(intent, "extra_secondary_progress");
                    int max = mProgressDialog.getMax();
                }
            } else {
                Log.e("mUpdateProgressReceiver", "inside else");
            }
        }
    };

    /**
     * Replaces only the text of a showing dialog and keeps its current mode, max and progress;
     * with no dialog showing it builds an indeterminate info dialog instead.
     */
    private BroadcastReceiver mUpdateDialogMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_sync_update_dialog_message")) {
                String message = extractBroadcastStringExtra(intent, "extra_message");
                final boolean isCancelable = extractBroadcastBooleanExtra(intent, "extra_is_cancelable");
                String drawableType = extractBroadcastStringExtra(intent, "extra_drawable_type");
                String countText = extractBroadcastStringExtra(intent, "extra_process_count_string");

                if (!message.isEmpty()) {
                    hideCustomDialog();
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.setMessage(message);
                        if (!isCancelable) {
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        }
                    } else {
                        // if progressbar is hidden and a broadcast to update dialog message is called
                        // then initialize a progressbar
                        mProgressDialog = getInfoDialog(message, isCancelable);
                        // Whenever this branch is reached no dialog is showing, so getInfoDialog
                        // has just built a new one and it must be shown here.
                        mProgressDialog.show();

                        if (isCancelable) {
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DownloadZipFiles.isDownloadingCanceled = true;
                                    DownloadJobsAsyncTask.isDownloadingCanceled = true;
                                    DownloadTimeSheetAsyncTask.isDownloadingCanceled = true;
                                    mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                                    mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(context.getResources().getColor(R.color.btn_disabled_backgroud));

                                    String msg = context.getResources().getString(R.string.cancel_in_progress) + "<br/>" + context.getResources().getString(R.string.please_wait_for_sync_process);
                                    mProgressDialog.setMessage(msg);
                                    Log.d(TAG, "onClick: Cancel Click");
                                }
                            });
                        } else {
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        }
                    }

                    mProgressDialog.updateColorAndDrawable(context,drawableType);
                    mProgressDialog.setCountTextView(countText);
                }
            } else {
                Log.e("mUpdateDialogMessageReceiver", "inside else");
            }
        }
    };

    /**
     * After this, mProgressDialog is null, so the next show or update broadcast starts a new
     * dialog.
     */
    private BroadcastReceiver mDismissProgressDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_sync_dismiss_progress_dialog")) {
                hideProgressDialog();
            } else {
                Log.e("mDismissProgressDialogReceiver", "inside else");
            }
        }
    };

    /**
     * Closes both the progress and any earlier error dialog before showing the new one, so at most
     * one of the two types is on screen; the returned dialog is kept so later progress broadcasts
     * can close it.
     */
    private BroadcastReceiver mShowCustomDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_sync_show_error_dialog")) {
                hideProgressDialog();
                hideCustomDialog();
                String title = extractBroadcastStringExtra(intent, "extra_title");
                String message = extractBroadcastStringExtra(intent, "extra_message");
                mCustomDialog = showCustomDialog(BaseActivity.this,title, message);
            } else {
                Log.e("mShowCustomDialogReceiver", "inside else");
            }
        }
    };

    /**
     * Passes a javascript: URL that makes the page currently in the web view reload itself,
     * bypassing the cache through the true argument.
     */
    private BroadcastReceiver mReloadDashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_reload_dashboard_web_view")) {
                if (mDashboardWebViewListener != null) {
                    mDashboardWebViewListener.reloadUrlInWebView("javascript:window.location.reload( true )");
                }
            } else {
                Log.e("mReloadDashboardReceiver", "inside else");
            }
        }
    };

    /**
     * Loads the URL from the extra, then always follows it with a forced reload through the same
     * listener; a missing listener or an empty URL skips both.
     */
    private BroadcastReceiver mDashboardWebViewLoadUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_dashboard_web_view_load_url")) {
                String url = extractBroadcastStringExtra(intent, "extra_url");

                if (mDashboardWebViewListener != null && !url.isEmpty()) {
                    mDashboardWebViewListener.reloadUrlInWebView(url);

                    // below statement reload the webview every time
                    mDashboardWebViewListener.reloadUrlInWebView("javascript:window.location.reload( true )");
                }
            } else {
                Log.e("mDashboardWebViewLoadUrlReceiver", "inside else");
            }
        }
    };

    /**
     * The field is cleared only when the dialog was showing; a dialog that was dismissed some
     * other way keeps its reference, and the isShowing() checks elsewhere treat it as absent.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Same rule as hideProgressDialog: the reference is dropped only when the dialog was actually
     * on screen.
     */
    private void hideCustomDialog() {
        if (mCustomDialog != null && mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();
            mCustomDialog = null;
        }
    }

    /**
     * Reuses the showing dialog, switching it to indeterminate, or builds a new one. The back key
     * and outside touches never close it whatever isCancelable says; that flag only decides, in
     * the callers, whether the negative button works.
     */
    private CustomPDialog getInfoDialog(String message, boolean isCancelable) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // dialog is already showing, change message
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            return mProgressDialog;
        } else {
            // new instance, create a new dialog
            CustomPDialog progressDialog = new CustomPDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            return progressDialog;
        }
    }

    /**
     * Always builds a new indeterminate dialog and never reuses one; only showProgressBar calls
     * it, and onResume calls that only when no dialog is showing.
     */
    private CustomPDialog getInfoDialog(String message) {
        CustomPDialog progressDialog = new CustomPDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    /**
     * Same reuse-or-create rule as getInfoDialog, but in determinate mode. Example: an
     * indeterminate info dialog is showing and the arguments are max 10 and progress 3; the same
     * object is returned with indeterminate off, max 10 and progress 3.
     */
    private CustomPDialog getProgressDialog(String message, int maxProgress, final int progress, boolean isCancelable) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // dialog is already showing, change message
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(maxProgress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgress(progress);
            return mProgressDialog;
        } else {
            // new instance, create a new dialog
            CustomPDialog progressDialog = new CustomPDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(maxProgress);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgress(progress);
            return progressDialog;
        }
    }

    /**
     * Builds the waiting dialog shown on resume during a sync, with a fixed style key and count
     * text. Its negative button is disabled and greyed because it has no cancel handler; any error
     * while building it is caught and printed instead of escaping from onResume.
     */
    private void showProgressBar(String content) {
        try {
            mProgressDialog = getInfoDialog(content);
            mProgressDialog.updateColorAndDrawable(this,"checking_updates");
            mProgressDialog.setCountTextView("0/13");
            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.btn_disabled_backgroud));
            // Styling and button state are set before show(), so the dialog appears already in its
            // final look.
            mProgressDialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
