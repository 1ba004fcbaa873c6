/*
 * Exposes native storage, the logged-in user's profile and host-activity callbacks to scripts
 * running in an Android WebView, through methods marked with @JavascriptInterface. The constructor
 * reads the user's profile JSON once, and its UserID selects the per-user output folder that the
 * job, timesheet, image and directory methods build their paths on. Host code registers listener
 * interfaces through the setters, and many exposed methods forward straight to them, so each
 * listener must be set before the script calls a method that uses it. Other methods read the
 * myjobs.txt and myTime.txt lists, filter or look up entries, then read or rewrite each entry's
 * own JSON file. Results go back to the script as strings, usually JSON, with "" or "[]" on
 * failure.
 */
package com.lanmedex.sdp.JavaScript;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanmedex.sdp.Activities.LoginActivity;
import com.lanmedex.sdp.AuditTrail.AuditTrailOperations;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Models.MyTimeSheet;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.Singlton.SharedPreferenceHandler;
import com.lanmedex.sdp.interfaces.UtilInterfaces;
import com.lanmedex.sdp.util.CommonSort;
import com.lanmedex.sdp.util.DataOperations;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener fields stay null until their setters run, and the forwarding bridge methods call
 * them without a null check, except syncDataButton, which catches exceptions.
 */
public class JavaScriptInterface {

    private static String TAG = "JAVA_SCRIPT_INTERFACE";
    private AppCompatActivity mContext;
    private OnTakeImage mOnTakeImage;
    /**
     * Static, so every instance shares one value; it is written from outside this class, and
     * getImageBase64Value hands back whatever was stored last, or "" if nothing has been stored.
     */
    public static String imageBase64Value = "";
    private Sync sync;
    private OnFileChooser mOnFileChooser;
    private AuditTrailOperations auditTrailOperations;
    /**
     * Profile snapshot taken once in the constructor; every profile lookup in this class reads
     * this object and never re-reads the preference.
     */
    private JSONObject preferenceUserObject;
    /**
     * Fixed for the life of the instance; passed to SdCardFilePaths.getFolderPathOutput and to the
     * helper classes so that every per-user path and record belongs to this user.
     */
    private String loggedInUserId;
    private OnLoginService onLoginService;
    private MessageDialog messageDialog;
    private SettingMessageDialog settingMessageDialog;
    private ReportInterface reportInterface;
    private OnlineUrl onlineUrl;
    private OnlineUrlInterface onlineUrlInterface;
    private DashboardInterface dashboardInterface;
    private CommonEquipmentModelUtil commonEquipmentModelUtil;
    private LoadingProgressBar loadingProgressBar;
    private ServerCheckInterface serverCheckInterface;
    private UtilInterfaces utilInterfaces;

    public void setOnTakeCameraCallback(OnTakeImage onTakeCameraCallback) {
        this.mOnTakeImage = onTakeCameraCallback;
    }
    /*
        Interface for Camera Activity
         */
    public interface OnTakeImage {
        /**
         * Receives "" from the no-argument takeImage, otherwise the name the script supplied.
         */
        void onTakeCamera(String imageName);

        void onTakeGallery();
    }

    public void setSync(Sync sync) {
        this.sync = sync;
    }

    /*
    Dashboard Activity interface
     */
    public interface DashboardInterface {
        void backButton();
    }

    /*
    Interface for Synchronization
     */
    public interface Sync {
        void syncData();

        void downloadData();

        void uploadData();

        /**
         * Receives the case number given to syncDownloadCase unchanged.
         */
        void downloadCases(String caseNo);
    }


    public void setOnFileChooser(OnFileChooser openFileChooser) {
        mOnFileChooser = openFileChooser;
    }

    /*
    Interface for File Manager
     */
    public interface OnFileChooser {
        void onOpenFileManager();
    }

    /*
    interface for Login Verification Service
     */
    public interface OnLoginService {
        /**
         * Called by onLoginVerify with the script's username and password as given.
         */
        void verifylogin(String username, String password);

        void verifyEmployeeNumber(String employeeNumber);
    }


    public JavaScriptInterface(AppCompatActivity c) {
        mContext = c;
        auditTrailOperations = new AuditTrailOperations();
        preferenceUserObject = Common.getUserJsonObject(mContext);
        loggedInUserId = Common.getString(preferenceUserObject, "UserID");
        onlineUrl = new OnlineUrl();
        commonEquipmentModelUtil = new CommonEquipmentModelUtil();
    }

    public void onVerifyLogin(OnLoginService onLoginService) {
        this.onLoginService = onLoginService;
    }

    /*
   interface to show messages
    */
    public interface MessageDialog {
        /**
         * The yes and no action strings come from the script unchanged; this class does not read
         * them.
         */
        void showConfirmationMessage(String title, String message, String yesAction, String noAction);

        void showMessageDialog(String title, String message);

        void showMessageDialog(String message);

        /**
         * The third argument carries the string the script passed to showChangesSaveDialog.
         */
        void showMessageDialog(String title, String message, String javacallback);
    }

    /*
   interface to get Json from report
    */
    public interface ReportInterface {

        /**
         * Backs the bridge method of the same name; its return value goes to the script as is.
         */
        String getReportJson();

        void showReport(String bluetoothPrinterData);

        void closeReport();

        void exportReport(String fileName, String pdfBase64);
    }

    public void showMessage(MessageDialog messageDialog) {
        this.messageDialog = messageDialog;
    }

    public void setSettingMessageDialog(SettingMessageDialog settingMessageDialog) {
        this.settingMessageDialog = settingMessageDialog;
    }

    /*
   Interface for setting messages
    */
    public interface SettingMessageDialog {
        /**
         * Receives the string passed to showSettingMessageDialog.
         */
        void saveSettingMessageDialog(String callback);
    }

    /*
  Interface for loading progress bar
   */
    public interface LoadingProgressBar {
        void showLoadingProgressBar();

        void hideLoadingProgressBar();
    }

    public void onProgressBar(LoadingProgressBar progressBar) {
        loadingProgressBar = progressBar;
    }

    public void onReportIntertface(ReportInterface reportInterface) {
        this.reportInterface = reportInterface;
    }

    /*
    Interface for Online URL's
     */
    public interface OnlineUrlInterface {
        void loadOnlineUrl(String url);

        void loadOnlineReports(String url);

        void loadUrlInBrowser(String url);

        void backButton();
    }

    public void setOnlineUrlInterface(OnlineUrlInterface onlineUrlInterface) {
        this.onlineUrlInterface = onlineUrlInterface;
    }

    /*
    Interface for Dashboard
     */
    public void setDashboardInterface(DashboardInterface dashboardInterface) {
        this.dashboardInterface = dashboardInterface;
    }

    /*
    Interface for check Server
     */
    public void setServerCheckInterface(ServerCheckInterface serverCheckInterface) {
        this.serverCheckInterface = serverCheckInterface;
    }

    /*
    Interface for Server Check
     */
    public interface ServerCheckInterface {
        void checkServerAvailable();
        /**
         * FormType and Action arrive as "" when the script uses the three-argument
         * getDataFromService.
         */
        void getDataFromService(String ServiceName,String MethodName,String FormType,String Action,String jsonData);
    }

    /*
     Interface for utils
      */
    public void setUtilInterfaces(UtilInterfaces utilInterfaces) {
        this.utilInterfaces = utilInterfaces;
    }

    /*
        get saved job json for given job id and form type.
   */
    @JavascriptInterface
    public String getJsonString1(String JobID, String FormType) {
        // Finds the JobID in myjobs.txt, then reads that job's own file at
        // <output>/<JobNo>/<FormType>/<JobID>/<JobID>.txt. For JobID "42" with JobNo "J1" and
        // FormType "PM" the file is J1/PM/42/42.txt under the user's output folder.
        JSONArray jsonArray;
        try {
            // getMyJobsString already returns "[]" when serialising fails, so this parse only
            // throws on text that is not a JSON array.
            jsonArray = new JSONArray(getMyJobsString("myjobs.txt"));
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            // Null slots in the list are skipped rather than failing the whole lookup.
            if (!jsonArray.isNull(i)) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Both sides are trimmed and compared case-insensitively, so " 42" matches
                    // "42".
                    if (jsonObject.getString("JobID").trim().equalsIgnoreCase(JobID.trim())) {
                        JSONArray jobArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId) + jsonObject.getString("JobNo") + "/" + FormType + "/" + JobID + "/", JobID + ".txt");
                        // Returns the first element of the job file; an empty or unreadable file
                        // throws JSONException, which the catch below swallows, and the loop moves
                        // on to later entries.
                        return jobArray.getJSONObject(0).toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no entry matched or every matching entry's file failed to load.
        return "";
    }

