/*
 * Synchronises one user's jobs with the server. downloadMyJobs fetches the job summary list,
 * compares each entry's ModifiedDate with the local myjobs.txt copy and marks the server entries
 * to skip. downloadJobsRecursive then passes the rest to downloadJobs, which splits each detail
 * response into fields read later by the zip callbacks and saveJobsToDevice. Zips run in the order
 * images, documents, sign-offs, each success starting the next, before a form builder chosen by
 * FormId prefix writes the job JSON and audit trail into the output temp folder. A clean finish
 * recycles vanished local jobs, rewrites myjobs.txt and calls the EndDownloadJobs listener;
 * abortDownloadingTask's flag stops everything else.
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
import com.google.gson.reflect.TypeToken;
import com.lanmedex.sdp.Downloader.HttpDownloadUtility;
import com.lanmedex.sdp.Downloader.WebRequest;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.JavaScript.JSValues;
import com.lanmedex.sdp.Models.DeleteRequest;
import com.lanmedex.sdp.Models.DozerPinsTemperature;
import com.lanmedex.sdp.Models.DozerTrackCheck;
import com.lanmedex.sdp.Models.ImageClass;
import com.lanmedex.sdp.Models.MyJobs;
import com.lanmedex.sdp.Models.UploadModels;
import com.lanmedex.sdp.MultipartService.NetworkRequest;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.interfaces.ErrorListener;
import com.lanmedex.sdp.interfaces.OnDownloadComplete;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;
import com.lanmedex.sdp.util.UnCompressFile;
import com.lanmedex.sdp.util.UploadJobResponce;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads jobs from the server, unpacks their image, document and sign-off zips
 * and writes the job data and audit trail to the temporary output folder.
 * Turns downloaded job JSON into local form models, works out which local jobs are missing from a
 * download, moves their folders to the recycle bin, and asks the server to delete downloaded zips,
 * all under syncUserId.
 */
public class DownloadJobsAsyncTask {
    /**
     * Set to true each time a server job is picked for download, and never reset inside this
     * class, so it stays true for the rest of this instance's life once any job was fetched.
     */
    public boolean isUpdated = false;
    /**
     * Static, so it is shared by every instance, and this class only reads it and never clears it.
     * While it is true, each check along the download path logs "user canceled downloading" and
     * shows no error dialog, because the user-facing text passed to the abort is empty.
     */
    public static boolean isDownloadingCanceled = false;
    /**
     * JobID of the summary entry currently being read, kept so the loop's catch blocks can name it
     * in the log message; it is not cleared between jobs.
     */
    String errorJobID = "";
    private static String TAG = "TAG_DOWNLOAD_MY_JOB";
    /**
     * Jobs that end up in myjobs.txt: local jobs the date comparison keeps, plus each job that
     * saveJobsToDevice finishes. onRecursiveDownloadComplete filters it once more before writing.
     */
    ArrayList<MyJobs> myJobTempArray;
    /**
     * Server array positions that the loop passes over, because a local job with the same JobID
     * has a ModifiedDate that is not earlier than the server's, or that could not be compared at
     * all.
     */
    ArrayList<Integer> indexNotDownload;
    /**
     * isErrorOccureInDownloading is set by abortDownloadingTask and cleared at the start of
     * downloadMyJobs; while it is set, the loop stops and saveJobsToDevice returns without writing
     * anything.
     */
    private boolean isCompleted, isErrorOccureInDownloading;
    /**
     * Position in mServerJobsArray. It is advanced in a finally block, so a job that fails still
     * moves the index on.
     */
    private int currentIndexMyJobs;
    private int indexAssignJobs = 1;
    /**
     * Element 0 of the my-jobs response: one summary object per job, read for JobID, JobNo,
     * FormId, ModifiedDate and the people, branch and status fields.
     */
    private JSONArray mServerJobsArray;
    /**
     * Detail object of the job being downloaded. Each call to downloadJobs replaces it, and
     * saveJobsToDevice reads it later, so it describes whichever job downloadJobs last requested.
     */
    private JSONObject mServerJobObject;
    /**
     * Per-job arrays taken by position from the detail response. downloadJobs resets all four to
     * empty arrays first, so a job without one of these parts never carries the previous job's
     * data.
     */
    private JSONArray mServerJobImagesObject, mServerJobDocumentsObject, mServerJobSignOffObject, mServerAuditTrailObject;
    Context mContext;
    /**
     * The user's JSON record; UserID and ADLogin are read from it when the request URLs are built.
     */
    private JSONObject syncUserObject;
    /**
     * Selects the per-user output temp folder through SdCardFilePaths.getFolderPathOutputTemp.
     * Every file the form builders copy must stay inside that folder.
     */
    private String syncUserId;
    /**
     * Static list, rebuilt as soon as a my-jobs response arrives. It collects local jobs whose
     * server copy is newer and whose Updated value was null or empty, with their folder prefix,
     * JobID and JobNo.
     */
    public static ArrayList<UploadModels> MODIFIED_JOBS_LIST;

    private Type type;

    /**
     * File names such as "Job123.zip" of every zip fetched in this run; its JSON text is sent to
     * the server for deletion at the end of a clean run.
     */
    private JSONArray downloadedJobsZipList;
    /**
     * Listener called by onRecursiveDownloadComplete; it stays null until setEndDownloadJobs is
     * called.
     */
    private EndDownloadJobs endDownloadJobs;
    /**
     * Local jobs whose JobNo does not appear in the server list. getExtraLocalJobsList fills it,
     * and it is cleared after deleteExtraLocalJobsList has used it.
     */
    private ArrayList<MyJobs> mExtraLocalJobsList = new ArrayList<>();
    /**
     * One Gson instance, used to read and write myjobs.txt and to serialise the Dozer model.
     */
    Gson gson = new Gson();

