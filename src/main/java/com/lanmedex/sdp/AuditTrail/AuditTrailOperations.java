/*
 * Keeps per-job and per-time-sheet audit trails as JSON arrays in audittrail.txt files under the
 * employee's output folder. Each save reads the whole array, appends the new entries and writes
 * the whole array back; getAuditTrail reads a job's file and returns it sorted by CreatedDate.
 * Every method catches all throwables, so failures are only printed on save, or become "[]" on
 * read.
 */
package com.lanmedex.sdp.AuditTrail;

import com.lanmedex.sdp.util.CommonSort;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditTrailOperations {




    public void saveAuditTrail(String jobNumber, String auditTrail, String empID){
        JSONArray auditJson = new JSONArray();

        try {

            // Parsed before the file is read, so a malformed entry throws here and nothing is
            // written.
            JSONObject newAuditJson = new JSONObject(auditTrail);

            auditJson = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(empID)  + jobNumber + "/", "audittrail.txt");

            auditJson.put(newAuditJson);

            // The full array goes back to the file, not just the new entry.
            FileUtil.writeJsonFile(auditJson.toString(), SdCardFilePaths.getFolderPathOutput(empID) + jobNumber + "/audittrail.txt");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the job's trail as a JSON array string ordered by CreatedDate, or "[]" if reading,
     * converting or sorting throws.
     */
    public String getAuditTrail(String jobNumber, String empID){
        JSONArray auditJson = new JSONArray();


        try {
            auditJson = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(empID)  + jobNumber + "/", "audittrail.txt");
            JSONArray newAuditJson = new JSONArray();
            List<JSONObject> jsonVal = new ArrayList<JSONObject>();
            for(int i=0;i<auditJson.length();i++){

                JSONObject value = auditJson.getJSONObject(i);
                jsonVal.add(value);
            }

            if (jsonVal.size()>0) {
                Collections.sort(jsonVal, new Comparator<JSONObject>() {
                    private String sorting_key = "CreatedDate";

                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        String dateA = "";
                        String dateB = "";


                        // If a lacks CreatedDate, both strings are still empty, so the pair
                        // compares as equal.
                        try {
                            dateA = a.get(sorting_key).toString();
                        } catch (JSONException e) {
                            return dateA.compareTo(dateB);
                        }

                        // If only b lacks CreatedDate, dateA.compareTo("") is positive for a
                        // non-empty date, so a sorts after b and entries without a date move
                        // toward the front.
                        try {
                            dateB = b.get(sorting_key).toString();

                            /*compare created dates, equal ones as equal */
                            String result = CommonSort.CompareDates(dateA, dateB, "yyyy-MM-dd'T'HH:mm:ss");
                            // CompareDates result "1" maps to a positive value (a after b) and "2"
                            // to a negative one; any other result counts as equal.
                            // Collections.sort is stable, so equal entries keep their order from
                            // the file.
                            if(result.equalsIgnoreCase("1")){
                                return "2".compareTo("1");
                            }else if(result.equalsIgnoreCase("2")){
                                return "1".compareTo("2");
                            }
                            return 0;
                        } catch (JSONException e) {
                            /* If cant parse the json first  its higher value*/
                            return dateA.compareTo(dateB);
                        }

                    }
                });
            }

            for(int i=0;i<jsonVal.size();i++){
                newAuditJson.put(jsonVal.get(i));
            }

            return newAuditJson.toString();
        } catch (Throwable e) {
            return "[]";
        }


    }


    public void saveTimeSheetAuditTrail(String jobNumber, String timesheetId, String auditTrail, String empID){

        JSONArray auditJson = new JSONArray();

        try {

            JSONObject newAuditJson = new JSONObject(auditTrail);
            // Time-sheet trails live under IndividualTimeSheets/<job>/<timesheet>/, separate from
            // the job-level file used above.
            String timeSheetPath=SdCardFilePaths.getFolderPathOutput(empID)+"IndividualTimeSheets/" + jobNumber + "/" + timesheetId + "/";
            auditJson = FileUtil.readJsonFile(timeSheetPath, "audittrail.txt");

            auditJson.put(newAuditJson);

            FileUtil.writeJsonFile(auditJson.toString(), timeSheetPath + "audittrail.txt");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void saveTimeSheetAuditTrailArray(String jobNumber, String timesheetId, String auditTrail, String empID){

        JSONArray auditJson = new JSONArray();

        try {

            // Takes an array of entries and appends each one in order. The file is written once,
            // after the loop, so input that fails to parse writes nothing.
            JSONArray newAuditJson = new JSONArray(auditTrail);
            String timeSheetPath=SdCardFilePaths.getFolderPathOutput(empID)+"IndividualTimeSheets/" + jobNumber + "/" + timesheetId + "/";
            auditJson = FileUtil.readJsonFile(timeSheetPath, "audittrail.txt");
            for (int i=0;i<newAuditJson.length();i++){
                auditJson.put(newAuditJson.get(i));
            }

            FileUtil.writeJsonFile(auditJson.toString(), timeSheetPath + "audittrail.txt");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


}