    /*
    get saved timesheet json.
  */
    @JavascriptInterface
    public String getTimeSheetJsonString1(String TimeSheetId) {
        // Same lookup as getJsonString1, but over myTime.txt keyed by ID, with the file at
        // IndividualTimeSheets/<CaseNo>/<TimeSheetId>/<TimeSheetId>.txt under the output folder.
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(getMyJobsString("myTime.txt"));
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            if (!jsonArray.isNull(i)) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The CaseNo of the matched entry, not a caller argument, picks the folder.
                    if (jsonObject.getString("ID").trim().equalsIgnoreCase(TimeSheetId.trim())) {
                        JSONArray jobArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId) + "IndividualTimeSheets/" + jsonObject.getString("CaseNo") + "/" + TimeSheetId + "/", TimeSheetId + ".txt");
                        return jobArray.getJSONObject(0).toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /*
  get list of my timesheets.
*/
    @JavascriptInterface
    public String getMyTimeSheets(String filter) {
        return MyTimeSheet.getMyTimeSheets(loggedInUserId, filter);
    }

    /*
  get data from job list cases.
*/
    @JavascriptInterface
    public String getDataFromJobListCases(String filter) {
        return MyTimeSheet.getDataFromJobListCases(loggedInUserId, filter);
    }

    /*
     get timesheet data json object.
   */
    @JavascriptInterface
    public String getTimeSheetJson(String TimeSheetId, String CaseNo) {
        // Starts as an empty object so that any failure, from a missing file to an empty array,
        // returns "{}" instead of throwing into the script.
        JSONObject jsonObject = new JSONObject();
        try {
            // Unlike getTimeSheetJsonString1, the case number comes straight from the caller, so
            // myTime.txt is never consulted.
            JSONArray jobArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId) + "IndividualTimeSheets" + "/" + CaseNo + "/" + TimeSheetId + "/", TimeSheetId + ".txt");
            jsonObject = jobArray.getJSONObject(0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
    /*
    get json string from data folder
 */
    @JavascriptInterface
    public String getJsonString(String FileName) {
        // Reads from the shared data folder, not the per-user output folder, so the result is the
        // same for every user.
        return FileUtil.readJsonFile(SdCardFilePaths.FOLDER_PATH_DATA, FileName).toString();
    }
    @JavascriptInterface
    public String getStringFromFile(String folderPath, String FileName) {
        // folderPath is used exactly as the script gives it; no user folder is prepended.
        return FileUtil.readJsonFile(folderPath, FileName).toString();
    }
    /*
    get My Jobs String json string from output directory
 */

    @JavascriptInterface
    public String getMyJobsString(String fileName) {
        // Reads a list file from the user's output folder; the catch turns any failure while
        // serialising, including a null result, into "[]".
        JSONArray myjobsArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), fileName);
        try {
            return myjobsArray.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "[]";
    }
    /*
    get My Jobs String json string from output directory, filtered for the logged in user
 */

