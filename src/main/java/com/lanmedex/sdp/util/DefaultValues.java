/*
 * Holds the app's server address, web-service endpoint URLs, date patterns, request codes and
 * limits as static values. The URL fields are built by concatenation from SERVER_FOLDER when the
 * class loads, so assigning a new SERVER_FOLDER changes none of them until setAllSettings rebuilds
 * the chain. getSettingsFromFile reads a stored settings value from the SD card through
 * FileUtil.readJsonFile.
 */
package com.lanmedex.sdp.util;

import org.json.JSONArray;

public class DefaultValues
{
    // 'SERVER_FOLDER' should be the root path of the server.
    public static final boolean COPY_ASSETS=false;
    /**
     * Not final: the base every derived path below starts from; after changing it, call
     * setAllSettings.
     */
    public static String SERVER_FOLDER="https://demo.example/appserv";
    public static final String SERVER_ZIP_FILE_NAME="SDPoffline.zip";

    /**
     * With the base shown, SERVER_PATH becomes ".../appserv/sdp-offline-android/" and
     * WEB_SERVICE_PATH ".../appserv/api/SDPAPI/".
     */
    public static String SERVER_PATH_FOLDER=SERVER_FOLDER+"/sdp-offline-android";
    public static String SERVER_PATH=SERVER_PATH_FOLDER+"/";
    public static String WEB_SERVER_PATH_FOLDER=SERVER_FOLDER;
    public static String WEB_SERVICE_PATH=SERVER_FOLDER+"/api/SDPAPI/";


    public static final String SERVER_DATE_FILE_NAME="date.txt";

    //  For Service Based Settings ::Change 'WEB_SERVICE_PATH' below
    public static String URL_TEST=WEB_SERVICE_PATH+"TestInternet_Offline?";//Check Internet or not.
    /**
     * The trailing "?" on some endpoints lets a caller append a query string directly, without
     * adding its own separator.
     */
    public static String URL_LOGIN=WEB_SERVICE_PATH+"Login?";//USED To Login.
    public static String URL_MYJOBS=WEB_SERVICE_PATH+"UserJobs?";//USED TO DOWNLOAD ALL THE JOB LIST ASSIGNED TO TECHNICIAN:
    public static String URL_JOBS=WEB_SERVICE_PATH+"UserIndividualJobs?";//USED TO DOWNLOAD The the New Job.
     public static String URL_DeleteDownloadedFiles=WEB_SERVICE_PATH+"DeleteDownloadedFiles";//USED TO DELETE FILES FROM The WCF.
    public static String URL_GET_DATA_SERVICE=WEB_SERVICE_PATH+"GetJobData?";//USED TO FETCH DataSET Information
    public static String URL_GET_JOBLISTDATA_SERVICE=WEB_SERVICE_PATH+"GetJobListData?";//USED TO FETCH JOB List DataSET Information

    public static String URL_MYTIME=WEB_SERVICE_PATH+"UserTimesheets?";//USED TO DOWNLOAD ALL THE TIME SHEETS LIST ASSIGNED TO TECHNICIAN:
    public static String URL_GET_TIMESHEET_IMAGES=WEB_SERVICE_PATH+"getTimeSheetImages?";//USED TO FETCH ALL TIME SHEET IMAGES:

    public static String URL_SUBMIT_UPLOADZIP= WEB_SERVICE_PATH + "SubmitForms";//UPLOAD THE COMPLETE ZIP OF THE COMPLETED JOB
    public static String URL_SUBMIT_EXCEPTION_TO_SERVER = WEB_SERVICE_PATH + "logExceptionOfflineApps";
    public static String URL_CHECK_EMPLOYEE_NO = WEB_SERVICE_PATH + "checkEmployeeNumber?";
    public static String URL_DOWNLOAD_CASES = WEB_SERVICE_PATH + "AddTimeSheetJobs";

    public static final String DATE_PATTERN="dd/MM/yyyy";
    public static final String DATE_TIME_PATTERN="dd/MM/yyyy HH:mm:ss";
    public static final String TIME_PATTERN="HH:mm";
    public static final String LOGGING_FILE_NAME_PATTERN="ddMMyyyyHHmmss";

    public static final String DATE_TIME_PATTERN_T_SEPARATED="yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_TIME_PATTERN_DOZER_JOB_DOWNLOAD="MM/dd/yyyy hh:mm:ss aa";

//VALUES
    public static final String DATE_NODE_NAME="date";
    public static final String PATH_NODE_NAME="path";
    public static final String FILES_NODE_NAME="Files";

    public static final int READ_TIME_OUT=180000;
    public static final int TIME_OUT=30000;
    public static final int MAX_RETRIES=5;

    public static final int REQUEST_CHOOSER = 1234;
    public static final int CAMERA_REQUEST = 1122;
    public static final int GALLERY_REQUEST = 1786;
    public static final String MAX_HEIGHT = "600";
    public static final String MAX_WIDTH = "600";

    public static final String RENTAL_CUSTOMER_ID="XKPSAU100031";


    /**
     * Rebuilds every derived path and URL from the current SERVER_FOLDER; WEB_SERVICE_PATH is set
     * before the URL_ fields because each of them concatenates it, and this list must mirror the
     * field initialisers above or a URL keeps its old base.
     */
    public static  void  setAllSettings()
    {
        SERVER_PATH_FOLDER = SERVER_FOLDER+"/sdp-offline-android";
        SERVER_PATH = SERVER_PATH_FOLDER+"/";
        WEB_SERVER_PATH_FOLDER = SERVER_FOLDER;
        WEB_SERVICE_PATH = SERVER_FOLDER+"/api/SDPAPI/";

        URL_LOGIN = WEB_SERVICE_PATH + "Login?";
        URL_TEST = WEB_SERVICE_PATH + "TestInternet_Offline?";
        URL_MYJOBS = WEB_SERVICE_PATH + "UserJobs?";
        URL_JOBS = WEB_SERVICE_PATH + "UserIndividualJobs?";
        URL_DeleteDownloadedFiles = WEB_SERVICE_PATH + "DeleteDownloadedFiles";
        URL_GET_DATA_SERVICE = WEB_SERVICE_PATH + "GetJobData?";
        URL_GET_JOBLISTDATA_SERVICE = WEB_SERVICE_PATH + "GetJobListData?";
        URL_SUBMIT_UPLOADZIP = WEB_SERVICE_PATH + "SubmitForms";
        URL_MYTIME = WEB_SERVICE_PATH + "UserTimesheets?";
        URL_GET_TIMESHEET_IMAGES = WEB_SERVICE_PATH + "getTimeSheetImages?";
        URL_SUBMIT_EXCEPTION_TO_SERVER = WEB_SERVICE_PATH + "logExceptionOfflineApps";
        URL_CHECK_EMPLOYEE_NO = WEB_SERVICE_PATH + "checkEmployeeNumber?";
        URL_DOWNLOAD_CASES = WEB_SERVICE_PATH + "AddTimeSheetJobs";

    }

    /**
     * Reads Settings.txt from the SD card root as JSON and returns the first element as a string;
     * a missing, empty or unreadable file, or any error, gives an empty string. A file holding one
     * JSON object reaches this method already wrapped in a one-element array by readJsonFile.
     */
    public static String  getSettingsFromFile()
    {
        try {
            JSONArray jsonList= FileUtil.readJsonFile(SdCardFilePaths.SD_CARD_PATH, "Settings.txt");
            if (jsonList.length() > 0) {
                return jsonList.getString(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return  "";
    }


}
