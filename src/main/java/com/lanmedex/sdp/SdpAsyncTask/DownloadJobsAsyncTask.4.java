package com.lanmedex.sdp.SdpAsyncTask;
import com.lanmedex.sdp.Models.MyJobs;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class DownloadJobsAsyncTask {

    /**
     * Selects the per-user output temp folder through SdCardFilePaths.getFolderPathOutputTemp.
     */
    private String syncUserId;

    /**
     * Returns true only for paths strictly below baseFolder. Throws IOException when a path cannot
     * be canonicalised, and every caller sends that into a catch block.
     */
    private static boolean isInsideFolder(String baseFolder, String path) throws IOException {
        String base = new File(baseFolder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Canonical paths resolve ".." and symbolic links before comparing. The separator is
        // appended so a sibling folder with a longer name is rejected. For example, with base
        // "/out" the prefix is "/out/", so "/out2/a.png" and "/out" itself both return false,
        // while "/out/x/a.png" returns true.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Builds the local Take5 object from the online record plus the job's own fields, renaming
     * keys to the local names. Any failure outside the per-item catches stops filling at that
     * point. The object is still returned, never null, but may be partial.
     */
    private JSONObject getRequiredJsonTakeFiveObject(JSONObject jsonTakeFiveObjOnline, JSONArray pdfTakeFivePhotoImagesList, JSONArray signOffSignatureImages, MyJobs jobListObj){
        JSONObject jsonTakeFiveObj = new JSONObject();
        JSONArray controlAndCommunicateArray = new JSONArray();
        try {
            // Values read from jobListObj come from the local job, not from the online record.
            // This holds even where the online record has a key of a similar name.
            jsonTakeFiveObj.put("Online_ModifiedDate", jobListObj.ModifiedDate);
            jsonTakeFiveObj.put("TF_ModifiedDate", getString(jsonTakeFiveObjOnline, "ModifiedDate"));
            jsonTakeFiveObj.put("TF_ModifiedBy", getString(jsonTakeFiveObjOnline, "ModifiedBy"));
            jsonTakeFiveObj.put("TF_EquipmentID", jobListObj.EquipmentID);
            jsonTakeFiveObj.put("TF_Equipment", getString(jsonTakeFiveObjOnline, "Equipment"));
            jsonTakeFiveObj.put("TF_ModelID", jobListObj.ModelID);
            jsonTakeFiveObj.put("TF_Model", getString(jsonTakeFiveObjOnline, "Model"));
            jsonTakeFiveObj.put("TF_ModelOther", jobListObj.ModelOther);
            jsonTakeFiveObj.put("Subject", jobListObj.Subject);
            jsonTakeFiveObj.put("TF_SerialNo", getString(jsonTakeFiveObjOnline, "SerialNo"));
            jsonTakeFiveObj.put("SMR", jobListObj.SMR);
            jsonTakeFiveObj.put("EngineSerialNo", jobListObj.EngineSerialNo);
            jsonTakeFiveObj.put("TF_Customer_No", getString(jsonTakeFiveObjOnline, "CustomerNo"));
            jsonTakeFiveObj.put("TF_Customer", getString(jsonTakeFiveObjOnline, "Customer"));
            jsonTakeFiveObj.put("ContactName", jobListObj.ContactName);
            jsonTakeFiveObj.put("ContactNumber", jobListObj.ContactNumber);
            jsonTakeFiveObj.put("ContactEmail", jobListObj.ContactEmail);
            jsonTakeFiveObj.put("CustomerLocation", jobListObj.CustomerLocation);
            jsonTakeFiveObj.put("ReportCompletedBy", jobListObj.BranchTechnicians);
            jsonTakeFiveObj.put("JobID", getString(jsonTakeFiveObjOnline, "JobID"));
            jsonTakeFiveObj.put("Form_Id", getString(jsonTakeFiveObjOnline, "FormId"));
            jsonTakeFiveObj.put("JobListID", jobListObj.JobListID);
            jsonTakeFiveObj.put("StatusID", jobListObj.StatusID);
            jsonTakeFiveObj.put("StatusName", jobListObj.StatusName);
            jsonTakeFiveObj.put("TF_ID", getString(jsonTakeFiveObjOnline, "Id"));
            jsonTakeFiveObj.put("TF_CreatedDate", getString(jsonTakeFiveObjOnline, "CreatedDate"));
            jsonTakeFiveObj.put("TF_CreatedBy", getString(jsonTakeFiveObjOnline, "CreatedBy"));
            jsonTakeFiveObj.put("AdHocJobNo", jobListObj.AdHocJobNo);
            jsonTakeFiveObj.put("TF_ServiceSupervisorID", jobListObj.ServiceSupervisorID);
            jsonTakeFiveObj.put("TF_ServiceTechnicianID", jobListObj.ServiceTechnicianID);
            jsonTakeFiveObj.put("ServiceType", jobListObj.ServiceType);
            jsonTakeFiveObj.put("ServiceTypeID", jobListObj.ServiceTypeID);
            jsonTakeFiveObj.put("TF_Branch", jobListObj.Branch);
            jsonTakeFiveObj.put("TF_BranchID", jobListObj.BranchID);
            jsonTakeFiveObj.put("IsWarrantyRequired", jobListObj.IsWarrantyRequired);
            // This takes the part of FormId after the first "-", so "AB-123" gives "123". A FormId
            // with no "-" throws here, and the outer catch then returns the object filled only
            // with the keys put before this line.
            jsonTakeFiveObj.put("TF_JobNumber", getString(jsonTakeFiveObjOnline, "FormId").split("-")[1].trim());
            jsonTakeFiveObj.put("TF_EmployeeName", getString(jsonTakeFiveObjOnline, "EmployeeName"));
            jsonTakeFiveObj.put("AdditionalServiceTechnicianIDs", getString(jsonTakeFiveObjOnline, "AdditionalServiceTechnicianIDs"));
            jsonTakeFiveObj.put("TF_Supervisor", getString(jsonTakeFiveObjOnline, "Supervisor"));
            // The Date field is stored in the format produced by
            // Common.convertDateToStandardFormat, and sign-off dates go through the same
            // conversion.
            jsonTakeFiveObj.put("TF_Date", Common.convertDateToStandardFormat(getString(jsonTakeFiveObjOnline, "Date")));
            jsonTakeFiveObj.put("TF_Time", getString(jsonTakeFiveObjOnline, "Time"));
            jsonTakeFiveObj.put("TF_Task", getString(jsonTakeFiveObjOnline, "Task"));
            jsonTakeFiveObj.put("TF_EyeWash_Val", getString(jsonTakeFiveObjOnline, "ER_EyeWash"));
            jsonTakeFiveObj.put("TF_FireBlanket_Val", getString(jsonTakeFiveObjOnline, "ER_FireBlanket"));
            jsonTakeFiveObj.put("TF_FireExtinguisher_Val", getString(jsonTakeFiveObjOnline, "ER_FireExtinguisher"));
            jsonTakeFiveObj.put("TF_FirstAidKit_Val", getString(jsonTakeFiveObjOnline, "ER_FirstAidKit"));
            jsonTakeFiveObj.put("TF_HeightRescueKit_Val", getString(jsonTakeFiveObjOnline, "ER_HeightRescueKit"));
            jsonTakeFiveObj.put("TF_HVRescueKit_Val", getString(jsonTakeFiveObjOnline, "ER_HVRescueKit"));
            jsonTakeFiveObj.put("TF_Shower_Val", getString(jsonTakeFiveObjOnline, "ER_Shower"));
            jsonTakeFiveObj.put("TF_Forklift_Val", getString(jsonTakeFiveObjOnline, "PL_Forklift"));
            jsonTakeFiveObj.put("TF_RiggerDogman_Val", getString(jsonTakeFiveObjOnline, "PL_RiggerDogman"));
            jsonTakeFiveObj.put("TF_ElevatedWorkPlatform_Val", getString(jsonTakeFiveObjOnline, "PL_ElevatedWorkPlatform"));
            jsonTakeFiveObj.put("TF_OtherPERMITSLICENCES_Val", getString(jsonTakeFiveObjOnline, "PL_Other"));
            jsonTakeFiveObj.put("TF_NotApplicablePERMITSLICENCES_Val", getString(jsonTakeFiveObjOnline, "PL_NotApplicable"));
            jsonTakeFiveObj.put("TF_HazardousHotWork_Val", getString(jsonTakeFiveObjOnline, "JSEA_HazardousHotWork"));
            jsonTakeFiveObj.put("TF_HighVoltage_Val", getString(jsonTakeFiveObjOnline, "JSEA_HighVoltage"));
            jsonTakeFiveObj.put("TF_HighRiskLicenseExcludingForklifts_Val", getString(jsonTakeFiveObjOnline, "JSEA_HighRiskLicense_ExcludingForklifts"));
            jsonTakeFiveObj.put("TF_LiveTesting_Val", getString(jsonTakeFiveObjOnline, "JSEA_LiveTesting"));
            jsonTakeFiveObj.put("TF_WorkatHeightwithHarness_Val", getString(jsonTakeFiveObjOnline, "JSEA_WorkatHeightwithHarness"));
            jsonTakeFiveObj.put("TF_OtherJSEA", getString(jsonTakeFiveObjOnline, "JSEA_Other"));
            jsonTakeFiveObj.put("TF_M_PPE_Val_Boots", getString(jsonTakeFiveObjOnline, "M_PPE_Boots"));
            jsonTakeFiveObj.put("TF_M_PPE_Val_Glasses", getString(jsonTakeFiveObjOnline, "M_PPE_Glasses"));
            jsonTakeFiveObj.put("TF_M_PPE_Val_LongandLong", getString(jsonTakeFiveObjOnline, "M_PPE_LongandLong"));
            jsonTakeFiveObj.put("TF_M_PPE_Val_HiVis", getString(jsonTakeFiveObjOnline, "M_PPE_HiVis"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Gloves", getString(jsonTakeFiveObjOnline, "A_PPE_Gloves"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Faceshield", getString(jsonTakeFiveObjOnline, "A_PPE_FaceShield"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Goggles", getString(jsonTakeFiveObjOnline, "A_PPE_Goggles"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Hearing", getString(jsonTakeFiveObjOnline, "A_PPE_Hearing"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Helmet", getString(jsonTakeFiveObjOnline, "A_PPE_Helmet"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Apron", getString(jsonTakeFiveObjOnline, "A_PPE_Apron"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Dustmask", getString(jsonTakeFiveObjOnline, "A_PPE_DustMask"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Respirator", getString(jsonTakeFiveObjOnline, "A_PPE_Respirator"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Fullface", getString(jsonTakeFiveObjOnline, "A_PPE_FullFace"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_SCBA", getString(jsonTakeFiveObjOnline, "A_PPE_SCBA"));
            jsonTakeFiveObj.put("TF_A_PPE_Val_Welding", getString(jsonTakeFiveObjOnline, "A_PPE_Welding"));
            jsonTakeFiveObj.put("TF_OtherPPE", getString(jsonTakeFiveObjOnline, "A_PPE_Others"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c1_yes_Val", getString(jsonTakeFiveObjOnline, "FR_FitForWork"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c2_yes_Val", getString(jsonTakeFiveObjOnline, "FR_IsolateSourcesEnergy"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c3_yes_Val", getString(jsonTakeFiveObjOnline, "FR_UnderstandWorkScope"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c4_yes_Val", getString(jsonTakeFiveObjOnline, "FR_DocumentedAndSafe"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c5_yes_Val", getString(jsonTakeFiveObjOnline, "FR_RequiredSkills"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c6_yes_Val", getString(jsonTakeFiveObjOnline, "FR_ToolsRightForJob"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c7_yes_Val", getString(jsonTakeFiveObjOnline, "FR_SafeAccess"));
            jsonTakeFiveObj.put("TF_FUNDAMENTALREQUIREMENTS_c8_yes_Val", getString(jsonTakeFiveObjOnline, "FR_CommunicatedToOthers"));
            // "true" -> "1", "false" -> "0", anything else -> ""
            String isSupervisorReviewRequested = getString(jsonTakeFiveObjOnline, "IsSupervisorReviewRequested");
            if (isSupervisorReviewRequested.equalsIgnoreCase("true")) {
                jsonTakeFiveObj.put("IsSupervisorReviewRequested", "1");
            } else if (isSupervisorReviewRequested.equalsIgnoreCase("false")) {
                jsonTakeFiveObj.put("IsSupervisorReviewRequested", "0");
            } else {
                jsonTakeFiveObj.put("IsSupervisorReviewRequested", "");
            }

            jsonTakeFiveObj.put("IoE_LiveTestingPerformed", getString(jsonTakeFiveObjOnline, "IoE_LiveTestingPerformed"));
            jsonTakeFiveObj.put("IoE_StoredEnergyIsolationRequired", getString(jsonTakeFiveObjOnline, "IoE_StoredEnergyIsolationRequired"));
            jsonTakeFiveObj.put("IoE_Comments", getString(jsonTakeFiveObjOnline, "IoE_Comments"));
            jsonTakeFiveObj.put("FP_WorkAtHeight", getString(jsonTakeFiveObjOnline, "FP_WorkAtHeight"));
            jsonTakeFiveObj.put("FP_SafeAccessToWorkArea", getString(jsonTakeFiveObjOnline, "FP_SafeAccessToWorkArea"));
            jsonTakeFiveObj.put("FP_PointsofContactMaintained", getString(jsonTakeFiveObjOnline, "FP_PointsofContactMaintained"));
            jsonTakeFiveObj.put("FP_WorkOnElevatedAreas", getString(jsonTakeFiveObjOnline, "FP_WorkOnElevatedAreas"));
            jsonTakeFiveObj.put("FP_ItemFallFromHeight", getString(jsonTakeFiveObjOnline, "FP_ItemFallFromHeight"));
            jsonTakeFiveObj.put("FP_FallPreventionSystem", getString(jsonTakeFiveObjOnline, "FP_FallPreventionSystem"));
            jsonTakeFiveObj.put("FP_Comments", getString(jsonTakeFiveObjOnline, "FP_Comments"));

            jsonTakeFiveObj.put("LL_LiftingShiftingLoads", getString(jsonTakeFiveObjOnline, "LL_LiftingShiftingLoads"));
            jsonTakeFiveObj.put("LL_LiftNonRoutine", getString(jsonTakeFiveObjOnline, "LL_LiftNonRoutine"));
            jsonTakeFiveObj.put("LL_Comments", getString(jsonTakeFiveObjOnline, "LL_Comments"));

            jsonTakeFiveObj.put("TL_UsingTools", getString(jsonTakeFiveObjOnline, "TL_UsingTools"));
            jsonTakeFiveObj.put("TL_Comments", getString(jsonTakeFiveObjOnline, "TL_Comments"));

            jsonTakeFiveObj.put("HS_ChemicalsUsed", getString(jsonTakeFiveObjOnline, "HS_ChemicalsUsed"));
            jsonTakeFiveObj.put("HS_Comments", getString(jsonTakeFiveObjOnline, "HS_Comments"));

            jsonTakeFiveObj.put("OH_Environmental", getString(jsonTakeFiveObjOnline, "OH_Environmental"));
            jsonTakeFiveObj.put("OH_Noise", getString(jsonTakeFiveObjOnline, "OH_Noise"));
            jsonTakeFiveObj.put("OH_Physical", getString(jsonTakeFiveObjOnline, "OH_Physical"));
            jsonTakeFiveObj.put("OH_SlipTrip", getString(jsonTakeFiveObjOnline, "OH_SlipTrip"));
            jsonTakeFiveObj.put("OH_Vehicles", getString(jsonTakeFiveObjOnline, "OH_Vehicles"));
            jsonTakeFiveObj.put("OH_Comments", getString(jsonTakeFiveObjOnline, "OH_Comments"));

            jsonTakeFiveObj.put("IoE_LiveTestingPerformed_Comment", getString(jsonTakeFiveObjOnline, "IoE_LiveTestingPerformed_Comment"));
            jsonTakeFiveObj.put("IoE_StoredEnergyIsolationRequired_Comment", getString(jsonTakeFiveObjOnline, "IoE_StoredEnergyIsolationRequired_Comment"));
            jsonTakeFiveObj.put("FP_SafeAccessToWorkArea_Comment", getString(jsonTakeFiveObjOnline, "FP_SafeAccessToWorkArea_Comment"));
            jsonTakeFiveObj.put("FP_PointsofContactMaintained_Comment", getString(jsonTakeFiveObjOnline, "FP_PointsofContactMaintained_Comment"));
            jsonTakeFiveObj.put("FP_WorkOnElevatedAreas_Comment", getString(jsonTakeFiveObjOnline, "FP_WorkOnElevatedAreas_Comment"));
            jsonTakeFiveObj.put("FP_WorkAtHeight_Comment", getString(jsonTakeFiveObjOnline, "FP_WorkAtHeight_Comment"));
            jsonTakeFiveObj.put("FP_ItemFallFromHeight_Comment", getString(jsonTakeFiveObjOnline, "FP_ItemFallFromHeight_Comment"));
            jsonTakeFiveObj.put("FP_FallPreventionSystem_Comment", getString(jsonTakeFiveObjOnline, "FP_FallPreventionSystem_Comment"));
            jsonTakeFiveObj.put("LL_LiftingShiftingLoads_Comment", getString(jsonTakeFiveObjOnline, "LL_LiftingShiftingLoads_Comment"));
            jsonTakeFiveObj.put("LL_LiftNonRoutine_Comment", getString(jsonTakeFiveObjOnline, "LL_LiftNonRoutine_Comment"));
            jsonTakeFiveObj.put("TL_UsingTools_Comment", getString(jsonTakeFiveObjOnline, "TL_UsingTools_Comment"));
            jsonTakeFiveObj.put("HS_ChemicalsUsed_Comment", getString(jsonTakeFiveObjOnline, "HS_ChemicalsUsed_Comment"));

            jsonTakeFiveObj.put("IoE_MachineIsolationRequired", getString(jsonTakeFiveObjOnline, "IoE_MachineIsolationRequired"));
            jsonTakeFiveObj.put("IoE_MachineIsolationRequired_Comment", getString(jsonTakeFiveObjOnline, "IoE_MachineIsolationRequired_Comment"));
            jsonTakeFiveObj.put("VerificationEmployeeList", getString(jsonTakeFiveObjOnline, "VerifierName"));

            jsonTakeFiveObj.put("TF_ASKYOURSELF_c1_yes_Val", getString(jsonTakeFiveObjOnline, "AY_TaskPerformedSafely"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c2_yes_Val", getString(jsonTakeFiveObjOnline, "AY_JSEACompleted"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c3_yes_Val", getString(jsonTakeFiveObjOnline, "AY_LicencesCurrent"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c4_yes_Val", getString(jsonTakeFiveObjOnline, "AY_EyesOnTask"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c5_yes_Val", getString(jsonTakeFiveObjOnline, "AY_MindOnJob"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c6_yes_Val", getString(jsonTakeFiveObjOnline, "AY_EmergencyEquipAccessible"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c7_yes_Val", getString(jsonTakeFiveObjOnline, "AY_AllControlsInPlace"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c8_yes_Val", getString(jsonTakeFiveObjOnline, "AY_RiskLowAsPossible"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c9_yes_Val", getString(jsonTakeFiveObjOnline, "AY_PrestartVehicleCheckCompleted"));
            jsonTakeFiveObj.put("TF_ASKYOURSELF_c10_yes_Val", getString(jsonTakeFiveObjOnline, "AY_RemoteJourneyPlanCompleted"));
            jsonTakeFiveObj.put("TimeTaken", getString(jsonTakeFiveObjOnline, "TimeTaken"));
            jsonTakeFiveObj.put("SignoffComments", getString(jsonTakeFiveObjOnline, "SignoffComments"));
            jsonTakeFiveObj.put("OH_OtherHazards", getString(jsonTakeFiveObjOnline, "OH_OtherHazards"));
            jsonTakeFiveObj.put("OH_OtherHazards_Comment", getString(jsonTakeFiveObjOnline, "OH_OtherHazards_Comment"));
            jsonTakeFiveObj.put("OE_OperateEquipment", getString(jsonTakeFiveObjOnline, "OE_OperateEquipment"));
            jsonTakeFiveObj.put("OE_Comment", getString(jsonTakeFiveObjOnline, "OE_Comment"));
            jsonTakeFiveObj.put("CSA_ConfinedSpaceExclusion", getString(jsonTakeFiveObjOnline, "CSA_ConfinedSpaceExclusion"));
            jsonTakeFiveObj.put("CSA_ConfinedSpaceExclusion_Comment", getString(jsonTakeFiveObjOnline, "CSA_ConfinedSpaceExclusion_Comment"));
            jsonTakeFiveObj.put("CSA_Comment", getString(jsonTakeFiveObjOnline, "CSA_Comment"));

            jsonTakeFiveObj.put("JSEA_CompletedOptions", getString(jsonTakeFiveObjOnline, "JSEA_CompletedOptions"));

            JSONObject controlCommunicateObj;
            JSONArray onlineControlCommunicateArray=new JSONArray();
            // getJSONArray throws when the key is missing. That skips the controls, the comments
            // and the sign-offs together, and the method returns without any of the three arrays.
            onlineControlCommunicateArray = jsonTakeFiveObjOnline.getJSONArray("Take5_ControlandCommunicate");
            for (int i = 0; i < onlineControlCommunicateArray.length(); i++) {
                controlCommunicateObj = new JSONObject();
                // Only this record is lost on failure; the other control rows are still added.
                try {
                    JSONObject getRecord = onlineControlCommunicateArray.getJSONObject(i);
                    JSONObject controlCommunicateRecordObj = new JSONObject();
                    controlCommunicateRecordObj.put("cGroup", getString(getRecord, "TF_Group"));
                    controlCommunicateRecordObj.put("cHazard", getString(getRecord, "HazardDetail"));
                    controlCommunicateRecordObj.put("cControl", getString(getRecord, "Control"));
                    controlAndCommunicateArray.put(controlCommunicateRecordObj);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            jsonTakeFiveObj.put("TF_ControlCommunicate_Array", controlAndCommunicateArray);

            JSONObject pdfTakeFivePhotoImageObj;
            String ImageName="";
            String jobNumberForg="";
            String jobNumberForFormID="";
            // FormId is split into two folder names. "AB-123" gives jobNumberForg "123" and
            // jobNumberForFormID "AB". Output files go to <outputTemp>/123/AB/<JobID>/Images/...,
            // with the second part placed before the first.
            jobNumberForg = getString(jsonTakeFiveObjOnline,"FormId").split("-")[1].trim();

            jobNumberForFormID = getString(jsonTakeFiveObjOnline,"FormId").split("-")[0].trim();
            JSONArray takeFiveArray=new JSONArray();
            // a failure here aborts the rest of the conversion (handled by the outer catch)
            for (int i = 0; i < pdfTakeFivePhotoImagesList.length(); i++) {
                ImageName="";
                pdfTakeFivePhotoImageObj = new JSONObject();
                JSONObject getRecord = pdfTakeFivePhotoImagesList.getJSONObject(i);
                JSONObject commentObject = new JSONObject();
                commentObject.put("FormId", getString(jsonTakeFiveObjOnline, "FormId"));

                commentObject.put("JobID", getString(getRecord, "JobID"));
                commentObject.put("Comment", getString(getRecord, "Comment"));

                // Names follow the position in the list, not CommentsID, so two comments with the
                // same QuestionID still get distinct files. For example, QuestionID "12" at
                // position 3 gives "12_Image_3.png", and an empty QuestionID gives
                // "TF_Comment_3.png".
                int imageIndex=i;
                if(getString(getRecord, "QuestionID").isEmpty()){
                    ImageName="TF_Comment_";
                }else {
                    ImageName=getString(getRecord, "QuestionID")+"_Image_";
                }
                // Only the last segment of the server "Path" is used, and it is looked up in the
                // tempImages folder. With no "/" in Path, lastIndexOf returns -1 and the whole
                // string is used as the file name.
                String sdCardImagePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"+getString(getRecord, "Path").substring(getString(getRecord, "Path").lastIndexOf("/")+1);
                // getRecord.getString throws when JobID is missing, unlike the getString helper
                // used elsewhere. That failure ends the whole conversion through the outer catch.
                String imageNamePathOut=SdCardFilePaths.getFolderPathOutputTemp(syncUserId)+jobNumberForg+"/"+jobNumberForFormID+"/"+getRecord.getString("JobID")+"/Images/Comments/"+ImageName+""+imageIndex+".png";

                // The target path is built from FormId and JobID taken from the record, so the
                // copy only happens when the resolved target still lies under this user's output
                // temp folder. Otherwise, or when the source file is absent, ImageName is left
                // empty and nothing is copied.
                if(FileUtil.isFileExist(sdCardImagePath) && isInsideFolder(SdCardFilePaths.getFolderPathOutputTemp(syncUserId), imageNamePathOut)){
                    commentObject.put("ImageName", ImageName+""+imageIndex+".png");
                    FileUtil.copyFile(sdCardImagePath,imageNamePathOut);

                }else{
                    commentObject.put("ImageName", "");
                }

                // Image is always left empty; the picture is referred to only by ImageName and the
                // copied file.
                commentObject.put("Image", "");
                commentObject.put("CommentsID", getString(getRecord, "CommentsID"));
                commentObject.put("QuestionID", getString(getRecord, "QuestionID"));
                takeFiveArray.put(commentObject);
            }
            jsonTakeFiveObj.put("TF_Comments", takeFiveArray);
            JSONArray takeFiveSignOrArray=new JSONArray();
            JSONObject signatureObj = new JSONObject();
            for (int i = 0; i < signOffSignatureImages.length(); i++) {
                signatureObj = new JSONObject();
                // a failing signature is skipped, the others are still added
                try{
                    JSONObject getRecord = signOffSignatureImages.getJSONObject(i);
                    // The number is the position in the input list, so a signature skipped by the
                    // catch below leaves a gap. For example, if record 1 fails, the files are
                    // SignatureThumbnail_0.png and SignatureThumbnail_2.png.
                    String signImgName="SignatureThumbnail_"+i+".png";
                    JSONObject signOfObject = new JSONObject();

                    signOfObject.put("Name", getString(getRecord, "Name"));
                    signOfObject.put("Position", getString(getRecord, "Position"));
                    signOfObject.put("Employer", getString(getRecord, "Employer"));
                    signOfObject.put("Date", Common.convertDateToStandardFormat(getString(getRecord, "Date")));
                    // As with comment images, only the file name after the last "/" is kept, and
                    // it is looked up in tempSignoff.
                    String signSdCardPath = SdCardFilePaths.SD_CARD_TEMP_PATH+"tempSignoff/"+getString(getRecord, "Path").substring(getString(getRecord, "Path").lastIndexOf("/")+1);

                    // Every signature goes under the Take5 record's own FormId and JobID, not one
                    // from the signature record. A missing key throws and drops only this
                    // signature.
                    String signatureImgPathOutput = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)+jsonTakeFiveObjOnline.getString("FormId").split("-")[1].trim()+"/"+jsonTakeFiveObjOnline.getString("FormId").split("-")[0].trim()+"/"+jsonTakeFiveObjOnline.getString("JobID")+"/Images/Signatures/"+signImgName;

                    if(FileUtil.isFileExist(signSdCardPath) && isInsideFolder(SdCardFilePaths.getFolderPathOutputTemp(syncUserId), signatureImgPathOutput)){
                        signOfObject.put("Signature", signImgName);
                        FileUtil.copyFile(signSdCardPath,signatureImgPathOutput);
                    }else{
                        signOfObject.put("Signature", "");
                    }

                    takeFiveSignOrArray.put(signOfObject);
                }catch (Throwable e){
                    e.printStackTrace();

                }
            }
            jsonTakeFiveObj.put("TF_Sign_Off", takeFiveSignOrArray);

        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Callers get the same object on success and on failure; the only sign of failure is the
        // missing keys and the printed stack trace.
        return jsonTakeFiveObj;
    }

}
