/*
 * Filters standard task pricing records down to those that match an equipment id, a model id and
 * the serial range containing a given serial number, and returns them as a JSON array string.
 * getStandardTaskPricingJson first calls getSerialRange. That method reads the pricing file, keeps
 * the records for the equipment and model, collects their de-duplicated "start-end" range strings,
 * and asks SerialRangeChecker which range holds the serial. The two methods share their results
 * through the static fields uniqueRangeList and filteredStandardTaskPricingList, so getSerialRange
 * must run before the filtering loop reads them.
 */
package com.lanmedex.sdp.JavaScript;

import android.util.Log;

import com.lanmedex.sdp.SerialRangeListener.SerialRangeChecker;
import com.lanmedex.sdp.SerialRangeListener.SerialRangeDetails;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class StandardTaskPricingChecks {

    private static String TAG ="INSIDE_StandardTaskPricingChecks";

    /**
     * De-duplicated "start-end" range strings from the last getSerialRange call; the index
     * returned by the range lookup is used to pick one entry from this list.
     */
    private static List<String> uniqueRangeList;
    /**
     * Records from the last getSerialRange call whose EquipmentID and ModelID matched,
     * case-insensitively; rebuilt on every call.
     */
    private static JSONArray filteredStandardTaskPricingList;

    /**
     * Keeps only the records whose trimmed "SerialNoStart-SerialNoEnd" string equals the range
     * chosen for the serial number. For example, if uniqueRangeList is ["100-199", "200-299"] and
     * the returned index is 1, only records for "200-299" are kept. Any Throwable, including a
     * negative index reaching get(), makes the method return "[]" and drops partial matches.
     */
    public static String getStandardTaskPricingJson(final String EquipmentId, final String ModelId,
                                                    final String SerialNumber, final String RentalJobId,
                                                    final String folderTempName) {
        String StandardTaskPricingJsonString = "[]";
        SerialRangeDetails serialRangeDetails = getSerialRange(EquipmentId,ModelId,SerialNumber,RentalJobId,folderTempName);
        JSONArray filterdStandardTaskPricingArray = new JSONArray();

        try{

            // Both ends of the chosen range must be set before any record is kept; otherwise the
            // empty array is returned.
            if(serialRangeDetails.getStr_SerialStart()!=null && serialRangeDetails.getStr_SerialEnd()!=null) {
                int  SerialRangeIndex = serialRangeDetails.getInt_OldArrayIndex();

                Log.d(TAG, "getStandardTaskPricingJson: serialRangeIndex: "+SerialRangeIndex+" : "+serialRangeDetails.getStr_SerialStart()+"-"+serialRangeDetails.getStr_SerialEnd());
                Log.d(TAG, "getStandardTaskPricingJson: filteredStandardTaskPricingList: "+filteredStandardTaskPricingList.toString());
                if (filteredStandardTaskPricingList.length() > 0) {
                    for (int i = 0; i < filteredStandardTaskPricingList.length(); i++) {

                            String SerialNoStart = Common.getString(filteredStandardTaskPricingList.getJSONObject(i), "SerialNoStart");
                            String SerialNoEnd = Common.getString(filteredStandardTaskPricingList.getJSONObject(i), "SerialNoEnd");
                            String filteredEquipmentId = Common.getString(filteredStandardTaskPricingList.getJSONObject(i), "EquipmentID");
                            String filteredModelId = Common.getString(filteredStandardTaskPricingList.getJSONObject(i), "ModelID");
                            Common.getString(filteredStandardTaskPricingList.getJSONObject(i), "QuestionID");

                            if (filteredEquipmentId.equalsIgnoreCase(EquipmentId)
                                    && filteredModelId.equalsIgnoreCase(ModelId)) {

                                // Built exactly as in getSerialRange, so a record's range string
                                // can be compared by text with the stored range string.
                                String filteredSerialRange = SerialNoStart.trim() + "-" + SerialNoEnd.trim();
                                // Guards against an index past the end of the list, in which case
                                // no record is added.
                                if (uniqueRangeList.size() > SerialRangeIndex) {
                                    if (uniqueRangeList.get(SerialRangeIndex).equalsIgnoreCase(filteredSerialRange)) {
                                        filterdStandardTaskPricingArray.put(filteredStandardTaskPricingList.getJSONObject(i));
                                    }
                                }
                            }
                    }
                }
            }
        }catch (Throwable t){
            t.printStackTrace();
            // Matches gathered before the failure are discarded.
            return StandardTaskPricingJsonString;
        }

        StandardTaskPricingJsonString = filterdStandardTaskPricingArray.toString();
        Log.d(TAG, "getStandardTaskPricingJson: "+filterdStandardTaskPricingArray.toString());
        return StandardTaskPricingJsonString;
    }

    /**
     * Reads folderTempName + ".txt" from the standard task pricing folder, refills both static
     * fields, and returns the range details for SerialNumber. If the file is empty, nothing
     * matches, or anything throws, it returns a freshly constructed SerialRangeDetails.
     */
    private static SerialRangeDetails getSerialRange(String EquipmentId,
                                                     String ModelId,
                                                     String SerialNumber,
                                                     String RentalJobId,
                                                     String folderTempName) {
        SerialRangeDetails serialRangeDetails = new SerialRangeDetails();

        try{
            // Reset first, so results from an earlier call never carry over into this one.
            filteredStandardTaskPricingList = new JSONArray();
            JSONArray StandardTaskPricingList = new JSONArray();

            StandardTaskPricingList = FileUtil.readJsonFile(SdCardFilePaths.FOLDER_PATH_STANDARD_TASK_PRICING, folderTempName + ".txt");
            List<String> DuplicateRangeList = new ArrayList<String>();
             uniqueRangeList = new ArrayList<String>();
            if (StandardTaskPricingList.length() > 0) {
                JSONArray filteredJobsListArray = new JSONArray();
                for (int i = 0; i < StandardTaskPricingList.length(); i++) {

                    String SerialNoStart = Common.getString(StandardTaskPricingList.getJSONObject(i), "SerialNoStart");
                    String SerialNoEnd = Common.getString(StandardTaskPricingList.getJSONObject(i), "SerialNoEnd");
                    String filteredEquipmentId = Common.getString(StandardTaskPricingList.getJSONObject(i), "EquipmentID");
                    String filteredModelId = Common.getString(StandardTaskPricingList.getJSONObject(i), "ModelID");
                    Common.getString(StandardTaskPricingList.getJSONObject(i), "QuestionID");

                    if (filteredEquipmentId.equalsIgnoreCase(EquipmentId)
                            && filteredModelId.equalsIgnoreCase(ModelId)) {

                        // Ends are trimmed before joining, so " 100 " and "199" become "100-199".
                        String filteredSerialRange = SerialNoStart.trim() + "-" + SerialNoEnd.trim();
                        DuplicateRangeList.add(filteredSerialRange);
                        filteredStandardTaskPricingList.put(StandardTaskPricingList.getJSONObject(i));
                    }
                }
                // Several records can share one range, so duplicates are removed before the ranges
                // are handed to SerialRangeChecker.
                if (DuplicateRangeList.size() > 0) {

                    uniqueRangeList = removeDuplicateValues(DuplicateRangeList);

                    ArrayList<SerialRangeDetails> rangeDetailList = SerialRangeChecker.GetRangeDetails(uniqueRangeList);

                    // The same uniqueRangeList object later serves for the index lookup in
                    // getStandardTaskPricingJson, so its order must not change after this call. A
                    // null SerialNumber throws here and is caught below.
                    serialRangeDetails = SerialRangeChecker.getRangeIndexNew(SerialNumber.trim(), rangeDetailList);

                }
            }
        }catch (Throwable t){
            t.printStackTrace();
        }

        return serialRangeDetails;
    }

    /**
     * Removes duplicates by passing the strings through a HashSet, so the result's order is the
     * set's iteration order, not the input order. If anything fails, the input list is returned
     * unchanged.
     */
    private static List<String> removeDuplicateValues(List<String> inputList){

        try{
            // Create a new ArrayList
            List<String> newList = new ArrayList<String>();

            Set<String> set = new HashSet<String>();

            // Adding all elements to the Set removes duplicates
            set.addAll(inputList);
            newList.addAll(set);

            return newList;
        }catch (Throwable t){
            t.printStackTrace();
        }
        return inputList;
    }
}
