/*
 * Reads the user's myTime.txt as a JSON array of timesheets and keeps those whose EmployeeNumber
 * matches the signed-in user's EmployeeNo. Each kept time log becomes one row, with case fields
 * copied from its timesheet and timing fields from the log itself. getMyTimeDataTable uses no
 * instance fields, so any instance, even an empty one, can build the list of new rows.
 */
package com.lanmedex.sdp.Models;

import android.content.Context;
import android.util.Log;

import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the My Time data table: a time log together with the case of its timesheet. Dates
 * are "dd/MM/yyyy" and times "HH:mm", as stored in myTime.txt.
 */
public class MyTimeDataTableModel {

    private static String TAG = "INSIDE_MY_TIME_DATA_TABLE";

    public String TimesheetID = "";
    public String TimeLogID = "";
    public String CaseNo = "";
    public String CaseDesc = "";
    public String Customer = "";
    public String Location = "";
    public String Equipment = "";
    public String Model = "";
    public String Serial = "";
    public String Date = "";
    public String StartTime = "";
    public String EndTime = "";
    /**
     * Filled from the log's OriginalStartTime and OriginalEndTime keys, not from keys matching
     * these field names.
     */
    public String OriginalStart = "";
    public String OriginalEnd = "";
    public String Travelling = "";
    public String TravellingDistance = "";
    public String TimeLogStatus = "";
    public String TimeLogStatusName = "";
    public String TimeSheetStatus = "";
    public String TimeSheetStatusName = "";

    /**
     * Builds one row per time log of the signed-in employee's timesheets in the user's
     * myTime.txt. Time logs with status "5" are left out, as in the page's time-log count.
     */
    public ArrayList<MyTimeDataTableModel> getMyTimeDataTable(Context context, String userId) {
        ArrayList<MyTimeDataTableModel> rows = new ArrayList<>();
        try {
            String employeeNo = Common.getString(Common.getUserJsonObject(context), "EmployeeNo");
            // The folder comes from the userId argument, while the employee filter comes from the
            // stored user object; the two are not checked against each other.
            JSONArray timeSheets = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(userId), "myTime.txt");
            for (int i = 0; i < timeSheets.length(); i++) {
                JSONObject timeSheet = timeSheets.optJSONObject(i);
                // Entries that are not JSON objects are skipped. The employee match ignores case,
                // so "e12" matches "E12".
                if (timeSheet == null || !Common.getString(timeSheet, "EmployeeNumber").equalsIgnoreCase(employeeNo)) {
                    continue;
                }
                JSONArray timeLogs = Common.getJsonArrayFromJsonObect(timeSheet, "TimeLogs");
                for (int j = 0; j < timeLogs.length(); j++) {
                    // Unlike the timesheet loop, a time log entry that is not an object makes
                    // getJSONObject throw. That ends the whole build in the catch below.
                    JSONObject timeLog = timeLogs.getJSONObject(j);
                    // Status is compared as text, so "5" is dropped but a value such as "05" is
                    // kept.
                    if (Common.getString(timeLog, "TimeLogStatus").equalsIgnoreCase("5")) {
                        continue;
                    }
                    MyTimeDataTableModel row = new MyTimeDataTableModel();
                    row.TimesheetID = Common.getString(timeSheet, "ID");
                    row.TimeLogID = Common.getString(timeLog, "ID");
                    row.CaseNo = Common.getString(timeSheet, "CaseNo");
                    row.CaseDesc = Common.getString(timeSheet, "CaseDesc");
                    row.Customer = Common.getString(timeSheet, "Customer");
                    row.Location = Common.getString(timeSheet, "Location");
                    row.Equipment = Common.getString(timeSheet, "Equipment");
                    row.Model = Common.getString(timeSheet, "Model");
                    row.Serial = Common.getString(timeSheet, "Serial");
                    row.Date = Common.getString(timeLog, "Date");
                    row.StartTime = Common.getString(timeLog, "StartTime");
                    row.EndTime = Common.getString(timeLog, "EndTime");
                    row.OriginalStart = Common.getString(timeLog, "OriginalStartTime");
                    row.OriginalEnd = Common.getString(timeLog, "OriginalEndTime");
                    row.Travelling = Common.getString(timeLog, "Travelling");
                    row.TravellingDistance = Common.getString(timeLog, "TravellingDistance");
                    row.TimeLogStatus = Common.getString(timeLog, "TimeLogStatus");
                    row.TimeLogStatusName = Common.getString(timeLog, "TimeLogStatusName");
                    row.TimeSheetStatus = Common.getString(timeSheet, "TimeSheetStatus");
                    row.TimeSheetStatusName = Common.getString(timeSheet, "TimeSheetStatusName");
                    rows.add(row);
                }
            }
        } catch (Throwable e) {
            // Rows added before a failure are kept. If the third timesheet throws, the rows from
            // the first two are still returned.
            e.printStackTrace();
        }
        Log.d(TAG, "getMyTimeDataTable: rows: " + rows.size());
        return rows;
    }
}
