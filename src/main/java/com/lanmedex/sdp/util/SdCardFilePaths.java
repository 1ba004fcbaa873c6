/*
 * Builds the folder and file paths the app uses on the device, rooted at a per-app folder under
 * external storage, plus bare folder and file names for callers that join paths themselves. The
 * derived path constants are computed once at class load from Environment and from each other.
 * Java initialises non-constant statics from top to bottom, so a derived path must be declared
 * after the values it joins. Per-job output paths come from static methods that turn the job
 * number into a folder name through getFolderNameOutput, so changing that method renames every
 * per-job folder.
 */
package com.lanmedex.sdp.util;

import android.os.Environment;

public class SdCardFilePaths {

    public static final String SD_CARD_IMAGES_TEMP_ZIP = "imagesZip";

    public static final String SD_CARD_DOCS_TEMP_ZIP = "docsZip";

    public static final String SD_CARD_SIGNOFF_TEMP_ZIP = "signoffZip";

    /**
     * Computed once when the class loads. For example, with the storage root "/storage/emulated/0"
     * this is "/storage/emulated/0/Android/data/com.lanmedex.sdp/".
     */
    public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/com.lanmedex.sdp/";

    /**
     * Ends with a slash like SD_CARD_PATH, so child folders are appended with no separator, as in
     * the tempDocs, tempSignoff and tempImages paths below.
     */
    public static final String SD_CARD_TEMP_PATH = SD_CARD_PATH + "temp/";

    public static final String FOLDER_NAME_RECYCLE = "Recycle_Bin";

    /**
     * Repeats the text of FOLDER_NAME_RECYCLE instead of using it, so changing one leaves the
     * other unchanged.
     */
    public static final String SD_CARD_RECYCLE_PATH = SD_CARD_PATH + "Recycle_Bin/";

    /**
     * Not final, but FOLDER_PATH_UPLOAD is computed once at class load, so assigning a new name
     * later leaves that path unchanged.
     */
    public static String FOLDER_NAME_UPLOAD = "uploadzip" ;

    public static String FOLDER_PATH_UPLOAD = SD_CARD_PATH + FOLDER_NAME_UPLOAD + "/";

    public static final String SD_CARD_EXPORTS_PATH = SD_CARD_PATH + "Downloads_Exports/";

    public static final String FOLDER_NAME_INPUT = "input";
    /**
     * Unlike most folder paths here, this one has no trailing slash, so a separator must be added
     * before a file name.
     */
    public static final String FOLDER_PATH_WARRANTYIMAGES = SD_CARD_PATH + "warrantyimages";
    public static final String FOLDER_NAME_DATA = "Data";
    public static final String FOLDER_NAME_SCRIPTS = "Scripts";
    public static final String FOLDER_NAME_ANDROIDFORMS = "Forms";
    public static final String FOLDER_NAME_EXPORTS = "Downloads_Exports";

    public static final String EQUIPMENT_IMAGES_FOLDER = "EquipmentImages";

    public static final String FOLDER_PATH_INPUT = SD_CARD_PATH + FOLDER_NAME_INPUT + "/";
    public static final String FOLDER_PATH_DATA = FOLDER_PATH_INPUT + FOLDER_NAME_DATA + "/";
    public static final String FOLDER_PATH_SCRIPTS = FOLDER_PATH_INPUT + FOLDER_NAME_SCRIPTS + "/";
    public static final String URL_PATH_ANDROIDFORMS = "file://" + "/";
    /**
     * FOLDER_PATH_INPUT already starts with "/", so the result begins with four slashes and ends
     * in "input/Forms/".
     */
    public static final String FOLDER_PATH_ANDROIDFORMS = "file:///" + FOLDER_PATH_INPUT + FOLDER_NAME_ANDROIDFORMS
            + "/";
    /**
     * This is the storage root followed by the platform's standard downloads folder name, for
     * example "/storage/emulated/0/Download".
     */
    public static final String DEFAULT_ANDROID_DOWNLOADS_DIRECTORY = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;

    public static final String DEFAULT_ANDROID_PICTURES_DIRECTORY = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;

    /**
     * FOLDER_PATH_INPUT already ends in "/", so this value ends in "input//".
     */
    public static final String URL_PATH_INPUTS = "file:///" + FOLDER_PATH_INPUT + "/";

    public static final String EQUIPMENT_IMAGES_PATH = FOLDER_PATH_INPUT + EQUIPMENT_IMAGES_FOLDER + "/";

    public static final String FOLDER_PATH_TEMP_DOCS = SD_CARD_TEMP_PATH + "tempDocs/";

    public static final String FOLDER_PATH_TEMP_SIGNOFF = SD_CARD_TEMP_PATH + "tempSignoff/";

    public static final String FOLDER_PATH_TEMP_IMAGES = SD_CARD_TEMP_PATH + "tempImages/";
    public static final String FOLDER_NAME_STANDARD_TASK_PRICING = "STP";
    public static final String FOLDER_PATH_SERVICECHECKS = FOLDER_PATH_DATA + "ServiceChecks/";
    public static final String FOLDER_NAME_SERVICECHECKS = "ServiceChecks";
    public static final String SERVICE_CHECKS_FILE_NAME = "ServiceChecks.txt";
    public static final String FOLDER_PATH_STANDARD_TASK_PRICING = FOLDER_PATH_DATA + "STP/";
    public static final String FILE_NAME_SYSTEM_INFO = "DeviceInfo.txt";

