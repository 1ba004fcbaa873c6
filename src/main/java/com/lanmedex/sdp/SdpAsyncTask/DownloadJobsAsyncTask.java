package com.lanmedex.sdp.SdpAsyncTask;

import android.content.Context;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Models.MyJobs;
import com.lanmedex.sdp.Models.UploadModels;
import com.lanmedex.sdp.MultipartService.NetworkRequest;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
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

public class DownloadJobsAsyncTask {
    public boolean isUpdated = false;
    public static boolean isDownloadingCanceled = false;
    String errorJobID = "";
    private static String TAG = "TAG_DOWNLOAD_MY_JOB";
    ArrayList<MyJobs> myJobTempArray;
    ArrayList<Integer> indexNotDownload;
    private boolean isCompleted, isErrorOccureInDownloading;
    private int currentIndexMyJobs;
    private int indexAssignJobs = 1;
    private JSONArray mServerJobsArray;
    private JSONObject mServerJobObject;
    private JSONArray mServerJobImagesObject, mServerJobDocumentsObject, mServerJobSignOffObject, mServerAuditTrailObject;
    Context mContext;
    private JSONObject syncUserObject;
    private String syncUserId;
    public static ArrayList<UploadModels> MODIFIED_JOBS_LIST;

    private Type type;

    private JSONArray downloadedJobsZipList;
    private EndDownloadJobs endDownloadJobs;
    private ArrayList<MyJobs> mExtraLocalJobsList = new ArrayList<>();
    Gson gson = new Gson();

