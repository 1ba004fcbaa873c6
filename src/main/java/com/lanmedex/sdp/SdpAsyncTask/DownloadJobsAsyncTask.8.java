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
import com.lanmedex.sdp.Downloader.WebRequest;
import com.lanmedex.sdp.Models.DeleteRequest;
import com.lanmedex.sdp.Models.DozerPinsTemperature;
import com.lanmedex.sdp.Models.DozerTrackCheck;
import com.lanmedex.sdp.Models.ImageClass;
import com.lanmedex.sdp.Models.MyJobs;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.interfaces.ErrorListener;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;
import com.lanmedex.sdp.util.UploadJobResponce;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns downloaded job JSON into local form models, works out which local jobs are missing from a
 * download, moves their folders to the recycle bin, and asks the server to delete downloaded zips,
 * all under syncUserId.
 */
public class DownloadJobsAsyncTask {

    private static String TAG = "TAG_DOWNLOAD_MY_JOB";
    Context mContext;
    private JSONArray downloadedJobsZipList;
    private String syncUserId;

    private EndDownloadJobs endDownloadJobs;

    /**
     * Starts as an empty list, so calling deleteExtraLocalJobsList before getExtraLocalJobsList
     * returns the input list and moves nothing.
     */
    private ArrayList<MyJobs> mExtraLocalJobsList = new ArrayList<>();

    public interface EndDownloadJobs {
        void endDownloadJobs();
    }

