/*
 * Uploads the forms a user saved offline and records what the server returns. uploadingTaskStart
 * reads myjobs.txt from the user's output folder, keeps the entries whose Updated is null or
 * empty, and collects their distinct job numbers. uploadJobZip then handles one job number per
 * call: it zips that job's form folders, audit trail and device info, posts the zip, and from the
 * response callback advances currentIndexUpload and calls itself again. Accepted results build up
 * in the parallel lists uploadedObjects and uploadedObjectsNewJobID. deleteUploadedJobs applies
 * them to disk when the run completes or is aborted, and the outcome goes out through broadcasts
 * and the EndUploadingJobs callback set beforehand.
 */
package com.lanmedex.sdp.SdpAsyncTask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Models.JobMessage;
import com.lanmedex.sdp.Models.MyJobs;
import com.lanmedex.sdp.Models.UploadModels;
import com.lanmedex.sdp.MultipartService.MultipartUtility;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.SharedPreferenceHandler;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.CompressFile;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadingTask_ZipUpload {
    /**
     * Gets one JobMessage for each form the server answered with ID 0, and one for each job number
     * whose response was non-empty but lacked ResponseID 1. It is public and only added to in this
     * class, so entries from earlier runs on the same instance remain.
     */
    public ArrayList<JobMessage> errorListUploadJobs;
    public boolean isUpdated = false;
    /**
     * Holds the forms of the job number being zipped at the moment. It is rebuilt on each
     * uploadJobZip call, and the response callback reads it to match previousJobID values.
     */
    private ArrayList<UploadModels> currentUploadingForms;
    /**
     * Holds every pending form entry from myjobs.txt, in reverse file order. Several entries can
     * share one job number, and uploadJobZip picks out those that match the current number.
     */
    private ArrayList<UploadModels> uploadModelsList;
    /**
     * These three server IDs keep a form out of the rename path in deleteUploadedJobs. With -7 the
     * form is marked finalised locally, with -8 it goes to the recycle bin, and with -1 the entry
     * is kept unchanged.
     */
    private final int ALREADY_EXIST_RETURNED_MINUS_ONE = -1;
    private final int ALREADY_EXIST_RETURNED_MINUS_SEVEN = -7;
    private final int DUPLICATE_JOB_EXIST_RETURNED_MINUS_EIGHT = -8;
    private Context mContext;
    private JSONObject syncUserObject;
    /**
     * uploadedObjects and uploadedObjectsNewJobID are parallel lists: index k of one pairs with
     * index k of the other. They are appended together and cleared together, and
     * deleteUploadedJobs uses the position found in the first to read the second.
     */
    private ArrayList<MyJobs> uploadedObjects = new ArrayList<>();
    private ArrayList<Integer> uploadedObjectsNewJobID = new ArrayList();
    private Gson gson;
    /**
     * Index into uploadJobNoList of the job number being uploaded. It moves forward only after a
     * response that did not abort the run.
     */
    private int currentIndexUpload = 0;
    /**
     * Distinct job numbers to send, each as one zip, in the order they were first seen while
     * scanning myjobs.txt backwards.
     */
    private ArrayList<String> uploadJobNoList;
    private JSONArray crCommentsArray = new JSONArray();
    private int totalCrComments = 0;
    private int currentIndexCrComments = 0;
    private UploadingTask_ZipUpload.EndUploadingJobs endUploadingJobs;
    /**
     * Compared with job IDs in deleteUploadedJobs and updateJob. When an entry's old ID matches
     * it, the entry keeps its Updated value and is counted as not uploaded in the finalised check.
     */
    private String uploadingFailedCRJobID = "";
    private boolean isUserInitiated = false;
    /**
     * Read from the user's "UserID". It goes into every output folder path and into each zip name.
     */
    private String syncUserId;
    /**
     * When this list is non-empty, its FormIds are joined with commas and added to the success
     * message.
     */
    private ArrayList<JobMessage> mAlreadyModifiedJobNoList;
    private static String TAG = "UPLOADING_ZIP_TASK";


    /**
     * The constructor only stores its arguments and creates the message lists. Nothing is read
     * from disk until uploadingTaskStart runs.
     */
    public UploadingTask_ZipUpload(Context mContext, JSONObject user, boolean isUserInitiated) {
        this.gson = new Gson();
        this.mContext = mContext;
        this.syncUserObject = user;
        this.isUserInitiated = isUserInitiated;
        try {
            // If the user object has no "UserID", the exception is logged and syncUserId stays
            // null, and that null then becomes part of every path built from it.
            this.syncUserId = syncUserObject.getString("UserID");
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }

        this.mAlreadyModifiedJobNoList = new ArrayList<JobMessage>();
        this.errorListUploadJobs = new ArrayList<JobMessage>();
    }


    /**
     * Returns the value's text, or "" when the key is missing, the value can't be read, or the
     * text is "null" or "undefined" in any letter case. Example: {"Message":null} gives "null"
     * from getString, so the method returns "". Any Throwable, including a null json, also yields
     * "".
     */
    public static String getString(JSONObject json, String name) {
        String defultvalue = "";
        try {
            String val = json.getString(name);
            if (!val.equalsIgnoreCase("null") && !val.equalsIgnoreCase("undefined")) {
                defultvalue = val;
            }
            return defultvalue;
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }


    /**
     * Returns an empty array when the key is missing, is not an array, or json is null. Callers
     * can therefore test length() without a null check.
     */
    public static JSONArray getJsonArray(JSONObject json, String name) {
        JSONArray array = new JSONArray();
        try {
            array = json.getJSONArray(name);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return array;
    }

    /**
     * Must be set before uploadingTaskStart, because both finishing paths call this listener
     * directly.
     */
    public void setEndUploadingJobs(UploadingTask_ZipUpload.EndUploadingJobs endUploadingJobs) {
        this.endUploadingJobs = endUploadingJobs;
    }








    /**
     * Each call either starts the upload of the job number at currentIndexUpload or, once the
     * index reaches the list size, runs the completion steps. The next job number is started only
     * from inside the response callback, so job numbers are sent strictly one after another. Any
     * failure along the way aborts the whole run.
     */
    private void uploadJobZip() {
        try {
            // Makes sure the upload folder exists before a zip is built.
            File dirUpload = new File(SdCardFilePaths.SD_CARD_PATH + SdCardFilePaths.FOLDER_NAME_UPLOAD);
            if (
                    !dirUpload.isDirectory()) {
                dirUpload.mkdirs();
            }
            // An empty list, or an index past the end, leads straight to the completion branch.
            if (uploadJobNoList.size() > 0 && currentIndexUpload < uploadJobNoList.size()) {
                String currentJobNo = uploadJobNoList.get(currentIndexUpload);
                // DeviceInfo.txt is written first so that the check below usually finds it. If
                // writing fails, the file is just left out of the zip.
                createSystemInfoFile(currentJobNo);


                currentUploadingForms = new ArrayList<>();
                 ArrayList<String> uploadingPathFiles = new ArrayList<>();
                // Each form adds its folder jobNo/folderPrefix/jobId in the same order as
                // currentUploadingForms, so index i of both lists refers to the same form.
                // Example: JobNo "J1", folder "CR", JobID "55" gives output/J1/CR/55.
                for (UploadModels models : uploadModelsList) {
                    if (models.getJobNo().equalsIgnoreCase(currentJobNo)) {
                        uploadingPathFiles.add(
                                SdCardFilePaths.getFolderPathOutput(syncUserId) + models.getJobNo() + "/" + models.getJobFolder() + "/" + models.getJobId());
                        currentUploadingForms.add(models);
                    }
                }
                // The audit trail is always added; the device info file only when it exists.
                uploadingPathFiles.add(SdCardFilePaths.getFolderPathOutput(syncUserId) + currentJobNo + "/audittrail.txt");
                if (new File(SdCardFilePaths.getFolderPathOutput(syncUserId) + currentJobNo + "/DeviceInfo.txt").exists()) {
                    uploadingPathFiles.add(SdCardFilePaths.getFolderPathOutput(syncUserId) + currentJobNo + "/DeviceInfo.txt");
                }
                try {
                    // For each path that appears more than once, the last copy is removed,
                    // together with the form at the same index, so both lists stay aligned. The
                    // loop walks a snapshot array so that removals don't disturb it. Any error
                    // here is logged, and zipping goes on with the lists as they stand.
                    for (Object uniqueUpload : uploadingPathFiles.toArray()) {
                        if (uploadingPathFiles.indexOf(uniqueUpload) != uploadingPathFiles.lastIndexOf(uniqueUpload)) {
                            int lastIndexOfDuplicate = uploadingPathFiles.lastIndexOf(uniqueUpload);
                            if (lastIndexOfDuplicate != -1) {
                                uploadingPathFiles.remove(lastIndexOfDuplicate);
                                currentUploadingForms.remove(lastIndexOfDuplicate);
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                String uploadFilesPath[] = uploadingPathFiles.toArray(new String[uploadingPathFiles.size()]);
                String msg = mContext.getString(R.string.uploading_job) + "<br/><b>" + currentJobNo + "</b><br/>" + mContext.getString(R.string.please_wait_for_sync_process);
                // The progress broadcast carries the total number of job numbers and the current
                // index, so the UI can show a count such as 2 of 5.
                BroadcastUtils.sendProgressUpdateBroadcast(mContext, currentJobNo, msg, uploadJobNoList.size(), currentIndexUpload, "uploading_jobs", "13/13");


                CompressFile compressFile = new CompressFile();
                // The zip name joins the job number and the user ID. Example: J1 and user 42 give
                // J1_42.zip.
                final String zipJobName = currentJobNo + "_" + syncUserId + ".zip";
                final String zipPathWithName = SdCardFilePaths.FOLDER_PATH_UPLOAD + zipJobName;
                Log.d(TAG, "uploadJobZip: Generating Zip: " + zipPathWithName);
                compressFile.CompressFile(uploadFilesPath, zipPathWithName, new CompressFile.OnFileCompressed() {
                    @Override
                    public void onSuccessfullyCompressed() {
                        // doInBackground is called directly, so the request runs on whichever
                        // thread delivers onSuccessfullyCompressed.
                        new UploadAsyncTask(zipPathWithName, new OnUploadResponseListener() {
                            @Override
                            public void onSuccessResponse(JSONObject response) {
                                try{
                                    Log.d(TAG, "onSuccessResponse: Uploading WebService Response: " + response.toString());

                                    // Success needs a non-empty object whose ResponseID is "1" in
                                    // any case. The zip is deleted only in this case.
                                    if (response.length() > 0 && getString(response, "ResponseID").equalsIgnoreCase("1")) {
                                        FileUtil.deleteRecursive(new File(zipPathWithName));
                                        JSONArray array = new JSONArray();
                                        array = getJsonArray(response, "Jobs");

                                        // For each form, the first Jobs element whose
                                        // previousJobID equals the form's JobID decides the
                                        // result. A non-zero ID, negative ones included, is stored
                                        // with the form in the parallel lists. ID 0 becomes an
                                        // error message instead. A form with no matching element
                                        // is not recorded, so it stays pending in myjobs.txt.
                                        // Example: JobID "55" with
                                        // {"previousJobID":"55","ID":"901"} stores 901.
                                        if (array.length() > 0) {
                                            for (UploadModels models : currentUploadingForms) {
                                                for (int i = 0; i < array.length(); i++) {

                                                    String oldJobID = array.getJSONObject(i).getString("previousJobID");
                                                    if (models.getJobId().equalsIgnoreCase(oldJobID)) {
                                                        // A non-numeric ID throws here. The throw is caught
                                                        // below and aborts the whole run.
                                                        int newJobID = Integer.parseInt(array.getJSONObject(i).getString("ID"));
                                                        if (newJobID != 0) {
                                                            uploadedObjectsNewJobID.add(newJobID);
                                                            uploadedObjects.add(models.getMyJobJson());
                                                            break;
                                                        } else {
                                                            JobMessage message = new JobMessage();
                                                            message.setmJobId(models.getJobId());
                                                            message.setmJobNo(models.getJobNo());

                                                            // The form id shown to the user is the folder prefix
                                                            // plus the job number, e.g. "CR-J1".
                                                            message.setmFormId(models.getJobFolder() + "-" + models.getJobNo());
                                                            message.setmReturnedId("" + newJobID);
                                                            message.setmMessage(getString(array.getJSONObject(i), "Message"));
                                                            errorListUploadJobs.add(message);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // Advancing before the recursive call makes the next
                                            // call pick the next job number, or finish once all
                                            // have been handled.
                                            currentIndexUpload += 1;
                                            uploadJobZip();
                                        } else {
                                            // ResponseID 1 with no Jobs entries is treated as a
                                            // failure of the whole run.
                                            abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + " " + response.toString(), response.toString());
                                        }
                                    } else if (response.length() > 0) {
                                        JobMessage message = new JobMessage();
                                        message.setmJobId("");
                                        message.setmJobNo(currentJobNo);

                                        message.setmFormId(currentJobNo);
                                        message.setmReturnedId("");
                                        message.setmMessage(getString(response, "Message"));
                                        errorListUploadJobs.add(message);
                                        currentIndexUpload += 1;
                                        uploadJobZip();
                                    } else {
                                        // An empty response object aborts the run.
                                        abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + " " + response.toString(), response.toString());
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                    abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(t),
                                            "Uploading Failed " + ExceptionHandler.getExceptionString(t));
                                }
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                Log.d(TAG, "onErrorResponse: Uploading Webservice " + error);
                                // A timeout shows the timeout text as it is; any other error gets
                                // the contact-administrator prefix. Both cases abort, so later job
                                // numbers are not sent in this run.
                                if (error.equalsIgnoreCase(mContext.getString(R.string.timeout_exception_message))) {
                                    abortUploadingProcess(error, error);
                                } else {
                                    abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + " " + error,
                                            "Uploading Failed " + error);
                                }
                            }
                        }).doInBackground();
                    }

                    @Override
                    public void onErrorInCompressingFile(Throwable error) {
                        Log.d(TAG, "onErrorInCompressingFile: " + error);
                        abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(error),
                                "Uploading Failed " + ExceptionHandler.getExceptionString(error));
                    }
                }, syncUserId);
            } else {
                // Completion: the recorded results are applied to disk, the dialog is closed, the
                // sync date is stored, and the listener gets the success message.
                Log.d(TAG, "uploadCompletedSuccessfully: ");
                BroadcastUtils.sendProgressUpdateBroadcast(mContext, "", mContext.getString(R.string.updating_jobs_please_wait) + "<br/>" + mContext.getString(R.string.please_wait_for_sync_process), uploadJobNoList.size(), currentIndexUpload, "uploading_jobs", "13/13");
                deleteUploadedJobs();
                BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
                SharedPreferenceHandler sharedPreferenceHandler = new SharedPreferenceHandler(mContext);
                sharedPreferenceHandler.setSyncDate(syncUserId);
                if (mAlreadyModifiedJobNoList.size() > 0) {
                    String nos = "";
                    // Joins the FormIds without a trailing comma. Example: "CR-J1" and "PM-J2"
                    // give "CR-J1,PM-J2".
                    for (int i = 0; i < mAlreadyModifiedJobNoList.size(); i++) {
                        if (i < mAlreadyModifiedJobNoList.size() - 1)
                            nos += mAlreadyModifiedJobNoList.get(i).getmFormId() + ",";
                        else
                            nos += mAlreadyModifiedJobNoList.get(i).getmFormId();
                    }
                    endUploadingJobs.end_UploadingSuccesfully(mContext.getString(R.string.Jobs_uploaded_successfully)
                            + "\n" + mContext.getString(R.string.form_id_with_latest_modified_date_already_exists_in_system, nos));
                } else {
                    endUploadingJobs.end_UploadingSuccesfully(mContext.getString(R.string.jobs_synced_successfully));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Errors raised while preparing the zip, or thrown by the completion steps, end the
            // run through the abort path.
            abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                    "Uploading Failed " + ExceptionHandler.getExceptionString(e));
        }

    }


    /**
     * Clears the pref_is_syncing flag, then still applies the results gathered so far through
     * deleteUploadedJobs. Forms the server already accepted get Updated "no" and are not picked
     * again. value is shown in the error dialog, while syncLog goes into the log broadcast after
     * the overwritten-jobs text.
     */
    private void abortUploadingProcess(String value, String syncLog) {
        try {
            PreferenceUtils.getDefaultInstance(mContext).putBoolean("pref_is_syncing", false);
            deleteUploadedJobs();
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
            BroadcastUtils.sendShowCustomDialogBroadcast(mContext, mContext.getString(R.string.error), value);
        } catch (Throwable e) {
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
            e.printStackTrace();
        } finally {
            BroadcastUtils.sendSyncCompletedBroadcast(mContext);
            BroadcastUtils.sendLogErrorBroadcast(mContext, Common.getOverwriteJobs(mContext, DownloadJobsAsyncTask.MODIFIED_JOBS_LIST) + "\n" + syncLog);
        }
    }

    public void uploadingTaskStart(boolean ifvalid) {

        // Resets the per-run state before anything is read. uploadedObjects and
        // uploadedObjectsNewJobID are cleared together so their indexes stay paired.
        isUpdated = false;
        BroadcastUtils.sendShowInfoDialogBroadcast(mContext, mContext.getString(R.string.verifying_jobs_to_be_uploaded), mContext.getString(R.string.uploadingJobs), "verifing_jobs", "13/13");
        try {
            // Only entries in myjobs.txt are considered. No file and no pending entries lead to
            // the same already-synced ending.
            String uploadPath = SdCardFilePaths.getFolderPathOutput(syncUserId) + "myjobs.txt";
            ArrayList<MyJobs> uploadObjects = new ArrayList<MyJobs>();
            uploadModelsList = new ArrayList<UploadModels>();
            uploadJobNoList = new ArrayList<String>();
            uploadedObjects.clear();
            uploadedObjectsNewJobID.clear();
            File file = new File(uploadPath);
            if (file.exists()) {
                String data = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId), "myjobs.txt").toString();
                uploadObjects = gson.fromJson(data, new TypeToken<ArrayList<MyJobs>>() {
                }.getType());

                // Walks the list backwards, so pending forms and job numbers are collected in
                // reverse file order. Entries with a null or empty Updated count as not yet sent.
                for (int i = uploadObjects.size() - 1; i >= 0; i--) {
                    if (uploadObjects.get(i).Updated == null || uploadObjects.get(i).Updated.equalsIgnoreCase("")) {
                        UploadModels uploadModels = new UploadModels();
                        String jobNumberWithPrefix = uploadObjects.get(i).JobNo;
                        // The folder prefix is the part of Form_Id before the first '-'. Example:
                        // "TF-J7" gives "TF". A null Form_Id throws and aborts the run.
                        uploadModels.setJobFolder(uploadObjects.get(i).Form_Id.split("-")[0]);
                        uploadModels.setJobId(uploadObjects.get(i).JobID);
                        uploadModels.setJobNo(jobNumberWithPrefix);
                        uploadModels.setMyJobJson(uploadObjects.get(i));
                        uploadModelsList.add(uploadModels);
                        uploadJobNoList.add(jobNumberWithPrefix);
                    }
                }
                // Remove duplicate job no
                for (Object uniqueUpload : uploadJobNoList.toArray()) {
                    if (uploadJobNoList.indexOf(uniqueUpload) != uploadJobNoList.lastIndexOf(uniqueUpload)) {
                        uploadJobNoList.remove(uploadJobNoList.lastIndexOf(uniqueUpload));
                    }
                }
                if (uploadJobNoList.size() > 0) {
                    // The index is reset before the first call, because uploadJobZip reads it to
                    // pick the job number.
                    currentIndexUpload = 0;
                    BroadcastUtils.sendShowProgressDialogBroadcast(mContext, "", uploadJobNoList.size(), 0, "uploading_jobs", "13/13");
                    uploadJobZip();
                } else {
                    BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
                    SharedPreferenceHandler sharedPreferenceHandler = new SharedPreferenceHandler(mContext);
                    // The sync date is stored even when nothing was sent.
                    sharedPreferenceHandler.setSyncDate(syncUserId);
                    endUploadingJobs.end_UploadingALREADYSynced();
                }
            } else {
                BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
                SharedPreferenceHandler sharedPreferenceHandler = new SharedPreferenceHandler(mContext);
                sharedPreferenceHandler.setSyncDate(syncUserId);
                endUploadingJobs.end_UploadingALREADYSynced();
            }
        } catch (Throwable e) {
            abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                    "Error in Uploading Process " + ExceptionHandler.getExceptionString(e));
        }
    }


    /**
     * @desc
     * <list>
     * <li>when this function called it delete the actual uploaded json object</li>
     * <li>it move the actual uploaded jobs from output folder to recyclebin</li>
     * <li>it is called when uploading completes and when the uploading process is aborted</li>
     * </list>
     */
    private void deleteUploadedJobs() {
        // Rebuilds myjobs.txt from a fresh read of the file, not from uploadModelsList. Each entry
        // is either kept, possibly with a new ID and flags, or dropped, and job numbers queued in
        // deletedJobNo lose all their entries and their folder at the end.
        try {
            ArrayList<String> deletedJobNo = new ArrayList<>();
            ArrayList<MyJobs> unUploadedObjects = new ArrayList<MyJobs>();
            ArrayList<MyJobs> myJobs = new ArrayList<MyJobs>();
            String uploadPath = SdCardFilePaths.getFolderPathOutput(syncUserId) + "myjobs.txt";
            File file = new File(uploadPath);
            if (file.exists()) {
                String data = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId), "myjobs.txt").toString();
                myJobs = gson.fromJson(data, new TypeToken<ArrayList<MyJobs>>() {
                }.getType());
                for (int i = 0; i < myJobs.size(); i++) {
                    boolean isTimeChange = false;
                    String status = myJobs.get(i).StatusID;
                    String JobID = myJobs.get(i).JobID;
                    String formId = myJobs.get(i).Form_Id;
                    String jobNo = myJobs.get(i).JobNo;
                    int pos = -1;
                    // The match uses both JobID and Form_Id and takes the first hit. pos then
                    // indexes both parallel lists, and -1 means the entry was not accepted in this
                    // run.
                    for (int k = 0; k < uploadedObjects.size(); k++) {
                        if (JobID.equalsIgnoreCase(uploadedObjects.get(k).JobID) && formId.equalsIgnoreCase(uploadedObjects.get(k).Form_Id)) {
                            pos = k;
                            if (status.equalsIgnoreCase("7")) {
                                isTimeChange = true;
                            }
                            break;
                        }
                    }
                    // This is the normal path for an accepted form: its audit trail entries for
                    // this JobID and FormId get New_Offline "false" before the entry is handled by
                    // status.
                    if (pos >= 0 && (uploadedObjectsNewJobID.get(pos) != ALREADY_EXIST_RETURNED_MINUS_ONE && uploadedObjectsNewJobID.get(pos) != ALREADY_EXIST_RETURNED_MINUS_SEVEN && uploadedObjectsNewJobID.get(pos) != DUPLICATE_JOB_EXIST_RETURNED_MINUS_EIGHT)) {
                        updateAuditTrail(JobID, jobNo, formId);
                        if (isTimeChange) {
                            // An entry whose old ID equals uploadingFailedCRJobID is renamed, but
                            // updateJob leaves its Updated value as it was.
                            if (uploadingFailedCRJobID.equalsIgnoreCase(JobID)) {
                                updateJob(myJobs, unUploadedObjects, i, pos);
                            } else {
                                // A finalised form queues its job number for removal only when
                                // every entry with the same JobNo has StatusID 7. Each of those
                                // with an empty Updated must also have been accepted in this run.
                                // The form itself is still renamed, and continue skips the
                                // per-form recycle move.
                                if (status.trim().equalsIgnoreCase("7")) {
                                    // the whole job folder can go once every form of this job no is finalised and uploaded
                                    boolean isAllFinalised = true;
                                    for (int k = 0; k < myJobs.size(); k++) {
                                        MyJobs other = myJobs.get(k);
                                        // A null Updated counts as empty.
                                        String otherUpdated = other.Updated != null ? other.Updated : "";
                                        if (other.JobNo.equalsIgnoreCase(jobNo)) {
                                            if (!other.StatusID.trim().equalsIgnoreCase("7")) {
                                                isAllFinalised = false;
                                                break;
                                            }
                                            if (otherUpdated.equalsIgnoreCase("")) {
                                                boolean isUploaded = false;
                                                for (int j = 0; j < uploadedObjects.size(); j++) {
                                                    if (other.JobID.equalsIgnoreCase(uploadedObjects.get(j).JobID)
                                                            && !uploadingFailedCRJobID.equalsIgnoreCase(other.JobID)) {
                                                        isUploaded = true;
                                                        break;
                                                    }
                                                }
                                                if (!isUploaded) {
                                                    isAllFinalised = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (isAllFinalised) {
                                        deletedJobNo.add(jobNo);
                                    }
                                    updateJob(myJobs, unUploadedObjects, i, pos);
                                    continue;
                                }
                                String formIDSplit = formId.split("-")[0];
                                FileUtil.moveToRecycle(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNo + "/" + formIDSplit + "/" + JobID, JobID);
                            }
                        } else {
                            // An accepted form that is not finalised gets its new ID, and Updated
                            // is set to "no".
                            if (pos > -1) {
                                updateJob(myJobs, unUploadedObjects, i, pos);
                            } else {
                                //not uploaded -- no need to delete
                                unUploadedObjects.add(myJobs.get(i));
                            }
                        }
                    } else {
                        // With ID -7 the folder keeps its old ID. The form's file and list entry
                        // are marked StatusID 7 "Finalised", and Updated "no" stops it being
                        // picked again. The finalised check skips this entry itself.
                        if (pos >= 0 && uploadedObjectsNewJobID.get(pos) == ALREADY_EXIST_RETURNED_MINUS_SEVEN) {
                            // the whole job folder can go once every other form of this job no is finalised and uploaded
                            boolean isAllFinalised = true;
                            for (int k = 0; k < myJobs.size(); k++) {
                                MyJobs other = myJobs.get(k);
                                String otherUpdated = other.Updated != null ? other.Updated : "";
                                if (other.JobNo.equalsIgnoreCase(jobNo) && !JobID.equalsIgnoreCase(other.JobID)) {
                                    if (!other.StatusID.trim().equalsIgnoreCase("7")) {
                                        isAllFinalised = false;
                                        break;
                                    }
                                    if (otherUpdated.equalsIgnoreCase("")) {
                                        boolean isUploaded = false;
                                        for (int j = 0; j < uploadedObjects.size(); j++) {
                                            if (other.JobID.equalsIgnoreCase(uploadedObjects.get(j).JobID)) {
                                                isUploaded = true;
                                                break;
                                            }
                                        }
                                        if (!isUploaded) {
                                            isAllFinalised = false;
                                        }
                                    }
                                }
                            }
                            if (isAllFinalised) {
                                deletedJobNo.add(jobNo);
                            }
                            JSONObject object = new JSONObject();
                            String tFormID = myJobs.get(i).Form_Id.split("-")[0];
                            String jobNumber = myJobs.get(i).JobNo;
                            Thread.sleep(10);
                            // Only the first object in the form's file is changed and written
                            // back. A file that cannot be read is left as it is, and the list is
                            // still rewritten.
                            try {
                                object = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNumber + "/" + tFormID + "/" + myJobs.get(i).JobID + "/",
                                        myJobs.get(i).JobID + ".txt").getJSONObject(0);
                                object.put("StatusID", 7);
                                object.put("StatusName", "Finalised");
                                FileUtil.writeJsonFile(object.toString(), SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNumber + "/" + tFormID + "/" + myJobs.get(i).JobID + "/" + myJobs.get(i).JobID + ".txt");
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            MyJobs obj = myJobs.get(i);
                            obj.StatusID = "7";
                            obj.StatusName = "Finalised";
                            obj.Updated = "no";
                            unUploadedObjects.add(obj);
                            continue;
                        }
                        // With ID -8 the form folder goes to the recycle bin and its audit trail
                        // entries are removed. The entry is not kept, so it disappears from
                        // myjobs.txt.
                        if (pos >= 0 && uploadedObjectsNewJobID.get(pos) == DUPLICATE_JOB_EXIST_RETURNED_MINUS_EIGHT) {
                            String formIDSplit = myJobs.get(i).Form_Id.split("-")[0];
                            String jobNumber = myJobs.get(i).JobNo;
                            String jobID = myJobs.get(i).JobID;
                            FileUtil.moveToRecycle(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNumber + "/" + formIDSplit + "/" + jobID, jobID);
                            deleteAuditTrail(jobID, jobNumber);
                            continue;
                        } else {
                            // Unmatched entries, and those with ID -1, are kept as they are. If
                            // their Updated is still empty, the next run picks them up again.
                            unUploadedObjects.add(myJobs.get(i));
                        }
                    }
                }
                // Final pass: any kept entry whose JobNo was queued is dropped and its job folder
                // is moved to the recycle bin. The job numbers not queued are written back
                // unchanged.
                if (deletedJobNo.size() > 0) {
                    ArrayList<MyJobs> remainingJobs = new ArrayList<>();
                    for (int k = 0; k < unUploadedObjects.size(); k++) {
                        boolean delete = false;
                        for (int j = 0; j < deletedJobNo.size(); j++) {
                            if (unUploadedObjects.get(k).JobNo.equalsIgnoreCase(deletedJobNo.get(j))) {
                                delete = true;
                                String jobNumber = unUploadedObjects.get(k).JobNo;
                                FileUtil.moveToRecycle(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNumber, jobNumber);
                                break;
                            }
                        }
                        if (!delete) {
                            remainingJobs.add(unUploadedObjects.get(k));
                        }
                    }
                    FileUtil.writeJsonFile(gson.toJson(remainingJobs), SdCardFilePaths.getFolderPathOutput(syncUserId) + "myjobs.txt");
                } else {
                    FileUtil.writeJsonFile(gson.toJson(unUploadedObjects), SdCardFilePaths.getFolderPathOutput(syncUserId) + "myjobs.txt");
                }
            }
        } catch (Throwable t) {
            // myjobs.txt is written only at the very end. An exception before that leaves the list
            // as it was, but renames and moves already done stay on disk.
            Log.e("Delete Uploading Task", t.getMessage());
        }
    }

    private void updateJob(ArrayList<MyJobs> myJobs, ArrayList<MyJobs> unUploadedObjects, int i, int pos) {
        // Moves a form from its old ID to the ID the server returned. Example:
        // output/J1/CR/55/55.txt becomes output/J1/CR/901/901.txt. The file is renamed inside the
        // old folder first, then the folder is renamed, so the final path is newID/newID.txt.
        try {
            MyJobs obj = myJobs.get(i);
            String tFormID = obj.Form_Id.split("-")[0];
            String jobNumber = obj.JobNo;
            String oldJobID = obj.JobID;
            String modifiedDate = obj.ModifiedDate;
            int newJobID = uploadedObjectsNewJobID.get(pos);
            String jobOutputPath = SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNumber + "/" + tFormID + "/";
            JSONObject object = new JSONObject();
            File oldFile = new File(jobOutputPath + oldJobID + "/" + oldJobID + ".txt");
            File newFile = new File(jobOutputPath + oldJobID + "/" + newJobID + ".txt");
            oldFile.renameTo(newFile);
            Thread.sleep(10);
            File oldJobFolder = new File(jobOutputPath + oldJobID);
            File newJobFolder = new File(jobOutputPath + newJobID);
            oldJobFolder.renameTo(newJobFolder);
            Thread.sleep(10);
            JSONArray data = new JSONArray();
            data = FileUtil.readJsonFile(jobOutputPath + newJobID + "/", newJobID + ".txt");
            // Only the first object of the form's file is updated: it gets the new JobID and the
            // local ModifiedDate as Online_ModifiedDate.
            object = data.getJSONObject(0);
            object.put("JobID", newJobID);
            object.put("Online_ModifiedDate", modifiedDate);
            object.put("isCaseNoChanged", "false");
            // Copies a job number into a form-specific _AD key chosen by folder prefix. TF, JS and
            // WT copy their own prefix_JobNumber, e.g. TF_JobNumber into TF_JobNumber_AD. PM, CR
            // and NM copy JobNo into CR_JobNumber_AD, FI, RD and RR into FIR_JobNumber_AD, and DC
            // into JobNumber_AD. Other prefixes get no key.
            if (tFormID.equalsIgnoreCase("TF") || tFormID.equalsIgnoreCase("JS") || tFormID.equalsIgnoreCase("WT")) {
                object.put(tFormID + "_JobNumber_AD", getString(object, tFormID + "_JobNumber"));
            } else if (tFormID.equalsIgnoreCase("PM") || tFormID.equalsIgnoreCase("CR") || tFormID.equalsIgnoreCase("NM")) {
                object.put("CR_JobNumber_AD", getString(object, "JobNo"));
            } else if (tFormID.equalsIgnoreCase("FI") || tFormID.equalsIgnoreCase("RD") || tFormID.equalsIgnoreCase("RR")) {
                object.put("FIR_JobNumber_AD", getString(object, "JobNo"));
            } else if (tFormID.equalsIgnoreCase("DC")) {
                object.put("JobNumber_AD", getString(object, "JobNo"));
            }
            FileUtil.writeJsonFile(object.toString(), jobOutputPath + newJobID + "/" + newJobID + ".txt");
            // The list entry always takes the new ID. Updated and Online_ModifiedDate change only
            // when the old ID differs from uploadingFailedCRJobID.
            obj.JobID = newJobID + "";
            if (!oldJobID.equalsIgnoreCase(uploadingFailedCRJobID)) {
                obj.Updated = "no";
                obj.Online_ModifiedDate = obj.ModifiedDate;
            }
            unUploadedObjects.add(obj);
        } catch (Throwable t) {
            t.printStackTrace();
            // the entry stays in the list, as it was, to be sent again
            unUploadedObjects.add(myJobs.get(i));
        }

    }

    /**
     * Rewrites the job's audittrail.txt. Entries matching both JobID and FormId get New_Offline
     * "false", and other entries are kept. Entries with an empty or missing JobID are dropped. A
     * read or write error is only logged and leaves the file as it was.
     */
    public void updateAuditTrail(String oldJobID, String jobNumber, String formId) {
        JSONArray data = new JSONArray();
        JSONArray remainingAuditTrailArray = new JSONArray();
        try {
            data = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNumber + "/", "audittrail.txt");
            for (int z = 0; z < data.length(); z++) {

                if (!getString(data.getJSONObject(z), "JobID").equalsIgnoreCase("")
                        && getString(data.getJSONObject(z), "JobID").equalsIgnoreCase(oldJobID)
                        && getString(data.getJSONObject(z), "FormId").equalsIgnoreCase(formId)) {
                    JSONObject object = data.getJSONObject(z);
                    object.put("New_Offline", "false");
                    remainingAuditTrailArray.put(object);
                } else if (!getString(data.getJSONObject(z), "JobID").equalsIgnoreCase("")
                        && !(getString(data.getJSONObject(z), "JobID").equalsIgnoreCase(oldJobID) && getString(data.getJSONObject(z), "FormId").equalsIgnoreCase(formId))) {
                    remainingAuditTrailArray.put(data.getJSONObject(z));
                }
            }
            FileUtil.writeJsonFile(remainingAuditTrailArray.toString(), SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNumber + "/audittrail.txt");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Keeps only entries with a non-empty JobID that differs from oldJobID. FormId is not
     * compared, so every entry with that ID in the job's trail is removed.
     */
    public void deleteAuditTrail(String oldJobID, String jobNumber) {
        JSONArray data = new JSONArray();
        JSONArray remainingAuditTrailArray = new JSONArray();
        try {
            data = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNumber + "/", "audittrail.txt");
            for (int z = 0; z < data.length(); z++) {
                if (!getString(data.getJSONObject(z), "JobID").equalsIgnoreCase("")
                        && !getString(data.getJSONObject(z), "JobID").equalsIgnoreCase(oldJobID)) {
                    remainingAuditTrailArray.put(data.getJSONObject(z));
                }
            }
            FileUtil.writeJsonFile(remainingAuditTrailArray.toString(), SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNumber + "/audittrail.txt");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Overwrites DeviceInfo.txt in the job folder each time the job is zipped, using the device
     * model, brand, SDK, OS release and app version name. The remaining OS fields are sent as
     * empty strings. A failure is only logged.
     */
    private void createSystemInfoFile(String jobNo) {
        try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                JSONObject infoObj = new JSONObject();
                infoObj.put("Model", Build.MODEL);
                infoObj.put("Brand", Build.BRAND);
                infoObj.put("SDK", Build.VERSION.SDK);
                infoObj.put("OSVersionName", Build.VERSION.RELEASE);
                infoObj.put("AppVersion", pInfo.versionName);
                infoObj.put("OfflineAppType", "Android");
                infoObj.put("OSVersionEdition", "");
                infoObj.put("OSVersionServicePack", "");
                infoObj.put("OSVersionVersionString", "");
                infoObj.put("OSVersionProcessorBits", "");
                infoObj.put("OSVersionOSBits", "");
                infoObj.put("OSVersionProgramBits", "");
                FileUtil.writeJsonFile(infoObj.toString(), SdCardFilePaths.getFolderPathOutput(syncUserId) + jobNo + "/DeviceInfo.txt");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * For each request, onPostExecute calls exactly one of these two methods.
     */
    private interface OnUploadResponseListener {
        void onSuccessResponse(JSONObject response);

        void onErrorResponse(String error);
    }


    /**
     * A plain class, not an Android AsyncTask: doInBackground runs the upload on the calling
     * thread and then calls onPostExecute itself.
     */
    class UploadAsyncTask {
        private String zipPathWithName;
        boolean isError = false;
        private String taskResponse;
        private OnUploadResponseListener listener;

        public UploadAsyncTask(String zipPathWithName, OnUploadResponseListener listener) {
            this.zipPathWithName = zipPathWithName;
            this.listener = listener;
        }

        protected void doInBackground() {

            try {
                Log.d(TAG, "doInBackground: ");
                // Sends the zip as the multipart field "fileUpload" to URL_SUBMIT_UPLOADZIP, and
                // keeps the result of finish() as text.
                String charset = "UTF-8";
                String requestURL = DefaultValues.URL_SUBMIT_UPLOADZIP;
                MultipartUtility multipart = new MultipartUtility(requestURL, charset);
                File uploadFile = new File(zipPathWithName);
                multipart.addFilePart("fileUpload", uploadFile);
                taskResponse = multipart.finish().toString();
            } catch (SocketTimeoutException t) {
                isError = true;
                taskResponse = mContext.getString(R.string.timeout_exception_message);
            } catch (UnknownHostException | ConnectException t) {
                isError = true;
                taskResponse = mContext.getString(R.string.network_connection_failed);
            } catch (Throwable t) {
                isError = true;
                taskResponse = ExceptionHandler.getExceptionString(t);
                Log.d(TAG, "doInBackground: " + taskResponse);
            }
            onPostExecute(taskResponse);
        }


        /**
         * Expects a JSON array whose first element is itself an array; the first object of that
         * inner array goes to onSuccessResponse. Example: [[{"ResponseID":"1","Jobs":[...]}]]
         * passes that object on. An empty outer or inner array, a different shape, or an earlier
         * error sends the raw text to onErrorResponse.
         */
        protected void onPostExecute(String response) {
            if (!isError) {
                try {
                    Log.d(TAG, "onPostExecute: ");
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        if (array.getJSONArray(0).length() > 0) {
                            listener.onSuccessResponse(array.getJSONArray(0).getJSONObject(0));
                        } else {
                            listener.onErrorResponse(response);
                        }
                    } else {
                        listener.onErrorResponse(response);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    listener.onErrorResponse(response);
                }
            } else {
                listener.onErrorResponse(response);
            }
        }
    }


    /**
     * end_UploadingSuccesfully fires after every job number has been handled, and
     * end_UploadingALREADYSynced when nothing was pending. Aborted runs don't use this interface;
     * they report through the broadcasts in abortUploadingProcess.
     */
    public interface EndUploadingJobs {
        void end_UploadingSuccesfully(String msg);

        void end_UploadingALREADYSynced();
    }

    public interface CrComments {
        void uploadCrComment();

        void onSuccessResponse();

        void errorResponse(String error);
    }
}