    /**
     * Returns "2" when firstDate is earlier, "1" when it is later, and "" when they are equal or
     * either string is null or fails to parse. Both strings are read in the same default time zone, so
     * the zone does not change the result. Text after the seconds, such as fractional seconds, is
     * ignored by parse.
     */
    public static String CompareDates(String firstDate, String secondDate) {

        try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe and this
            // method is static. Worked case: two values on the same day at 10:00:00 and 11:00:00,
            // passed in that order, give "2", since the first is before the second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date1 = sdf.parse(firstDate);
            Date date2 = sdf.parse(secondDate);
            if (date1 != null && date2 != null) {
                if (date1.before(date2)) {
                    return "2";
                } else if (date1.after(date2)) {
                    return "1";
                }
            }

        } catch (Exception e) {
            // Parse failures and null arguments land here, so the caller sees "" just as for equal
            // times, and downloadMyJobs then treats the job as not needing a download.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Fired only at the end of a clean run, after myjobs.txt is rewritten. No abort path calls it,
     * so a listener waiting on it gets no call when the run fails or is cancelled.
     */
    public static interface EndDownloadJobs {
        void endDownloadJobs();
    }

    /**
     * Must be called before downloadMyJobs, because the completion step calls the listener without
     * a null check.
     */
    public void setEndDownloadJobs(EndDownloadJobs endDownloadJobs) {
        this.endDownloadJobs = endDownloadJobs;
    }

    /**
     * Constructor
     */
    public DownloadJobsAsyncTask(Context mContext, JSONObject userJObject) {
        this.mContext = mContext;
        this.syncUserObject = userJObject;
        try {
            // When UserID is missing, the JSONException is only logged and syncUserId stays null;
            // that value is then used in every folder path and job URL built later.
            this.syncUserId = syncUserObject.getString("UserID");
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }
        // Both lists are created once per instance; downloadMyJobs and saveJobsToDevice only add
        // to them.
        indexNotDownload = new ArrayList<>();
        myJobTempArray = new ArrayList<>();
        this.isErrorOccureInDownloading = false;
        this.isCompleted = false;

    }

    /**
     * Returns "" for a missing key, a JSON null, the text "null" or "undefined" in any case, or
     * any failure such as a null obj. Any other value comes back trimmed, with numbers and
     * booleans turned into text, so {"A":" 12 "} gives "12" and {"B":true} gives "true".
     */
    public static String getString(JSONObject obj, String key) {
        String value = "";

        try {

            if (obj.has(key)) {
                value = obj.getString(key);

                if (value.equalsIgnoreCase("null") || value.equalsIgnoreCase("undefined"))
                    value = "";

            }

        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }


        return value.trim();
    }

    /**
     * Never returns null: a missing key, a value that is not an array, or a null obj all give a
     * fresh empty array, so callers can loop over the result directly.
     */
    public static JSONArray getJsonArray(JSONObject obj, String key) {

        JSONArray list = new JSONArray();

        try {

            list = obj.getJSONArray(key);

        } catch (Throwable e) {
            e.printStackTrace();

            list = new JSONArray();
        }

        return list;
    }

    // Kind of zip attached to a job
    private enum Type {IMAGES, DOC, SIGNOFF}


/* ---------------------------------------------------- \
|*                      download jobs                   *|
 \ ---------------------------------------------------- */

    /**
     * Downloads my jobs
     */
    public void downloadMyJobs() {
        // Cleared at the start, so an abort from an earlier run on this instance does not stop
        // this one.
        isErrorOccureInDownloading = false;

        // Checked before anything touches the disk, so a cancel set before the call leaves the
        // temp folder as it was.
        if (isDownloadingCanceled) {
            Log.d(TAG, "downloadMyJobs: Canceled During iterating My jobs 1");
            abortDownloadingTask("", "user canceled downloading");
            return;
        }

        BroadcastUtils.sendShowInfoDialogBroadcast(mContext, mContext.getString(R.string.checking_for_job_updates),
                mContext.getString(R.string.downloadingJobFiles), true, "checking_job_update", "09/13");
        // A fresh list per run, so only zips fetched in this run are later sent for deletion.
        downloadedJobsZipList = new JSONArray();
/**
 * Delete already existing temp folder
 */
        try {

            // Removes the whole per-user output temp folder, so it holds only what this run
            // writes. Errors are only printed and the run goes on.
            FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + SdCardFilePaths.getFolderNameOutputTemp(syncUserId)));

            // A 10 ms pause follows both the delete and the create; failures of either step are
            // only printed.
            Thread.sleep(10);
        } catch (Throwable e) {
            e.printStackTrace();
        }
/**
 * Create new temp folder
 */
        if (!new File(SdCardFilePaths.SD_CARD_PATH + SdCardFilePaths.getFolderNameOutputTemp(syncUserId) + "/" + SdCardFilePaths.getFolderNameOutput(syncUserId)).exists()) {
            try {

                FileUtil.createDirectoriesInSDCard(SdCardFilePaths.SD_CARD_PATH + SdCardFilePaths.getFolderNameOutputTemp(syncUserId) + "/" + SdCardFilePaths.getFolderNameOutput(syncUserId));
                Thread.sleep(10);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        String userName = "";
        try {

            // ADLogin is URL-encoded as UTF-8, so "a b@c" is sent as "a+b%40c". If encoding
            // throws, the raw value is sent instead.
            userName = URLEncoder.encode(getString(syncUserObject, "ADLogin"), "UTF-8");


        } catch (Throwable e) {
            e.printStackTrace();
            userName = getString(syncUserObject, "ADLogin");
        }

        try {

            // Query parameters are joined with "&&". UserID is read again from the user object, so
            // a missing key throws here and lands in the generic Exception handler below with a
            // network-failure message. execute() returns the body itself, so this thread waits for
            // the server.
            NetworkRequest requestMyJobs = new NetworkRequest(DefaultValues.URL_MYJOBS + "userID=" + syncUserObject.getString("UserID") + "&&Username=" + userName + "&&TimeZoneOffset=" + Common.getTimeZoneOffset() + "&&language=" + LocaleHandler.getInstance(mContext).getCurrentLocale());

            String response = requestMyJobs.execute();

            // A null body means nothing came back; it is reported as a network failure at the end
            // of this block.
            if (response != null) {


                try {


                    // Second cancel check, made after the wait for the server.
                    if (isDownloadingCanceled) {
                        Log.d(TAG, "downloadMyJobs: Canceled During iterating My jobs 1");
                        abortDownloadingTask("", "user canceled downloading");
                        return;
                    }

                    BroadcastUtils.sendUpdateDialogMessageBroadcast(mContext, mContext.getString(R.string.verifying_jobs_to_be_synchronized), true, "verifing_jobs", "10/13");
                    // Rebuilt only once a response has arrived; a failed request leaves the
                    // previous run's list in place.
                    MODIFIED_JOBS_LIST = new ArrayList<>();

                    // The body must be a JSON array whose first element is itself the job array.
                    // An error body such as [{"ID":0,"Message":"..."}] makes getJSONArray(0)
                    // throw, and the catch below then shows that Message.
                    JSONArray array = new JSONArray(response);


                    // An empty outer array is reported to the user as no jobs being available.
                    if (array.length() > 0) {


                        mServerJobsArray = array.getJSONArray(0);
                        // A non-empty job list is compared with the local copy and then
                        // downloaded. The empty case below skips downloads but still prunes and
                        // rewrites myjobs.txt.
                        if (mServerJobsArray.length() > 0) {
                            ArrayList<MyJobs> myJobLocalArray = new ArrayList<>();
                            try {


                                // Local job list as last written by onRecursiveDownloadComplete,
                                // parsed back into MyJobs objects.
                                String data = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId), "myjobs.txt").toString();

                                myJobLocalArray = gson.fromJson(data, new TypeToken<ArrayList<MyJobs>>() {
                                }.getType());
                                Log.d(TAG, "myJobLocalArray.length: " + myJobLocalArray.size());

                                if (isDownloadingCanceled) {
                                    Log.d(TAG, "downloadMyJobs: Canceled During iterating My jobs 2");
                                    abortDownloadingTask("", "user canceled downloading");
                                    return;
                                }

                                // Local jobs missing from the server are worked out before the
                                // comparison, because the completion step needs that list.
                                getExtraLocalJobsList(myJobLocalArray, mServerJobsArray);
                                Log.d(TAG, "mServerJobsArray.length: " + mServerJobsArray.length());
                                // For each local job, every server entry with the same JobID is
                                // compared by date. Worked case: local Online_ModifiedDate
                                // 10:00:00, server ModifiedDate 11:00:00 on the same day gives
                                // "2", so the local job is not kept and the server entry is
                                // downloaded. Equal, later or unparsable dates put that server
                                // index into indexNotDownload and leave the local job in place.
                                for (int i = 0; i < myJobLocalArray.size(); i++) {

                                    Boolean isAdded = false;

                                    for (int j = 0; j < mServerJobsArray.length(); j++) {


                                        // Cancel is checked on every inner step, so a long
                                        // comparison can still be stopped.
                                        if (isDownloadingCanceled) {
                                            Log.d(TAG, "downloadMyJobs: Canceled During iterating My jobs 3");
                                            abortDownloadingTask("", "user canceled downloading");
                                            return;
                                        }

                                        // JobIDs are matched ignoring case.
                                        String localJobID = myJobLocalArray.get(i).JobID;
                                        String serverJobID = mServerJobsArray.getJSONObject(j).getString("JobID");
                                        if (localJobID.equalsIgnoreCase(serverJobID)) {
                                            String localJobModifiedDate = myJobLocalArray.get(i).Online_ModifiedDate;// Online_ModifiedDate
                                            String serverJobModifiedDate = mServerJobsArray.getJSONObject(j).getString("ModifiedDate");
                                            Log.d(TAG, "downloadMyJobs: " + localJobID);
                                            Log.d(TAG, "Online_ModifiedDate: " + localJobModifiedDate);
                                            Log.d(TAG, "Server_ModifiedDate: " + serverJobModifiedDate);
                                            // "2" means the server copy is newer than the local
                                            // one.
                                            if (CompareDates(localJobModifiedDate, serverJobModifiedDate).equalsIgnoreCase("2")) {

                                                String updated = "";
                                                // A null Updated is treated as empty.
                                                if (myJobLocalArray.get(i).Updated != null) {
                                                    updated = myJobLocalArray.get(i).Updated;
                                                }
                                                // Only a local job with an empty Updated value is
                                                // listed in MODIFIED_JOBS_LIST. Either way, isAdded
                                                // and the break below drop it from myJobTempArray,
                                                // so the downloaded copy replaces it.
                                                if (updated == null || updated.equalsIgnoreCase("")) {
                                                    UploadModels uploadModels = new UploadModels();
                                                    String jobNo = myJobLocalArray.get(i).JobNo;
                                                    // The folder name is the Form_Id prefix before the
                                                    // first dash, so "CR-1001" gives "CR".
                                                    uploadModels.setJobFolder(myJobLocalArray.get(i).Form_Id.split("-")[0]);
                                                    uploadModels.setJobId(myJobLocalArray.get(i).JobID);
                                                    uploadModels.setJobNo(jobNo);
                                                    MODIFIED_JOBS_LIST.add(uploadModels);
                                                    Log.d(TAG, "downloadMyJobs: modified in server: " + jobNo);
                                                }

                                                // Stops scanning once a newer server copy is found.
                                                // No index is recorded for it, so the loop will
                                                // download it.
                                                isAdded = true;
                                                break;
                                            } else {
                                                // There is no break on this path; the scan goes on
                                                // over the remaining server entries.
                                                indexNotDownload.add(j);
                                            }


                                        }


                                    }
                                    // Local jobs without a newer server copy, including those not
                                    // on the server at all, are kept for myjobs.txt.
                                    if (!isAdded) {
                                        myJobTempArray.add(myJobLocalArray.get(i));
                                    }
                                }
                                // The progress total is the full server count, including entries
                                // that will be passed over.
                                BroadcastUtils.sendShowProgressDialogBroadcast(mContext, mContext.getString(R.string.downloading_job), mServerJobsArray.length(), 0, true, "downloading_job", "11/13");
                                Log.d(TAG, "downloadMyJobs: Start Downloading Job");
                                currentIndexMyJobs = 0;
                                // Starts the loop. It returns once every index is passed, or at
                                // the first error or cancel.
                                downloadJobsRecursive();

                            } catch (Throwable e) {

                                // Any failure while reading, parsing or comparing aborts the run,
                                // with the exception text appended to the user message.
                                abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), e.getMessage() + ". \n" + e.toString());
                                return;
                            }

                        } else {


                            // The server sent an empty job list, so nothing is downloaded. Every
                            // local job then counts as missing from the server, and the completion
                            // step decides which of them to recycle.
                            ArrayList<MyJobs> myJobLocalArray = new ArrayList<>();
                            String data = "";

                            // This branch is not wrapped in the inner try, so a failure here
                            // reaches the catch below, which tries to read a server error object
                            // before the generic abort.
                            data = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId), "myjobs.txt").toString();

                            myJobLocalArray = gson.fromJson(data, new TypeToken<ArrayList<MyJobs>>() {
                            }.getType());
                            Log.d(TAG, "myJobLocalArray.length: " + myJobLocalArray.size());

                            if (isDownloadingCanceled) {
                                Log.d(TAG, "downloadMyJobs: Canceled During iterating My jobs 2");
                                abortDownloadingTask("", "user canceled downloading");
                                return;
                            }

                            getExtraLocalJobsList(myJobLocalArray, mServerJobsArray);
                            // The whole local list becomes the candidate list for myjobs.txt.
                            myJobTempArray = myJobLocalArray;

                            // Goes straight to completion. With no downloads the zip list stays
                            // empty, so no delete request is sent.
                            onRecursiveDownloadComplete();
                        }


                    } else {

                        abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor), mContext.getString(R.string.noJobAvailableToDownload));
                    }

                } catch (Throwable e) {

                    // Reached when the body is not the expected nested array, or when a step above
                    // throws; the raw body is logged first.
                    Log.d(TAG, "downloadMyJobs: response:" + (response != null ? response : "Empty"));
                    e.printStackTrace();
                    JSONArray mServerJobsArray = null;
                    try {
                        mServerJobsArray = new JSONArray(response);

                        // getJsonObjectFromJsonArray gives an empty object when element 0 is
                        // missing or is not an object, which fails the test below and selects the
                        // generic message.
                        JSONObject errorObject = getJsonObjectFromJsonArray(mServerJobsArray, 0);
                        // An ID of "0" marks a server error; its Message is shown to the user as
                        // it is.
                        if (errorObject.length() > 0 && getString(errorObject, "ID").equalsIgnoreCase("0")) {

                            abortDownloadingTask(getString(errorObject, "Message"), "Error in Downloaded My Jobs " + getString(errorObject, "Message"));

                        } else {
                            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), ExceptionHandler.getExceptionString(e));


                        }


                    } catch (Throwable ex) {
                        // If the body is not even a JSON array, the original exception is
                        // reported.
                        abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), ExceptionHandler.getExceptionString(e));
                    }


                    // Dismisses the progress dialog once more after the abort.
                    BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);

                }


            } else {

                abortDownloadingTask(mContext.getString(R.string.network_connection_failed), mContext.getString(R.string.network_connection_failed));
            }


        } catch (SocketTimeoutException e) {


            // Timeout of the my-jobs request itself. Job detail requests made later have their own
            // timeout handling in the loop.
            abortDownloadingTask(mContext.getString(R.string.timeout_exception_message), ExceptionHandler.getExceptionString(e));


        } catch (Exception e) {

            // Any other Exception, including a missing UserID in the user object, is shown as a
            // network failure, with the exception text logged.
            abortDownloadingTask(mContext.getString(R.string.network_connection_failed), e.toString());
        }


    }

    /**
     * Download jobs recursively
     */

    private void downloadJobsRecursive() {


        // This is a loop, not recursion: each pass calls downloadJobs for one index and then moves
        // on.
        try {
            // An empty server array goes straight to completion.
            if (mServerJobsArray.length() > 0) {

                while (currentIndexMyJobs < mServerJobsArray.length()) {


                    // The loop stops at the first pass that sees an error or a cancel.
                    // abortDownloadingTask sets the error flag, so one failed job ends the whole
                    // run.
                    if ((!isErrorOccureInDownloading) && (!isDownloadingCanceled)) {

                        Log.d(TAG, "downloadJobsRecursive: current index: " + currentIndexMyJobs);
                        //For Jobs
                        if (!indexNotDownload.contains(currentIndexMyJobs)) {
                            // Indexes marked during the comparison are passed over without a
                            // request.
                            isUpdated = true;


                            JSONObject myJobObject = mServerJobsArray.getJSONObject(currentIndexMyJobs);

                            // Failures while reading the job go to the outer handler without advancing the index
                            String progressPercentage = mContext.getString(R.string.downloading_job);
                            // The job number is added in bold HTML below the fixed text, for
                            // example "<br><b>1001</b>".
                            progressPercentage = progressPercentage + "<br><b>" + getString(myJobObject, "JobNo") + "</b>";
                            // Reports the current index against the full count, so passed-over
                            // entries still count toward the total.
                            BroadcastUtils.sendProgressUpdateBroadcast(mContext, getString(myJobObject, "JobNo"), progressPercentage, mServerJobsArray.length(), currentIndexMyJobs, true, "downloading_job", "11/13");


                            // The summary entry becomes a MyJobs record. saveJobsToDevice later
                            // adds this record to myjobs.txt, and the form builders copy several
                            // of its fields into the form JSON.
                            MyJobs jobDetails = new MyJobs();
                            // Remembered so the catch blocks below can name the failing job.
                            errorJobID = getString(myJobObject, "JobID");
                            jobDetails.JobID = getString(myJobObject, "JobID");
                            jobDetails.JobNo = getString(myJobObject, "JobNo").trim();
                            // Nested objects are read through getJsonObject, so a missing
                            // Equipment gives an empty name rather than an error.
                            jobDetails.Equipment = getString(getJsonObject(myJobObject, "Equipment"), "Name");
                            jobDetails.EquipmentID = getString(myJobObject, "EquipmentID");
                            jobDetails.Model = getString(getJsonObject(myJobObject, "Model"), "Name");
                            jobDetails.ModelOther = getString(myJobObject, "ModelOther");
                            jobDetails.ModelID = getString(myJobObject, "ModelID");
                            jobDetails.CreatedDate = getString(myJobObject, "CreatedDate");
                            jobDetails.ModifiedDate = getString(myJobObject, "ModifiedDate");
                            jobDetails.Online_ModifiedDate = getString(myJobObject, "ModifiedDate");
                            jobDetails.InspectionDate = getString(myJobObject, "ModifiedDate");
                            jobDetails.ServiceTechnicianID = getString(myJobObject, "ServiceTechnicianID");
                            jobDetails.ServiceSupervisorID = getString(myJobObject, "ServiceSupervisorID");
                            // Names are built as "First Last", so a missing User1 yields a single
                            // space, not an empty string.
                            jobDetails.Technician = getString(getJsonObject(myJobObject, "User1"), "FirstName") + " " + getString(getJsonObject(myJobObject, "User1"), "LastName");
                            // User is read with getJSONObject, so, unlike the other people fields,
                            // a summary without it throws and the outer catch ends the run.
                            jobDetails.Supervisor = getString(myJobObject.getJSONObject("User"), "FirstName") + " " + getString(myJobObject.getJSONObject("User"), "LastName");
                            jobDetails.RentalAdministrator = getString(getJsonObject(myJobObject, "User11"), "FirstName") + " " + getString(getJsonObject(myJobObject, "User11"), "LastName");
                            jobDetails.RentalAdministratorID = getString(myJobObject, "RentalAdministratorID");
                            // ServiceType is first checked as text; only a non-empty value is then
                            // read as a nested object for its Name.
                            if (!getString(myJobObject, "ServiceType").equalsIgnoreCase(""))
                                jobDetails.ServiceType = getString(getJsonObject(myJobObject, "ServiceType"), "Name");
                            else
                                jobDetails.ServiceType = "";
                            jobDetails.ServiceTypeID = getString(myJobObject, "ServiceTypeID");
                            jobDetails.Branch = getString(getJsonObject(myJobObject, "Branch"), "Name");
                            jobDetails.BranchID = getString(myJobObject, "BranchID");
                            jobDetails.StatusName = getString(getJsonObject(myJobObject, "Status"), "StatusName");
                            jobDetails.StatusID = getString(getJsonObject(myJobObject, "Status"), "StatusID");
                            // Form_Id keeps the "<prefix>-<number>" form that downloadJobs and the
                            // MODIFIED_JOBS_LIST entries split on.
                            jobDetails.Form_Id = getString(myJobObject, "FormId").trim();
                            jobDetails.JobListID = getString(myJobObject, "JobListID");
                            jobDetails.IsWarrantyRequired = getString(myJobObject, "IsWarrantyRequired");
                            jobDetails.IsConditionReportRequired = getString(myJobObject, "IsConditionReportRequired");
                            jobDetails.IsFinalInspectionRequired = getString(myJobObject, "IsFinalInspectionRequired");
                            jobDetails.IsRentalRequired = getString(myJobObject, "IsRentalRequired");
                            jobDetails.AdHocJobNo = getString(myJobObject, "AdHocJobNo");
                            // Marks a downloaded copy. deleteExtraLocalJobsList spares a job
                            // missing from the server only when Updated is empty, so a job stored
                            // with "no" is recycled once the server stops listing it.
                            jobDetails.Updated = "no";
                            jobDetails.EstimatorName = getString(getJsonObject(myJobObject, "User3"), "FirstName") + " " + getString(getJsonObject(myJobObject, "User3"), "LastName");
                            jobDetails.EstimatorID = getString(myJobObject, "EstimatorID");
                            jobDetails.CSSRName = getString(getJsonObject(myJobObject, "User4"), "FirstName") + " " + getString(getJsonObject(myJobObject, "User4"), "LastName");
                            jobDetails.CSSRID = getString(myJobObject, "CSSRID");
                            jobDetails.ShortName = getString(myJobObject, "ShortName");
                            jobDetails.Subject = getString(myJobObject, "Subject");
                            jobDetails.SerialNumber = getString(myJobObject, "SerialNumber");
                            jobDetails.SMR = getString(myJobObject, "SMR");
                            jobDetails.EngineSerialNo = getString(myJobObject, "EngineSerialNo");
                            jobDetails.CustomerAccount = getString(myJobObject, "CustomerAccount");
                            jobDetails.Customer = getString(myJobObject, "Customer");
                            jobDetails.ContactName = getString(myJobObject, "ContactName");
                            jobDetails.ContactNumber = getString(myJobObject, "ContactNumber");
                            jobDetails.ContactEmail = getString(myJobObject, "ContactEmail");
                            jobDetails.CustomerLocation = getString(myJobObject, "CustomerLocation");
                            // BranchTechnicians is filled from ReportCompletedBy.
                            jobDetails.BranchTechnicians = getString(myJobObject, "ReportCompletedBy");
                            jobDetails.isSentToSup_OneTwoThree = getString(myJobObject, "isSentToSup_OneTwoThree");
                            jobDetails.isSentToRental_OneTwo = getString(myJobObject, "isSentToRental_OneTwo");
                            jobDetails.isSentToRental_FromSup_OneTwoThree = getString(myJobObject, "isSentToRental_FromSup_OneTwoThree");
                            jobDetails.isEstimatorSubmission = getString(myJobObject, "isEstimatorSubmission");
                            jobDetails.UnitNumber = getString(myJobObject, "UnitNumber");

                            try {

                                // Exceptions thrown by the job request are sorted below into
                                // timeout, unknown host, refused connection and everything else.
                                // Each one aborts and returns, which ends the loop.
                                downloadJobs(jobDetails.JobID, jobDetails);

                            } catch (SocketTimeoutException e) {


                                abortDownloadingTask(mContext.getString(R.string.timeout_exception_message), ExceptionHandler.getExceptionString(e));
                                return;

                            } catch (UnknownHostException e) { //unable to reach host

                                abortDownloadingTask(mContext.getString(R.string.network_connection_failed), ExceptionHandler.getExceptionString(e));
                                return;

                            } catch (ConnectException e) {

                                abortDownloadingTask(mContext.getString(R.string.network_connection_failed), ExceptionHandler.getExceptionString(e));
                                return;

                            } catch (Throwable e) {

                                // The log text names the JobID of the failing job.
                                abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), "Error in : " + errorJobID + ExceptionHandler.getExceptionString(e));
                                return;
                            } finally {


                                // Runs even after the returns above, and also when downloadJobs
                                // aborted without throwing. In that case the error flag set by the
                                // abort makes the loop end without completing.
                                currentIndexMyJobs++;

                            }

                        } else
                            currentIndexMyJobs++;

                    } else {

                        // On cancel, the abort is reported here. On an error, the abort was
                        // already reported where it happened, so only a log line is written.
                        if (isDownloadingCanceled) {

                            abortDownloadingTask("", "user canceled downloading");
                        }
                        Log.d(TAG, "downloadJobsRecursive 1: Error Occoured in Downloading ");
                        return;
                    }

                }

                // Completion runs only when the loop passed every index with no error or cancel.
                if (!isErrorOccureInDownloading && !isDownloadingCanceled) {

                    onRecursiveDownloadComplete();
                } else {
                    if (isDownloadingCanceled) {

                        abortDownloadingTask("", "user canceled downloading");
                    }
                    Log.d(TAG, "downloadJobsRecursive 2: Error Occoured in Downloading");
                }

            } else {


                onRecursiveDownloadComplete();
            }


        } catch (Throwable e) {


            // Failures while reading the summary fields, or thrown by the completion step, land
            // here; the index is not advanced and the run ends.
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), "Error in : " + errorJobID + ExceptionHandler.getExceptionString(e));

        }

    }

    /**
     * Requests one job's detail and splits the response by position: element 0 is the job object,
     * 1 the images, 2 the documents, and 3 and 4 depend on the FormId prefix. A valid job gets its
     * temp folder and then either its first zip download or saveJobsToDevice straight away; a
     * server error object or an empty response aborts. Network exceptions are thrown to the loop.
     */
    private void downloadJobs(String jobId, final MyJobs myJobOject) throws Throwable {
        String jobUrl = "";
        String TimeZoneOffset = Common.getTimeZoneOffset();
        String mCurrentCulture = LocaleHandler.getInstance(mContext).getCurrentLocale();
        jobUrl = DefaultValues.URL_JOBS + "JobID=" + jobId + "&&UserID=" + syncUserId + "&&TimeZoneOffset=" + TimeZoneOffset + "&&language=" + mCurrentCulture;
        // Returns the body as a string, so this call waits for the server.
        String response = new NetworkRequest(jobUrl).execute(); // returns server response as a string
        if (response != null) {   //has data been received from server?
            JSONArray serverResponceJsonArray = new JSONArray(response);
            if (serverResponceJsonArray.length() > 0) {
                mServerJobObject = serverResponceJsonArray.getJSONObject(0);    // first json object is the job details object
            } else {
                // An empty response leaves an empty job object, which the validity test below
                // turns into the generic error.
                mServerJobObject = new JSONObject();
            }
            // All four arrays are reset before they are filled, so parts missing for this job do
            // not keep the previous job's values.
            mServerJobImagesObject = new JSONArray();       // create json array to store images
            mServerJobDocumentsObject = new JSONArray();    // create json array to store additional info (documents)
            mServerAuditTrailObject = new JSONArray();      // create json array to store audit trail
            mServerJobSignOffObject = new JSONArray();      // create json array to store sign off images

            if (serverResponceJsonArray.length() > 1) {
                mServerJobImagesObject = serverResponceJsonArray.getJSONArray(1);    // second item in the json array is the images
            } else {
                mServerJobImagesObject = new JSONArray();
            }
            if (serverResponceJsonArray.length() > 2) {
                mServerJobDocumentsObject = serverResponceJsonArray.getJSONArray(2);    // third item is the additional info docs
            } else {
                mServerJobDocumentsObject = new JSONArray();
            }
            // The prefix comes from the summary's Form_Id, while the folder names below come from
            // the detail object's FormId.
            String formIDSplit = myJobOject.Form_Id.split("-")[0];
            Log.d(TAG, "downloadJobs: formIDSplit : " + formIDSplit + " serverResponceJsonArray.length() : " + serverResponceJsonArray.length());

            // && binds tighter than ||, so this reads as (TF and more than 4 elements) or CR or PM
            // or NM. A TF response with 5 elements takes sign-offs from element 3 and the audit
            // trail from 4; one with 4 elements falls to the last branch, where element 3 becomes
            // the audit trail and there are no sign-offs.
            if (formIDSplit.equalsIgnoreCase("TF") && serverResponceJsonArray.length() > 4 || formIDSplit.equalsIgnoreCase("CR")
                    || formIDSplit.equalsIgnoreCase("PM") || formIDSplit.equalsIgnoreCase("NM")) {
                if (serverResponceJsonArray.length() > 3) {
                    mServerJobSignOffObject = serverResponceJsonArray.getJSONArray(3);    // fourth item from server is signoff paths
                } else {
                    mServerJobSignOffObject = new JSONArray();
                }
                if (serverResponceJsonArray.length() > 4) {
                    mServerAuditTrailObject = serverResponceJsonArray.getJSONArray(4);   // fifth item from server is the audit trail
                } else {
                    mServerAuditTrailObject = new JSONArray();
                }

            } else if (formIDSplit.equalsIgnoreCase("FI") || formIDSplit.equalsIgnoreCase("RD") || formIDSplit.equalsIgnoreCase("RR")) {
                // FI, RD and RR use the same positions: sign-offs at element 3, audit trail at 4.
                if (serverResponceJsonArray.length() > 3) {
                    mServerJobSignOffObject = serverResponceJsonArray.getJSONArray(3);    // fourth item from server is signoff paths
                } else {
                    mServerJobSignOffObject = new JSONArray();
                }
                if (serverResponceJsonArray.length() > 4) {
                    mServerAuditTrailObject = serverResponceJsonArray.getJSONArray(4);   // fifth item from server is the audit trail
                } else {
                    mServerAuditTrailObject = new JSONArray();
                }

            } else {
                // Any other prefix, such as JS, WT or DC, has no sign-off element, and element 3
                // is the audit trail.
                if (serverResponceJsonArray.length() > 3) {
                    mServerAuditTrailObject = serverResponceJsonArray.getJSONArray(3);    // audit trail array will be fourth item for other jobs
                } else {
                    mServerAuditTrailObject = new JSONArray();
                }
            }

            // A job object with an ID of "0" is a server error. A missing ID gives "" and counts
            // as valid.
            if (mServerJobObject.length() > 0 && !(getString(mServerJobObject, "ID")).equalsIgnoreCase("0")) {
                // Clears the "temp" folder under the SD card path before this job's zips are
                // fetched.
                FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + "temp"));
                Thread.sleep(10);
                // FormId "WT-1001" gives formId "WT" and jobNo "1001". A FormId without a dash
                // throws at index 1, and the loop aborts the run.
                String formId = mServerJobObject.getString("FormId").split("-")[0].trim();
                String jobNo =  mServerJobObject.getString("FormId").split("-")[1].trim();
                // The job folder layout is <outputTemp><jobNo>/<formId>/<JobID>, the same layout
                // the form builders write into.
                FileUtil.createDirectoriesInSDCard(SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/" + formId + "/"
                        +  mServerJobObject.getString("JobID"));

                Thread.sleep(10);
                // Starts the zip chain at the first non-empty part. Each successful unpack starts
                // the next non-empty part, and the last one calls saveJobsToDevice; a job with no
                // zips is saved at once.
                if (mServerJobImagesObject.length() > 0) {
                    downloadJobZip(myJobOject, mServerJobImagesObject, Type.IMAGES);//downloading zip of folder containing job images
                } else if (mServerJobDocumentsObject.length() > 0) {
                    downloadJobZip(myJobOject, mServerJobDocumentsObject, Type.DOC);//downloading zip of folder containing job additional info (documents)
                } else if (mServerJobSignOffObject.length() > 0) {
                    downloadJobZip(myJobOject, mServerJobSignOffObject, Type.SIGNOFF);//downloading zip of folder containing job sign offs
                } else {
                    saveJobsToDevice(myJobOject);
                }
            } else {
                if (mServerJobObject.length() > 0) {
                    // The server's Message is shown to the user, and the full response goes to the
                    // log.
                    abortDownloadingTask(getString(mServerJobObject, "Message"), "Error in job no: " + myJobOject.JobNo + " \n" + response);
                } else {
                    abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor), "Error in job no: " + myJobOject.JobNo + " \n" + response);
                }
            }
        } else {
            // response from server is null
            abortDownloadingTask(mContext.getString(R.string.network_connection_failed), "Server response is null");
        }

    }

    /**
     * Fetches one zip of a job, unpacks it into the temp folder for its kind and continues the
     * chain: images lead to documents, documents to sign-offs, and sign-offs to saveJobsToDevice,
     * with empty parts passed over. Only element 0's ExteriorPath is used, so each kind is a
     * single zip. A failure at any step aborts the run, and the job is not saved.
     */
    private void downloadJobZip(final MyJobs myJobOject, final JSONArray zipJobObject, final Type type) {
        try {
            int timeout = 0;
            String URL = "";
            String zipDirectoryPath = "";
            String ZipDirectoryName = "";
            // All three kinds build the URL the same way, from the server folder path plus
            // ExteriorPath plus ".zip", and use the same timeout; only the local file name
            // differs.
            switch (type) {
                case IMAGES:
                    URL = DefaultValues.WEB_SERVER_PATH_FOLDER + zipJobObject.getJSONObject(0).getString("ExteriorPath") + ".zip";
                    zipDirectoryPath = SdCardFilePaths.SD_CARD_TEMP_PATH;
                    ZipDirectoryName = "imagesZip";
                    timeout = DefaultValues.TIME_OUT;
                    break;
                case DOC:
                    URL = DefaultValues.WEB_SERVER_PATH_FOLDER + zipJobObject.getJSONObject(0).getString("ExteriorPath") + ".zip";
                    zipDirectoryPath = SdCardFilePaths.SD_CARD_TEMP_PATH;
                    ZipDirectoryName = "docsZip";
                    timeout = DefaultValues.TIME_OUT;
                    break;

                case SIGNOFF:
                    URL = DefaultValues.WEB_SERVER_PATH_FOLDER + zipJobObject.getJSONObject(0).getString("ExteriorPath") + ".zip";
                    zipDirectoryPath = SdCardFilePaths.SD_CARD_TEMP_PATH;
                    ZipDirectoryName = "signoffZip";
                    timeout = DefaultValues.TIME_OUT;
                    break;

            }

            // Success and error arrive through the two callbacks; the rest of the chain is started
            // only from the success callback.
            new HttpDownloadUtility(mContext).downloadFile(URL, zipDirectoryPath, ZipDirectoryName, timeout,
                    new OnDownloadComplete() {
                        @Override
                        public void onDownloadComplete() {
                            try {
                                // The recorded name is the last segment of ExteriorPath plus
                                // ".zip", so "jobs/A/Job123" is recorded as "Job123.zip". A
                                // failure here only skips the recording; the unpack still goes
                                // ahead.
                                String exteriorPath = zipJobObject.getJSONObject(0).getString("ExteriorPath");
                                downloadedJobsZipList.put(exteriorPath.substring(exteriorPath.lastIndexOf("/") + 1) + ".zip");//adding zip file name to the deleting list
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // Each kind is unpacked into its own temp folder.
                            UnCompressFile uncompress = new UnCompressFile();
                            String zipFile = "";
                            String zipFolderPath = "";
                            switch (type) {
                                case IMAGES:
                                    zipFile = SdCardFilePaths.SD_CARD_TEMP_PATH + "imagesZip";
                                    zipFolderPath = SdCardFilePaths.FOLDER_PATH_TEMP_IMAGES;
                                    break;
                                case DOC:
                                    zipFile = SdCardFilePaths.SD_CARD_TEMP_PATH + "docsZip";
                                    zipFolderPath = SdCardFilePaths.FOLDER_PATH_TEMP_DOCS;
                                    break;
                                case SIGNOFF:
                                    zipFile = SdCardFilePaths.SD_CARD_TEMP_PATH + "signoffZip";
                                    zipFolderPath = SdCardFilePaths.FOLDER_PATH_TEMP_SIGNOFF;
                                    break;
                            }
                            uncompress.unCompressFile(zipFile, zipFolderPath, new UnCompressFile.OnFileUnCompressed() {
                                @Override
                                public void onSuccessfullyUnCompressed() {
                                    // The next step reads the job's part arrays from the fields,
                                    // not from parameters, so those fields must still hold this
                                    // job's data when the unpack finishes.
                                    switch (type) {
                                        case SIGNOFF:
                                            Log.e("zip", "Sign Off Successfully UnCompressed");
                                            saveJobsToDevice(myJobOject);
                                            break;
                                        case DOC:
                                            Log.e("zip", "Documents Successfully UnCompressed");
                                            if (mServerJobSignOffObject.length() > 0) {
                                                downloadJobZip(myJobOject, mServerJobSignOffObject, Type.SIGNOFF);
                                            } else {
                                                saveJobsToDevice(myJobOject);
                                            }
                                            break;
                                        case IMAGES:
                                            Log.e("zip", "Images Successfully UnCompressed");
                                            if (mServerJobDocumentsObject.length() > 0) {
                                                downloadJobZip(myJobOject, mServerJobDocumentsObject, Type.DOC);
                                            } else if (mServerJobSignOffObject.length() > 0) {
                                                downloadJobZip(myJobOject, mServerJobSignOffObject, Type.SIGNOFF);
                                            } else {
                                                saveJobsToDevice(myJobOject);
                                            }
                                            break;
                                    }


                                }

                                @Override
                                public void onErrorInUnCompressingFile(Throwable e) {
                                    // An unpack failure aborts the run, and saveJobsToDevice is
                                    // never reached for this job.
                                    Log.e("zip", "UnSuccessfully Compress");
                                    abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                                            "Error in job no: " + myJobOject.JobNo + ". \n" + ExceptionHandler.getExceptionString(e));
                                }
                            });
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorOccurred(String message, String logMessage) {
                            // Download errors reach the user with the message and log text chosen
                            // by the downloader.
                            abortDownloadingTask(message, logMessage);
                        }
                    });
        } catch (SocketTimeoutException e) {
            // Exceptions thrown while starting the download, or while reading ExteriorPath, are
            // mapped the same way as those of the job request.
            abortDownloadingTask(mContext.getString(R.string.timeout_exception_message), ExceptionHandler.getExceptionString(e));
        } catch (UnknownHostException e) {
            abortDownloadingTask(mContext.getString(R.string.network_connection_failed), ExceptionHandler.getExceptionString(e));
        } catch (ConnectException e) {
            abortDownloadingTask(mContext.getString(R.string.network_connection_failed), ExceptionHandler.getExceptionString(e));
        } catch (Throwable e) {
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                    "Error in job no: " + myJobOject.JobNo + ". \n" + ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * Final step of a clean run, reached from the loop or directly when the server list is empty.
     * deleteExtraLocalJobsList reads mExtraLocalJobsList before it is cleared, and myjobs.txt is
     * written only after the temp jobs are moved to the root. Exceptions are thrown to the caller,
     * which aborts the run, so the listener is not called then.
     */
    private void onRecursiveDownloadComplete() throws Throwable {
        BroadcastUtils.sendShowInfoDialogBroadcast(mContext,
                mContext.getString(R.string.updating_jobs_please_wait) + "<br/>"
                        + mContext.getString(R.string.please_wait_for_sync_process), "", "updating_jobs", "12/13");
        // Recycles the folders of jobs missing from the server and returns the jobs to keep.
        ArrayList jobsList = deleteExtraLocalJobsList(myJobTempArray);
        FileUtil.moveJobsToRoot(syncUserId);
        // myjobs.txt is replaced by the kept list, which is what the next run compares against.
        FileUtil.writeJsonFile(gson.toJson(jobsList), SdCardFilePaths.getFolderPathOutput(syncUserId) + "myjobs.txt");
        mExtraLocalJobsList = new ArrayList<>();
        // A delete request is sent only when at least one zip was fetched in this run.
        if (downloadedJobsZipList.length() > 0) {
            deleteZipFromServer();
        }
        // Called with no null check, so setEndDownloadJobs must have been called first.
        endDownloadJobs.endDownloadJobs();
    }

    /**
     * Ends the run after any failure or cancel: clears the pref_is_syncing flag, sets the error
     * flag that stops the loop and saveJobsToDevice, dismisses the progress dialog, and shows
     * errorMessage in an error dialog unless it is empty. The finally block sends the
     * sync-completed and log broadcasts in every case, so they go out even when the first steps
     * throw.
     */
    private void abortDownloadingTask(String errorMessage, String logMessage) {
        try {
            PreferenceUtils.getDefaultInstance(mContext).putBoolean("pref_is_syncing", false);
            isErrorOccureInDownloading = true;// stops saving the job to the device
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
            // Cancel paths pass "", so a cancel closes the progress dialog without showing an
            // error message.
            if (!errorMessage.equalsIgnoreCase("")) {
                BroadcastUtils.sendShowCustomDialogBroadcast(mContext, mContext.getString(R.string.error), errorMessage);
            }
        } catch (Throwable e) {
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
            e.printStackTrace();
        } finally {
            BroadcastUtils.sendSyncCompletedBroadcast(mContext);
            BroadcastUtils.sendLogErrorBroadcast(mContext,logMessage);
        }
    }

    /**
     * Converts the current job with the builder for its FormId prefix, writes the result to
     * <outputTemp><jobNo>/<formId>/<JobID>/<JobID>.txt and then merges its audit trail. A job
     * whose prefix matches none of the branches is written nowhere but is still added to
     * myJobTempArray. Any other failure aborts the run.
     */
    private void saveJobsToDevice(MyJobs myJobOject) {
        try {
            // An abort during the zip chain means this job must not be written.
            if (isErrorOccureInDownloading)
                return;

            JSONObject requiredJsonObject;

            // Reads from mServerJobObject, so this must run while that field still holds this job.
            String formId = mServerJobObject.getString("FormId").split("-")[0].trim();
            String jobNo =  mServerJobObject.getString("FormId").split("-")[1].trim();
            String jobId = getString(mServerJobObject, "JobID").trim();

            // For JS, the images array is passed as the sign-off list and the documents array as
            // documents; that builder reads its signature files from tempImages.
            if (formId.equalsIgnoreCase("JS")) {
                requiredJsonObject = getRequiredJsonJSEAObject(mServerJobObject, mServerJobImagesObject, mServerJobDocumentsObject, myJobOject);
                // An empty result is not written and gets no audit trail, but the job is still
                // added to myJobTempArray below.
                if (requiredJsonObject.length() > 0) {
                    try {
                        FileUtil.writeJsonFile(requiredJsonObject.toString(), SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/" + formId + "/" + mServerJobObject.getString("JobID") + "/" +
                                mServerJobObject.getString("JobID") + ".txt");
                        // calling function for creating audit trail file and writing it to sd card
                        addAuditTrail(jobNo, jobId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (formId.equalsIgnoreCase("WT")) {
                requiredJsonObject = getRequiredJsonWarrantyObject(mServerJobObject, mServerJobImagesObject, mServerJobDocumentsObject, myJobOject);
                if (requiredJsonObject.length() > 0) {
                    try {
                        FileUtil.writeJsonFile(requiredJsonObject.toString(), SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/" + formId + "/" + mServerJobObject.getString("JobID") + "/" +
                                mServerJobObject.getString("JobID") + ".txt");
                        addAuditTrail(jobNo, jobId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (formId.equalsIgnoreCase("TF")) {
                // TF takes images and sign-offs, with no documents. Its write has no JSONException
                // catch of its own, so a failure here goes to the outer catch and aborts the run.
                requiredJsonObject = getRequiredJsonTakeFiveObject(mServerJobObject, mServerJobImagesObject, mServerJobSignOffObject, myJobOject);
                if (requiredJsonObject.length() > 0) {
                    FileUtil.writeJsonFile(requiredJsonObject.toString(), SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/" + formId + "/" + mServerJobObject.getString("JobID") + "/" +
                            mServerJobObject.getString("JobID") + ".txt");
                    addAuditTrail(jobNo, jobId);
                }
            } else if (formId.equalsIgnoreCase("CR") || formId.equalsIgnoreCase("PM") || formId.equalsIgnoreCase("NM")) {
                // CR, PM and NM share one builder.
                requiredJsonObject = getRequiredJsonConditionReport(mServerJobObject, mServerJobImagesObject, mServerJobDocumentsObject, mServerJobSignOffObject, myJobOject);
                if (requiredJsonObject.length() > 0) {
                    try {
                        FileUtil.writeJsonFile(requiredJsonObject.toString(), SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/" + formId + "/" + mServerJobObject.getString("JobID") + "/" +
                                mServerJobObject.getString("JobID") + ".txt");
                        addAuditTrail(jobNo, jobId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (formId.equalsIgnoreCase("FI") ||
                    formId.equalsIgnoreCase("RD") ||
                    formId.equalsIgnoreCase("RR")) {

                // FI, RD and RR share one builder.
                requiredJsonObject = getRequiredJsonFinalInspection(mServerJobObject, mServerJobImagesObject, mServerJobDocumentsObject, mServerJobSignOffObject, myJobOject);
                if (requiredJsonObject.length() > 0) {
                    try {
                        FileUtil.writeJsonFile(requiredJsonObject.toString(), SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/" + formId + "/" + mServerJobObject.getString("JobID") + "/" +
                                mServerJobObject.getString("JobID") + ".txt");
                        addAuditTrail(jobNo, jobId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else if (formId.equalsIgnoreCase("DC")) {
                // DC produces a DozerTrackCheck model, which Gson serialises, rather than a
                // JSONObject.
                DozerTrackCheck trackCheck = getRequiredJsonDozerObject(mServerJobObject, mServerJobImagesObject, myJobOject);
                if (trackCheck != null) {
                    try {
                        String DozerTrackCheckJsonString = gson.toJson(trackCheck, DozerTrackCheck.class);
                        FileUtil.writeJsonFile(DozerTrackCheckJsonString, SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/" + formId + "/" + mServerJobObject.getString("JobID") + "/" +
                                mServerJobObject.getString("JobID") + ".txt");
                        addAuditTrail(jobNo, jobId);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            // Added whether or not a file was written, so the job appears in myjobs.txt either
            // way.
            myJobTempArray.add(myJobOject);
        } catch (Throwable e) {
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                    "Error in job no: " + myJobOject.JobNo + ". \n" + ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * Rebuilds the audit trail file of a job-number folder, which every form under that number
     * shares. It reads the previous trail, keeps the entries marked New_Offline "true" that belong
     * to other jobs, appends the server's entries marked "false", and writes the result to the
     * temp folder. Errors are only printed.
     */
    private void addAuditTrail(String jobNo, String currentJobId) {
        JSONArray completeAuditTrailJsonArray = new JSONArray();
        JSONArray previousAuditTrailJsonArray = new JSONArray();
        try {
            // The temp folder is tried first, so a second form under the same job number in one
            // run builds on the file the first form just wrote.
            if (new File(SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/audittrail.txt").exists()) {
                previousAuditTrailJsonArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/", "audittrail.txt");
            } else if (new File(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNo + "/", "audittrail.txt").exists()) {
                previousAuditTrailJsonArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNo + "/", "audittrail.txt");
            }

            // Worked case: previous entries are offline for job A, offline for the current job,
            // and synced. Only the job A entry is kept; then two server entries are appended,
            // giving a file of three.
            for (int i = 0; i < previousAuditTrailJsonArray.length(); i++) {
                JSONObject previousAuditTrailJsonObject = previousAuditTrailJsonArray.getJSONObject(i);
                if (getString(previousAuditTrailJsonObject, "New_Offline").equalsIgnoreCase("true")) {
                    if (!getString(previousAuditTrailJsonObject, "JobID").equalsIgnoreCase(currentJobId))//Get only out of sync Job audit trail
                        completeAuditTrailJsonArray.put(previousAuditTrailJsonObject);//Getting out of sync audit trail objects
                }
            }

            for (int i = 0; i < mServerAuditTrailObject.length(); i++) {
                // Each server entry is copied field by field, so keys not listed here are dropped
                // and missing values become "".
                JSONObject tempServerAuditTrailJsonObject = new JSONObject();
                JSONObject currentAuditTrailJsonObject = mServerAuditTrailObject.getJSONObject(i);

                tempServerAuditTrailJsonObject.put("FormId", getString(currentAuditTrailJsonObject, "FormId").trim());
                tempServerAuditTrailJsonObject.put("JobID", getString(currentAuditTrailJsonObject, "JobID"));

                tempServerAuditTrailJsonObject.put("Activity", getString(currentAuditTrailJsonObject, "Activity"));
                tempServerAuditTrailJsonObject.put("PrimaryName", getString(currentAuditTrailJsonObject, "PrimaryName"));
                tempServerAuditTrailJsonObject.put("CreatedDate", getString(currentAuditTrailJsonObject, "CreatedDate"));
                tempServerAuditTrailJsonObject.put("Comment", getString(currentAuditTrailJsonObject, "Comment"));

                tempServerAuditTrailJsonObject.put("SecondaryName", getString(currentAuditTrailJsonObject, "SecondaryName"));
                tempServerAuditTrailJsonObject.put("PrimaryUserID", getString(currentAuditTrailJsonObject, "PrimaryUserID"));
                tempServerAuditTrailJsonObject.put("SecondaryUserID", getString(currentAuditTrailJsonObject, "SecondaryUserID"));
                tempServerAuditTrailJsonObject.put("PrimaryUserMobileNo", getString(currentAuditTrailJsonObject, "PrimaryUserMobileNo"));
                tempServerAuditTrailJsonObject.put("SecondaryUserMobileNo", getString(currentAuditTrailJsonObject, "SecondaryUserMobileNo"));

                // Marked as synced, so the next merge replaces them with whatever the server sends
                // then.
                tempServerAuditTrailJsonObject.put("New_Offline", "false");
                completeAuditTrailJsonArray.put(tempServerAuditTrailJsonObject);
            }
            FileUtil.writeJsonFile(completeAuditTrailJsonArray.toString(), SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/audittrail.txt");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the warranty JSON payload for a job, copying the referenced images and
     * documents into the output folders on the SD card.
     */
    private JSONObject getRequiredJsonWarrantyObject(JSONObject object, JSONArray arr , JSONArray docsArr , MyJobs myJob) {

        JSONArray problemNoticedArr = new JSONArray();
        JSONArray problemCorrectedArr = new JSONArray();
        JSONArray causeArr = new JSONArray();

        JSONArray mandatoryImagesArr = new JSONArray();

        JSONObject jsonObject = new JSONObject();
        try {

            // Online_ModifiedDate comes from the summary record and WT_ModifiedDate from the
            // detail object; both are dates the server sent.
            jsonObject.put("Online_ModifiedDate", myJob.ModifiedDate);
            jsonObject.put("WT_ModifiedDate", getString(object,"ModifiedDate"));
            jsonObject.put("WT_ModifiedBy", getString(object,"ModifiedBy"));
            jsonObject.put("WT_EquipmentID", myJob.EquipmentID);
            jsonObject.put("WT_Equipment", getString(object,"Equipment"));
            jsonObject.put("WT_ModelID", myJob.ModelID);
            jsonObject.put("WT_Model", getString(object,"Model"));
            jsonObject.put("WT_ModelOther", myJob.ModelOther);
            jsonObject.put("WT_Subject", getString(object,"Subject"));
            jsonObject.put("WT_SerialNo", getString(object,"SerialNo"));
            jsonObject.put("WT_SMR", getString(object,"SMR"));
            jsonObject.put("WT_EngineSerialNo", getString(object,"EngineSerialNo"));

            jsonObject.put("WT_Customer_No", getString(object,"CustomerNo"));
            jsonObject.put("WT_Customer", getString(object,"CustomerName"));
            jsonObject.put("WT_Contact_Name", myJob.ContactName);
            jsonObject.put("WT_Contact_No", myJob.ContactNumber);
            jsonObject.put("WT_Contact_Email", myJob.ContactEmail);


            jsonObject.put("WT_MachineLocation", getString(object,"MachineLocation"));
            jsonObject.put("WT_BranchTechnicians", getString(object,"Report_Completed_By"));

            jsonObject.put("JobID", getString(object,"JobID"));
            jsonObject.put("JobListID", myJob.JobListID);
            // The job number is the part of FormId after the first dash. A FormId without a dash
            // throws, and the outer catch returns the object filled so far, which saveJobsToDevice
            // still writes because it is not empty.
            jsonObject.put("WT_JobNumber", getString(object,"FormId").split("-")[1].trim());
            jsonObject.put("Form_Id", getString(object,"FormId"));
            jsonObject.put("StatusID", myJob.StatusID);
            jsonObject.put("StatusName", myJob.StatusName);
            jsonObject.put("WT_ID", getString(object,"Id"));
            jsonObject.put("WT_CreatedBy", getString(object,"CreatedBy"));
            jsonObject.put("WT_ServiceSupervisorID", myJob.ServiceSupervisorID);
            jsonObject.put("WT_ServiceTechnicianID", myJob.ServiceTechnicianID);
            jsonObject.put("ServiceType", myJob.ServiceType);
            jsonObject.put("ServiceTypeID", myJob.ServiceTypeID);
            jsonObject.put("WT_Branch", myJob.Branch);
            jsonObject.put("WT_BranchID", myJob.BranchID);
            jsonObject.put("IsWarrantyRequired", myJob.IsWarrantyRequired);
            jsonObject.put("WT_Supervisor", myJob.Supervisor);



            jsonObject.put("WT_CreatedDate", getString(object,"CreatedDate"));
            jsonObject.put("WT_CreatedBy", getString(object,"CreatedBy"));
            jsonObject.put("WT_HoursonPart", getString(object,"HoursOnPart"));
            jsonObject.put("WT_EngineModel", getString(object,"EngineModel"));
            jsonObject.put("WT_ServicemanName", getString(object,"ServicemanName"));
            jsonObject.put("WT_DeliveryDate", Common.convertDateToStandardFormat(getString(object,"DeliveryDate")));
            jsonObject.put("WT_FailureDate", Common.convertDateToStandardFormat(getString(object,"FailureDate")));
            jsonObject.put("WT_RepairDate", Common.convertDateToStandardFormat(getString(object,"RepairDate")));
            jsonObject.put("WT_ContactDatebyCustomer", Common.convertDateToStandardFormat(getString(object,"ContactDateByCustomer")));
            jsonObject.put("WT_FailureConformationDate", Common.convertDateToStandardFormat(getString(object,"FailureConfirmationDate")));
            jsonObject.put("WT_ReportDate", Common.convertDateToStandardFormat(getString(object,"ReportDate")));
            jsonObject.put("WT_MachineApplicationCode", getString(object,"ApplicationCode"));
            jsonObject.put("WT_EnvironmentCode", getString(object,"EnvironmentCode"));
            jsonObject.put("WT_GroundCondition", getString(object,"GroundCondition"));
            jsonObject.put("WT_WorkingConditionCode", getString(object,"WorkingConditionCode"));
            jsonObject.put("WT_MachineUsageSpeciality", getString(object,"MachineUsageSpeciality"));
            jsonObject.put("WT_Option_Attachment", getString(object,"Option_Attachment"));
            jsonObject.put("WT_LocalModification", getString(object,"LocalModification"));
            jsonObject.put("WT_Fuel", getString(object,"Fuel"));
            jsonObject.put("WT_MajorComponentName", getString(object,"MajorComponentName"));
            jsonObject.put("WT_MajorComponentSerialNo", getString(object,"MajorComponentSerialNo"));
            jsonObject.put("WT_CriticalPartNumber", getString(object,"CriticalPartNumber"));
            jsonObject.put("WT_CriticalPartName", getString(object,"CriticalPartName"));
            jsonObject.put("WT_RemovedAss_ySerialNo", getString(object,"RemovedAss_ySerialNo"));
            jsonObject.put("WT_RefittedAss_ySerialNo", getString(object,"RefittedAss_ySerialNo"));


            jsonObject.put("WT_LEFT_Val", getString(object,"PAP_LEFT"));
            jsonObject.put("WT_RIGHT_Val", getString(object,"PAP_RIGHT"));
            jsonObject.put("WT_FRONT_Val", getString(object,"PAP_FRONT"));
            jsonObject.put("WT_REAR_Val", getString(object,"PAP_REAR"));
            jsonObject.put("WT_INNER_Val", getString(object,"PAP_INNER"));
            jsonObject.put("WT_OUTER_Val", getString(object,"PAP_OUTER"));
            jsonObject.put("WT_UPPER_Val", getString(object,"PAP_UPPER"));
            jsonObject.put("WT_LOWER_Val", getString(object,"PAP_LOWER"));
            jsonObject.put("WT_ErrorCode", getString(object,"ErrorCode"));
            jsonObject.put("WT_ComponentCode", getString(object,"ComponentCode"));
            jsonObject.put("WT_WorkType", getString(object,"WorkCode"));
            jsonObject.put("WT_PhenomenonCode", getString(object,"PhenomenonCode"));

            jsonObject.put("WT_CONFIRMATION_c1_yes_Val", getString(object,"ValidateWarrantyClaim"));
            jsonObject.put("WT_CONFIRMATION_c2_yes_Val", getString(object,"FailedParts_Return"));


            // The option code stored on the job is looked up as a key in this object to get its
            // display name; an unknown or empty code gives "".
            JSONObject machineOptions = new JSONObject(JSValues.MACHINE_FIXED_ON_FIRST_VISIT_OPTIONS);

            jsonObject.put("Is_Machine_Fixed_On_First_Visit", getString(object,"Is_Machine_Fixed_On_First_Visit"));

            String machineFixedOptionCode = getString(object,"Machine_Fixed_On_First_Visit_Option");

            jsonObject.put("Machine_Fixed_On_First_Visit_Option", machineFixedOptionCode);

            jsonObject.put("Machine_Fixed_On_First_Visit_OptionName", getString(machineOptions, machineFixedOptionCode));
            jsonObject.put("Machine_Fixed_On_First_Visit_Option_Comments", getString(object,"Machine_Fixed_On_First_Visit_Option_Comments"));

            // Each image row is routed by Component. Eight fixed photo components each give
            // FinalImg_<Component>.png under images/, while ProblemNoticed, CauseFailure and
            // ProblemCorrected go to pn/, cf/ and pc/ with the row index in the name. Rows with
            // any other component are left out of the result.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject itemObj = new JSONObject();
                JSONObject innerObj = arr.getJSONObject(i);

                itemObj.put("FormId", getString(innerObj, "FormId"));
                itemObj.put("JobID", getString(innerObj, "JobID"));
                itemObj.put("Component", getString(innerObj, "Component"));
                // The row's Comment is the default description; fixed photos overwrite it with a
                // set label when their file exists.
                itemObj.put("imgDescription", getString(innerObj,"Comment"));

                if (getString(innerObj, "Component").trim().equalsIgnoreCase("PhotoFrontofMachine")) {

                    // The source is the unpacked file named by the last segment of Path, so
                    // "x/y/abc.png" is read from tempImages/abc.png.
                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    // The destination comes from the image row's own FormId and JobID. A row
                    // without them throws and ends the loop, and the outer catch then returns the
                    // object without any image or document lists.
                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/FinalImg_"
                            + getString(innerObj, "Component") + ".png";

                    // A missing file leaves imgName empty, but the row is still listed.
                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgDescription", "Photo Front of Machine");
                        itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    mandatoryImagesArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("PhotoRearofMachine")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/FinalImg_"
                            + getString(innerObj, "Component") + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgDescription", "Photo Rear of Machine");
                        itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    mandatoryImagesArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("PhotoRHSideofMachine")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/FinalImg_"
                            + getString(innerObj, "Component") + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgDescription", "Photo RH Side of Machine");
                        itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    mandatoryImagesArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("PhotoSerialNumber")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/FinalImg_"
                            + getString(innerObj, "Component") + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgDescription", "Photo Serial Number");
                        itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    mandatoryImagesArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("PhotoLHSideofMachine")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/FinalImg_"
                            + getString(innerObj, "Component") + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgDescription", "Photo LH Side of Machine");
                        itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component") + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    mandatoryImagesArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("PhotoFaultCodeorFailure")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/FinalImg_"
                            + getString(innerObj, "Component") + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgDescription", "Photo Fault Code or Failure");
                        itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    mandatoryImagesArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("SitePhoto")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/FinalImg_"
                            + getString(innerObj, "Component") + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgDescription", "Site Photo");
                        itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    mandatoryImagesArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("PhotoSMR")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/FinalImg_"
                            + getString(innerObj, "Component") + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgDescription", "Photo SMR");
                        itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    mandatoryImagesArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("ProblemNoticed")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    // The index is the row's position in the whole image array, so the fourth row
                    // gives ProblemNoticed_3.png even if it is the first ProblemNoticed image.
                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/pn/"
                            + getString(innerObj, "Component") + "_" + i + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgName", getString(innerObj, "Component") + "_" + i
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    problemNoticedArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("CauseFailure")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/cf/"
                            + getString(innerObj, "Component") + "_" + i + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgName", getString(innerObj, "Component") + "_" + i
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    causeArr.put(itemObj);
                } else if (getString(innerObj, "Component").trim()
                        .equalsIgnoreCase("ProblemCorrected")) {

                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
                            + getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                            + innerObj.getString("FormId").split("-")[1].trim()
                            + "/" + innerObj.getString("FormId").split("-")[0].trim()
                            + "/" + innerObj.getString("JobID") + "/images/pc/"
                            + getString(innerObj, "Component") + "_" + i + ".png";

                    if (FileUtil.isFileExist(sourcePath)) {
                        itemObj.put("imgName", getString(innerObj, "Component") + "_" + i
                                + ".png");
                        FileUtil.copyFile(sourcePath, destPath);
                    } else {
                        itemObj.put("imgName", "");
                    }

                    problemCorrectedArr.put(itemObj);
                }
            }

            jsonObject.put("WT_MandatoryImages", mandatoryImagesArr);

            jsonObject.put("WT_ProblemNoticedDescription", getString(object,"ProblemNoticed_Description"));
            jsonObject.put("WT_ProblemNoticed", problemNoticedArr);

            jsonObject.put("WT_CauseOfFailureDescription", getString(object,"CauseFailure_Description"));
            jsonObject.put("WT_CauseOfFailure", causeArr);

            jsonObject.put("WT_ProblemCorrectedDescription", getString(object,"ProblemCorrected_Description"));
            jsonObject.put("WT_ProblemCorrected", problemCorrectedArr);

            JSONArray filesJsonArr = new JSONArray();
            JSONObject fileJsonObject;
            JSONObject innerObject = new JSONObject();
            // Documents go into a doc/ folder under the job folder, created before the loop.
            String docPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
                    + object.getString("FormId").split("-")[1].trim()
                    + "/" + object.getString("FormId").split("-")[0].trim()
                    + "/" + object.getString("JobID") + "/doc/";

            FileUtil.createDirectoriesInSDCard(docPath);
            for (int i = 0; i < docsArr.length(); i++) {
                innerObject = new JSONObject();
                try {
                    innerObject = docsArr.getJSONObject(i);
                    fileJsonObject = new JSONObject();
                    // The server's Name becomes the local file name, so the folder check below
                    // decides whether the document is copied at all.
                    String fileName = getString(innerObject, "Name");
                    String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempDocs/"
                            + getString(innerObject,"Path").substring(getString(innerObject,"Path").lastIndexOf("/") + 1);
                    String destPath = docPath + fileName;

                    // Worked case: a Name of "../x.pdf" resolves to the job folder itself, which
                    // is not below doc/, so the document is skipped with no entry.
                    if (!isInsideFolder(docPath, destPath)) {
                        continue;
                    }

                    fileJsonObject.put("fileName", fileName);
                    try {
                        // The type is the text after the last dot, so "a.b.pdf" gives "pdf".
                        // "notes" and "notes." have no second part, so the type becomes "".
                        fileJsonObject.put("fileType", fileName.split("\\.(?=[^.]*$)")[1]);
                    } catch (Throwable ignored) {
                        fileJsonObject.put("fileType", "");
                    }

                    FileUtil.copyFile(sourcePath, destPath);
                    filesJsonArr.put(fileJsonObject);
                } catch (Throwable ex) {
                    // A failure drops only that document; the others are still processed.
                    ex.printStackTrace();
                }
            }

            jsonObject.put("WT_Referenced_Docs", filesJsonArr);

            // The unpacked temp files are deleted once copied. A failure earlier in this method
            // skips this step, and the outer catch returns what was built.
            FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + "temp"));
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns true only for paths strictly below baseFolder. Throws IOException when a path cannot
     * be canonicalised, and every caller sends that into a catch block.
     * The condition report's catch then drops only that one document.
     */
    private static boolean isInsideFolder(String baseFolder, String path) throws IOException {
        String base = new File(baseFolder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The separator is appended so that a sibling with a longer name does not pass: base
        // "/a/doc" accepts "/a/doc/f" but not "/a/docs/f", and the base itself is rejected.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Builds the TF form JSON from the detail object and the summary record, then adds the control
     * list, comment images and sign-offs, copying image files into Images/Comments and
     * Images/Signatures. Any failure outside the per-control and per-signature try blocks ends the
     * build, and the object filled so far is returned.
     */
    private JSONObject getRequiredJsonTakeFiveObject(JSONObject jsonTakeFiveObjOnline, JSONArray pdfTakeFivePhotoImagesList, JSONArray signOffSignatureImages, MyJobs jobListObj){
        JSONObject jsonTakeFiveObj = new JSONObject();
        JSONArray controlAndCommunicateArray = new JSONArray();
        try {
            // Online_ModifiedDate comes from the summary record, TF_ModifiedDate from the detail
            // object.
            jsonTakeFiveObj.put("Online_ModifiedDate", jobListObj.ModifiedDate);
            jsonTakeFiveObj.put("TF_ModifiedDate", getString(jsonTakeFiveObjOnline, "ModifiedDate"));
            jsonTakeFiveObj.put("TF_ModifiedBy", getString(jsonTakeFiveObjOnline, "ModifiedBy"));
            jsonTakeFiveObj.put("TF_EquipmentID", jobListObj.EquipmentID);
            jsonTakeFiveObj.put("TF_Equipment", getString(jsonTakeFiveObjOnline, "Equipment"));
            jsonTakeFiveObj.put("TF_ModelID", jobListObj.ModelID);
            jsonTakeFiveObj.put("TF_Model", getString(jsonTakeFiveObjOnline, "Model"));
            jsonTakeFiveObj.put("TF_ModelOther", jobListObj.ModelOther);
            jsonTakeFiveObj.put("Subject", jobListObj.Subject);
            jsonTakeFiveObj.put("TF_SerialNo", getString(jsonTakeFiveObjOnline, "SerialNo"));
            jsonTakeFiveObj.put("SMR", jobListObj.SMR);
            jsonTakeFiveObj.put("EngineSerialNo", jobListObj.EngineSerialNo);
            jsonTakeFiveObj.put("TF_Customer_No", getString(jsonTakeFiveObjOnline, "CustomerNo"));
            jsonTakeFiveObj.put("TF_Customer", getString(jsonTakeFiveObjOnline, "Customer"));
            jsonTakeFiveObj.put("ContactName", jobListObj.ContactName);
            jsonTakeFiveObj.put("ContactNumber", jobListObj.ContactNumber);
            jsonTakeFiveObj.put("ContactEmail", jobListObj.ContactEmail);
            jsonTakeFiveObj.put("CustomerLocation", jobListObj.CustomerLocation);
            jsonTakeFiveObj.put("ReportCompletedBy", jobListObj.BranchTechnicians);
            jsonTakeFiveObj.put("JobID", getString(jsonTakeFiveObjOnline, "JobID"));
            jsonTakeFiveObj.put("Form_Id", getString(jsonTakeFiveObjOnline, "FormId"));
            jsonTakeFiveObj.put("JobListID", jobListObj.JobListID);
            jsonTakeFiveObj.put("StatusID", jobListObj.StatusID);
            jsonTakeFiveObj.put("StatusName", jobListObj.StatusName);
            jsonTakeFiveObj.put("TF_ID", getString(jsonTakeFiveObjOnline, "Id"));
            jsonTakeFiveObj.put("TF_CreatedDate", getString(jsonTakeFiveObjOnline, "CreatedDate"));
            jsonTakeFiveObj.put("TF_CreatedBy", getString(jsonTakeFiveObjOnline, "CreatedBy"));
            jsonTakeFiveObj.put("AdHocJobNo", jobListObj.AdHocJobNo);
            jsonTakeFiveObj.put("TF_ServiceSupervisorID", jobListObj.ServiceSupervisorID);
            jsonTakeFiveObj.put("TF_ServiceTechnicianID", jobListObj.ServiceTechnicianID);
            jsonTakeFiveObj.put("ServiceType", jobListObj.ServiceType);
            jsonTakeFiveObj.put("ServiceTypeID", jobListObj.ServiceTypeID);
            jsonTakeFiveObj.put("TF_Branch", jobListObj.Branch);
            jsonTakeFiveObj.put("TF_BranchID", jobListObj.BranchID);
            jsonTakeFiveObj.put("IsWarrantyRequired", jobListObj.IsWarrantyRequired);
            jsonTakeFiveObj.put("TF_JobNumber", getString(jsonTakeFiveObjOnline, "FormId").split("-")[1].trim());
            jsonTakeFiveObj.put("TF_EmployeeName", getString(jsonTakeFiveObjOnline, "EmployeeName"));
            jsonTakeFiveObj.put("AdditionalServiceTechnicianIDs", getString(jsonTakeFiveObjOnline, "AdditionalServiceTechnicianIDs"));
            jsonTakeFiveObj.put("TF_Supervisor", getString(jsonTakeFiveObjOnline, "Supervisor"));
            jsonTakeFiveObj.put("TF_Date", Common.convertDateToStandardFormat(getString(jsonTakeFiveObjOnline, "Date")));
            jsonTakeFiveObj.put("TF_Time", getString(jsonTakeFiveObjOnline, "Time"));
            jsonTakeFiveObj.put("TF_Task", getString(jsonTakeFiveObjOnline, "Task"));
            jsonTakeFiveObj.put("TF_EyeWash_Val", getString(jsonTakeFiveObjOnline, "ER_EyeWash"));
            jsonTakeFiveObj.put("TF_FireBlanket_Val", getString(jsonTakeFiveObjOnline, "ER_FireBlanket"));
            jsonTakeFiveObj.put("TF_FireExtinguisher_Val", getString(jsonTakeFiveObjOnline, "ER_FireExtinguisher"));
            jsonTakeFiveObj.put("TF_FirstAidKit_Val", getString(jsonTakeFiveObjOnline, "ER_FirstAidKit"));
            jsonTakeFiveObj.put("TF_HeightRescueKit_Val", getString(jsonTakeFiveObjOnline, "ER_HeightRescueKit"));
            jsonTakeFiveObj.put("TF_HVRescueKit_Val", getString(jsonTakeFiveObjOnline, "ER_HVRescueKit"));
            jsonTakeFiveObj.put("TF_Shower_Val", getString(jsonTakeFiveObjOnline, "ER_Shower"));
            jsonTakeFiveObj.put("TF_Forklift_Val", getString(jsonTakeFiveObjOnline, "PL_Forklift"));
            jsonTakeFiveObj.put("TF_RiggerDogman_Val", getString(jsonTakeFiveObjOnline, "PL_RiggerDogman"));
            jsonTakeFiveObj.put("TF_ElevatedWorkPlatform_Val", getString(jsonTakeFiveObjOnline, "PL_ElevatedWorkPlatform"));
            jsonTakeFiveObj.put("TF_OtherPERMITSLICENCES_Val", getString(jsonTakeFiveObjOnline, "PL_Other"));
            jsonTakeFiveObj.put("TF_NotApplicablePERMITSLICENCES_Val", getString(jsonTakeFiveObjOnline, "PL_NotApplicable"));
            jsonTakeFiveObj.put("TF_HazardousHotWork_Val", getString(jsonTakeFiveObjOnline, "JSEA_HazardousHotWork"));
            jsonTakeFiveObj.put("TF_HighVoltage_Val", getString(jsonTakeFiveObjOnline, "JSEA_HighVoltage"));
            jsonTakeFiveObj.put("TF_HighRiskLicenseExcludingForklifts_Val", getString(jsonTakeFiveObjOnline, "JSEA_HighRiskLicense_ExcludingForklifts"));
            jsonTakeFiveObj.put("TF_LiveTesting_Val", getString(jsonTakeFiveObjOnline, "JSEA_LiveTesting"));
            jsonTakeFiveObj.put("TF_WorkatHeightwithHarness_Val", getString(jsonTakeFiveObjOnline, "JSEA_WorkatHeightwithHarness"));
            jsonTakeFiveObj.put("TF_OtherJSEA", getString(jsonTakeFiveObjOnline, "JSEA_Other"));
            jsonTakeFiveObj.put("TF_M_PPE_Val_Boots", getString(jsonTakeFiveObjOnline, "M_PPE_Boots"));
            jsonTakeFiveObj.put("TF_M_PPE_Val_Glasses", getString(jsonTakeFiveObjOnline, "M_PPE_Glasses"));
            jsonTakeFiveObj.put("TF_M_PPE_Val_LongandLong", getString(jsonTakeFiveObjOnline, "M_PPE_LongandLong"));
            jsonTakeFiveObj.put("TF_M_PPE_Val_HiVis", getString(jsonTakeFiveObjOnline, "M_PPE_HiVis"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Gloves", getString(jsonTakeFiveObjOnline, "A_PPE_Gloves"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Faceshield", getString(jsonTakeFiveObjOnline, "A_PPE_FaceShield"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Goggles", getString(jsonTakeFiveObjOnline, "A_PPE_Goggles"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Hearing", getString(jsonTakeFiveObjOnline, "A_PPE_Hearing"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Helmet", getString(jsonTakeFiveObjOnline, "A_PPE_Helmet"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Apron", getString(jsonTakeFiveObjOnline, "A_PPE_Apron"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Dustmask", getString(jsonTakeFiveObjOnline, "A_PPE_DustMask"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Respirator", getString(jsonTakeFiveObjOnline, "A_PPE_Respirator"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Fullface", getString(jsonTakeFiveObjOnline, "A_PPE_FullFace"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_SCBA", getString(jsonTakeFiveObjOnline, "A_PPE_SCBA"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Welding", getString(jsonTakeFiveObjOnline, "A_PPE_Welding"));
            jsonTakeFiveObj.put("TF_OtherPPE", getString(jsonTakeFiveObjOnline, "A_PPE_Others"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c1_yes_Val", getString(jsonTakeFiveObjOnline, "FR_FitForWork"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c2_yes_Val", getString(jsonTakeFiveObjOnline, "FR_IsolateSourcesEnergy"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c3_yes_Val", getString(jsonTakeFiveObjOnline, "FR_UnderstandWorkScope"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c4_yes_Val", getString(jsonTakeFiveObjOnline, "FR_DocumentedAndSafe"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c5_yes_Val", getString(jsonTakeFiveObjOnline, "FR_RequiredSkills"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c6_yes_Val", getString(jsonTakeFiveObjOnline, "FR_ToolsRightForJob"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c7_yes_Val", getString(jsonTakeFiveObjOnline, "FR_SafeAccess"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c8_yes_Val", getString(jsonTakeFiveObjOnline, "FR_CommunicatedToOthers"));
            // "true" -> "1", "false" -> "0", anything else -> ""
            String isSupervisorReviewRequested = getString(jsonTakeFiveObjOnline, "IsSupervisorReviewRequested");
            if (isSupervisorReviewRequested.equalsIgnoreCase("true")) {
                jsonTakeFiveObj.put("IsSupervisorReviewRequested", "1");
            } else if (isSupervisorReviewRequested.equalsIgnoreCase("false")) {
                jsonTakeFiveObj.put("IsSupervisorReviewRequested", "0");
            } else {
                jsonTakeFiveObj.put("IsSupervisorReviewRequested", "");
            }

            jsonTakeFiveObj.put("IoE_LiveTestingPerformed", getString(jsonTakeFiveObjOnline, "IoE_LiveTestingPerformed"));
            jsonTakeFiveObj.put("IoE_StoredEnergyIsolationRequired", getString(jsonTakeFiveObjOnline, "IoE_StoredEnergyIsolationRequired"));
            jsonTakeFiveObj.put("IoE_Comments", getString(jsonTakeFiveObjOnline, "IoE_Comments"));
            jsonTakeFiveObj.put("FP_WorkAtHeight", getString(jsonTakeFiveObjOnline, "FP_WorkAtHeight"));
            jsonTakeFiveObj.put("FP_SafeAccessToWorkArea", getString(jsonTakeFiveObjOnline, "FP_SafeAccessToWorkArea"));
            jsonTakeFiveObj.put("FP_PointsofContactMaintained", getString(jsonTakeFiveObjOnline, "FP_PointsofContactMaintained"));
            jsonTakeFiveObj.put("FP_WorkOnElevatedAreas", getString(jsonTakeFiveObjOnline, "FP_WorkOnElevatedAreas"));
            jsonTakeFiveObj.put("FP_ItemFallFromHeight", getString(jsonTakeFiveObjOnline, "FP_ItemFallFromHeight"));
            jsonTakeFiveObj.put("FP_FallPreventionSystem", getString(jsonTakeFiveObjOnline, "FP_FallPreventionSystem"));
            jsonTakeFiveObj.put("FP_Comments", getString(jsonTakeFiveObjOnline, "FP_Comments"));

            jsonTakeFiveObj.put("LL_LiftingShiftingLoads", getString(jsonTakeFiveObjOnline, "LL_LiftingShiftingLoads"));
            jsonTakeFiveObj.put("LL_LiftNonRoutine", getString(jsonTakeFiveObjOnline, "LL_LiftNonRoutine"));
            jsonTakeFiveObj.put("LL_Comments", getString(jsonTakeFiveObjOnline, "LL_Comments"));

            jsonTakeFiveObj.put("TL_UsingTools", getString(jsonTakeFiveObjOnline, "TL_UsingTools"));
            jsonTakeFiveObj.put("TL_Comments", getString(jsonTakeFiveObjOnline, "TL_Comments"));

            jsonTakeFiveObj.put("HS_ChemicalsUsed", getString(jsonTakeFiveObjOnline, "HS_ChemicalsUsed"));
            jsonTakeFiveObj.put("HS_Comments", getString(jsonTakeFiveObjOnline, "HS_Comments"));

            jsonTakeFiveObj.put("OH_Environmental", getString(jsonTakeFiveObjOnline, "OH_Environmental"));
            jsonTakeFiveObj.put("OH_Noise", getString(jsonTakeFiveObjOnline, "OH_Noise"));
            jsonTakeFiveObj.put("OH_Physical", getString(jsonTakeFiveObjOnline, "OH_Physical"));
            jsonTakeFiveObj.put("OH_SlipTrip", getString(jsonTakeFiveObjOnline, "OH_SlipTrip"));
            jsonTakeFiveObj.put("OH_Vehicles", getString(jsonTakeFiveObjOnline, "OH_Vehicles"));
            jsonTakeFiveObj.put("OH_Comments", getString(jsonTakeFiveObjOnline, "OH_Comments"));

            jsonTakeFiveObj.put("IoE_LiveTestingPerformed_Comment", getString(jsonTakeFiveObjOnline, "IoE_LiveTestingPerformed_Comment"));
            jsonTakeFiveObj.put("IoE_StoredEnergyIsolationRequired_Comment", getString(jsonTakeFiveObjOnline, "IoE_StoredEnergyIsolationRequired_Comment"));
            jsonTakeFiveObj.put("FP_SafeAccessToWorkArea_Comment", getString(jsonTakeFiveObjOnline, "FP_SafeAccessToWorkArea_Comment"));
            jsonTakeFiveObj.put("FP_PointsofContactMaintained_Comment", getString(jsonTakeFiveObjOnline, "FP_PointsofContactMaintained_Comment"));
            jsonTakeFiveObj.put("FP_WorkOnElevatedAreas_Comment", getString(jsonTakeFiveObjOnline, "FP_WorkOnElevatedAreas_Comment"));
            jsonTakeFiveObj.put("FP_WorkAtHeight_Comment", getString(jsonTakeFiveObjOnline, "FP_WorkAtHeight_Comment"));
            jsonTakeFiveObj.put("FP_ItemFallFromHeight_Comment", getString(jsonTakeFiveObjOnline, "FP_ItemFallFromHeight_Comment"));
            jsonTakeFiveObj.put("FP_FallPreventionSystem_Comment", getString(jsonTakeFiveObjOnline, "FP_FallPreventionSystem_Comment"));
            jsonTakeFiveObj.put("LL_LiftingShiftingLoads_Comment", getString(jsonTakeFiveObjOnline, "LL_LiftingShiftingLoads_Comment"));
            jsonTakeFiveObj.put("LL_LiftNonRoutine_Comment", getString(jsonTakeFiveObjOnline, "LL_LiftNonRoutine_Comment"));
            jsonTakeFiveObj.put("TL_UsingTools_Comment", getString(jsonTakeFiveObjOnline, "TL_UsingTools_Comment"));
            jsonTakeFiveObj.put("HS_ChemicalsUsed_Comment", getString(jsonTakeFiveObjOnline, "HS_ChemicalsUsed_Comment"));

            jsonTakeFiveObj.put("IoE_MachineIsolationRequired", getString(jsonTakeFiveObjOnline, "IoE_MachineIsolationRequired"));
            jsonTakeFiveObj.put("IoE_MachineIsolationRequired_Comment", getString(jsonTakeFiveObjOnline, "IoE_MachineIsolationRequired_Comment"));
            jsonTakeFiveObj.put("VerificationEmployeeList", getString(jsonTakeFiveObjOnline, "VerifierName"));

            jsonTakeFiveObj.put("TF_ASKYOURSELF_c1_yes_Val", getString(jsonTakeFiveObjOnline, "AY_TaskPerformedSafely"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c2_yes_Val", getString(jsonTakeFiveObjOnline, "AY_JSEACompleted"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c3_yes_Val", getString(jsonTakeFiveObjOnline, "AY_LicencesCurrent"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c4_yes_Val", getString(jsonTakeFiveObjOnline, "AY_EyesOnTask"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c5_yes_Val", getString(jsonTakeFiveObjOnline, "AY_MindOnJob"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c6_yes_Val", getString(jsonTakeFiveObjOnline, "AY_EmergencyEquipAccessible"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c7_yes_Val", getString(jsonTakeFiveObjOnline, "AY_AllControlsInPlace"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c8_yes_Val", getString(jsonTakeFiveObjOnline, "AY_RiskLowAsPossible"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c9_yes_Val", getString(jsonTakeFiveObjOnline, "AY_PrestartVehicleCheckCompleted"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c10_yes_Val", getString(jsonTakeFiveObjOnline, "AY_RemoteJourneyPlanCompleted"));
            jsonTakeFiveObj.put("TimeTaken", getString(jsonTakeFiveObjOnline, "TimeTaken"));
            jsonTakeFiveObj.put("SignoffComments", getString(jsonTakeFiveObjOnline, "SignoffComments"));
            jsonTakeFiveObj.put("OH_OtherHazards", getString(jsonTakeFiveObjOnline, "OH_OtherHazards"));
            jsonTakeFiveObj.put("OH_OtherHazards_Comment", getString(jsonTakeFiveObjOnline, "OH_OtherHazards_Comment"));
            jsonTakeFiveObj.put("OE_OperateEquipment", getString(jsonTakeFiveObjOnline, "OE_OperateEquipment"));
            jsonTakeFiveObj.put("OE_Comment", getString(jsonTakeFiveObjOnline, "OE_Comment"));
            jsonTakeFiveObj.put("CSA_ConfinedSpaceExclusion", getString(jsonTakeFiveObjOnline, "CSA_ConfinedSpaceExclusion"));
            jsonTakeFiveObj.put("CSA_ConfinedSpaceExclusion_Comment", getString(jsonTakeFiveObjOnline, "CSA_ConfinedSpaceExclusion_Comment"));
            jsonTakeFiveObj.put("CSA_Comment", getString(jsonTakeFiveObjOnline, "CSA_Comment"));

            jsonTakeFiveObj.put("JSEA_CompletedOptions", getString(jsonTakeFiveObjOnline, "JSEA_CompletedOptions"));

            JSONObject controlCommunicateObj;
            JSONArray onlineControlCommunicateArray=new JSONArray();
            // Read with getJSONArray, so a job without Take5_ControlandCommunicate throws, and the
            // outer catch returns the object without its controls, comments or sign-offs.
            onlineControlCommunicateArray = jsonTakeFiveObjOnline.getJSONArray("Take5_ControlandCommunicate");
            for (int i = 0; i < onlineControlCommunicateArray.length(); i++) {
                controlCommunicateObj = new JSONObject();
                try {
                    JSONObject getRecord = onlineControlCommunicateArray.getJSONObject(i);
                    JSONObject controlCommunicateRecordObj = new JSONObject();
                    // The server's TF_Group, HazardDetail and Control become cGroup, cHazard and
                    // cControl.
                    controlCommunicateRecordObj.put("cGroup", getString(getRecord, "TF_Group"));
                    controlCommunicateRecordObj.put("cHazard", getString(getRecord, "HazardDetail"));
                    controlCommunicateRecordObj.put("cControl", getString(getRecord, "Control"));
                    controlAndCommunicateArray.put(controlCommunicateRecordObj);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            jsonTakeFiveObj.put("TF_ControlCommunicate_Array", controlAndCommunicateArray);

            JSONObject pdfTakeFivePhotoImageObj;
            String ImageName="";
            String jobNo="";
            String formId="";
            // FormId is split into two folder names. "AB-123" gives jobNo "123" and
            // formId "AB". Output files go to <outputTemp>/123/AB/<JobID>/Images/...,
            // with the second part placed before the first.
            jobNo = getString(jsonTakeFiveObjOnline,"FormId").split("-")[1].trim();

            formId = getString(jsonTakeFiveObjOnline,"FormId").split("-")[0].trim();
            JSONArray takeFiveArray=new JSONArray();
            // a failure here aborts the rest of the conversion (handled by the outer catch)
            for (int i = 0; i < pdfTakeFivePhotoImagesList.length(); i++) {
                ImageName="";
                pdfTakeFivePhotoImageObj = new JSONObject();
                JSONObject getRecord = pdfTakeFivePhotoImagesList.getJSONObject(i);
                JSONObject commentObject = new JSONObject();
                commentObject.put("FormId", getString(jsonTakeFiveObjOnline, "FormId"));

                commentObject.put("JobID", getString(getRecord, "JobID"));
                commentObject.put("Comment", getString(getRecord, "Comment"));

                // The index is the row's position in the image list. A row at index 3 with
                // QuestionID "Q7" becomes "Q7_Image_3.png", and one with no QuestionID becomes
                // "TF_Comment_3.png".
                int imageIndex=i;
                if(getString(getRecord, "QuestionID").isEmpty()){
                    ImageName="TF_Comment_";
                }else {
                    ImageName=getString(getRecord, "QuestionID")+"_Image_";
                }
                // The source file is the last segment of Path, inside tempImages.
                String sdCardImagePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"+getString(getRecord, "Path").substring(getString(getRecord, "Path").lastIndexOf("/")+1);
                String imageNamePathOut=SdCardFilePaths.getFolderPathOutputTemp(syncUserId)+jobNo+"/"+formId+"/"+getRecord.getString("JobID")+"/Images/Comments/"+ImageName+""+imageIndex+".png";

                // The QuestionID is part of the file name, so the destination is checked against
                // the output temp root before copying; if either test fails, the row keeps an
                // empty ImageName.
                if(FileUtil.isFileExist(sdCardImagePath) && isInsideFolder(SdCardFilePaths.getFolderPathOutputTemp(syncUserId), imageNamePathOut)){
                    commentObject.put("ImageName", ImageName+""+imageIndex+".png");
                    FileUtil.copyFile(sdCardImagePath,imageNamePathOut);

                }else{
                    commentObject.put("ImageName", "");
                }

                // Image is stored empty; only the file name is kept.
                commentObject.put("Image", "");
                commentObject.put("CommentsID", getString(getRecord, "CommentsID"));
                commentObject.put("QuestionID", getString(getRecord, "QuestionID"));
                takeFiveArray.put(commentObject);
            }
            jsonTakeFiveObj.put("TF_Comments", takeFiveArray);
            JSONArray takeFiveSignOrArray=new JSONArray();
            JSONObject signatureObj = new JSONObject();
            for (int i = 0; i < signOffSignatureImages.length(); i++) {
                signatureObj = new JSONObject();
                // a failing signature is skipped, the others are still added
                try{
                    JSONObject getRecord = signOffSignatureImages.getJSONObject(i);
                    // Signature files are numbered by the row's position, so the first row gets
                    // SignatureThumbnail_0.png.
                    String signImgName="SignatureThumbnail_"+i+".png";
                    JSONObject signOfObject = new JSONObject();

                    signOfObject.put("Name", getString(getRecord, "Name"));
                    signOfObject.put("Position", getString(getRecord, "Position"));
                    signOfObject.put("Employer", getString(getRecord, "Employer"));
                    signOfObject.put("Date", Common.convertDateToStandardFormat(getString(getRecord, "Date")));
                    // Signatures are read from tempSignoff, unlike the comment images.
                    String signSdCardPath = SdCardFilePaths.SD_CARD_TEMP_PATH+"tempSignoff/"+getString(getRecord, "Path").substring(getString(getRecord, "Path").lastIndexOf("/")+1);

                    String signatureImgPathOutput = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)+jsonTakeFiveObjOnline.getString("FormId").split("-")[1].trim()+"/"+jsonTakeFiveObjOnline.getString("FormId").split("-")[0].trim()+"/"+jsonTakeFiveObjOnline.getString("JobID")+"/Images/Signatures/"+signImgName;

                    // A missing file or a destination outside the temp root leaves Signature
                    // empty, and the row is still listed.
                    if(FileUtil.isFileExist(signSdCardPath) && isInsideFolder(SdCardFilePaths.getFolderPathOutputTemp(syncUserId), signatureImgPathOutput)){
                        signOfObject.put("Signature", signImgName);
                        FileUtil.copyFile(signSdCardPath,signatureImgPathOutput);
                    }else{
                        signOfObject.put("Signature", "");
                    }

                    takeFiveSignOrArray.put(signOfObject);
                }catch (Throwable e){
                    e.printStackTrace();

                }
            }
            jsonTakeFiveObj.put("TF_Sign_Off", takeFiveSignOrArray);

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return jsonTakeFiveObj;
    }

    /*
     * Builds the JSEA request object from the form JSON and the job data, copying the
     * referenced documents and sign-off signature images into the temporary output folder.
     */
    private JSONObject getRequiredJsonJSEAObject(JSONObject jsonFormItem, JSONArray signOffs, JSONArray docs, MyJobs form)
    {
        JSONObject jobSheetObj = new JSONObject();
        try {
            // Online_ModifiedDate comes from the summary record, JS_ModifiedDate from the detail
            // object.
            jobSheetObj.put("Online_ModifiedDate", form.ModifiedDate);
            jobSheetObj.put("JS_ModifiedDate", getString(jsonFormItem, "ModifiedDate"));
            jobSheetObj.put("JS_ModifiedBy", getString(jsonFormItem, "ModifiedBy"));
            jobSheetObj.put("JS_EquipmentID", form.EquipmentID);
            jobSheetObj.put("JS_Equipment", getString(jsonFormItem, "Equipment"));
            jobSheetObj.put("JS_ModelID", form.ModelID);
            jobSheetObj.put("JS_Model", getString(jsonFormItem, "Model"));
            jobSheetObj.put("JS_ModelOther", form.ModelOther);
            jobSheetObj.put("Subject", form.Subject);
            jobSheetObj.put("JS_SerialNo", getString(jsonFormItem, "SerialNo"));
            jobSheetObj.put("SMR", form.SMR);
            jobSheetObj.put("EngineSerialNo", form.EngineSerialNo);
            jobSheetObj.put("JS_Customer_No", getString(jsonFormItem, "CustomerNo"));
            jobSheetObj.put("JS_Customer", getString(jsonFormItem, "Customer"));
            jobSheetObj.put("ContactName", form.ContactName);
            jobSheetObj.put("ContactNumber", form.ContactNumber);
            jobSheetObj.put("ContactEmail", form.ContactEmail);
            jobSheetObj.put("CustomerLocation", form.CustomerLocation);
            jobSheetObj.put("ReportCompletedBy", form.BranchTechnicians);
            jobSheetObj.put("JobID", getString(jsonFormItem, "JobID"));
            jobSheetObj.put("JobListID", form.JobListID);
            jobSheetObj.put("Form_Id", getString(jsonFormItem, "FormId").trim());
            jobSheetObj.put("StatusID", form.StatusID);
            jobSheetObj.put("StatusName", form.StatusName);
            jobSheetObj.put("JS_ID", getString(jsonFormItem, "Id"));
            jobSheetObj.put("JS_CreatedDate", getString(jsonFormItem, "CreatedDate"));
            jobSheetObj.put("JS_CreatedBy", getString(jsonFormItem, "CreatedBy"));
            jobSheetObj.put("JS_ServiceSupervisorID", form.ServiceSupervisorID);
            jobSheetObj.put("JS_ServiceTechnicianID", form.ServiceTechnicianID);
            jobSheetObj.put("ServiceType", form.ServiceType);
            jobSheetObj.put("ServiceTypeID", form.ServiceTypeID);
            jobSheetObj.put("JS_Branch", form.Branch);
            jobSheetObj.put("JS_BranchID", form.BranchID);
            jobSheetObj.put("IsWarrantyRequired", form.IsWarrantyRequired);
            // Employee and supervisor names come from the summary record, already built as "First
            // Last".
            jobSheetObj.put("JS_EmployeeName", form.Technician);
            jobSheetObj.put("JS_Supervisor", form.Supervisor);
            jobSheetObj.put("Take5JSEARequired_ID", getString(jsonFormItem, "Take5ID"));
            jobSheetObj.put("JS_JobDescription", getString(jsonFormItem, "JobDescription"));
            // The job number is the part after the first dash of FormId. A FormId without a dash
            // throws, and the outer catch returns what was filled so far.
            jobSheetObj.put("JS_JobNumber", getString(jsonFormItem, "FormId").split("-")[1].trim());
            jobSheetObj.put("JS_Location", getString(jsonFormItem, "Location"));
            jobSheetObj.put("JS_InitiatedBy", getString(jsonFormItem, "InitiatedBy"));
            jobSheetObj.put("JS_I_Position", getString(jsonFormItem, "InitiatedBy_Position"));
            jobSheetObj.put("JS_ReviewedBy", getString(jsonFormItem, "ReviewedBy"));
            jobSheetObj.put("JS_R_Position", getString(jsonFormItem, "ReviewedBy_Position"));
            jobSheetObj.put("JS_Date", Common.convertDateToStandardFormat(getString(jsonFormItem, "Date")));
            jobSheetObj.put("JS_ValidPeriod_Hours", getString(jsonFormItem, "ValidPeriod_Hrs"));
            jobSheetObj.put("JS_ValidPeriod_Date_From", Common.convertDateToStandardFormat(getString(jsonFormItem, "ValidPeriod_Start")));
            jobSheetObj.put("JS_ValidPeriod_Date_To", Common.convertDateToStandardFormat(getString(jsonFormItem, "ValidPeriod_End")));
            //check permits
            jobSheetObj.put("JS_PERMITSc1_Val", getString(jsonFormItem, "P_Workatheight"));
            jobSheetObj.put("JS_PERMITSc2_Val", getString(jsonFormItem, "P_Hotwork"));
            jobSheetObj.put("JS_PERMITSc3_Val", getString(jsonFormItem, "P_Confinedspace"));
            jobSheetObj.put("JS_PERMITSc4_Val", getString(jsonFormItem, "P_ATCW"));
            jobSheetObj.put("JS_PERMITSc5_Val", getString(jsonFormItem, "P_PTW"));
            //check licences
            jobSheetObj.put("JS_LICENSESc1_Val", getString(jsonFormItem, "L_MobilePlant_MovetoTest"));
            jobSheetObj.put("JS_LICENSESc2_Val", getString(jsonFormItem, "L_Dogman"));
            jobSheetObj.put("JS_LICENSESc3_Val", getString(jsonFormItem, "L_Rigger"));
            jobSheetObj.put("JS_LICENSESc4_Val", getString(jsonFormItem, "L_Highrisk"));
            jobSheetObj.put("JS_LICENSES_Other", getString(jsonFormItem, "L_Other"));
            //check ppe
            //Mandatory
            jobSheetObj.put("JS_M_PPE_Val_Boots", getString(jsonFormItem, "M_PPE_Boots"));
            jobSheetObj.put("JS_M_PPE_Val_Glasses", getString(jsonFormItem, "M_PPE_Glasses"));
            jobSheetObj.put("JS_M_PPE_Val_LongandLong", getString(jsonFormItem, "M_PPE_LongandLong"));
            jobSheetObj.put("JS_M_PPE_Val_HiVis", getString(jsonFormItem, "M_PPE_HiVis"));
            //Additional
            jobSheetObj.put("JS_A_PPE_Val_Gloves", getString(jsonFormItem, "A_PPE_Gloves"));
            jobSheetObj.put("JS_A_PPE_Val_FaceShield", getString(jsonFormItem, "A_PPE_FaceShield"));
            jobSheetObj.put("JS_A_PPE_Val_Hanging", getString(jsonFormItem, "A_PPE_Hanging"));
            jobSheetObj.put("JS_A_PPE_Val_Hearing", getString(jsonFormItem, "A_PPE_Hearing"));
            jobSheetObj.put("JS_A_PPE_Val_Helmet", getString(jsonFormItem, "A_PPE_Helmet"));
            jobSheetObj.put("JS_A_PPE_Val_Apron", getString(jsonFormItem, "A_PPE_Apron"));
            jobSheetObj.put("JS_A_PPE_Val_Dustmask", getString(jsonFormItem, "A_PPE_DustMask"));
            jobSheetObj.put("JS_A_PPE_Val_Respirator", getString(jsonFormItem, "A_PPE_Respirator"));
            jobSheetObj.put("JS_A_PPE_Val_Fullface", getString(jsonFormItem, "A_PPE_FullFace"));
            jobSheetObj.put("JS_A_PPE_Val_SCBA", getString(jsonFormItem, "A_PPE_SCBA"));
            jobSheetObj.put("JS_A_PPE_Val_Welding", getString(jsonFormItem, "A_PPE_Welding"));
            jobSheetObj.put("JS_A_PPE_Other", getString(jsonFormItem, "A_PPE_Others"));
            //Personal qualification/s required to carry out the job:
            jobSheetObj.put("JS_PersonalQualifications", getString(jsonFormItem, "PersonalQualifications"));
            //JSON Array of Safe Work Method/Steps:
            JSONArray riskScoreItems = new JSONArray();
            //JSON Array of documents Referenced:
            JSONArray referencedDocsItems = new JSONArray();
            //JSON Array of Sign off:
            JSONObject tempObj;
            JSONArray signOffsItems = new JSONArray();
            // JSEA_Items is read with getJSONArray at the start of this try, so when it is missing
            // none of the risk, sign-off or document arrays are added and the temp folder is not
            // cleared.
            try {
                //parse for Safe Work Method/Steps:
                JSONArray workDetailsItems = jsonFormItem.getJSONArray("JSEA_Items");
                for (int i = 0; i < workDetailsItems.length(); i++) {
                    tempObj = new JSONObject();
                    try {
                        JSONObject workDetailsObj = workDetailsItems.getJSONObject(i);
                        JSONObject obj = new JSONObject();
                        obj.put("JobRequirements", getString(workDetailsObj, "JobRequirements"));
                        obj.put("Hazards", getString(workDetailsObj, "Hazards"));
                        obj.put("RiskScore_L", getString(workDetailsObj, "RiskScoreL"));
                        obj.put("RiskScore_C", getString(workDetailsObj, "RiskScoreC"));
                        obj.put("RiskScore_RR", getString(workDetailsObj, "RiskScoreRR"));
                        obj.put("SafeWorkMethod", getString(workDetailsObj, "SafeWorkMethod"));

                        // The true flags are joined with ", " in a fixed order: Elimination and
                        // PPE both true give "Elimination, PPE", and none true gives "".
                        String controlType = "";
                        if (getString(workDetailsObj, "CT_Elimination").trim().equalsIgnoreCase("true"))
                            controlType += "Elimination";
                        if (getString(workDetailsObj, "CT_Substitute").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "Substitute";
                        }
                        if (getString(workDetailsObj, "CT_Isolate").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "Isolate";
                        }
                        if (getString(workDetailsObj, "CT_Engineering").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "Engineering";
                        }
                        if (getString(workDetailsObj, "CT_Administration").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "Administration";
                        }
                        if (getString(workDetailsObj, "CT_PPE").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "PPE";
                        }

                        obj.put("ControlType", controlType);
                        obj.put("ResidualRisk_L", getString(workDetailsObj, "ResidualRiskL"));
                        obj.put("ResidualRisk_C", getString(workDetailsObj, "ResidualRiskC"));
                        obj.put("ResidualRisk_RR", getString(workDetailsObj, "ResidualRiskRR"));
                        riskScoreItems.put(obj);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }

                //parse for all 'Sign off:'
                for (int i = 0; i < signOffs.length(); i++) {
                    tempObj = new JSONObject();
                    try {
                        // The signOffs array here is the job's images array, so signature files
                        // are looked up in tempImages.
                        JSONObject signOffsObj = signOffs.getJSONObject(i);
                        JSONObject obj = new JSONObject();
                        obj.put("Name", getString(signOffsObj, "Name"));
                        obj.put("Position", getString(signOffsObj, "Position"));
                        obj.put("Employer", getString(signOffsObj, "Employer"));
                        obj.put("Date", Common.convertDateToStandardFormat(getString(signOffsObj, "Date")));
                        String tempFile = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(signOffsObj, "Path").substring(getString(signOffsObj, "Path").lastIndexOf("/") + 1);
                        // Files are named by position, so the first sign-off gets
                        // JSEASignThumbnail_0.png under images/.
                        String destFile = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonFormItem.getString("FormId").split("-")[1].trim() + "/" + jsonFormItem.getString("FormId").split("-")[0].trim() + "/" + jsonFormItem.getString("JobID") + "/images/JSEASignThumbnail_" + i + ".png";
                        // A destination outside the output temp root throws, and the catch below
                        // drops that sign-off.
                        if (!isInsideFolder(SdCardFilePaths.getFolderPathOutputTemp(syncUserId), destFile))
                            throw new IOException("Invalid signature destination: " + destFile);
                        if (FileUtil.isFileExist(tempFile)) {
                            obj.put("Signature", "JSEASignThumbnail_" + i + ".png");
                            FileUtil.copyFile(tempFile, destFile);
                        } else
                            obj.put("Signature", "");
                        signOffsItems.put(obj);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                //parse for all 'Documents Referenced'
                JSONObject docsObj;
                JSONObject obj;
                String tempFile;
                String destFolder = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonFormItem.getString("FormId").split("-")[1].trim() + "/" + jsonFormItem.getString("FormId").split("-")[0].trim() + "/" + jsonFormItem.getString("JobID") + "/doc/";
                FileUtil.createDirectoriesInSDCard(destFolder);
                for (int i = 0; i < docs.length(); i++) {
                    tempObj = new JSONObject();
                    try {
                        docsObj = docs.getJSONObject(i);
                        obj = new JSONObject();
                        String fileName = getString(docsObj, "Name");
                        tempFile = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempDocs/" + getString(docsObj, "Path").substring(getString(docsObj, "Path").lastIndexOf("/") + 1);
                        String destFile = destFolder + fileName;
                        // The name must resolve below both the doc folder and the output temp
                        // root; otherwise the document is dropped with no entry.
                        if (!isInsideFolder(destFolder, destFile) || !isInsideFolder(SdCardFilePaths.getFolderPathOutputTemp(syncUserId), destFile))
                            throw new IOException("Invalid document name: " + fileName);
                        obj.put("fileName", fileName);
                        try {
                            // The file type is the part after the last dot, so "report.pdf"
                            // gives "pdf". A name without a dot throws, and the type becomes "".
                            String[] nameSpl = fileName.split("\\.(?=[^.]*$)");
                            obj.put("fileType", nameSpl[1]);
                        } catch (Throwable e) {
                            obj.put("fileType", "");
                        }
                        FileUtil.copyFile(tempFile, destFile);
                        referencedDocsItems.put(obj);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                jobSheetObj.put("JS_Risk_Score", riskScoreItems);
                jobSheetObj.put("JS_Referenced_Docs", referencedDocsItems);
                jobSheetObj.put("JS_Sign_Off", signOffsItems);
                // The unpacked temp files are removed only after every list has been built.
                FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + "temp"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jobSheetObj;
    }

    /**
     * Builds the condition report JSON shared by CR, PM and NM jobs: simple fields, sign-offs,
     * comments with their images, bushing and track shoe images, a cover image, service checks and
     * referenced documents, copying the files into the job folder. A failing sign-off, comment or
     * document drops only that item; a failure elsewhere returns the object built so far.
     */
    private JSONObject getRequiredJsonConditionReport(JSONObject jsonCR, JSONArray jsonImages, JSONArray referencedDocs, JSONArray jsonSignOff, MyJobs myJobs) {

        // Comments with these QuestionIDs are not listed as comments; their matching images go
        // into the BushingImages and TrackShoeImages arrays instead.
        final String QUESTION_ID_BUSHING_IMAGE = "BushingImages";
        final String QUESTION_ID_TRACK_SHOE_IMAGE = "TrackShoeImages";

        JSONObject jsonObjRequiredCR = new JSONObject();

        try {

            jsonObjRequiredCR.put("Online_ModifiedDate",myJobs.ModifiedDate );
            //region Put Simple Values to JsonObjectRequired
            jsonObjRequiredCR.put("ModifiedDate", getString(jsonCR, "ModifiedDate"));
            jsonObjRequiredCR.put("ModifiedBy", getString(jsonCR, "ModifiedBy"));
            jsonObjRequiredCR.put("EquipmentID", myJobs.EquipmentID);
            jsonObjRequiredCR.put("Equipment", getString(jsonCR, "Equipment"));
            jsonObjRequiredCR.put("ModelID", myJobs.ModelID);
            jsonObjRequiredCR.put("Model", getString(jsonCR, "Model"));
            jsonObjRequiredCR.put("ModelOther", myJobs.ModelOther);
            jsonObjRequiredCR.put("Subject",getString(jsonCR, "Subject"));
            jsonObjRequiredCR.put("SerialNo",getString(jsonCR, "SerialNo"));
            jsonObjRequiredCR.put("SMR", getString(jsonCR, "SMR"));
            jsonObjRequiredCR.put("EngineSerialNo", getString(jsonCR, "EngineSerialNo"));
            jsonObjRequiredCR.put("CustomerNo",getString(jsonCR,  "CustomerNo"));
            jsonObjRequiredCR.put("CustomerName",getString(jsonCR, "CustomerName"));
            jsonObjRequiredCR.put("ContactName", getString(jsonCR, "ContactName"));
            jsonObjRequiredCR.put("ContactNo", getString(jsonCR, "ContactNo"));
            jsonObjRequiredCR.put("ContactEmail", getString(jsonCR, "ContactEmail"));
            jsonObjRequiredCR.put("MachineLocation",  getString(jsonCR, "MachineLocation"));
            jsonObjRequiredCR.put("Report_Completed_By", getString(jsonCR, "Report_Completed_By"));
            jsonObjRequiredCR.put("JobID",  getString(jsonCR, "JobID"));
            jsonObjRequiredCR.put("JobListID",myJobs.JobListID);
            jsonObjRequiredCR.put("JobNo", getString(jsonCR, "FormId").split("-")[1].trim());
            jsonObjRequiredCR.put("FormId", getString(jsonCR, "FormId").trim());
            jsonObjRequiredCR.put("CR_ID", getString(jsonCR, "Id"));
            jsonObjRequiredCR.put("ShortName",myJobs.ShortName);
            jsonObjRequiredCR.put("StatusID", myJobs.StatusID);
            jsonObjRequiredCR.put("StatusName",myJobs.StatusName);
            jsonObjRequiredCR.put("ServiceSupervisorID",myJobs.ServiceSupervisorID);
            jsonObjRequiredCR.put("ServiceTechnicianID",myJobs.ServiceTechnicianID);
            jsonObjRequiredCR.put("ServiceTechnician",myJobs.Technician);
            jsonObjRequiredCR.put("ServiceSupervisor",myJobs.Supervisor);
            jsonObjRequiredCR.put("Branch",myJobs.Branch);
            jsonObjRequiredCR.put("BranchID", myJobs.BranchID);
            jsonObjRequiredCR.put("ServiceType",myJobs.ServiceType);
            jsonObjRequiredCR.put("ServiceTypeID",myJobs.ServiceTypeID);
            jsonObjRequiredCR.put("IsConditionReportRequired", myJobs.IsConditionReportRequired);
            jsonObjRequiredCR.put("Date", Common.convertDateToStandardFormat(getString(jsonCR, "Date")));
            jsonObjRequiredCR.put("CSSR",getString(jsonCR,"CSSR"));
            jsonObjRequiredCR.put("CSSRID", getString(jsonCR, "CSSRID"));
            jsonObjRequiredCR.put("CreatedDate",getString(jsonCR, "CreatedDate"));
            jsonObjRequiredCR.put("CreatedBy", getString(jsonCR, "CreatedBy"));
            jsonObjRequiredCR.put("RentalReturn",getString(jsonCR,"RentalReturn"));
            jsonObjRequiredCR.put("OVReportRequired",getString(jsonCR,"OVReportRequired"));
            jsonObjRequiredCR.put("ComponentReportComment",  getString(jsonCR, "ComponentReportComment"));
            jsonObjRequiredCR.put("EstimateValue",getString(jsonCR, "EstimateValue"));
            jsonObjRequiredCR.put("FinalEstimate",  getString(jsonCR, "FinalEstimate"));
            jsonObjRequiredCR.put("EstimateCompletedBy",getString(jsonCR, "EstimateCompletedBy"));
            jsonObjRequiredCR.put("EstimateCompletedByID", getString(jsonCR, "EstimateCompletedByID"));
            jsonObjRequiredCR.put("Decision", getString(jsonCR, "Decision"));
            jsonObjRequiredCR.put("DecisionID", getString(jsonCR, "DecisionID"));
            jsonObjRequiredCR.put("DatePromised", Common.convertDateToStandardFormat(getString(jsonCR,  "DatePromised")));
            jsonObjRequiredCR.put("DatePlanned", Common.convertDateToStandardFormat(getString(jsonCR,  "DatePlanned")));
            jsonObjRequiredCR.put("QuoteValue",  getString(jsonCR, "QuoteValue"));
            jsonObjRequiredCR.put("QuoteNumber", getString(jsonCR, "QuoteNumber"));
            jsonObjRequiredCR.put("isKMCUser",  getString(jsonCR, "isKMCUser"));
            jsonObjRequiredCR.put("isSentToRental_FromSup",  getString(jsonCR, "isSentToRental_FromSup"));


            // Text flags become "1" or "0" ignoring case, so "TRUE" gives "1"; anything else,
            // including a missing value, gives "".
            String strEstimateCompleted = getString(jsonCR,  "EstimateCompleted");
            if (strEstimateCompleted.equalsIgnoreCase("true"))
                jsonObjRequiredCR.put("EstimateCompleted", "1");
            else if (strEstimateCompleted.equalsIgnoreCase("false"))
                jsonObjRequiredCR.put("EstimateCompleted", "0");
            else
                jsonObjRequiredCR.put("EstimateCompleted", "");

            strEstimateCompleted = getString(jsonCR, "EstimationReportExplained");
            if (strEstimateCompleted.equalsIgnoreCase("true"))
                jsonObjRequiredCR.put("EstimationReportExplained", "1");
            else if (strEstimateCompleted.equalsIgnoreCase("false"))
                jsonObjRequiredCR.put("EstimationReportExplained", "0");
            else
                jsonObjRequiredCR.put("EstimationReportExplained", "");


            strEstimateCompleted = getString(jsonCR, "HandRailsFitted");
            if (strEstimateCompleted.equalsIgnoreCase("true"))
                jsonObjRequiredCR.put("HandRailsFitted", "1");
            else if (strEstimateCompleted.equalsIgnoreCase("false"))
                jsonObjRequiredCR.put("HandRailsFitted", "0");
            else
                jsonObjRequiredCR.put("HandRailsFitted", "");



            JSONObject machineFixedOnFirstVisitOptionNameObj = new JSONObject(JSValues.MACHINE_FIXED_ON_FIRST_VISIT_OPTIONS);

            jsonObjRequiredCR.put("Is_Machine_Fixed_On_First_Visit", getString(jsonCR,  "Is_Machine_Fixed_On_First_Visit"));
            String Machine_Fixed_On_First_Visit_Option = getString(jsonCR,  "Machine_Fixed_On_First_Visit_Option");
            jsonObjRequiredCR.put("Machine_Fixed_On_First_Visit_Option", Machine_Fixed_On_First_Visit_Option);
            // The option code is looked up as a key for its display name; an unknown code gives
            // "".
            jsonObjRequiredCR.put("Machine_Fixed_On_First_Visit_OptionName", getString(machineFixedOnFirstVisitOptionNameObj, Machine_Fixed_On_First_Visit_Option));
            jsonObjRequiredCR.put("Machine_Fixed_On_First_Visit_Option_Comments", getString(jsonCR,  "Machine_Fixed_On_First_Visit_Option_Comments"));


            jsonObjRequiredCR.put("SelectedServiceCheck", getString(jsonCR, "SelectedServiceCheck"));

            jsonObjRequiredCR.put("Comments",getString(jsonCR, "Comments"));

            jsonObjRequiredCR.put("AdHocJobNo", getString(jsonCR, "AdHocJobNo"));
            jsonObjRequiredCR.put("IsResubmit", getString(jsonCR, "IsResubmit"));
            jsonObjRequiredCR.put("CR_check_jobIsResubmit", getString(jsonCR, "CR_check_jobIsResubmit"));

            //endregion

            //region SignOff

            JSONArray jsonArraySignOff = new JSONArray();
            JSONArray jsonArrSignOffFinal = new JSONArray();

            for (int i = 0; i < jsonSignOff.length(); i++) {
                try {
                    JSONObject jsonSignOffObj = jsonSignOff.getJSONObject(i);
                    JSONObject jsonObjSignOff = new JSONObject();

                    jsonObjSignOff.put("Name", getString(jsonSignOffObj, "Name"));
                    jsonObjSignOff.put("Position",getString(jsonSignOffObj, "Position"));
                    jsonObjSignOff.put("Employer",getString(jsonSignOffObj,  "Employer"));
                    jsonObjSignOff.put("Date", Common.convertDateToStandardFormat( getString(jsonSignOffObj, "Date")));

                    // Signatures come from tempSignoff and are numbered by row, so the third row
                    // gets images/signatures/SignatureThumbnail_2.png.
                    String srcPathSignature = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempSignoff/" + getString(jsonSignOffObj, "Path").substring(getString(jsonSignOffObj, "Path").lastIndexOf("/") + 1);
                    String destPathSignature = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                            jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/signatures/SignatureThumbnail_" + i + ".png";

                    if (FileUtil.isFileExist(srcPathSignature)) {
                        jsonObjSignOff.put("Signature", "SignatureThumbnail_" + i + ".png");
                        FileUtil.copyFile(srcPathSignature, destPathSignature);
                    } else {
                        jsonObjSignOff.put("Signature", "");
                    }

                    jsonArraySignOff.put(jsonObjSignOff);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            jsonObjRequiredCR.put("SR_Sign_Off", jsonArraySignOff);
            //endregion

            //region CR Comments
            JSONArray jsonArrCRCommentsFinal = new JSONArray();
            // getJsonArray gives an empty array when CR_Comments is missing, so the loop then adds
            // nothing.
            JSONArray jsonArrCRComments = getJsonArray(jsonCR, "CR_Comments");

            JSONArray jsonArrRequiredCRComments = new JSONArray();
            JSONArray jsonArrRequiredBushingImages = new JSONArray();
            JSONArray jsonArrRequiredTrackShoeImages = new JSONArray();

            // Each image row is matched to a comment by CommentsID, and an image with an empty
            // CommentsID never matches. A comment at position 2 with CommentsID "15" and images at
            // positions 0 and 4 carrying "15" produces CR_CommentsSection_2_Image_0.png and
            // CR_CommentsSection_2_Image_4.png.
            for (int i = 0; i < jsonArrCRComments.length(); i++) {
               JSONObject jsonObjCRComments = new JSONObject();

                try {
                    JSONObject jsonObjCRCommentsData = jsonArrCRComments.getJSONObject(i);
                    String questionId = getString(jsonObjCRCommentsData, "QuestionID");
                    String commentId = getString(jsonObjCRCommentsData, "CommentsID");

                    if (questionId.equalsIgnoreCase(QUESTION_ID_TRACK_SHOE_IMAGE)) {
                        for (int j = 0; j < jsonImages.length(); j++) {
                            JSONObject jsonObjCommentsImg = new JSONObject();

                            jsonObjCommentsImg = jsonImages.getJSONObject(j);
                            String comment_Id = getString(jsonObjCommentsImg, "CommentsID");

                            if (!comment_Id.equalsIgnoreCase("") && comment_Id.equalsIgnoreCase(commentId)) {
                                JSONObject jsonTrackShoeImages = new JSONObject();
                                // Named TrackShoeImages_<commentId>_<image index>.png, for example
                                // TrackShoeImages_15_4.png.
                                String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(jsonObjCommentsImg, "Path").substring(getString(jsonObjCommentsImg, "Path").lastIndexOf("/") + 1);
                                String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                                        jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/comments/TrackShoeImages_" + commentId + "_" + j + ".png";

                                if (FileUtil.isFileExist(srcPath)) {
                                    jsonTrackShoeImages.put("ImageName", "TrackShoeImages_" + commentId + "_" + j + ".png");
                                    FileUtil.copyFile(srcPath, destPath);
                                } else {
                                    jsonTrackShoeImages.put("ImageName", "");
                                }

                                jsonTrackShoeImages.put("Image", "");
                                jsonTrackShoeImages.put("CommentsID", commentId);
                                jsonTrackShoeImages.put("QuestionID", questionId);

                                jsonArrRequiredTrackShoeImages.put(jsonTrackShoeImages);
                            }
                        }
                    } else if (questionId.equalsIgnoreCase(QUESTION_ID_BUSHING_IMAGE)) {
                        for (int j = 0; j < jsonImages.length(); j++) {
                            JSONObject jsonObjCommentsImg = new JSONObject();
                            jsonObjCommentsImg = jsonImages.getJSONObject(j);

                            String comment_Id = getString(jsonObjCommentsImg, "CommentsID");

                            if (!comment_Id.equalsIgnoreCase("") && comment_Id.equalsIgnoreCase(commentId)) {
                                JSONObject jsonBushingImages = new JSONObject();

                                String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(jsonObjCommentsImg, "Path").substring(getString(jsonObjCommentsImg, "Path").lastIndexOf("/") + 1);
                                String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                                        jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/comments/BushingImages_" + commentId + "_" + j + ".png";

                                if (FileUtil.isFileExist(srcPath)) {
                                    jsonBushingImages.put("ImageName", "BushingImages_" + commentId + "_" + j + ".png");
                                    FileUtil.copyFile(srcPath, destPath);
                                } else {
                                    jsonBushingImages.put("ImageName", "");
                                }

                                jsonBushingImages.put("Image", "");
                                jsonBushingImages.put("CommentsID", commentId);
                                jsonBushingImages.put("QuestionID", questionId);

                                jsonArrRequiredBushingImages.put(jsonBushingImages);
                            }
                        }

                    } else {
                        // The server's Category is stored as Decision and its Comment as Damage.
                        jsonObjCRComments.put("Decision", getString(jsonObjCRCommentsData, "Category"));
                        jsonObjCRComments.put("Component", getString(jsonObjCRCommentsData, "Component"));
                        jsonObjCRComments.put("QuestionID", getString(jsonObjCRCommentsData, "QuestionID"));
                        jsonObjCRComments.put("Damage", getString(jsonObjCRCommentsData, "Comment"));
                        jsonObjCRComments.put("StandardJobTaskHeader", getString(jsonObjCRCommentsData, "StandardJobTaskHeader"));
                        jsonObjCRComments.put("DefectsDecision", getString(jsonObjCRCommentsData, "DefectsDecision"));


                        JSONArray jsonArrCommentsImages = new JSONArray();

                        for (int j = 0; j < jsonImages.length(); j++) {
                            JSONObject jsonObjCommentsImg = new JSONObject();
                            jsonObjCommentsImg = jsonImages.getJSONObject(j);
                            String comment_Id = getString(jsonObjCommentsImg, "CommentsID");

                            if (!comment_Id.equalsIgnoreCase("") && comment_Id.equalsIgnoreCase(commentId)) {
                                JSONObject jsonObjCommentImagesData = new JSONObject();

                                String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(jsonObjCommentsImg, "Path").substring(getString(jsonObjCommentsImg, "Path").lastIndexOf("/") + 1);
                                String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                                        jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/comments/CR_CommentsSection_" + i + "_Image_" + j + ".png";

                                if (FileUtil.isFileExist(srcPath)) {
                                    jsonObjCommentImagesData.put("ImageName", "CR_CommentsSection_" + i + "_Image_" + j + ".png");
                                    FileUtil.copyFile(srcPath, destPath);
                                } else {
                                    jsonObjCommentImagesData.put("ImageName", "");
                                }

                                jsonObjCommentImagesData.put("Image", "");
                                jsonObjCommentImagesData.put("CommentsID", getString(jsonObjCommentsImg, "CommentsID"));
                                jsonArrCommentsImages.put(jsonObjCommentImagesData);
                            }
                        }

                        jsonObjCRComments.put("Images", jsonArrCommentsImages);
                        jsonArrCRCommentsFinal.put(jsonObjCRComments);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

            jsonObjRequiredCR.put("CR_Comments", jsonArrCRCommentsFinal);
            jsonObjRequiredCR.put("BushingLHS",getString(jsonCR, "BushingLHS"));
            jsonObjRequiredCR.put("BushingRHS", getString(jsonCR, "BushingRHS"));
            jsonObjRequiredCR.put("TrackShoeLHS",getString(jsonCR,  "TrackShoeLHS"));
            jsonObjRequiredCR.put("TrackShoeRHS",getString(jsonCR, "TrackShoeRHS"));
            jsonObjRequiredCR.put("BushingComments", getString(jsonCR, "BushingComments"));
            jsonObjRequiredCR.put("TrackShoeComments",getString(jsonCR,  "TrackShoeComments"));
            jsonObjRequiredCR.put("BushingImages", jsonArrRequiredBushingImages);
            jsonObjRequiredCR.put("TrackShoeImages", jsonArrRequiredTrackShoeImages);
            jsonObjRequiredCR.put("UnitNumber", myJobs.UnitNumber);
            // Questions is copied as a nested object, or as an empty one when absent.
            jsonObjRequiredCR.put("Questions", getJsonObject(jsonCR, "Questions"));

            //endregion

            // Add CustomCoverImage; the first custom cover photo whose file exists is used
            String customCoverImage = "";
            for (int i = 0; i < jsonImages.length(); i++) {
                JSONObject jsonImage = new JSONObject();
                jsonImage = jsonImages.getJSONObject(i);

                String commentsId = getString(jsonImage, "CommentsID");
                String imageName = getString(jsonImage, "ImageName");
                // The cover row is the one with CommentsID "-1" and ImageName "CustomCoverPhoto";
                // a matching row whose file is missing does not stop the search.
                if (commentsId.equalsIgnoreCase("-1") && imageName.equalsIgnoreCase("CustomCoverPhoto")) {
                    String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(jsonImage, "Path").substring(getString(jsonImage, "Path").lastIndexOf("/") + 1);
                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                            jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/CustomCover/CustomCoverImage.png";

                    if (FileUtil.isFileExist(srcPath)) {
                        customCoverImage = "CustomCoverImage.png";
                        FileUtil.copyFile(srcPath, destPath);
                        break;
                    }
                }

            }
            jsonObjRequiredCR.put("CustomCoverImage", customCoverImage);

            //region Service Checks

            JSONArray jsonArrServiceChecks = new JSONArray();
            JSONArray jsonArrServiceChecksFinal = new JSONArray();
            jsonArrServiceChecks = getJsonArray(jsonCR, "ServiceChecks");

            // Every listed check is stored as ticked. A row that is not an object throws into the
            // outer catch and ends the build.
            for (int i = 0; i < jsonArrServiceChecks.length(); i++) {
                JSONObject jsonServiceChecks = new JSONObject();

                jsonServiceChecks.put("ServiceCheckID", getString(jsonArrServiceChecks.getJSONObject(i), "ServiceCheckID"));
                jsonServiceChecks.put("ServiceCheckComment", getString(jsonArrServiceChecks.getJSONObject(i), "ServiceCheckComment"));
                jsonServiceChecks.put("ServiceCheckCheckbox", "true");
                jsonServiceChecks.put("TaskCategory", getString(jsonArrServiceChecks.getJSONObject(i), "TaskCategory"));
                jsonServiceChecks.put("TaskDescription",  getString(jsonArrServiceChecks.getJSONObject(i), "TaskDescription"));
                jsonServiceChecks.put("ServiceCheckType",  getString(jsonArrServiceChecks.getJSONObject(i), "ServiceCheckType"));

                jsonArrServiceChecksFinal.put(jsonServiceChecks);
            }


            jsonObjRequiredCR.put("ServiceChecks", jsonArrServiceChecksFinal);


            //endregion

            //region Referenced Docs

            JSONArray jsonArrReferencedDocs = new JSONArray();
            // Documents go into doc/ under the job folder, created before the loop.
            String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                    jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/doc/";
            FileUtil.createDirectoriesInSDCard(destPath);

            for (int i = 0; i < referencedDocs.length(); i++) {

                try {
                    JSONObject jsonObjDocs = referencedDocs.getJSONObject(i);
                    JSONObject jsonOb = new JSONObject();
                    String fileName = getString(jsonObjDocs, "Name");

                    String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempDocs/" + getString(jsonObjDocs, "Path").substring(getString(jsonObjDocs, "Path").lastIndexOf("/") + 1);
                    String path = destPath + fileName;

                    // A Name that resolves outside doc/ is skipped with no entry and no copy; a
                    // canonicalisation error goes to the catch below.
                    if (!isInsideFolder(destPath, path)) {
                        continue;
                    }

                    jsonOb.put("fileName", fileName);

                    try {
                        // fileType is the segment after the last dot, so "report.pdf" gives
                        // "pdf". A name without a dot throws on the index, and the catch then
                        // stores "".
                        String[] type = fileName.split("\\.(?=[^.]*$)");
                        jsonOb.put("fileType", type[1]);
                    } catch (Throwable eT) {
                        jsonOb.put("fileType", "");
                    }

                    FileUtil.copyFile(srcPath, path);
                    jsonArrReferencedDocs.put(jsonOb);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            jsonObjRequiredCR.put("ED_Referenced_Docs", jsonArrReferencedDocs);


            //endregion
            return jsonObjRequiredCR;

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached after a failure: the partly filled object is returned, and saveJobsToDevice
        // writes it if it is not empty.
        return jsonObjRequiredCR;
    }

    /**
     * Builds the final inspection JSON for a downloaded job and copies its comment images,
     * cover image, documents and signatures into the job's output folder.
     */
    private JSONObject getRequiredJsonFinalInspection(JSONObject parent, final JSONArray mArrayFIR_CommentsImages, final JSONArray mArrayFIR_Docs, final JSONArray mArraySignature, MyJobs myjobs){

        JSONObject FinalInspObj;
        JSONArray mNewArrayFIR_Comments;

        FinalInspObj = new JSONObject();
        mNewArrayFIR_Comments = new JSONArray();

        try{
            FinalInspObj.put("JobID", getString(parent, "JobID"));
            FinalInspObj.put("JobListID", myjobs.JobListID);
            FinalInspObj.put("StatusID", myjobs.StatusID);
            FinalInspObj.put("StatusName", myjobs.StatusName);
            FinalInspObj.put("FIR_ID", getString(parent, "Id"));
            FinalInspObj.put("ModifiedDate", getString(parent, "ModifiedDate"));
            FinalInspObj.put("ModifiedBy", getString(parent, "ModifiedBy"));
            FinalInspObj.put("Online_ModifiedDate", myjobs.ModifiedDate);
            FinalInspObj.put("CreatedDate", getString(parent, "CreatedDate"));
            FinalInspObj.put("CreatedBy", getString(parent, "CreatedBy"));
            FinalInspObj.put("EngineSerialNo", getString(parent, "EngineSerialNo"));
            FinalInspObj.put("ServiceSupervisorID", myjobs.ServiceSupervisorID);
            FinalInspObj.put("ServiceSupervisor", myjobs.Supervisor);
            FinalInspObj.put("ContactName", getString(parent, "ContactName"));
            FinalInspObj.put("ContactNo", getString(parent, "ContactNo"));
            FinalInspObj.put("AdHocJobNo", getString(parent, "AdHocJobNo"));
            FinalInspObj.put("FIR_check_jobIsResubmit", getString(parent, "FIR_check_jobIsResubmit"));
            FinalInspObj.put("SelectedServiceCheck", getString(parent, "SelectedServiceCheck"));
            FinalInspObj.put("Subject", getString(parent, "Subject"));
            FinalInspObj.put("isSentToSup_OneTwoThree", myjobs.isSentToSup_OneTwoThree);
            FinalInspObj.put("isSentToRental_OneTwo", myjobs.isSentToRental_OneTwo);
            FinalInspObj.put("isSentToRental_FromSup_OneTwoThree", myjobs.isSentToRental_FromSup_OneTwoThree);
            FinalInspObj.put("isEstimatorSubmission", myjobs.isEstimatorSubmission);

            // The job number is the part of FormId after the first dash; a FormId without a dash
            // throws into the outer catch.
            FinalInspObj.put("JobNo", getString(parent, "FormId").split("-")[1].trim());
            FinalInspObj.put("FormId", getString(parent, "FormId").trim());
            FinalInspObj.put("CustomerName", getString(parent, "CustomerName"));
            FinalInspObj.put("MachineLocation", getString(parent, "MachineLocation"));
            FinalInspObj.put("Baseplan_Agreement_No", getString(parent, "Baseplan_Agreement_No"));
            FinalInspObj.put("Report_Completed_By", getString(parent, "Report_Completed_By"));
            FinalInspObj.put("ContactEmail", getString(parent, "ContactEmail"));
            FinalInspObj.put("EquipmentID", myjobs.EquipmentID);
            FinalInspObj.put("Equipment", getString(parent, "Equipment"));
            FinalInspObj.put("ModelID", myjobs.ModelID);
            FinalInspObj.put("Model", getString(parent, "Model"));
            FinalInspObj.put("ModelOther", myjobs.ModelOther);
            FinalInspObj.put("SerialNo", getString(parent, "SerialNo"));
            FinalInspObj.put("SMR", getString(parent, "SMR"));
            FinalInspObj.put("ServiceType", myjobs.ServiceType);
            FinalInspObj.put("ServiceTypeID", myjobs.ServiceTypeID);
            FinalInspObj.put("ServiceTechnicianID", myjobs.ServiceTechnicianID);
            FinalInspObj.put("ServiceTechnician", myjobs.Technician);
            FinalInspObj.put("Branch", myjobs.Branch);
            FinalInspObj.put("BranchID", myjobs.BranchID);
            FinalInspObj.put("Date", Common.convertDateToStandardFormat(getString(parent, "Date")));
            FinalInspObj.put("CustomerNo", getString(parent, "CustomerNo"));
            FinalInspObj.put("MachineReturnDate", Common.convertDateToStandardFormat(getString(parent, "MachineReturnDate")));
            FinalInspObj.put("DispatchDate", Common.convertDateToStandardFormat(getString(parent, "DispatchDate")));

            // Text flags become "1", "0" or "" as in the other builders, and the same pattern
            // repeats for every flag below.
            if(getString(parent, "IsDamageExcessiveWearEvident").equalsIgnoreCase("true")){
                FinalInspObj.put("IsDamageExcessiveWearEvident", "1");
            }else{
                if(getString(parent, "IsDamageExcessiveWearEvident").equalsIgnoreCase("false")){
                    FinalInspObj.put("IsDamageExcessiveWearEvident", "0");
                }else{
                    FinalInspObj.put("IsDamageExcessiveWearEvident", "");
                }
            }
            if(getString(parent, "MinorDefectsStillPresent").equalsIgnoreCase("true")){
                FinalInspObj.put("MinorDefectsStillPresent", "1");
            }else{
                if(getString(parent, "MinorDefectsStillPresent").equalsIgnoreCase("false")){
                    FinalInspObj.put("MinorDefectsStillPresent", "0");
                }else{
                    FinalInspObj.put("MinorDefectsStillPresent", "");
                }
            }
            FinalInspObj.put("Questions", getJsonObject(parent, "Questions"));

            JSONObject mTempJsonComments;
            JSONArray mDamageImages = new JSONArray();
            JSONArray mFIR_Comments = new JSONArray();
            JSONObject mTempImagesJsonObj;
            JSONArray mTempImages;

            // Comment rows come from FIR_Comments in the detail object; a missing key gives an
            // empty array.
            mDamageImages = getJsonArray(parent, "FIR_Comments");
            // Both names refer to the same array, so comments put into mFIR_Comments end up in
            // mNewArrayFIR_Comments as well.
            mFIR_Comments = mNewArrayFIR_Comments;

            // For comment z, every image with the same non-empty CommentsID is copied as
            // FIR_CommentsSection_<z>_Image_<y>.png, where y is the image's position in the whole
            // list.
            for(int z=0; z<mDamageImages.length(); z++){
                // a failing comment is skipped, the others are still added
                try{
                    mTempJsonComments = new JSONObject();
                    mTempJsonComments.put("Decision", getString(mDamageImages.getJSONObject(z), "Category"));
                    mTempJsonComments.put("Component", getString(mDamageImages.getJSONObject(z), "Component"));
                    mTempJsonComments.put("Damage", getString(mDamageImages.getJSONObject(z), "Comment"));

                    mTempImages = new JSONArray();
                    for(int y=0; y<mArrayFIR_CommentsImages.length(); y++){
                        mTempImagesJsonObj = new JSONObject();
                        String mNewCommentsID = getString(mArrayFIR_CommentsImages.getJSONObject(y), "CommentsID");
                        String mOldCommentsID = getString(mDamageImages.getJSONObject(z), "CommentsID");
                        if(!mNewCommentsID.equalsIgnoreCase("")){
                            if(mNewCommentsID.equalsIgnoreCase(mOldCommentsID)){
                                String mCommentsSdCard_FilePath = "";
                                String mCommentsImageName = "";

                                mCommentsSdCard_FilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(mArrayFIR_CommentsImages.getJSONObject(y), "Path").substring(getString(mArrayFIR_CommentsImages.getJSONObject(y), "Path").lastIndexOf("/")+1);
                                String mCommentsMobile_FilePath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + parent.getString("FormId").split("-")[1].trim() +
                                        "/" + parent.getString("FormId").split("-")[0].trim() + "/" + parent.getString("JobID") + "/images/comments/FIR_CommentsSection_" + z + "_Image_" + y + ".png";

                                if(FileUtil.isFileExist(mCommentsSdCard_FilePath)){
                                    mCommentsImageName = "FIR_CommentsSection_" + z + "_Image_" + y + ".png";
                                    FileUtil.copyFile(mCommentsSdCard_FilePath, mCommentsMobile_FilePath);
                                }else{
                                    mCommentsImageName = "";
                                }
                                mTempImagesJsonObj.put("ImageName", mCommentsImageName);
                                mTempImagesJsonObj.put("Image", "");
                                mTempImagesJsonObj.put("CommentsID", getString(mArrayFIR_CommentsImages.getJSONObject(y), "CommentsID"));
                                mTempImages.put(mTempImagesJsonObj);

                            }
                        }
                    }
                    mTempJsonComments.put("Images", mTempImages);
                    mFIR_Comments.put(mTempJsonComments);
                }catch(Throwable t){
                    t.printStackTrace();
                }
            }

            FinalInspObj.put("FIR_Comments", mFIR_Comments);

            String mCustomCover_ImageName = "";
            for(int w=0; w<mArrayFIR_CommentsImages.length(); w++){
                // the cover photo is stored with CommentsID -1 and ImageName CustomCoverPhoto

                JSONObject mTempJsonServiceCheckCustomCover = new JSONObject();
                String mServiceCheckID = getString(mArrayFIR_CommentsImages.getJSONObject(w), "CommentsID");
                String mServiceCheckImageName = getString(mArrayFIR_CommentsImages.getJSONObject(w), "ImageName");

                // The first cover row whose file exists is used; rows with the marker but no file
                // are passed over.
                if(mServiceCheckID.equalsIgnoreCase("-1")){
                    if(mServiceCheckImageName.equalsIgnoreCase("CustomCoverPhoto")){
                        String mCustomCoverSdCard_FilePath = "";
                        String mCustomCoverMobile_FilePath = "";
                        mCustomCoverSdCard_FilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(mArrayFIR_CommentsImages.getJSONObject(w), "Path").substring(getString(mArrayFIR_CommentsImages.getJSONObject(w), "Path").lastIndexOf("/")+1);
                        mCustomCoverMobile_FilePath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + parent.getString("FormId").split("-")[1].trim() + "/" + parent.getString("FormId").split("-")[0].trim() + "/" + parent.getString("JobID") + "/images/CustomCover/CustomCoverImage.png";

                        if(FileUtil.isFileExist(mCustomCoverSdCard_FilePath)){
                            mCustomCover_ImageName = "CustomCoverImage.png";
                            FileUtil.copyFile(mCustomCoverSdCard_FilePath, mCustomCoverMobile_FilePath);
                            break;
                        }
                    }
                }
            }
            FinalInspObj.put("CustomCoverImage", mCustomCover_ImageName);

            if(getString(parent, "DefectsFound").equalsIgnoreCase("true")){
                FinalInspObj.put("DefectsFound", "1");
            }else{
                if(getString(parent, "DefectsFound").equalsIgnoreCase("false")){
                    FinalInspObj.put("DefectsFound", "0");
                }else{
                    FinalInspObj.put("DefectsFound", "");
                }
            }
            if(getString(parent, "SendtoBDM").equalsIgnoreCase("true")){
                FinalInspObj.put("SendtoBDM", "1");
            }else{
                if(getString(parent, "SendtoBDM").equalsIgnoreCase("false")){
                    FinalInspObj.put("SendtoBDM", "0");
                }else{
                    FinalInspObj.put("SendtoBDM", "");
                }
            }
            FinalInspObj.put("RentalAdministrator", myjobs.RentalAdministrator);
            FinalInspObj.put("RentalAdministratorID", myjobs.RentalAdministratorID);
            if(getString(parent, "EstimationReportExplained").equalsIgnoreCase("true")){
                FinalInspObj.put("EstimationReportExplained", "1");
            }else{
                if(getString(parent, "EstimationReportExplained").equalsIgnoreCase("false")){
                    FinalInspObj.put("EstimationReportExplained", "0");
                }else{
                    FinalInspObj.put("EstimationReportExplained", "");
                }
            }
            FinalInspObj.put("DeliveryDocketCompleted", getString(parent, "DeliveryDocketCompleted"));
            FinalInspObj.put("EstimateCompletedBy", getString(parent, "EstimateCompletedBy"));
            FinalInspObj.put("EstimateCompletedByID", getString(parent, "EstimateCompletedByID"));
            FinalInspObj.put("Decision", getString(parent, "Decision"));
            FinalInspObj.put("DecisionID", getString(parent, "DecisionID"));
            if(getString(parent, "Over5K").equalsIgnoreCase("true")){
                FinalInspObj.put("Over5K", "1");
            }else{
                if(getString(parent, "Over5K").equalsIgnoreCase("false")){
                    FinalInspObj.put("Over5K", "0");
                }else{
                    FinalInspObj.put("Over5K", "");
                }
            }
            FinalInspObj.put("TargetEstimationDate", Common.convertDateToStandardFormat(getString(parent, "TargetEstimationDate")));
            FinalInspObj.put("QuoteNumber", getString(parent, "QuoteNumber"));
            FinalInspObj.put("QuoteValue", getString(parent, "QuoteValue"));
            if(getString(parent, "QuoteConverted").equalsIgnoreCase("true")){
                FinalInspObj.put("QuoteConverted", "1");
            }else{
                if(getString(parent, "QuoteConverted").equalsIgnoreCase("false")){
                    FinalInspObj.put("QuoteConverted", "0");
                }else{
                    FinalInspObj.put("QuoteConverted", "");
                }
            }

            FinalInspObj.put("NewCaseNo", getString(parent, "NewCaseNo"));
            FinalInspObj.put("PO_Number", getString(parent, "PO_Number"));
            FinalInspObj.put("Case_Invoiced", getString(parent, "Case_Invoiced"));
            FinalInspObj.put("MachineReadyRentalDate", Common.convertDateToStandardFormat(getString(parent, "MachineReadyRentalDate")));
            FinalInspObj.put("DatePromised", Common.convertDateToStandardFormat(getString(parent, "DatePromised")));
            FinalInspObj.put("DatePlanned", Common.convertDateToStandardFormat(getString(parent, "DatePlanned")));
            FinalInspObj.put("CompletionDate", Common.convertDateToStandardFormat(getString(parent, "CompletionDate")));
            FinalInspObj.put("PickUpDate", Common.convertDateToStandardFormat(getString(parent, "PickUpDate")));


            mTempImages = new JSONArray();
            String mDoc_SDCardPath, mDoc_FilePath = "", mDoc_FileName;
            mDoc_SDCardPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + parent.getString("FormId").split("-")[1].trim() + "/" + parent.getString("FormId").split("-")[0].trim() + "/" + parent.getString("JobID") + "/doc/";
            FileUtil.createDirectoriesInSDCard(mDoc_SDCardPath);

            for(int z=0; z<mArrayFIR_Docs.length(); z++){
                // a failing document is skipped, the others are still added
                try{
                    mTempImagesJsonObj = new JSONObject();
                    mDoc_FileName = getString(mArrayFIR_Docs.getJSONObject(z), "Name");
                    mDoc_FilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempDocs" + "/" + getString(mArrayFIR_Docs.getJSONObject(z), "Path").substring(getString(mArrayFIR_Docs.getJSONObject(z), "Path").lastIndexOf("/")+1);
                    String mDoc_ModilePath = mDoc_SDCardPath + mDoc_FileName;
                    // Throws when the Name resolves outside doc/, which drops the document in the
                    // catch below.
                    ensureInsideFolder(mDoc_SDCardPath, mDoc_ModilePath);

                    mTempImagesJsonObj.put("fileName", mDoc_FileName);
                    try{
                        // The type is the part after the last dot, so "plan.pdf" gives "pdf". A
                        // name without a dot fails the index and gets an empty type instead of
                        // dropping the document.
                        mTempImagesJsonObj.put("fileType", mDoc_FileName.split("\\.(?=[^.]*$)")[1]);
                    }catch(Throwable t){
                        mTempImagesJsonObj.put("fileType", "");
                    }
                    FileUtil.copyFile(mDoc_FilePath, mDoc_ModilePath);
                    mTempImages.put(mTempImagesJsonObj);
                }catch(Throwable t){
                    t.printStackTrace();
                }
            }
            FinalInspObj.put("ED_Referenced_Docs", mTempImages);

            JSONObject mSignatureObject;
            JSONArray mSignatureArray = new JSONArray();
            String mSign_FilePath = "", mSign_ModilePath = "";
            for(int z=0; z<mArraySignature.length(); z++){
                // a failing signature is skipped, the others are still added
                try{
                    mSignatureObject = new JSONObject();

                    mSignatureObject.put("Name", getString(mArraySignature.getJSONObject(z), "Name"));
                    mSignatureObject.put("Position", getString(mArraySignature.getJSONObject(z), "Position"));
                    mSignatureObject.put("Employer", getString(mArraySignature.getJSONObject(z), "Employer"));
                    mSignatureObject.put("Date", Common.convertDateToStandardFormat(getString(mArraySignature.getJSONObject(z), "Date")));

                    // Signatures come from tempSignoff and are numbered by row, as in the
                    // condition report.
                    mSign_FilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempSignoff" + "/" + getString(mArraySignature.getJSONObject(z), "Path").substring(getString(mArraySignature.getJSONObject(z), "Path").lastIndexOf("/")+1);
                    mSign_ModilePath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + parent.getString("FormId").split("-")[1].trim() + "/" +
                            parent.getString("FormId").split("-")[0].trim() + "/" + parent.getString("JobID") + "/images/signatures/" + "SignatureThumbnail_" + z + ".png";

                    if(FileUtil.isFileExist(mSign_FilePath)){
                        mSignatureObject.put("Signature",  "SignatureThumbnail_" + z + ".png");
                        FileUtil.copyFile(mSign_FilePath, mSign_ModilePath);
                    }else{
                        mSignatureObject.put("Signature",  "");
                    }
                    mSignatureArray.put(mSignatureObject);
                }catch(Throwable t){
                    t.printStackTrace();
                }
            }
            FinalInspObj.put("FIR_Sign_Off", mSignatureArray);



            JSONArray mServiceChkArray, mNewServiceArray;
            mServiceChkArray = getJsonArray(parent, "ServiceChecks");
            mNewServiceArray = new JSONArray();
            JSONObject servicechkobj;

            for(int z=0; z<mServiceChkArray.length(); z++){
                servicechkobj = new JSONObject();
                servicechkobj.put("ServiceCheckID", getString(mServiceChkArray.getJSONObject(z), "ServiceCheckID"));

                servicechkobj.put("ServiceCheckComment", getString(mServiceChkArray.getJSONObject(z), "ServiceCheckComment"));
                // Every listed check is stored as ticked.
                servicechkobj.put("ServiceCheckCheckbox", "true");
                servicechkobj.put("TaskCategory", getString(mServiceChkArray.getJSONObject(z), "TaskCategory"));
                servicechkobj.put("TaskDescription", getString(mServiceChkArray.getJSONObject(z), "TaskDescription"));
                servicechkobj.put("ServiceCheckType", getString(mServiceChkArray.getJSONObject(z), "ServiceCheckType"));

                mNewServiceArray.put(servicechkobj);
            }
            FinalInspObj.put("ServiceChecks", mNewServiceArray);

            FinalInspObj.put("CSSR", getString(parent, "CSSR"));
            FinalInspObj.put("CSSRID", getString(parent, "CSSRID"));
            FinalInspObj.put("EstimateValue", getString(parent, "EstimateValue"));
            FinalInspObj.put("FinalEstimate", getString(parent, "FinalEstimate"));
            FinalInspObj.put("IsResubmit", getString(parent, "IsResubmit"));
            FinalInspObj.put("DocketNumber", getString(parent, "DocketNumber"));
            FinalInspObj.put("ShortName", myjobs.ShortName);
            FinalInspObj.put("RentalReturn", getString(parent, "RentalReturn"));
            FinalInspObj.put("OVReportRequired", getString(parent, "OVReportRequired"));
            FinalInspObj.put("ComponentReportComment", getString(parent, "ComponentReportComment"));
            FinalInspObj.put("CustomerDecision", getString(parent, "CustomerDecision"));
            FinalInspObj.put("CustomerDecisionID", getString(parent, "CustomerDecisionID"));
            FinalInspObj.put("CustomerSignature", getString(parent, "CustomerSignature"));
            // Lower-cased, so "True" is stored as "true".
            FinalInspObj.put("IsFinalInspectionRequired", getString(parent, "IsFinalInspectionRequired").toLowerCase());
            FinalInspObj.put("IsRentalRequired", getString(parent, "IsRentalRequired").toLowerCase());
            FinalInspObj.put("DamageExcessiveWearEvidentComment", getString(parent, "DamageExcessiveWearEvidentComment"));
            FinalInspObj.put("Comments", getString(parent, "Comments"));
            FinalInspObj.put("UnitNumber", myjobs.UnitNumber);



        }catch(Throwable t){
            t.printStackTrace();
        }

        return FinalInspObj;
    }

    /**
     * Same prefix test as isInsideFolder, but throws IOException instead of returning false, so a
     * caller inside a try drops the item through its catch. The path must lie strictly below
     * folder.
     */
    private static void ensureInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("File name leaves the document folder: " + path);
        }
    }

    /**
     * Fills a DozerTrackCheck model from the detail object and the summary record, converts its
     * date fields, copies every image as hdn_img_source_<index>.png and parses the pin temperature
     * list with Gson. A failure anywhere returns the model as filled so far, never null.
     */
    private DozerTrackCheck getRequiredJsonDozerObject(JSONObject object, JSONArray jsonArrayObject, MyJobs myJob) {
        DozerTrackCheck dozerTrackCheck = new DozerTrackCheck();
        try {
            dozerTrackCheck.ID = getString(object, "ID");
            dozerTrackCheck.JobID = getString(object, "JobID");
            dozerTrackCheck.FormId = getString(object, "FormId").trim();
            dozerTrackCheck.JobListID = myJob.JobListID;
            dozerTrackCheck.StatusID = myJob.StatusID;
            dozerTrackCheck.StatusName = myJob.StatusName;
            dozerTrackCheck.JobNo = getString(object, "FormId").split("-")[1].trim();
            dozerTrackCheck.AdHocJobNo = getString(object, "AdHocJobNo");
            dozerTrackCheck.isCaseNoChanged = getString(object, "isCaseNoChanged");
            dozerTrackCheck.JobNumber_AD = getString(object, "JobNumber_AD");
            dozerTrackCheck.ContactName = myJob.ContactName;
            dozerTrackCheck.ContactNumber = myJob.ContactNumber;
            dozerTrackCheck.ContactEmail = myJob.ContactEmail;
            dozerTrackCheck.EquipmentID = myJob.EquipmentID;
            dozerTrackCheck.Equipment = getString(object, "Equipment");
            dozerTrackCheck.Model = getString(object, "Model");
            dozerTrackCheck.ModelID = myJob.ModelID;
            // Always "" for this form.
            dozerTrackCheck.ModelOther = "";
            dozerTrackCheck.ServiceTechnicianID = myJob.ServiceTechnicianID;
            dozerTrackCheck.ServiceSupervisorID = myJob.ServiceSupervisorID;
            dozerTrackCheck.ServiceTechnician = myJob.Technician;
            dozerTrackCheck.ServiceSupervisor = myJob.Supervisor;
            dozerTrackCheck.Branch = myJob.Branch;
            dozerTrackCheck.BranchID = myJob.BranchID;
            dozerTrackCheck.Customer = getString(object, "Customer");
            dozerTrackCheck.CustomerNo = getString(object, "CustomerNo");
            dozerTrackCheck.Location = getString(object, "Location");
            dozerTrackCheck.SerialNo = getString(object, "SerialNo");
            dozerTrackCheck.SMR = getString(object, "SMR");
            dozerTrackCheck.EngineSerialNo = getString(object, "EngineSerialNo");
            dozerTrackCheck.Subject = getString(object, "Subject");
            dozerTrackCheck.ServiceType = myJob.ServiceType;
            dozerTrackCheck.ServiceTypeID = myJob.ServiceTypeID;
            dozerTrackCheck.Report_Completed_By = getString(object, "Report_Completed_By");
            dozerTrackCheck.TimeSinceMachineWorked = getString(object, "TimeSinceMachineWorked");
            dozerTrackCheck.AmbientAirTemperature = getString(object, "AmbientAirTemperature");

            dozerTrackCheck.ServiceForm_OpenTime = getString(object, "FormStartDateTime");
            dozerTrackCheck.LHChain_EnterValues_Time = getString(object, "LHChain_EnterValues_DateTime");
            dozerTrackCheck.RHChain_EnterValues_Time = getString(object, "RHChain_EnterValues_DateTime");
            dozerTrackCheck.LHChain_Measurement_Time = getString(object, "LHChain_Measurement_Time");
            dozerTrackCheck.RHChain_Measurement_Time = getString(object, "RHChain_Measurement_Time");

            dozerTrackCheck.Region = getString(object, "Region");
            dozerTrackCheck.GroundCondition = getString(object, "GroundCondition");
            // Called with a 12-hour month/day/year pattern with an AM/PM marker and a
            // day/month/year pattern.
            dozerTrackCheck.InspectionDate = Common.convertDateToProvidedFormat(getString(object, "InspectionDate"), "MM/dd/yyyy hh:mm:ss aa", "dd/MM/yyyy");
            dozerTrackCheck.LH_ChainSerialNo = getString(object, "LH_ChainSerialNo");
            dozerTrackCheck.RH_ChainSerialNo = getString(object, "RH_ChainSerialNo");
            dozerTrackCheck.CaseDescription = getString(object, "CaseDescription");
            dozerTrackCheck.WorkArea = getString(object, "WorkArea");
            dozerTrackCheck.AmbientTemperature = getString(object, "AmbientTemperature");
            // The same source value is converted twice, once with the day/month/year pattern and
            // once with the 24-hour HH:mm pattern, and the two results are joined with a space.
            dozerTrackCheck.MeasuredDateTime_LH = Common.convertDateToProvidedFormat(getString(object, "MeasuredDateTime_LH"), "MM/dd/yyyy hh:mm:ss aa", "dd/MM/yyyy") + " " + Common.convertDateToProvidedFormat(getString(object, "MeasuredDateTime_LH"), "MM/dd/yyyy hh:mm:ss aa", "HH:mm");
            dozerTrackCheck.HoursOnChain_LH = getString(object, "HoursOnChain_LH");
            dozerTrackCheck.MeasurementDateTime_RH = Common.convertDateToProvidedFormat(getString(object, "MeasurementDateTime_RH"), "MM/dd/yyyy hh:mm:ss aa", "dd/MM/yyyy") + " " + Common.convertDateToProvidedFormat(getString(object, "MeasurementDateTime_RH"), "MM/dd/yyyy hh:mm:ss aa", "HH:mm");
            Log.d(TAG, "getRequiredJsonDozerObject: MeasuredDateTime_LH: " + dozerTrackCheck.MeasuredDateTime_LH);
            Log.d(TAG, "getRequiredJsonDozerObject: MeasurementDateTime_RH: " + dozerTrackCheck.MeasurementDateTime_RH);
            dozerTrackCheck.HoursOnChain_RH = getString(object, "HoursOnChain_RH");
            dozerTrackCheck.LinkPitch_R_LH_Measured = getString(object, "LinkPitch_R_LH_Measured");
            dozerTrackCheck.LinkPitch_R_LH_Measured_2 = getString(object, "LinkPitch_R_LH_Measured_2");
            dozerTrackCheck.LinkPitch_R_LH_Measured_3 = getString(object, "LinkPitch_R_LH_Measured_3");
            dozerTrackCheck.LinkPitch_R_LH_Measured_4 = getString(object, "LinkPitch_R_LH_Measured_4");
            dozerTrackCheck.LinkPitch_R_LH_RepairHistory = getString(object, "LinkPitch_R_LH_RepairHistory");
            dozerTrackCheck.LinkPitch_R_LH_SMR = getString(object, "LinkPitch_R_LH_SMR");
            dozerTrackCheck.LinkPitch_R_RH_Measured = getString(object, "LinkPitch_R_RH_Measured");
            dozerTrackCheck.LinkPitch_R_RH_Measured_2 = getString(object, "LinkPitch_R_RH_Measured_2");
            dozerTrackCheck.LinkPitch_R_RH_Measured_3 = getString(object, "LinkPitch_R_RH_Measured_3");
            dozerTrackCheck.LinkPitch_R_RH_Measured_4 = getString(object, "LinkPitch_R_RH_Measured_4");
            dozerTrackCheck.LinkPitch_R_RH_RepairHistory = getString(object, "LinkPitch_R_RH_RepairHistory");
            dozerTrackCheck.LinkPitch_R_RH_SMR = getString(object, "LinkPitch_R_RH_SMR");
            dozerTrackCheck.LinkPitch_M_LH_Measured = getString(object, "LinkPitch_M_LH_Measured");
            dozerTrackCheck.LinkPitch_M_LH_Measured_2 = getString(object, "LinkPitch_M_LH_Measured_2");
            dozerTrackCheck.LinkPitch_M_LH_Measured_3 = getString(object, "LinkPitch_M_LH_Measured_3");
            dozerTrackCheck.LinkPitch_M_LH_Measured_4 = getString(object, "LinkPitch_M_LH_Measured_4");
            dozerTrackCheck.LinkPitch_M_LH_RepairHistory = getString(object, "LinkPitch_M_LH_RepairHistory");
            dozerTrackCheck.LinkPitch_M_LH_SMR = getString(object, "LinkPitch_M_LH_SMR");
            dozerTrackCheck.LinkPitch_M_RH_Measured = getString(object, "LinkPitch_M_RH_Measured");
            dozerTrackCheck.LinkPitch_M_RH_Measured_2 = getString(object, "LinkPitch_M_RH_Measured_2");
            dozerTrackCheck.LinkPitch_M_RH_Measured_3 = getString(object, "LinkPitch_M_RH_Measured_3");
            dozerTrackCheck.LinkPitch_M_RH_Measured_4 = getString(object, "LinkPitch_M_RH_Measured_4");
            dozerTrackCheck.LinkPitch_M_RH_RepairHistory = getString(object, "LinkPitch_M_RH_RepairHistory");
            dozerTrackCheck.LinkPitch_M_RH_SMR = getString(object, "LinkPitch_M_RH_SMR");
            dozerTrackCheck.LinkPitch_R_LH_Worn = getString(object, "LinkPitch_R_LH_Worn");
            dozerTrackCheck.LinkPitch_R_LH_Worn_2 = getString(object, "LinkPitch_R_LH_Worn_2");
            dozerTrackCheck.LinkPitch_R_LH_Worn_3 = getString(object, "LinkPitch_R_LH_Worn_3");
            dozerTrackCheck.LinkPitch_R_LH_Worn_4 = getString(object, "LinkPitch_R_LH_Worn_4");
            dozerTrackCheck.LinkPitch_R_RH_Worn = getString(object, "LinkPitch_R_RH_Worn");
            dozerTrackCheck.LinkPitch_R_RH_Worn_2 = getString(object, "LinkPitch_R_RH_Worn_2");
            dozerTrackCheck.LinkPitch_R_RH_Worn_3 = getString(object, "LinkPitch_R_RH_Worn_3");
            dozerTrackCheck.LinkPitch_R_RH_Worn_4 = getString(object, "LinkPitch_R_RH_Worn_4");
            dozerTrackCheck.LinkPitch_M_LH_Worn = getString(object, "LinkPitch_M_LH_Worn");
            dozerTrackCheck.LinkPitch_M_LH_Worn_2 = getString(object, "LinkPitch_M_LH_Worn_2");
            dozerTrackCheck.LinkPitch_M_LH_Worn_3 = getString(object, "LinkPitch_M_LH_Worn_3");
            dozerTrackCheck.LinkPitch_M_LH_Worn_4 = getString(object, "LinkPitch_M_LH_Worn_4");
            dozerTrackCheck.LinkPitch_M_RH_Worn = getString(object, "LinkPitch_M_RH_Worn");
            dozerTrackCheck.LinkPitch_M_RH_Worn_2 = getString(object, "LinkPitch_M_RH_Worn_2");
            dozerTrackCheck.LinkPitch_M_RH_Worn_3 = getString(object, "LinkPitch_M_RH_Worn_3");
            dozerTrackCheck.LinkPitch_M_RH_Worn_4 = getString(object, "LinkPitch_M_RH_Worn_4");
            dozerTrackCheck.LH_Chain_Temp_Avg = getString(object, "LH_Chain_Temp_Avg");
            dozerTrackCheck.LH_Chain_Temp_Min = getString(object, "LH_Chain_Temp_Min");
            dozerTrackCheck.LH_Chain_Temp_Max = getString(object, "LH_Chain_Temp_Max");
            dozerTrackCheck.RH_Chain_Temp_Avg = getString(object, "RH_Chain_Temp_Avg");
            dozerTrackCheck.RH_Chain_Temp_Min = getString(object, "RH_Chain_Temp_Min");
            dozerTrackCheck.RH_Chain_Temp_Max = getString(object, "RH_Chain_Temp_Max");
            dozerTrackCheck.CreatedBy = getString(object, "CreatedBy");
            dozerTrackCheck.CreatedDate = getString(object, "CreatedDate");
            dozerTrackCheck.ModifiedBy = getString(object, "ModifiedBy");
            dozerTrackCheck.ModifiedDate = getString(object, "ModifiedDate");
            // Left null until the Gson parse at the end; if that parse, or anything before it,
            // throws, the model is returned with no pin temperatures.
            dozerTrackCheck.DozerPinsTemperatures = null;

            dozerTrackCheck.ShortName = myJob.ShortName;
            dozerTrackCheck.Online_ModifiedDate = myJob.ModifiedDate;


            //images
            String JobNo = dozerTrackCheck.FormId.split("-")[1].trim();
            // JobNo and the short name come from the FormId dash split, as in the other builders.
            String shortName = dozerTrackCheck.FormId.split("-")[0].trim();
            ArrayList<ImageClass> allPhootoList = new ArrayList<>();
            for (int jsonC = 0; jsonC < jsonArrayObject.length(); jsonC++) {
                JSONObject imgJsonObject = new JSONObject();
                ImageClass imageClassPhoto = new ImageClass();
                imgJsonObject = jsonArrayObject.getJSONObject(jsonC);
                imageClassPhoto.FormId = dozerTrackCheck.FormId;
                imageClassPhoto.JobID = dozerTrackCheck.JobID;
                // The source is the last segment of Path inside tempImages, and the copy is named
                // by the row's position under Images/.
                String tempImgPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(imgJsonObject, "Path").substring(getString(imgJsonObject, "Path").lastIndexOf("/") + 1);
                String actualImagePath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + JobNo + "/" + shortName +
                        "/" + imageClassPhoto.JobID +
                        "/Images/hdn_img_source_" + jsonC + ".png";
                // A missing file leaves ImageName empty, but the photo row is still listed.
                if (FileUtil.isFileExist(tempImgPath)) {
                    imageClassPhoto.ImageName = "hdn_img_source_" + jsonC + ".png";
                    FileUtil.copyFile(tempImgPath, actualImagePath);
                } else {
                    imageClassPhoto.ImageName = "";
                }
                imageClassPhoto.Image = "";
                imageClassPhoto.CommentsID = getString(imgJsonObject, "CommentsID");
                imageClassPhoto.QuestionID = getString(imgJsonObject, "QuestionID");
                allPhootoList.add(imageClassPhoto);
            }
            dozerTrackCheck.Photos = allPhootoList;

            //DozerPinsTemperatures
            dozerTrackCheck.DozerPinsTemperatures = gson.fromJson(object.getString("DozerPinsTemperatures"),
                    new TypeToken<ArrayList<DozerPinsTemperature>>() {
                    }.getType());

            // The pin list above is read with getString, which yields JSON text whether the value
            // is stored as a string or as a nested array; a missing key throws into the catch. The
            // temp files are removed only when everything before succeeded.
            File file = new File(SdCardFilePaths.SD_CARD_PATH + "temp");
            FileUtil.deleteRecursive(file);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return dozerTrackCheck;
    }

    /**
     * Posts the JSON text of downloadedJobsZipList, such as ["Job123.zip","Job124.zip"], as
     * JobsFolders to the delete endpoint. The outcome is only logged and does not change the run.
     */
    private void deleteZipFromServer() {
        WebRequest webRequest = new WebRequest(mContext);
        DeleteRequest deleteRequest = new DeleteRequest();
        deleteRequest.JobsFolders = downloadedJobsZipList.toString();
        webRequest.execute(Request.Method.POST, DefaultValues.URL_DeleteDownloadedFiles, UploadJobResponce[].class, deleteRequest, new Response.Listener<UploadJobResponce[]>() {
                    @Override
                    public void onResponse(UploadJobResponce[] response) {
                        Log.e("Response", response.toString());
                        try {
                            // A first element with an ID other than 0 means success, while 0
                            // carries an error Message. An empty array throws here and is ignored.
                            if (response[0].ID != 0) {
                                Log.i(TAG, "Succesfull Deleted Zip From Server : ");
                            } else {
                                Log.i("Exception : ", response[0].Message);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("error", error.toString());
                        if (error instanceof NoConnectionError) {
                        } else if (error instanceof ServerError) {
                        } else if (error instanceof NetworkError) {
                        } else if (error instanceof TimeoutError) {
                        }
                    }
                }
        );
    }

    /**
     * Returns the nested value only when it is a JSONObject. A missing key, JSON null, text or an
     * array all give a new empty object, so callers can read fields from the result without null
     * checks.
     */
    private JSONObject getJsonObject(JSONObject object, String key) {
        try {
            if (object.has(key)) {
                Object value = object.get(key);
                if ((value != null) && (value instanceof JSONObject))
                    return (JSONObject) value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return new JSONObject();
        }
        return new JSONObject();
    }

    /**
     * An index out of range or a non-object element gives an empty object instead of throwing.
     */
    private JSONObject getJsonObjectFromJsonArray(JSONArray object, int index) {
        try {
            return object.getJSONObject(index);
        } catch (Throwable e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Collects local jobs whose JobNo, compared ignoring case, matches no server entry; JobID
     * plays no part here. Local "1001" and "1002" against a server list holding only "1001" give
     * an extra list of ["1002"]. The list is replaced on each call, and an empty server list makes
     * every local job extra.
     */
    private void getExtraLocalJobsList(ArrayList<MyJobs> localJobsList, JSONArray downloadedJobsList) {

        mExtraLocalJobsList = new ArrayList<>();
        for (int i = 0; i < localJobsList.size(); i++) {

            boolean isJobsMatched = false;
            for (int j = 0; j < downloadedJobsList.length(); j++) {
                JSONObject jsonObject = getJsonObjectFromJsonArray(downloadedJobsList, j);
                if (localJobsList.get(i).JobNo.equalsIgnoreCase(getString(jsonObject, "JobNo"))) {
                    isJobsMatched = true;
                    break;
                }
            }
            //local job not found in the downloaded job list.
            if (!isJobsMatched) {
                Log.d(TAG, "getExtraLocalJobsList: list: " + localJobsList.get(i).toString());
                mExtraLocalJobsList.add(localJobsList.get(i));
            }
        }
        Log.d(TAG, "getExtraLocalJobsList: " + mExtraLocalJobsList.toString());
    }

    /**
     * Move folders of local jobs which do not exist on the server to the recycle bin.
     */
    private ArrayList deleteExtraLocalJobsList(ArrayList<MyJobs> localJobsList) {
        Log.d(TAG, "deleteExtraLocalJobsList: MethodCall");

        // With no extra jobs, the list is returned unchanged and nothing is recycled.
        if (mExtraLocalJobsList.size() > 0) {
            Log.d(TAG, "deleteExtraLocalJobsList: mExtraLocalJobsList: " + mExtraLocalJobsList.toString());
            boolean isJobsMatched;

            ArrayList<String> extraJobsList = new ArrayList<>();
            ArrayList toLoadJobsList = new ArrayList();
            // An extra job is spared only when localJobsList holds an entry with the same JobNo
            // and an empty Updated; otherwise its JobNo is marked. Downloaded jobs carry Updated
            // "no", so a downloaded job the server no longer lists is marked.
            for (int i = 0; i < mExtraLocalJobsList.size(); i++) {
                isJobsMatched = false;
                String jobNo = mExtraLocalJobsList.get(i).JobNo;
                for (int j = 0; j < localJobsList.size(); j++) {
                    String onlineJobsNo = localJobsList.get(j).JobNo;
                    String updated;
                    if (localJobsList.get(j).Updated != null) {
                        updated = localJobsList.get(j).Updated;
                    } else {
                        updated = "";
                    }

                    //a matching job with an empty Updated value is kept.
                    if (jobNo.equalsIgnoreCase(onlineJobsNo) && (updated == null || updated.equalsIgnoreCase(""))) {
                        isJobsMatched = true;
                        break;
                    }
                }
                if (!isJobsMatched) {
                    extraJobsList.add(jobNo);
                }
            }

            /**
             * local jobs found in the extra jobs list are moved to the recycle bin, the rest are returned.
             */
            if (extraJobsList.size() > 0) {
                Log.d(TAG, "deleteExtraLocalJobsList: extraJobsList: " + extraJobsList.toString());
                // Every entry whose JobNo is marked is recycled and left out, so several entries
                // sharing a JobNo all go; a marked JobNo with no entry in the list moves nothing.
                for (int j = 0; j < localJobsList.size(); j++) {
                    String onlineJobsNo = localJobsList.get(j).JobNo;
                    boolean isOfflineJobsMatched = false;
                    for (int i = 0; i < extraJobsList.size(); i++) {
                        if (onlineJobsNo.equalsIgnoreCase(extraJobsList.get(i))) {
                            isOfflineJobsMatched = true;
                            break;
                        }
                    }
                    if (isOfflineJobsMatched == true) {
                        String jobsFolderDeletePath = localJobsList.get(j).JobNo;
                        // The folder <output><JobNo> is passed to moveToRecycle together with the
                        // job number.
                        FileUtil.moveToRecycle(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobsFolderDeletePath, jobsFolderDeletePath);
                        Log.d(TAG, "deleteExtraLocalJobsList: Deleted: " + jobsFolderDeletePath);
                    } else {
                        toLoadJobsList.add(localJobsList.get(j));
                    }
                }
                // Only the entries that were not recycled are returned for myjobs.txt.
                return toLoadJobsList;
            } else {
                return localJobsList;
            }
        } else {
            return localJobsList;
        }
    }

}
