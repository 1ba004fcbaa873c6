package com.lanmedex.sdp.SdpAsyncTask;

import com.lanmedex.sdp.JavaScript.JSValues;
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
     * This is passed to getFolderPathOutputTemp for every destination path, so it picks the output
     * folder root.
     */
    private String syncUserId;

    /**
     * This builds the flattened condition report for output from the report JSON, its images,
     * referenced documents, sign-offs and the job record. Files referenced by the report are
     * copied from the SD card temp folders into the per-job output folder, and the output entries
     * carry file names only.
     */
    private JSONObject getRequiredJsonConditionReport(JSONObject jsonCR, JSONArray jsonImages, JSONArray referencedDocs, JSONArray jsonSignOff, MyJobs myJobs) {

        // These are matched against each comment's QuestionID, ignoring case.
        final String QUESTION_ID_BUSHING_IMAGE = "BushingImages";
        final String QUESTION_ID_TRACK_SHOE_IMAGE = "TrackShoeImages";

        JSONObject jsonObjRequiredCR = new JSONObject();

        try {

            // This value comes from the job record, whereas ModifiedDate below comes from the
            // report JSON.
            jsonObjRequiredCR.put("Online_ModifiedDate",myJobs.ModifiedDate );
            //region Put Simple Values to JsonObjectRequired
            jsonObjRequiredCR.put("ModifiedDate", getString(jsonCR, "ModifiedDate"));
            jsonObjRequiredCR.put("ModifiedBy", getString(jsonCR, "ModifiedBy"));
            jsonObjRequiredCR.put("EquipmentID", myJobs.EquipmentID);
            jsonObjRequiredCR.put("Equipment", getString(jsonCR, "Equipment"));
            jsonObjRequiredCR.put("ModelID", myJobs.ModelID);
            jsonObjRequiredCR.put("Model", getString(jsonCR, "Model"));
            jsonObjRequiredCR.put("ModelOther", myJobs.ModelOther);
            jsonObjRequiredCR.put("Subject",getString(jsonCR, "Subject"));
            jsonObjRequiredCR.put("SerialNo",getString(jsonCR, "SerialNo"));
            jsonObjRequiredCR.put("SMR", getString(jsonCR, "SMR"));
            jsonObjRequiredCR.put("EngineSerialNo", getString(jsonCR, "EngineSerialNo"));
            jsonObjRequiredCR.put("CustomerNo",getString(jsonCR,  "CustomerNo"));
            jsonObjRequiredCR.put("CustomerName",getString(jsonCR, "CustomerName"));
            jsonObjRequiredCR.put("ContactName", getString(jsonCR, "ContactName"));
            jsonObjRequiredCR.put("ContactNo", getString(jsonCR, "ContactNo"));
            jsonObjRequiredCR.put("ContactEmail", getString(jsonCR, "ContactEmail"));
            jsonObjRequiredCR.put("MachineLocation",  getString(jsonCR, "MachineLocation"));
            jsonObjRequiredCR.put("Report_Completed_By", getString(jsonCR, "Report_Completed_By"));
            jsonObjRequiredCR.put("JobID",  getString(jsonCR, "JobID"));
            jsonObjRequiredCR.put("JobListID",myJobs.JobListID);
            // JobNo is the trimmed segment between the first and second "-" of FormId, so " CR -
            // 1234 " gives "1234". A FormId without "-" throws here. The outer catch then returns
            // the object with only the fields put so far, and every later section is missing.
            jsonObjRequiredCR.put("JobNo", getString(jsonCR, "FormId").split("-")[1].trim());
            jsonObjRequiredCR.put("FormId", getString(jsonCR, "FormId").trim());
            jsonObjRequiredCR.put("CR_ID", getString(jsonCR, "Id"));
            jsonObjRequiredCR.put("ShortName",myJobs.ShortName);
            jsonObjRequiredCR.put("StatusID", myJobs.StatusID);
            jsonObjRequiredCR.put("StatusName",myJobs.StatusName);
            jsonObjRequiredCR.put("ServiceSupervisorID",myJobs.ServiceSupervisorID);
            jsonObjRequiredCR.put("ServiceTechnicianID",myJobs.ServiceTechnicianID);
            jsonObjRequiredCR.put("ServiceTechnician",myJobs.Technician);
            jsonObjRequiredCR.put("ServiceSupervisor",myJobs.Supervisor);
            jsonObjRequiredCR.put("Branch",myJobs.Branch);
            jsonObjRequiredCR.put("BranchID", myJobs.BranchID);
            jsonObjRequiredCR.put("ServiceType",myJobs.ServiceType);
            jsonObjRequiredCR.put("ServiceTypeID",myJobs.ServiceTypeID);
            jsonObjRequiredCR.put("IsConditionReportRequired", myJobs.IsConditionReportRequired);
            // Only Date, DatePromised, DatePlanned and the sign-off Date pass through
            // convertDateToStandardFormat. CreatedDate and ModifiedDate are copied as they come.
            jsonObjRequiredCR.put("Date", Common.convertDateToStandardFormat(getString(jsonCR, "Date")));
            jsonObjRequiredCR.put("CSSR",getString(jsonCR,"CSSR"));
            jsonObjRequiredCR.put("CSSRID", getString(jsonCR, "CSSRID"));
            jsonObjRequiredCR.put("CreatedDate",getString(jsonCR, "CreatedDate"));
            jsonObjRequiredCR.put("CreatedBy", getString(jsonCR, "CreatedBy"));
            jsonObjRequiredCR.put("RentalReturn",getString(jsonCR,"RentalReturn"));
            jsonObjRequiredCR.put("OVReportRequired",getString(jsonCR,"OVReportRequired"));
            jsonObjRequiredCR.put("ComponentReportComment",  getString(jsonCR, "ComponentReportComment"));
            jsonObjRequiredCR.put("EstimateValue",getString(jsonCR, "EstimateValue"));
            jsonObjRequiredCR.put("FinalEstimate",  getString(jsonCR, "FinalEstimate"));
            jsonObjRequiredCR.put("EstimateCompletedBy",getString(jsonCR, "EstimateCompletedBy"));
            jsonObjRequiredCR.put("EstimateCompletedByID", getString(jsonCR, "EstimateCompletedByID"));
            jsonObjRequiredCR.put("Decision", getString(jsonCR, "Decision"));
            jsonObjRequiredCR.put("DecisionID", getString(jsonCR, "DecisionID"));
            jsonObjRequiredCR.put("DatePromised", Common.convertDateToStandardFormat(getString(jsonCR,  "DatePromised")));
            jsonObjRequiredCR.put("DatePlanned", Common.convertDateToStandardFormat(getString(jsonCR,  "DatePlanned")));
            jsonObjRequiredCR.put("QuoteValue",  getString(jsonCR, "QuoteValue"));
            jsonObjRequiredCR.put("QuoteNumber", getString(jsonCR, "QuoteNumber"));
            jsonObjRequiredCR.put("isKMCUser",  getString(jsonCR, "isKMCUser"));
            jsonObjRequiredCR.put("isSentToRental_FromSup",  getString(jsonCR, "isSentToRental_FromSup"));


            String strEstimateCompleted = getString(jsonCR,  "EstimateCompleted");
            // Boolean text is mapped ignoring case: "true" becomes "1", "false" becomes "0", and
            // anything else becomes "".
            if (strEstimateCompleted.equalsIgnoreCase("true"))
                jsonObjRequiredCR.put("EstimateCompleted", "1");
            else if (strEstimateCompleted.equalsIgnoreCase("false"))
                jsonObjRequiredCR.put("EstimateCompleted", "0");
            else
                jsonObjRequiredCR.put("EstimateCompleted", "");

            // The same mapping is applied, reusing the variable from the previous field.
            strEstimateCompleted = getString(jsonCR, "EstimationReportExplained");
            if (strEstimateCompleted.equalsIgnoreCase("true"))
                jsonObjRequiredCR.put("EstimationReportExplained", "1");
            else if (strEstimateCompleted.equalsIgnoreCase("false"))
                jsonObjRequiredCR.put("EstimationReportExplained", "0");
            else
                jsonObjRequiredCR.put("EstimationReportExplained", "");


            // The same true/false mapping is applied again.
            strEstimateCompleted = getString(jsonCR, "HandRailsFitted");
            if (strEstimateCompleted.equalsIgnoreCase("true"))
                jsonObjRequiredCR.put("HandRailsFitted", "1");
            else if (strEstimateCompleted.equalsIgnoreCase("false"))
                jsonObjRequiredCR.put("HandRailsFitted", "0");
            else
                jsonObjRequiredCR.put("HandRailsFitted", "");



            JSONObject machineFixedOnFirstVisitOptionNameObj = new JSONObject(JSValues.MACHINE_FIXED_ON_FIRST_VISIT_OPTIONS);

            jsonObjRequiredCR.put("Is_Machine_Fixed_On_First_Visit", getString(jsonCR,  "Is_Machine_Fixed_On_First_Visit"));
            String Machine_Fixed_On_First_Visit_Option = getString(jsonCR,  "Machine_Fixed_On_First_Visit_Option");
            jsonObjRequiredCR.put("Machine_Fixed_On_First_Visit_Option", Machine_Fixed_On_First_Visit_Option);
            // The stored option value is used as the key into the options table to fill in its
            // display name.
            jsonObjRequiredCR.put("Machine_Fixed_On_First_Visit_OptionName", getString(machineFixedOnFirstVisitOptionNameObj, Machine_Fixed_On_First_Visit_Option));
            jsonObjRequiredCR.put("Machine_Fixed_On_First_Visit_Option_Comments", getString(jsonCR,  "Machine_Fixed_On_First_Visit_Option_Comments"));


            jsonObjRequiredCR.put("SelectedServiceCheck", getString(jsonCR, "SelectedServiceCheck"));

            jsonObjRequiredCR.put("Comments",getString(jsonCR, "Comments"));

            jsonObjRequiredCR.put("AdHocJobNo", getString(jsonCR, "AdHocJobNo"));
            jsonObjRequiredCR.put("IsResubmit", getString(jsonCR, "IsResubmit"));
            jsonObjRequiredCR.put("CR_check_jobIsResubmit", getString(jsonCR, "CR_check_jobIsResubmit"));

            //endregion

            //region SignOff

            JSONArray jsonArraySignOff = new JSONArray();
            JSONArray jsonArrSignOffFinal = new JSONArray();

            for (int i = 0; i < jsonSignOff.length(); i++) {
                try {
                    JSONObject jsonSignOffObj = jsonSignOff.getJSONObject(i);
                    JSONObject jsonObjSignOff = new JSONObject();

                    jsonObjSignOff.put("Name", getString(jsonSignOffObj, "Name"));
                    jsonObjSignOff.put("Position",getString(jsonSignOffObj, "Position"));
                    jsonObjSignOff.put("Employer",getString(jsonSignOffObj,  "Employer"));
                    jsonObjSignOff.put("Date", Common.convertDateToStandardFormat( getString(jsonSignOffObj, "Date")));

                    // Only the file name after the last "/" of Path is kept and looked up in
                    // tempSignoff. A Path of "a/b/sig1.png" reads from tempSignoff/sig1.png.
                    String srcPathSignature = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempSignoff/" + getString(jsonSignOffObj, "Path").substring(getString(jsonSignOffObj, "Path").lastIndexOf("/") + 1);
                    // The output layout is <output temp>/<FormId after dash>/<FormId before
                    // dash>/<JobID>/. FormId "CR-1234" gives
                    // ".../1234/CR/<JobID>/images/signatures/". These path parts use org.json
                    // getString, which throws when FormId or JobID is absent, so the entry is
                    // dropped by the catch below.
                    String destPathSignature = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                            jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/signatures/SignatureThumbnail_" + i + ".png";

                    // The entry is kept even when the source file is missing; its Signature is
                    // then "". The thumbnail index follows the source index, so a dropped entry
                    // leaves a gap in the numbering.
                    if (FileUtil.isFileExist(srcPathSignature)) {
                        jsonObjSignOff.put("Signature", "SignatureThumbnail_" + i + ".png");
                        FileUtil.copyFile(srcPathSignature, destPathSignature);
                    } else {
                        jsonObjSignOff.put("Signature", "");
                    }

                    jsonArraySignOff.put(jsonObjSignOff);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            jsonObjRequiredCR.put("SR_Sign_Off", jsonArraySignOff);
            //endregion

            //region CR Comments
            JSONArray jsonArrCRCommentsFinal = new JSONArray();
            JSONArray jsonArrCRComments = getJsonArray(jsonCR, "CR_Comments");

            JSONArray jsonArrRequiredCRComments = new JSONArray();
            JSONArray jsonArrRequiredBushingImages = new JSONArray();
            JSONArray jsonArrRequiredTrackShoeImages = new JSONArray();

            for (int i = 0; i < jsonArrCRComments.length(); i++) {
               JSONObject jsonObjCRComments = new JSONObject();

                // A failing comment is dropped and the loop continues. Images already copied for
                // that comment stay on disk.
                try {
                    JSONObject jsonObjCRCommentsData = jsonArrCRComments.getJSONObject(i);
                    String prCommentsId = getString(jsonObjCRCommentsData, "QuestionID");
                    String commentId = getString(jsonObjCRCommentsData, "CommentsID");

                    // Track shoe and bushing questions never produce a CR_Comments entry. Their
                    // matched images go only to the top-level TrackShoeImages and BushingImages
                    // arrays.
                    if (prCommentsId.equalsIgnoreCase(QUESTION_ID_TRACK_SHOE_IMAGE)) {
                        for (int j = 0; j < jsonImages.length(); j++) {
                            JSONObject jsonObjCommentsImg = new JSONObject();

                            jsonObjCommentsImg = jsonImages.getJSONObject(j);
                            String comment_Id = getString(jsonObjCommentsImg, "CommentsID");

                            // An empty CommentsID never matches, so images without one are not
                            // attached to any comment. Ids are compared ignoring case.
                            if (!comment_Id.equalsIgnoreCase("") && comment_Id.equalsIgnoreCase(commentId)) {
                                JSONObject jsonTrackShoeImages = new JSONObject();
                                String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(jsonObjCommentsImg, "Path").substring(getString(jsonObjCommentsImg, "Path").lastIndexOf("/") + 1);
                                String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                                        jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/comments/TrackShoeImages_" + commentId + ".png";

                                if (FileUtil.isFileExist(srcPath)) {
                                    jsonTrackShoeImages.put("ImageName", "TrackShoeImages_" + commentId + ".png");
                                    FileUtil.copyFile(srcPath, destPath);
                                } else {
                                    jsonTrackShoeImages.put("ImageName", "");
                                }

                                // Image is left empty; only the file name is carried, and the file
                                // itself lives in the images/comments folder.
                                jsonTrackShoeImages.put("Image", "");
                                jsonTrackShoeImages.put("CommentsID", commentId);
                                jsonTrackShoeImages.put("QuestionID", prCommentsId);

                                jsonArrRequiredTrackShoeImages.put(jsonTrackShoeImages);
                            }
                        }
                    } else if (prCommentsId.equalsIgnoreCase(QUESTION_ID_BUSHING_IMAGE)) {
                        for (int j = 0; j < jsonImages.length(); j++) {
                            JSONObject jsonObjCommentsImg = new JSONObject();
                            jsonObjCommentsImg = jsonImages.getJSONObject(j);

                            String comment_Id = getString(jsonObjCommentsImg, "CommentsID");

                            if (!comment_Id.equalsIgnoreCase("") && comment_Id.equalsIgnoreCase(commentId)) {
                                JSONObject jsonBushingImages = new JSONObject();

                                String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(jsonObjCommentsImg, "Path").substring(getString(jsonObjCommentsImg, "Path").lastIndexOf("/") + 1);
                                String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                                        jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/comments/BushingImages_" + commentId + ".png";

                                if (FileUtil.isFileExist(srcPath)) {
                                    jsonBushingImages.put("ImageName", "BushingImages_" +  commentId + ".png");
                                    FileUtil.copyFile(srcPath, destPath);
                                } else {
                                    jsonBushingImages.put("ImageName", "");
                                }

                                jsonBushingImages.put("Image", "");
                                jsonBushingImages.put("CommentsID", commentId);
                                jsonBushingImages.put("QuestionID", prCommentsId);

                                jsonArrRequiredBushingImages.put(jsonBushingImages);
                            }
                        }

                    } else {
                        jsonObjCRComments.put("Decision", getString(jsonObjCRCommentsData, "Category"));
                        jsonObjCRComments.put("Component", getString(jsonObjCRCommentsData, "Component"));
                        jsonObjCRComments.put("QuestionID", getString(jsonObjCRCommentsData, "QuestionID"));
                        jsonObjCRComments.put("Damage", getString(jsonObjCRCommentsData, "Comment"));
                        jsonObjCRComments.put("StandardJobTaskHeader", getString(jsonObjCRCommentsData, "StandardJobTaskHeader"));
                        jsonObjCRComments.put("DefectsDecision", getString(jsonObjCRCommentsData, "DefectsDecision"));


                        JSONArray jsonArrCommentsImages = new JSONArray();

                        for (int j = 0; j < jsonImages.length(); j++) {
                            JSONObject jsonObjCommentsImg = new JSONObject();
                            jsonObjCommentsImg = jsonImages.getJSONObject(j);
                            String comment_Id = getString(jsonObjCommentsImg, "CommentsID");

                            if (!comment_Id.equalsIgnoreCase("") && comment_Id.equalsIgnoreCase(commentId)) {
                                JSONObject jsonObjCommentImagesData = new JSONObject();

                                String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(jsonObjCommentsImg, "Path").substring(getString(jsonObjCommentsImg, "Path").lastIndexOf("/") + 1);
                                // The file name combines the comment index i with the image index
                                // j, so each copied image in this section gets its own file.
                                String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                                        jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/comments/CR_CommentsSection_" + i + "_Image_" + j + ".png";

                                if (FileUtil.isFileExist(srcPath)) {
                                    jsonObjCommentImagesData.put("ImageName", "CR_CommentsSection_" + i + "_Image_" + j + ".png");
                                    FileUtil.copyFile(srcPath, destPath);
                                } else {
                                    jsonObjCommentImagesData.put("ImageName", "");
                                }

                                jsonObjCommentImagesData.put("Image", "");
                                jsonObjCommentImagesData.put("CommentsID", getString(jsonObjCommentsImg, "CommentsID"));
                                jsonArrCommentsImages.put(jsonObjCommentImagesData);
                            }
                        }

                        jsonObjCRComments.put("Images", jsonArrCommentsImages);
                        jsonArrCRCommentsFinal.put(jsonObjCRComments);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

            jsonObjRequiredCR.put("CR_Comments", jsonArrCRCommentsFinal);
            jsonObjRequiredCR.put("BushingLHS",getString(jsonCR, "BushingLHS"));
            jsonObjRequiredCR.put("BushingRHS", getString(jsonCR, "BushingRHS"));
            jsonObjRequiredCR.put("TrackShoeLHS",getString(jsonCR,  "TrackShoeLHS"));
            jsonObjRequiredCR.put("TrackShoeRHS",getString(jsonCR, "TrackShoeRHS"));
            jsonObjRequiredCR.put("BushingComments", getString(jsonCR, "BushingComments"));
            jsonObjRequiredCR.put("TrackShoeComments",getString(jsonCR,  "TrackShoeComments"));
            jsonObjRequiredCR.put("BushingImages", jsonArrRequiredBushingImages);
            jsonObjRequiredCR.put("TrackShoeImages", jsonArrRequiredTrackShoeImages);
            jsonObjRequiredCR.put("UnitNumber", myJobs.UnitNumber);
            jsonObjRequiredCR.put("Questions", getJsonObject(jsonCR, "Questions"));

            //endregion

            // Add CustomCoverImage; the first custom cover photo whose file exists is used
            String customCoverImage = "";
            // Only images with CommentsID "-1" and ImageName "CustomCoverPhoto" qualify. The first
            // one whose temp file exists wins. If none exists, CustomCoverImage stays "".
            for (int i = 0; i < jsonImages.length(); i++) {
                JSONObject jsonTrackShoeImages = new JSONObject();
                jsonTrackShoeImages = jsonImages.getJSONObject(i);

                String prCommentsId = getString(jsonTrackShoeImages, "CommentsID");
                String prImageName = getString(jsonTrackShoeImages, "ImageName");
                if (prCommentsId.equalsIgnoreCase("-1") && prImageName.equalsIgnoreCase("CustomCoverPhoto")) {
                    String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/" + getString(jsonTrackShoeImages, "Path").substring(getString(jsonTrackShoeImages, "Path").lastIndexOf("/") + 1);
                    String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                            jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/images/CustomCover/CustomCoverImage.png";

                    if (FileUtil.isFileExist(srcPath)) {
                        customCoverImage = "CustomCoverImage.png";
                        FileUtil.copyFile(srcPath, destPath);
                        break;
                    }
                }

            }
            jsonObjRequiredCR.put("CustomCoverImage", customCoverImage);

            //region Service Checks

            JSONArray jsonArrServiceChecks = new JSONArray();
            JSONArray jsonArrServiceChecksFinal = new JSONArray();
            jsonArrServiceChecks = getJsonArray(jsonCR, "ServiceChecks");

            for (int i = 0; i < jsonArrServiceChecks.length(); i++) {
                JSONObject jsonServiceChecks = new JSONObject();

                jsonServiceChecks.put("ServiceCheckID", getString(jsonArrServiceChecks.getJSONObject(i), "ServiceCheckID"));
                jsonServiceChecks.put("ServiceCheckComment", getString(jsonArrServiceChecks.getJSONObject(i), "ServiceCheckComment"));
                // Every check present in the source is marked ticked. This loop has no per-entry
                // catch, so a non-object entry aborts the rest of the method through the outer
                // catch.
                jsonServiceChecks.put("ServiceCheckCheckbox", "true");
                jsonServiceChecks.put("TaskCategory", getString(jsonArrServiceChecks.getJSONObject(i), "TaskCategory"));
                jsonServiceChecks.put("TaskDescription",  getString(jsonArrServiceChecks.getJSONObject(i), "TaskDescription"));
                jsonServiceChecks.put("ServiceCheckType",  getString(jsonArrServiceChecks.getJSONObject(i), "ServiceCheckType"));

                jsonArrServiceChecksFinal.put(jsonServiceChecks);
            }


            jsonObjRequiredCR.put("ServiceChecks", jsonArrServiceChecksFinal);


            //endregion

            //region Referenced Docs

            JSONArray jsonArrReferencedDocs = new JSONArray();
            // The doc folder is created once before the loop. Its path also serves as the base
            // that every document target must stay under.
            String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId) + jsonCR.getString("FormId").split("-")[1].trim() + "/" +
                    jsonCR.getString("FormId").split("-")[0].trim() + "/" + jsonCR.getString("JobID") + "/doc/";
            FileUtil.createDirectoriesInSDCard(destPath);

            for (int i = 0; i < referencedDocs.length(); i++) {

                try {
                    JSONObject jsonObjDocs = referencedDocs.getJSONObject(i);
                    JSONObject jsonOb = new JSONObject();
                    String fileName = getString(jsonObjDocs, "Name");

                    String srcPath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempDocs/" + getString(jsonObjDocs, "Path").substring(getString(jsonObjDocs, "Path").lastIndexOf("/") + 1);
                    String path = destPath + fileName;

                    // Documents whose Name resolves outside the doc folder, such as "../x.pdf",
                    // are skipped: they are neither copied nor listed. An empty Name is skipped
                    // too, because the path then equals the folder itself rather than lying below
                    // it.
                    if (!isInsideFolder(destPath, path)) {
                        continue;
                    }

                    jsonOb.put("fileName", fileName);

                    try {
                        // fileType is the segment after the first dot, so "report.pdf" gives
                        // "pdf". A name without a dot throws on the index, and the catch then
                        // stores "".
                        String[] type = fileName.split("\\.");
                        jsonOb.put("fileType", type[1]);
                    } catch (Throwable eT) {
                        jsonOb.put("fileType", "");
                    }

                    // The copy happens only after the containment check above has passed.
                    FileUtil.copyFile(srcPath, path);
                    jsonArrReferencedDocs.put(jsonOb);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            jsonObjRequiredCR.put("ED_Referenced_Docs", jsonArrReferencedDocs);


            //endregion
            return jsonObjRequiredCR;

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObjRequiredCR;
    }

    private static boolean isInsideFolder(String folder, String path) throws IOException {
        // getCanonicalPath resolves ".", ".." and symbolic links before the comparison. An
        // IOException goes up to the per-document catch, which drops only that document.
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The separator is appended so that a sibling whose name merely shares the prefix is
        // rejected. With base "/out/doc", "/out/doc2/a.pdf" fails while "/out/doc/a.pdf" passes.
        return target.startsWith(base + File.separator);
    }

}