    /**
     * Builds a DozerTrackCheck from one form object, its photo array and its job list entry. Every
     * step sits in one catch of Throwable, so the first failure stops the fill and the partly
     * filled object is still returned, never null.
     */
    private DozerTrackCheck getRequiredJsonDozerObject(JSONObject object, JSONArray jsonArrayObject, MyJobs jobObjModal1) {
        Gson gson = new Gson();
        DozerTrackCheck dozerTrackCheck = new DozerTrackCheck();
        try {
            dozerTrackCheck.ID = getString(object, "ID");
            dozerTrackCheck.JobID = getString(object, "JobID");
            dozerTrackCheck.FormId = getString(object, "FormId").trim();
            // Status, contact, equipment, model id, staff, branch and service type come from the
            // job list entry, not from the form JSON.
            dozerTrackCheck.JobListID = jobObjModal1.JobListID;
            dozerTrackCheck.StatusID = jobObjModal1.StatusID;
            dozerTrackCheck.StatusName = jobObjModal1.StatusName;
            // FormId is expected as "<shortName>-<jobNo>", so "ABC-123" gives JobNo "123". Without
            // a "-", index 1 throws and every later field is left unset.
            dozerTrackCheck.JobNo = getString(object, "FormId").split("-")[1].trim();
            dozerTrackCheck.AdHocJobNo = getString(object, "AdHocJobNo");
            dozerTrackCheck.isCaseNoChanged = getString(object, "isCaseNoChanged");
            dozerTrackCheck.JobNumber_AD = getString(object, "JobNumber_AD");
            dozerTrackCheck.ContactName = jobObjModal1.ContactName;
            dozerTrackCheck.ContactNumber = jobObjModal1.ContactNumber;
            dozerTrackCheck.ContactEmail = jobObjModal1.ContactEmail;
            dozerTrackCheck.EquipmentID = jobObjModal1.EquipmentID;
            dozerTrackCheck.Equipment = getString(object, "Equipment");
            dozerTrackCheck.Model = getString(object, "Model");
            dozerTrackCheck.ModelID = jobObjModal1.ModelID;
            // ModelOther is always cleared on download.
            dozerTrackCheck.ModelOther = "";
            dozerTrackCheck.ServiceTechnicianID = jobObjModal1.ServiceTechnicianID;
            dozerTrackCheck.ServiceSupervisorID = jobObjModal1.ServiceSupervisorID;
            dozerTrackCheck.ServiceTechnician = jobObjModal1.Technician;
            dozerTrackCheck.ServiceSupervisor = jobObjModal1.Supervisor;
            dozerTrackCheck.Branch = jobObjModal1.Branch;
            dozerTrackCheck.BranchID = jobObjModal1.BranchID;
            dozerTrackCheck.Customer = getString(object, "Customer");
            dozerTrackCheck.CustomerNo = getString(object, "CustomerNo");
            dozerTrackCheck.Location = getString(object, "Location");
            dozerTrackCheck.SerialNo = getString(object, "SerialNo");
            dozerTrackCheck.SMR = getString(object, "SMR");
            dozerTrackCheck.EngineSerialNo = getString(object, "EngineSerialNo");
            dozerTrackCheck.Subject = getString(object, "Subject");
            dozerTrackCheck.ServiceType = jobObjModal1.ServiceType;
            dozerTrackCheck.ServiceTypeID = jobObjModal1.ServiceTypeID;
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
            // The server sends 12-hour month-first timestamps, and only the day-first date is kept
            // here.
            dozerTrackCheck.InspectionDate = Common.convertDateToProvidedFormat(getString(object, "InspectionDate"), "MM/dd/yyyy hh:mm:ss aa", "dd/MM/yyyy");
            dozerTrackCheck.LH_ChainSerialNo = getString(object, "LH_ChainSerialNo");
            dozerTrackCheck.RH_ChainSerialNo = getString(object, "RH_ChainSerialNo");
            dozerTrackCheck.CaseDescription = getString(object, "CaseDescription");
            dozerTrackCheck.WorkArea = getString(object, "WorkArea");
            dozerTrackCheck.AmbientTemperature = getString(object, "AmbientTemperature");
            // The stored value is "dd/MM/yyyy HH:mm", built from two conversions of the same
            // input, so "02:30:00 PM" ends up as "14:30" after the date.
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
            // Stays null unless the parse at the end of this method succeeds.
            dozerTrackCheck.DozerPinsTemperatures = null;

            dozerTrackCheck.ShortName = jobObjModal1.ShortName;
            // This is the job list entry's ModifiedDate, separate from the form's own ModifiedDate
            // above.
            dozerTrackCheck.Online_ModifiedDate = jobObjModal1.ModifiedDate;


            //images
            String JobNo = dozerTrackCheck.FormId.split("-")[1].trim();
            // The same FormId split gives the folder parts: output temp / jobNo / shortName /
            // JobID / Images.
            String shortName = dozerTrackCheck.FormId.split("-")[0].trim();
            ArrayList<ImageClass> allPhootoList = new ArrayList<>();
            // Photo file names follow array order, so the photo at index 2 is saved as
            // hdn_img_source_2.png. Reordering the array renames the files.
            for (int jsonC = 0; jsonC < jsonArrayObject.length(); jsonC++) {
                JSONObject imgJsonObject = new JSONObject();
                ImageClass imageClassPhoto = new ImageClass();
                imgJsonObject = jsonArrayObject.getJSONObject(jsonC);
                imageClassPhoto.FormId = dozerTrackCheck.FormId;
                imageClassPhoto.JobID = dozerTrackCheck.JobID;
                // Only the last path segment of "Path" is used. "a/b/x.jpg" maps to
                // tempImages/x.jpg, and a Path with no "/" is used whole, because lastIndexOf
                // returns -1 and the substring starts at 0.
                String tempImgPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(imgJsonObject, "Path").substring(getString(imgJsonObject, "Path").lastIndexOf("/") + 1);
                String actualImagePath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + JobNo + "/" + shortName +
                        "/" + imageClassPhoto.JobID +
                        "/Images/hdn_img_source_" + jsonC + ".png";
                // A photo whose temp file is absent is still listed, with an empty ImageName, so
                // the entry keeps its CommentsID and QuestionID.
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

            // Runs only after every photo has been copied out. Any earlier failure leaves the temp
            // folder in place.
            File file = new File(SdCardFilePaths.SD_CARD_PATH + "temp");
            FileUtil.deleteRecursive(file);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return dozerTrackCheck;
    }

    /**
     * Sends the whole downloaded zip list as one JSON string. Failures are only logged, with no
     * retry.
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
                            // A nonzero ID in the first entry counts as success. An empty or null
                            // response throws here and is silently ignored.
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
     * Never returns null. A missing key, a non-object value or a lookup error all give a new empty
     * JSONObject.
     */
    private JSONObject getJsonObject(JSONObject object, String key) {
        try {
            if (object.has(key)) {
                Object a = object.get(key);
                if ((a != null) && (a instanceof JSONObject))
                    return (JSONObject) a;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return new JSONObject();
        }
        return new JSONObject();
    }

    /**
     * An out-of-range index or a non-object element gives an empty JSONObject instead of throwing.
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
     * Rebuilds mExtraLocalJobsList on every call. JobNo comparison ignores case, and each local
     * JobNo must be non-null because equalsIgnoreCase is called on it outside any catch.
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

        if (mExtraLocalJobsList.size() > 0) {
            Log.d(TAG, "deleteExtraLocalJobsList: mExtraLocalJobsList: " + mExtraLocalJobsList.toString());
            boolean isJobsMatched;

            ArrayList<String> extraJobsList = new ArrayList<>();
            ArrayList toLoadJobsList = new ArrayList();
            for (int i = 0; i < mExtraLocalJobsList.size(); i++) {
                isJobsMatched = false;
                String jobNo = mExtraLocalJobsList.get(i).JobNo;
                // An extra job is spared when any local entry with the same JobNo has an empty or
                // null Updated value. Otherwise it is queued for the recycle bin.
                for (int j = 0; j < localJobsList.size(); j++) {
                    String onlineJobsNo = localJobsList.get(j).JobNo;
                    String isopen;
                    // A null Updated value is treated the same as empty, so that job is kept.
                    if (localJobsList.get(j).Updated != null) {
                        isopen = localJobsList.get(j).Updated;
                    } else {
                        isopen = "";
                    }

                    //a matching job with an empty Updated value is kept.
                    if (jobNo.equalsIgnoreCase(onlineJobsNo) && (isopen == null || isopen.equalsIgnoreCase(""))) {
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
                // Every local entry whose JobNo matches a queued number is moved, duplicates
                // included. The rest keep their original order in the returned list.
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
                        // The folder is named by the raw local JobNo under the user's output path,
                        // even though matching ignored case.
                        FileUtil.moveToRecycle(SdCardFilePaths.getFolderPathOutput(syncUserId) + jobsFolderDeletePath, jobsFolderDeletePath);
                        Log.d(TAG, "deleteExtraLocalJobsList: Deleted: " + jobsFolderDeletePath);
                    } else {
                        toLoadJobsList.add(localJobsList.get(j));
                    }
                }
                return toLoadJobsList;
            } else {
                return localJobsList;
            }
        } else {
            return localJobsList;
        }
    }

    private enum Type {
        IMAGES,
        DOC,
        SIGNOFF
    }

}
