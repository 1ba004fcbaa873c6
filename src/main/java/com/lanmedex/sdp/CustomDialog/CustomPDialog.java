/*
 * Wraps a title-less Dialog built from custom_progress_dialog and holds its step image, counter
 * text, message, cancel view and progress bar. Together the members form a step display: a Steps
 * label goes in the counter, a DRAWABLE_FOR_SYNC key picks the step image and colours, and the
 * message and progress update the body. The constructor and most methods catch failures and log
 * them under CUSTOM_DIALOG_EXCEPTION, so a dialog whose setup failed turns those later calls into
 * log lines instead of crashes.
 */
package com.lanmedex.sdp.CustomDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.R;

public class CustomPDialog {
    public static final int STYLE_SPINNER = 1;
    public static final int STYLE_HORIZONTAL = 2;

    private Dialog dialog;
    private ImageView topClockImageView;
    private TextView topCountTextView;
    private TextView messageTextView;
    private TextView cancelButton;
    private ProgressBar progressBar;
    private TextView progressTextView;
    /**
     * Keys accepted by updateColorAndDrawable; declaration order matches the indexes 0 to 7 it
     * maps them to.
     */
    public static final class DRAWABLE_FOR_SYNC {
        public static final String CHECKING_UPDATES = "checking_updates";
        public static final String UPDATING_APP_DATA = "updating_app_data";
        public static final String UPDATING_APPLICATION = "updating_applicatoin";
        public static final String CHECKING_JOB_UPDATE = "checking_job_update";
        public static final String VERIFING_JOBS = "verifing_jobs";
        public static final String DOWNLOADING_JOB = "downloading_job";
        public static final String UPDATING_JOBS = "updating_jobs";
        public static final String UPLOADING_JOBS = "uploading_jobs";
    }

    /**
     * Counter labels of the form step/13 for setCountTextView, zero-padded from STEP_1 on.
     */
    public static final class Steps {
        public static final String STEP_0 = "0/13";
        public static final String STEP_1 = "01/13";
        public static final String STEP_2 = "02/13";
        public static final String STEP_3 = "03/13";
        public static final String STEP_4 = "04/13";
        public static final String STEP_5 = "05/13";
        public static final String STEP_6 = "06/13";
        public static final String STEP_7 = "07/13";
        public static final String STEP_8 = "08/13";
        public static final String STEP_9 = "09/13";
        public static final String STEP_10 = "10/13";
        public static final String STEP_11 = "11/13";
        public static final String STEP_12 = "12/13";
        public static final String STEP_13 = "13/13";
    }

