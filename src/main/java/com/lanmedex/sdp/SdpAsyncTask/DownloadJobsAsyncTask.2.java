package com.lanmedex.sdp.SdpAsyncTask;

import android.content.Context;
import android.util.Log;
import com.google.gson.Gson;
import com.lanmedex.sdp.Downloader.HttpDownloadUtility;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Models.DozerTrackCheck;
import com.lanmedex.sdp.Models.MyJobs;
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

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Downloads jobs from the server, unpacks their image, document and sign-off zips
// and writes the job data and audit trail to the temporary output folder.
public class DownloadJobsAsyncTask {

    private static String TAG = "TAG_DOWNLOAD_MY_JOB";
    Context mContext;
    private EndDownloadJobs endDownloadJobs;
    private ArrayList<MyJobs> mExtraLocalJobsList = new ArrayList<>();
    private JSONArray mServerAuditTrailObject;
    private JSONArray mServerJobImagesObject;
    private JSONArray mServerJobDocumentsObject;
    private JSONArray mServerJobSignOffObject;
    private JSONObject mServerJobObject;
    private boolean isErrorOccureInDownloading;
    private String syncUserId;
    /**
     * Jobs saved in this run, passed to deleteExtraLocalJobsList when the run ends.
     */
    ArrayList<MyJobs> myJobTempArray;
    /**
     * Names of the zips downloaded in this run. They are deleted from the server after every job
     * is saved.
     */
    private JSONArray downloadedJobsZipList;

    Gson gson = new Gson();

    // Kind of zip attached to a job
    private enum Type {
        IMAGES,
        DOC,
        SIGNOFF
    }

    /**
     * Fetches one job and splits the response array: item 0 is the job, 1 the images, 2 the
     * documents, then sign-off and audit trail at positions that depend on the form prefix.
     * Missing items become empty arrays.
     */
    private void downloadJobs(String listData, final MyJobs myJobOject) throws Throwable {
        String listDataService = "";
        String TimeZoneOffset = Common.getTimeZoneOffset();
        String mCurrentCulture = LocaleHandler.getInstance(mContext).getCurrentLocale();
        listDataService = DefaultValues.URL_JOBS + "JobID=" + listData + "&&UserID=" + syncUserId + "&&TimeZoneOffset=" + TimeZoneOffset + "&&language=" + mCurrentCulture;
        String uiTemp = new NetworkRequest(listDataService).execute(); // returns server response as a string
        // A null response is reported as a network failure and ends the sync.
        if (uiTemp != null) {   //has data been received from server?
            JSONArray serverResponceJsonArray = new JSONArray(uiTemp);
            if (serverResponceJsonArray.length() > 0) {
                mServerJobObject = serverResponceJsonArray.getJSONObject(0);    // first json object is the job details object
            } else {
                // An empty array leaves an empty job object, which later shows the generic
                // try-again message.
                mServerJobObject = new JSONObject();
            }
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
            // The local Form_Id prefix only decides how the response array is read. The folder and
            // the save path use the prefix of the server's FormId.
            String formIDSplit = myJobOject.Form_Id.split("-")[0];
            Log.d(TAG, "downloadJobs: formIDSplit : " + formIDSplit + " serverResponceJsonArray.length() : " + serverResponceJsonArray.length());

            // && binds tighter than ||, so a TF job takes this branch only when the response has
            // more than four items, while CR, PM and NM always take it. A TF job with four or
            // fewer items falls to the last branch, where item 3 is read as the audit trail.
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
                // Forms outside the two lists above have no sign-off item, so the sign-off array
                // stays empty and item 3 is the audit trail.
                if (serverResponceJsonArray.length() > 3) {
                    mServerAuditTrailObject = serverResponceJsonArray.getJSONArray(3);    // audit trail array will be fourth item for other jobs
                } else {
                    mServerAuditTrailObject = new JSONArray();
                }
            }

            // A response counts as a job only if the first object is non-empty and its ID is not
            // "0". Otherwise the server's Message is shown, or a generic message when the object
            // is empty.
            if (mServerJobObject.length() > 0 && !(getString(mServerJobObject, "ID")).equalsIgnoreCase("0")) {
                // The "temp" folder under the SD card path is deleted before this job's folder is
                // created.
                FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + "temp"));
                Thread.sleep(10);
                // FormId is expected as "<form>-<job number>". For "JS-1234", formId is "JS" and
                // jobNo is "1234". Without a dash, index 1 throws and the exception leaves
                // downloadJobs.
                String formId = mServerJobObject.getString("FormId").split("-")[0].trim();
                String jobNo =  mServerJobObject.getString("FormId").split("-")[1].trim();
                FileUtil.createDirectoriesInSDCard(SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/" + formId + "/"
                        +  mServerJobObject.getString("JobID"));

