/*
 * Requests the selected cases from the server with a POST and stores the returned data as
 * AddTimeSheet.txt in the sync user's output folder. downloadCases resets the static flags, makes
 * sure the output folder exists, then sends a DownloadCaseRequest through WebRequest. The success
 * listener writes the file and calls the EndDownloadJobs listener, while the error listener and
 * every failure path go through abortDownloadingTask. That method re-enables the back button,
 * reloads the dashboard, clears the pref_is_syncing preference, sets the error flag and broadcasts
 * an alert and an error log.
 */
package com.lanmedex.sdp.SdpAsyncTask;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanmedex.sdp.Downloader.WebRequest;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Models.DownloadCaseRequest;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadCases {

    private static String TAG = "Download_Cases";
    private Context mContext;
    private JSONObject syncUserObject;
    private String syncUserId;
    /**
     * Static and public, so other code can request a cancel for whichever download is running. It
     * is only checked once a non-null response arrives, so setting it after the file is written
     * has no effect.
     */
    public static boolean isDownloadingCanceled;
    /**
     * Shared by all instances; set to true by abortDownloadingTask and reset by the constructor
     * and by downloadCases.
     */
    private static boolean isErrorOccureInDownloading;
    private EndDownloadJobs endDownloadJobs;

    public DownloadCases(Context mContext, JSONObject syncUserObject) {
        this.mContext = mContext;
        this.syncUserObject = syncUserObject;
        // The UserID read from the sync user object names the output folder that the file is
        // written into.
        syncUserId = Common.getString(this.syncUserObject, "UserID");
        isErrorOccureInDownloading = false;
        isDownloadingCanceled = false;
    }


    public void downloadCases(String caseIdsToDownload) {
        isErrorOccureInDownloading = false;
        isDownloadingCanceled = false;
        File outputFolder = new File(SdCardFilePaths.SD_CARD_PATH + SdCardFilePaths.getFolderNameOutput(syncUserId));
        if (!outputFolder.exists()) {
            try {
                // A failure here is only printed; the request is still sent.
                FileUtil.createDirectoriesInSDCard(SdCardFilePaths.SD_CARD_PATH + SdCardFilePaths.getFolderNameOutput(syncUserId));
                Thread.sleep(10);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        try {
            WebRequest<ArrayList> caseRequest = new WebRequest<>(mContext);

            DownloadCaseRequest getCasesRequest = new DownloadCaseRequest();
            // The id string is passed unchanged in the BranchesList field of the request body.
            getCasesRequest.BranchesList = caseIdsToDownload;

            caseRequest.execute(Request.Method.POST, DefaultValues.URL_DOWNLOAD_CASES, ArrayList.class, getCasesRequest, new Response.Listener<ArrayList>() {
                @Override
                public void onResponse(ArrayList casesResponse) {
                    final Gson gson = new Gson();
                    String casesJson = null;
                    try {
                        if (casesResponse != null) {
                            if (isDownloadingCanceled) {
                                Log.d(TAG, "downloadMyTime: Canceled During iterating My Time 1");
                                abortDownloadingTask("", "user canceled downloading");
                                return;
                            }
                            // Gson turns the untyped ArrayList back into JSON text so org.json can
                            // walk it; numbers inside such untyped lists come back as doubles.
                            casesJson = gson.toJson(casesResponse, ArrayList.class);
                            JSONArray casesArray = new JSONArray(casesJson);
                            if (casesArray.length() > 0) {
                                // Only the first element is written, and it must be a nested
                                // array: a reply [[{...},{...}]] stores the inner array. If the
                                // first element is an object instead, getJSONArray(0) throws and
                                // the catch block below treats the reply as a server error.
                                FileUtil.writeJsonFile(casesArray.getJSONArray(0).toString(), SdCardFilePaths.getFolderPathOutput(syncUserId) + "AddTimeSheet.txt");
                                endDownloadJobs.endDownloadJobs();
                            } else {
                                // An empty reply still counts as a finished download, even though
                                // no file is written.
                                endDownloadJobs.endDownloadJobs();
                            }
                        } else {
                            // A null body is reported to the user as a failure to reach the
                            // server.
                            abortDownloadingTask(mContext.getString(R.string.unable_to_conect_server), mContext.getString(R.string.unable_to_conect_server));
                        }
                    } catch (Throwable t) {
                        try {
                            casesJson = gson.toJson(casesResponse, ArrayList.class);
                            JSONArray casesArray = new JSONArray(casesJson);
                            // A server error reply carries an ID of 0, which reads as 0.0 after
                            // the Gson round trip, so both forms match. For example,
                            // [{"ID":0,"Message":"No access"}] shows "No access" as the alert and
                            // logs the whole JSON.
                            if ((casesArray.length() > 0 && Common.getString(casesArray.getJSONObject(0), "ID").equalsIgnoreCase("0"))
                                    || Common.getString(casesArray.getJSONObject(0), "ID").equalsIgnoreCase("0.0")) {
                                String errorMessage = Common.getString(casesArray.getJSONObject(0), "Message");
                                if (!errorMessage.isEmpty()) {
                                    abortDownloadingTask(errorMessage, casesJson);
                                } else {
                                    abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(t), ExceptionHandler.getExceptionString(t));
                                }
                            } else {
                                abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(t), ExceptionHandler.getExceptionString(t));
                            }
                        } catch (Throwable tt) {
                            // Any failure while reading the error reply falls back to the generic
                            // message built from the original exception t.
                            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(t), ExceptionHandler.getExceptionString(t));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("error", error.toString());
                    String message;
                    // The three connection-related error types share one message, timeouts get
                    // their own, and any other error shows its exception text.
                    if (error instanceof NoConnectionError) {
                        message = mContext.getString(R.string.network_connection_failed);
                    } else if (error instanceof ServerError) {
                        message = mContext.getString(R.string.network_connection_failed);
                    } else if (error instanceof NetworkError) {
                        message = mContext.getString(R.string.network_connection_failed);
                    } else if (error instanceof TimeoutError) {
                        message = mContext.getString(R.string.timeout_exception_message);
                    } else {
                        message = ExceptionHandler.getExceptionString(error);
                    }
                    // The same text serves as both the alert and the log entry.
                    abortDownloadingTask(message, message);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
            Log.d(TAG, "Exception occuured :" + ExceptionHandler.getExceptionString(t));
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(t), ExceptionHandler.getExceptionString(t));
        }
    }

    private void abortDownloadingTask(String alertText, String errorLog) {
        try {
            Common.BackButtonAllow = true;
            BroadcastUtils.sendReloadDashboardWebViewBroadcast(mContext);
            Log.d(TAG, "abortDownloadingTask: logMessage: " + errorLog);
            PreferenceUtils.getDefaultInstance(mContext).putBoolean("pref_is_syncing", false);
            isErrorOccureInDownloading = true;
            // An empty alertText, as passed on a user cancel, skips the dialog but still reaches
            // the log broadcast.
            if (!alertText.equalsIgnoreCase(""))
                BroadcastUtils.sendShowCustomDialogBroadcast(mContext, mContext.getString(R.string.error), alertText);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Placed in finally so the error log broadcast is sent even if an earlier step throws.
            BroadcastUtils.sendLogErrorBroadcast(mContext, errorLog);
        }
    }

    /**
     * Must be set before a response arrives, because both success paths call the listener without
     * a null check.
     */
    public void setEndDownloadJobs(EndDownloadJobs endDownloadJobs) {
        this.endDownloadJobs = endDownloadJobs;
    }

    public interface EndDownloadJobs {
        void endDownloadJobs();
    }
}