    /**
     * A failure here is only printed, which can leave the dialog or some views null; the guarded
     * methods below then log instead of throwing.
     */
    public CustomPDialog(Context context) {
        try {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_progress_dialog);

            topClockImageView = (ImageView) dialog.findViewById(R.id.top_clock_imageview);
            topCountTextView = (TextView) dialog.findViewById(R.id.count_textview);
            messageTextView = (TextView) dialog.findViewById(R.id.message_textview);
            cancelButton = (TextView) dialog.findViewById(R.id.cancel_button);
            progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
            progressTextView = (TextView) dialog.findViewById(R.id.progress_count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessage(String message) {
        try {
            // Below Android N the one-argument fromHtml is used; from N on, FROM_HTML_MODE_COMPACT
            // separates block elements with single line breaks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                messageTextView.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
            } else {
                messageTextView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
            }
        } catch (Throwable e) {
            // If HTML rendering throws, the raw string is shown as plain text when both the view
            // and the message are non-null; a null message leaves the previous text.
            if (messageTextView != null && message != null)
                messageTextView.setText(message);
            Log.d("CUSTOM_DIALOG_EXCEPTION", "setMessage: " + ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * Example: Steps.STEP_5 shows "05/13". This method has no try block, so a null view from a
     * failed constructor throws to the caller.
     */
    public void setCountTextView(String count) {
        topCountTextView.setText(count);
    }

    /**
     * Maps the key to an index, then the index to a step drawable plus the header colour. Example:
     * UPDATING_JOBS gives 6, which shows step7. An unknown key gives -1 and changes nothing; a
     * null key makes the string switch throw, and the catch logs it.
     */
    public void updateColorAndDrawable(Context context, String key) {
        int drawableIndex;
        try {
            switch (key) {
                case DRAWABLE_FOR_SYNC.CHECKING_UPDATES:
                    drawableIndex = 0;
                    break;

                case DRAWABLE_FOR_SYNC.UPDATING_APP_DATA:
                    drawableIndex = 1;
                    break;

                case DRAWABLE_FOR_SYNC.UPDATING_APPLICATION:
                    drawableIndex = 2;
                    break;

                case DRAWABLE_FOR_SYNC.CHECKING_JOB_UPDATE:
                    drawableIndex = 3;
                    break;

                case DRAWABLE_FOR_SYNC.VERIFING_JOBS:
                    drawableIndex = 4;
                    break;

                case DRAWABLE_FOR_SYNC.DOWNLOADING_JOB:
                    drawableIndex = 5;
                    break;

                case DRAWABLE_FOR_SYNC.UPDATING_JOBS:
                    drawableIndex = 6;
                    break;

                case DRAWABLE_FOR_SYNC.UPLOADING_JOBS:
                    drawableIndex = 7;
                    break;

                default:
                    drawableIndex = -1;
                    break;
            }
            // All eight cases pass the same header colour; only the drawable differs.
            switch (drawableIndex) {
                case 0:
                    topClockImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.step1));
                    updateColorOfAllViews(context, context.getResources().getColor(R.color.komserv_header_color));
                    break;

                case 1:
                    topClockImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.step2));
                    updateColorOfAllViews(context, context.getResources().getColor(R.color.komserv_header_color));
                    break;

                case 2:
                    topClockImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.step3));
                    updateColorOfAllViews(context, context.getResources().getColor(R.color.komserv_header_color));
                    break;

                case 3:
                    topClockImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.step4));
                    updateColorOfAllViews(context, context.getResources().getColor(R.color.komserv_header_color));
                    break;

                case 4:
                    topClockImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.step5));
                    updateColorOfAllViews(context, context.getResources().getColor(R.color.komserv_header_color));
                    break;

                case 5:
                    topClockImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.step6));
                    updateColorOfAllViews(context, context.getResources().getColor(R.color.komserv_header_color));
                    break;

                case 6:
                    topClockImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.step7));
                    updateColorOfAllViews(context, context.getResources().getColor(R.color.komserv_header_color));
                    break;

                case 7:
                    topClockImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.step8));
                    updateColorOfAllViews(context, context.getResources().getColor(R.color.komserv_header_color));
                    break;

                default:
                    break;
            }
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "show: " + ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * The counter and an enabled cancel view take the given colour. The progress bar is tinted
     * with the fixed progress-bar colour on whichever drawable its current mode uses.
     */
    private void updateColorOfAllViews(Context context, int color) {
        try {
            topCountTextView.setBackgroundColor(color);
            // Checked at call time, so switching mode later with setIndeterminate does not tint
            // the other drawable until this runs again.
            if (progressBar.isIndeterminate())
                progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.komserv_sync_progress_bar_color), PorterDuff.Mode.SRC_IN);
            else
                progressBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.komserv_sync_progress_bar_color), PorterDuff.Mode.SRC_IN);
            // A disabled cancel view gets the disabled background instead; enabling it later does
            // not recolour it until this runs again.
            if (cancelButton.isEnabled())
                cancelButton.setBackgroundColor(color);
            else
                cancelButton.setBackgroundColor(context.getResources().getColor(R.color.btn_disabled_backgroud));
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "show: " + ExceptionHandler.getExceptionString(e));
        }
    }

    public void show() {
        try {
            dialog.show();
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "show: " + ExceptionHandler.getExceptionString(e));
        }
    }

    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "show: " + ExceptionHandler.getExceptionString(e));
        }
    }

    public boolean isShowing() {
        try {
            // Returns false when the dialog is null or the call fails.
            return dialog.isShowing();
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "isShowing: " + ExceptionHandler.getExceptionString(e));
            return false;
        }
    }

    /**
     * Every id yields the same cancel view; null comes back only if that view was never found.
     */
    public TextView getButton(int buttonId) {
        TextView button = null;
        try {
            return cancelButton;
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "getButton: " + ExceptionHandler.getExceptionString(e));
        }
        return button;
    }

    public void setCancelable(boolean value) {
        try {
            dialog.setCancelable(value);
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "setCancelable: " + ExceptionHandler.getExceptionString(e));
        }
    }

    public void setCanceledOnTouchOutside(boolean value) {
        try {
            dialog.setCanceledOnTouchOutside(value);
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "setCanceledOnTouchOutside: " + ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * The bar keeps progress within its range, while the label shows the raw value. Example: 5
     * with max 13 shows "5/13".
     */
    public void setProgress(int progress) {
        try {
            progressBar.setProgress(progress);
            progressTextView.setText(progress + "/" + progressBar.getMax());
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "setCanceledOnTouchOutside: " + ExceptionHandler.getExceptionString(e));
        }
    }

    public void setIndeterminate(boolean value) {
        try {
            progressBar.setIndeterminate(value);
            // Clears the label on entering indeterminate mode; on leaving it, the label stays
            // empty until the next setProgress.
            if (value)
                progressTextView.setText("");
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "setCanceledOnTouchOutside: " + ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * Returns 0 when the bar is missing and the call throws.
     */
    public int getMax() {
        int max = 0;
        try {
            return progressBar.getMax();
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "setCanceledOnTouchOutside: " + ExceptionHandler.getExceptionString(e));
        }
        return max;
    }

    /**
     * The label is not refreshed here; the new maximum shows up in it on the next setProgress.
     */
    public void setMax(int maxValue) {
        try {
            progressBar.setMax(maxValue);
        } catch (Throwable e) {
            Log.d("CUSTOM_DIALOG_EXCEPTION", "setCanceledOnTouchOutside: " + ExceptionHandler.getExceptionString(e));
        }
    }
}
