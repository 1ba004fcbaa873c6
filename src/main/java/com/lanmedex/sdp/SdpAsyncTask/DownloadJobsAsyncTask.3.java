package com.lanmedex.sdp.SdpAsyncTask;

import com.lanmedex.sdp.JavaScript.JSValues;
import com.lanmedex.sdp.Models.MyJobs;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadJobsAsyncTask  {

	private String syncUserId;

	private EndDownloadJobs endDownloadJobs;

	public void setEndDownloadJobs(EndDownloadJobs endDownloadJobs) {
		this.endDownloadJobs = endDownloadJobs;
	}
	public interface EndDownloadJobs {
		void endDownloadJobs();
	}

	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Builds the warranty JSON payload for a job, copying the referenced images and
	 * documents into the output folders on the SD card.
	 */
	private JSONObject getRequiredJsonWarrantyObject(JSONObject object, JSONArray arr , JSONArray docsArr , MyJobs myJob) {

		JSONArray problemNoticedArr = new JSONArray();
		JSONArray problemCorrectedArr = new JSONArray();
		JSONArray causeArr = new JSONArray();

		JSONArray mandatoryImagesArr = new JSONArray();

		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("Online_ModifiedDate", myJob.ModifiedDate);
			jsonObject.put("WT_ModifiedDate", getString(object,"ModifiedDate"));
			jsonObject.put("WT_ModifiedBy", getString(object,"ModifiedBy"));
			jsonObject.put("WT_EquipmentID", myJob.EquipmentID);
			jsonObject.put("WT_Equipment", getString(object,"Equipment"));
			jsonObject.put("WT_ModelID", myJob.ModelID);
			jsonObject.put("WT_Model", getString(object,"Model"));
			jsonObject.put("WT_ModelOther", myJob.ModelOther);
			jsonObject.put("WT_Subject", getString(object,"Subject"));
			jsonObject.put("WT_SerialNo", getString(object,"SerialNo"));
			jsonObject.put("WT_SMR", getString(object,"SMR"));
			jsonObject.put("WT_EngineSerialNo", getString(object,"EngineSerialNo"));

			jsonObject.put("WT_Customer_No", getString(object,"CustomerNo"));
			jsonObject.put("WT_Customer", getString(object,"CustomerName"));
			jsonObject.put("WT_Contact_Name", myJob.ContactName);
			jsonObject.put("WT_Contact_No", myJob.ContactNumber);
			jsonObject.put("WT_Contact_Email", myJob.ContactEmail);


			jsonObject.put("WT_MachineLocation", getString(object,"MachineLocation"));
			jsonObject.put("WT_BranchTechnicians", getString(object,"Report_Completed_By"));

			jsonObject.put("JobID", getString(object,"JobID"));
			jsonObject.put("JobListID", myJob.JobListID);
			jsonObject.put("WT_JobNumber", getString(object,"FormId").split("-")[1].trim());
			jsonObject.put("Form_Id", getString(object,"FormId"));
			jsonObject.put("StatusID", myJob.StatusID);
			jsonObject.put("StatusName", myJob.StatusName);
			jsonObject.put("WT_ID", getString(object,"Id"));
			jsonObject.put("WT_CreatedBy", getString(object,"CreatedBy"));
			jsonObject.put("WT_ServiceSupervisorID", myJob.ServiceSupervisorID);
			jsonObject.put("WT_ServiceTechnicianID", myJob.ServiceTechnicianID);
			jsonObject.put("ServiceType", myJob.ServiceType);
			jsonObject.put("ServiceTypeID", myJob.ServiceTypeID);
			jsonObject.put("WT_Branch", myJob.Branch);
			jsonObject.put("WT_BranchID", myJob.BranchID);
			jsonObject.put("IsWarrantyRequired", myJob.IsWarrantyRequired);
			jsonObject.put("WT_Supervisor", myJob.Supervisor);



			jsonObject.put("WT_CreatedDate", getString(object,"CreatedDate"));
			jsonObject.put("WT_CreatedBy", getString(object,"CreatedBy"));
			jsonObject.put("WT_HoursonPart", getString(object,"HoursOnPart"));
			jsonObject.put("WT_EngineModel", getString(object,"EngineModel"));
			jsonObject.put("WT_ServicemanName", getString(object,"ServicemanName"));
			jsonObject.put("WT_DeliveryDate", Common.convertDateToStandardFormat(getString(object,"DeliveryDate")));
			jsonObject.put("WT_FailureDate", Common.convertDateToStandardFormat(getString(object,"FailureDate")));
			jsonObject.put("WT_RepairDate", Common.convertDateToStandardFormat(getString(object,"RepairDate")));
			jsonObject.put("WT_ContactDatebyCustomer", Common.convertDateToStandardFormat(getString(object,"ContactDateByCustomer")));
			jsonObject.put("WT_FailureConformationDate", Common.convertDateToStandardFormat(getString(object,"FailureConfirmationDate")));
			jsonObject.put("WT_ReportDate", Common.convertDateToStandardFormat(getString(object,"ReportDate")));
			jsonObject.put("WT_MachineApplicationCode", getString(object,"ApplicationCode"));
			jsonObject.put("WT_EnvironmentCode", getString(object,"EnvironmentCode"));
			jsonObject.put("WT_GroundCondition", getString(object,"GroundCondition"));
			jsonObject.put("WT_WorkingConditionCode", getString(object,"WorkingConditionCode"));
			jsonObject.put("WT_MachineUsageSpeciality", getString(object,"MachineUsageSpeciality"));
			jsonObject.put("WT_Option_Attachment", getString(object,"Option_Attachment"));
			jsonObject.put("WT_LocalModification", getString(object,"LocalModification"));
			jsonObject.put("WT_Fuel", getString(object,"Fuel"));
			jsonObject.put("WT_MajorComponentName", getString(object,"MajorComponentName"));
			jsonObject.put("WT_MajorComponentSerialNo", getString(object,"MajorComponentSerialNo"));
			jsonObject.put("WT_CriticalPartNumber", getString(object,"CriticalPartNumber"));
			jsonObject.put("WT_CriticalPartName", getString(object,"CriticalPartName"));
			jsonObject.put("WT_RemovedAss_ySerialNo", getString(object,"RemovedAss_ySerialNo"));
			jsonObject.put("WT_RefittedAss_ySerialNo", getString(object,"RefittedAss_ySerialNo"));


			jsonObject.put("WT_LEFT_Val", getString(object,"PAP_LEFT"));
			jsonObject.put("WT_RIGHT_Val", getString(object,"PAP_RIGHT"));
			jsonObject.put("WT_FRONT_Val", getString(object,"PAP_FRONT"));
			jsonObject.put("WT_REAR_Val", getString(object,"PAP_REAR"));
			jsonObject.put("WT_INNER_Val", getString(object,"PAP_INNER"));
			jsonObject.put("WT_OUTER_Val", getString(object,"PAP_OUTER"));
			jsonObject.put("WT_UPPER_Val", getString(object,"PAP_UPPER"));
			jsonObject.put("WT_LOWER_Val", getString(object,"PAP_LOWER"));
			jsonObject.put("WT_ErrorCode", getString(object,"ErrorCode"));
			jsonObject.put("WT_ComponentCode", getString(object,"ComponentCode"));
			jsonObject.put("WT_WorkType", getString(object,"WorkCode"));
			jsonObject.put("WT_PhenomenonCode", getString(object,"PhenomenonCode"));

			jsonObject.put("WT_CONFIRMATION_c1_yes_Val", getString(object,"ValidateWarrantyClaim"));
			jsonObject.put("WT_CONFIRMATION_c2_yes_Val", getString(object,"FailedParts_Return"));


			JSONObject machineOptions = new JSONObject(JSValues.MACHINE_FIXED_ON_FIRST_VISIT_OPTIONS);

			jsonObject.put("Is_Machine_Fixed_On_First_Visit", getString(object,"Is_Machine_Fixed_On_First_Visit"));

			String machineFixedOptionCode = getString(object,"Machine_Fixed_On_First_Visit_Option");

			jsonObject.put("Machine_Fixed_On_First_Visit_Option", machineFixedOptionCode);

			jsonObject.put("Machine_Fixed_On_First_Visit_OptionName", getString(machineOptions, machineFixedOptionCode));
			jsonObject.put("Machine_Fixed_On_First_Visit_Option_Comments", getString(object,"Machine_Fixed_On_First_Visit_Option_Comments"));

			for (int i = 0; i < arr.length(); i++) {
				JSONObject itemObj = new JSONObject();
				JSONObject innerObj = arr.getJSONObject(i);

				itemObj.put("FormId", getString(innerObj, "FormId"));
				itemObj.put("JobID", getString(innerObj, "JobID"));
				itemObj.put("Component", getString(innerObj, "Component"));
				itemObj.put("imgDescription", getString(innerObj,"Comment"));

				if (getString(innerObj, "Component").trim().equalsIgnoreCase("PhotoFrontofMachine")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/FinalImg_"
							+ getString(innerObj, "Component") + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgDescription", "Photo Front of Machine");
						itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					mandatoryImagesArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("PhotoRearofMachine")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/FinalImg_"
							+ getString(innerObj, "Component") + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgDescription", "Photo Rear of Machine");
						itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					mandatoryImagesArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("PhotoRHSideofMachine")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/FinalImg_"
							+ getString(innerObj, "Component") + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgDescription", "Photo RH Side of Machine");
						itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					mandatoryImagesArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("PhotoSerialNumber")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/FinalImg_"
							+ getString(innerObj, "Component") + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgDescription", "Photo Serial Number");
						itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					mandatoryImagesArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("PhotoLHSideofMachine")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/FinalImg_"
							+ getString(innerObj, "Component") + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgDescription", "Photo LH Side of Machine");
						itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component") + ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					mandatoryImagesArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("PhotoFaultCodeorFailure")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/FinalImg_"
							+ getString(innerObj, "Component") + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgDescription", "Photo Fault Code or Failure");
						itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					mandatoryImagesArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("SitePhoto")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/FinalImg_"
							+ getString(innerObj, "Component") + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgDescription", "Site Photo");
						itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					mandatoryImagesArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("PhotoSMR")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/FinalImg_"
							+ getString(innerObj, "Component") + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgDescription", "Photo SMR");
						itemObj.put("imgName", "FinalImg_" + getString(innerObj, "Component")
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					mandatoryImagesArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("ProblemNoticed")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/pn/"
							+ getString(innerObj, "Component") + "_" + i + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgName", getString(innerObj, "Component") + "_" + i
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					problemNoticedArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("CauseFailure")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/cf/"
							+ getString(innerObj, "Component") + "_" + i + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgName", getString(innerObj, "Component") + "_" + i
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					causeArr.put(itemObj);
				} else if (getString(innerObj, "Component").trim()
						.equalsIgnoreCase("ProblemCorrected")) {

					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempImages/"
							+ getString(innerObj,"Path").substring(getString(innerObj,"Path").lastIndexOf("/") + 1);

					String destPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
							+ innerObj.getString("FormId").split("-")[1].trim()
							+ "/" + innerObj.getString("FormId").split("-")[0].trim()
							+ "/" + innerObj.getString("JobID") + "/images/pc/"
							+ getString(innerObj, "Component") + "_" + i + ".png";

					if (FileUtil.isFileExist(sourcePath)) {
						itemObj.put("imgName", getString(innerObj, "Component") + "_" + i
								+ ".png");
						FileUtil.copyFile(sourcePath, destPath);
					} else {
						itemObj.put("imgName", "");
					}

					problemCorrectedArr.put(itemObj);
				}
			}

			jsonObject.put("WT_MandatoryImages", mandatoryImagesArr);

			jsonObject.put("WT_ProblemNoticedDescription", getString(object,"ProblemNoticed_Description"));
			jsonObject.put("WT_ProblemNoticed", problemNoticedArr);

			jsonObject.put("WT_CauseOfFailureDescription", getString(object,"CauseFailure_Description"));
			jsonObject.put("WT_CauseOfFailure", causeArr);

			jsonObject.put("WT_ProblemCorrectedDescription", getString(object,"ProblemCorrected_Description"));
			jsonObject.put("WT_ProblemCorrected", problemCorrectedArr);

			JSONArray filesJsonArr = new JSONArray();
			JSONObject fileJsonObject;
			JSONObject innerObject = new JSONObject();
			String docPath = SdCardFilePaths.getFolderPathOutputTemp(syncUserId)
					+ object.getString("FormId").split("-")[1].trim()
					+ "/" + object.getString("FormId").split("-")[0].trim()
					+ "/" + object.getString("JobID") + "/doc/";

			FileUtil.createDirectoriesInSDCard(docPath);
			for (int i = 0; i < docsArr.length(); i++) {
				innerObject = new JSONObject();
				try {
					innerObject = docsArr.getJSONObject(i);
					fileJsonObject = new JSONObject();
					String fileName = getString(innerObject, "Name");
					String sourcePath = SdCardFilePaths.SD_CARD_TEMP_PATH + "tempDocs/"
							+ getString(innerObject,"Path").substring(getString(innerObject,"Path").lastIndexOf("/") + 1);
					String destPath = docPath + fileName;

					if (!isInsideFolder(docPath, destPath)) {
						continue;
					}

					fileJsonObject.put("fileName", fileName);
					try {
						fileJsonObject.put("fileType", fileName.split("\\.")[1]);
					} catch (Throwable ignored) {
						fileJsonObject.put("fileType", "");
					}

					FileUtil.copyFile(sourcePath, destPath);
					filesJsonArr.put(fileJsonObject);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}

			jsonObject.put("WT_Referenced_Docs", filesJsonArr);

			FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + "temp"));
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return jsonObject;
	}

}
