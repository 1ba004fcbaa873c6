/*
 * Renumbers a case's forms stored under the user's output folder, and answers lookups on the job
 * list in myjobs.txt. updateCaseNoAllForms walks that list and, for each entry of the old case,
 * edits the form file, moves its folder under the new case and updates the entry. It then merges
 * the audit trail into the new case, sends the old case folder to the recycle area and rewrites
 * myjobs.txt. The class holds no state besides its log tag; all steps share data only through
 * these files. isAllJobsFinalised and isFormIdExist return their answers as strings rather than
 * booleans.
 */
package com.lanmedex.sdp.JavaScript;

import android.util.Log;

import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdhocCase {

    private static String TAG="ADHOC_CASE_NO_EDITABLE";


    //Update the Case No. of all children forms
    public static void updateCaseNoAllForms(String oldCaseNo, String newCaseNo, String userName)
    {
        // This is declared outside the try so the catch block can still write back whatever was
        // read.
        JSONArray myJobsArray = new JSONArray();
        boolean isCaseExists = false;//set once any form of the old case is being moved
        try
        {

            JSONArray remainingMyJobsArray = new JSONArray();

            myJobsArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(userName) , "myjobs.txt" );
            Log.d(TAG, "updateCaseNoAllForms: myJobs: "+myJobsArray.toString());

            for (int jobsIndex = 0; jobsIndex < myJobsArray.length(); jobsIndex++)
            {
                JSONObject returnFormObj = null;

                JSONObject jsonObject = myJobsArray.getJSONObject(jobsIndex);
                String formId = Common.getString(jsonObject, "Form_Id");
                // This takes the prefix before the first dash, so "WT-C100" gives "WT". An id
                // without a dash is kept whole.
                String formName = formId.split("-")[0];//getting the form prefix name

                String jobNo = Common.getString(jsonObject, "JobNo");
                String jobId = Common.getString(jsonObject, "JobID");

                // The match ignores case, so "c100" matches "C100". A null oldCaseNo throws here
                // and ends in the catch below.
                if(oldCaseNo.equalsIgnoreCase(jobNo))//form belongs to the old case no.
                {
                    isCaseExists=true;
                    returnFormObj=new JSONObject();

                    // Each form lives at output/<case>/<prefix>/<jobId>/<jobId>.txt.
                    String formPath = SdCardFilePaths.getFolderPathOutput(userName) + oldCaseNo + "/" + formName + "/" + jobId + "/";
                    JSONArray formArray = FileUtil.readJsonFile(formPath, jobId + ".txt");

                    // Only the first element of the form file is edited and saved.
                    JSONObject formObject= formArray.getJSONObject(0);

                    Log.d(TAG, "updateCaseNoAllForms: Updated Form "+formName);

                    // For example, prefix "WT" and newCaseNo "C200" give "WT-C200".
                    String newFormId= formName+"-"+newCaseNo;
                    // TF and JS forms keep the case number under a prefixed key such as
                    // "TF_JobNumber". Forms of any other prefix except WT use the plain "JobNo"
                    // and "FormId" keys further down.
                    if(formName.equalsIgnoreCase("TF") || formName.equalsIgnoreCase("JS"))
                    {
                        formObject.put(formName + "_JobNumber", newCaseNo);
                        formObject.put("Form_Id",newFormId);
                    }
                    else if(formName.equalsIgnoreCase("WT"))
                    {
                        formObject.put(formName + "_JobNumber", newCaseNo);
                        formObject.put("Form_Id",newFormId);

                        //Update WT MandatoryImages

                        JSONArray mandatoryImagesArr = Common.getJsonArrayFromJsonObect(formObject, "WT_MandatoryImages");

                        // Each WT child record carries its own FormId, so every one must be
                        // renamed too, or it would still point at the old case.
                        for(int mkIndex=0;mkIndex<mandatoryImagesArr.length();mkIndex++)
                        {
                            JSONObject mandJsonObj= mandatoryImagesArr.getJSONObject(mkIndex);

                            mandJsonObj.put("FormId",newFormId);
                        }

                        // Storing the array back covers the case where the helper returned an
                        // array separate from the one inside formObject.
                        formObject.put("WT_MandatoryImages",mandatoryImagesArr);
                        Log.d(TAG, "updateCaseNoAllForms: WT_MandatoryImages: "+mandatoryImagesArr.toString());

                        //Update the WT_ProblemNoticed Array
                        JSONArray wtProblemNoticedArr = Common.getJsonArrayFromJsonObect(formObject, "WT_ProblemNoticed");

                        for(int pkIndex=0;pkIndex<wtProblemNoticedArr.length();pkIndex++)
                        {
                            JSONObject wtProbJsonObj=wtProblemNoticedArr.getJSONObject(pkIndex);
                            wtProbJsonObj.put("FormId",newFormId);
                        }

                        formObject.put("WT_ProblemNoticed",wtProblemNoticedArr);
                        Log.d(TAG, "updateCaseNoAllForms: WT_ProblemNoticed: "+wtProblemNoticedArr.toString());

                        //Update the WT_CauseofFailure Array
                        JSONArray wtCauseofFailureArr = Common.getJsonArrayFromJsonObect(formObject, "WT_CauseOfFailure");

                        for(int cfIndex=0;cfIndex<wtCauseofFailureArr.length();cfIndex++)
                        {
                            JSONObject wtCFJsonObj=wtCauseofFailureArr.getJSONObject(cfIndex);
                            wtCFJsonObj.put("FormId",newFormId);
                        }

                        formObject.put("WT_CauseOfFailure",wtCauseofFailureArr);
                        Log.d(TAG, "updateCaseNoAllForms: WT_CauseOfFailure: "+wtCauseofFailureArr.toString());

                        //Update WT_ProblemCorrected Array

                        JSONArray wtProblemCorArr= Common.getJsonArrayFromJsonObect(formObject, "WT_ProblemCorrected");

                        for(int pri=0;pri<wtProblemCorArr.length();pri++)
                        {
                            JSONObject wtPRJsonObj=wtProblemCorArr.getJSONObject(pri);
                            wtPRJsonObj.put("FormId",newFormId);
                        }

                        formObject.put("WT_ProblemCorrected",wtProblemCorArr);
                        Log.d(TAG, "updateCaseNoAllForms: WT_ProblemCorrected: "+wtProblemCorArr.toString());

                    }
                    else
                    {
                        formObject.put("JobNo", newCaseNo);
                        formObject.put("FormId",newFormId);
                    }

                    // The edited form is saved in its old folder before the move, so the move
                    // carries the updated file with it.
                    FileUtil.writeJsonFile(formObject.toString(), formPath+jobId + ".txt");


                    //move the form folder from the old case folder into the new case folder

                    String oldFormPath = SdCardFilePaths.getFolderPathOutput(userName) + oldCaseNo + "/" + formName +"/"+ jobId;
                    String newFormFolder  = SdCardFilePaths.getFolderPathOutput(userName) + newCaseNo + "/" + formName ;

                    // Only the jobId folder moves into <newCase>/<prefix>, so the old case folder
                    // stays behind to be recycled below.
                    FileUtil.moveToPath(oldFormPath, newFormFolder);

                    // The entry is edited in place, in myJobsArray too. Every entry, matched or
                    // not, is then collected, so the rewritten list keeps all jobs.
                    jsonObject.put("JobNo", newCaseNo);
                    // myjobs.txt uses the key "Form_Id", while the form files use "FormId" or
                    // prefixed keys.
                    jsonObject.put("Form_Id", formName+"-"+newCaseNo);

                }



                remainingMyJobsArray.put(jsonObject);
            }


            // When no entry matched, nothing is written, and the old case folder and myjobs.txt
            // stay untouched.
            if(isCaseExists)
            {
                // The audit trail must be merged before the recycle step, because it reads
                // audittrail.txt from the old case folder.
                updateAuditTrail(oldCaseNo,newCaseNo,userName);//Update AuditTrail
                Thread.sleep(10);

                String casePath = SdCardFilePaths.getFolderPathOutput(userName)+ oldCaseNo;


                // By now every matched form has left the old folder, so what is recycled is mostly
                // the old audit trail and any leftovers.
                FileUtil.moveToRecycle(casePath,oldCaseNo);

                // myjobs.txt is rewritten last. After a failure earlier, the catch below writes it
                // with the forms already moved under the new case and the rest under the old one.
                FileUtil.writeJsonFile(remainingMyJobsArray.toString(),SdCardFilePaths.getFolderPathOutput(userName)+"myjobs.txt");

            }

        }
        catch (Throwable e)
        {
            // Errors are logged and not rethrown, so the caller gets no sign that the renumbering
            // stopped partway.
            Log.d(TAG, "updateCaseNoAllForms: "+ ExceptionHandler.getExceptionString(e));
            e.printStackTrace();
            if(isCaseExists)
            {
                FileUtil.writeJsonFile(myJobsArray.toString(),SdCardFilePaths.getFolderPathOutput(userName)+"myjobs.txt");
            }
        }

    }


    //check whether all forms of the case are finalised (StatusID "7")
    public static String isAllJobsFinalised(String oldCaseNo, String userName)
    {
       try {

           Log.d(TAG, "isAllJobsFinalised: START");
           JSONArray remainingMyJobsArray = new JSONArray();
           JSONArray myJobs = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(userName), "myjobs.txt");

           for (int i = 0; i < myJobs.length(); i++) {
               JSONObject job = myJobs.getJSONObject(i);
               String JobNo = Common.getString(job, "JobNo");
               String StatusID = Common.getString(job, "StatusID");

               // The case match here uses equals and is case-sensitive, unlike the renumbering. A
               // case with no jobs at all returns "true".
               if(JobNo.equals(oldCaseNo) && !StatusID.equalsIgnoreCase("7"))
               {
                   Log.d(TAG, "isAllJobsFinalised: FormID"+Common.getString(job, "FormID"));
                   // The first unfinished form stops the scan, because one is enough to answer
                   // "false".
                   return "false";//if anyone of all forms has not finalised do not changed the no.
               }

           }

           Log.d(TAG, "isAllJobsFinalised: All forms are Finalised of Case No"+oldCaseNo);
           return "true";
        }
       catch (Throwable e)
       {
            e.printStackTrace();
            Log.d(TAG, "isAllJobsFinalised: Exception occured"+e);
            // Any read or parse error counts as "not finalised".
            return "false";
       }
    }


    //update the audittrail
    private static void updateAuditTrail(String oldCaseNo, String newCaseNo, String userName) {

        JSONArray newAuditTrailArr = new JSONArray();

        try{

                // The new case's trail is read first, so the old case's entries are appended after
                // the ones already there.
                newAuditTrailArr = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(userName)+newCaseNo+"/","audittrail.txt");//new case audittrail contents

                Log.d(TAG, "updateAuditTrail: Existing New Case No AuditTrailArray: "+newAuditTrailArr.toString());

                JSONArray oldAuditTrailArr = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(userName)+oldCaseNo+"/","audittrail.txt");

                for(int index=0; index<oldAuditTrailArr.length(); index++) {
                    JSONObject jsonObject = oldAuditTrailArr.getJSONObject(index);
                    String formId = Common.getString(jsonObject, "FormId");
                    String formName="";
                    if(!formId.isEmpty() && (formName= formId.split("-")[0]) !=null)
                    {
                        // For example, "TF-C100" becomes "TF-C200". Entries with an empty FormId
                        // are copied unchanged.
                        jsonObject.put("FormId", formId.split("-")[0] + "-" + newCaseNo);
                    }

                    Log.d(TAG, "updateAuditTrail: "+index+jsonObject);

                    newAuditTrailArr.put(jsonObject);
                }

                Log.d(TAG, "updateAuditTrail: New Updated AuditTrail"+newAuditTrailArr.toString());

            FileUtil.writeJsonFile(newAuditTrailArr.toString(), SdCardFilePaths.getFolderPathOutput(userName)+newCaseNo+ "/" +"audittrail.txt");

        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    //check if FormID already exists or not and return obj if already existed
    public static String isFormIdExist(String array_param, String userName)
    {
        JSONArray formIdsArr = new JSONArray();

        try {
            // array_param must be a JSON array of form id strings. If it fails to parse, the array
            // stays empty and the result is "false".
            formIdsArr = new JSONArray(array_param);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        JSONArray myJobsArray = new JSONArray();
        // This read sits outside the try, so anything it throws reaches the caller instead of
        // giving "false".
        myJobsArray = FileUtil.readJsonFile(SdCardFilePaths.getFolderPathOutput(userName) , "myjobs.txt" );

        try
        {
            for (int i = 0; i < myJobsArray.length(); i++) {
                for(int j = 0; j < formIdsArr.length(); j++) {

                    // A job entry without "Form_Id" makes getString throw, which ends the whole
                    // search with "false".
                    String existingFormID = myJobsArray.getJSONObject(i).getString("Form_Id");
                    String newFormID = formIdsArr.getString(j);
                    if (existingFormID.equalsIgnoreCase(newFormID)) {
                        // This returns the first matching job in myjobs.txt order as JSON text,
                        // with ids compared without regard to case.
                        return myJobsArray.getJSONObject(i).toString();
                    }
                }
            }

            return "false";
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            return "false";
        }


    }
}
