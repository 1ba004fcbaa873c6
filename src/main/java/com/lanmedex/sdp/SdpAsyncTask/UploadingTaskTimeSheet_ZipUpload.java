/*
 * Uploads one user's pending timesheets to a server endpoint, one zip per case number, then
 * updates the local files to match the IDs the server returns. uploadingTaskStart reads myTime.txt
 * and picks entries flagged for update that either have status "2" or only finished, old-enough
 * time logs. It collects them into uploadModelsList and a de-duplicated case-number list.
 * uploadTimeSheetZip then walks those case numbers with currentIndexUpload: for each case it zips
 * the timesheet folders plus DeviceInfo.txt, posts the zip and records the returned IDs in two
 * parallel lists. deleteUploadedJobs runs on success and on abort; it uses those lists to rename
 * folders to the new IDs, mark entries as sent, recycle old ones and rewrite myTime.txt. Set the
 * outcome callback with setEndUploadingJobs before starting, while failures are reported as
 * broadcasts from abortUploadingProcess.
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
import com.lanmedex.sdp.Models.MyTimeSheet;
import com.lanmedex.sdp.Models.UploadModels;
import com.lanmedex.sdp.MultipartService.MultipartUtility;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.CompressTimeSheetFile;
import com.lanmedex.sdp.util.Constants;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The methods below share their state through instance fields; uploadingTaskStart clears or
 * rebuilds the lists and the upload index at the start of each pass.
 */
public class UploadingTaskTimeSheet_ZipUpload {
    /**
     * Reset to false by uploadingTaskStart at the start of every pass; being static, it is shared
     * by all instances.
     */
    public static boolean isUpdated = false;
    private static String TAG = "UPLOADING_ZIP_TASK";
    /**
     * Server IDs that deleteUploadedJobs treats specially: none of these three is ever renamed
     * into place; -7 also sends the local folder to the recycle area, while -1 and -8 leave the
     * entry in myTime.txt unchanged.
     */
    private final int ALREADY_EXIST_RETURNED_MINUS_ONE = -1;
    private final int ALREADY_EXIST_RETURNED_MINUS_SEVEN = -7;
    private final int DUPLICATE_JOB_EXIST_RETURNED_MINUS_EIGHT = -8;
    /**
     * Per-timesheet failures from a pass, either a zero ID for one form or a non-success result
     * for a whole case; public so a caller can read it afterwards. Only the constructor creates
     * it, so it keeps growing across passes on the same instance.
     */
    public ArrayList<JobMessage> errorListUploadTimeSheets;
    private Context mContext;
    private JSONObject syncUserObject;
    private EndUploadingTimeSheet endUploadingTimeSheet;
    /**
     * Set by abortUploadingProcess; uploadTimeSheetZip checks it at the top of each loop turn and
     * again after the loop, and returns without reporting success.
     */
    private boolean isErrorOccureInUploading;
    /**
     * One entry per selected timesheet, holding its case number, local ID and full JSON; several
     * entries can share a case number.
     */
    private ArrayList<UploadModels> uploadModelsList;
    /**
     * Case numbers to upload, made unique in uploadingTaskStart; each one becomes one zip and one
     * request.
     */
    private ArrayList<String> uploadCaseNoList;
    /**
     * Parallel lists: index k of uploadedObjectsNewTimeSheetID holds the server ID for the form
     * JSON at index k of uploadedObjects. Only nonzero IDs are added, and both lists are cleared
     * at the start of a pass.
     */
    private ArrayList<JSONObject> uploadedObjects = new ArrayList<>();
    private ArrayList<Integer> uploadedObjectsNewTimeSheetID = new ArrayList<>();
    /**
     * Position in uploadCaseNoList of the case being sent; it advances only when a case yields a
     * result, either success or a recorded error.
     */
    private int currentIndexUpload = 0;
    /**
     * Forms of the current case, rebuilt per case and kept index-aligned with the file paths being
     * zipped.
     */
    private ArrayList<UploadModels> currentUploadingForms;
    private JSONArray crCommentsArray = new JSONArray();
    private int totalCrComments = 0;
    private int currentIndexCrComments = 0;
    /**
     * Read from "UserID" and used in every folder path and in the zip file name.
     */
    private String syncUserId;
    private Gson gson;
    private boolean isUserInitiated = false;
    private ArrayList<JobMessage> mAlreadyModifiedJobNoList;

    public UploadingTaskTimeSheet_ZipUpload(Context context, JSONObject syncUserObject, boolean isUserInitiated) {
        this.mContext = context;
        this.syncUserObject = syncUserObject;
        this.isUserInitiated = isUserInitiated;
        // If "UserID" is missing, the exception is only logged and syncUserId stays null.
        try {
            this.syncUserId = this.syncUserObject.getString("UserID");
        } catch (JSONException ex) {
            Log.e("JSONException", ex.toString());
        }

        mAlreadyModifiedJobNoList = new ArrayList<>();
        errorListUploadTimeSheets = new ArrayList<>();
    }

