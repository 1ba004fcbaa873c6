/*
 * Static helpers used across the app: dialog builders, connectivity and server checks, date and
 * time formatting, URL encoding, lenient JSON and Intent-extra readers, and the starting and
 * scheduling of sync work. Sync starts either from the initiate* methods or from
 * initateBatchSyncingProcess. Each path reads the stored user JSON or the login file, then starts
 * SyncService with the user info, a SyncType and a user-initiated flag. The state they share is
 * the pref_is_syncing preference, which each path checks before starting, and the static cancel
 * flags on the three download tasks, which all paths except initiateDownloadCase clear first.
 * Background runs are queued about 30 minutes ahead through JobScheduler or AlarmManager, and
 * cancelBackgroundSyncing removes them again.
 */
package com.lanmedex.sdp.Singlton;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanmedex.sdp.Downloader.SingleInstance;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Models.JobMessage;
import com.lanmedex.sdp.Models.UploadModels;
import com.lanmedex.sdp.MultipartService.NetworkRequest;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.SdpAsyncTask.DownloadJobsAsyncTask;
import com.lanmedex.sdp.SdpAsyncTask.DownloadTimeSheetAsyncTask;
import com.lanmedex.sdp.SdpAsyncTask.DownloadZipFiles;
import com.lanmedex.sdp.SdpAsyncTask.UploadingTaskTimeSheet_ZipUpload;
import com.lanmedex.sdp.SdpAsyncTask.UploadingTask_ZipUpload;
import com.lanmedex.sdp.SyncType;
import com.lanmedex.sdp.services.SyncJobService;
import com.lanmedex.sdp.services.SyncService;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileEncryption;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;
import com.lanmedex.sdp.util.SyncInfoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common
{

    public static String DateFormatApp = "";
    public static boolean BackButtonAllow = true;

    public static boolean isAutoUpdate = true;


    public static long DateInSeceonds;
    private static String TAG = "COMMON_TAG";

    /**
     * Returns the device's current UTC offset in minutes with its sign flipped, as a string. For
     * example, a zone at UTC+5:30 gives 330 minutes, so the result is "-330". The offset is taken
     * at the current instant, so daylight saving is included. If anything throws, the result falls
     * back to "+0".
     */
    public static String getTimeZoneOffset()
    {
        String timeZoneOffsetStr = "+0";

        try
        {
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            int offsetFromUtc = tz.getOffset(now.getTime());
            timeZoneOffsetStr = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(offsetFromUtc) * -1);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return timeZoneOffsetStr;
    }

    /**
     * Shows a non-cancelable, title-less dialog built from the alertdialog layout. Only its OK
     * button dismisses it. If building or showing it throws, a short toast of the message is shown
     * instead and null is returned. Otherwise the dialog that is already on screen is returned.
     */
    public static Dialog showCustomDialog(Context cntx, String title, String message)
    {
        try
        {
            final Dialog dialog = new Dialog(cntx);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alertdialog);
            dialog.setCancelable(false);

            TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            TextView txtInfo = (TextView) dialog.findViewById(R.id.dialog_info);
            txtTitle.setText(title);
            txtInfo.setText(message);

            final Button btnOk = (Button) dialog.findViewById(R.id.dialog_ok);
            btnOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            dialog.show();
            return dialog;
        } catch (Throwable e)
        {
            Toast.makeText(cntx, message, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Builds a progress dialog but does not show it; the caller must call show() and dismiss().
     * The type argument is passed straight to setProgressStyle, for example
     * ProgressDialog.STYLE_SPINNER. The dialog cannot be cancelled by touch or the back key, so
     * the caller must dismiss it. Returns null if construction fails.
     */
    public static ProgressDialog getInstanceProgressDialog(Context cntx, String message, int type)
    {
        ProgressDialog pd = null;
        try
        {
            pd = new ProgressDialog(cntx);
            pd.setProgressStyle(type);
            pd.setMessage(message);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        } catch (Throwable e)
        {
            return null;
        }
        return pd;
    }


    /**
     * Variant that posts itself to the activity's UI thread, so it may be called from a background
     * thread, and returns nothing. The cancel button dismisses the dialog. The OK button runs only
     * the caller's listener, which gets no handle to the dialog. Unlike the other overload, the
     * dialog stays cancelable by the back key. Any failure falls back to a toast of the message.
     */
    public static void showCustomDialog(final AppCompatActivity cntx, final String title, final String message, final View.OnClickListener onOkListener)
    {
        cntx.runOnUiThread(
                new Runnable()
                {
                    // Held as a field of the Runnable so the cancel button's listener can reach it
                    // after construction.
                    Dialog dialog;

                    @Override
                    public void run()
                    {
                        try
                        {
                            dialog = new Dialog(cntx);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.messagedialog);
                            TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                            TextView txtInfo = (TextView) dialog.findViewById(R.id.dialog_info);
                            txtTitle.setText(title);
                            txtInfo.setText(message);
                            final Button bclose = (Button) dialog.findViewById(R.id.dialog_cancel);
                            bclose.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    dialog.dismiss();
                                }
                            });
                            final Button btnOk = (Button) dialog.findViewById(R.id.dialog_ok);
                            btnOk.setOnClickListener(onOkListener);
                            dialog.show();
                        } catch (Throwable e)
                        {
                            Toast.makeText(cntx, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }


    /**
     * Reports true whenever the system has an active network, without checking isConnected(). A
     * network that is still connecting therefore counts as connected here.
     */
    public static boolean isNetworkConnected(Context context)
    {
        boolean state = false;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetwork = connManager != null ? connManager.getActiveNetworkInfo() : null;

        if (mNetwork != null)
        {
            state = true;
        }

        return state;
    }

    /**
     * Checks isConnected() first, then opens an HTTP connection to a fixed URL with a 10-second
     * connect timeout. Only a 200 status counts as reachable. Any IOException, including a
     * timeout, yields false. It blocks while connecting, so it must run off the main thread.
     */
    public static boolean isServerAccessible(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (networkInfo != null && networkInfo.isConnected())
        {
            try
            {
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://192.168.1.13").openConnection());
                urlc.setConnectTimeout(10000);
                urlc.connect();
                if (urlc.getResponseCode() == 200)
                {        // 200 = "OK" code (http connection is fine).
                    Log.wtf("Connection", "Success !");
                    return true;
                } else
                {
                    return false;
                }
            } catch (IOException e)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Sends a test request through NetworkRequest and treats any non-blank response as reachable.
     * A null or blank response, or any Throwable, yields false.
     */
    public static boolean isNetworkAccessible()
    {
        boolean isNetworkAccessible = false;
        try
        {
            NetworkRequest networkRequest = new NetworkRequest(DefaultValues.URL_TEST + "id=1234");
            String response = networkRequest.execute();

            if (response != null && !response.trim().isEmpty())
            {
                isNetworkAccessible = true;
                Log.d(TAG, "isNetworkAccessible: response: " + response);
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
            isNetworkAccessible = false;
        }

        return isNetworkAccessible;
    }

    /**
     * Formats the current time as dd/MM/yyyy HH:mm:ss in the default time zone, or returns "" if
     * formatting throws.
     */
    public static String getCurrentDate()
    {
        String currentDate = "";
        try
        {
            String DATE_FORMAT_NOW = "dd/MM/yyyy HH:mm:ss";

            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
            currentDate = sdf.format(System.currentTimeMillis());
        } catch (Throwable e)
        {
            return "";
        }
        return currentDate;
    }

    /**
     * Same as the overload above with a caller-supplied pattern. An invalid pattern throws in the
     * SimpleDateFormat constructor, which is caught, so the method returns "".
     */
    public static String getCurrentDate(String dateFormat)
    {
        String currentDate = "";
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            currentDate = sdf.format(System.currentTimeMillis());
        } catch (Throwable e)
        {
            return "";
        }
        return currentDate;
    }

    /**
     * Applies UTF-8 form encoding, so "a b&c" becomes "a+b%26c". If encoding throws, for example
     * on a null input, the input is returned unchanged.
     */
    public static String getEncodedUrlParameter(String paramString)
    {
        String encodedParam = "";

        try
        {
            encodedParam = URLEncoder.encode(paramString, "UTF-8");
        } catch (Throwable e)
        {
            e.printStackTrace();
            encodedParam = paramString;
        }

        return encodedParam;
    }

    /**
     * Callback pair for checkServerAccessible. Each request ends in exactly one of the two calls.
     */
    public interface ServerCheckInterface
    {
        void serverAvailableCallback();

        void errorResponceCallback(VolleyError error);
    }


    /**
     * Sends an asynchronous GET through the shared Volley queue. The test URL carries id 1122 and
     * the current locale. The server counts as available only when the body equals "1122",
     * ignoring case. Any other body, or an exception while checking it, reports a new empty
     * VolleyError. The callbacks run on Volley's delivery thread, normally the main thread.
     */
    public static void checkServerAccessible(Context cntx, final ServerCheckInterface serverCheckInterface)
    {
        String testUrl = DefaultValues.URL_TEST + "id=1122&&language=" + LocaleHandler.getInstance(cntx).getCurrentLocale();
        StringRequest strReq = new StringRequest(Request.Method.GET, testUrl,
                new Response.Listener<String>()
                {

                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            if (response.equalsIgnoreCase("1122"))
                            {
                                serverCheckInterface.serverAvailableCallback();
                            } else
                            {
                                serverCheckInterface.errorResponceCallback(new VolleyError());
                            }
                        } catch (Throwable e)
                        {
                            e.printStackTrace();
                            serverCheckInterface.errorResponceCallback(new VolleyError());
                        }
                    }
                },
                new Response.ErrorListener()
                {

                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // None of these branches does anything. Every error, whatever its type,
                        // reaches errorResponceCallback unchanged.
                        if (error instanceof NoConnectionError)
                        {

                        } else if (error instanceof ServerError)
                        {

                        } else if (error instanceof NetworkError)
                        {

                        } else if (error instanceof TimeoutError)
                        {

                        }

                        serverCheckInterface.errorResponceCallback(error);
                    }
                });

        // Timeout and retry count come from DefaultValues, with Volley's standard backoff
        // multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                DefaultValues.TIME_OUT,
                DefaultValues.MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        SingleInstance.getInstance(cntx).addToRequestQueue(strReq);

    }


    /**
     * Joins folder-number pairs with ", " and appends the localized modified-offline message. Two
     * models, folder A job 7 and folder B job 9, give "A-7, B-9 <message> ", ending in a space. An
     * empty list yields "". A null list throws NullPointerException, which is caught, and the
     * method also returns "".
     */
    public static String getOverwriteJobs(Context context, ArrayList<UploadModels> overwriteJobsList)
    {
        try
        {
            if (overwriteJobsList.size() > 0)
            {
                StringBuilder jobNosBuilder = new StringBuilder();
                for (UploadModels models : overwriteJobsList)
                {
                    if (jobNosBuilder.length() != 0)
                    {
                        jobNosBuilder.append(", ");
                    }
                    jobNosBuilder.append(models.getJobFolder() + "-" + models.getJobNo());
                }
                return jobNosBuilder.append(" ").append(context.getString(R.string.modified_in_offline_from_server) + " ").toString();
            } else
            {
                return "";
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds "<error_in_uploading> id1, id2. <contact admin>" from the form ids in the task's
     * errorListUploadJobs. An empty list yields "". Any exception, such as a null list, is caught
     * and also returns "".
     */
    public static String getUploadingFailedJobs(Context context, UploadingTask_ZipUpload uploadingTask)
    {
        try
        {
            if (uploadingTask.errorListUploadJobs.size() > 0)
            {
                StringBuilder jobNosBuilder = new StringBuilder();
                for (JobMessage jobMessage : uploadingTask.errorListUploadJobs)
                {
                    if (jobNosBuilder.length() != 0)
                    {
                        jobNosBuilder.append(", ");
                    }
                    jobNosBuilder.append(jobMessage.getmFormId());
                }
                return context.getString(R.string.error_in_uploading) + " " + jobNosBuilder.toString() + ". " + context.getString(R.string.please_contact_your_system_administrator);
            } else
            {
                return "";
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Timesheet counterpart of the method above. It reads errorListUploadTimeSheets and builds the
     * same message format.
     */
    public static String getUploadingFailedJobs(Context context, UploadingTaskTimeSheet_ZipUpload uploadingTask)
    {
        try
        {
            if (uploadingTask.errorListUploadTimeSheets.size() > 0)
            {
                StringBuilder jobNosBuilder = new StringBuilder();
                for (JobMessage jobMessage : uploadingTask.errorListUploadTimeSheets)
                {
                    if (jobNosBuilder.length() != 0)
                    {
                        jobNosBuilder.append(", ");
                    }
                    jobNosBuilder.append(jobMessage.getmFormId());
                }
                return context.getString(R.string.error_in_uploading) + " " + jobNosBuilder.toString() + ". " + context.getString(R.string.please_contact_your_system_administrator);
            } else
            {
                return "";
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A null intent or a missing key both give "". A key that is present but mapped to null can
     * still return null.
     */
    public static String extractBroadcastStringExtra(Intent intentData, String key)
    {
        if (intentData != null && intentData.hasExtra(key))
        {
            return intentData.getStringExtra(key);
        } else
        {
            return "";
        }
    }

    /**
     * A null intent or a missing key yields false.
     */
    public static boolean extractBroadcastBooleanExtra(Intent intentData, String key)
    {
        if (intentData != null && intentData.hasExtra(key))
        {
            return intentData.getBooleanExtra(key, false);
        } else
        {
            return false;
        }
    }

    /**
     * A null intent or a missing key yields 0, so a stored 0 cannot be told apart from an absent
     * key.
     */
    public static int extractBroadcastIntExtra(Intent intentData, String key)
    {
        if (intentData != null && intentData.hasExtra(key))
        {
            return intentData.getIntExtra(key, 0);
        } else
        {
            return 0;
        }
    }


    /**
     * Read by initateBatchSyncingProcess. When false, no batch sync starts, but the next run is
     * still scheduled.
     */
    public static boolean needBackgroundSyncing = true;
    public static boolean needToScheduleBackgroundSyncing = false;

    /**
     * Removes pending background sync work. On API 21 and above it reads pref_current_job_sync_id.
     * A stored id of -1 cancels every job of this app. Any other id cancels all pending jobs
     * except that one, so the job recorded as current is left scheduled. Below API 21 it cancels
     * the alarm whose PendingIntent matches the one built in scheduleBackgroundSyncing: same
     * action, request code 0. A null context does nothing, and every Throwable is swallowed.
     */
    public static void cancelBackgroundSyncing(Context context)
    {
        Log.d("inside", "cancelBackgroundSyncing");
        try
        {
            if (context != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    int jobId = PreferenceUtils.getDefaultInstance(context).getInt("pref_current_job_sync_id", -1);
                    if (jobId == -1)
                    {
                        cancelAllSyncJobSchedulers(context);
                    } else
                    {
                        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        List<JobInfo> jobInfos = jobScheduler != null ? jobScheduler.getAllPendingJobs() : null;
                        if (jobInfos != null)
                        {
                            for (JobInfo jobInfo : jobInfos)
                            {
                                if (jobInfo.getId() != jobId)
                                {
                                    jobScheduler.cancel(jobInfo.getId());
                                }
                            }
                        }
                    }
                } else
                {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                            new Intent("action_sync_time_occurred"), PendingIntent.FLAG_CANCEL_CURRENT);
                    if (alarmManager != null)
                    {
                        alarmManager.cancel(pendingIntent);
                    }
                }
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Queues the next background sync about 30 minutes ahead: INTERVAL_FIFTEEN_MINUTES * 2 =
     * 1,800,000 ms. On API 21 and above, the static SyncJobService.JOB_ID is incremented first, so
     * each call schedules a job under a new id. Requesting any network type means the job waits
     * until some network is available. Below API 21 an elapsed-realtime wakeup alarm is used
     * instead. setExact is chosen from KitKat on because set() is inexact there.
     */
    public static void scheduleBackgroundSyncing(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            SyncJobService.JOB_ID++;
            JobInfo.Builder builder = new JobInfo.Builder(
                    SyncJobService.JOB_ID, new ComponentName(context, SyncJobService.class));
            builder.setMinimumLatency(AlarmManager.INTERVAL_FIFTEEN_MINUTES * 2);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresCharging(false);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int jobSchedule = jobScheduler != null ? jobScheduler.schedule(builder.build()) : JobScheduler.RESULT_FAILURE;
            Log.d("inside", "scheduleBackgroundSyncing schedule = " + ((jobSchedule == JobScheduler.RESULT_SUCCESS) ? "RESULT_SUCCESS" : "RESULT_FAILURE"));
            Log.d("inside", "scheduleBackgroundSyncing SyncJobService.JOB_ID = " + SyncJobService.JOB_ID);
        } else
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent("action_sync_time_occurred"), PendingIntent.FLAG_CANCEL_CURRENT);
            if (alarmManager != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES * 2, pendingIntent);
                } else
                {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES * 2, pendingIntent);
                }
            }
        }
    }

    /**
     * Starts a batch sync only when needBackgroundSyncing is true and pref_is_syncing is false.
     * Every branch ends with a call to scheduleBackgroundSyncing, so each run queues the next one
     * whether or not it synced. The else branch only logs which of the two conditions blocked the
     * sync.
     */
    public static void initateBatchSyncingProcess(Context context)
    {
        Log.d(TAG, "inside initateBatchSyncingProcess: ");

        if (needBackgroundSyncing && !PreferenceUtils.getDefaultInstance(context).getBoolean("pref_is_syncing", false))
        {
            initiateBatchSyncing(context);
            scheduleBackgroundSyncing(context);
        } else
        {
            if (needBackgroundSyncing)
            {
                Log.d(TAG, "inside initateBatchSyncingProcess:  needBackgroundSyncing is true");
            } else
            {
                Log.d(TAG, "inside initateBatchSyncingProcess:  needBackgroundSyncing is false");
            }
            if (PreferenceUtils.getDefaultInstance(context).getBoolean("pref_is_syncing", false))
            {
                Log.d(TAG, "inside initateBatchSyncingProcess: PREF_IS_SYNCING true");
            } else
            {
                Log.d(TAG, "inside initateBatchSyncingProcess: PREF_IS_SYNCING false");
            }
            Log.d(TAG, "inside initateBatchSyncingProcess: Schecduled Again");
            scheduleBackgroundSyncing(context);
        }
    }


    /**
     * JobScheduler exists only from API 21. The lint suppression relies on the only caller,
     * cancelBackgroundSyncing, calling this from its API 21 branch.
     */
    @SuppressLint("NewApi")
    private static void cancelAllSyncJobSchedulers(Context context)
    {
        try
        {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null)
            {
                jobScheduler.cancelAll();
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
            Log.d(TAG, "cancelAllSyncJobSchedulers: " + e);
        }
    }

    /**
     * Parses the user JSON stored under pref_user_object. If the stored value is absent or not
     * valid JSON, the parse throws, the exception is logged, and null is returned. Callers treat
     * null as no logged-in user.
     */
    public static JSONObject getUserJsonObject(Context context)
    {
        JSONObject defaultObject = null;
        try
        {
            defaultObject = new JSONObject(PreferenceUtils.getDefaultInstance(context)
                    .getString("pref_user_object", ""));
        } catch (Throwable e)
        {
            Log.e("JSONException", ExceptionHandler.getExceptionString(e));
        }
        return defaultObject;
    }


    /**
     * If the encrypted logine.txt exists on the SD card path, decrypts it into login.txt beside
     * it. That plain copy stays until removeDecryptedLoginFile deletes it. Decryption errors are
     * only printed.
     */
    public static void decryptUsersInfoJSON()
    {
        File fsEncrpted = new File(SdCardFilePaths.SD_CARD_PATH + "logine.txt");
        if (fsEncrpted.exists())
        {
            try
            {
                FileEncryption.decrypt(new FileInputStream(SdCardFilePaths.SD_CARD_PATH + "logine.txt"),
                        new FileOutputStream(SdCardFilePaths.SD_CARD_PATH + "login.txt"));
            } catch (Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Clears the three static download cancel flags first, so an earlier cancel does not stop this
     * run. With a network, a stored user and no sync in progress, it starts SyncService with the
     * user JSON, the sync type and the user-initiated flag. Otherwise it logs the reason and
     * broadcasts either a please-wait info dialog or a connection alert. The progress text is
     * passed through as given.
     */
    public static void initiateSyncing(Context context, SyncType syncType, boolean isUserInitiatedSync)
    {
        Log.d(TAG, "initiateSyncing: ");
        DownloadZipFiles.isDownloadingCanceled = false;
        DownloadJobsAsyncTask.isDownloadingCanceled = false;
        DownloadTimeSheetAsyncTask.isDownloadingCanceled = false;

        if (isNetworkConnected(context))
        {
            JSONObject userObject = getUserJsonObject(context);
            if (userObject != null && !PreferenceUtils.getDefaultInstance(context).getBoolean("pref_is_syncing", false))
            {
                Intent intent = new Intent(context, SyncService.class);
                intent.putExtra("extra_sync_user_info", userObject.toString());
                intent.putExtra("extra_sync_resources", syncType);
                intent.putExtra("extra_is_user_initiated_sync", isUserInitiatedSync);
                context.startService(intent);
            } else
            {
                SyncInfoLogger.writeErrorLog("inside initiateSyncing\nuserObject = " + userObject + "\nPREF_IS_SYNCING = " + PreferenceUtils.getDefaultInstance(context).getBoolean("pref_is_syncing", false));
                BroadcastUtils.sendShowInfoDialogBroadcast(context, context.getString(R.string.please_wait), "", "checking_updates", "0/13");
            }
        } else
        {
            SyncInfoLogger.writeErrorLog("inside initiateSyncing\nNo internet access");
            BroadcastUtils.sendShowCustomDialogBroadcast(context, context.getString(R.string.Alert), context.getString(R.string.unable_to_conect_server));
        }
    }

    /**
     * Unlike initiateSyncing, this leaves the cancel flags as they are. It sends the user-info
     * extra as a two-element JSON array: the user JSON string first, then the job folder, for
     * example ["{...}","F1"]. Any case that does not start the service asks the dashboard web view
     * to reload. Without a network it also shows a connection alert.
     */
    public static void initiateDownloadCase(Context context, SyncType syncType, boolean isUserInitiatedSync, String jobFolder)
    {
        Log.d(TAG, "initiateSyncing: ");

        if (isNetworkConnected(context))
        {
            JSONObject userObject = getUserJsonObject(context);
            if (userObject != null && !PreferenceUtils.getDefaultInstance(context).getBoolean("pref_is_syncing", false))
            {
                Intent intent = new Intent(context, SyncService.class);
                intent.putExtra("extra_sync_resources", syncType);
                intent.putExtra("extra_is_user_initiated_sync", isUserInitiatedSync);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(userObject.toString());
                jsonArray.put(jobFolder);
                intent.putExtra("extra_sync_user_info", jsonArray.toString());
                context.startService(intent);
            } else
            {
                BroadcastUtils.sendReloadDashboardWebViewBroadcast(context);
            }
        } else
        {
            BroadcastUtils.sendReloadDashboardWebViewBroadcast(context);
            BroadcastUtils.sendShowCustomDialogBroadcast(context, context.getString(R.string.Alert), context.getString(R.string.unable_to_conect_server));
        }
    }

    /**
     * Follows the same checks and fallbacks as initiateSyncing. On the blocked path the info
     * dialog is sent with the updating_jobs key.
     */
    public static void initiateSyncingMyTimeCases(Context context, SyncType syncType, boolean isUserInitiatedSync, String mytimeJsonObject)
    {
        Log.d(TAG, "initiateSyncing: ");
        DownloadZipFiles.isDownloadingCanceled = false;
        DownloadJobsAsyncTask.isDownloadingCanceled = false;
        DownloadTimeSheetAsyncTask.isDownloadingCanceled = false;
        if (isNetworkConnected(context))
        {
            JSONObject userObject = getUserJsonObject(context);
            if (userObject != null && !PreferenceUtils.getDefaultInstance(context).getBoolean("pref_is_syncing", false))
            {
                Intent intent = new Intent(context, SyncService.class);
                intent.putExtra("extra_sync_user_info", userObject.toString());
                intent.putExtra("extra_sync_resources", syncType);
                intent.putExtra("extra_is_user_initiated_sync", isUserInitiatedSync);
                intent.putExtra("extra_sync_user_info", mytimeJsonObject);
                context.startService(intent);
            } else
            {
                SyncInfoLogger.writeErrorLog("inside initiateSyncing\nuserObject = " + userObject + "\nPREF_IS_SYNCING = " + PreferenceUtils.getDefaultInstance(context).getBoolean("pref_is_syncing", false));
                BroadcastUtils.sendShowInfoDialogBroadcast(context, context.getString(R.string.please_wait), "", "updating_jobs", "0/0");
            }
        } else
        {
            SyncInfoLogger.writeErrorLog("inside initiateSyncing\nNo internet access");
            BroadcastUtils.sendShowCustomDialogBroadcast(context, context.getString(R.string.Alert), context.getString(R.string.unable_to_conect_server));
        }
    }

    /**
     * Starts one SyncService request per user in the login file. The first user gets SyncType.ALL
     * and every later user gets ALL_EXCEPT_RESOURCES. Before each start, the three cancel flags
     * are checked, and the loop stops at the first one found set. Users already handed to the
     * service are not recalled. A failing entry is logged and skipped. Both exits delete the
     * SD-card login.txt.
     */
    private static void initiateBatchSyncing(Context context)
    {
        DownloadZipFiles.isDownloadingCanceled = false;
        DownloadJobsAsyncTask.isDownloadingCanceled = false;
        DownloadTimeSheetAsyncTask.isDownloadingCanceled = false;
        JSONArray users = readUsersInfoJSON(context);
        if (users != null && users.length() > 0)
        {
            for (int i = 0, usersLength = users.length(); i < usersLength; i++)
            {
                if (!DownloadZipFiles.isDownloadingCanceled && !DownloadJobsAsyncTask.isDownloadingCanceled && !DownloadTimeSheetAsyncTask.isDownloadingCanceled)
                {
                    try
                    {
                        Intent intent = new Intent(context.getApplicationContext(), SyncService.class);
                        intent.putExtra("extra_sync_user_info", users.getJSONObject(i).toString());
                        intent.putExtra("extra_is_user_initiated_sync", false);

                        if (i == 0)
                        {
                            intent.putExtra("extra_sync_resources", SyncType.ALL);
                        } else
                        {
                            intent.putExtra("extra_sync_resources", SyncType.ALL_EXCEPT_RESOURCES);
                        }
                        context.startService(intent);
                    } catch (Throwable throwable)
                    {
                        Log.e("JSONException", throwable.toString());
                    }
                } else
                {
                    break;
                }
            }
        } else
        {
            Log.d(TAG, "insided initiateBatchSyncing: Empty Users Scheduled Again");
            removeDecryptedLoginFile();
            return;
        }

        removeDecryptedLoginFile();
    }

    /**
     * Without the encrypted file, reads the plain login.txt straight from the SD card path.
     * Otherwise it decrypts into the app's private files directory and reads the JSON from there.
     * The finally block deletes that private copy after the read has produced the return value.
     * Any failure returns null, which initiateBatchSyncing treats the same as an empty list.
     */
    private static JSONArray readUsersInfoJSON(Context context)
    {
        File fsEncrpted = new File(SdCardFilePaths.SD_CARD_PATH + "logine.txt");
        if (!fsEncrpted.exists())
        {
            return FileUtil.readJsonFile(SdCardFilePaths.SD_CARD_PATH, "login.txt");
        }
        String privateDir = context.getFilesDir().getAbsolutePath() + File.separator;
        File decrypted = new File(privateDir, "login.txt");
        try
        {
            FileEncryption.decrypt(new FileInputStream(fsEncrpted), new FileOutputStream(decrypted));
            return FileUtil.readJsonFile(privateDir, "login.txt");
        } catch (Throwable throwable)
        {
            throwable.printStackTrace();
            return null;
        } finally
        {
            if (decrypted.exists())
            {
                decrypted.delete();
            }
        }
    }

    /**
     * Deletes only the SD-card login.txt, not the private copy made by readUsersInfoJSON, which
     * that method deletes itself.
     */
    private static void removeDecryptedLoginFile()
    {
        File f = new File(SdCardFilePaths.SD_CARD_PATH + "login.txt");
        if (f.exists())
        {
            f.delete();
        }
    }


    /**
     * Returns a two-element array: index 0 is a message for the user and index 1 is a technical
     * message. For 401, 404, 406 and 500 the user message becomes the cannot-connect string and
     * the technical text names the URL; 404 with URL u gives "Server not found at u". Any other
     * code keeps the generic error string and an empty technical message.
     */
    public static String[] getHttpResponseDescription(Context context, String serverURL, int errorCode)
    {
        String[] detailedMessage = new String[2];

        String userMessage = context.getString(R.string.someErrorOccurredPleaseTryAgainOrContactSystemAdmin);
        String techniMessage = "";


        switch (errorCode)
        {
            case 401:
                userMessage = context.getString(R.string.unable_to_conect_server);
                techniMessage = "Unauthorized request for " + serverURL;
                break;

            case 406:
                userMessage = context.getString(R.string.unable_to_conect_server);
                techniMessage = "Request not acceptable for " + serverURL;
                break;

            case 404:
                userMessage = context.getString(R.string.unable_to_conect_server);
                techniMessage = "Server not found at " + serverURL;
                break;

            case 500:
                userMessage = context.getString(R.string.unable_to_conect_server);
                techniMessage = "Internal server error occurred for " + serverURL;
                break;

            default:
                break;
        }


        detailedMessage[0] = userMessage;
        detailedMessage[1] = techniMessage;


        return detailedMessage;
    }


    /**
     * Converts each element with JSONArray.getString, so numbers and booleans come back as their
     * text. A missing key, a non-array value or any element error discards the partial list and
     * returns an empty one.
     */
    public static ArrayList<String> getArrayListFromJsonObect(JSONObject object, String key)
    {
        ArrayList<String> listItems = new ArrayList<>();
        try
        {
            JSONArray jsonArray = object.getJSONArray(key);
            if (jsonArray != null)
            {
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    listItems.add(jsonArray.getString(i));
                }
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return listItems;
    }

    /**
     * Returns the array stored under key. A missing key or a non-array value leaves the new empty
     * JSONArray in place.
     */
    public static JSONArray getJsonArrayFromJsonObect(JSONObject object, String key)
    {
        JSONArray listItems = new JSONArray();
        try
        {
            listItems = object.getJSONArray(key);
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        return listItems;
    }

    /**
     * Both bounds and the current time are parsed with the same HH:mm:ss pattern, so all three
     * fall on the same epoch day and only the time of day is compared. The current time is
     * formatted and then reparsed to drop its date. With these constants, 16:00:00 is not before
     * 08:00:00, so the else branch decides. For example, 07:30 is not after 08:00 and returns
     * true, while 12:00 is after 08:00 and before 16:00 and returns false. Any failure returns
     * false.
     */
    public static boolean isNowBetweenDateTime()
    {
        try
        {
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            Date endDate = dateFormat.parse("8:00:00");
            Date startDate = dateFormat.parse("16:00:00");
            Date currentDate = dateFormat.parse(dateFormat.format(new Date()));

            Log.d(TAG, "isNowBetweenDateTime: Now: " + currentDate.toString());
            Log.d(TAG, "isNowBetweenDateTime: Start Time Interval " + startDate.toString());
            Log.d(TAG, "isNowBetweenDateTime: End Time Interval " + endDate.toString());

            if (startDate.before(endDate))
            {
                return currentDate.after(startDate) && currentDate.before(endDate);
            } else
            {
                // Interval wraps past midnight; both bounds are inclusive here
                return !currentDate.after(endDate) || !currentDate.before(startDate);
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
            Log.d(TAG, "isNowBetweenDateTime: " + ExceptionHandler.getExceptionString(e));
            return false;
        }
    }

    /**
     * Converts yyyy-MM-dd'T'HH:mm:ss text to dd/MM/yyyy. Null input, or input shorter than two
     * characters, returns "". Parsing starts at the beginning and may stop before the end, so
     * trailing fractional seconds or a zone suffix are ignored. Unparseable input returns "".
     */
    public static String convertDateToStandardFormat(String inputString)
    {
        if (inputString != null && inputString.length() > 1)
        {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat outputformat = new SimpleDateFormat("dd/MM/yyyy");

            Date date = null;
            try
            {
                date = inputFormat.parse(inputString);
                return outputformat.format(date);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Reformats between two caller-supplied patterns. An invalid pattern, unparseable input or
     * null input all end in the catch block and return "".
     */
    public static String convertDateToProvidedFormat(String inputDate, String inputFormat, String outputFormat)
    {
        try
        {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat(inputFormat);
            SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat);
            return outputDateFormat.format(inputDateFormat.parse(inputDate));
        } catch (Throwable e)
        {
            e.printStackTrace();
            Log.e(TAG, "convertDateToProvidedFormat: " + ExceptionHandler.getExceptionString(e));
        }
        return "";
    }

    /**
     * Parses yyyy-MM-dd'T'HH:mm:ss input and reformats it with timeFormat. Unlike the converters
     * above, unparseable input is returned unchanged rather than as "". The output format is built
     * outside the try, so an invalid timeFormat throws to the caller.
     */
    public static String getTimeInProvidedFormat(String date, String timeFormat)
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outputformat = new SimpleDateFormat(timeFormat);

        Date currentDate = null;
        try
        {
            currentDate = inputFormat.parse(date);
            return outputformat.format(currentDate);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Reads a value as text through JSONObject.getString, which converts non-string values to
     * text. Text equal to null or undefined in any letter case becomes "". A missing key also
     * returns "".
     */
    public static String getString(JSONObject jsonObject, String key)
    {
        String value = "";
        try
        {
            value = jsonObject.getString(key);
            if (value.equalsIgnoreCase("null") || value.equalsIgnoreCase("undefined"))
            {
                value = "";
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A missing key or a non-array value leaves the empty array created above, so callers never
     * need to check for null.
     */
    public static JSONArray getJsonArray(JSONObject jsonObject, String key)
    {
        JSONArray jsonArray = new JSONArray();
        try
        {
            jsonArray = jsonObject.getJSONArray(key);
            if (jsonArray == null)
            {
                jsonArray = new JSONArray();
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * A missing key or a non-object value leaves a new empty JSONObject, so callers can read
     * fields without a null check.
     */
    public static JSONObject getJsonObject(JSONObject jsonObjectData, String key)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject = jsonObjectData.getJSONObject(key);
            if (jsonObject == null)
            {
                jsonObject = new JSONObject();
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