                Thread.sleep(10);
                // Only the first non-empty zip kind starts here. The rest follow in order images,
                // documents, sign-off from the unzip callback, and saveJobsToDevice runs only
                // after the last one unzips.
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
                    abortDownloadingTask(getString(mServerJobObject, "Message"), "Error in job no: " + myJobOject.JobNo + " \n" + uiTemp);
                } else {
                    abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor), "Error in job no: " + myJobOject.JobNo + " \n" + uiTemp);
                }
            }
        } else {
            // response from server is null
            abortDownloadingTask(mContext.getString(R.string.network_connection_failed), "Server response is null");
        }

    }

    /**
     * Downloads the zip for one kind and unzips it into that kind's temp folder. On success it
     * chains to the next kind or saves the job.
     */
    private void downloadJobZip(final MyJobs myJobOject, final JSONArray zipJobObject, final Type type) {
        try {
            int timeout = 0;
            String URL = "";
            String zipDirectoryPath = "";
            String ZipDirectoryName = "";
            switch (type) {
                case IMAGES:
                    // Only the first entry's ExteriorPath is used, so one zip per kind is fetched
                    // as WEB_SERVER_PATH_FOLDER + ExteriorPath + ".zip".
                    URL = DefaultValues.WEB_SERVER_PATH_FOLDER + zipJobObject.getJSONObject(0).getString("ExteriorPath") + ".zip";
                    zipDirectoryPath = SdCardFilePaths.SD_CARD_TEMP_PATH;
                    ZipDirectoryName = "imagesZip";
                    timeout = 30000;
                    break;
                case DOC:
                    URL = DefaultValues.WEB_SERVER_PATH_FOLDER + zipJobObject.getJSONObject(0).getString("ExteriorPath") + ".zip";
                    zipDirectoryPath = SdCardFilePaths.SD_CARD_TEMP_PATH;
                    ZipDirectoryName = "docsZip";
                    timeout = 30000;
                    break;

                case SIGNOFF:
                    URL = DefaultValues.WEB_SERVER_PATH_FOLDER + zipJobObject.getJSONObject(0).getString("ExteriorPath") + ".zip";
                    zipDirectoryPath = SdCardFilePaths.SD_CARD_TEMP_PATH;
                    ZipDirectoryName = "signoffZip";
                    timeout = 30000;
                    break;

            }

            new HttpDownloadUtility(mContext).downloadFile(URL, zipDirectoryPath, ZipDirectoryName, timeout,
                    new OnDownloadComplete() {
                        @Override
                        public void onDownloadComplete() {
                            try {
                                String s = zipJobObject.getJSONObject(0).getString("ExteriorPath");
                                // Records the zip name for deletion on the server. An ExteriorPath
                                // of "a/b/Job12" gives "Job12.zip". If this throws, the zip is
                                // still unzipped but never added to the list.
                                downloadedJobsZipList.put(s.substring(s.lastIndexOf("/") + 1) + ".zip");//adding zip file name to the deleting list
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            UnCompressFile uncompress = new UnCompressFile();
                            String zipFile = "";
                            String zipFolderPath = "";
                            switch (type) {
                                case IMAGES:
                                    // These paths must match the directory and name passed to
                                    // downloadFile above, or the unzip reads a missing or stale
                                    // file.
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
                                    // This continues the chain from downloadJobs. Each kind starts
                                    // the next non-empty kind, or saves the job if none is left,
                                    // so a kind is never fetched before the previous one has
                                    // unzipped.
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
                                    Log.e("zip", "UnSuccessfully Compress");
                                    abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                                            "Error in job no: " + myJobOject.JobNo + ". \n" + ExceptionHandler.getExceptionString(e));
                                }
                            });
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorOccurred(String message, String logMessage) {
                            abortDownloadingTask(message, logMessage);
                        }
                    });
        } catch (SocketTimeoutException e) {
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
     * Runs after all jobs. Extra local jobs are filtered out before the jobs are moved to the root
     * folder and myjobs.txt is rewritten from the remaining list.
     */
    private void onRecursiveDownloadComplete() throws Throwable {
        BroadcastUtils.sendShowInfoDialogBroadcast(mContext,
                mContext.getString(R.string.updating_jobs_please_wait) + "<br/>"
                        + mContext.getString(R.string.please_wait_for_sync_process), "", "updating_jobs", "12/13");
        ArrayList jobsList = deleteExtraLocalJobsList(myJobTempArray);
        FileUtil.moveJobsToRoot(syncUserId);
        FileUtil.writeJsonFile(gson.toJson(jobsList), SdCardFilePaths.getFolderPathOutput(syncUserId) + "myjobs.txt");
        mExtraLocalJobsList = new ArrayList<>();
        // The server delete call is made only when at least one zip was downloaded.
        if (downloadedJobsZipList.length() > 0) {
            deleteZipFromServer();
        }
        endDownloadJobs.endDownloadJobs();
    }

    /**
     * Ends the sync after a failure: clears the syncing preference, stops later saves and
     * dismisses progress. An empty errorMessage skips the error dialog.
     */
    private void abortDownloadingTask(String errorMessage, String logMessage) {
        try {
            PreferenceUtils.getDefaultInstance(mContext).putBoolean("pref_is_syncing", false);
            isErrorOccureInDownloading = true;// stops saving the job to the device
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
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

    private void saveJobsToDevice(MyJobs myJobOject) {
        try {
            // Once abortDownloadingTask has set this flag, every later call returns here, so a
            // failed job is not written and is not added to myJobTempArray.
            if (isErrorOccureInDownloading)
                return;

            JSONObject requiredJsonObject;

            String formId = mServerJobObject.getString("FormId").split("-")[0].trim();
            String jobNo =  mServerJobObject.getString("FormId").split("-")[1].trim();
            String jobId = getString(mServerJobObject, "JobID").trim();

            if (formId.equalsIgnoreCase("JS")) {
                requiredJsonObject = getRequiredJsonJSEAObject(mServerJobObject, mServerJobImagesObject, mServerJobDocumentsObject, myJobOject);
                if (requiredJsonObject.length() > 0) {
                    try {
                        // The job file path is temp output/<jobNo>/<formId>/<JobID>/<JobID>.txt.
                        // For jobNo 1234, formId JS and JobID 55 it ends in 1234/JS/55/55.txt.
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
                requiredJsonObject = getRequiredJsonTakeFiveObject(mServerJobObject, mServerJobImagesObject, mServerJobSignOffObject, myJobOject);
                if (requiredJsonObject.length() > 0) {
                    // Unlike the other branches, a JSONException here is not caught locally. It
                    // reaches the outer catch and aborts the sync instead of only being logged.
                    FileUtil.writeJsonFile(requiredJsonObject.toString(), SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/" + formId + "/" + mServerJobObject.getString("JobID") + "/" +
                            mServerJobObject.getString("JobID") + ".txt");
                    addAuditTrail(jobNo, jobId);
                }
            } else if (formId.equalsIgnoreCase("CR") || formId.equalsIgnoreCase("PM") || formId.equalsIgnoreCase("NM")) {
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
                DozerTrackCheck trackCheck = getRequiredJsonDozerObject(mServerJobObject, mServerJobImagesObject, myJobOject);
                // A null result skips both the job file and the audit trail for DC jobs.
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

            // The job is added even when its form prefix matched no branch or the builder returned
            // nothing, so it still counts as downloaded.
            myJobTempArray.add(myJobOject);
        } catch (Throwable e) {
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                    "Error in job no: " + myJobOject.JobNo + ". \n" + ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * Rebuilds the job number's audit trail in the temp output folder. The temp copy is read if it
     * exists, else the main output copy. Offline entries for other JobIDs are kept, and this job's
     * offline entries are dropped in favour of the server list.
     */
    private void addAuditTrail(String jobNo, String currentJobId) {
        JSONArray completeAuditTrailJsonArray = new JSONArray();
        JSONArray previousAuditTrailJsonArray = new JSONArray();
        try {
            if (new File(SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/audittrail.txt").exists()) {
                previousAuditTrailJsonArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/", "audittrail.txt");
            } else if (new File(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNo + "/", "audittrail.txt").exists()) {
                previousAuditTrailJsonArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNo + "/", "audittrail.txt");
            }

            for (int i = 0; i < previousAuditTrailJsonArray.length(); i++) {
                JSONObject previousAuditTrailJsonObject = previousAuditTrailJsonArray.getJSONObject(i);
                if (getString(previousAuditTrailJsonObject, "New_Offline").equalsIgnoreCase("true")) {
                    // Entries already synced (New_Offline not "true") are dropped here too,
                    // because the server list below supplies them again.
                    if (!getString(previousAuditTrailJsonObject, "JobID").equalsIgnoreCase(currentJobId))//Get only out of sync Job audit trail
                        completeAuditTrailJsonArray.put(previousAuditTrailJsonObject);//Getting out of sync audit trail objects
                }
            }

            for (int i = 0; i < mServerAuditTrailObject.length(); i++) {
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

                // Server entries are marked as synced, so the next merge drops them unless they
                // come back from the server.
                tempServerAuditTrailJsonObject.put("New_Offline", "false");
                completeAuditTrailJsonArray.put(tempServerAuditTrailJsonObject);
            }
            // Overwrites the file with the merged list. If reading or parsing throws, nothing is
            // written and the error is only logged.
            FileUtil.writeJsonFile(completeAuditTrailJsonArray.toString(), SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jobNo + "/audittrail.txt");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