    @JavascriptInterface
    public String getMyJobsString1(String fileName) {
        // Builds the list of jobs this user should see from myjobs.txt, choosing by admin flags
        // first, then by role, status and assignment, and returns it sorted newest first by
        // ModifiedDate.
        JSONArray newMyJobsArray = new JSONArray();
        JSONArray myjobsArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), fileName);
        ArrayList loggedInUserBranchIDList = Common.getArrayListFromJsonObect(preferenceUserObject, "BranchID");
        Log.d(TAG, "getMyJobsString1: Branch ID List: " + (loggedInUserBranchIDList != null ? loggedInUserBranchIDList.toString() : "Null"));
        try {
            // Walks from last to first; the else-if chains below add each entry at most once, and
            // the final sort decides the order the script sees.
            for (int i = myjobsArray.length() - 1; i >= 0; i--) {
                String serviceSupervisorID = Common.getString(myjobsArray.getJSONObject(i), "ServiceSupervisorID");
                String servicetechnicianID = Common.getString(myjobsArray.getJSONObject(i), "ServiceTechnicianID");
                String myJobStatusID = Common.getString(myjobsArray.getJSONObject(i), "StatusID");
                String EstimatorID = Common.getString(myjobsArray.getJSONObject(i), "EstimatorID");
                String CSSRID = Common.getString(myjobsArray.getJSONObject(i), "CSSRID");
                String rentalAdminID = Common.getString(myjobsArray.getJSONObject(i), "RentalAdministratorID");
                // These profile values are the same on every pass; they are read inside the loop
                // but do not depend on i.
                String UserRole = Common.getString(preferenceUserObject, "UserRole");
                String currentLoginUserID = Common.getString(preferenceUserObject, "UserID");
                String IsWTAdmin = Common.getString(preferenceUserObject, "IsWTAdmin");
                String IsRentalAdmin = Common.getString(preferenceUserObject, "IsRentalAdmin");
                String IsFleetManager = Common.getString(preferenceUserObject, "IsFleetManager");
                // The text before the first "-" of Form_Id, so "RR-1023" gives "RR"; an id with no
                // dash yields the whole id.
                String formPrefix = Common.getString(myjobsArray.getJSONObject(i), "Form_Id").split("-")[0];
                String branchId = Common.getString(myjobsArray.getJSONObject(i), "BranchID");
                String jobIsSentToSupOneTwoThree = Common.getString(myjobsArray.getJSONObject(i),"isSentToSup_OneTwoThree");

                Log.d(TAG, "getMyJobsString1: Job Branch ID : " + branchId);
                // For RR jobs at status 4, 5 or 8 whose isSentToSup_OneTwoThree is "2", StatusName
                // is overwritten in the in-memory object only; nothing here writes it back to
                // myjobs.txt, but the returned JSON carries the new name.
                if (formPrefix.equalsIgnoreCase("RR")) {
                    String statusId = Common.getString(myjobsArray.getJSONObject(i), "StatusID");
                    if ((statusId.equalsIgnoreCase("4") || statusId.equalsIgnoreCase("5") || statusId.equalsIgnoreCase("8")) && (jobIsSentToSupOneTwoThree.equalsIgnoreCase("2"))) {
                        Log.d(TAG, "getMyJobsString1: before update:  "+ Common.getString(myjobsArray.getJSONObject(i), "StatusName"));
                        myjobsArray.getJSONObject(i).put("StatusName", "Approved for repairs");
                        Log.d(TAG, "getMyJobsString1: after approvel:  "+ Common.getString(myjobsArray.getJSONObject(i), "StatusName"));
                    }
                }
                //For WT Admin Form types.
                if (IsWTAdmin.equalsIgnoreCase("true") && formPrefix.equalsIgnoreCase("WT") && (myJobStatusID.equalsIgnoreCase("4") || myJobStatusID.equalsIgnoreCase("5") || myJobStatusID.equalsIgnoreCase("8"))) {
                    newMyJobsArray.put(myjobsArray.getJSONObject(i));
                }
                //For Rental Admin Form types.
                else if (IsRentalAdmin.equalsIgnoreCase("true") && formPrefix.equalsIgnoreCase("PM") && myJobStatusID.equalsIgnoreCase("13")) {
                    newMyJobsArray.put(myjobsArray.getJSONObject(i));
                }
                //For Fleet Managers Form types.
                else if (IsFleetManager.equalsIgnoreCase("true") && formPrefix.equalsIgnoreCase("RR") && myJobStatusID.equalsIgnoreCase("15")) {
                    newMyJobsArray.put(myjobsArray.getJSONObject(i));
                }
                //For Supervisor Form types
                else if (UserRole.equalsIgnoreCase("Supervisor")) {
                    if (serviceSupervisorID.equalsIgnoreCase(currentLoginUserID) && servicetechnicianID.equalsIgnoreCase(currentLoginUserID) && (myJobStatusID.equalsIgnoreCase("2") || myJobStatusID.equalsIgnoreCase("4") || myJobStatusID.equalsIgnoreCase("5") || myJobStatusID.equalsIgnoreCase("6") || myJobStatusID.equalsIgnoreCase("8") || myJobStatusID.equalsIgnoreCase("9") || myJobStatusID.equalsIgnoreCase("10")) && (formPrefix.equalsIgnoreCase("CR") || formPrefix.equalsIgnoreCase("PM") || formPrefix.equalsIgnoreCase("NM") || formPrefix.equalsIgnoreCase("FI") || formPrefix.equalsIgnoreCase("RD") || formPrefix.equalsIgnoreCase("RR") || formPrefix.equalsIgnoreCase("TF") || formPrefix.equalsIgnoreCase("JS") || formPrefix.equalsIgnoreCase("DC"))) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    } else if (serviceSupervisorID.equalsIgnoreCase(currentLoginUserID) && servicetechnicianID.equalsIgnoreCase(currentLoginUserID) && (myJobStatusID.equalsIgnoreCase("2") || myJobStatusID.equalsIgnoreCase("6") || myJobStatusID.equalsIgnoreCase("9") || myJobStatusID.equalsIgnoreCase("10")) && formPrefix.equalsIgnoreCase("WT")) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    } else if (serviceSupervisorID.equalsIgnoreCase(currentLoginUserID) && (myJobStatusID.equalsIgnoreCase("4") || myJobStatusID.equalsIgnoreCase("5") || myJobStatusID.equalsIgnoreCase("8")) && (formPrefix.equalsIgnoreCase("CR") || formPrefix.equalsIgnoreCase("PM") || formPrefix.equalsIgnoreCase("NM") || formPrefix.equalsIgnoreCase("FI") || formPrefix.equalsIgnoreCase("RD") || formPrefix.equalsIgnoreCase("RR") || formPrefix.equalsIgnoreCase("TF") || formPrefix.equalsIgnoreCase("JS") || formPrefix.equalsIgnoreCase("DC"))) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    } else if (!serviceSupervisorID.equalsIgnoreCase(servicetechnicianID) && servicetechnicianID.equalsIgnoreCase(currentLoginUserID) && (myJobStatusID.equalsIgnoreCase("2") || myJobStatusID.equalsIgnoreCase("6") || myJobStatusID.equalsIgnoreCase("9") || myJobStatusID.equalsIgnoreCase("10"))) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    } else if ((EstimatorID.equalsIgnoreCase(currentLoginUserID) && myJobStatusID.equalsIgnoreCase("11")) || (CSSRID.equalsIgnoreCase(currentLoginUserID) && myJobStatusID.equalsIgnoreCase("12")) || (rentalAdminID.equalsIgnoreCase(currentLoginUserID) && myJobStatusID.equalsIgnoreCase("13"))) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    }
                }
                //For CSSR Form types
                else if (UserRole.equalsIgnoreCase("CSSR")) {
                    if (serviceSupervisorID.equalsIgnoreCase(currentLoginUserID) && servicetechnicianID.equalsIgnoreCase(currentLoginUserID) && (myJobStatusID.equalsIgnoreCase("2") || myJobStatusID.equalsIgnoreCase("4") || myJobStatusID.equalsIgnoreCase("5") || myJobStatusID.equalsIgnoreCase("6") || myJobStatusID.equalsIgnoreCase("8") || myJobStatusID.equalsIgnoreCase("9") || myJobStatusID.equalsIgnoreCase("10")) && (formPrefix.equalsIgnoreCase("CR") || formPrefix.equalsIgnoreCase("PM") || formPrefix.equalsIgnoreCase("NM") || formPrefix.equalsIgnoreCase("FI") || formPrefix.equalsIgnoreCase("RD") || formPrefix.equalsIgnoreCase("RR") || formPrefix.equalsIgnoreCase("TF") || formPrefix.equalsIgnoreCase("JS") || formPrefix.equalsIgnoreCase("DC"))) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    } else if (serviceSupervisorID.equalsIgnoreCase(currentLoginUserID) && servicetechnicianID.equalsIgnoreCase(currentLoginUserID) && (myJobStatusID.equalsIgnoreCase("2") || myJobStatusID.equalsIgnoreCase("6") || myJobStatusID.equalsIgnoreCase("9") || myJobStatusID.equalsIgnoreCase("10")) && formPrefix.equalsIgnoreCase("WT")) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    } else if (serviceSupervisorID.equalsIgnoreCase(currentLoginUserID) && (myJobStatusID.equalsIgnoreCase("4") || myJobStatusID.equalsIgnoreCase("5") || myJobStatusID.equalsIgnoreCase("8")) && (formPrefix.equalsIgnoreCase("CR") || formPrefix.equalsIgnoreCase("PM") || formPrefix.equalsIgnoreCase("NM") || formPrefix.equalsIgnoreCase("FI") || formPrefix.equalsIgnoreCase("RD") || formPrefix.equalsIgnoreCase("RR") || formPrefix.equalsIgnoreCase("TF") || formPrefix.equalsIgnoreCase("JS") || formPrefix.equalsIgnoreCase("DC"))) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    } else if (!serviceSupervisorID.equalsIgnoreCase(servicetechnicianID) && servicetechnicianID.equalsIgnoreCase(currentLoginUserID) && (myJobStatusID.equalsIgnoreCase("2") || myJobStatusID.equalsIgnoreCase("6") || myJobStatusID.equalsIgnoreCase("9") || myJobStatusID.equalsIgnoreCase("10"))) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    } else if ((EstimatorID.equalsIgnoreCase(currentLoginUserID) && myJobStatusID.equalsIgnoreCase("11")) || (CSSRID.equalsIgnoreCase(currentLoginUserID) && myJobStatusID.equalsIgnoreCase("12")) || (rentalAdminID.equalsIgnoreCase(currentLoginUserID) && myJobStatusID.equalsIgnoreCase("13"))) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    }
                }
                //For Technician Form types
                else if (UserRole.equalsIgnoreCase("Technician")) {
                    // Statuses 2, 6, 9 and 10 need the user to be the assigned technician; at
                    // those statuses the estimator, CSSR and rental admin rule is not tried, since
                    // it only accepts 11, 12 or 13.
                    if ((myJobStatusID).equalsIgnoreCase("2") || myJobStatusID.equalsIgnoreCase("6") || myJobStatusID.equalsIgnoreCase("9") || myJobStatusID.equalsIgnoreCase("10")) {
                        if (servicetechnicianID.equalsIgnoreCase(currentLoginUserID)) {
                            newMyJobsArray.put(myjobsArray.getJSONObject(i));
                        }
                    } else if ((EstimatorID.equalsIgnoreCase(currentLoginUserID) && myJobStatusID.equalsIgnoreCase("11")) || (CSSRID.equalsIgnoreCase(currentLoginUserID) && myJobStatusID.equalsIgnoreCase("12")) || (rentalAdminID.equalsIgnoreCase(currentLoginUserID) && myJobStatusID.equalsIgnoreCase("13"))) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    }
                }
                //For Estimator Form types
                else if (UserRole.equalsIgnoreCase("Estimator")) {
                    // Estimators see only status 11 jobs where they are the EstimatorID.
                    if (myJobStatusID.equalsIgnoreCase("11") && EstimatorID.equalsIgnoreCase(currentLoginUserID)) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    }
                }
                //For Rental Adminsitrator Form types
                else if (UserRole.equalsIgnoreCase("Rental Administrator")) {
                    // Rental administrators see status 13 jobs assigned to them, plus status 11
                    // jobs where they are also the estimator.
                    if (myJobStatusID.equalsIgnoreCase("13") && rentalAdminID.equalsIgnoreCase(currentLoginUserID)) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    } else if (myJobStatusID.equalsIgnoreCase("11") && EstimatorID.equalsIgnoreCase(currentLoginUserID)) {
                        newMyJobsArray.put(myjobsArray.getJSONObject(i));
                    }
                }
            }

            // Sorts by ModifiedDate with the given pattern in descending order and returns the
            // serialised array.
            return CommonSort.applySorting(newMyJobsArray, "ModifiedDate", "yyyy-MM-dd'T'HH:mm:ss", CommonSort.SORTING.DESCENDING);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any throwable while filtering or sorting discards the partial list and returns an empty
        // array.
        return "[]";
    }

    /*
    get status and text summery for a job.
    */
    @JavascriptInterface
    public String getMyJobsSummery(String jobNo) {
        // Forwards to JobsUtil with the fixed user id.
        return JobsUtil.getMyJobsSummery(jobNo, loggedInUserId);
    }

    @JavascriptInterface
    public String getRefrenceDocuments(String jobNo) {
        return JobsUtil.getRefrenceDocuments(jobNo, loggedInUserId);
    }

    @JavascriptInterface
    public void copyFileToDownloadsDir(String filePath) {
        // Requires setUtilInterfaces to have been called first.
        utilInterfaces.copyFileToDownloadsDir(filePath);
    }


    /*
    get job entry for a JobID from myJobs.txt file.
   */
    @JavascriptInterface
    public String getJobSummery(String JobID) {
        // Returns the first myjobs.txt entry whose JobID equals the trimmed argument, ignoring
        // case. The stored JobID is not trimmed, and an entry missing JobID ends the scan with "".
        JSONArray jsonArray = new JSONArray();
        JSONArray myjobsArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "myjobs.txt");
        try {
            for (int i = 0; i < myjobsArray.length(); i++) {
                String jobID = myjobsArray.getJSONObject(i).getString("JobID");
                if (jobID.equalsIgnoreCase(JobID.trim())) {
                    jsonArray.put(myjobsArray.getJSONObject(i));
                    return jsonArray.getJSONObject(0).toString();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
    /*
    get job entry for a JobID, JobListID and JobNo from myJobs.txt file.
   */
    @JavascriptInterface
    public String getJobSummery(String JobID, String JobListID, String JobNo) {
        JSONArray jsonArray = new JSONArray();
        JSONArray myjobsArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "myjobs.txt");
        try {

            // These four spellings, compared ignoring case, count as no JobListID, which covers
            // how a script may pass an absent value; in that case only JobID and JobNo must match.
            if (JobListID.equalsIgnoreCase("") || JobListID.equalsIgnoreCase("undefined") || JobListID.equalsIgnoreCase("0") || JobListID.equalsIgnoreCase("null")) {
                for (int i = 0; i < myjobsArray.length(); i++) {
                    if (myjobsArray.getJSONObject(i).getString("JobID").equalsIgnoreCase(JobID.trim()) && myjobsArray.getJSONObject(i).getString("JobNo").equalsIgnoreCase(JobNo.trim())) {
                        jsonArray.put(myjobsArray.getJSONObject(i));
                        return jsonArray.getJSONObject(0).toString();
                    }
                }
            } else {
                for (int i = 0; i < myjobsArray.length(); i++) {
                    // With a usable JobListID, all three fields must match, each compared against
                    // the trimmed argument ignoring case.
                    if (myjobsArray.getJSONObject(i).getString("JobID").equalsIgnoreCase(JobID.trim()) && myjobsArray.getJSONObject(i).getString("JobListID").equalsIgnoreCase(JobListID.trim()) && myjobsArray.getJSONObject(i).getString("JobNo").equalsIgnoreCase(JobNo.trim())) {
                        jsonArray.put(myjobsArray.getJSONObject(i));
                        return jsonArray.getJSONObject(0).toString();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /*
    get list of files from given folder path.
   */

    @JavascriptInterface
    public String getListFiles(String folderPath) {
        // Returns the names of .jpg files in a folder under the user's output folder as one
        // comma-joined string with a trailing comma, for example "a.jpg,b.jpg,", or "" when there
        // are none.
        String imagesPaths = "";
        File file = new File(SdCardFilePaths.getFolderPathOutput(loggedInUserId) + folderPath);
        // Creates the folder first, so a new job folder produces "" instead of a missing-directory
        // case in the loop.
        if (!file.exists()) {
            try {
                FileUtil.createDirectoriesInSDCard(file.getPath());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        for (File child : file.listFiles()) {
            // The suffix test is case-sensitive, so a file named "A.JPG" is not listed.
            if (child.getName().endsWith(".jpg")) {
                imagesPaths += child.getName() + ",";
            }
        }
        return imagesPaths;
    }

    /*
    Get Output Directory Path
   */
    @JavascriptInterface
    public String getOutputDirectory() {
        return SdCardFilePaths.getFolderPathOutput(loggedInUserId);
    }

    /*
       Get Input DIrectory Path
      */
    @JavascriptInterface
    public String getInputDirectory() {
        return SdCardFilePaths.FOLDER_PATH_INPUT;
    }

    /*
    Get current server date, or current time in milliseconds
  */
    @JavascriptInterface
    public String getCurrentDate(String ValueType) {
        // "date", compared ignoring case, returns the device time shifted by the stored server
        // offset; any other value returns epoch milliseconds as text.
        if (ValueType.equalsIgnoreCase("date")) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            long timeDifference = 0l;
            try {
                // The offset in milliseconds comes from the profile; a missing or non-numeric
                // value leaves it at 0. With 3600000 the result is one hour ahead of the device
                // clock.
                timeDifference = Long.parseLong(Common.getString(preferenceUserObject, "timeDifference"));
            } catch (Throwable e) {

            }
            Log.d(TAG, "getCurrentDate: timeDifference: " + timeDifference);
            calendar.setTimeInMillis(calendar.getTimeInMillis() + timeDifference);
            String strServerTime = dateFormat.format(calendar.getTime());
            Log.d(TAG, "getCurrentDate: current server time: " + strServerTime);
            return strServerTime;
        } else {
            return "" + System.currentTimeMillis();
        }
    }

    /*
   Remove the server time difference from the given date time
    */
    @JavascriptInterface
    public String removeServerTimeDifference(String dateTime) {
        // Reverses getCurrentDate's shift. With an offset of 3600000, a time of 10:00:00 comes
        // back as 09:00:00; an unparseable input is returned unchanged.
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date = sdf.parse(dateTime);
            long timeDifference = 0l;
            try {
                timeDifference = Long.parseLong(Common.getString(preferenceUserObject, "timeDifference"));
            } catch (Throwable e) {

            }
            // Subtracts the offset, where getCurrentDate adds it, so passing a value through both
            // leaves it as it was.
            calendar.setTimeInMillis(date.getTime() - timeDifference);
            dateTime = sdf.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /*
    Get full name of the logged in user
  */
    @JavascriptInterface
    public String getCurrentLoginUser() {
        // Joins first and last name with one space; a missing part leaves a leading or trailing
        // space.
        return Common.getString(preferenceUserObject, "FirstName") + " " + Common.getString(preferenceUserObject, "LastName");
    }

    /*
    Get a field value of the logged in user
   */
    @JavascriptInterface
    public String getCurrentUserVarValue(String argument) {
        // Any profile key can be read, using the name the script passes.
        return Common.getString(preferenceUserObject, argument);
    }

    /*
      get Job ID  from MyJobs from given Form Type.
     */
    @JavascriptInterface
    public String getJobIDFromMyJob(String jobType) {
        // Returns the JobID of the first myjobs.txt entry whose Form_Id equals the argument
        // ignoring case, or "".
        JSONArray myjobsArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "myjobs.txt");
        try {
            for (int i = 0; i < myjobsArray.length(); i++) {
                String formId = myjobsArray.getJSONObject(i).getString("Form_Id");
                if (formId.equalsIgnoreCase(jobType)) {
                    return myjobsArray.getJSONObject(i).getString("JobID");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /*
   Get Resource Directory Path
  */
    @JavascriptInterface
    public String getResourceInputUrl() {
        return SdCardFilePaths.URL_PATH_INPUTS;
    }

    /*
  Get Library image json
 */
    @JavascriptInterface
    public String getLibraryImages(String equipmentType) {
        // Collects base64 PNG images for one equipment type from the shared equipment images
        // folder, picking files whose name before the first "_" matches ignoring case; for example
        // "Pump_1.png" matches "pump".
        JSONArray base64ImageArray = new JSONArray();
        String inputPath = SdCardFilePaths.EQUIPMENT_IMAGES_PATH;
        try {
            File file = new File(inputPath);
            // File.listFiles gives no guaranteed order, so the order of images in the array can
            // differ between devices.
            for (File child : file.listFiles()) {
                String fileName = child.getName().split("_")[0].trim();
                if (fileName.equalsIgnoreCase(equipmentType)) {
                    String filePath = SdCardFilePaths.EQUIPMENT_IMAGES_PATH + child.getName();
                    if (child.isFile() && new File(filePath).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                        // Line breaks are stripped so that each image is a single-line string
                        // inside the JSON array.
                        String base64Image = FileUtil.encodeToBase64(bitmap, Bitmap.CompressFormat.PNG, 100).replace("\n", "").replace("\r", "").trim();
                        base64ImageArray.put(base64Image);
                    }
                }
            }
        } catch (Throwable e) {

            // Any failure, including an unreadable folder, drops every image already collected.
            return "[]";
        }


        return base64ImageArray.length() > 0 ? base64ImageArray.toString() : "[]";
    }

    /*
  Get server folder path
 */
    @JavascriptInterface
    public String getServerPath() {
        return DefaultValues.SERVER_FOLDER;
    }

    /*
   set server folder path in shared preference.
    */
    @JavascriptInterface
    public void setServerPath(String serverPath) {
        // The static is updated first, then the value is stored under SETTINGS_STR, then
        // DefaultValues.setAllSettings runs.
        DefaultValues.SERVER_FOLDER = serverPath;
       PreferenceUtils.getDefaultInstance(mContext).putString(PreferenceUtils.Key.SETTINGS_STR,serverPath);
        DefaultValues.setAllSettings();
    }

    /*
   read json file from report xml.
 */
    @JavascriptInterface
    public String getReportJson() {
        // Requires onReportIntertface to have been called first.
        return reportInterface.getReportJson();
    }

    /*
      Get Download date
     */
    @JavascriptInterface
    public String getDownloadDate() {
        // A new SharedPreferenceHandler per call; the date is looked up for this instance's user
        // id.
        return new SharedPreferenceHandler(mContext).getDownloadDate(loggedInUserId);
    }

    /*
    Get Application Version.
   */
    @JavascriptInterface
    public String getApplicationVersion() {
        return new SharedPreferenceHandler(mContext).getApplicationVersion();
    }

    /*
     Get Sync date
    */
    @JavascriptInterface
    public String getSyncDate() {
        return new SharedPreferenceHandler(mContext).getSyncDate(loggedInUserId);
    }

    /*
     Get Upload date
    */
    @JavascriptInterface
    public String getUploadDate() {
        return new SharedPreferenceHandler(mContext).getUploadDate(loggedInUserId);
    }

    /*
    Get Current  Url directory path
   */
    @JavascriptInterface
    public String getWebUrl() {
        // Adds a trailing "/" so that the script can append relative paths directly.
        return DefaultValues.SERVER_FOLDER + "/";
    }

    /*
    Date time zone offset value
   */
    @JavascriptInterface
    public String getTimeZoneOffset() {
        return Common.getTimeZoneOffset();
    }

    /*
  Get Parameters for Online page
 */
    @JavascriptInterface
    public String getParameterOnlinePages() {
        // Builds the profile fields the online pages need under fixed key names; keys missing from
        // the profile come through as whatever Common.getString returns.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", Common.getString(preferenceUserObject, "ADLogin"));
            jsonObject.put("password", Common.getString(preferenceUserObject, "password"));
            jsonObject.put("fullname", Common.getString(preferenceUserObject, "FirstName") + " " + Common.getString(preferenceUserObject, "LastName"));
            jsonObject.put("email", Common.getString(preferenceUserObject, "Email"));
            jsonObject.put("role", Common.getString(preferenceUserObject, "UserRole"));
            jsonObject.put("userID", Common.getString(preferenceUserObject, "UserID"));
            jsonObject.put("isAdmin", Common.getString(preferenceUserObject, "Admin"));
            jsonObject.put("isWTAdmin", Common.getString(preferenceUserObject, "IsWTAdmin"));
            jsonObject.put("TimeZoneOffset", Common.getTimeZoneOffset());
            jsonObject.put("IsLeadingHand", Common.getString(preferenceUserObject, "IsLeadingHand"));
            jsonObject.put("ShowMyTime", Common.getString(preferenceUserObject, "ShowMyTime"));
            jsonObject.put("isListTSBranchIDsPresent", MyTimeSheet.getTimesheetItemsCheck(mContext));
            jsonObject.put("Auth_Mechanism", Common.getString(preferenceUserObject, "Auth_Mechanism"));
            jsonObject.put("KOMSERV_Language", LocaleHandler.getInstance(mContext).getCurrentLocale());
            String showStartSafe = Common.getString(preferenceUserObject, "ShowStartSafe");
            // An empty ShowStartSafe becomes the boolean false; otherwise the stored string is
            // passed through, so the script may receive either type.
            jsonObject.put("ShowStartSafe", showStartSafe.isEmpty() ? false : showStartSafe);

        } catch (Throwable e) {
            // On failure the partly filled object is replaced, and the script receives "{}".
            jsonObject = new JSONObject();
            Log.i("", e.getMessage());
        }
        return jsonObject.toString();
    }

    /*
      Get Parameters for Online page
     */
    @JavascriptInterface
    public String getParameterOnlinePagesForTech() {
        // Returns the same object as getParameterOnlinePages.
        return getParameterOnlinePages();
    }

    /*
    get service checks json
   */
    @JavascriptInterface
    public String getServiceChecksJsonString(String equipmentId, String groupId, String serialNo, String formType) {
        return ServiceChecks.getServiceChecksJson(equipmentId, groupId, serialNo, formType);
    }

    /*
    get standard task pricing json
   */
    @JavascriptInterface
    public String getStandardTaskPricingJson(String equipmentId, String modelId, String serialNumber, String rentalJobId, String folderTempName) {
        return StandardTaskPricingChecks.getStandardTaskPricingJson(equipmentId, modelId, serialNumber, rentalJobId, folderTempName);
    }

    /*
    get Branch IDs of the logged in user
   */
    @JavascriptInterface
    public String getLoggedInUserBranchID() {
        // Returns the list's toString form, such as [1, 2], which puts no quotes around string
        // values.
        return Common.getArrayListFromJsonObect(preferenceUserObject, "BranchID").toString();
    }

    /*
    get timelogs difference.
   */
    @JavascriptInterface
    public String getEndDateTimeForComparison(String startdate, String timeStartValue, String timeEndValue) {
        try {
            // Keeps only the text before the first space of the helper's result; if anything
            // throws, the original startdate is returned.
            startdate = MyTimeSheet.getEndDateTimeForComparison(startdate, timeStartValue, timeEndValue).split(" ")[0];
        } catch (Throwable e) {
        }
        return startdate;
    }

    /*
    get who can save or update timesheet.
   */
    @JavascriptInterface
    public String getTimesheetItemsCheck() {
        return MyTimeSheet.getTimesheetItemsCheck(mContext);
    }

    /*
    show Log in android device
   */
    @JavascriptInterface
    public void showLogcat(String logVal) {
        try {
            // Tags script messages with HTML_JAVASCRIPT so that they can be filtered apart from
            // this class's own log lines.
            Log.d("HTML_JAVASCRIPT", "showLogcat: " + logVal);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
    Save json String in output directory.
   */
    @JavascriptInterface
    public void saveJsonString(String jsonValue, String formType, String jobId) {
        // Forwards with the fixed user id, so the file lands in this user's output folder.
        DataOperations.saveJsonString(jsonValue, formType, jobId, loggedInUserId);
    }
    /*
    save timesheet json in output directory.
   */
    @JavascriptInterface
    public void saveTimeSheetJson(String jsonValue, String caseNo, String timeSheetId) {
        DataOperations.saveTimeSheetJson(jsonValue, caseNo, timeSheetId, loggedInUserId);
    }
    /*
    Save json String in output directory.
    */
    @JavascriptInterface
    public void saveStringToFile(String jsonValue, String filePath) {
        // The path is passed through as given, with no user folder prepended.
        DataOperations.saveStringToFile(jsonValue, filePath);
    }
    /*
   Get captured image base64 value
  */
    @JavascriptInterface
    public String getImageBase64Value() {
        try {
            // Returns the shared static value.
            return imageBase64Value;
        } catch (Throwable e) {
        }
        return "";
    }

    /*
    Open TakeImage Activity for Java script
   */
    @JavascriptInterface
    public void takeImage() {
        // Passes "" as the image name.
        mOnTakeImage.onTakeCamera("");
    }

    /*
    Open TakeImage Activity for Java script
   */
    @JavascriptInterface
    public void takeImage(String imageName) {
        mOnTakeImage.onTakeCamera(imageName);
    }


    /*
  Open Gallery Activity for Java script
 */
    @JavascriptInterface
    public void uploadImageFromGallery() {
        // Requires setOnTakeCameraCallback to have been called first, like both takeImage methods.
        mOnTakeImage.onTakeGallery();
    }

    /*
    save image in output directory
   */
    @JavascriptInterface
    public void saveImageToDevise(String base64Value, String folderPath, String imageName) {
        // The helper takes the image name first, so the arguments are reordered here.
        FileUtil.saveImageToDevice(imageName, folderPath, base64Value, loggedInUserId);
    }
    /*
   save timesheet image in output directory
  */
    @JavascriptInterface
    public void saveTimeSheetImageToDevice(String base64Value, String caseNo, String imageName) {
        // Stores the image under IndividualTimeSheets/<caseNo> in the user's output folder.
        FileUtil.saveImageToDevice(imageName, "IndividualTimeSheets/" + caseNo, base64Value,loggedInUserId);
    }
    /*
    get image from  folder path.
   */
    @JavascriptInterface
    public String readImageFromDevice(String imageName) {
        // Tries the name as a path under the user's output folder first, then as a full path;
        // returns "" when neither exists or decoding fails.
        String base64Image = "";
        try {
            String outputFilePath = SdCardFilePaths.getFolderPathOutput(loggedInUserId) + imageName;
            if (new File(outputFilePath).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(outputFilePath, options);
                // Re-encodes as PNG at quality 100 and strips line breaks, as getLibraryImages
                // does.
                base64Image = FileUtil.encodeToBase64(bitmap, Bitmap.CompressFormat.PNG, 100).replace("\n", "").replace("\r", "").trim();
            } else if (new File(imageName).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(imageName, options);
                base64Image = FileUtil.encodeToBase64(bitmap, Bitmap.CompressFormat.PNG, 100).replace("\n", "").replace("\r", "").trim();
            }
        } catch (Throwable e) {

        }
        return base64Image;
    }

    /*
    get if file exist or not.
   */
    @JavascriptInterface
    public String isFileExist(String filepath) {
        // Answers "1" or "0" as text for a path relative to the user's output folder.
        try {
            String filePath = SdCardFilePaths.getFolderPathOutput(loggedInUserId) + filepath;
            File file = new File(filePath);
            if (file.exists()) {
                return "1";
            }
            return "0";
        } catch (Exception e) {

        }
        return "0";
    }


    /*
   Get finalise check questions.
 */
    @JavascriptInterface
    public String getCheckQuestionsFinalise() {
        try {
            // Parsing and re-serialising the constant returns it in normalised form, or "[]" if it
            // is not a valid JSON array.
            JSONArray jsonValArray = new JSONArray(JSValues.CHECK_QUESTIONS_FINALISE);
            return jsonValArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "[]";
    }

    /*
   get listof my timesheets.
 */
    @JavascriptInterface
    public String getMyTimeDataTableJson() {
        // Sorts this user's time rows by Date, newest first, then by StartTime, earliest first;
        // returns "[]" when there are none or anything fails.
        String json = "[]";
        try {
            JSONArray myTimeArray = MyTimeSheet.MyTimeDataTableJson(mContext, loggedInUserId);
            if (myTimeArray.length() > 0) {
                return CommonSort.applyMutipleFieldsSorting(myTimeArray, "Date", "StartTime", "dd/MM/yyyy", "HH:mm", CommonSort.SORTING.DESCENDING, CommonSort.SORTING.ASCENDING);
            }
            json = "[]";
        } catch (Throwable e) {
            Log.d(TAG, "getMyTimeDataTableJson: " + ExceptionHandler.getExceptionString(e));
            json = "[]";
        }
        return json;
    }

    /*
  get end time of my last time log of today.
*/
    @JavascriptInterface
    public String getEndTimeOfLastTimeLog() {
        // Returns the latest OriginalEnd among today's time logs, or "" when there are none today.
        String sortedJson = "[]";
        try {
            JSONArray myTimeArray = MyTimeSheet.MyTimeDataTableJson(mContext, loggedInUserId);
            if (myTimeArray.length() > 0) {
                // Sorting by Date, then OriginalEnd, both descending puts today's latest end first
                // among today's rows, so the first match in the loop below is the answer; with
                // ends of 12:00 and 16:30 it returns 16:30.
                sortedJson = CommonSort.applyMutipleFieldsSorting(myTimeArray, "Date", "OriginalEnd", "dd/MM/yyyy", "HH:mm", CommonSort.SORTING.DESCENDING, CommonSort.SORTING.DESCENDING);
            }
            JSONArray arrayMyTime = new JSONArray(sortedJson);
            Log.d(TAG, "getEndTimeOfLastTimeLog: sorted time logs for last today latest time log: " + sortedJson);
            if (arrayMyTime.length() > 0) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                // Today is the device date in dd/MM/yyyy, without the server offset that
                // getCurrentDate applies.
                String currentDate = df.format(c.getTime());
                for (int i = 0; i < arrayMyTime.length(); i++) {
                    Log.d(TAG, "getEndTimeOfLastTimeLog: Date : " + Common.getString(arrayMyTime.getJSONObject(i), "Date"));
                    if (Common.getString(arrayMyTime.getJSONObject(i), "Date").equalsIgnoreCase(currentDate)) {
                        return Common.getString(arrayMyTime.getJSONObject(i), "OriginalEnd");
                    }
                }
            } else {
                return "";
            }
        } catch (Throwable e) {
            Log.d(TAG, "getEndTimeOfLastTimeLog: " + ExceptionHandler.getExceptionString(e));
        }
        return "";
    }


    /*
    get standard date/time pattern for given type.
    */
    @JavascriptInterface
    public String getStandardPattern(String type) {
        // Types are compared ignoring case; an unrecognised type falls through to the T-separated
        // date-time pattern.
        if (type.equalsIgnoreCase("DateTimeSpaceSperated")) {
            return DefaultValues.DATE_TIME_PATTERN;
        } else if (type.equalsIgnoreCase("Date")) {
            return DefaultValues.DATE_PATTERN;
        } else if (type.equalsIgnoreCase("Time")) {
            return DefaultValues.TIME_PATTERN;
        }
        return DefaultValues.DATE_TIME_PATTERN_T_SEPARATED;
    }

    /*
   get time log count.
  */
    @JavascriptInterface
    public String getTimeLogCount(String caseNo) {
        // Counts this employee's time logs for one case across myTime.txt, leaving out logs with
        // TimeLogStatus "5" or FromSupLH "true".
        int totalLogs = 0;
        try {
            int timelogCount = 0;
            JSONObject timeLogJson = new JSONObject();
            JSONObject jsonCaseObj = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "myTime.txt");
            String employeeNo = Common.getString(preferenceUserObject, "EmployeeNo");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonCaseObj = jsonArray.getJSONObject(i);
                String jsonCaseNo = Common.getString(jsonCaseObj, "CaseNo");
                String EmployeeNumber = Common.getString(jsonCaseObj, "EmployeeNumber");
                // Entries with an empty CaseNo are skipped even if the argument is empty.
                if (!jsonCaseNo.isEmpty()) {
                    if (jsonCaseNo.equalsIgnoreCase(caseNo) && employeeNo.equalsIgnoreCase(EmployeeNumber)) {
                        JSONArray timeLogArray = Common.getJsonArrayFromJsonObect(jsonCaseObj, "TimeLogs");
                        if (timeLogArray.length() > 0) {
                            for (int j = 0; j < timeLogArray.length(); j++) {
                                timeLogJson = timeLogArray.getJSONObject(j);
                                String TimeLogStatus = Common.getString(timeLogJson, "TimeLogStatus");
                                String FromSupLH = Common.getString(timeLogJson, "FromSupLH");
                                // For example, three logs where one has status 5 give "2".
                                if (!TimeLogStatus.equalsIgnoreCase("5") && !FromSupLH.equalsIgnoreCase("true")) {
                                    timelogCount++;
                                } else {
                                    Log.d(TAG, "move to next");
                                }
                            }
                        }
                    }
                }
            }
            // The count is only copied here, so a failure anywhere in the loop returns "0", not a
            // partial count.
            totalLogs = timelogCount;
        } catch (Throwable e) {
            Log.d(TAG, "getTimeLogCount: " + ExceptionHandler.getExceptionString(e));
        }
        return totalLogs + "";
    }


    /*
   Method used to get last login user name and password.
    */
    @JavascriptInterface
    public String getLastLoginUserNamePassword() {
        return new SharedPreferenceHandler(mContext).getUserNamePassword();

    }

    /*
   Create Directories for Java script Argument
  */
    @JavascriptInterface
    public void createDirectories(String name) {
        try {
            // The name is appended to the output path as given, so it may contain nested folders.
            String folderPath = SdCardFilePaths.getFolderPathOutput(loggedInUserId) + name;
            FileUtil.createDirectoriesInSDCard(folderPath);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /*
   Create Directories for Java script Argument
  */
    @JavascriptInterface
    public void createDirectoriesInIndividualTimeSheet(String name) {
        try {
            String folderPath = SdCardFilePaths.getFolderPathOutput(loggedInUserId) + "IndividualTimeSheets/" + name;
            FileUtil.createDirectoriesInSDCard(folderPath);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
    Delete Directories for Java script Argument's Directories
   */
    @JavascriptInterface
    public void deleteDirectory(String name) {
        // Deletes the folder and its contents recursively, and does nothing if it does not exist.
        File dir = new File(SdCardFilePaths.getFolderPathOutput(loggedInUserId) + name);
        if (dir.exists()) {
            FileUtil.deleteRecursive(dir);
        }
    }
    /*
 Delete Directories for Java script Argument's Directories
*/
    @JavascriptInterface
    public void deleteDirectoryFromIndividualTimeSheet(String name) {
        File dir = new File(SdCardFilePaths.getFolderPathOutput(loggedInUserId) + "IndividualTimeSheets/" + name);
        if (dir.exists()) {
            FileUtil.deleteRecursive(dir);
        }
    }

    /*
  open file manager to select file
*/
    @JavascriptInterface
    public void openFileManager() {
        // Requires setOnFileChooser to have been called first.
        mOnFileChooser.onOpenFileManager();
    }

    /*
     Code for copy file with ile path
    */
    @JavascriptInterface
    public void copyFile(String inputPath, String inputFile) {
        // The source path is used as given, and the destination is placed under the user's output
        // folder.
        String outputPath = SdCardFilePaths.getFolderPathOutput(loggedInUserId) + inputFile;
        FileUtil.copyFile(inputPath, outputPath);

    }

    /*
   rename old diretory with new name.
  */
    @JavascriptInterface
    public void renameDirectory(String inputPath, String oldName, String newName) {
        try {
            File file = new File(inputPath, oldName);
            File newFile = new File(inputPath, newName);
            // File.renameTo reports failure only through its boolean result, which is not passed
            // back, so the script cannot tell whether the rename happened.
            file.renameTo(newFile);
        } catch (Exception e) {
            Log.e("Exception :", e.getMessage());
        }
    }

    /*
    Alert Message used for Javascript Arguments
   */
    @JavascriptInterface
    public void showAlert(String message) {
        // Requires showMessage to have been called first, as do the other dialog methods below.
        messageDialog.showMessageDialog(message);
    }

    /*
    Show message on changes not saved.
   */
    @JavascriptInterface
    public void showChangesSaveDialog(String message) {
        // Title and message come from string resources; the script's string is forwarded as the
        // dialog's callback argument.
        messageDialog.showMessageDialog(mContext.getString(R.string.Unsaved_Changes), mContext.getString(R.string.Unsaved_Changes_Message), message);
    }

    /*
   Show confirmation message used for Javascript Arguments
  */
    @JavascriptInterface
    public void showConfirmationMessage(String yesAction, String noAction) {
       // Uses the fixed confirmation text for service checks; the two-argument overload differs
       // only in that.
       messageDialog.showConfirmationMessage(mContext.getString(R.string.Information_Title), mContext.getString(R.string.confirmation_message_for_service_checks), yesAction, noAction);
    }
    /*
  Show confirmation message used for Javascript Arguments
 */
    @JavascriptInterface
    public void showConfirmationMessage(String message, String yesAction, String noAction) {
        messageDialog.showConfirmationMessage(mContext.getString(R.string.Information_Title), message, yesAction, noAction);
    }
    /*
   Alert Message used for Javascript Arguments
  */
    @JavascriptInterface
    public void showDialog(String title, String message) {
        messageDialog.showMessageDialog(title, message);
    }
    /*
      Setting icon Message used for Javascript Arguments
     */
    @JavascriptInterface
    public void showSettingMessageDialog(String message) {
      // Requires setSettingMessageDialog to have been called first.
      settingMessageDialog.saveSettingMessageDialog(message);
    }

    /*
    Show loading progress bar
     */
    @JavascriptInterface
    public void showProgressBar() {
        // Requires onProgressBar to have been called first, as does hideProgressBar.
        loadingProgressBar.showLoadingProgressBar();
    }

    /*
    Hide loading progress bar
     */
    @JavascriptInterface
    public void hideProgressBar() {
        loadingProgressBar.hideLoadingProgressBar();
    }

    /*
    date fron XML format convert into standard format
  */
    @JavascriptInterface
    public String convertDateToStandardFormat(String datevalue) {
        // Converts yyyy-MM-dd'T'HH:mm:ss to dd/MM/yyyy and drops the time; text that does not
        // parse is returned unchanged.
        String standardOutPutdate = datevalue;
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = inputDateFormat.parse(datevalue);
            standardOutPutdate = outputDateFormat.format(date);
            return standardOutPutdate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datevalue;
    }

    /*
   convert date into provided output format.
  */
    @JavascriptInterface
    public String convertDateToProvidedFormat(String datevalue, String inpuFormat, String outputFormat) {
        return Common.convertDateToProvidedFormat(datevalue, inpuFormat, outputFormat);
    }

    /*
   time from XML format convert into standard format
  */
    @JavascriptInterface
    public String getTimeInStandardFormat(String timevalue) {
        // Keeps only the hour and minute, so a time part of 14:05:09 becomes "14:05"; text that
        // does not parse is returned unchanged.
        String standardOutPutdate = timevalue;
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            date = inputDateFormat.parse(timevalue);
            standardOutPutdate = outputDateFormat.format(date);
            return standardOutPutdate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timevalue;
    }

    /*
    Check JobNo exist for StatusID 6, 9
   */
    @JavascriptInterface
    public String isJobNoExist(String formType) {
        // "true" when any myjobs.txt entry with this Form_Id has StatusID 6 or 9.
        JSONArray myjobsArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "myjobs.txt");
        try {
            for (int i = 0; i < myjobsArray.length(); i++) {
                String formId = myjobsArray.getJSONObject(i).getString("Form_Id");
                if (formId.equalsIgnoreCase(formType) && (myjobsArray.getJSONObject(i).getString("StatusID").equalsIgnoreCase("6") || myjobsArray.getJSONObject(i).getString("StatusID").equalsIgnoreCase("9"))) {
                    return "true";
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "false";
    }

    /*
    Check FormID exist
   */
    @JavascriptInterface
    public String isFormIdExist(String searchTxt) {
        return AdhocCase.isFormIdExist(searchTxt, loggedInUserId);
    }

    /*
    Save audit trail as text string for a job number.
   */
    @JavascriptInterface
    public void saveAuditTrail(String jobNumber, String value) {
        auditTrailOperations.saveAuditTrail(jobNumber, value, loggedInUserId);
    }

    /*
    Get audit trail in json array for a job number.
   */
    @JavascriptInterface
    public String getAuditTrail(String jobNumber) {
        return auditTrailOperations.getAuditTrail(jobNumber, loggedInUserId);
    }

    /*
   Save timesheet audit trail as text string.
  */
    @JavascriptInterface
    public void saveTimeSheetAuditTrail(String caseNo, String timeSheetId, String value) {
        auditTrailOperations.saveTimeSheetAuditTrail(caseNo, timeSheetId, value, loggedInUserId);
    }
    /*
   Save timesheet audit trail as array of text string.
  */
    @JavascriptInterface
    public void saveTimeSheetAuditTrailArray(String caseNo, String timeSheetId, String value) {
        auditTrailOperations.saveTimeSheetAuditTrailArray(caseNo, timeSheetId, value, loggedInUserId);
    }

    /*
    check JSEA required yes value and update in jsonfile.
   */
    @JavascriptInterface
    public String updateJobJseaRequired(String formType) {
        // For every myjobs.txt entry with this Form_Id, not only the first, sets
        // TF_ASKYOURSELF_c2_yes_Val to "1" in the job's own file and writes it back.
        String message = "false";
        JSONArray myjobsArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "myjobs.txt");

        try {
            for (int i = 0; i < myjobsArray.length(); i++) {
                String formId = myjobsArray.getJSONObject(i).getString("Form_Id");
                if (formId.equalsIgnoreCase(formType.trim())) {
                    // The form folder is the Form_Id prefix before "-", the same layout
                    // getJsonString1 reads from.
                    JSONArray jobArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId) + myjobsArray.getJSONObject(i).getString("JobNo") + "/" + myjobsArray.getJSONObject(i).getString("Form_Id").split("-")[0] + "/" + myjobsArray.getJSONObject(i).getString("JobID") + "/", myjobsArray.getJSONObject(i).getString("JobID") + ".txt");
                    JSONObject textFilejsonObject = jobArray.getJSONObject(0);
                    textFilejsonObject.put("TF_ASKYOURSELF_c2_yes_Val", "1");
                    FileUtil.writeJsonFile(textFilejsonObject.toString(), SdCardFilePaths.getFolderPathOutput(loggedInUserId) + myjobsArray.getJSONObject(i).getString("JobNo") + "/" + myjobsArray.getJSONObject(i).getString("Form_Id").split("-")[0] + "/" + myjobsArray.getJSONObject(i).getString("JobID") + "/" + myjobsArray.getJSONObject(i).getString("JobID") + ".txt");
                    // If a later entry throws, writes already made stay on disk and "true" is
                    // still returned.
                    message = "true";
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return message;
    }

    @JavascriptInterface
    public void showReport(String bluetoothPrinterData) {
        // Requires onReportIntertface to have been called first, as do closeReport and
        // exportReport.
        reportInterface.showReport(bluetoothPrinterData);
    }

    @JavascriptInterface
    public void closeReport() {
        reportInterface.closeReport();
    }

    @JavascriptInterface
    public void exportReport(String fileName, String pdfBase64) {
        reportInterface.exportReport(fileName, pdfBase64);
    }

    @JavascriptInterface
    public void syncUploadedData() {
        // Requires setSync to have been called first; of the sync methods only syncDataButton
        // catches exceptions.
        sync.uploadData();
    }

    @JavascriptInterface
    public void syncDownloadData() {
        sync.downloadData();
    }

    @JavascriptInterface
    public void syncDataButton() {
        try {
            sync.syncData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void syncDownloadCase(String caseNo) {
        sync.downloadCases(caseNo);
    }


    @JavascriptInterface
    public void onLoginVerify(String username, String password) {
        // Requires onVerifyLogin to have been called first, as does VerifyEmployeeNumber.
        onLoginService.verifylogin(username, password);
    }

    @JavascriptInterface
    public String getCurrentLocale() {
        return LocaleHandler.getInstance(mContext).getCurrentLocale();
    }

    @JavascriptInterface
    public void setCurrentLocale(String locale) {
        LocaleHandler.getInstance(mContext).setCurrentLocale(locale);
    }

    @JavascriptInterface
    public void VerifyEmployeeNumber(String employeeNumber) {
        onLoginService.verifyEmployeeNumber(employeeNumber);
    }

    @JavascriptInterface
    public void logout() {
        // Starts the login screen and then finishes the host activity; nothing stored is cleared
        // here.
        Intent intentLogout = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(intentLogout);
        mContext.finish();
    }

    /*
   Update equipment model and serial number info.
   */
    @JavascriptInterface
    public void updateEquipmentModelSerialNo(String jobId, String jobNo, String equipmentId, String equipment, String modelId, String model, String modelOther, String serialNo) {
        // Forwards the fields with the fixed user id; the one-argument overload passes a JSON
        // string instead.
        commonEquipmentModelUtil.updateEquipmentModelSerialNo(loggedInUserId,jobId, jobNo, equipmentId, equipment,modelId, model, modelOther, serialNo);
    }

    @JavascriptInterface
    public void updateEquipmentModelSerialNo(String jsonData) {
        commonEquipmentModelUtil.updateEquipmentModelSerialNo(loggedInUserId,jsonData);
    }


    @JavascriptInterface
    public void loadSupervisorDasboard(String url) {

        try {
            // For online or timesheet report URLs, everything after "offlineJSON=" is URL-encoded
            // and appended to the kept prefix. A URL without the marker makes arrJSON[1] throw,
            // and the catch loads the URL unchanged.
            if (onlineUrl.isOnlineUrl(url) || url.contains("Reports/TimeSheet")) {
                String[] arrJSON = url.split("offlineJSON=");
                String strJSON = arrJSON[1];
                String onlineNavigationURLS = arrJSON[0] + "offlineJSON=" + Common.getEncodedUrlParameter(strJSON);
                onlineUrlInterface.loadOnlineUrl(onlineNavigationURLS);
            } else {
                onlineUrlInterface.loadOnlineUrl(url);
            }
        } catch (Throwable e) {
            onlineUrlInterface.loadOnlineUrl(url);
        }
    }

    @JavascriptInterface
    public void loadOnlineReports(String url) {

        try {
            // Always tries the same split and encoding; any failure loads the raw URL.
            String[] arrJSON = url.split("offlineJSON=");
            String strJSON = arrJSON[1];
            String onlineNavigationURLS = arrJSON[0] + "offlineJSON=" + Common.getEncodedUrlParameter(strJSON);
            onlineUrlInterface.loadOnlineReports(onlineNavigationURLS);

        } catch (Throwable e) {
            onlineUrlInterface.loadOnlineReports(url);
        }
    }

    @JavascriptInterface
    public void loadUrlInBrowser(String url) {
        onlineUrlInterface.loadUrlInBrowser(url);
    }

    @JavascriptInterface
    public void webBackButton() {
        // Requires setDashboardInterface to have been called first.
        dashboardInterface.backButton();
    }

    @JavascriptInterface
    public void backButtonNative() {
        onlineUrlInterface.backButton();
    }

    @JavascriptInterface
    public void exitOnlineUrl() {
        // Hands an empty URL to the listener to leave the online page.
        onlineUrlInterface.loadOnlineUrl("");
    }

    @JavascriptInterface
    public void openDocFileInAndroid(String filePath) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                copyFileToDownloadsDir(filePath);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filePath)), JobsUtil.getMimeType(filePath));
                mContext.startActivity(intent);
            }
        } catch (Throwable e) {
            Log.i("", e.getMessage());
            // Any failure, including no app to open the file, shows a dialog saying the file is
            // not supported.
            Common.showCustomDialog(mContext, mContext.getString(R.string.Information_Title), mContext.getString(R.string.file_not_support));
        }
    }

    @JavascriptInterface
    public void updateCaseNoAllForms(String oldCaseNo, String newCaseNo) {
        AdhocCase.updateCaseNoAllForms(oldCaseNo, newCaseNo, loggedInUserId);
    }

    @JavascriptInterface
    public String isAllJobsFinalised(String caseNo) {
        return AdhocCase.isAllJobsFinalised(caseNo, loggedInUserId);
    }

    @JavascriptInterface
    public void setAutoSync(String isAutoSync) {
        // Any value other than "true", compared ignoring case, turns background syncing off.
        if (isAutoSync.equalsIgnoreCase("true")) {
            Common.needBackgroundSyncing = true;
        } else {
            Common.needBackgroundSyncing = false;
        }
    }

    @JavascriptInterface
    public void setBackButtonAllow(String isAllow) {
        // As with setAutoSync, anything but "true" disallows the back button.
        if (isAllow.equalsIgnoreCase("true")) {
            Common.BackButtonAllow = true;
        } else {
            Common.BackButtonAllow = false;
        }
    }

    @JavascriptInterface
    public String compareDate(String dateText1, String dateText2, String dateFormat) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            Date date1 = sdf.parse(dateText1);
            Date date2 = sdf.parse(dateText2);

            if (date1 != null && date2 != null) {
                if (date1.before(date2)) {
                    return "2";//date 2 is greater than date 1
                } else if (date1.after(date2)) {
                    return "1";//date 1 is greater than date 2
                } else if (date1.equals(date2)) {
                    return "0";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        return "";
    }
    @JavascriptInterface
    public void checkNetwork() {
        // Requires setServerCheckInterface to have been called first, as do both
        // getDataFromService methods.
        serverCheckInterface.checkServerAvailable();
    }
    @JavascriptInterface
    public void getDataFromService(String ServiceName,String MethodName,String jsonData) {
        Log.d(TAG, "getDataFromService: without formtype");
        // Fills form type and action with "" so that both overloads reach the same listener
        // method.
        serverCheckInterface.getDataFromService(ServiceName,MethodName,"","",jsonData);
    }
    @JavascriptInterface
    public void getDataFromService(String ServiceName,String MethodName,String FormType,String Action,String jsonData) {
        Log.d(TAG, "getDataFromService: without formtype");
        serverCheckInterface.getDataFromService(ServiceName,MethodName,FormType,Action,jsonData);
    }
    private void openApp() {
        // Launches the external app if its package is installed; otherwise shows a non-cancellable
        // message with an OK button that only dismisses it.
        if (isAppInstalled(mContext, "ardemo.kps.kom")) {
            mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage("ardemo.kps.kom"));
        } else {
            // Failed-app isn't installed
            new AlertDialog.Builder(mContext).setMessage("AR Assist application is not installed on your device.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(false).show();
        }
    }

    /*
    Get install Application Method
    */
    public static boolean isAppInstalled(Activity context, String packagename) {
        // getPackageInfo throws NameNotFoundException for an unknown package, which is turned into
        // false.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /*
    invoke AR Assist Application
   */
    @JavascriptInterface
    public void invokeARAssist() {
        try {
            // If launching throws, the same not-installed message is shown instead of letting the
            // error reach the script.
            openApp();
        } catch (Throwable e) {
            e.printStackTrace();
            new AlertDialog.Builder(mContext).setMessage("AR Assist application is not installed on your device.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(false).show();
        }
    }
    /*
   Display date text in page title.
  */
    @JavascriptInterface
    public String DisplayDate(String dateText) {
        // Returns its input unchanged.
        return dateText;
    }
    /*
   Return supervisor dashboard link.
  */
    @JavascriptInterface
    public String getDashboardLink() {
        return SdCardFilePaths.FILE_NAME_DASHBOARD;
    }
    /*
  Return timesheet output director anem
  */
    @JavascriptInterface
    public String getTimeSheetOutputDirectoryName() {
        return SdCardFilePaths.FOLDER_INDIVIDUAL_TIMESHEETS;
    }
    /*
 Return max width
 */
    @JavascriptInterface
    public String getMaxWidth(){
        // These size and id values are returned as stored in DefaultValues, as text.
        return DefaultValues.MAX_WIDTH;
    }
    /*
    Return max height
    */
    @JavascriptInterface
    public String getMaxHeight(){
        return DefaultValues.MAX_HEIGHT;
    }
    /*
    Return rental customer id
    */
    @JavascriptInterface
    public String getRentalCustomerID(){
        return DefaultValues.RENTAL_CUSTOMER_ID;
    }
}
