/*
 * Saves form data as JSON files under a user's output folder, keeping two index files in step with
 * per-item files. saveJsonString parses a job form, builds a MyJobs summary from keys chosen by
 * the form's folder code and creates the job's folder during backgroundWork. In backgroundPost it
 * rewrites myjobs.txt with that summary and writes the full form beside it. saveTimeSheetJson does
 * the same for one timesheet against myTime.txt, queued on a single worker thread. Every path
 * built from caller data passes through resolveInOutputFolder, which throws if the path would land
 * outside the output folder.
 */
package com.lanmedex.sdp.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Models.MyJobs;
import com.lanmedex.sdp.Models.MyTimeSheet;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Threads.GlobalThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DataOperations
{
    /**
     * Log tag for the debug messages written by saveTimeSheetJson and saveStringToFile.
     */
    private static String TAG = "INSIDE_DATA_OPERATIONS";

    /* Timesheet saves read and rewrite myTime.txt, so they run one after another. */
    private static final ExecutorService TIME_SHEET_SAVES = Executors.newSingleThreadExecutor();

    /**
     * Returns baseFolder + relativePath unchanged, but only after checking that its canonical form
     * lies strictly inside the canonical base folder; otherwise it throws IOException. The two
     * strings are joined with no separator, so baseFolder must already end in one, as the
     * output-folder paths used here are joined the same way.
     */
    private static String resolveInOutputFolder(String baseFolder, String relativePath) throws IOException
    {
        // Canonical paths resolve ".." segments and symbolic links, so the comparison sees where
        // the path really points. For example, base "/sd/out/" and relative "../x" become "/sd/x",
        // which fails the check.
        String basePath = new File(baseFolder).getCanonicalPath();
        // The trailing separator stops a sibling such as "/sd/outside" from passing a prefix test
        // against "/sd/out". It also means an empty relativePath, which resolves to the base
        // itself, is rejected.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = new File(baseFolder + relativePath).getCanonicalPath();
        // With base "/sd/out/" and relative "J12/TF/77", the target "/sd/out/J12/TF/77" starts
        // with "/sd/out/", so the check passes.
        if (!targetPath.startsWith(prefix))
        {
            throw new IOException("Path leaves output folder: " + relativePath);
        }
        // The caller gets the plain joined string, not the canonical one, so later writes use the
        // same form of path as the rest of the file.
        return baseFolder + relativePath;
    }
    /**
     * Saves one job form: the JSON text is enriched and filed under
     * <output>/<jobNo>/<folderName>/<JobID>/<JobID>.txt. Its summary replaces any entry with the
     * same JobID in myjobs.txt. The call returns at once, and the work happens inside the
     * GlobalThread callbacks.
     */
    public static void saveJsonString(final String jsonObjectStr,final String folderName,final String JobID,final String loggedInUserId)
    {
        // backgroundWork only builds state and creates the directory. backgroundPost does the file
        // writes, so nothing is written unless the build step reached its end.
        new GlobalThread(new GlobalThread.BackgroundInterface()
        {

            // These fields belong to the anonymous class so that backgroundPost can see what
            // backgroundWork built. If backgroundWork stops partway, workDone stays false and
            // backgroundPost writes nothing.
            ArrayList<MyJobs> myJobsTempArray = new ArrayList<>();
            // Replaced by the parsed form in backgroundWork. backgroundPost writes this object,
            // including the two keys added to it, as the per-job file.
            JSONObject inputJsonObject = new JSONObject();
            MyJobs myJobsObject = new MyJobs();
            boolean matchFound = false;
            boolean workDone = false;
            Gson gson = new Gson();

            @Override
            public void backgroundWork()
            {
                try
                {
                    ArrayList<MyJobs> myJobsList = new ArrayList<>();

                    // A malformed jsonObjectStr throws here, before any file is touched, and the
                    // catch below leaves workDone false.
                    inputJsonObject = new JSONObject(jsonObjectStr);

                    // Statuses 4, 5 and 8 are stamped with the current connection state for every
                    // folder. Status 7 is stamped only for the TF, JS, NM, FI and DC folders. Any
                    // other combination stores an empty string.
                    String statusId = Common.getString(inputJsonObject, "StatusID");

                    String connectionstatuswhencreated = "";

                    if (statusId.equalsIgnoreCase("4") || statusId.equalsIgnoreCase(("5")) || statusId.equalsIgnoreCase(("8")))
                    {
                        connectionstatuswhencreated = Common.isNetworkAccessible() ? "Online" : "Offline";
                    }
                    else if (statusId.equalsIgnoreCase("7") && (folderName.equalsIgnoreCase("TF") || folderName.equalsIgnoreCase("JS") || folderName.equalsIgnoreCase("NM") || folderName.equalsIgnoreCase("FI") || folderName.equalsIgnoreCase("DC")))
                    {
                        connectionstatuswhencreated = Common.isNetworkAccessible() ? "Online" : "Offline";
                    }

                    // The key is written even when empty, so a saved form always carries it. It is
                    // added before the per-job file is written, so that file includes it.
                    inputJsonObject.put("ConnectionStatuswhenCreated", connectionstatuswhencreated);

                    // Marks every saved form with the platform it was created on.
                    inputJsonObject.put("Platform", "Android");

                    // The existing job index is read in full and rebuilt below, so this is a
                    // read-modify-write of myjobs.txt.
                    String myJobsJson = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "myjobs.txt").toString();
                    myJobsList = gson.fromJson(myJobsJson, new TypeToken<ArrayList<MyJobs>>()
                    {
                    }.getType());

                    if (!JobID.trim().equalsIgnoreCase("") || !JobID.trim().equalsIgnoreCase("undefined"))
                    {
                        // Copies every existing job except the one whose JobID matches the trimmed
                        // JobID. The matching entry is dropped here and its fresh summary is
                        // appended in backgroundPost, so the edited job moves to the end of the
                        // list.
                        for (int i = 0; i < myJobsList.size(); i++)
                        {
                            if (!myJobsList.get(i).JobID.equalsIgnoreCase(JobID.trim()))
                            {
                                myJobsTempArray.add(myJobsList.get(i));
                            }
                        }
                    }

                    // TF, JS and WT forms store most values under keys prefixed with the folder
                    // code, such as "TF_JobNumber". The other branches read unprefixed keys. A
                    // folderName outside all three lists fills no fields and creates no folder,
                    // yet workDone still becomes true.
                    if (folderName.equalsIgnoreCase("TF") || folderName.equalsIgnoreCase("JS") || folderName.equalsIgnoreCase("WT"))
                    {
                        myJobsObject.ShortName = Common.getString(inputJsonObject, "ShortName");

                        myJobsObject.JobID = Common.getString(inputJsonObject, "JobID");

                        // The trimmed job number also names the top-level job folder below.
                        myJobsObject.JobNo = Common.getString(inputJsonObject, folderName + "_JobNumber").trim();

                        myJobsObject.Equipment = Common.getString(inputJsonObject, folderName + "_Equipment");

                        myJobsObject.EquipmentID = Common.getString(inputJsonObject, folderName + "_EquipmentID");

                        myJobsObject.Model = Common.getString(inputJsonObject, folderName + "_Model");

                        myJobsObject.ModelID = Common.getString(inputJsonObject, folderName + "_ModelID");

                        myJobsObject.ModelOther = Common.getString(inputJsonObject, folderName + "_ModelOther");

                        myJobsObject.CreatedDate = Common.getString(inputJsonObject, folderName + "_CreatedDate");

                        myJobsObject.ModifiedDate = Common.getString(inputJsonObject, folderName + "_ModifiedDate");

                        // When the form has no separate online modification date, the local
                        // modified date is used for both fields.
                        if (Common.getString(inputJsonObject, "Online_ModifiedDate").trim().equalsIgnoreCase(""))
                        {
                            myJobsObject.Online_ModifiedDate = Common.getString(inputJsonObject, folderName + "_ModifiedDate");
                        }
                        else
                        {
                            myJobsObject.Online_ModifiedDate = Common.getString(inputJsonObject, "Online_ModifiedDate");
                        }

                        // InspectionDate takes the modified date, not a separate inspection key.
                        myJobsObject.InspectionDate = Common.getString(inputJsonObject, folderName + "_ModifiedDate");

                        myJobsObject.Supervisor = Common.getString(inputJsonObject, folderName + "_Supervisor");

                        myJobsObject.ServiceSupervisorID = Common.getString(inputJsonObject, folderName + "_ServiceSupervisorID");

                        myJobsObject.ServiceTechnicianID = Common.getString(inputJsonObject, folderName + "_ServiceTechnicianID");

                        myJobsObject.RentalAdministrator = Common.getString(inputJsonObject, "RentalAdministrator");

                        myJobsObject.RentalAdministratorID = Common.getString(inputJsonObject, "RentalAdministratorID");

                        myJobsObject.ServiceType = Common.getString(inputJsonObject, "ServiceType");

                        myJobsObject.ServiceTypeID = Common.getString(inputJsonObject, "ServiceTypeID");

                        myJobsObject.Branch = Common.getString(inputJsonObject, folderName + "_Branch");

                        myJobsObject.BranchID = Common.getString(inputJsonObject, folderName + "_BranchID");

                        myJobsObject.StatusName = Common.getString(inputJsonObject, "StatusName");

                        myJobsObject.StatusID = Common.getString(inputJsonObject, "StatusID");

                        // Form identifier is folder code, dash and job number. For example, folder
                        // "JS" with "JS_JobNumber" " 4471 " gives "JS-4471".
                        myJobsObject.Form_Id = folderName + "-" + Common.getString(inputJsonObject, folderName + "_JobNumber").trim();

                        myJobsObject.JobListID = Common.getString(inputJsonObject, "JobListID");

                        myJobsObject.IsWarrantyRequired = Common.getString(inputJsonObject, "IsWarrantyRequired");

                        myJobsObject.IsConditionReportRequired = Common.getString(inputJsonObject, "IsConditionReportRequired");

                        myJobsObject.IsFinalInspectionRequired = Common.getString(inputJsonObject, "IsFinalInspectionRequired");

                        myJobsObject.IsRentalRequired = Common.getString(inputJsonObject, "IsRentalRequired");

                        myJobsObject.AdHocJobNo = Common.getString(inputJsonObject, "AdHocJobNo");

                        myJobsObject.EstimatorName = Common.getString(inputJsonObject, "EstimateCompletedBy");

                        myJobsObject.EstimatorID = Common.getString(inputJsonObject, "EstimateCompletedByID");

                        myJobsObject.CSSRName = Common.getString(inputJsonObject, "CSSR");

                        myJobsObject.CSSRID = Common.getString(inputJsonObject, "CSSRID");

                        myJobsObject.isSentToSup_OneTwoThree = Common.getString(inputJsonObject, "isSentToSup_OneTwoThree");

                        myJobsObject.isSentToRental_OneTwo = Common.getString(inputJsonObject, "isSentToRental_OneTwo");

                        myJobsObject.isSentToRental_FromSup_OneTwoThree = Common.getString(inputJsonObject, "isSentToRental_FromSup_OneTwoThree");

                        myJobsObject.isEstimatorSubmission = Common.getString(inputJsonObject, "isEstimatorSubmission");

                        // WT takes its technician, subject, machine and contact details from
                        // WT-prefixed keys. TF and JS mix prefixed and unprefixed keys, as below.
                        if (folderName.equalsIgnoreCase("WT"))
                        {
                            myJobsObject.Technician = Common.getString(inputJsonObject, folderName + "_ServicemanName");

                            myJobsObject.Subject = Common.getString(inputJsonObject, folderName + "_Subject");

                            myJobsObject.SerialNumber = Common.getString(inputJsonObject, folderName + "_SerialNo");

                            myJobsObject.SMR = Common.getString(inputJsonObject, folderName + "_SMR");

                            myJobsObject.EngineSerialNo = Common.getString(inputJsonObject, folderName + "_EngineSerialNo");

                            myJobsObject.CustomerAccount = Common.getString(inputJsonObject, folderName + "_Customer_No");

                            myJobsObject.Customer = Common.getString(inputJsonObject, folderName + "_Customer");

                            myJobsObject.ContactName = Common.getString(inputJsonObject, folderName + "_Contact_Name");

                            myJobsObject.ContactNumber = Common.getString(inputJsonObject, folderName + "_Contact_No");

                            myJobsObject.ContactEmail = Common.getString(inputJsonObject, folderName + "_Contact_Email");

                            myJobsObject.CustomerLocation = Common.getString(inputJsonObject, folderName + "_MachineLocation");

                            myJobsObject.BranchTechnicians = Common.getString(inputJsonObject, folderName + "_BranchTechnicians");
                        }

                        else if (folderName.equalsIgnoreCase("TF") || folderName.equalsIgnoreCase("JS"))
                        {
                            // For TF and JS the technician comes from "<folder>_EmployeeName" and
                            // BranchTechnicians from "ReportCompletedBy". The contact fields use
                            // unprefixed keys.
                            myJobsObject.Technician = Common.getString(inputJsonObject, folderName + "_EmployeeName");

                            myJobsObject.SerialNumber = Common.getString(inputJsonObject, folderName + "_SerialNo");

                            myJobsObject.SMR = Common.getString(inputJsonObject, "SMR");

                            myJobsObject.EngineSerialNo = Common.getString(inputJsonObject, "EngineSerialNo");

                            myJobsObject.CustomerAccount = Common.getString(inputJsonObject, folderName + "_Customer_No");

                            myJobsObject.Customer = Common.getString(inputJsonObject, folderName + "_Customer");

                            myJobsObject.ContactName = Common.getString(inputJsonObject, "ContactName");

                            myJobsObject.ContactNumber = Common.getString(inputJsonObject, "ContactNumber");

                            myJobsObject.ContactEmail = Common.getString(inputJsonObject, "ContactEmail");

                            myJobsObject.BranchTechnicians = Common.getString(inputJsonObject, "ReportCompletedBy");

                            // The two sub-branches differ only in where the location comes from:
                            // "CustomerLocation" for TF, "JS_Location" for JS.
                            if (folderName.equalsIgnoreCase("TF"))
                            {
                                myJobsObject.CustomerLocation = Common.getString(inputJsonObject, "CustomerLocation");

                                myJobsObject.Subject = Common.getString(inputJsonObject, "Subject");
                            }

                            else if (folderName.equalsIgnoreCase("JS"))
                            {
                                myJobsObject.CustomerLocation = Common.getString(inputJsonObject, folderName + "_Location");

                                myJobsObject.Subject = Common.getString(inputJsonObject, "Subject");
                            }
                        }
                        // Creates <output>/<jobNo>/<folder>/<JobID>. The path check throws if the
                        // job number or JobID would escape the output folder, which aborts the
                        // save before workDone is set.
                        FileUtil.createDirectoriesInSDCard(resolveInOutputFolder(SdCardFilePaths.getFolderPathOutput(loggedInUserId), Common.getString(inputJsonObject, folderName + "_JobNumber").trim() + "/" + folderName + "/" + myJobsObject.JobID));
                    }
                    else if (folderName.equalsIgnoreCase("CR") || folderName.equalsIgnoreCase("PM") || folderName.equalsIgnoreCase("NM") || folderName.equalsIgnoreCase("FI") || folderName.equalsIgnoreCase("RD") || folderName.equalsIgnoreCase("RR"))
                    {
                        // CR, PM, NM, FI, RD and RR share one unprefixed key layout. This differs
                        // from the TF/JS/WT layout: for example, "JobNo" replaces
                        // "<folder>_JobNumber" and "CustomerName" feeds Customer.
                        myJobsObject.ShortName = Common.getString(inputJsonObject, "ShortName");

                        myJobsObject.JobID = Common.getString(inputJsonObject, "JobID");

                        // Used trimmed both here and in the directory path, so the index entry and
                        // the folder name agree.
                        myJobsObject.JobNo = Common.getString(inputJsonObject, "JobNo").trim();

                        myJobsObject.Equipment = Common.getString(inputJsonObject, "Equipment");

                        myJobsObject.EquipmentID = Common.getString(inputJsonObject, "EquipmentID");

                        myJobsObject.Model = Common.getString(inputJsonObject, "Model");

                        myJobsObject.ModelID = Common.getString(inputJsonObject, "ModelID");

                        myJobsObject.ModelOther = Common.getString(inputJsonObject, "ModelOther");

                        myJobsObject.CreatedDate = Common.getString(inputJsonObject, "CreatedDate");

                        myJobsObject.ModifiedDate = Common.getString(inputJsonObject, "ModifiedDate");

                        if (Common.getString(inputJsonObject, "Online_ModifiedDate").trim().equalsIgnoreCase(""))
                        {
                            myJobsObject.Online_ModifiedDate = Common.getString(inputJsonObject, "ModifiedDate");
                        }
                        else
                        {
                            myJobsObject.Online_ModifiedDate = Common.getString(inputJsonObject, "Online_ModifiedDate");
                        }

                        myJobsObject.InspectionDate = Common.getString(inputJsonObject, "ModifiedDate");

                        myJobsObject.Supervisor = Common.getString(inputJsonObject, "ServiceSupervisor");

                        myJobsObject.ServiceSupervisorID = Common.getString(inputJsonObject, "ServiceSupervisorID");

                        myJobsObject.Technician = Common.getString(inputJsonObject, "ServiceTechnician");

                        myJobsObject.ServiceTechnicianID = Common.getString(inputJsonObject, "ServiceTechnicianID");

                        myJobsObject.RentalAdministrator = Common.getString(inputJsonObject, "RentalAdministrator");

                        myJobsObject.RentalAdministratorID = Common.getString(inputJsonObject, "RentalAdministratorID");

                        myJobsObject.ServiceType = Common.getString(inputJsonObject, "ServiceType");

                        myJobsObject.ServiceTypeID = Common.getString(inputJsonObject, "ServiceTypeID");

                        myJobsObject.Branch = Common.getString(inputJsonObject, "Branch");

                        myJobsObject.BranchID = Common.getString(inputJsonObject, "BranchID");

                        myJobsObject.StatusName = Common.getString(inputJsonObject, "StatusName");

                        myJobsObject.StatusID = Common.getString(inputJsonObject, "StatusID");

                        myJobsObject.Form_Id = folderName + "-" + Common.getString(inputJsonObject, "JobNo").trim();

                        myJobsObject.JobListID = Common.getString(inputJsonObject, "JobListID");

                        myJobsObject.IsWarrantyRequired = Common.getString(inputJsonObject, "IsWarrantyRequired");

                        myJobsObject.IsConditionReportRequired = Common.getString(inputJsonObject, "IsConditionReportRequired");

                        myJobsObject.IsFinalInspectionRequired = Common.getString(inputJsonObject, "IsFinalInspectionRequired");

                        myJobsObject.IsRentalRequired = Common.getString(inputJsonObject, "IsRentalRequired");

                        myJobsObject.AdHocJobNo = Common.getString(inputJsonObject, "AdHocJobNo");

                        myJobsObject.EstimatorName = Common.getString(inputJsonObject, "EstimateCompletedBy");

                        myJobsObject.EstimatorID = Common.getString(inputJsonObject, "EstimateCompletedByID");

                        myJobsObject.CSSRName = Common.getString(inputJsonObject, "CSSR");

                        myJobsObject.CSSRID = Common.getString(inputJsonObject, "CSSRID");

                        myJobsObject.Subject = Common.getString(inputJsonObject, "Subject");

                        myJobsObject.SerialNumber = Common.getString(inputJsonObject, "SerialNo");

                        myJobsObject.SMR = Common.getString(inputJsonObject, "SMR");

                        myJobsObject.EngineSerialNo = Common.getString(inputJsonObject, "EngineSerialNo");

                        myJobsObject.CustomerAccount = Common.getString(inputJsonObject, "CustomerNo");

                        myJobsObject.Customer = Common.getString(inputJsonObject, "CustomerName");

                        myJobsObject.ContactName = Common.getString(inputJsonObject, "ContactName");

                        myJobsObject.ContactNumber = Common.getString(inputJsonObject, "ContactNo");

                        myJobsObject.ContactEmail = Common.getString(inputJsonObject, "ContactEmail");

                        myJobsObject.CustomerLocation = Common.getString(inputJsonObject, "MachineLocation");

                        myJobsObject.BranchTechnicians = Common.getString(inputJsonObject, "Report_Completed_By");

                        myJobsObject.isSentToSup_OneTwoThree = Common.getString(inputJsonObject, "isSentToSup_OneTwoThree");

                        myJobsObject.isSentToRental_OneTwo = Common.getString(inputJsonObject, "isSentToRental_OneTwo");

                        myJobsObject.isSentToRental_FromSup_OneTwoThree = Common.getString(inputJsonObject, "isSentToRental_FromSup_OneTwoThree");

                        myJobsObject.isEstimatorSubmission = Common.getString(inputJsonObject, "isEstimatorSubmission");

                        // The same folder layout as the prefixed branch, built from the unprefixed
                        // "JobNo" key.
                        FileUtil.createDirectoriesInSDCard(resolveInOutputFolder(SdCardFilePaths.getFolderPathOutput(loggedInUserId), Common.getString(inputJsonObject, "JobNo").trim() + "/" + folderName + "/" + myJobsObject.JobID));
                    }
                    else if (folderName.equalsIgnoreCase("DC"))
                    {
                        // DC uses the unprefixed layout but leaves out the rental administrator,
                        // requirement flags, estimator, CSSR and sent-to flags. Those fields keep
                        // their MyJobs defaults. It also reads "Customer", "ContactNumber" and
                        // "Location" rather than the keys used in the branch above.
                        myJobsObject.ShortName = Common.getString(inputJsonObject, "ShortName");

                        myJobsObject.JobID = Common.getString(inputJsonObject, "JobID");

                        myJobsObject.JobNo = Common.getString(inputJsonObject, "JobNo").trim();

                        myJobsObject.Equipment = Common.getString(inputJsonObject, "Equipment");

                        myJobsObject.EquipmentID = Common.getString(inputJsonObject, "EquipmentID");

                        myJobsObject.Model = Common.getString(inputJsonObject, "Model");

                        myJobsObject.ModelID = Common.getString(inputJsonObject, "ModelID");

                        myJobsObject.ModelOther = Common.getString(inputJsonObject, "ModelOther");

                        myJobsObject.CreatedDate = Common.getString(inputJsonObject, "CreatedDate");

                        myJobsObject.ModifiedDate = Common.getString(inputJsonObject, "ModifiedDate");

                        if (Common.getString(inputJsonObject, "Online_ModifiedDate").trim().equalsIgnoreCase(""))
                        {
                            myJobsObject.Online_ModifiedDate = Common.getString(inputJsonObject, "ModifiedDate");
                        }
                        else
                        {
                            myJobsObject.Online_ModifiedDate = Common.getString(inputJsonObject, "Online_ModifiedDate");
                        }

                        myJobsObject.InspectionDate = Common.getString(inputJsonObject, "ModifiedDate");

                        myJobsObject.Supervisor = Common.getString(inputJsonObject, "ServiceSupervisor");

                        myJobsObject.ServiceSupervisorID = Common.getString(inputJsonObject, "ServiceSupervisorID");

                        myJobsObject.Technician = Common.getString(inputJsonObject, "ServiceTechnician");

                        myJobsObject.ServiceTechnicianID = Common.getString(inputJsonObject, "ServiceTechnicianID");

                        myJobsObject.ServiceType = Common.getString(inputJsonObject, "ServiceType");

                        myJobsObject.ServiceTypeID = Common.getString(inputJsonObject, "ServiceTypeID");

                        myJobsObject.Branch = Common.getString(inputJsonObject, "Branch");

                        myJobsObject.BranchID = Common.getString(inputJsonObject, "BranchID");

                        myJobsObject.StatusName = Common.getString(inputJsonObject, "StatusName");

                        myJobsObject.StatusID = Common.getString(inputJsonObject, "StatusID");

                        myJobsObject.Form_Id = folderName + "-" + Common.getString(inputJsonObject, "JobNo").trim();

                        myJobsObject.JobListID = Common.getString(inputJsonObject, "JobListID");

                        myJobsObject.AdHocJobNo = Common.getString(inputJsonObject, "AdHocJobNo");

                        myJobsObject.Subject = Common.getString(inputJsonObject, "Subject");

                        myJobsObject.SerialNumber = Common.getString(inputJsonObject, "SerialNo");

                        myJobsObject.SMR = Common.getString(inputJsonObject, "SMR");

                        myJobsObject.EngineSerialNo = Common.getString(inputJsonObject, "EngineSerialNo");

                        myJobsObject.CustomerAccount = Common.getString(inputJsonObject, "CustomerNo");

                        myJobsObject.Customer = Common.getString(inputJsonObject, "Customer");

                        myJobsObject.ContactName = Common.getString(inputJsonObject, "ContactName");

                        myJobsObject.ContactNumber = Common.getString(inputJsonObject, "ContactNumber");

                        myJobsObject.ContactEmail = Common.getString(inputJsonObject, "ContactEmail");

                        myJobsObject.CustomerLocation = Common.getString(inputJsonObject, "Location");

                        myJobsObject.BranchTechnicians = Common.getString(inputJsonObject, "Report_Completed_By");

                        // DC forms are filed under <output>/<JobNo>/DC/<JobID>, like the other
                        // unprefixed folders.
                        FileUtil.createDirectoriesInSDCard(resolveInOutputFolder(SdCardFilePaths.getFolderPathOutput(loggedInUserId), Common.getString(inputJsonObject, "JobNo").trim() + "/" + folderName + "/" + myJobsObject.JobID));
                    }
                    // Set only after parsing, index reading and directory creation have all
                    // succeeded. backgroundPost uses it as its signal to write.
                    workDone = true;
                }
                catch (Throwable e)
                {
                    // Any failure above ends backgroundWork with only a log line. The caller is
                    // not told, and backgroundPost then writes nothing.
                    Log.e("Exception", e.getMessage());
                }
            }

            @Override
            public void backgroundPost()
            {
                try
                {
                    // Only a record that backgroundWork completed is appended, so a failed save
                    // leaves myjobs.txt as it was.
                    if (!workDone)
                    {
                        return;
                    }
                    // The new summary goes after the retained entries, so myjobs.txt lists the
                    // most recently saved job last.
                    myJobsTempArray.add(myJobsObject);

                    // The index is rewritten before the per-job file. If the later write or its
                    // path check fails, myjobs.txt already holds the new summary.
                    FileUtil.writeJsonFile(gson.toJson(myJobsTempArray), SdCardFilePaths.getFolderPathOutput(loggedInUserId) + "myjobs.txt");

                    if (folderName.equalsIgnoreCase("TF") || folderName.equalsIgnoreCase("JS") || folderName.equalsIgnoreCase("WT"))
                    {
                        // Writes the complete enriched form, not just the summary, to
                        // <jobNo>/<folder>/<JobID>/<JobID>.txt. This is inside the directory made
                        // in backgroundWork, and the path is resolved from the same keys.
                        FileUtil.writeJsonFile(inputJsonObject.toString(), resolveInOutputFolder(SdCardFilePaths.getFolderPathOutput(loggedInUserId), Common.getString(inputJsonObject, folderName + "_JobNumber").trim() + "/" + folderName + "/" + myJobsObject.JobID + "/" + myJobsObject.JobID + ".txt"));
                    }
                    else if (folderName.equalsIgnoreCase("CR") || folderName.equalsIgnoreCase("PM") || folderName.equalsIgnoreCase("NM") || folderName.equalsIgnoreCase("FI") || folderName.equalsIgnoreCase("RD") || folderName.equalsIgnoreCase("RR") || folderName.equalsIgnoreCase("DC"))
                    {
                        // The same file layout for the unprefixed folders, keyed by "JobNo". A
                        // folderName in none of the lists gets an index entry but no per-job file.
                        FileUtil.writeJsonFile(inputJsonObject.toString(), resolveInOutputFolder(SdCardFilePaths.getFolderPathOutput(loggedInUserId), Common.getString(inputJsonObject, "JobNo").trim() + "/" + folderName + "/" + myJobsObject.JobID + "/" + myJobsObject.JobID + ".txt"));
                    }
                }
                catch (Throwable e)
                {
                    // Failures are logged with the form that was being saved, and nothing is
                    // rethrown to the caller.
                    e.printStackTrace();

                    Log.e("JSON OBJECT", inputJsonObject + "\t" + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces or adds one timesheet in myTime.txt and writes it alone to
     * <output>/IndividualTimeSheets/<caseNo>/<timeSheetId>/<timeSheetId>.txt. The work runs on a
     * background thread shared by all timesheet saves, one save after another in call order.
     */
    public static void saveTimeSheetJson(final String jsonObjectStr, final String caseNo, final String timeSheetId, final String loggedInUserId)
    {
        // Queued tasks run in submission order on one thread, so two timesheet saves never
        // interleave their read and rewrite of myTime.txt. Job saves through saveJsonString are
        // not ordered by this executor.
        TIME_SHEET_SAVES.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Both paths are checked before anything is created, so a caseNo or
                    // timeSheetId that would leave the output folder aborts the save with no
                    // directory made.
                    String timeSheetFolderPath = resolveInOutputFolder(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "IndividualTimeSheets/" + caseNo.trim() + "/" + timeSheetId);
                    // The result is discarded; the call only validates the file path that is
                    // written at the end.
                    resolveInOutputFolder(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "IndividualTimeSheets/" + caseNo.trim() + "/" + timeSheetId + "/" + timeSheetId + ".txt");
                    // The directory is created before the JSON is parsed. If parsing later fails,
                    // the empty folder stays.
                    FileUtil.createDirectoriesInSDCard(timeSheetFolderPath);

                    ArrayList<MyTimeSheet.TimesheetModel> timeSheetList = new ArrayList<>();
                    Gson gson = new Gson();
                    ArrayList<MyTimeSheet.TimesheetModel> timeSheetListTemp = new ArrayList<>();
                    // The incoming text is parsed into the model, and that model, not the raw
                    // string, is what gets written. Fields the model does not declare are not
                    // kept.
                    MyTimeSheet.TimesheetModel timeSheetModel = gson.fromJson(jsonObjectStr, MyTimeSheet.TimesheetModel.class);
                    // The whole timesheet index is loaded and rebuilt, which is why saves must not
                    // overlap.
                    String myTimeJson = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(loggedInUserId), "myTime.txt").toString();
                    timeSheetList = gson.fromJson(myTimeJson, new TypeToken<ArrayList<MyTimeSheet.TimesheetModel>>()
                    {
                    }.getType());
                    if (!timeSheetId.trim().equalsIgnoreCase("") || !timeSheetId.trim().equalsIgnoreCase("undefined"))
                    {
                        // Keeps every stored timesheet whose ID differs from the trimmed
                        // timeSheetId. For example, [A, B, C] saved with ID "B" becomes [A, C],
                        // then [A, C, B'] after the append below.
                        for (int i = 0; i < timeSheetList.size(); i++)
                        {
                            if (!timeSheetList.get(i).ID.equalsIgnoreCase(timeSheetId.trim()))
                            {
                                timeSheetListTemp.add(timeSheetList.get(i));
                            }
                        }
                    }
                    // The new or edited timesheet always goes last, so an edit moves that entry to
                    // the end of myTime.txt.
                    timeSheetListTemp.add(timeSheetModel);
                    try
                    {
                        // Delays the writes by half a second on the worker thread. Because saves
                        // are queued, each queued save waits its turn behind this delay. An
                        // interrupt is printed and the save carries on.
                        Thread.sleep(500);
                    }
                    catch (Throwable th)
                    {
                        th.printStackTrace();
                    }
                    // The index is written before the individual file. If the second write fails,
                    // myTime.txt already reflects the change.
                    FileUtil.writeJsonFile(gson.toJson(timeSheetListTemp), SdCardFilePaths.getFolderPathOutput(loggedInUserId) + "myTime.txt");
                    // Writes only this timesheet to
                    // <output>/IndividualTimeSheets/<caseNo>/<timeSheetId>/<timeSheetId>.txt, the
                    // path validated above.
                    FileUtil.writeJsonFile(gson.toJson(timeSheetModel), timeSheetFolderPath + "/" + timeSheetId + ".txt");
                    Log.d(TAG, "saveTimeSheetJson: "+"Successfully Saved");
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    Log.d(TAG, "saveTimeSheetJson: "+ExceptionHandler.getExceptionString(e));
                }
            }
        });
    }

    /**
     * Writes content to filePath synchronously on the calling thread, with no path check against
     * the output folder.
     */
    public static void saveStringToFile(String content, String filePath)
    {
        try
        {
            // Any failure is caught and logged, so the caller cannot tell whether the file was
            // written.
            FileUtil.writeJsonFile(content, filePath);
        } catch (Throwable e)
        {
            // The stack trace goes to standard error, and the full exception text from
            // ExceptionHandler goes to the debug log under TAG.
            e.printStackTrace();
            Log.d(TAG, "save json : "+ExceptionHandler.getExceptionString(e));
        }
    }
}
