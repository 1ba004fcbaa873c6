/*
 * Keeps the stored job list and each job's saved form file in step when a job's equipment, model,
 * serial number or customer details change. Each overload reads myjobs.txt from the output folder
 * for dir. It first scans for the entry whose JobID matches, to decide whether anything changed.
 * It then rebuilds the whole array, rewriting each entry whose JobNo matches the job number,
 * together with that entry's form file stored under job number, form type and JobID folders. The
 * JSON-string overload carries customer, contact, location and technician fields as well; the
 * parameter overload carries only equipment, model, Others text and serial number. Form files are
 * written during the rebuild, and the job list is written once at the end.
 */
package com.lanmedex.sdp.JavaScript;

import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state, so each call reads the files for dir afresh and writes them back; the result
 * depends only on the arguments and what is on disk.
 */
public class CommonEquipmentModelUtil {

    /**
     * Parses jobConfirmation as a JSON object and applies its values to every stored job whose
     * JobNo equals its jobNum. Any Throwable is caught and only printed, including a JSONException
     * from malformed input or from a stored entry that lacks a compared key, so the caller gets no
     * signal of failure.
     */
    public void updateEquipmentModelSerialNo(String dir,String jobConfirmation) {
        try {
            // The incoming confirmation uses different key names from the stored job entries:
            // jobNum maps to JobNo, equipName to Equipment, serialNo to SerialNumber, customerNo
            // to CustomerAccount, and so on.
            JSONObject jsonObject = new JSONObject(jobConfirmation);
            String jobID = Common.getString(jsonObject,"JobID");
            String jobSrNo = Common.getString(jsonObject,"jobNum");
            String equipmentID = Common.getString(jsonObject,"equipID");
            String equipment = Common.getString(jsonObject,"equipName");
            String modelID = Common.getString(jsonObject,"modelID");
            String model = Common.getString(jsonObject,"modelName");
            String modelOther = Common.getString(jsonObject,"modelOther");
            String serialNo = Common.getString(jsonObject,"serialNo");
            String smr = Common.getString(jsonObject,"smr");
            String engineSerialNo = Common.getString(jsonObject,"engineSerialNo");
            String customerNo = Common.getString(jsonObject,"customerNo");
            String customerName = Common.getString(jsonObject,"customerName");
            String contactName = Common.getString(jsonObject,"contactName");
            String contactNo = Common.getString(jsonObject,"contactNo");
            String email = Common.getString(jsonObject,"email");
            String location = Common.getString(jsonObject,"location");
            String branchTechnician = Common.getString(jsonObject,"branchTechnician");

            // With an exactly empty job number no file is read or written. A blank such as " "
            // continues and, after trimming, matches stored JobNo values that trim to empty.
            if (!jobSrNo.equalsIgnoreCase("")) {

                boolean update = true;
                JSONArray jsonArrayMyJobs = new JSONArray();

                String folderPath = SdCardFilePaths.getFolderPathOutput(dir);

                // The whole job list is held in memory, and the rebuilt copy written at the end
                // replaces it entirely.
                jsonArrayMyJobs = FileUtil.readJsonFile(folderPath, "myjobs.txt");

                if (!jobID.trim().equalsIgnoreCase("") || !jobID.trim().equalsIgnoreCase("undefined")) {
                    // After the scan below, update is true when the matching JobID entry differs,
                    // or when no entry matches in a non-empty list. It is false when the matching
                    // entry holds the same details or the list is empty.
                    update = false;
                    // Skip the update when the stored job already holds the same details
                    for (int i = 0; i < jsonArrayMyJobs.length(); i++) {
                        // getString throws JSONException when the key is absent. Every entry
                        // visited needs JobID, and the matching entry needs every key read below;
                        // otherwise the whole call ends without writing anything.
                        String strJobID = jsonArrayMyJobs.getJSONObject(i).getString("JobID").trim();

                        if (!strJobID.equalsIgnoreCase(jobID.trim())) {
                            update = true;
                            continue;
                        }
                        String equipment_str = jsonArrayMyJobs.getJSONObject(i).getString("Equipment").trim();
                        String model_str = jsonArrayMyJobs.getJSONObject(i).getString("Model").trim();
                        String modelOther_str = jsonArrayMyJobs.getJSONObject(i).getString("ModelOther").trim();
                        String serialNumber_str = jsonArrayMyJobs.getJSONObject(i).getString("SerialNumber").trim();
                        String smr_str = jsonArrayMyJobs.getJSONObject(i).getString("SMR").trim();
                        String engineSerialNo_str = jsonArrayMyJobs.getJSONObject(i).getString("EngineSerialNo").trim();
                        String customerAccount_str = jsonArrayMyJobs.getJSONObject(i).getString("CustomerAccount").trim();
                        String customer_str = jsonArrayMyJobs.getJSONObject(i).getString("Customer").trim();
                        String contactName_str = jsonArrayMyJobs.getJSONObject(i).getString("ContactName").trim();
                        String contactNumber_str = jsonArrayMyJobs.getJSONObject(i).getString("ContactNumber").trim();
                        String contactEmail_str = jsonArrayMyJobs.getJSONObject(i).getString("ContactEmail").trim();
                        String customerLocation_str = jsonArrayMyJobs.getJSONObject(i).getString("CustomerLocation").trim();
                        String branchTechnicians_str=jsonArrayMyJobs.getJSONObject(i).getString("BranchTechnicians").trim();

                        // Stored values are trimmed but incoming ones are not, and the comparison
                        // ignores case. Stored "CAT 320" against incoming "cat 320" counts as
                        // equal, while incoming "CAT 320 " counts as a change. ModelOther and the
                        // two ID fields are not part of this test.
                        if (equipment_str.equalsIgnoreCase(equipment) && model_str.equalsIgnoreCase(model) &&
                                serialNumber_str.equalsIgnoreCase(serialNo) && smr_str.equalsIgnoreCase(smr) &&
                                engineSerialNo_str.equalsIgnoreCase(engineSerialNo) && customerAccount_str.equalsIgnoreCase(customerNo) &&
                                customer_str.equalsIgnoreCase(customerName) && contactName_str.equalsIgnoreCase(contactName) &&
                                contactNumber_str.equalsIgnoreCase(contactNo) && contactEmail_str.equalsIgnoreCase(email) &&
                                customerLocation_str.equalsIgnoreCase(location)&& branchTechnicians_str.equalsIgnoreCase(branchTechnician)) {

                            // ModelOther matters only when the stored model is "Others". For
                            // example, stored Model "Others" with ModelOther "X1" against incoming
                            // modelOther "X2" falls through to update = true.
                            if (!model_str.equalsIgnoreCase("Others") || modelOther_str.equalsIgnoreCase(modelOther)) {
                                update = false;
                                break;
                            }
                        }

                        // Reached when the matching entry differs in a compared field; only the
                        // first JobID match is examined before the loop stops.
                        update = true;
                        break;
                    }

                    // In the rebuild pass every entry is copied into jsonArray in its original
                    // order, and qualifying entries are modified in place first. Several entries
                    // can share one JobNo, and each qualifying one has its own form file
                    // rewritten.
                    if (update) {
                        int length = jsonArrayMyJobs.length();
                        JSONObject jsonObject_job;
                        JSONArray jsonArray = new JSONArray();

                        for (int i = 0; i < length; i++) {

                            jsonObject_job = jsonArrayMyJobs.getJSONObject(i);

                            // Matching here is by JobNo against jobSrNo, not by JobID, so the
                            // JobID scan above only decides whether this pass runs at all.
                            String jobNo = Common.getString(jsonObject_job,"JobNo").trim();
                            String equipment_str = Common.getString(jsonObject_job,"Equipment").trim();
                            String model_str = Common.getString(jsonObject_job,"Model").trim();
                            String modelOther_str = Common.getString(jsonObject_job,"ModelOther").trim();
                            String serialNumber_str = Common.getString(jsonObject_job,"SerialNumber").trim();
                            String smr_str = Common.getString(jsonObject_job,"SMR").trim();
                            String engineSerialNo_str = Common.getString(jsonObject_job,"EngineSerialNo").trim();
                            String customerAccount_str = Common.getString(jsonObject_job,"CustomerAccount").trim();
                            String customer_str = Common.getString(jsonObject_job,"Customer").trim();
                            String contactName_str = Common.getString(jsonObject_job,"ContactName").trim();
                            String contactNumber_str = Common.getString(jsonObject_job,"ContactNumber").trim();
                            String contactEmail_str = Common.getString(jsonObject_job,"ContactEmail").trim();
                            String customerLocation_str = Common.getString(jsonObject_job,"CustomerLocation").trim();
                            String branchTechnicians_str = Common.getString(jsonObject_job,"BranchTechnicians").trim();

                            // True only for entries with this job number whose stored details
                            // differ from the incoming ones, using the same trimmed-stored,
                            // case-insensitive comparison. ModelOther is left out here; an
                            // Others-text change is handled by the else-if branch below.
                            boolean isDifferent =jobNo.equalsIgnoreCase(jobSrNo.trim())
                                    && (!equipment_str.equalsIgnoreCase(equipment)
                                    || !model_str.equalsIgnoreCase(model)
                                    || !serialNumber_str.equalsIgnoreCase(serialNo)
                                    || !smr_str.equalsIgnoreCase(smr)
                                    || !engineSerialNo_str.equalsIgnoreCase(engineSerialNo)
                                    || !customerAccount_str.equalsIgnoreCase(customerNo)
                                    || !customer_str.equalsIgnoreCase(customerName)
                                    || !contactName_str.equalsIgnoreCase(contactName)
                                    || !contactNumber_str.equalsIgnoreCase(contactNo)
                                    || !contactEmail_str.equalsIgnoreCase(email)
                                    || !customerLocation_str.equalsIgnoreCase(location)
                                    || !branchTechnicians_str.equalsIgnoreCase(branchTechnician));

                            if (isDifferent) {

                                // EquipmentID and ModelID are written even though they were never
                                // compared, so they follow the incoming values whenever any
                                // compared field changed.
                                jsonObject_job.put("Equipment", equipment);
                                jsonObject_job.put("EquipmentID", equipmentID);
                                jsonObject_job.put("Model", model);
                                jsonObject_job.put("ModelID", modelID);
                                jsonObject_job.put("ModelOther", modelOther);
                                jsonObject_job.put("SerialNumber", serialNo);
                                jsonObject_job.put("SMR", smr);
                                jsonObject_job.put("EngineSerialNo", engineSerialNo);
                                jsonObject_job.put("CustomerAccount", customerNo);
                                jsonObject_job.put("Customer", customerName);
                                jsonObject_job.put("ContactName", contactName);
                                jsonObject_job.put("ContactNumber", contactNo);
                                jsonObject_job.put("ContactEmail", email);
                                jsonObject_job.put("CustomerLocation", location);
                                jsonObject_job.put("BranchTechnicians", branchTechnician);

                                // Form_Id is cut at the first hyphen to get the form type; for
                                // example "PM-2" gives "PM", and a value without a hyphen is used
                                // whole. The type chooses both the folder and the key layout used
                                // below.
                                String formId = Common.getString(jsonObject_job,"Form_Id");
                                String[] sArrayFormId = formId.split("-");
                                formId = sArrayFormId[0];

                                String jobID_Str = Common.getString(jsonObject_job,"JobID");
                                JSONObject jsonObject_form = new JSONObject();

                                // The form file's folder is the output folder for dir, then the
                                // job number, form type and JobID. For example, jobSrNo "J100",
                                // Form_Id "CR-1" and JobID "55" give J100/CR/55/ under that
                                // folder, holding 55.txt.
                                String folderPath_job = SdCardFilePaths.getFolderPathOutput(dir) + jobSrNo + "/" + formId + "/" + jobID_Str + "/";
                                JSONArray formArray;

                                String fileName = jobID_Str + ".txt";
                                formArray = FileUtil.readJsonFile(folderPath_job, fileName);
                                // Only the first object of the form file's array is edited.
                                // getJSONObject(0) throws when the array is empty, which ends the
                                // call before myjobs.txt is written.
                                jsonObject_form = formArray.getJSONObject(0);

                                // Key layout depends on form type. CR, PM, NM, FI, RD and RR use
                                // plain keys, naming customer, contact number, location and
                                // technician as CustomerName, ContactNo, MachineLocation and
                                // Report_Completed_By.
                                if (formId.equalsIgnoreCase("CR") || formId.equalsIgnoreCase("PM") || formId.equalsIgnoreCase("NM") || formId.equalsIgnoreCase("FI") || formId.equalsIgnoreCase("RD")||formId.equalsIgnoreCase("RR")) {
                                    jsonObject_form.put("Equipment", equipment);
                                    jsonObject_form.put("EquipmentID", equipmentID);
                                    jsonObject_form.put("Model", model);
                                    jsonObject_form.put("ModelID", modelID);
                                    jsonObject_form.put("ModelOther", modelOther);

                                    jsonObject_form.put("SerialNo", serialNo);
                                    jsonObject_form.put("SMR", smr);
                                    jsonObject_form.put("EngineSerialNo", engineSerialNo);
                                    jsonObject_form.put("CustomerNo", customerNo);
                                    jsonObject_form.put("CustomerName", customerName);
                                    jsonObject_form.put("ContactName", contactName);
                                    jsonObject_form.put("ContactNo", contactNo);
                                    jsonObject_form.put("ContactEmail", email);
                                    jsonObject_form.put("MachineLocation", location);

                                    jsonObject_form.put("Report_Completed_By", branchTechnician);

                                } else if (formId.equalsIgnoreCase("TF") || formId.equalsIgnoreCase("JS")||formId.equalsIgnoreCase("WT")) {
                                    // TF, JS and WT prefix the equipment, model, serial and
                                    // customer keys with the form type; for example, JS writes
                                    // "JS_Customer_No" and "JS_Model".
                                    jsonObject_form.put(formId + "_Equipment", equipment);
                                    jsonObject_form.put(formId + "_EquipmentID", equipmentID);
                                    jsonObject_form.put(formId + "_Model", model);
                                    jsonObject_form.put(formId + "_ModelID", modelID);
                                    jsonObject_form.put(formId + "_ModelOther", modelOther);
                                    jsonObject_form.put(formId + "_SerialNo", serialNo);
                                    jsonObject_form.put(formId + "_Customer_No", customerNo);
                                    jsonObject_form.put(formId + "_Customer", customerName);

                                    // WT also prefixes the SMR, engine serial, technician, contact
                                    // and location keys. TF and JS keep those keys plain, using
                                    // ContactNumber and ReportCompletedBy.
                                    if (formId.equalsIgnoreCase("WT")) {
                                        jsonObject_form.put(formId + "_SMR", smr);
                                        jsonObject_form.put(formId + "_EngineSerialNo", engineSerialNo);
                                        jsonObject_form.put(formId+"_BranchTechnicians",branchTechnician);
                                        jsonObject_form.put(formId + "_Contact_Name", contactName);
                                        jsonObject_form.put(formId + "_Contact_No", contactNo);
                                        jsonObject_form.put(formId + "_Contact_Email", email);
                                        jsonObject_form.put(formId + "_MachineLocation", location);
                                    } else {
                                        jsonObject_form.put("SMR", smr);
                                        jsonObject_form.put("EngineSerialNo", engineSerialNo);
                                        jsonObject_form.put("ContactName", contactName);
                                        jsonObject_form.put("ContactNumber", contactNo);
                                        jsonObject_form.put("ContactEmail", email);
                                        jsonObject_form.put("ReportCompletedBy", branchTechnician);
                                        if (formId.equalsIgnoreCase("TF")) {
                                            // Location is the one field where TF and JS differ: TF
                                            // writes plain CustomerLocation and JS writes
                                            // JS_Location.
                                            jsonObject_form.put("CustomerLocation", location);
                                        } else if (formId.equalsIgnoreCase("JS")) {
                                            jsonObject_form.put(formId + "_Location", location);
                                        }
                                    }
                                } else if (formId.equalsIgnoreCase("DC")) {
                                    // DC matches the CR group except for three key names:
                                    // Customer, ContactNumber and Location.
                                    jsonObject_form.put("Equipment", equipment);
                                    jsonObject_form.put("EquipmentID", equipmentID);
                                    jsonObject_form.put("Model", model);
                                    jsonObject_form.put("ModelID", modelID);
                                    jsonObject_form.put("ModelOther", modelOther);

                                    jsonObject_form.put("SerialNo", serialNo);
                                    jsonObject_form.put("SMR", smr);
                                    jsonObject_form.put("EngineSerialNo", engineSerialNo);
                                    jsonObject_form.put("CustomerNo", customerNo);
                                    jsonObject_form.put("Customer", customerName);
                                    jsonObject_form.put("ContactName", contactName);
                                    jsonObject_form.put("ContactNumber", contactNo);
                                    jsonObject_form.put("ContactEmail", email);
                                    jsonObject_form.put("Location", location);
                                    jsonObject_form.put("Report_Completed_By", branchTechnician);
                                }

                                // The form file is rewritten for every form type, so a type
                                // matched by no branch above is written back with its content
                                // unchanged. The single edited object is written, not the array it
                                // was read from.
                                FileUtil.writeJsonFile(jsonObject_form.toString(), SdCardFilePaths.getFolderPathOutput(dir) + jobSrNo + "/" + formId + "/" + jobID_Str + "/" + jobID_Str + ".txt");

                                // The modified entry goes into the rebuilt list at its original
                                // position.
                                jsonArray.put(jsonObject_job);

                            } else if (jobNo.equalsIgnoreCase(jobSrNo.trim())) {

                                // All compared fields match here, so the only change that can
                                // apply is an "Others" model whose free-text name differs. For
                                // example, stored Others/"Rig A" with incoming Others/"Rig B"
                                // takes this branch, while a case-only change such as "rig a" does
                                // not.
                                if (model_str.trim().equalsIgnoreCase("Others")&&!modelOther_str.trim().equalsIgnoreCase(modelOther)) {
                                    // Only the equipment and model keys change in the job entry,
                                    // but the form file below still receives every incoming field,
                                    // including customer and contact values.
                                    jsonObject_job.put("Equipment", equipment);
                                    jsonObject_job.put("EquipmentID", equipmentID);
                                    jsonObject_job.put("Model", model);
                                    jsonObject_job.put("ModelID", modelID);
                                    jsonObject_job.put("ModelOther", modelOther);
                                    String formId = Common.getString(jsonObject_job,"Form_Id");
                                    String[] sArrayFormId = formId.split("-");
                                    formId = sArrayFormId[0];

                                    String jobID_Str = Common.getString(jsonObject_job,"JobID");
                                    JSONObject jsonObject_form = new JSONObject();
                                    // Same folder layout and form-type prefix rule as in the
                                    // branch above.
                                    String folderPath_job = SdCardFilePaths.getFolderPathOutput(dir) + jobSrNo + "/" + formId + "/" + jobID_Str + "/";
                                    JSONArray formArray;
                                    String fileName = jobID_Str + ".txt";
                                    formArray = FileUtil.readJsonFile(folderPath_job, fileName);
                                    jsonObject_form = formArray.getJSONObject(0);

                                    if (formId.equalsIgnoreCase("CR") || formId.equalsIgnoreCase("PM") || formId.equalsIgnoreCase("NM") || formId.equalsIgnoreCase("FI") || formId.equalsIgnoreCase("RD")||formId.equalsIgnoreCase("RR")) {

                                        jsonObject_form.put("Equipment", equipment);
                                        jsonObject_form.put("EquipmentID", equipmentID);
                                        jsonObject_form.put("Model", model);
                                        jsonObject_form.put("ModelID", modelID);
                                        jsonObject_form.put("ModelOther", modelOther);
                                        jsonObject_form.put("SerialNo", serialNo);
                                        jsonObject_form.put("SMR", smr);
                                        jsonObject_form.put("EngineSerialNo", engineSerialNo);
                                        jsonObject_form.put("CustomerNo", customerNo);
                                        jsonObject_form.put("CustomerName", customerName);
                                        jsonObject_form.put("ContactName", contactName);
                                        jsonObject_form.put("ContactNo", contactNo);
                                        jsonObject_form.put("ContactEmail", email);
                                        jsonObject_form.put("MachineLocation", location);
                                        jsonObject_form.put("Report_Completed_By", branchTechnician);


                                    } else if (formId.equalsIgnoreCase("TF") || formId.equalsIgnoreCase("JS")||formId.equalsIgnoreCase("WT")) {
                                        jsonObject_form.put(formId + "_Equipment", equipment);
                                        jsonObject_form.put(formId + "_EquipmentID", equipmentID);
                                        jsonObject_form.put(formId + "_Model", model);
                                        jsonObject_form.put(formId + "_ModelID", modelID);
                                        jsonObject_form.put(formId + "_ModelOther", modelOther);
                                        jsonObject_form.put(formId + "_SerialNo", serialNo);
                                        jsonObject_form.put(formId + "_Customer_No", customerNo);
                                        jsonObject_form.put(formId + "_Customer", customerName);

                                        if (formId.equalsIgnoreCase("WT")) {
                                            jsonObject_form.put(formId + "_SMR", smr);
                                            jsonObject_form.put(formId + "_EngineSerialNo", engineSerialNo);
                                            jsonObject_form.put(formId+"_BranchTechnicians",branchTechnician);
                                            jsonObject_form.put(formId + "_Contact_Name", contactName);
                                            jsonObject_form.put(formId + "_Contact_No", contactNo);
                                            jsonObject_form.put(formId + "_Contact_Email", email);
                                            jsonObject_form.put(formId + "_MachineLocation", location);
                                        } else {
                                            jsonObject_form.put("SMR", smr);
                                            jsonObject_form.put("EngineSerialNo", engineSerialNo);
                                            jsonObject_form.put("ContactName", contactName);
                                            jsonObject_form.put("ContactNumber", contactNo);
                                            jsonObject_form.put("ContactEmail", email);
                                            jsonObject_form.put("ReportCompletedBy", branchTechnician);
                                            if (formId.equalsIgnoreCase("TF")) {
                                                jsonObject_form.put("CustomerLocation", location);
                                            } else if (formId.equalsIgnoreCase("JS")) {
                                                jsonObject_form.put(formId + "_Location", location);
                                            }
                                        }
                                    } else if (formId.equalsIgnoreCase("DC")) {
                                        jsonObject_form.put("Equipment", equipment);
                                        jsonObject_form.put("EquipmentID", equipmentID);
                                        jsonObject_form.put("Model", model);
                                        jsonObject_form.put("ModelID", modelID);
                                        jsonObject_form.put("ModelOther", modelOther);

                                        jsonObject_form.put("SerialNo", serialNo);
                                        jsonObject_form.put("SMR", smr);
                                        jsonObject_form.put("EngineSerialNo", engineSerialNo);
                                        jsonObject_form.put("CustomerNo", customerNo);
                                        jsonObject_form.put("Customer", customerName);
                                        jsonObject_form.put("ContactName", contactName);
                                        jsonObject_form.put("ContactNumber", contactNo);
                                        jsonObject_form.put("ContactEmail", email);
                                        jsonObject_form.put("Location", location);
                                        jsonObject_form.put("Report_Completed_By", branchTechnician);
                                    }
                                    // Written to the same path the form file was read from.
                                    FileUtil.writeJsonFile(jsonObject_form.toString(), SdCardFilePaths.getFolderPathOutput(dir) + jobSrNo + "/" + formId + "/" + jobID_Str + "/" + jobID_Str + ".txt");
                                }
                                // Appended whether or not the Others text changed, so every entry
                                // with this JobNo stays in the list.
                                jsonArray.put(jsonObject_job);
                            } else

                                jsonArray.put(jsonObject_job);
                        }
                        // Written after all form files and replacing the whole list. If the scan
                        // allowed the rebuild but no JobNo matched jobSrNo, the same content is
                        // written back.
                        FileUtil.writeJsonFile(jsonArray.toString(), SdCardFilePaths.getFolderPathOutput(dir) + "myjobs.txt");
                    }
                }
            }
        } catch (Throwable e) {
            // Failures are only printed. Form files written before the failure stay written, while
            // myjobs.txt keeps the content it had before the call.
            e.printStackTrace();
        }
    }
    /**
     * Narrower variant that updates only equipment, model, "Others" text and serial number. jobID
     * is matched against JobID, and jobSrNo against JobNo. Only JSONException is caught, so other
     * exceptions reach the caller.
     */
    public void updateEquipmentModelSerialNo(String dir,String jobID,String jobSrNo, String equipmentID,String equipment, String modelID,String model,String modelOther, String serialNo) {
        try {
            // Same empty-job-number exit as the other overload. Here jobSrNo is a plain parameter,
            // so a null value throws NullPointerException instead of being read from JSON.
            if (!jobSrNo.equalsIgnoreCase("")) {

                boolean update = true;
                JSONArray jsonArrayMyJobs = new JSONArray();

                String folderPath = SdCardFilePaths.getFolderPathOutput(dir);

                // Reads the same myjobs.txt the other overload uses, so both overloads edit one
                // shared list for dir.
                jsonArrayMyJobs = FileUtil.readJsonFile(folderPath, "myjobs.txt");



                if (!jobID.trim().equalsIgnoreCase("") || !jobID.trim().equalsIgnoreCase("undefined")) {
                    // Same scan as the other overload, limited to equipment, model and serial
                    // number, plus the free-text model when the stored model is "Others".
                    update = false;
                    // Skip the update when the stored job already holds the same details
                    for (int i = 0; i < jsonArrayMyJobs.length(); i++) {
                        // A missing key throws JSONException, which is caught below, so the call
                        // ends with a printed trace and no writes.
                        String strJobID = jsonArrayMyJobs.getJSONObject(i).getString("JobID").trim();

                        if (!strJobID.equalsIgnoreCase(jobID.trim())) {
                            update = true;
                            continue;
                        }
                        String equipment_str = jsonArrayMyJobs.getJSONObject(i).getString("Equipment").trim();
                        String model_str = jsonArrayMyJobs.getJSONObject(i).getString("Model").trim();
                        String modelOther_str = jsonArrayMyJobs.getJSONObject(i).getString("ModelOther").trim();
                        String serialNumber_str = jsonArrayMyJobs.getJSONObject(i).getString("SerialNumber").trim();

                        // Example: stored Equipment "Excavator", Model "320" and SerialNumber "A1"
                        // against identical incoming values leaves update false, so nothing is
                        // written. SMR and customer fields are not considered in this overload.
                        if (equipment_str.trim().equalsIgnoreCase(equipment) && model_str.equalsIgnoreCase(model) &&
                                serialNumber_str.equalsIgnoreCase(serialNo)){
                            if (!model_str.equalsIgnoreCase("Others") || modelOther_str.equalsIgnoreCase(modelOther)) {
                                update = false;
                                break;
                            }
                        }
                        // A JobID match with differing details starts the rebuild; later entries
                        // are not checked.
                        update = true;
                        break;
                    }

                    if (update) {
                        int length = jsonArrayMyJobs.length();
                        JSONObject jsonObject_job;
                        JSONArray jsonArray = new JSONArray();

                        for (int i = 0; i < length; i++) {

                            jsonObject_job = jsonArrayMyJobs.getJSONObject(i);


                            // This pass uses getString directly, so every stored entry, not only
                            // the matching one, must carry JobNo, Equipment, Model, ModelOther and
                            // SerialNumber, or the rebuild stops before myjobs.txt is written.
                            String jobNo = jsonObject_job.getString("JobNo").trim();
                            String equipment_str = jsonObject_job.getString("Equipment").trim();
                            String model_str = jsonObject_job.getString("Model").trim();
                            String modelOther_str = jsonObject_job.getString("ModelOther").trim();
                            String serialNumber_str = jsonObject_job.getString("SerialNumber").trim();

                            // Differs when equipment, model or serial number changed for this
                            // JobNo. A change to ModelOther alone goes to the else-if branch.
                            boolean isDifferent = jobNo.equalsIgnoreCase(jobSrNo.trim())
                                    && (!equipment_str.equalsIgnoreCase(equipment)
                                    || !model_str.equalsIgnoreCase(model)
                                    || !serialNumber_str.equalsIgnoreCase(serialNo));

                            if (isDifferent) {

                                // Only these six job-list keys are set; SMR, customer and contact
                                // keys in the entry keep their stored values.
                                jsonObject_job.put("Equipment", equipment);
                                jsonObject_job.put("EquipmentID", equipmentID);
                                jsonObject_job.put("Model", model);
                                jsonObject_job.put("ModelID", modelID);
                                jsonObject_job.put("ModelOther", modelOther);
                                jsonObject_job.put("SerialNumber", serialNo);

                                // The form type is the part of Form_Id before the first hyphen,
                                // the same rule as in the other overload.
                                String formId = Common.getString(jsonObject_job,"Form_Id");
                                String[] sArrayFormId = formId.split("-");
                                formId = sArrayFormId[0];

                                String jobID_Str = Common.getString(jsonObject_job,"JobID");
                                JSONObject jsonObject_form = new JSONObject();

                                String folderPath_job = SdCardFilePaths.getFolderPathOutput(dir) + jobSrNo + "/" + formId + "/" + jobID_Str + "/";
                                JSONArray formArray;

                                String fileName = jobID_Str + ".txt";
                                formArray = FileUtil.readJsonFile(folderPath_job, fileName);
                                // Only the first object of the form file is edited; an empty array
                                // throws JSONException, which is caught below.
                                jsonObject_form = formArray.getJSONObject(0);
                                // DC keeps these keys plain like the six below. Every other form
                                // type gets prefixed keys, for example "TF_Model".
                                if (formId.equalsIgnoreCase("CR") || formId.equalsIgnoreCase("PM") || formId.equalsIgnoreCase("NM") || formId.equalsIgnoreCase("FI") || formId.equalsIgnoreCase("RD")||formId.equalsIgnoreCase("RR")||formId.equalsIgnoreCase("DC")) {
                                    // CR, PM, NM, FI, RD, RR and DC get the six plain keys;
                                    // SerialNo is the form-file name for the serial number.
                                    jsonObject_form.put("Equipment", equipment);
                                    jsonObject_form.put("EquipmentID", equipmentID);
                                    jsonObject_form.put("Model", model);
                                    jsonObject_form.put("ModelID", modelID);
                                    jsonObject_form.put("ModelOther", modelOther);

                                    jsonObject_form.put("SerialNo", serialNo);
                                } else {
                                    // Any other form type gets prefixed keys, including TF, JS, WT
                                    // and types the other overload leaves untouched. For example,
                                    // Form_Id "XY-1" writes "XY_Model".
                                    jsonObject_form.put(formId + "_Equipment", equipment);
                                    jsonObject_form.put(formId + "_EquipmentID", equipmentID);
                                    jsonObject_form.put(formId + "_Model", model);
                                    jsonObject_form.put(formId + "_ModelID", modelID);
                                    jsonObject_form.put(formId + "_ModelOther", modelOther);

                                    jsonObject_form.put(formId + "_SerialNo", serialNo);
                                }

                                // The form file is written before the job list, to the same path
                                // it was read from.
                                FileUtil.writeJsonFile(jsonObject_form.toString(), SdCardFilePaths.getFolderPathOutput(dir) + jobSrNo + "/" + formId + "/" + jobID_Str + "/" + jobID_Str + ".txt");

                                // Keeps the updated entry at its original position in the rebuilt
                                // list.
                                jsonArray.put(jsonObject_job);

                            } else if (jobNo.equalsIgnoreCase(jobSrNo.trim())) {

                                // Handles a change to the Others text only. The form file here
                                // receives the six equipment and model values, including serialNo,
                                // which is unchanged.
                                if (model_str.trim().equalsIgnoreCase("Others")&&!modelOther_str.trim().equalsIgnoreCase(modelOther)) {
                                    jsonObject_job.put("Equipment", equipment);
                                    jsonObject_job.put("EquipmentID", equipmentID);
                                    jsonObject_job.put("Model", model);
                                    jsonObject_job.put("ModelID", modelID);
                                    jsonObject_job.put("ModelOther", modelOther);

                                    String formId = Common.getString(jsonObject_job,"Form_Id");
                                    String[] sArrayFormId = formId.split("-");
                                    formId = sArrayFormId[0];

                                    String jobID_Str = Common.getString(jsonObject_job,"JobID");
                                    JSONObject jsonObject_form = new JSONObject();
                                    String folderPath_job = SdCardFilePaths.getFolderPathOutput(dir) + jobSrNo + "/" + formId + "/" + jobID_Str + "/";
                                    JSONArray formArray;
                                    String fileName = jobID_Str + ".txt";
                                    formArray = FileUtil.readJsonFile(folderPath_job, fileName);
                                    jsonObject_form = formArray.getJSONObject(0);
                                    // Same split between plain and prefixed keys as in the branch
                                    // above.
                                    if (formId.equalsIgnoreCase("CR") || formId.equalsIgnoreCase("PM") || formId.equalsIgnoreCase("NM") || formId.equalsIgnoreCase("FI") || formId.equalsIgnoreCase("RD")||formId.equalsIgnoreCase("RR")||formId.equalsIgnoreCase("DC")) {
                                        jsonObject_form.put("Equipment", equipment);
                                        jsonObject_form.put("EquipmentID", equipmentID);
                                        jsonObject_form.put("Model", model);
                                        jsonObject_form.put("ModelID", modelID);
                                        jsonObject_form.put("ModelOther", modelOther);

                                        jsonObject_form.put("SerialNo", serialNo);
                                    } else {
                                        jsonObject_form.put(formId + "_Equipment", equipment);
                                        jsonObject_form.put(formId + "_EquipmentID", equipmentID);
                                        jsonObject_form.put(formId + "_Model", model);
                                        jsonObject_form.put(formId + "_ModelID", modelID);
                                        jsonObject_form.put(formId + "_ModelOther", modelOther);

                                        jsonObject_form.put(formId + "_SerialNo", serialNo);
                                    }
                                    FileUtil.writeJsonFile(jsonObject_form.toString(), SdCardFilePaths.getFolderPathOutput(dir) + jobSrNo + "/" + formId + "/" + jobID_Str + "/" + jobID_Str + ".txt");
                                }
                                // Appended whether or not the Others text changed, keeping every
                                // entry with this JobNo.
                                jsonArray.put(jsonObject_job);
                            } else
                                jsonArray.put(jsonObject_job);
                        }
                        // Replaces the whole list after all form files are written; entries with
                        // other job numbers are written back as read.
                        FileUtil.writeJsonFile(jsonArray.toString(), SdCardFilePaths.getFolderPathOutput(dir) + "myjobs.txt");
                    }
                }
            }
        } catch (JSONException e) {
            // Form files written earlier in the rebuild stay on disk when a later entry throws,
            // while myjobs.txt keeps its previous content.
            e.printStackTrace();
        }
    }
}
