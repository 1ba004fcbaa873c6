package com.lanmedex.sdp.SdpAsyncTask;

import com.lanmedex.sdp.Models.MyJobs;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadJobsAsyncTask
{
    /**
     * This selects the per-user output temp folder that every copied signature and document must
     * stay inside.
     */
    private String syncUserId;

    private static boolean isInsideFolder(String folder, String path) throws IOException
    {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Canonical paths resolve ".." and symbolic links before comparing. The separator is
        // appended so that a base of "/out" does not also accept "/outOther/x".
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /*
     * Builds the JSEA request object from the form JSON and the job data, copying the
     * referenced documents and sign-off signature images into the temporary output folder.
     */
    private JSONObject getRequiredJsonJSEAObject(JSONObject jsonFormItem, JSONArray signOffs, JSONArray docs, MyJobs form)
    {
        // Every failure below is caught and printed, so the caller always receives a non-null
        // object, possibly missing later keys.
        JSONObject jobSheetObj = new JSONObject();
        try {
            jobSheetObj.put("Online_ModifiedDate", form.ModifiedDate);
            jobSheetObj.put("JS_ModifiedDate", getString(jsonFormItem, "ModifiedDate"));
            jobSheetObj.put("JS_ModifiedBy", getString(jsonFormItem, "ModifiedBy"));
            jobSheetObj.put("JS_EquipmentID", form.EquipmentID);
            jobSheetObj.put("JS_Equipment", getString(jsonFormItem, "Equipment"));
            jobSheetObj.put("JS_ModelID", form.ModelID);
            jobSheetObj.put("JS_Model", getString(jsonFormItem, "Model"));
            jobSheetObj.put("JS_ModelOther", form.ModelOther);
            jobSheetObj.put("Subject", form.Subject);
            jobSheetObj.put("JS_SerialNo", getString(jsonFormItem, "SerialNo"));
            jobSheetObj.put("SMR", form.SMR);
            jobSheetObj.put("EngineSerialNo", form.EngineSerialNo);
            jobSheetObj.put("JS_Customer_No", getString(jsonFormItem, "CustomerNo"));
            jobSheetObj.put("JS_Customer", getString(jsonFormItem, "Customer"));
            jobSheetObj.put("ContactName", form.ContactName);
            jobSheetObj.put("ContactNumber", form.ContactNumber);
            jobSheetObj.put("ContactEmail", form.ContactEmail);
            jobSheetObj.put("CustomerLocation", form.CustomerLocation);
            jobSheetObj.put("ReportCompletedBy", form.BranchTechnicians);
            jobSheetObj.put("JobID", getString(jsonFormItem, "JobID"));
            jobSheetObj.put("JobListID", form.JobListID);
            jobSheetObj.put("Form_Id", getString(jsonFormItem, "FormId").trim());
            jobSheetObj.put("StatusID", form.StatusID);
            jobSheetObj.put("StatusName", form.StatusName);
            jobSheetObj.put("JS_ID", getString(jsonFormItem, "Id"));
            jobSheetObj.put("JS_CreatedDate", getString(jsonFormItem, "CreatedDate"));
            jobSheetObj.put("JS_CreatedBy", getString(jsonFormItem, "CreatedBy"));
            jobSheetObj.put("JS_ServiceSupervisorID", form.ServiceSupervisorID);
            jobSheetObj.put("JS_ServiceTechnicianID", form.ServiceTechnicianID);
            jobSheetObj.put("ServiceType", form.ServiceType);
            jobSheetObj.put("ServiceTypeID", form.ServiceTypeID);
            jobSheetObj.put("JS_Branch", form.Branch);
            jobSheetObj.put("JS_BranchID", form.BranchID);
            jobSheetObj.put("IsWarrantyRequired", form.IsWarrantyRequired);
            jobSheetObj.put("JS_EmployeeName", form.Technician);
            jobSheetObj.put("JS_Supervisor", form.Supervisor);
            jobSheetObj.put("Take5JSEARequired_ID", getString(jsonFormItem, "Take5ID"));
            jobSheetObj.put("JS_JobDescription", getString(jsonFormItem, "JobDescription"));
            // The job number is the trimmed part after the first "-" in FormId, so "X - 42" gives
            // "42". A FormId without "-" throws here, and the outer catch then returns the object
            // holding only the keys put above.
            jobSheetObj.put("JS_JobNumber", getString(jsonFormItem, "FormId").split("-")[1].trim());
            jobSheetObj.put("JS_Location", getString(jsonFormItem, "Location"));
            jobSheetObj.put("JS_InitiatedBy", getString(jsonFormItem, "InitiatedBy"));
            jobSheetObj.put("JS_I_Position", getString(jsonFormItem, "InitiatedBy_Position"));
            jobSheetObj.put("JS_ReviewedBy", getString(jsonFormItem, "ReviewedBy"));
            jobSheetObj.put("JS_R_Position", getString(jsonFormItem, "ReviewedBy_Position"));
            // The three date fields and the sign-off dates go through the same conversion, so all
            // of them share one output format.
            jobSheetObj.put("JS_Date", Common.convertDateToStandardFormat(getString(jsonFormItem, "Date")));
            jobSheetObj.put("JS_ValidPeriod_Hours", getString(jsonFormItem, "ValidPeriod_Hrs"));
            jobSheetObj.put("JS_ValidPeriod_Date_From", Common.convertDateToStandardFormat(getString(jsonFormItem, "ValidPeriod_Start")));
            jobSheetObj.put("JS_ValidPeriod_Date_To", Common.convertDateToStandardFormat(getString(jsonFormItem, "ValidPeriod_End")));
            //check permits
            jobSheetObj.put("JS_PERMITSc1_Val", getString(jsonFormItem, "P_Workatheight"));
            jobSheetObj.put("JS_PERMITSc2_Val", getString(jsonFormItem, "P_Hotwork"));
            jobSheetObj.put("JS_PERMITSc3_Val", getString(jsonFormItem, "P_Confinedspace"));
            jobSheetObj.put("JS_PERMITSc4_Val", getString(jsonFormItem, "P_ATCW"));
            jobSheetObj.put("JS_PERMITSc5_Val", getString(jsonFormItem, "P_PTW"));
            //check licences
            jobSheetObj.put("JS_LICENSESc1_Val", getString(jsonFormItem, "L_MobilePlant_MovetoTest"));
            jobSheetObj.put("JS_LICENSESc2_Val", getString(jsonFormItem, "L_Dogman"));
            jobSheetObj.put("JS_LICENSESc3_Val", getString(jsonFormItem, "L_Rigger"));
            jobSheetObj.put("JS_LICENSESc4_Val", getString(jsonFormItem, "L_Highrisk"));
            jobSheetObj.put("JS_LICENSES_Other", getString(jsonFormItem, "L_Other"));
            //check ppe
            //Mandatory
            jobSheetObj.put("JS_M_PPE_Val_Boots", getString(jsonFormItem, "M_PPE_Boots"));
            jobSheetObj.put("JS_M_PPE_Val_Glasses", getString(jsonFormItem, "M_PPE_Glasses"));
            jobSheetObj.put("JS_M_PPE_Val_LongandLong", getString(jsonFormItem, "M_PPE_LongandLong"));
            jobSheetObj.put("JS_M_PPE_Val_HiVis", getString(jsonFormItem, "M_PPE_HiVis"));
            //Additional
            jobSheetObj.put("JS_A_PPE_Val_Gloves", getString(jsonFormItem, "A_PPE_Gloves"));
            jobSheetObj.put("JS_A_PPE_Val_FaceShield", getString(jsonFormItem, "A_PPE_FaceShield"));
            jobSheetObj.put("JS_A_PPE_Val_Hanging", getString(jsonFormItem, "A_PPE_Hanging"));
            jobSheetObj.put("JS_A_PPE_Val_Hearing", getString(jsonFormItem, "A_PPE_Hearing"));
            jobSheetObj.put("JS_A_PPE_Val_Helmet", getString(jsonFormItem, "A_PPE_Helmet"));
            jobSheetObj.put("JS_A_PPE_Val_Apron", getString(jsonFormItem, "A_PPE_Apron"));
            jobSheetObj.put("JS_A_PPE_Val_Dustmask", getString(jsonFormItem, "A_PPE_DustMask"));
            jobSheetObj.put("JS_A_PPE_Val_Respirator", getString(jsonFormItem, "A_PPE_Respirator"));
            jobSheetObj.put("JS_A_PPE_Val_Fullface", getString(jsonFormItem, "A_PPE_FullFace"));
            jobSheetObj.put("JS_A_PPE_Val_SCBA", getString(jsonFormItem, "A_PPE_SCBA"));
            jobSheetObj.put("JS_A_PPE_Val_Welding", getString(jsonFormItem, "A_PPE_Welding"));
            jobSheetObj.put("JS_A_PPE_Other", getString(jsonFormItem, "A_PPE_Others"));
            //Personal qualification/s required to carry out the job:
            jobSheetObj.put("JS_PersonalQualifications", getString(jsonFormItem, "PersonalQualifications"));
            //JSON Array of Safe Work Method/Steps:
            JSONArray riskScoreItems = new JSONArray();
            //JSON Array of documents Referenced:
            JSONArray referencedDocsItems = new JSONArray();
            //JSON Array of Sign off:
            JSONObject tempObj;
            JSONArray signOffsItems = new JSONArray();
            try {
                //parse for Safe Work Method/Steps:
                JSONArray workDetailsItems = jsonFormItem.getJSONArray("JSEA_Items");
                for (int i = 0; i < workDetailsItems.length(); i++) {
                    tempObj = new JSONObject();
                    try {
                        JSONObject workDetailsObj = workDetailsItems.getJSONObject(i);
                        JSONObject obj = new JSONObject();
                        obj.put("JobRequirements", getString(workDetailsObj, "JobRequirements"));
                        obj.put("Hazards", getString(workDetailsObj, "Hazards"));
                        obj.put("RiskScore_L", getString(workDetailsObj, "RiskScoreL"));
                        obj.put("RiskScore_C", getString(workDetailsObj, "RiskScoreC"));
                        obj.put("RiskScore_RR", getString(workDetailsObj, "RiskScoreRR"));
                        obj.put("SafeWorkMethod", getString(workDetailsObj, "SafeWorkMethod"));

                        // The control types are joined in this fixed order with ", ". Elimination
                        // and PPE set gives "Elimination, PPE", and none set gives "". Only a
                        // trimmed, case-insensitive "true" counts.
                        String controlType = "";
                        if (getString(workDetailsObj, "CT_Elimination").trim().equalsIgnoreCase("true"))
                            controlType += "Elimination";
                        if (getString(workDetailsObj, "CT_Substitute").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "Substitute";
                        }
                        if (getString(workDetailsObj, "CT_Isolate").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "Isolate";
                        }
                        if (getString(workDetailsObj, "CT_Engineering").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "Engineering";
                        }
                        if (getString(workDetailsObj, "CT_Administration").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "Administration";
                        }
                        if (getString(workDetailsObj, "CT_PPE").trim().equalsIgnoreCase("true")) {
                            if (controlType.length() > 0)
                                controlType += ", ";
                            controlType += "PPE";
                        }

                        obj.put("ControlType", controlType);
                        obj.put("ResidualRisk_L", getString(workDetailsObj, "ResidualRiskL"));
                        obj.put("ResidualRisk_C", getString(workDetailsObj, "ResidualRiskC"));
                        obj.put("ResidualRisk_RR", getString(workDetailsObj, "ResidualRiskRR"));
                        riskScoreItems.put(obj);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }

                //parse for all 'Sign off:'
                for (int i = 0; i < signOffs.length(); i++) {
                    tempObj = new JSONObject();
                    try {
                        JSONObject signOffsObj = signOffs.getJSONObject(i);
                        JSONObject obj = new JSONObject();
                        obj.put("Name", getString(signOffsObj, "Name"));
                        obj.put("Position", getString(signOffsObj, "Position"));
                        obj.put("Employer", getString(signOffsObj, "Employer"));
                        obj.put("Date", Common.convertDateToStandardFormat(getString(signOffsObj, "Date")));
                        // Only the text after the last "/" of Path is used. The image is therefore
                        // looked up by file name alone in tempImages.
                        String tempFile = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(signOffsObj, "Path").substring(getString(signOffsObj, "Path").lastIndexOf("/") + 1);
                        // The destination is outputTemp/<FormId part after "-">/<part before
                        // "-">/<JobID>/images/. It uses jsonFormItem.getString, which throws when
                        // a key is absent, so that sign-off is dropped from the list.
                        String destFile = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonFormItem.getString("FormId").split("-")[1].trim() + "/" + jsonFormItem.getString("FormId").split("-")[0].trim() + "/" + jsonFormItem.getString("JobID") + "/images/JSEASignThumbnail_" + i + ".png";
                        if (!isInsideFolder(SdCardFilePaths.getFolderPathOutputTemp(syncUserId), destFile))
                            throw new IOException("Invalid signature destination: " + destFile);
                        // A missing source image still keeps the sign-off entry, with an empty
                        // Signature.
                        if (FileUtil.isFileExist(tempFile)) {
                            // The file name uses the loop index, so the names match the sign-off
                            // order. A skipped entry leaves a gap in the numbering, for example 0
                            // and 2.
                            obj.put("Signature", "JSEASignThumbnail_" + i + ".png");
                            FileUtil.copyFile(tempFile, destFile);
                        } else
                            obj.put("Signature", "");
                        signOffsItems.put(obj);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                //parse for all 'Documents Referenced'
                JSONObject docsObj;
                JSONObject obj;
                String tempFile;
                // This folder is built outside the per-document try. If FormId or JobID is
                // unusable, the documents are skipped, and so are the three array puts and the
                // temp cleanup below.
                String destFolder = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonFormItem.getString("FormId").split("-")[1].trim() + "/" + jsonFormItem.getString("FormId").split("-")[0].trim() + "/" + jsonFormItem.getString("JobID") + "/doc/";
                FileUtil.createDirectoriesInSDCard(destFolder);
                for (int i = 0; i < docs.length(); i++) {
                    tempObj = new JSONObject();
                    try {
                        docsObj = docs.getJSONObject(i);
                        obj = new JSONObject();
                        String fileName = getString(docsObj, "Name");
                        tempFile = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempDocs/" + getString(docsObj, "Path").substring(getString(docsObj, "Path").lastIndexOf("/") + 1);
                        String destFile = destFolder + fileName;
                        // The document name comes from the input, so the resolved file must stay
                        // inside both the doc folder and the user's output temp root. Otherwise
                        // this entry is skipped.
                        if (!isInsideFolder(destFolder, destFile) || !isInsideFolder(SdCardFilePaths.getFolderPathOutputTemp(syncUserId), destFile))
                            throw new IOException("Invalid document name: " + fileName);
                        obj.put("fileName", fileName);
                        try {
                            // The file type is the second dot-separated part, so "report.pdf"
                            // gives "pdf". A name without a dot throws, and the type becomes "".
                            String[] nameSpl = fileName.split("\\.");
                            obj.put("fileType", nameSpl[1]);
                        } catch (Throwable e) {
                            obj.put("fileType", "");
                        }
                        // The copy happens after the path check and after the name fields are set.
                        // If the copy throws, the document is left out of the list.
                        FileUtil.copyFile(tempFile, destFile);
                        referencedDocsItems.put(obj);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                jobSheetObj.put("JS_Risk_Score", riskScoreItems);
                jobSheetObj.put("JS_Referenced_Docs", referencedDocsItems);
                jobSheetObj.put("JS_Sign_Off", signOffsItems);
                // This runs only after every copy has been attempted, and only when nothing above
                // escaped the per-item catches. Any earlier failure leaves the temp folder in
                // place.
                FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + "temp"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The returned object may be partial. Keys are added in order until the first failure that
        // is not handled per item.
        return jobSheetObj;
    }
}
