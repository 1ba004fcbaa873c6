/*
 * Converts timesheet JSON into TimesheetModel objects with nested time logs and notes, prepares
 * signature image files, and offers static helpers that read timesheet, case and user data from
 * stored JSON text files. getMyTimeSheetJson turns status codes into names through the fixed
 * TIMESHEET_STATUS table and records only signature file names. getRequiredJsonTimeSheetObject
 * later copies the captured signature images from a temp folder into the timesheet's own folder.
 * getEndDateTimeForComparison builds a "dd/MM/yyyy HH:mm" end stamp in the format that
 * isTimeSheetOldEnough parses and compares against now minus a configured interval. Most static
 * helpers catch every Throwable and fall back to "[]", "false" or false.
 */
package com.lanmedex.sdp.Models;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.CommonSort;
import com.lanmedex.sdp.util.Constants;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTimeSheet {
    /**
     * Lookup from status code text to display name, e.g. "2" gives "Submitted". It is used for
     * both timesheet and time log statuses.
     */
    private static String TIMESHEET_STATUS = "{\"1\":\"In Progress\",\"2\":\"Submitted\",\"3\":\"Reviewed\",\"4\":\"Approved\"}";

    private static String TAG = "INSIDE_MY_TIME";

    /**
     * Copies each field from the timesheet JSON into a new model. Names of Equipment, Model and
     * Branch are taken from nested objects, and each entry of TimeLogs, with its TimeLogNotes,
     * becomes a child object. TimesheetModel and its children are inner classes, so this must run
     * on a MyTimeSheet instance. JSON errors propagate to the caller.
     */
    public TimesheetModel getMyTimeSheetJson(JSONObject timesheetObject) throws Throwable {

        JSONObject TimesheetStatusJsonObject = new JSONObject(TIMESHEET_STATUS);

        TimesheetModel timesheetModel=new TimesheetModel();
        timesheetModel.ID = Common.getString(timesheetObject, "ID");
        timesheetModel.EmployeeNumber = Common.getString(timesheetObject, "EmployeeNumber");
        timesheetModel.EmployeeName = Common.getString(timesheetObject, "EmployeeName");
        // The date is converted to the app's standard format instead of being copied as received.
        timesheetModel.Date = Common.convertDateToStandardFormat(Common.getString(timesheetObject, "Date"));
        timesheetModel.CaseNo = Common.getString(timesheetObject, "CaseNo");
        timesheetModel.CaseDesc = Common.getString(timesheetObject, "CaseDesc");
        timesheetModel.Customer = Common.getString(timesheetObject, "Customer");
        timesheetModel.Location = Common.getString(timesheetObject, "Location");
        timesheetModel.Serial = Common.getString(timesheetObject, "Serial");
        timesheetModel.EngineSerial = Common.getString(timesheetObject, "EngineSerial");
        timesheetModel.PlantNum = Common.getString(timesheetObject, "PlantNum");
        timesheetModel.SMR = Common.getString(timesheetObject, "SMR");
        timesheetModel.PartsReqCrediting = Common.getString(timesheetObject, "PartsReqCrediting");
        timesheetModel.PartsCreditComments = Common.getString(timesheetObject, "PartsCreditComments");
        timesheetModel.JobFinished = Common.getString(timesheetObject, "JobFinished");
        timesheetModel.TimeSheetStatus = Common.getString(timesheetObject, "TimeSheetStatus");

        // Looks up the raw status code in the status table, so "4" becomes "Approved".
        timesheetModel.TimeSheetStatusName = Common.getString(TimesheetStatusJsonObject, Common.getString(timesheetObject, "TimeSheetStatus"));
        timesheetModel.JobID = Common.getString(timesheetObject, "JobID");
        timesheetModel.EquipmentID = Common.getString(timesheetObject, "EquipmentID");
        timesheetModel.Equipment = Common.getString(Common.getJsonObject(timesheetObject, "Equipment"), "Name");
        timesheetModel.ModelID = Common.getString(timesheetObject, "ModelID");
        timesheetModel.Model = Common.getString(Common.getJsonObject(timesheetObject, "Model"), "Name");

        timesheetModel.JobListID = Common.getString(timesheetObject, "JobListID");
        timesheetModel.Clockin = Common.getString(timesheetObject, "Clockin");
        timesheetModel.Clockout = Common.getString(timesheetObject, "Clockout");

        timesheetModel.IsFieldUser = Common.getString(timesheetObject, "IsFieldUser");
        timesheetModel.ModifiedDate = Common.getString(timesheetObject, "ModifiedDate");
        // Both modified-date fields start with the same value from the input object.
        timesheetModel.Online_ModifiedDate = Common.getString(timesheetObject, "ModifiedDate");
        timesheetModel.CreatedDate = Common.getString(timesheetObject, "CreatedDate");
        timesheetModel.T5 = Common.getString(timesheetObject, "T5");
        timesheetModel.SignDate = Common.getString(timesheetObject, "SignDate");
        timesheetModel.IsForcedClockOut = Common.getString(timesheetObject, "IsForcedClockOut");
        timesheetModel.BranchID = Common.getString(timesheetObject, "BranchID");
        timesheetModel.Branch = Common.getString(Common.getJsonObject(timesheetObject, "Branch"), "Name");
        timesheetModel.TimeZoneOffset = Common.getString(timesheetObject, "TimeZoneOffset");
        timesheetModel.ModelOther = Common.getString(timesheetObject, "ModelOther");
        timesheetModel.Allowance = Common.getString(timesheetObject, "Allowance");
        timesheetModel.SignOff_CustomerName = Common.getString(timesheetObject, "SignOff_CustomerName");
        // Only the signature file name is kept in the model, not the signature data.
        if(!Common.getString(timesheetObject, "CustomerSign").isEmpty()) {
            timesheetModel.CustomerSign = "TS_CustomerSign.png";
        }
        else{
            timesheetModel.CustomerSign = "";
        }
        if(!Common.getString(timesheetObject, "TechnicianSign").isEmpty()) {
            timesheetModel.TechnicianSign = "TS_TechnicianSign.png";
        }
        else{
            timesheetModel.TechnicianSign = "";
        }

        // Every time log is converted with its start and end times reformatted to "HH:mm" and its
        // status name taken from the same table as the timesheet's.
        JSONArray timeLogs = Common.getJsonArrayFromJsonObect(timesheetObject, "TimeLogs");

        ArrayList<TimeLogs> timeLogsModel = new ArrayList<>();
        for(int j=0;j<timeLogs.length();j++){
            TimeLogs tempTimeLogs=new TimeLogs();
            JSONObject timeLogsObject = timeLogs.getJSONObject(j);
            tempTimeLogs.ID = Common.getString(timeLogsObject, "ID");
            tempTimeLogs.TimesheetID = Common.getString(timeLogsObject, "TimesheetID");
            tempTimeLogs.Date = Common.convertDateToStandardFormat(Common.getString(timeLogsObject, "Date"));
            tempTimeLogs.StartTime = Common.getTimeInProvidedFormat(Common.getString(timeLogsObject, "StartTime"),"HH:mm");
            tempTimeLogs.EndTime = Common.getTimeInProvidedFormat(Common.getString(timeLogsObject, "EndTime"), "HH:mm");
            tempTimeLogs.Travelling = Common.getString(timeLogsObject, "Travelling");
            tempTimeLogs.TravellingDistance = Common.getString(timeLogsObject, "TravellingDistance");
            tempTimeLogs.Consumables = Common.getString(timeLogsObject, "Consumables");
            tempTimeLogs.Approved = Common.getString(timeLogsObject, "Approved");
            tempTimeLogs.OriginalStartTime = Common.getTimeInProvidedFormat(Common.getString(timeLogsObject, "OriginalStartTime"),"HH:mm");
            tempTimeLogs.OriginalEndTime = Common.getTimeInProvidedFormat(Common.getString(timeLogsObject, "OriginalEndTime"), "HH:mm");
            tempTimeLogs.ExceptionMessage = Common.getString(timeLogsObject, "ExceptionMessage");
            tempTimeLogs.TimeLogStatus = Common.getString(timeLogsObject, "TimeLogStatus");
            tempTimeLogs.TimeLogStatusName = Common.getString(TimesheetStatusJsonObject, Common.getString(timeLogsObject, "TimeLogStatus"));
            tempTimeLogs.CreatedDate = Common.getString(timeLogsObject, "CreatedDate");
            tempTimeLogs.CreatedBy = Common.getString(timeLogsObject, "CreatedBy");
            tempTimeLogs.ModifiedBy = Common.getString(timeLogsObject, "ModifiedBy");
            tempTimeLogs.ModifiedDate = Common.getString(timeLogsObject, "ModifiedDate");
            tempTimeLogs.FromSupLH = Common.getString(timeLogsObject, "FromSupLH");
            tempTimeLogs.SupLHNumber = Common.getString(timeLogsObject, "SupLHNumber");
            tempTimeLogs.IsForcedClockOut = Common.getString(timeLogsObject, "IsForcedClockOut");
            tempTimeLogs.HasConsumables = Common.getString(timeLogsObject, "HasConsumables");

            JSONArray timeLogNotes = Common.getJsonArray(timeLogsObject, "TimeLogNotes");
            ArrayList<TimeLogNotes> timeLogNotesModel = new ArrayList<>();
            for (int k = 0; k < timeLogNotes.length(); k++) {
                JSONObject timeLogNotesObject = timeLogNotes.getJSONObject(k);
                TimeLogNotes timeLogNote=new TimeLogNotes();
                timeLogNote.ID = Common.getString(timeLogNotesObject, "ID");
                timeLogNote.TimeLogID = Common.getString(timeLogNotesObject, "TimeLogID");
                timeLogNote.Notes = Common.getString(timeLogNotesObject, "Notes");
                timeLogNote.Approved = Common.getString(timeLogNotesObject, "Approved");
                // A missing or empty IsAdditional is stored as "true"; any other value is kept as
                // given.
                timeLogNote.IsAdditional = Common.getString(timeLogNotesObject, "IsAdditional").isEmpty() ? "true" : Common.getString(timeLogNotesObject, "IsAdditional");
                timeLogNotesModel.add(timeLogNote);
            }

            tempTimeLogs.TimeLogNotes = timeLogNotesModel;
            timeLogsModel.add(tempTimeLogs);
        }
        timesheetModel.TimeLogs = timeLogsModel;

        // Every converted timesheet starts with Updated set to "No".
        timesheetModel.Updated = "No";
        return timesheetModel;
    }

    /**
     * Handles the customer and technician signatures separately and changes the given model in
     * place before returning it. A signature name is kept only if the model already names one and
     * a captured jpeg exists in the tempSignoff folder; that file is then copied to the
     * timesheet's Signature folder under the .png name. In every other case the name is cleared.
     */
    public TimesheetModel getRequiredJsonTimeSheetObject(String userId,TimesheetModel responseTimeSheetObject) throws Throwable{

        String TimeSheetCaseNo = responseTimeSheetObject.CaseNo;
        String TimeSheetID = responseTimeSheetObject.ID;

        // Per-timesheet folder under the user's temp output, e.g. CaseNo "C1" and ID "42" give
        // ".../IndividualTimeSheets/C1/42".
        String FolderTS_Path = SdCardFilePaths.getFolderPathOutputTimeSheetTemp(userId) + "IndividualTimeSheets/" +  TimeSheetCaseNo + "/" + TimeSheetID;

        if(!responseTimeSheetObject.CustomerSign.isEmpty()){
            //User has some Signature
            String filePath = FolderTS_Path+"/Signature/TS_CustomerSign.png";
            String tempFilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempSignoff/TS_CustomerSign.jpeg";
            // The name is kept only when there is a captured image to copy, so the model does not
            // point to a signature that was never saved.
            if(FileUtil.isFileExist(tempFilePath)){
                responseTimeSheetObject.CustomerSign = "TS_CustomerSign.png";
                FileUtil.copyFile(tempFilePath,filePath);
            }
            else{
                responseTimeSheetObject.CustomerSign = "";
            }
        }
        else{
            responseTimeSheetObject.CustomerSign = "";
        }

        if(!responseTimeSheetObject.TechnicianSign.isEmpty()){
            //User has some Signature
            String filePath = FolderTS_Path +"/Signature/TS_TechnicianSign.png";
            String tempFilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempSignoff/TS_TechnicianSign.jpeg";
            if(FileUtil.isFileExist(tempFilePath)){
                responseTimeSheetObject.TechnicianSign = "TS_TechnicianSign.png";
                FileUtil.copyFile(tempFilePath,filePath);
            }
            else{
                responseTimeSheetObject.TechnicianSign = "";
            }
        }
        else{
            responseTimeSheetObject.TechnicianSign = "";
        }

        return responseTimeSheetObject;
    }

    /**
     * Builds the data table through MyTimeDataTableModel, serialises it with Gson, and parses the
     * text back into a JSONArray. The serialised form must therefore be a JSON array, or the parse
     * throws to the caller.
     */
    public static JSONArray MyTimeDataTableJson(Context context, String userId) throws Throwable {
        String myTimeDataTableJson;
        Gson gson = new Gson();

        MyTimeDataTableModel myTimeDataTableModel=new MyTimeDataTableModel();
        myTimeDataTableJson = gson.toJson(myTimeDataTableModel.getMyTimeDataTable(context,userId));

        return new JSONArray(myTimeDataTableJson);
    }

    public static boolean isTimeSheetOldEnough(String endDateTime,long ConfigTiming){

        /**
         * Compare the CurrentDate - ConfigTiming[time] with the EndDate of the TimeSheet.
         * Suppose if the Current Date is 10 April 2019 10:55
         * And ConfigTiming is 1 day otherwise (86400000) milliseconds.
         * Then the CurrentDate - ConfigTiming = 9 April 2019 10:55
         * And Suppose our TimeSheet EndDateTime is 0900 (9:00 AM).
         * Then we will not move this timeSheet in BackUp as 9am is equal to BackUp Time limit.
         * If EndDateTime of our TimeSheet is 0840 then its time is a bit older then backUp time limit.
         * So we will move this Case TimeSheets in BackUp Folder.
         */

        boolean tempBoolean = false;
        try{
            Calendar calendarObj = Calendar.getInstance();
            SimpleDateFormat sdfFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            if(endDateTime.contains("19") && ConfigTiming == Constants.Configurations.LAST_EIGHTEEN_DAYS_MILISECONDS) {
                Log.d(TAG, "isTimeSheetOldEnough: ");
            }
            // Moves the cutoff back by the configured number of milliseconds; for example,
            // 86400000 moves it back exactly one day.
            calendarObj.setTimeInMillis(calendarObj.getTimeInMillis() - ConfigTiming);

            // For the eighteen-day setting the cutoff is truncated to midnight. With now at 10:55
            // on day D, the cutoff becomes D-18 at 00:00, so any end time on day D-19 or earlier
            // counts as old.
            if(ConfigTiming == Constants.Configurations.LAST_EIGHTEEN_DAYS_MILISECONDS) {
                //If MyTime Backup Time interval is 18 then reset Calendar Time from 00:00 onwards.
                //Dont take ConfigTiming as 24 Hour comparison with CurrentTime, as we want to compare with the Date.
                calendarObj.set(Calendar.HOUR_OF_DAY,0);
                calendarObj.set(Calendar.MINUTE,0);
                calendarObj.set(Calendar.SECOND,0);
                calendarObj.set(Calendar.MILLISECOND,0);
            }

            // Formatting and then re-parsing the cutoff drops seconds, so both sides are compared
            // to the minute in the same "dd/MM/yyyy HH:mm" format.
            String currentDate = sdfFormat.format(calendarObj.getTime());
            // endDateTime must use "dd/MM/yyyy HH:mm"; otherwise the parse throws, and the catch
            // leaves the result false.
            Date dateEndDate = sdfFormat.parse(endDateTime);
            Date dateCurrentDate = sdfFormat.parse(currentDate);
            Log.d(TAG, "isTimeSheetOldEnough: Now: "+dateCurrentDate.toString());
            Log.d(TAG, "isTimeSheetOldEnough: End Time  "+dateEndDate.toString());

            // The comparison is strict, so an end time equal to the cutoff returns false.
            tempBoolean = dateEndDate.before(dateCurrentDate);
        }catch (Throwable t){
            t.printStackTrace();
            Log.d(TAG, "isNeedToMoveBackUp: " + ExceptionHandler.getExceptionString(t));
        }

        return tempBoolean;
    }

    /**
     * Returns "dd/MM/yyyy HH:mm" for when the shift ended. With date D, clock-in 22:00 and
     * clock-out 06:00, it returns D+1 06:00; with clock-out 17:00, it returns D 17:00. If any
     * value fails to parse, it returns the date and clock-out joined without the next-day
     * adjustment.
     */
    public static String getEndDateTimeForComparison(String timeSheetDate,String clockIn,String clockOut){

        String tempDateWithTime = "";
        try{
            Calendar calendarObj = Calendar.getInstance();
            SimpleDateFormat sdfFormat = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

            Date dateTimeSheetDate = sdfFormat.parse(timeSheetDate);
            Date dateclockIn = timeFormat.parse(clockIn);
            Date dateclockOut = timeFormat.parse(clockOut);

            calendarObj.setTime(dateTimeSheetDate);

            // Clock out before clock in means the shift ended on the next day.
            if(dateclockOut.before(dateclockIn)){
                calendarObj.add(Calendar.DAY_OF_MONTH, 1);
                Log.d(TAG, "getEndDateTimeForComparison: End Time: "+clockOut+" is Before then Start Time: "+clockIn);
                Log.d(TAG, "getEndDateTimeForComparison: Previous Date End Time: "+timeSheetDate + " " + clockOut);
            }

            String totalDateWithTime = sdfFormat.format(calendarObj.getTime());
            Log.d(TAG, "getEndDateTimeForComparison: Required Date End Time: "+totalDateWithTime + " " + clockOut);
            tempDateWithTime = totalDateWithTime + " " + clockOut;
        }catch (Throwable t){
            t.printStackTrace();
            Log.d(TAG, "getEndDateTimeForComparison: " +ExceptionHandler.getExceptionString(t));
            tempDateWithTime = timeSheetDate + " " + clockOut;
        }

        return tempDateWithTime;
    }

    /**
     * Reads myTime.txt from the user's output folder and keeps the timesheets whose trimmed CaseNo
     * matches caseNumber, ignoring case; caseNumber itself is not trimmed. A non-null entry
     * without CaseNo throws, and then the whole result becomes "[]".
     */
    public static String getMyTimeSheets(final String folderName,String caseNumber){

        String json = "[]";
        try{
            JSONArray tempArray = new JSONArray();
            JSONArray storedArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(folderName),"myTime.txt");

            for (int i = 0; i < storedArray.length(); i++) {

                // Null slots in the stored array are skipped instead of failing getJSONObject.
                if(!storedArray.isNull(i)) {

                    JSONObject timesheet = storedArray.getJSONObject(i);

                    String jsonTitle = timesheet.getString("CaseNo");

                    if (jsonTitle.trim().equalsIgnoreCase(caseNumber)) {
                        tempArray.put(timesheet);
                    }
                }
            }

            // Sorting by ModifiedDate, newest first, is needed only when there are two or more
            // matches; zero or one match is returned as is.
            if (tempArray.length() > 1){
                json = CommonSort.applySorting(tempArray,"ModifiedDate","yyyy-MM-dd'T'HH:mm:ss", CommonSort.SORTING.DESCENDING);
            }else {
                json = tempArray.toString();
            }

        }catch (Throwable t){
            t.printStackTrace();
            json = "[]";
        }
        return json;
    }

    /**
     * Returns the text "true" as soon as any of the user's BranchID values equals one of the
     * TimesheetEnabledBranches values, ignoring case. It returns "false" when there is no match,
     * when either list is empty, or when reading them fails.
     */
    public static String getTimesheetItemsCheck(Context context) {

        String timesheetItemsCheck = "false";
        try{
            JSONArray userBranches = Common.getJsonArray(Common.getUserJsonObject(context),"BranchID");
            JSONArray timesheetBranches = Common.getJsonArray(Common.getUserJsonObject(context),"TimesheetEnabledBranches");

            for(int i=0;i<userBranches.length();i++) {
                for (int j = 0; j < timesheetBranches.length(); j++) {
                    if (userBranches.getString(i).equalsIgnoreCase(timesheetBranches.getString(j))) {
                        timesheetItemsCheck = "true";
                        return timesheetItemsCheck;
                    }
                }
            }
        }catch (Throwable t){
            Log.d(TAG, "getTimesheetItemsCheck: "+ ExceptionHandler.getExceptionString(t));
            timesheetItemsCheck = "false";
        }

        return timesheetItemsCheck;
    }

    /**
     * Reads AddTimeSheet.txt from the user's output folder and returns, unsorted, the entries
     * whose trimmed CaseNumber matches TimeSheet_CaseNo, ignoring case. Any failure, including an
     * entry without CaseNumber, returns "[]".
     */
    public static String getDataFromJobListCases(final String userId,final String TimeSheet_CaseNo)
    {
        String JSONString_JobListCases = "[]";
        try
        {
            JSONArray JSONArray_temp = new JSONArray();
            JSONArray JSONArray_JobListCases_List = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(userId),"AddTimeSheet.txt");

            for (int i = 0; i < JSONArray_JobListCases_List.length(); i++)
            {
                if (!JSONArray_JobListCases_List.isNull(i))
                {
                    JSONObject JSONObject_Temp = JSONArray_JobListCases_List.getJSONObject(i);

                    String JobListCaseNo = JSONObject_Temp.getString("CaseNumber");

                    if (JobListCaseNo.trim().equalsIgnoreCase(TimeSheet_CaseNo))
                    {
                        JSONArray_temp.put(JSONObject_Temp);
                    }
                }
            }
            JSONString_JobListCases = JSONArray_temp.toString();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            JSONString_JobListCases = "[]";
        }
        return JSONString_JobListCases;
    }

    /**
     * Non-static inner class, so instances are created through an enclosing MyTimeSheet; every
     * string starts as "".
     */
    public class TimesheetModel{
        public String ID = "";
        public String EmployeeNumber = "";
        public String EmployeeName = "";
        public String Date = "";
        public String CaseNo = "";
        public String CaseDesc = "";
        public String Customer = "";
        public String Location = "";
        public String Serial = "";
        public String EngineSerial = "";
        public String PlantNum = "";
        public String SMR = "";
        public String PartsReqCrediting = "";
        public String PartsCreditComments = "";
        public String JobFinished = "";
        public String TimeSheetStatus = "";
        public String TimeSheetStatusName = "";
        public String JobID = "";
        public String EquipmentID = "";
        public String Equipment = "";
        public String ModelID = "";
        public String Model = "";
        public String JobListID = "";
        public String Clockin = "";
        public String Clockout = "";
        public String IsFieldUser = "";
        public String ModifiedDate = "";
        public String Online_ModifiedDate = "";
        public String CreatedDate = "";
        public String T5 = "";
        public String SignDate = "";
        public String IsForcedClockOut = "";
        public String BranchID = "";
        public String Branch = "";
        public String TimeZoneOffset = "";
        public String ModelOther = "";
        public String Allowance = "";
        public String SignOff_CustomerName = "";
        /**
         * Holds a signature file name such as "TS_CustomerSign.png", never the image data.
         */
        public String CustomerSign = "";
        public String TechnicianSign = "";
        public ArrayList<TimeLogs> TimeLogs = new ArrayList<>();
        public String Updated ="";

        /**
         * getMyTimeSheetJson does not fill this field or the ones below it, so they stay "" unless
         * set by other code.
         */
        public String isCaseNoChanged ="";
        public String TimeSheet_CaseNo_AD ="";

        public String SignOff_Customer = "";
        public String username = "";
        public String password = "";
        public String ConnectionStatuswhenCreated = "";
        public String Platform = "";
    }

    /**
     * One time log entry of a timesheet, with its notes in TimeLogNotes; like the timesheet model,
     * it needs an enclosing MyTimeSheet.
     */
    public class TimeLogs{
        public String ID = "";
        public String TimesheetID = "";
        public String Date = "";
        public String StartTime = "";
        public String EndTime = "";
        public String Travelling = "";
        public String TravellingDistance = "";
        public String Consumables = "";
        public String Approved = "";
        public String OriginalStartTime = "";
        public String OriginalEndTime = "";
        public String ExceptionMessage = "";
        public String TimeLogStatus = "";
        public String TimeLogStatusName = "";
        public String CreatedDate = "";
        public String CreatedBy = "";
        public String ModifiedBy = "";
        public String ModifiedDate = "";
        public String FromSupLH = "";
        public String SupLHNumber = "";
        public String IsForcedClockOut = "";
        public String HasConsumables = "";
        /**
         * getMyTimeSheetJson does not set this field, so it stays "" after conversion.
         */
        public String HasException = "";
        public ArrayList<TimeLogNotes> TimeLogNotes = new ArrayList<>();
    }

    /**
     * One note on a time log; IsAdditional becomes "true" during conversion when the source leaves
     * it empty.
     */
    public class TimeLogNotes{
        public String ID = "";
        public String TimeLogID = "";
        public String Notes = "";
        public String Approved = "";
        public String IsAdditional = "";
    }
}