    /**
     * Returns the named array, or a new empty JSONArray when reading it throws, for example when
     * the key is missing or is not an array. Callers can then test length() instead of catching.
     */
    public static JSONArray getJsonArray(JSONObject jsonObject, String arrayName) {
        JSONArray arr = new JSONArray();
        try {
            arr = jsonObject.getJSONArray(arrayName);
        } catch (Throwable t) {
            t.printStackTrace();
            return new JSONArray();
        }
        return arr;
    }

    /**
     * Entry point for a pass. It reads myTime.txt, selects the timesheets to send, and then either
     * hands over to uploadTimeSheetZip or tidies the list with checkMoveToBackUp and reports
     * already synced. The gson field is created here and used by deleteUploadedJobs and
     * checkMoveToBackUp, so both depend on this method running first.
     */
    public void uploadingTaskStart(boolean isUserInitiated) {
        isUpdated = false;
        isErrorOccureInUploading = false;
        gson = new Gson();

        BroadcastUtils.sendShowInfoDialogBroadcast(mContext, mContext.getString(R.string.verifying_timesheets_to_be_uploaded), mContext.getString(R.string.verifying_timesheets_to_be_uploaded),
                "verifing_jobs", "08/13");
        try {
            ArrayList<MyTimeSheet.TimesheetModel> timeSheetModels = new ArrayList<>();
            uploadModelsList = new ArrayList<>();
            uploadCaseNoList = new ArrayList<>();

            // Cleared so that IDs from an earlier pass are not applied again by
            // deleteUploadedJobs.
            uploadedObjects.clear();
            uploadedObjectsNewTimeSheetID.clear();

            String TimeSheet_FILE_NAME = "myTime.txt";
            JSONArray userMyTimeTxt;
            File file = new File(SdCardFilePaths.getFolderPathOutput(syncUserId) + TimeSheet_FILE_NAME);
            // With no list file for this user there is nothing to send, and the pass ends through
            // the callback set with setEndUploadingJobs.
            if (!file.exists()) {
                endUploadingTimeSheet.end_UploadingALREADYSynced();
                return;
            }
            userMyTimeTxt = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId), TimeSheet_FILE_NAME);
            timeSheetModels = gson.fromJson(userMyTimeTxt.toString(), new TypeToken<ArrayList<MyTimeSheet.TimesheetModel>>() {
            }.getType());

            // Walks entries from last to first, so uploadModelsList and uploadCaseNoList hold them
            // in reverse file order.
            for (int i = timeSheetModels.size() - 1; i >= 0; i--) {
                String isUpdated = "";
                if (timeSheetModels.get(i).Updated != null) {
                    isUpdated = timeSheetModels.get(i).Updated;
                }
                String caseNo = timeSheetModels.get(i).CaseNo;
                String timeSheetID = timeSheetModels.get(i).ID;
                String timeSheetStatus = timeSheetModels.get(i).TimeSheetStatus;
                boolean isValidUpdated = false;
                boolean isValidTimeSheet = true;
                String endTime, startTime, date;
                String endDateTimeForComparison;

                //check update
                if (isUpdated.isEmpty() || isUpdated.equalsIgnoreCase("yes")) {
                    isValidUpdated = true;
                } else {
                    isValidUpdated = false;
                }

                //check finished
                for (int j = 0; j < timeSheetModels.get(i).TimeLogs.size(); j++) {
                    endTime = timeSheetModels.get(i).TimeLogs.get(j).EndTime;
                    startTime = timeSheetModels.get(i).TimeLogs.get(j).StartTime;
                    date = timeSheetModels.get(i).TimeLogs.get(j).Date;
                    endDateTimeForComparison = MyTimeSheet.getEndDateTimeForComparison(date, startTime, endTime);

                    if (startTime.isEmpty() || endTime.isEmpty() || date.isEmpty() || !MyTimeSheet.isTimeSheetOldEnough(endDateTimeForComparison, Constants.Configurations.LAST_FOURTEEN_HOURS_MILISECONDS)) {
                        isValidTimeSheet = false;
                        break;
                    } else {
                        isValidTimeSheet = true;
                    }
                }

                // Status "2" bypasses the time-log check. For example, Updated "yes", status "2"
                // and one unfinished log still gets queued. Updated "no" is never queued, whatever
                // the logs show.
                if (isValidUpdated && (timeSheetStatus.equalsIgnoreCase("2") || isValidTimeSheet)) {
                    // add timesheet for upload
                    UploadModels jobUpload = new UploadModels();
                    jobUpload.setJobFolder("TS");
                    jobUpload.setJobId(timeSheetID);
                    jobUpload.setJobNo(caseNo);

                    // The stored JSON is the list entry itself, and its "ID" is what
                    // deleteUploadedJobs later matches against myTime.txt.
                    JSONObject jsonObject = new JSONObject(gson.toJson(timeSheetModels.get(i), MyTimeSheet.TimesheetModel.class));
                    jobUpload.setFormJson(jsonObject);
                    uploadModelsList.add(jobUpload);
                    uploadCaseNoList.add(caseNo);
                }
            }