    /**
     * The job number is used unchanged as the folder name, so job "J100" gives SD_CARD_PATH +
     * "J100/". A null job number becomes the text "null" through string concatenation.
     */
    public static String getFolderPathOutput(String jobNumber) {
        return SD_CARD_PATH + getFolderNameOutput(jobNumber) + "/";
    }

    public static String getFolderPathOutputTimeSheet(String jobNumber) {
        return getFolderPathOutput(jobNumber) + FOLDER_INDIVIDUAL_TIMESHEETS + "/";
    }

    public static String getFolderNameOutputTemp(String jobNumber) {
        return getFolderNameOutput(jobNumber) + "_temp";
    }

    /**
     * Nests a folder named after the job inside a "_temp" folder, so job "J100" gives SD_CARD_PATH
     * + "J100_temp/J100/".
     */
    public static String getFolderPathOutputTemp(String jobNumber) {
        return SD_CARD_PATH + getFolderNameOutputTemp(jobNumber) + "/" + getFolderNameOutput(jobNumber) + "/";
    }

    public static String getFolderNameOutputTimeSheetTemp(String jobNumber) {
        return getFolderNameOutput(jobNumber) + "_temp_timesheet";
    }

    /**
     * Same nesting with a "_temp_timesheet" outer folder, so job "J100" gives SD_CARD_PATH +
     * "J100_temp_timesheet/J100/".
     */
    public static String getFolderPathOutputTimeSheetTemp(String jobNumber) {
        return SD_CARD_PATH + getFolderNameOutputTimeSheetTemp(jobNumber) + "/" + getFolderNameOutput(jobNumber) + "/";
    }

    public static String getFolderNameOutput(String jobNumber) {
        return jobNumber;
    }

    public static final String FOLDER_INDIVIDUAL_TIMESHEETS = "IndividualTimeSheets";

    public static final String FOLDER_NAME_REPORT = "Report";

    /**
     * Ignores jobNumber and always returns the fixed timesheet folder name.
     */
    public static String getFolderNameTimeSheetOutput(String jobNumber) {

        return FOLDER_INDIVIDUAL_TIMESHEETS;
    }

    public static final String FOLDER_NAME_TEMP = "temp";

    public static final String FOLDER_NAME_TEMP_IMAGES = "tempImages";

    /**
     * Relative to the storage root, with no leading or trailing slash, unlike SD_CARD_PATH.
     */
    public static final String REPORT_PATH = "Android/data/com.lanmedex.sdp";

    public static final String FOLDER_NAME_TEMP_DOCS = "tempDocs";

    public static final String FOLDER_NAME_TEMP_SIGNOFF = "tempSignoff";

    public static final String FOLDER_NAME_WARRANTYIMAGES = "warrantyimages";

    public static final String FILE_NAME_LOGIN = "Login.html";

    public static final String FILE_NAME_LOGIN_DECRYPTED = "login.txt";

    public static final String FILE_NAME_LOGIN_ENCRYPTED = "logine.txt";

    public static final String FILE_NAME_DASHBOARD = "Dashboard_Sup.html";

    public static final String FILE_NAME_DASHBOARD_SUPERVISOR_HTML = "Dashboard_Supervisor.html";

    public static final String FILE_NAME_JobSUMMARY_HTML = "JobSummary.html";

    public static final String FILE_NAME_MY_JOB_HTML = "MyJobs.html";

    public static final String FILE_NAME_TAKEFIVEPAGE_1_OLD = "TakeFive_Page1_Old.html";

    public static final String FILE_NAME_TAKEFIVEPAGE_1 = "TakeFive_Page1.html";

    public static final String FILE_NAME_JSEAPAGE_1 = "Jsea_Page1.html";

    public static final String FILE_NAME_JSEAPAGE_2 = "Jsea_Page2.html";

    public static final String FILE_NAME_NEW_MACHINE = "NewMachine.html";

    public static final String FILE_NAME_FINAL_INSPECTION = "FinalInspection.html";

    public static final String FILE_NAME_CONDITION_REPORT = "ConditionReport.html";

    public static final String FILE_NAME_DATE = "date.txt";

    public static final String FILE_NAME_MYJOBS = "myjobs.txt";

    public static final String FILE_NAME_SETTINGS = "Settings.txt";

    public static final String FILE_NAME_PM_CHECKS = "PMChecks.html";

    public static final String FILE_NAME_DOZER_TRACK_CHECKS = "DozerTrackChecks.html";

    public static final String FILE_NAME_RENTAL_DELIVERY = "RentalDelivery.html";

    public static final String FILE_NAME_TIMESHEET_FORM = "TimeSheetForm.html";

    public static final String FILE_NAME_RENTAL_RECEIVING = "RentalReceiving.html";

    public static final String FILE_NAME_WARRANTY = "Warranty.html";

    public static final String FILE_NAME_MYTIME_HTML = "MyTimeSheet.html";

    public static final String FILE_NAME_HEADER_HTML = "Header.html";

    public static final String FILE_NAME_MYTIMESHEET_CASE = "AddTimeSheet.txt";

    public static final String FILE_NAME_ADD_TIMESHEET = "AddTimeSheet.html";

    public static final String FILE_NAME_MYTIME = "myTime.txt";

    public static final String FILE_NAME_VERSIONUPDATE = "versionupdate.txt";

    public static final String FILE_NAME_SYNC_LOG = "SyncLog.txt";
    public static final String AUDIT_TRAIL = "audittrail.txt";

}