    /**
     * Returns "2" when str1 is earlier, "1" when it is later, and "" when they are equal or either
     * string is null or fails to parse. Both strings are read in the same default time zone, so
     * the zone does not change the result. Text after the seconds, such as fractional seconds, is
     * ignored by parse.
     */
    public static String CompareDates(String str1, String str2) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date1 = sdf.parse(str1);
            Date date2 = sdf.parse(str2);
            if (date1 != null && date2 != null) {
                if (date1.before(date2)) {
                    return "2";
                } else if (date1.after(date2)) {
                    return "1";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static interface EndDownloadJobs {
        void endDownloadJobs();
    }


    /**
     * Constructor
     */
    public DownloadJobsAsyncTask(Context mContext, JSONObject userJObject) {
        this.mContext = mContext;
        this.syncUserObject = userJObject;
        try {
            this.syncUserId = syncUserObject.getString("UserID");
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }
        // These lists are created once per instance and downloadMyJobs does not clear them, so a
        // second run on the same instance keeps the earlier entries.
        indexNotDownload = new ArrayList<>();
        myJobTempArray = new ArrayList<>();
        this.isErrorOccureInDownloading = false;
        this.isCompleted = false;

    }

    /**
     * Returns "" for a missing key, a JSON null (read by getString as the text "null"), the text
     * "undefined", a null obj or any read error. Otherwise returns the trimmed value, and never
     * null.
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
     * Returns an empty array instead of throwing when obj is null, the key is missing or the value
     * is not an array.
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

    private enum Type {IMAGES, DOC, SIGNOFF}


/* ---------------------------------------------------- \
|*                      download jobs                   *|
 \ ---------------------------------------------------- */

    /**
     * Downloads my jobs
     */
    public void downloadMyJobs() {
        // The error flag is reset for each run, and downloadJobsRecursive stops as soon as it
        // becomes true.
        isErrorOccureInDownloading = false;

        // isDownloadingCanceled is static, so a cancel affects every instance. It is checked
        // before the request, after the response and inside the comparison loop.
        if (isDownloadingCanceled) {
            Log.d(TAG, "downloadMyJobs: Canceled During iterating My jobs 1");
            abortDownloadingTask("", "user canceled downloading");
            return;
        }

        BroadcastUtils.sendShowInfoDialogBroadcast(mContext, mContext.getString(R.string.checking_for_job_updates),
                mContext.getString(R.string.downloadingJobFiles), true, "checking_job_update", "09/13");
        downloadedJobsZipList = new JSONArray();
/**
 * Delete already existing temp folder
 */
        try {

            // Failures here are only logged, so a missing or locked temp folder does not stop the
            // download.
            FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + SdCardFilePaths.getFolderNameOutputTemp(syncUserId)));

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

            // ADLogin is URL-encoded for the query string. If encoding throws, the raw value is
            // sent instead.
            userName = URLEncoder.encode(getString(syncUserObject, "ADLogin"), "UTF-8");


        } catch (Throwable e) {
            e.printStackTrace();
            userName = getString(syncUserObject, "ADLogin");
        }

        try {

            // Reading UserID here throws when the key is absent. The Exception handler at the end
            // of the method then reports it as a network failure.
            NetworkRequest requestMyJobs = new NetworkRequest(DefaultValues.URL_MYJOBS + "userID=" + syncUserObject.getString("UserID") + "&&Username=" + userName + "&&TimeZoneOffset=" + Common.getTimeZoneOffset() + "&&language=" + LocaleHandler.getInstance(mContext).getCurrentLocale());

            String response = requestMyJobs.execute();

            // A null response is treated as a connection failure. A SocketTimeoutException from
            // execute gets the timeout message instead.
            if (response != null) {


                try {


                    if (isDownloadingCanceled) {
                        Log.d(TAG, "downloadMyJobs: Canceled During iterating My jobs 1");
                        abortDownloadingTask("", "user canceled downloading");
                        return;
                    }

                    BroadcastUtils.sendUpdateDialogMessageBroadcast(mContext, mContext.getString(R.string.verifying_jobs_to_be_synchronized), true, "verifing_jobs", "10/13");
                    // This static list is replaced on every run that gets a response, so it holds
                    // only that run's results.
                    MODIFIED_JOBS_LIST = new ArrayList<>();

                    JSONArray array = new JSONArray(response);


                    // The first element of the response array is the server job list. An empty
                    // outer array aborts with the no-jobs message.
                    if (array.length() > 0) {


                        // A first element that is not an array throws here and goes to the handler
                        // below, which reads it as an error object.
                        mServerJobsArray = array.getJSONArray(0);
                        if (mServerJobsArray.length() > 0) {
                            ArrayList<MyJobs> myJobLocalArray = new ArrayList<>();
                            try {


                                String data = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId), "myjobs.txt").toString();

                                myJobLocalArray = gson.fromJson(data, new TypeToken<ArrayList<MyJobs>>() {
                                }.getType());
                                Log.d(TAG, "myJobLocalArray.length: " + myJobLocalArray.size());

                                if (isDownloadingCanceled) {
                                    Log.d(TAG, "downloadMyJobs: Canceled During iterating My jobs 2");
                                    abortDownloadingTask("", "user canceled downloading");
                                    return;
                                }

                                getExtraLocalJobsList(myJobLocalArray, mServerJobsArray);
                                Log.d(TAG, "mServerJobsArray.length: " + mServerJobsArray.length());
                                for (int i = 0; i < myJobLocalArray.size(); i++) {

                                    Boolean isAdded = false;

                                    for (int j = 0; j < mServerJobsArray.length(); j++) {


                                        if (isDownloadingCanceled) {
                                            Log.d(TAG, "downloadMyJobs: Canceled During iterating My jobs 3");
                                            abortDownloadingTask("", "user canceled downloading");
                                            return;
                                        }

                                        String localJobID = myJobLocalArray.get(i).JobID;
                                        String serverJobID = mServerJobsArray.getJSONObject(j).getString("JobID");
                                        if (localJobID.equalsIgnoreCase(serverJobID)) {
                                            String localJobModifiedDate = myJobLocalArray.get(i).Online_ModifiedDate;// Online_ModifiedDate
                                            String serverJobModifiedDate = mServerJobsArray.getJSONObject(j).getString("ModifiedDate");
                                            Log.d(TAG, "downloadMyJobs: " + localJobID);
                                            Log.d(TAG, "Online_ModifiedDate: " + localJobModifiedDate);
                                            Log.d(TAG, "Server_ModifiedDate: " + serverJobModifiedDate);
                                            // Only "2" (local date strictly earlier than the
                                            // server's) counts as a server change. Equal dates, a
                                            // later local date or an unparseable date all put the
                                            // server index in indexNotDownload, so that job is not
                                            // downloaded again.
                                            if (CompareDates(localJobModifiedDate, serverJobModifiedDate).equalsIgnoreCase("2")) {

                                                String updated = "";
                                                if (myJobLocalArray.get(i).Updated != null) {
                                                    updated = myJobLocalArray.get(i).Updated;
                                                }
                                                // Jobs written by downloadJobsRecursive carry
                                                // Updated "no", so only a local job with a null or
                                                // empty Updated is reported in MODIFIED_JOBS_LIST.
                                                // Either way the local copy is dropped and the
                                                // server copy is downloaded.
                                                if (updated == null || updated.equalsIgnoreCase("")) {
                                                    UploadModels uploadModels = new UploadModels();
                                                    String jobNo = myJobLocalArray.get(i).JobNo;
                                                    // The job folder is the Form_Id text before the
                                                    // first hyphen, e.g. "ABC-12-3" gives "ABC". With no
                                                    // hyphen the whole Form_Id is used.
                                                    uploadModels.setJobFolder(myJobLocalArray.get(i).Form_Id.split("-")[0]);
                                                    uploadModels.setJobId(myJobLocalArray.get(i).JobID);
                                                    uploadModels.setJobNo(jobNo);
                                                    MODIFIED_JOBS_LIST.add(uploadModels);
                                                    Log.d(TAG, "downloadMyJobs: modified in server: " + jobNo);
                                                }

                                                isAdded = true;
                                                break;
                                            } else {
                                                // The same server index can be added more than once
                                                // across local jobs. This list is only read with
                                                // contains(), so duplicates have no effect.
                                                indexNotDownload.add(j);
                                            }


                                        }


                                    }
                                    // A local job stays in myJobTempArray unless its server copy
                                    // is newer. Jobs absent from the server are kept too.
                                    if (!isAdded) {
                                        myJobTempArray.add(myJobLocalArray.get(i));
                                    }
                                }
                                // The progress maximum is the full server count, including indexes
                                // that will be skipped.
                                BroadcastUtils.sendShowProgressDialogBroadcast(mContext, mContext.getString(R.string.downloading_job), mServerJobsArray.length(), 0, true, "downloading_job", "11/13");
                                Log.d(TAG, "downloadMyJobs: Start Downloading Job");
                                // downloadJobsRecursive resumes from this field, so it must be
                                // reset before each pass.
                                currentIndexMyJobs = 0;
                                downloadJobsRecursive();

                            } catch (Throwable e) {

                                abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), e.getMessage() + ". \n" + e.toString());
                                return;
                            }

                        } else {


                            // With an empty server list every local job is kept as it is. This
                            // branch has no try of its own, so a failure reading myjobs.txt goes
                            // to the error-object handler below.
                            ArrayList<MyJobs> myJobLocalArray = new ArrayList<>();
                            String data = "";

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
                            // This replaces the list rather than appending to it, so only the
                            // local jobs remain.
                            myJobTempArray = myJobLocalArray;

                            onRecursiveDownloadComplete();
                        }


                    } else {

                        abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor), mContext.getString(R.string.noJobAvailableToDownload));
                    }

                } catch (Throwable e) {

                    Log.d(TAG, "downloadMyJobs: response:" + (response != null ? response : "Empty"));
                    e.printStackTrace();
                    JSONArray mServerJobsArray = null;
                    try {
                        mServerJobsArray = new JSONArray(response);

                        // If the response parses and its first element has ID "0", the server's
                        // Message is shown as the error. Any other shape gets the generic message
                        // with the exception text.
                        JSONObject errorObject = getJsonObjectFromJsonArray(mServerJobsArray, 0);
                        if (errorObject.length() > 0 && getString(errorObject, "ID").equalsIgnoreCase("0")) {

                            abortDownloadingTask(getString(errorObject, "Message"), "Error in Downloaded My Jobs " + getString(errorObject, "Message"));

                        } else {
                            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), ExceptionHandler.getExceptionString(e));


                        }


                    } catch (Throwable ex) {
                        abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), ExceptionHandler.getExceptionString(e));
                    }


                    // The progress dialog is dismissed after the abort on this path only.
                    BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);

                }


            } else {

                abortDownloadingTask(mContext.getString(R.string.network_connection_failed), mContext.getString(R.string.network_connection_failed));
            }


        } catch (SocketTimeoutException e) {


            abortDownloadingTask(mContext.getString(R.string.timeout_exception_message), ExceptionHandler.getExceptionString(e));


        } catch (Exception e) {

            abortDownloadingTask(mContext.getString(R.string.network_connection_failed), e.toString());
        }


    }

    /**
     * Download jobs recursively
     */

    private void downloadJobsRecursive() {


        try {
            // Despite the name this is a loop, not recursion. currentIndexMyJobs advances by one
            // per server job, whether the job is downloaded or skipped.
            if (mServerJobsArray.length() > 0) {

                while (currentIndexMyJobs < mServerJobsArray.length()) {


                    // Once the error or cancel flag is set the loop returns without calling
                    // onRecursiveDownloadComplete. Only a cancel also aborts the task here.
                    if ((!isErrorOccureInDownloading) && (!isDownloadingCanceled)) {

                        Log.d(TAG, "downloadJobsRecursive: current index: " + currentIndexMyJobs);
                        //For Jobs
                        if (!indexNotDownload.contains(currentIndexMyJobs)) {
                            // This is set only when at least one server job is actually
                            // downloaded.
                            isUpdated = true;


                            JSONObject myJobObject = mServerJobsArray.getJSONObject(currentIndexMyJobs);

                            // Failures while reading the job go to the outer handler without advancing the index
                            String progressPercentage = mContext.getString(R.string.downloading_job);
                            progressPercentage = progressPercentage + "<br><b>" + getString(myJobObject, "JobNo") + "</b>";
                            // The progress position is the server index, so skipped jobs still
                            // move the bar.
                            BroadcastUtils.sendProgressUpdateBroadcast(mContext, getString(myJobObject, "JobNo"), progressPercentage, mServerJobsArray.length(), currentIndexMyJobs, true, "downloading_job", "11/13");


                            MyJobs jobDetails = new MyJobs();
                            // errorJobID is set before the fields that can throw, so a failure
                            // reading this job is reported with its ID. A failure at getJSONObject
                            // above still reports the previous job's ID, or "" for the first job.
                            errorJobID = getString(myJobObject, "JobID");
                            jobDetails.JobID = getString(myJobObject, "JobID");
                            jobDetails.JobNo = getString(myJobObject, "JobNo").trim();
                            jobDetails.Equipment = getString(getJsonObject(myJobObject, "Equipment"), "Name");
                            jobDetails.EquipmentID = getString(myJobObject, "EquipmentID");
                            jobDetails.Model = getString(getJsonObject(myJobObject, "Model"), "Name");
                            jobDetails.ModelOther = getString(myJobObject, "ModelOther");
                            jobDetails.ModelID = getString(myJobObject, "ModelID");
                            jobDetails.CreatedDate = getString(myJobObject, "CreatedDate");
                            jobDetails.ModifiedDate = getString(myJobObject, "ModifiedDate");
                            // This is the value the next run compares with the server
                            // ModifiedDate. An unchanged job then compares equal and is skipped.
                            jobDetails.Online_ModifiedDate = getString(myJobObject, "ModifiedDate");
                            jobDetails.InspectionDate = getString(myJobObject, "ModifiedDate");
                            jobDetails.ServiceTechnicianID = getString(myJobObject, "ServiceTechnicianID");
                            jobDetails.ServiceSupervisorID = getString(myJobObject, "ServiceSupervisorID");
                            // When neither name is present the value is a single space, not an
                            // empty string.
                            jobDetails.Technician = getString(getJsonObject(myJobObject, "User1"), "FirstName") + " " + getString(getJsonObject(myJobObject, "User1"), "LastName");
                            // Unlike the other user fields this uses getJSONObject, so a job
                            // without a "User" object throws and aborts the whole run.
                            jobDetails.Supervisor = getString(myJobObject.getJSONObject("User"), "FirstName") + " " + getString(myJobObject.getJSONObject("User"), "LastName");
                            jobDetails.RentalAdministrator = getString(getJsonObject(myJobObject, "User11"), "FirstName") + " " + getString(getJsonObject(myJobObject, "User11"), "LastName");
                            jobDetails.RentalAdministratorID = getString(myJobObject, "RentalAdministratorID");
                            // A missing or JSON null ServiceType reads as "" here, so Name is
                            // looked up only when the object is present.
                            if (!getString(myJobObject, "ServiceType").equalsIgnoreCase(""))
                                jobDetails.ServiceType = getString(getJsonObject(myJobObject, "ServiceType"), "Name");
                            else
                                jobDetails.ServiceType = "";
                            jobDetails.ServiceTypeID = getString(myJobObject, "ServiceTypeID");
                            jobDetails.Branch = getString(getJsonObject(myJobObject, "Branch"), "Name");
                            jobDetails.BranchID = getString(myJobObject, "BranchID");
                            jobDetails.StatusName = getString(getJsonObject(myJobObject, "Status"), "StatusName");
                            jobDetails.StatusID = getString(getJsonObject(myJobObject, "Status"), "StatusID");
                            jobDetails.Form_Id = getString(myJobObject, "FormId").trim();
                            jobDetails.JobListID = getString(myJobObject, "JobListID");
                            jobDetails.IsWarrantyRequired = getString(myJobObject, "IsWarrantyRequired");
                            jobDetails.IsConditionReportRequired = getString(myJobObject, "IsConditionReportRequired");
                            jobDetails.IsFinalInspectionRequired = getString(myJobObject, "IsFinalInspectionRequired");
                            jobDetails.IsRentalRequired = getString(myJobObject, "IsRentalRequired");
                            jobDetails.AdHocJobNo = getString(myJobObject, "AdHocJobNo");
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
                            jobDetails.BranchTechnicians = getString(myJobObject, "ReportCompletedBy");
                            jobDetails.isSentToSup_OneTwoThree = getString(myJobObject, "isSentToSup_OneTwoThree");
                            jobDetails.isSentToRental_OneTwo = getString(myJobObject, "isSentToRental_OneTwo");
                            jobDetails.isSentToRental_FromSup_OneTwoThree = getString(myJobObject, "isSentToRental_FromSup_OneTwoThree");
                            jobDetails.isEstimatorSubmission = getString(myJobObject, "isEstimatorSubmission");
                            jobDetails.UnitNumber = getString(myJobObject, "UnitNumber");

                            try {

                                // Network failures get specific messages and any exception ends
                                // the run. The finally block still advances the index before
                                // returning.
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

                                abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), "Error in : " + errorJobID + ExceptionHandler.getExceptionString(e));
                                return;
                            } finally {


                                currentIndexMyJobs++;

                            }

                        } else
                            currentIndexMyJobs++;

                    } else {

                        if (isDownloadingCanceled) {

                            abortDownloadingTask("", "user canceled downloading");
                        }
                        Log.d(TAG, "downloadJobsRecursive 1: Error Occoured in Downloading ");
                        return;
                    }

                }

                // Completion runs only if no error or cancel was flagged during the last job.
                if (!isErrorOccureInDownloading && !isDownloadingCanceled) {

                    onRecursiveDownloadComplete();
                } else {
                    if (isDownloadingCanceled) {

                        abortDownloadingTask("", "user canceled downloading");
                    }
                    Log.d(TAG, "downloadJobsRecursive 2: Error Occoured in Downloading");
                }

            } else {


                // An empty server list completes at once.
                onRecursiveDownloadComplete();
            }


        } catch (Throwable e) {


            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e), "Error in : " + errorJobID + ExceptionHandler.getExceptionString(e));

        }

    }

}