            // Removes repeated case numbers and keeps the first occurrence. The snapshot has one
            // element per original entry, so each extra copy gets exactly one removal: [A, B, A,
            // A] becomes [A, B, A] and then [A, B]. uploadModelsList keeps every entry, and
            // uploadTimeSheetZip groups them by case number.
            Object[] caseNoArray = uploadCaseNoList.toArray();
            for (Object s : caseNoArray) {
                if (uploadCaseNoList.indexOf(s) != uploadCaseNoList.lastIndexOf(s)) {
                    uploadCaseNoList.remove(uploadCaseNoList.lastIndexOf(s));
                }
            }

            // At least one case to send: the progress dialog is sized to the case count, and the
            // upload loop starts at index 0.
            if (uploadCaseNoList.size() > 0) {
                Log.d(TAG, "uploadingTaskStart: " + uploadCaseNoList.toString());
                Log.d(TAG, "uploadingTaskStart: " + uploadModelsList.toString());
                currentIndexUpload = 0;
                BroadcastUtils.sendShowProgressDialogBroadcast(mContext, "", uploadCaseNoList.size(), 0, "uploading_jobs", "08/13");
                uploadTimeSheetZip();
            } else {
                Log.d(TAG, "uploadingTaskStart: checkMoveToBackUp");
                // Nothing qualifies: the whole list still goes through checkMoveToBackUp, which
                // may recycle old finished entries and rewrites myTime.txt.
                checkMoveToBackUp(timeSheetModels);
                endUploadingTimeSheet.end_UploadingALREADYSynced();
            }
        } catch (Throwable t) {
            // Any throwable while reading, parsing or selecting ends the pass through
            // abortUploadingProcess with the exception text attached.
            abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(t), "Error in Uploading Process " + ExceptionHandler.getExceptionString(t));
        }

    }

    /**
     * Sends each case in uploadCaseNoList in turn on the calling thread, then calls
     * uploadCompletedSuccessfully once all cases are handled. For each case it writes
     * DeviceInfo.txt, gathers that case's timesheet folders, zips them, posts the zip and parses
     * the reply. Timeout, unknown host and refused connection each map to their own message; any
     * other throwable aborts with a generic one.
     */
    private void uploadTimeSheetZip() {
        try {
            if (uploadCaseNoList.size() > 0) {
                // Every branch below either advances currentIndexUpload or calls
                // abortUploadingProcess, which sets isErrorOccureInUploading. The check at the top
                // then returns on the next turn, so the loop never retries the same index.
                while (currentIndexUpload < uploadCaseNoList.size()) {

                    if (isErrorOccureInUploading) {
                        Log.d(TAG, "UploadingTimesheet 1: Error Occoured in Uploading ");
                        return;
                    }

                    // create the upload folder if needed
                    File upload_folder = new File(SdCardFilePaths.SD_CARD_PATH + SdCardFilePaths.FOLDER_NAME_UPLOAD);
                    if (!upload_folder.isDirectory()) {
                        upload_folder.mkdirs();
                    }

                    String caseNoToBe = uploadCaseNoList.get(currentIndexUpload);

                    // Must run before the DeviceInfo.txt existence check below so the file is
                    // included. If writing fails, the zip is built without it unless an earlier
                    // copy is already there.
                    createSystemInfoFile(caseNoToBe);

                    currentUploadingForms = new ArrayList<>();

                    ArrayList<String> uploadFilePaths = new ArrayList();
                    // Case numbers are compared ignoring case; each matching form adds its folder
                    // <timesheet output>/<caseNo>/<id>.
                    for (UploadModels model : uploadModelsList) {
                        if (model.getJobNo().equalsIgnoreCase(caseNoToBe)) {
                            uploadFilePaths.add(SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + model.getJobNo() + "/" + model.getJobId());
                            currentUploadingForms.add(model);
                        }
                    }

                    String deviceInfoFilePath = SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + caseNoToBe + "/DeviceInfo.txt";
                    if (new File(deviceInfoFilePath).exists()) {
                        uploadFilePaths.add(deviceInfoFilePath);
                    }

                    try {
                        // Drops repeated paths with one removal per extra copy, the same way as
                        // the case-number pass in uploadingTaskStart. If this throws, the trace is
                        // printed and the list is used as it stands.
                        Object[] uploadFilePathsCopy = uploadFilePaths.toArray();
                        for (Object s : uploadFilePathsCopy) {
                            int firstIndex = uploadFilePaths.indexOf(s);
                            int lastIndex = uploadFilePaths.lastIndexOf(s);
                            if (firstIndex != lastIndex && lastIndex != -1) {
                                uploadFilePaths.remove(lastIndex);
                                // uploadFilePaths and currentUploadingForms are filled in step, so
                                // the same index removes the matching form. DeviceInfo.txt is
                                // appended last and has no form, so it must stay after the form
                                // paths for the indices to line up.
                                currentUploadingForms.remove(lastIndex);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    String[] jobsPathForTimeSheet = uploadFilePaths.toArray(new String[uploadFilePaths.size()]);

                    String msg = mContext.getString(R.string.uploading_timesheet) + "<br/><b>" + caseNoToBe + "</b><br/>" + mContext.getString(R.string.please_wait_for_sync_process);
                    BroadcastUtils.sendProgressUpdateBroadcast(mContext, caseNoToBe, msg, uploadCaseNoList.size(), currentIndexUpload, "uploading_jobs", "08/13");

                    CompressTimeSheetFile compressTimeSheetFile = new CompressTimeSheetFile(syncUserId);
                    // One zip per case and user; for example, case "C12" and user "7" give
                    // TS_C12_7.zip in the upload folder.
                    String zipFileName = "TS_" + caseNoToBe + "_" + syncUserId + ".zip";
                    String zip_path = SdCardFilePaths.FOLDER_PATH_UPLOAD + zipFileName;
                    Log.d(TAG, "uploadJobZip: Generating Zip: " + zip_path);
                    compressTimeSheetFile.zip(jobsPathForTimeSheet, zip_path);

                    Log.d(TAG, "doInBackground: ");
                    String charset = "UTF-8";
                    String requestURL = DefaultValues.URL_SUBMIT_UPLOADZIP;

                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, charset);
                    multipartUtility.addFilePart("fileUpload", new File(zip_path));
                    List<String> response = multipartUtility.finish();

                    Log.d(TAG, "onPostExecute: ");

                    // List.toString wraps the reply lines in brackets and joins them with ", ". A
                    // single line [{"ResponseID":"1",...}] therefore becomes [[{...}]], and
                    // element 0 of element 0 is read as the result object.
                    JSONArray jsonRoot = new JSONArray(response.toString());
                    if (jsonRoot.length() > 0) {
                        if (jsonRoot.getJSONArray(0).length() > 0) {
                            JSONObject jobResultJSON = jsonRoot.getJSONArray(0).getJSONObject(0);
                            Log.d(TAG, "onSuccessResponse: Uploading WebService Response: " + jobResultJSON.toString());

                            // ResponseID "1" is the success path: the local zip is deleted, and
                            // the per-timesheet results in "Jobs" are matched to the forms just
                            // sent.
                            if (jobResultJSON.length() > 0 && Common.getString(jobResultJSON, "ResponseID").equalsIgnoreCase("1")) {
                                FileUtil.deleteRecursive(new File(zip_path));


                                JSONArray timeSheets = new JSONArray();
                                timeSheets = getJsonArray(jobResultJSON, "Jobs");
                                if (timeSheets.length() > 0) {
                                    // For each form sent, the code looks for the Jobs entry whose
                                    // previousJobID equals the form's local ID. A nonzero "ID",
                                    // including negatives such as -7, is recorded at the same
                                    // index in both parallel lists. Zero becomes a JobMessage in
                                    // errorListUploadTimeSheets. A form with no matching entry
                                    // goes into neither, so deleteUploadedJobs keeps it for the
                                    // next pass.
                                    for (UploadModels uploadModelData : currentUploadingForms) {
                                        String previousJobID;
                                        int i = 0;
                                        while (i < timeSheets.length()) {
                                            //check jobs
                                            previousJobID = timeSheets.getJSONObject(i).getString("previousJobID");
                                            Log.d(TAG, "uploadTimeSheetZip: uploadModel.getJobId(): " + uploadModelData.getJobId() + " previousJobID: " + previousJobID);
                                            if (uploadModelData.getJobId().equalsIgnoreCase(previousJobID)) {
                                                // A non-numeric "ID" makes parseInt throw, and the
                                                // outer catch aborts the pass.
                                                int timeSheetID = Integer.parseInt(timeSheets.getJSONObject(i).getString("ID"));
                                                if (timeSheetID != 0 ) {
                                                    uploadedObjectsNewTimeSheetID.add(timeSheetID);
                                                    uploadedObjects.add(uploadModelData.getFormJson());
                                                }else {
                                                    JobMessage jobMessage = new JobMessage();
                                                    jobMessage.setmJobId(uploadModelData.getJobId());
                                                    jobMessage.setmJobNo(uploadModelData.getJobNo());
                                                    jobMessage.setmFormId("TS" + "-" + uploadModelData.getJobNo());
                                                    jobMessage.setmReturnedId(timeSheetID + "");
                                                    jobMessage.setmMessage(Common.getString(timeSheets.getJSONObject(i), "Message"));
                                                    this.errorListUploadTimeSheets.add(jobMessage);
                                                    break;
                                                }
                                                break;
                                            }
                                            i++;
                                        }
                                    }
                                    // The case counts as done once Jobs is non-empty, even when
                                    // some forms received a zero ID.
                                    currentIndexUpload++;


                                } else {
                                    // A success reply with no Jobs array, or an empty one, aborts
                                    // the whole pass.
                                    abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + " " + response.toString(), response.toString());
                                }
                            } else {
                                /*if current jobs fails then add error object to List*/

                                if (jobResultJSON.length() > 0) {
                                    JobMessage jobMessage = new JobMessage();
                                    jobMessage.setmJobId("");
                                    jobMessage.setmJobNo(caseNoToBe);
                                    jobMessage.setmFormId("TS" + "-" + caseNoToBe);
                                    jobMessage.setmReturnedId("");
                                    jobMessage.setmMessage(Common.getString(jobResultJSON, "Message"));
                                    this.errorListUploadTimeSheets.add(jobMessage);
                                    currentIndexUpload++;
                                } else {
                                    abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + " " + response.toString(), response.toString());
                                }

                            }
                        } else {
                            abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + " " + response.toString(), response.toString());
                        }
                    } else {
                        abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + " " + response.toString(), response.toString());
                    }
                }

                // Reached after an abort inside the loop; success must not be reported in that
                // case.
                if (isErrorOccureInUploading) {
                    Log.d(TAG, "UploadingTimesheet 2: Error Occoured in Uploading");
                    return;
                }

                //all zip uploaded
                uploadCompletedSuccessfully();
            } else {
                // An empty case list is treated as success, so local files are still reconciled.
                uploadCompletedSuccessfully();
            }
        } catch (SocketTimeoutException e) {
            // Network failures get user-facing messages of their own, while the exception text
            // goes to the detail log.
            abortUploadingProcess(mContext.getString(R.string.timeout_exception_message), ExceptionHandler.getExceptionString(e));
        } catch (UnknownHostException e) {
            abortUploadingProcess(mContext.getString(R.string.network_connection_failed), ExceptionHandler.getExceptionString(e));
        } catch (ConnectException e) {
            abortUploadingProcess(mContext.getString(R.string.network_connection_failed), ExceptionHandler.getExceptionString(e));
        } catch (Throwable t) {
            abortUploadingProcess(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(t), "Uploading Failed " + ExceptionHandler.getExceptionString(t));
        }
    }

    /**
     * Ends a successful pass. A progress broadcast with value 100 goes out first, then
     * deleteUploadedJobs applies the server IDs to local files, and only then does the callback
     * fire.
     */
    private void uploadCompletedSuccessfully() {
        Log.d(TAG, "uploadCompletedSuccessfully: ");
        BroadcastUtils.sendProgressUpdateBroadcast(mContext, "", mContext.getString(R.string.updating_timesheets_please_wait) + "<br/>"
                + mContext.getString(R.string.please_wait_for_sync_process), uploadCaseNoList.size(), 100, "uploading_jobs", "08/13");

        /*delete jobs here and remove from list*/
        deleteUploadedJobs();

        if (mAlreadyModifiedJobNoList.size() > 0) {
            String alredyModifiedJobsToJobNumberString = "";

            // Joins form IDs with commas and no trailing comma; for example, TS-A and TS-B give
            // "TS-A,TS-B", which is inserted into the success message.
            for (int i = 0; i < mAlreadyModifiedJobNoList.size(); i++) {
                if (i < mAlreadyModifiedJobNoList.size() - 1) {
                    alredyModifiedJobsToJobNumberString += (mAlreadyModifiedJobNoList.get(i).getmFormId() + ",");
                } else {
                    alredyModifiedJobsToJobNumberString += (mAlreadyModifiedJobNoList.get(i).getmFormId());
                }
            }

            endUploadingTimeSheet.end_UploadingSuccesfully(mContext.getString(R.string.Jobs_uploaded_successfully) + "\n"
                    + mContext.getString(R.string.form_id_with_latest_modified_date_already_exists_in_system, alredyModifiedJobsToJobNumberString));
        } else {
            endUploadingTimeSheet.end_UploadingSuccesfully(mContext.getString(R.string.jobs_synced_successfully));
        }
    }

    /**
     * Must be called before uploadingTaskStart, because both normal endings of a pass are reported
     * through this callback.
     */
    public void setEndUploadingJobs(EndUploadingTimeSheet endUploadingTimeSheet) {
        this.endUploadingTimeSheet = endUploadingTimeSheet;
    }

    /**
     * Stops the pass and reports an error. The flag is set first so uploadTimeSheetZip returns at
     * its next check, and the syncing preference is cleared. deleteUploadedJobs still runs, so
     * timesheets the server accepted earlier in this pass get their new IDs locally. The finally
     * block sends the sync-completed and log broadcasts even if the steps above throw. The
     * EndUploadingTimeSheet callback is not called on this path.
     */
    private void abortUploadingProcess(String msg, String detailErrorMessage) {
        try {
            isErrorOccureInUploading = true;
            PreferenceUtils preferenceUtils = PreferenceUtils.getDefaultInstance(mContext);
            preferenceUtils.putBoolean("pref_is_syncing", false);

            deleteUploadedJobs();
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
            BroadcastUtils.sendShowCustomDialogBroadcast(mContext, mContext.getString(R.string.error), msg);

        } catch (Throwable t) {
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
            t.printStackTrace();
        } finally {
            BroadcastUtils.sendSyncCompletedBroadcast(mContext);
            BroadcastUtils.sendLogErrorBroadcast(mContext, Common.getOverwriteJobs(mContext, DownloadJobsAsyncTask.MODIFIED_JOBS_LIST) + "\n" + detailErrorMessage);
        }
    }

    /**
     * Applies this pass's server results to myTime.txt and the timesheet folders. Each list entry
     * is matched by ID to a form in uploadedObjects, and the match index picks its server ID from
     * the parallel list. Accepted entries get their audit trail flagged and are renamed by
     * updateJob, and -7 entries are recycled and dropped. All others are kept as they are, and the
     * resulting list goes to checkMoveToBackUp, which writes the file.
     */
    private void deleteUploadedJobs() {
        try {
            String TimeSheet_FILE_NAME = "myTime.txt";

            ArrayList<MyTimeSheet.TimesheetModel> timeSheetModels = new ArrayList<>();
            ArrayList<MyTimeSheet.TimesheetModel> timesheetModelToBeWritten = new ArrayList<>();

            JSONArray userMyTimeTxt;
            File file = new File(SdCardFilePaths.getFolderPathOutput(syncUserId) + TimeSheet_FILE_NAME);
            if (!file.exists()) {
                return;
            }
            // Reads the file again rather than reusing the list from uploadingTaskStart, and
            // parses it with the gson created there.
            userMyTimeTxt = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(syncUserId), TimeSheet_FILE_NAME);
            timeSheetModels = gson.fromJson(userMyTimeTxt.toString(), new TypeToken<ArrayList<MyTimeSheet.TimesheetModel>>() {
            }.getType());

            Log.d(TAG, "deleteUploadedJobs: ");

            for (int i = 0; i < timeSheetModels.size(); i++) {
                String currentTimeSheetID = timeSheetModels.get(i).ID;
                String currentFormCaseNo = timeSheetModels.get(i).CaseNo;
                int position = -1;
                int position_s = -1;
                // Linear search that compares IDs ignoring case; the first match wins, and
                // position and position_s are always set together.
                for (int m = 0; m < uploadedObjects.size(); m++) {
                    String jsonObjectNo = Common.getString(uploadedObjects.get(m), "ID");
                    if (currentTimeSheetID.equalsIgnoreCase(jsonObjectNo)) {
                        position = m;
                        String jsonObjectIDs = Common.getString(uploadedObjects.get(m), "ID");
                        Log.d(TAG, "deleteUploadedJobs: " + jsonObjectIDs);
                        position_s = m;
                        break;
                    }
                }

                // Example: a server ID of 345 gets the audit trail updated and the entry renamed
                // to 345. An ID of -1 or -8 falls through to the last branch and the entry is kept
                // unchanged.
                if (position >= 0 && uploadedObjectsNewTimeSheetID.get(position) != ALREADY_EXIST_RETURNED_MINUS_ONE && uploadedObjectsNewTimeSheetID.get(position) != ALREADY_EXIST_RETURNED_MINUS_SEVEN && uploadedObjectsNewTimeSheetID.get(position) != DUPLICATE_JOB_EXIST_RETURNED_MINUS_EIGHT) {

                    Log.d(TAG, "deleteUploadedJobs: updated time sheet id " + String.valueOf(uploadedObjectsNewTimeSheetID.get(position)));
                    /*updating auditTrail for uploaded job*/
                    updateAuditTrail(currentTimeSheetID, currentFormCaseNo);

                    if (position_s > -1) {
                        updateJob(timeSheetModels, timesheetModelToBeWritten, i, position_s);
                    } else {
                        timesheetModelToBeWritten.add(timeSheetModels.get(i));
                    }

                } else if (position >= 0 && uploadedObjectsNewTimeSheetID.get(position) == ALREADY_EXIST_RETURNED_MINUS_SEVEN) {

                    // The folder is moved out and the entry is not added to the list being
                    // written, so it disappears from myTime.txt.
                    String folderPath = SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + currentFormCaseNo + "/" + currentTimeSheetID;
                    FileUtil.moveToRecycle(folderPath, currentTimeSheetID);
                    Log.d(TAG, "Already Approved on Server : Moved TimeSheet Folder : " + folderPath);
                } else {
                    timesheetModelToBeWritten.add(timeSheetModels.get(i));
                }
            }
            {
                //move old, already uploaded timesheets to backup and write the list back
                checkMoveToBackUp(timesheetModelToBeWritten);
            }
        } catch (Throwable t) {
            // Errors are only logged; renames or moves already done by this point are not undone.
            Log.e("Delete Uploading Task", t.getMessage());
        }
    }

    /**
     * An entry is moved to recycle and dropped only if every time log is complete and old enough
     * and Updated is set to something other than "yes". An entry with no time logs is moved when
     * Updated allows it.
     */
    private void checkMoveToBackUp(ArrayList<MyTimeSheet.TimesheetModel> timeSheetModels) {
        try {
            String TimeSheet_FILE_NAME;

            ArrayList<MyTimeSheet.TimesheetModel> remainingTimeSheets = new ArrayList<>();
            for (int i = 0; i < timeSheetModels.size(); i++) {
                ArrayList<MyTimeSheet.TimeLogs> timeLog = timeSheetModels.get(i).TimeLogs;
                boolean isMoveToBackUp = true;
                String caseNo = timeSheetModels.get(i).CaseNo;
                String isupdated = "";
                if (timeSheetModels.get(i).Updated != null) {
                    isupdated = timeSheetModels.get(i).Updated;
                }
                String timesheetID = timeSheetModels.get(i).ID;

                //every time log must be finished and old enough
                String endTime, startTime, date;
                String endDateTimeForComparison;

                for (int j = 0; j < timeLog.size(); j++) {
                    endTime = timeLog.get(j).EndTime;
                    startTime = timeLog.get(j).StartTime;
                    date = timeLog.get(j).Date;

                    endDateTimeForComparison = MyTimeSheet.getEndDateTimeForComparison(date, startTime, endTime);

                    // The age check here uses LAST_EIGHTEEN_DAYS_MILISECONDS, a different constant
                    // from the one in uploadingTaskStart's selection.
                    if (startTime.isEmpty() || endTime.isEmpty() || date.isEmpty() || !MyTimeSheet.isTimeSheetOldEnough(endDateTimeForComparison, Constants.Configurations.LAST_EIGHTEEN_DAYS_MILISECONDS)) {
                        isMoveToBackUp = false;
                        break;
                    } else if (isupdated.isEmpty() || isupdated.equalsIgnoreCase("yes")) {
                        isMoveToBackUp = false;
                        break;
                    } else {
                        isMoveToBackUp = true;
                    }
                }

                // Updated is tested again because an entry without logs never enters the loop
                // above, which leaves isMoveToBackUp true.
                if (isMoveToBackUp && !isupdated.isEmpty() && !isupdated.equalsIgnoreCase("yes")) {
                    String folderPath = SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + caseNo + "/" + timesheetID;
                    FileUtil.moveToRecycle(folderPath, timesheetID);
                    Log.d(TAG, "checkMoveToBackUp: Moved TimeSheet Folder : " + folderPath);
                } else {
                    remainingTimeSheets.add(timeSheetModels.get(i));
                }

            }

            //write back to timesheet list
            TimeSheet_FILE_NAME = "myTime.txt";
            // myTime.txt is rewritten with only the kept entries, in their input order. Within a
            // pass, this is the only place that writes the list file.
            String timesheetModelsString = gson.toJson(remainingTimeSheets, new TypeToken<ArrayList<MyTimeSheet.TimesheetModel>>() {
            }.getType());
            FileUtil.writeJsonFile(timesheetModelsString, SdCardFilePaths.getFolderPathOutput(syncUserId) + TimeSheet_FILE_NAME);
        } catch (Throwable t) {
            // On failure, myTime.txt stays as it was, but folders already moved to recycle stay
            // moved.
            t.printStackTrace();
        }
    }

    /**
     * Replaces a timesheet's local ID with the server's; j indexes the entry in timeSheetModels
     * and m the server ID in uploadedObjectsNewTimeSheetID. Example: entry "tmp5" in case "C1"
     * with server ID 345. C1/tmp5/tmp5.txt becomes C1/tmp5/345.txt, then C1/tmp5 becomes C1/345,
     * and the entry is written back with ID "345" and Updated "no".
     */
    private void updateJob(ArrayList<MyTimeSheet.TimesheetModel> timeSheetModels, ArrayList<MyTimeSheet.TimesheetModel> timesheetModelToBeWritten, int j, int m) {
        try {

            MyTimeSheet.TimesheetModel lastModifiedModel = timeSheetModels.get(j);
            String caseNo = lastModifiedModel.CaseNo;
            String currentTimeSheetID = lastModifiedModel.ID;
            String currentModifiedDate = lastModifiedModel.ModifiedDate;
            int newID = uploadedObjectsNewTimeSheetID.get(m);

            String folderPath = SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + caseNo + "/";
            //1. rename json file
            File offlineJsonFile = new File(folderPath + currentTimeSheetID + "/" + currentTimeSheetID + ".txt");
            offlineJsonFile.renameTo(new File(folderPath + currentTimeSheetID + "/" + newID + ".txt"));

            Thread.sleep(10);

            //2. rename uploaded timesheet folder
            File oldNameFolder = new File(folderPath + currentTimeSheetID);
            oldNameFolder.renameTo(new File(folderPath + newID));

            Thread.sleep(10);

            //3. replace the offline ID in the timesheet JSON file

            JSONArray jobsJsonArray = FileUtil.readJsonFile(folderPath + newID + "/", newID + ".txt");
            // Only the first object in the file is read, then written back alone as the updated
            // model.
            JSONObject jobsJSONObject = jobsJsonArray.getJSONObject(0);
            MyTimeSheet.TimesheetModel currentTimesheetModel = gson.fromJson(jobsJSONObject.toString(), MyTimeSheet.TimesheetModel.class);

            //replace old ID to real New ID
            currentTimesheetModel.ID = "" + newID;
            // Takes the list entry's ModifiedDate, the same value set on the list entry below, so
            // the per-timesheet file and myTime.txt agree.
            currentTimesheetModel.Online_ModifiedDate = currentModifiedDate;
            currentTimesheetModel.isCaseNoChanged = "false";
            currentTimesheetModel.TimeSheet_CaseNo_AD = currentTimesheetModel.CaseNo;
            String job = gson.toJson(currentTimesheetModel, MyTimeSheet.TimesheetModel.class);
            FileUtil.writeJsonFile(job, folderPath + newID + "/" + newID + ".txt");

            lastModifiedModel.ID = "" + newID;
            // Setting Updated to "no" keeps this entry out of the next upload selection and makes
            // it eligible for checkMoveToBackUp once its logs are old enough.
            lastModifiedModel.Updated = "no";
            lastModifiedModel.Online_ModifiedDate = lastModifiedModel.ModifiedDate;
            timesheetModelToBeWritten.add(lastModifiedModel);


        } catch (Throwable t) {
            t.printStackTrace();
            // the entry stays in the list, as it was, to be sent again
            timesheetModelToBeWritten.add(timeSheetModels.get(j));
        }
    }

    /**
     * Rewrites audittrail.txt in the timesheet's folder. Entries whose JobID equals taskID,
     * ignoring case, get New_Offline set to "false". Other entries with a non-empty JobID are kept
     * unchanged, and entries whose JobID reads as empty are dropped. Example: JobIDs [taskID, "x",
     * ""] write two entries, the first one flagged.
     */
    public void updateAuditTrail(String taskID, String caseNo) {
        JSONArray auditTrailArray = new JSONArray();
        JSONArray updatedAuditTrail = new JSONArray();
        JSONObject jObject;
        try {
            String folderPath = SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + caseNo + "/" + taskID + "/";
            auditTrailArray = FileUtil.readJsonFile(folderPath, "audittrail.txt");

            Log.d(TAG, "updateAuditTrail: Before Updatating AuditTrail : " + auditTrailArray);

            for (int i = 0; i < auditTrailArray.length(); i++) {
                if (!Common.getString(auditTrailArray.getJSONObject(i), "JobID").isEmpty() && Common.getString(auditTrailArray.getJSONObject(i), "JobID").equalsIgnoreCase(taskID)) {
                    jObject = auditTrailArray.getJSONObject(i);
                    jObject.put("New_Offline", "false");
                    updatedAuditTrail.put(jObject);
                } else if (!Common.getString(auditTrailArray.getJSONObject(i), "JobID").isEmpty() && !Common.getString(auditTrailArray.getJSONObject(i), "JobID").equalsIgnoreCase(taskID)) {
                    updatedAuditTrail.put(auditTrailArray.getJSONObject(i));
                }
            }

            Log.d(TAG, "updateAuditTrail: Updated : " + updatedAuditTrail);

            FileUtil.writeJsonFile(updatedAuditTrail.toString(), folderPath + "audittrail.txt");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Rewrites audittrail.txt keeping only entries with a non-empty JobID that differs from
     * taskID. Matching entries hit the empty first branch, and entries with an empty JobID fall
     * through; both are dropped. Example: JobIDs [taskID, "x", ""] keep only "x".
     */
    public void deleteAuditTrail(String taskID, String caseNo) {
        JSONArray auditTrailArray = new JSONArray();
        JSONArray updatedAuditTrail = new JSONArray();
        try {
            auditTrailArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + caseNo + "/" + taskID + "/", "audittrail.txt");

            for (int i = 0; i < auditTrailArray.length(); i++) {
                // After negation, this is true only when JobID is non-empty and equals taskID, and
                // those entries are skipped.
                if (!(Common.getString(auditTrailArray.getJSONObject(i), "JobID").equalsIgnoreCase("") || !Common.getString(auditTrailArray.getJSONObject(i), "JobID").equalsIgnoreCase(taskID))) {

                } else if (!Common.getString(auditTrailArray.getJSONObject(i), "JobID").equalsIgnoreCase("") && !Common.getString(auditTrailArray.getJSONObject(i), "JobID").equalsIgnoreCase(taskID)) {
                    updatedAuditTrail.put(auditTrailArray.getJSONObject(i));
                }
            }

            FileUtil.writeJsonFile(updatedAuditTrail.toString(), SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + caseNo + "/" + taskID + "/audittrail.txt");

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes device and app details as JSON to DeviceInfo.txt in the case folder, replacing it on
     * each call; the OSVersion fields after OSVersionName are always empty strings. Any failure,
     * for example in the package lookup, is printed and the file is not written.
     */
    private void createSystemInfoFile(String caseNo) {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Model", Build.MODEL);
            jsonObject.put("Brand", Build.BRAND);
            jsonObject.put("SDK", Build.VERSION.SDK);
            jsonObject.put("OSVersionName", Build.VERSION.RELEASE);
            jsonObject.put("AppVersion", pInfo.versionName);
            jsonObject.put("OfflineAppType", "Android");
            jsonObject.put("OSVersionEdition", "");
            jsonObject.put("OSVersionServicePack", "");
            jsonObject.put("OSVersionVersionString", "");
            jsonObject.put("OSVersionProcessorBits", "");
            jsonObject.put("OSVersionOSBits", "");
            jsonObject.put("OSVersionProgramBits", "");
            FileUtil.writeJsonFile(jsonObject.toString(), SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + caseNo + "/DeviceInfo.txt");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Outcome callback for a pass. end_UploadingALREADYSynced is called when there is no list file
     * or nothing qualifies; end_UploadingSuccesfully is called with a user-facing message after
     * all cases are processed. Neither is called when the pass aborts.
     */
    public interface EndUploadingTimeSheet {
        void end_UploadingALREADYSynced();

        void end_UploadingSuccesfully(String msg);
    }
}
