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
     * Picks the per-user output temp folder that every copied file goes under.
     */
    private String syncUserId;

    /**
     * Builds the final inspection JSON for a downloaded job and copies its comment images,
     * cover image, documents and signatures into the job's output folder.
     */
    private JSONObject getRequiredJsonFinalInspection(JSONObject parent, final JSONArray mArrayFIR_CommentsImages, final JSONArray mArrayFIR_Docs, final JSONArray mArraySignature, MyJobs myjobs){

        JSONObject FinalInspObj;
        JSONArray mNewArrayFIR_Comments;

        // Created before the try so the method can always return an object.
        FinalInspObj = new JSONObject();				mNewArrayFIR_Comments = new JSONArray();

        try{
            FinalInspObj.put("JobID", getString(parent, "JobID"));
            FinalInspObj.put("JobListID", myjobs.JobListID);
            FinalInspObj.put("StatusID", myjobs.StatusID);
            FinalInspObj.put("StatusName", myjobs.StatusName);
            FinalInspObj.put("FIR_ID", getString(parent, "Id"));
            FinalInspObj.put("ModifiedDate", getString(parent, "ModifiedDate"));
            FinalInspObj.put("ModifiedBy", getString(parent, "ModifiedBy"));
            FinalInspObj.put("Online_ModifiedDate", myjobs.ModifiedDate);
            FinalInspObj.put("CreatedDate", getString(parent, "CreatedDate"));
            FinalInspObj.put("CreatedBy", getString(parent, "CreatedBy"));
            FinalInspObj.put("EngineSerialNo", getString(parent, "EngineSerialNo"));
            FinalInspObj.put("ServiceSupervisorID", myjobs.ServiceSupervisorID);
            FinalInspObj.put("ServiceSupervisor", myjobs.Supervisor);
            FinalInspObj.put("ContactName", getString(parent, "ContactName"));
            FinalInspObj.put("ContactNo", getString(parent, "ContactNo"));
            FinalInspObj.put("AdHocJobNo", getString(parent, "AdHocJobNo"));
            FinalInspObj.put("FIR_check_jobIsResubmit", getString(parent, "FIR_check_jobIsResubmit"));
            FinalInspObj.put("SelectedServiceCheck", getString(parent, "SelectedServiceCheck"));
            FinalInspObj.put("Subject", getString(parent, "Subject"));
            FinalInspObj.put("isSentToSup_OneTwoThree", myjobs.isSentToSup_OneTwoThree);
            FinalInspObj.put("isSentToRental_OneTwo", myjobs.isSentToRental_OneTwo);
            FinalInspObj.put("isSentToRental_FromSup_OneTwoThree", myjobs.isSentToRental_FromSup_OneTwoThree);
            FinalInspObj.put("isEstimatorSubmission", myjobs.isEstimatorSubmission);

            // FormId must contain "-". Part [1] is the job number and part [0] is the outer folder
            // name, so "ABC-123" gives JobNo "123" and output paths ".../123/ABC/<JobID>/...".
            // Without a "-" the index fails and the outer catch returns the object filled only up
            // to this point.
            FinalInspObj.put("JobNo", getString(parent, "FormId").split("-")[1].trim());
            FinalInspObj.put("FormId", getString(parent, "FormId").trim());
            FinalInspObj.put("CustomerName", getString(parent, "CustomerName"));
            FinalInspObj.put("MachineLocation", getString(parent, "MachineLocation"));
            FinalInspObj.put("Baseplan_Agreement_No", getString(parent, "Baseplan_Agreement_No"));
            FinalInspObj.put("Report_Completed_By", getString(parent, "Report_Completed_By"));
            FinalInspObj.put("ContactEmail", getString(parent, "ContactEmail"));
            FinalInspObj.put("EquipmentID", myjobs.EquipmentID);
            FinalInspObj.put("Equipment", getString(parent, "Equipment"));
            FinalInspObj.put("ModelID", myjobs.ModelID);
            FinalInspObj.put("Model", getString(parent, "Model"));
            FinalInspObj.put("ModelOther", myjobs.ModelOther);
            FinalInspObj.put("SerialNo", getString(parent, "SerialNo"));
            FinalInspObj.put("SMR", getString(parent, "SMR"));
            FinalInspObj.put("ServiceType", myjobs.ServiceType);
            FinalInspObj.put("ServiceTypeID", myjobs.ServiceTypeID);
            FinalInspObj.put("ServiceTechnicianID", myjobs.ServiceTechnicianID);
            FinalInspObj.put("ServiceTechnician", myjobs.Technician);
            FinalInspObj.put("Branch", myjobs.Branch);
            FinalInspObj.put("BranchID", myjobs.BranchID);
            FinalInspObj.put("Date", Common.convertDateToStandardFormat(getString(parent, "Date")));
            FinalInspObj.put("CustomerNo", getString(parent, "CustomerNo"));
            FinalInspObj.put("MachineReturnDate", Common.convertDateToStandardFormat(getString(parent, "MachineReturnDate")));
            FinalInspObj.put("DispatchDate", Common.convertDateToStandardFormat(getString(parent, "DispatchDate")));

            // The text flag becomes a three-state value: "true" gives "1" and "false" gives "0",
            // ignoring case. Anything else, including an empty value, gives "".
            if(getString(parent, "IsDamageExcessiveWearEvident").equalsIgnoreCase("true")){
                FinalInspObj.put("IsDamageExcessiveWearEvident", "1");
            }else{
                if(getString(parent, "IsDamageExcessiveWearEvident").equalsIgnoreCase("false")){
                    FinalInspObj.put("IsDamageExcessiveWearEvident", "0");
                }else{
                    FinalInspObj.put("IsDamageExcessiveWearEvident", "");
                }
            }
            if(getString(parent, "MinorDefectsStillPresent").equalsIgnoreCase("true")){
                FinalInspObj.put("MinorDefectsStillPresent", "1");
            }else{
                if(getString(parent, "MinorDefectsStillPresent").equalsIgnoreCase("false")){
                    FinalInspObj.put("MinorDefectsStillPresent", "0");
                }else{
                    FinalInspObj.put("MinorDefectsStillPresent", "");
                }
            }
            // Questions is copied through unchanged.
            FinalInspObj.put("Questions", getJsonObject(parent, "Questions"));

            JSONObject mTempJsonComments;
            JSONArray mDamageImages = new JSONArray();
            JSONArray mFIR_Comments = new JSONArray();
            JSONObject mTempImagesJsonObj;
            JSONArray mTempImages;

            mDamageImages = getJsonArray(parent, "FIR_Comments");
            mFIR_Comments = mNewArrayFIR_Comments;

            for(int z=0; z<mDamageImages.length(); z++){
                // a failing comment is skipped, the others are still added
                try{
                    mTempJsonComments = new JSONObject();
                    // Output keys differ from the source: Category becomes Decision and Comment
                    // becomes Damage.
                    mTempJsonComments.put("Decision", getString(mDamageImages.getJSONObject(z), "Category"));
                    mTempJsonComments.put("Component", getString(mDamageImages.getJSONObject(z), "Component"));
                    mTempJsonComments.put("Damage", getString(mDamageImages.getJSONObject(z), "Comment"));

                    mTempImages = new JSONArray();
                    // Every image is checked against every comment, so the work grows as comments
                    // times images.
                    for(int y=0; y<mArrayFIR_CommentsImages.length(); y++){
                        mTempImagesJsonObj = new JSONObject();
                        String mNewCommentsID = getString(mArrayFIR_CommentsImages.getJSONObject(y), "CommentsID");
                        String mOldCommentsID = getString(mDamageImages.getJSONObject(z), "CommentsID");
                        // Images with an empty CommentsID never attach to a comment, even to one
                        // whose own CommentsID is empty.
                        if(!mNewCommentsID.equalsIgnoreCase("")){
                            // IDs are compared ignoring case. The file name uses z, the comment's
                            // position, and y, the image's position in the whole image array. A
                            // comment 0 matched by images 2 and 5 gets
                            // FIR_CommentsSection_0_Image_2.png and
                            // FIR_CommentsSection_0_Image_5.png.
                            if(mNewCommentsID.equalsIgnoreCase(mOldCommentsID)){
                                String mCommentsSdCard_FilePath = "";
                                String mCommentsImageName = "";

                                // Only the text after the last "/" of Path is kept, so "a/b/c.png"
                                // is looked up as tempImages/c.png. A path without "/" is used
                                // whole.
                                mCommentsSdCard_FilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(mArrayFIR_CommentsImages.getJSONObject(y), "Path").substring(getString(mArrayFIR_CommentsImages.getJSONObject(y), "Path").lastIndexOf("/")+1);
                                // parent.getString throws if FormId or JobID is missing. Inside
                                // this loop that drops only the current comment.
                                String mCommentsMobile_FilePath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + parent.getString("FormId").split("-")[1].trim() +
                                        "/" + parent.getString("FormId").split("-")[0].trim() + "/" + parent.getString("JobID") + "/images/comments/FIR_CommentsSection_" + z + "_Image_" + y + ".png";

                                if(FileUtil.isFileExist(mCommentsSdCard_FilePath)){
                                    mCommentsImageName = "FIR_CommentsSection_" + z + "_Image_" + y + ".png";
                                    FileUtil.copyFile(mCommentsSdCard_FilePath, mCommentsMobile_FilePath);
                                }else{
                                    // A missing source file still adds an entry with its
                                    // CommentsID, but with an empty ImageName.
                                    mCommentsImageName = "";
                                }
                                mTempImagesJsonObj.put("ImageName", mCommentsImageName);
                                // The picture is passed by file name only; the Image field stays
                                // empty.
                                mTempImagesJsonObj.put("Image", "");
                                mTempImagesJsonObj.put("CommentsID", getString(mArrayFIR_CommentsImages.getJSONObject(y), "CommentsID"));
                                mTempImages.put(mTempImagesJsonObj);

                            }
                        }
                    }
                    mTempJsonComments.put("Images", mTempImages);
                    mFIR_Comments.put(mTempJsonComments);
                }catch(Throwable t){
                    t.printStackTrace();
                }
            }

            // Holds only the comments whose conversion did not throw, in source order.
            FinalInspObj.put("FIR_Comments", mFIR_Comments);

            String mCustomCover_ImageName = "";
            for(int w=0; w<mArrayFIR_CommentsImages.length(); w++){
                // the cover photo is stored with CommentsID -1 and ImageName CustomCoverPhoto

                JSONObject mTempJsonServiceCheckCustomCover = new JSONObject();
                String mServiceCheckID = getString(mArrayFIR_CommentsImages.getJSONObject(w), "CommentsID");
                String mServiceCheckImageName = getString(mArrayFIR_CommentsImages.getJSONObject(w), "ImageName");

                // Only an entry with CommentsID "-1" and ImageName "CustomCoverPhoto" counts. The
                // first one whose file exists is copied and ends the search; if none exists,
                // CustomCoverImage stays "".
                if(mServiceCheckID.equalsIgnoreCase("-1")){
                    if(mServiceCheckImageName.equalsIgnoreCase("CustomCoverPhoto")){
                        String mCustomCoverSdCard_FilePath = "";
                        String mCustomCoverMobile_FilePath = "";
                        mCustomCoverSdCard_FilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(mArrayFIR_CommentsImages.getJSONObject(w), "Path").substring(getString(mArrayFIR_CommentsImages.getJSONObject(w), "Path").lastIndexOf("/")+1);
                        mCustomCoverMobile_FilePath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + parent.getString("FormId").split("-")[1].trim() + "/" + parent.getString("FormId").split("-")[0].trim() + "/" + parent.getString("JobID") + "/images/CustomCover/CustomCoverImage.png";

                        if(FileUtil.isFileExist(mCustomCoverSdCard_FilePath)){
                            mCustomCover_ImageName = "CustomCoverImage.png";
                            FileUtil.copyFile(mCustomCoverSdCard_FilePath, mCustomCoverMobile_FilePath);
                            break;
                        }
                    }
                }
            }
            FinalInspObj.put("CustomCoverImage", mCustomCover_ImageName);

            // Same "1", "0" or "" mapping as the flags above.
            if(getString(parent, "DefectsFound").equalsIgnoreCase("true")){
                FinalInspObj.put("DefectsFound", "1");
            }else{
                if(getString(parent, "DefectsFound").equalsIgnoreCase("false")){
                    FinalInspObj.put("DefectsFound", "0");
                }else{
                    FinalInspObj.put("DefectsFound", "");
                }
            }
            if(getString(parent, "SendtoBDM").equalsIgnoreCase("true")){
                FinalInspObj.put("SendtoBDM", "1");
            }else{
                if(getString(parent, "SendtoBDM").equalsIgnoreCase("false")){
                    FinalInspObj.put("SendtoBDM", "0");
                }else{
                    FinalInspObj.put("SendtoBDM", "");
                }
            }
            FinalInspObj.put("RentalAdministrator", myjobs.RentalAdministrator);
            FinalInspObj.put("RentalAdministratorID", myjobs.RentalAdministratorID);
            if(getString(parent, "EstimationReportExplained").equalsIgnoreCase("true")){
                FinalInspObj.put("EstimationReportExplained", "1");
            }else{
                if(getString(parent, "EstimationReportExplained").equalsIgnoreCase("false")){
                    FinalInspObj.put("EstimationReportExplained", "0");
                }else{
                    FinalInspObj.put("EstimationReportExplained", "");
                }
            }
            FinalInspObj.put("DeliveryDocketCompleted", getString(parent, "DeliveryDocketCompleted"));
            FinalInspObj.put("EstimateCompletedBy", getString(parent, "EstimateCompletedBy"));
            FinalInspObj.put("EstimateCompletedByID", getString(parent, "EstimateCompletedByID"));
            FinalInspObj.put("Decision", getString(parent, "Decision"));
            FinalInspObj.put("DecisionID", getString(parent, "DecisionID"));
            if(getString(parent, "Over5K").equalsIgnoreCase("true")){
                FinalInspObj.put("Over5K", "1");
            }else{
                if(getString(parent, "Over5K").equalsIgnoreCase("false")){
                    FinalInspObj.put("Over5K", "0");
                }else{
                    FinalInspObj.put("Over5K", "");
                }
            }
            FinalInspObj.put("TargetEstimationDate", Common.convertDateToStandardFormat(getString(parent, "TargetEstimationDate")));
            FinalInspObj.put("QuoteNumber", getString(parent, "QuoteNumber"));
            FinalInspObj.put("QuoteValue", getString(parent, "QuoteValue"));
            if(getString(parent, "QuoteConverted").equalsIgnoreCase("true")){
                FinalInspObj.put("QuoteConverted", "1");
            }else{
                if(getString(parent, "QuoteConverted").equalsIgnoreCase("false")){
                    FinalInspObj.put("QuoteConverted", "0");
                }else{
                    FinalInspObj.put("QuoteConverted", "");
                }
            }

            FinalInspObj.put("NewCaseNo", getString(parent, "NewCaseNo"));
            FinalInspObj.put("PO_Number", getString(parent, "PO_Number"));
            FinalInspObj.put("Case_Invoiced", getString(parent, "Case_Invoiced"));
            FinalInspObj.put("MachineReadyRentalDate", Common.convertDateToStandardFormat(getString(parent, "MachineReadyRentalDate")));
            FinalInspObj.put("DatePromised", Common.convertDateToStandardFormat(getString(parent, "DatePromised")));
            FinalInspObj.put("DatePlanned", Common.convertDateToStandardFormat(getString(parent, "DatePlanned")));
            FinalInspObj.put("CompletionDate", Common.convertDateToStandardFormat(getString(parent, "CompletionDate")));
            FinalInspObj.put("PickUpDate", Common.convertDateToStandardFormat(getString(parent, "PickUpDate")));


            mTempImages = new JSONArray();
            String mDoc_SDCardPath, mDoc_FilePath = "", mDoc_FileName;
            mDoc_SDCardPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + parent.getString("FormId").split("-")[1].trim() + "/" + parent.getString("FormId").split("-")[0].trim() + "/" + parent.getString("JobID") + "/doc/";
            // The doc folder is created before the loop because each document is copied straight
            // into it by name.
            FileUtil.createDirectoriesInSDCard(mDoc_SDCardPath);

            for(int z=0; z<mArrayFIR_Docs.length(); z++){
                // a failing document is skipped, the others are still added
                try{
                    mTempImagesJsonObj = new JSONObject();
                    mDoc_FileName = getString(mArrayFIR_Docs.getJSONObject(z), "Name");
                    // Documents are read from tempDocs, while images come from tempImages and
                    // signatures from tempSignoff. Only the file name part of Path is used.
                    mDoc_FilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempDocs" + "/" + getString(mArrayFIR_Docs.getJSONObject(z), "Path").substring(getString(mArrayFIR_Docs.getJSONObject(z), "Path").lastIndexOf("/")+1);
                    String mDoc_ModilePath = mDoc_SDCardPath + mDoc_FileName;
                    // The name comes from the downloaded JSON, so it is checked before the copy. A
                    // name like "../x" throws here, the catch below skips that document, and
                    // nothing is written outside the doc folder.
                    ensureInsideFolder(mDoc_SDCardPath, mDoc_ModilePath);

                    mTempImagesJsonObj.put("fileName", mDoc_FileName);
                    try{
                        // The type is the part after the first dot, so "plan.pdf" gives "pdf". A
                        // name without a dot fails the index and gets an empty type instead of
                        // dropping the document.
                        mTempImagesJsonObj.put("fileType", mDoc_FileName.split("\\.")[1]);
                    }catch(Throwable t){
                        mTempImagesJsonObj.put("fileType", "");
                    }
                    // The entry is added only after the copy, so if copying throws, the document
                    // is left out of ED_Referenced_Docs.
                    FileUtil.copyFile(mDoc_FilePath, mDoc_ModilePath);
                    mTempImages.put(mTempImagesJsonObj);
                }catch(Throwable t){
                    t.printStackTrace();
                }
            }
            FinalInspObj.put("ED_Referenced_Docs", mTempImages);

            JSONObject mSignatureObject;
            JSONArray mSignatureArray = new JSONArray();
            String mSign_FilePath = "", mSign_ModilePath = "";
            for(int z=0; z<mArraySignature.length(); z++){
                // a failing signature is skipped, the others are still added
                try{
                    mSignatureObject = new JSONObject();

                    mSignatureObject.put("Name", getString(mArraySignature.getJSONObject(z), "Name"));
                    mSignatureObject.put("Position", getString(mArraySignature.getJSONObject(z), "Position"));
                    mSignatureObject.put("Employer", getString(mArraySignature.getJSONObject(z), "Employer"));
                    // Signature dates go through the same conversion as the job dates.
                    mSignatureObject.put("Date", Common.convertDateToStandardFormat(getString(mArraySignature.getJSONObject(z), "Date")));

                    mSign_FilePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempSignoff" + "/" + getString(mArraySignature.getJSONObject(z), "Path").substring(getString(mArraySignature.getJSONObject(z), "Path").lastIndexOf("/")+1);
                    mSign_ModilePath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + parent.getString("FormId").split("-")[1].trim() + "/" +
                            parent.getString("FormId").split("-")[0].trim() + "/" + parent.getString("JobID") + "/images/signatures/" + "SignatureThumbnail_" + z + ".png";

                    // A signature without a source file is still listed, with an empty Signature.
                    // File names follow list position, so signature 2 becomes
                    // SignatureThumbnail_2.png.
                    if(FileUtil.isFileExist(mSign_FilePath)){
                        mSignatureObject.put("Signature",  "SignatureThumbnail_" + z + ".png");
                        FileUtil.copyFile(mSign_FilePath, mSign_ModilePath);
                    }else{
                        mSignatureObject.put("Signature",  "");
                    }
                    mSignatureArray.put(mSignatureObject);
                }catch(Throwable t){
                    t.printStackTrace();
                }
            }
            FinalInspObj.put("FIR_Sign_Off", mSignatureArray);



            JSONArray mServiceChkArray, mNewServiceArray;
            mServiceChkArray = getJsonArray(parent, "ServiceChecks");
            mNewServiceArray = new JSONArray();
            JSONObject servicechkobj;

            // This loop has no catch of its own. An entry that is not a JSON object ends the whole
            // build in the outer catch, and every field after ServiceChecks is absent.
            for(int z=0; z<mServiceChkArray.length(); z++){
                servicechkobj = new JSONObject();
                servicechkobj.put("ServiceCheckID", getString(mServiceChkArray.getJSONObject(z), "ServiceCheckID"));

                servicechkobj.put("ServiceCheckComment", getString(mServiceChkArray.getJSONObject(z), "ServiceCheckComment"));
                // Every downloaded check is marked as ticked, whatever the source held.
                servicechkobj.put("ServiceCheckCheckbox", "true");
                servicechkobj.put("TaskCategory", getString(mServiceChkArray.getJSONObject(z), "TaskCategory"));
                servicechkobj.put("TaskDescription", getString(mServiceChkArray.getJSONObject(z), "TaskDescription"));
                servicechkobj.put("ServiceCheckType", getString(mServiceChkArray.getJSONObject(z), "ServiceCheckType"));

                mNewServiceArray.put(servicechkobj);
            }
            FinalInspObj.put("ServiceChecks", mNewServiceArray);

            FinalInspObj.put("CSSR", getString(parent, "CSSR"));
            FinalInspObj.put("CSSRID", getString(parent, "CSSRID"));
            FinalInspObj.put("EstimateValue", getString(parent, "EstimateValue"));
            FinalInspObj.put("FinalEstimate", getString(parent, "FinalEstimate"));
            FinalInspObj.put("IsResubmit", getString(parent, "IsResubmit"));
            FinalInspObj.put("DocketNumber", getString(parent, "DocketNumber"));
            FinalInspObj.put("ShortName", myjobs.ShortName);
            FinalInspObj.put("RentalReturn", getString(parent, "RentalReturn"));
            FinalInspObj.put("OVReportRequired", getString(parent, "OVReportRequired"));
            FinalInspObj.put("ComponentReportComment", getString(parent, "ComponentReportComment"));
            FinalInspObj.put("CustomerDecision", getString(parent, "CustomerDecision"));
            FinalInspObj.put("CustomerDecisionID", getString(parent, "CustomerDecisionID"));
            FinalInspObj.put("CustomerSignature", getString(parent, "CustomerSignature"));
            // Lower-cased so that "True" and "TRUE" both arrive as "true".
            FinalInspObj.put("IsFinalInspectionRequired", getString(parent, "IsFinalInspectionRequired").toLowerCase());
            FinalInspObj.put("IsRentalRequired", getString(parent, "IsRentalRequired").toLowerCase());
            FinalInspObj.put("DamageExcessiveWearEvidentComment", getString(parent, "DamageExcessiveWearEvidentComment"));
            FinalInspObj.put("Comments", getString(parent, "Comments"));
            FinalInspObj.put("UnitNumber", myjobs.UnitNumber);



        }catch(Throwable t){
            t.printStackTrace();
        }

        return FinalInspObj;
    }

    /**
     * Throws IOException unless path resolves to somewhere under folder. A path equal to the
     * folder itself also throws, because it lacks the trailing separator.
     */
    private static void ensureInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Both paths are made canonical first, so ".." parts and symbolic links are resolved
        // before comparing. The separator is appended so that a sibling folder sharing the prefix
        // does not pass. For example, with base "/out/doc", the target "/out/docs/a.pdf" would
        // match a plain prefix test but fails against "/out/doc/".
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("File name leaves the document folder: " + path);
        }
    }

}
