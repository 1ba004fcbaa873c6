/*
 * Picks the service-check groups that apply to a piece of equipment for an NM or PM form and
 * returns them as JSON text. getSerialRange reads the group file, keeps active checks of the
 * form's type, and fills two static fields with the filtered categories and their distinct serial
 * ranges. getServiceChecksJson calls it first and then keeps only the checks whose range equals
 * the one SerialRangeChecker chose for the serial number. When no range is found or nothing
 * matches, it falls back to the equipment's own file with no serial filter.
 */
package com.lanmedex.sdp.JavaScript;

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

public class ServiceChecks {

    /**
     * Distinct "start-end" strings from the latest getSerialRange call, in HashSet order rather
     * than file order; the range index is used as a position in this list.
     */
    private static List<String> uniqueRangeList;
    /**
     * The group file's categories cut down to active checks of the form's type, with empty
     * categories dropped; rebuilt by each getSerialRange call.
     */
    private static JSONArray newCategoriesAllServiceChecks;

    /**
     * Returns a JSON array of categories, each an array of check objects; "[]" on any exception.
     */
    public static String getServiceChecksJson(String equipmentId, String groupId, String serialNo, String formType) {
        SerialRangeDetails rangeDetails = getSerialRange(equipmentId, groupId, serialNo, formType);
        JSONArray result = new JSONArray();
        try {
            // A missing start or end is taken as no range for this serial number, so the equipment
            // file is used instead.
            if (rangeDetails.getStr_SerialStart() == null || rangeDetails.getStr_SerialEnd() == null) {
                result = getServiceChecksFromEquipment(equipmentId, formType);
            } else {
                int index = rangeDetails.getInt_OldArrayIndex();
                if (newCategoriesAllServiceChecks.length() > 0) {
                    for (int i = 0; i < newCategoriesAllServiceChecks.length(); i++) {
                        JSONArray checkGroupArraySelected = new JSONArray();
                        JSONArray checkGroupArraySelectedClone = new JSONArray();
                        checkGroupArraySelected = newCategoriesAllServiceChecks.getJSONArray(i);
                        for (int j = 0; j < checkGroupArraySelected.length(); j++) {
                            String serialStart = Common.getString(checkGroupArraySelected.getJSONObject(j), "SerialNoStart");
                            String serialEnd = Common.getString(checkGroupArraySelected.getJSONObject(j), "SerialNoEnd");
                            String type = Common.getString(checkGroupArraySelected.getJSONObject(j), "Type").trim();
                            String is_Active = Common.getString(checkGroupArraySelected.getJSONObject(j), "IsActive").trim();
                            // NM forms take checks whose Type is "NM"; PM forms take checks whose
                            // Type is empty or "null"; both need IsActive "true". Any other
                            // formType selects nothing here.
                            if (formType.equalsIgnoreCase("NM") && type.equalsIgnoreCase("NM") && is_Active.equalsIgnoreCase("true")) {
                                // Built the same way as in getSerialRange so the strings compare
                                // equal: start " 100 " and end "200" give "100-200".
                                String range = serialStart.trim() + "-" + serialEnd.trim();
                                // An index past the end of the list skips the check instead of
                                // throwing.
                                if (uniqueRangeList.size() > index) {
                                    if (uniqueRangeList.get(index).equalsIgnoreCase(range)) {
                                        checkGroupArraySelectedClone.put(checkGroupArraySelected.getJSONObject(j));
                                    }
                                }
                            } else if (formType.equalsIgnoreCase("PM") && ((type.equalsIgnoreCase("") || type.equalsIgnoreCase("null")) && (is_Active.equalsIgnoreCase("true")))) {
                                String range = serialStart.trim() + "-" + serialEnd.trim();
                                if (uniqueRangeList.size() > index) {
                                    if (uniqueRangeList.get(index).equalsIgnoreCase(range)) {
                                        checkGroupArraySelectedClone.put(checkGroupArraySelected.getJSONObject(j));
                                    }
                                }
                            }
                        }
                        if (checkGroupArraySelectedClone.length() > 0) {
                            result.put(checkGroupArraySelectedClone);
                        }
                    }
                    // No category had a check in the chosen range, so the unfiltered equipment
                    // checks are returned instead.
                    if (result.length() <= 0) {
                        result = getServiceChecksFromEquipment(equipmentId, formType);
                    }
                } else {
                    result = getServiceChecksFromEquipment(equipmentId, formType);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return "[]";
        }
        return result.toString();
    }

    /**
     * Reads <equipmentId>.txt from the service-checks folder. The file's first element holds the
     * categories, each an array of checks. The same type and active rule is applied without any
     * serial filter, and empty categories are dropped. An empty file gives an empty array.
     */
    private static JSONArray getServiceChecksFromEquipment(String equipmentId, String formType) throws Throwable {
        JSONArray finalArray = new JSONArray();
        JSONArray array = new JSONArray();
        JSONArray categories = new JSONArray();
        String equipment = equipmentId.trim() + ".txt";
        categories = FileUtil.readJsonFile(SdCardFilePaths.FOLDER_PATH_SERVICECHECKS, equipment);
        if (categories.length() > 0) {
            JSONArray everyCategory = new JSONArray();
            everyCategory = categories.getJSONArray(0);
            for (int i = 0; i < everyCategory.length(); i++) {
                JSONArray checkGroupArray = new JSONArray();
                JSONArray checkGroupArraySelected = new JSONArray();
                checkGroupArray = everyCategory.getJSONArray(i);
                for (int j = 0; j < checkGroupArray.length(); j++) {
                    String type = Common.getString(checkGroupArray.getJSONObject(j), "Type").trim();
                    String is_Active = Common.getString(checkGroupArray.getJSONObject(j), "IsActive").trim();
                    if (formType.equalsIgnoreCase("NM") && type.equalsIgnoreCase("NM") && is_Active.equalsIgnoreCase("true"))
                        checkGroupArraySelected.put(checkGroupArray.getJSONObject(j));
                    else if (formType.equalsIgnoreCase("PM") && ((type.equalsIgnoreCase("") || type.equalsIgnoreCase("null")) && is_Active.equalsIgnoreCase("true")))
                        checkGroupArraySelected.put(checkGroupArray.getJSONObject(j));
                }
                if (checkGroupArraySelected.length() > 0)
                    finalArray.put(checkGroupArraySelected);
            }
        }
        return finalArray;
    }

    /**
     * Loads <groupId>.txt, filters its checks like getServiceChecksFromEquipment, and records each
     * kept check's range. It then asks SerialRangeChecker which distinct range the trimmed serial
     * number falls in. Exceptions are swallowed, and the details built so far are returned.
     */
    private static SerialRangeDetails getSerialRange(String equipmentId, String groupId, String serialNo, String formType) {
        SerialRangeDetails rangeDetails = new SerialRangeDetails();
        try {
            // Both static fields are reset first so data from an earlier call is not reused. After
            // an exception they hold whatever was filled before it.
            newCategoriesAllServiceChecks = new JSONArray();
            String groups = groupId.trim() + ".txt";
            JSONArray categories = new JSONArray();
            categories = FileUtil.readJsonFile(SdCardFilePaths.FOLDER_PATH_SERVICECHECKS, groups);
            List<String> serialRangeList = new ArrayList<>();
            uniqueRangeList = new ArrayList<>();
            if (categories.length() > 0) {
                JSONArray everyCategory = new JSONArray();
                everyCategory = categories.getJSONArray(0);
                for (int i = 0; i < everyCategory.length(); i++) {
                    JSONArray checkGroupArray = new JSONArray();
                    JSONArray checkGroupArraySelected = new JSONArray();
                    checkGroupArray = everyCategory.getJSONArray(i);
                    for (int j = 0; j < checkGroupArray.length(); j++) {
                        String serialStart = Common.getString(checkGroupArray.getJSONObject(j), "SerialNoStart");
                        String serialEnd = Common.getString(checkGroupArray.getJSONObject(j), "SerialNoEnd");
                        String type = Common.getString(checkGroupArray.getJSONObject(j), "Type").trim();
                        String is_Active = Common.getString(checkGroupArray.getJSONObject(j), "IsActive").trim();
                        if (formType.equalsIgnoreCase("NM") && type.equalsIgnoreCase("NM") && is_Active.equalsIgnoreCase("true")) {
                            serialRangeList.add(serialStart.trim() + "-" + serialEnd.trim());
                            checkGroupArraySelected.put(checkGroupArray.getJSONObject(j));
                        } else if (formType.equalsIgnoreCase("PM") &&
                                ((type.equalsIgnoreCase("") || type.equalsIgnoreCase("null")) && (is_Active.equalsIgnoreCase("true")))) {
                            serialRangeList.add(serialStart.trim() + "-" + serialEnd.trim());
                            checkGroupArraySelected.put(checkGroupArray.getJSONObject(j));
                        }
                    }
                    if (checkGroupArraySelected.length() > 0) {
                        newCategoriesAllServiceChecks.put(checkGroupArraySelected);
                    }
                }
                // With no matching checks, SerialRangeChecker is not called and the default
                // details object is returned.
                if (serialRangeList.size() > 0) {
                    uniqueRangeList = removeDuplicateValues(serialRangeList);
                    ArrayList<SerialRangeDetails> serialRangeDetailsList = SerialRangeChecker.GetRangeDetails(uniqueRangeList);
                    rangeDetails = SerialRangeChecker.getRangeIndexNew(serialNo.trim(), serialRangeDetailsList);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rangeDetails;
    }

    /**
     * The HashSet drops exact, case-sensitive duplicates but loses order: ["1-50","51-99","1-50"]
     * becomes two entries in hash order. On an exception, the input list is returned unchanged.
     */
    private static List<String> removeDuplicateValues(List<String> list) {
        try {
            List<String> uniqueList = new ArrayList<String>();
            Set<String> hashset = new HashSet<>();
            hashset.addAll(list);
            uniqueList.addAll(hashset);
            return uniqueList;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return list;
    }
}
