/*
 * Synchronises one user's timesheets from the server to local storage, compares them with the
 * local myTime.txt list, and rewrites that list. downloadMyTime fetches the server list and
 * decides which entries to skip or download. downloadTimeSheetRecursive then walks the server
 * array and passes each entry to downloadTimeSheet, which either saves it straight away or first
 * downloads and unzips a sign-off archive. onRecursiveDownloadComplete filters out stale
 * local-only entries, moves the temp folder to the root, writes myTime.txt and asks the server to
 * delete the downloaded archives. Shared fields carry state between these steps, and any failure
 * goes through abortDownloadingTask.
 */
package com.lanmedex.sdp.SdpAsyncTask;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanmedex.sdp.Downloader.HttpDownloadUtility;
import com.lanmedex.sdp.Downloader.WebRequest;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.Models.DeleteRequest;
import com.lanmedex.sdp.Models.MyTimeSheet;
import com.lanmedex.sdp.Models.UploadModels;
import com.lanmedex.sdp.MultipartService.NetworkRequest;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.Singlton.LocaleHandler;
import com.lanmedex.sdp.interfaces.ErrorListener;
import com.lanmedex.sdp.interfaces.OnDownloadComplete;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;
import com.lanmedex.sdp.util.UnCompressFile;
import com.lanmedex.sdp.util.UploadJobResponce;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTimeSheetAsyncTask
{
    /**
     * Kinds of archive downloadJobZip can fetch; every switch in this class handles only SIGNOFF,
     * so IMAGES and DOC would leave the paths empty.
     */
    private enum Type
    {
        IMAGES,
        DOC,
        SIGNOFF
    }

    /**
     * Positions in mServerMyTimeArray (server indexes, not local ones) whose local copy matched by
     * ID and was not older, so downloadTimeSheetRecursive skips them.
     */
    ArrayList<Integer> indexNotDownload;
    /**
     * Cursor into mServerMyTimeArray shared by downloadMyTime, which resets it to 0, and
     * downloadTimeSheetRecursive, which advances it by one per entry, including skipped and failed
     * ones.
     */
    private int currentIndexMyTimes;
    /**
     * Static list, rebuilt on each downloadMyTime run, of local timesheets the server has changed
     * since they were last synced and whose Updated flag is empty or "yes"; each is tagged with
     * job folder "TS".
     */
    public static ArrayList<UploadModels> MODIFIED_TIMESHEETS_LIST;
    private int indexAssignJobs = 1;
    /**
     * First inner array of the server response; each element needs "ID", "ModifiedDate" and
     * "CaseNo" keys for the comparison and progress messages.
     */
    private JSONArray mServerMyTimeArray;
    Context mContext;
    /**
     * Read from the "UserID" key in the constructor; stays null if that key is missing, and every
     * storage path below is built from it.
     */
    private String syncUserId;
    private JSONObject syncUserObject;
    /**
     * Set by abortDownloadingTask and cleared at the start of downloadMyTime; once set, the
     * download loop stops and saveJobsToDevice writes nothing.
     */
    private boolean isErrorOccureInDownloading;
    private boolean isCompleted;
    private Type type;
    /**
     * File names (the part after the last "/") of every sign-off archive fetched this run;
     * deleteZipFromServer sends them to the server when the list is not empty.
     */
    private JSONArray downloadedJobsZipList;
    /**
     * Reset to empty for each timesheet; it holds the first entry of the images response only when
     * that entry's ID is "1".
     */
    private JSONObject mServerJobSignOffObject;
    /**
     * Local timesheets whose ID appears nowhere in the server list, filled by
     * getExtraLocalTimeSheetList and pruned from the output by deleteExtraLocalTimeSheetList.
     */
    private JSONArray mExtraLocalTimeSheetList = new JSONArray();
    private static String TAG = "TAG_DOWNLOAD_MY_TIME";
    private JSONObject mServerAuditTrailObject;
    private JSONObject mServerJobDocumentsObject;
    private JSONObject mServerJobImagesObject;
    /**
     * Static cancel flag read but never set here; it is checked before and during each loop, and
     * when it is true the run aborts without showing an error dialog.
     */
    public static boolean isDownloadingCanceled;
    /**
     * Becomes true as soon as at least one server timesheet is actually downloaded rather than
     * skipped.
     */
    public boolean isUpdated = false;
    /**
     * Accumulates the timesheet list that is written to myTime.txt: unchanged local entries plus
     * one entry from saveJobsToDevice for each downloaded timesheet.
     */
    JSONArray myTimeTempArray;
    /**
     * ID of the timesheet being downloaded, added to the admin log text if that download throws.
     */
    String errorJobID = "";


    /**
     * Only stores the context and user and resets the per-run state; no I/O happens until
     * downloadMyTime is called, and setEndDownloadJobs must be called first because the successful
     * paths invoke that callback.
     */
    public DownloadTimeSheetAsyncTask(Context context, JSONObject syncUserObject)
    {
        mContext = context;
        this.syncUserObject = syncUserObject;
        try
        {
            // A missing UserID is only logged, so construction still succeeds with syncUserId left
            // null.
            syncUserId = this.syncUserObject.getString("UserID");
        }
        catch (JSONException e)
        {
            Log.e("JSONException", e.toString());
        }
        indexNotDownload = new ArrayList<>();
        myTimeTempArray = new JSONArray();
        isErrorOccureInDownloading = false;
        isCompleted = false;
    }

    // Returns "2" if dt1 is before dt2, "1" if after, otherwise an empty string.
    public static String CompareDates(String dt1, String dt2)
    {
        // Both strings must match yyyy-MM-dd'T'HH:mm:ss; a parse failure is caught and gives "",
        // the same result as equal times, so callers treat both as "not older".
        try
        {
            // A new formatter is created on each call, so concurrent callers never share one.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            Date date1 = sdf.parse(dt1);
            Date date2 = sdf.parse(dt2);

            if (date1 != null && date2 != null)
            {
                if (date1.before(date2))
                {
                    return "2";
                }
                else if (date1.after(date2))
                {
                    return "1";
                }
            }
            return "";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Entry point for a sync run; it blocks on a network call, so it must not run on the UI
     * thread. It always ends in exactly one of these: endDownloadJobs for an empty response,
     * downloadTimeSheetRecursive or onRecursiveDownloadComplete when work is found, or
     * abortDownloadingTask.
     */
    public void downloadMyTime()
    {
        // Clears any error flag left over from an earlier run on this instance; without this the
        // loop in downloadTimeSheetRecursive would stop at once.
        isErrorOccureInDownloading = false;
        if (isDownloadingCanceled)
        {
            Log.d(TAG, "downloadMyTime: Canceled During iterating My Time 1");
            abortDownloadingTask("", "user canceled downloading");
            return;
        }
        BroadcastUtils
                .sendShowInfoDialogBroadcast(
                        mContext,
                        mContext.getString(R.string.checking_for_timesheet_updates),
                        mContext.getString(R.string.checking_for_timesheet_updates),
                        true, "checking_job_update",
                        "04/13");
        // Starts an empty archive list so that a previous run's names are never sent to
        // deleteZipFromServer again.
        downloadedJobsZipList = new JSONArray();
        try
        {
            // Removes the user's temp output tree so this run's downloads begin from an empty
            // folder; failures are only printed, and the next block recreates the output subfolder
            // inside it.
            FileUtil.deleteRecursive(new File(
                    SdCardFilePaths.SD_CARD_PATH
                            + SdCardFilePaths
                            .getFolderNameOutputTimeSheetTemp(syncUserId)));
            Thread.sleep(10);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        if (!new File(
                SdCardFilePaths.SD_CARD_PATH
                        + SdCardFilePaths
                        .getFolderNameOutputTimeSheetTemp(syncUserId)
                        + "/"
                        + SdCardFilePaths.getFolderNameOutput(syncUserId)).exists())
        {
            try
            {
                FileUtil.createDirectoriesInSDCard(
                        SdCardFilePaths.SD_CARD_PATH
                                + SdCardFilePaths
                                .getFolderNameOutputTimeSheetTemp(syncUserId)
                                + "/"
                                + SdCardFilePaths.getFolderNameOutput(syncUserId));
                Thread.sleep(10);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        String usernameEncoded = "";
        try
        {
            // The login is URL-encoded for the query string; if encoding throws, the raw value is
            // used instead.
            usernameEncoded = URLEncoder.encode(getString(syncUserObject, "ADLogin"), "UTF-8");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            usernameEncoded = getString(syncUserObject, "ADLogin");
        }
        try
        {
            // The request URL carries user ID, login, time-zone offset and current locale; a null
            // response is treated as a connection failure at the else branch below.
            String response = new NetworkRequest(
                    DefaultValues.URL_MYTIME + "userID="
                            + syncUserObject.getString("UserID") + "&&Username="
                            + usernameEncoded + "&&TimeZoneOffset="
                            + Common.getTimeZoneOffset() + "&&language="
                            + LocaleHandler.getInstance(mContext).getCurrentLocale())
                    .execute();

            if (response != null)
            {
                try
                {
                    if (isDownloadingCanceled)
                    {
                        Log.d(TAG, "downloadMyTime: Canceled During iterating My Time 1");
                        abortDownloadingTask("", "user canceled downloading");
                        return;
                    }
                    BroadcastUtils.sendUpdateDialogMessageBroadcast(mContext,
                            mContext.getString(R.string.verifying_timesheets_to_be_synchronized), true,
                            "verifing_jobs", "05/13");
                    // Reset before parsing, so an exception later in the run leaves it partly
                    // filled rather than holding the previous run's entries.
                    MODIFIED_TIMESHEETS_LIST = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0)
                    {
                        // The response is an outer array; only its first element, itself an array
                        // of timesheets, is used.
                        mServerMyTimeArray = jsonArray.getJSONArray(0);
                        Log.d(TAG, "downloadMyTime: My Time From Server" + mServerMyTimeArray.toString());
                        if (mServerMyTimeArray.length() > 0)
                        {
                            // The local list is read from myTime.txt in the user's output folder,
                            // the same file onRecursiveDownloadComplete rewrites.
                            JSONArray myTimeLocalArray = FileUtil.readJsonFile(
                                    SdCardFilePaths
                                            .getFolderPathOutput(syncUserId),
                                    "myTime.txt");
                            Log.d(TAG, "myTimeLocalArray.length: " + myTimeLocalArray.length());

                            if (isDownloadingCanceled)
                            {
                                Log.d(TAG, "downloadMyTime: Canceled During iterating My Time 2");
                                abortDownloadingTask("", "user canceled downloading");
                                return;
                            }
                            // Must run before the merge loop so that mExtraLocalTimeSheetList is
                            // ready when onRecursiveDownloadComplete prunes the list.
                            getExtraLocalTimeSheetList(myTimeLocalArray, mServerMyTimeArray);

                            Log.d(TAG, "mServerTimeArray.length: " + mServerMyTimeArray.length());
                            // For each local entry, the server entry with the same ID
                            // (case-insensitive) decides its fate. If the local
                            // Online_ModifiedDate is older, it is dropped from myTimeTempArray,
                            // because the download re-adds it. Otherwise the server index goes
                            // into indexNotDownload and the local entry is kept. A local ID with
                            // no server match is kept, and its server side does not exist.
                            for (int i = 0; i < myTimeLocalArray.length(); i++)
                            {

                                Boolean isDownloadNeeded = false;
                                for (int j = 0; j < mServerMyTimeArray.length(); j++)
                                {
                                    if (isDownloadingCanceled)
                                    {
                                        Log.d(TAG, "downloadMyTime: Canceled During iterating My Time 3");
                                        abortDownloadingTask("", "user canceled downloading");
                                        return;
                                    }
                                    String timeSheetID = myTimeLocalArray.getJSONObject(i).getString("ID");
                                    if (timeSheetID.equalsIgnoreCase(mServerMyTimeArray.getJSONObject(j).getString("ID")))
                                    {
                                        String Online_ModifiedDate = myTimeLocalArray.getJSONObject(i).getString("Online_ModifiedDate");
                                        String Server_ModifiedDate = mServerMyTimeArray.getJSONObject(j).getString("ModifiedDate");
                                        Log.d(TAG, "downloadMyTime: " + timeSheetID);
                                        Log.d(TAG, "Online_ModifiedDate: " + Online_ModifiedDate);
                                        Log.d(TAG, "Server_ModifiedDate: " + Server_ModifiedDate);
                                        // "2" means the local copy is strictly older; for example,
                                        // a local time one second before the server time gives "2"
                                        // and triggers a download.
                                        if (CompareDates(Online_ModifiedDate, Server_ModifiedDate).equalsIgnoreCase("2"))
                                        {
                                            String updated = getString(myTimeLocalArray.getJSONObject(i), "Updated");
                                            // Only entries whose Updated flag is blank or "yes"
                                            // are reported in MODIFIED_TIMESHEETS_LIST; other
                                            // Updated values are still re-downloaded but not
                                            // listed.
                                            if (updated.equalsIgnoreCase("") || updated.equalsIgnoreCase("yes"))
                                            {
                                                UploadModels uploadModels = new UploadModels();
                                                String caseNo = getString(myTimeLocalArray.getJSONObject(i), "CaseNo");
                                                uploadModels.setJobFolder("TS");
                                                uploadModels.setJobId(getString(myTimeLocalArray.getJSONObject(i), "ID"));
                                                uploadModels.setJobNo(caseNo);
                                                MODIFIED_TIMESHEETS_LIST.add(uploadModels);
                                                Log.d(TAG, "downloadMyTime: modified in server: " + caseNo);
                                            }
                                            isDownloadNeeded = true;
                                            break;
                                        }
                                        else
                                        {
                                            // Equal, newer or unparseable local dates land here,
                                            // so that server row is skipped later; the inner loop
                                            // keeps scanning the remaining server rows.
                                            indexNotDownload.add(j);
                                        }
                                    }
                                }
                                if (!isDownloadNeeded)
                                {
                                    myTimeTempArray.put(myTimeLocalArray.getJSONObject(i));
                                }
                            }

                            // The progress dialog is sized to the whole server array, including
                            // rows that will be skipped.
                            BroadcastUtils
                                    .sendShowProgressDialogBroadcast(
                                            mContext,
                                            mContext.getString(R.string.downloading_timesheet),
                                            mServerMyTimeArray.length(), 0, true,
                                            "downloading_job",
                                            "06/13");

                            currentIndexMyTimes = 0;
                            downloadTimeSheetRecursive();

                        }
                        else
                        {
                            // The server has no timesheets for this user: all local entries count
                            // as extra, and the whole local list is handed to the completion step,
                            // which prunes them.
                            JSONArray myTimeLocalArray = FileUtil.readJsonFile(
                                    SdCardFilePaths
                                            .getFolderPathOutput(syncUserId),
                                    "myTime.txt");

                            Log.d(TAG, "myTimeLocalArray.length: " + myTimeLocalArray.length());
                            if (isDownloadingCanceled)
                            {
                                Log.d(TAG, "downloadMyTime: Canceled During iterating My Time 2");
                                abortDownloadingTask("", "user canceled downloading");
                                return;
                            }
                            getExtraLocalTimeSheetList(myTimeLocalArray, mServerMyTimeArray);

                            Log.d(TAG, "mServerTimeArray.length: " + mServerMyTimeArray.length());

                            myTimeTempArray = myTimeLocalArray;

                            onRecursiveDownloadComplete();
                        }
                    }
                    else
                    {
                        // An empty outer array ends the run through the callback without touching
                        // myTime.txt.
                        endDownloadJobs.endDownloadJobs();
                    }
                }
                catch (Throwable e)
                {
                    // Any failure while processing a non-null response lands here; the code then
                    // checks whether the body is a server error object.
                    Log.d(TAG, "downloadMyTime: response:" + ((response != null) ?
                            response : "Empty"));
                    e.printStackTrace();


                    try
                    {
                        // A body shaped like [{"ID":"0","Message":...}] is a server-side error
                        // whose Message is shown to the user; any other shape gives a generic
                        // message with the exception text.
                        JSONObject jsonObject = getJsonObjectFromJsonArray(new JSONArray(response), 0);
                        if (jsonObject.length() > 0 && getString(jsonObject, "ID").equalsIgnoreCase("0"))
                        {
                            abortDownloadingTask(getString(jsonObject, "Message"),
                                    "Error in Downloaded My Time "
                                            + getString(jsonObject, "Message"));
                        }
                        else
                        {
                            abortDownloadingTask(
                                    mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor)
                                            + ExceptionHandler.getExceptionString(e),
                                    ExceptionHandler.getExceptionString(e));
                        }
                    }
                    catch (Throwable exception)
                    {
                        abortDownloadingTask(mContext.getString(
                                R.string.pleaseTryAgainOrContactSystemAdministraor)
                                        + ExceptionHandler.getExceptionString(e),
                                ExceptionHandler.getExceptionString(e));
                    }

                    // The progress dialog is dismissed again after the abort; abortDownloadingTask
                    // also dismisses it.
                    BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
                }
            }
            else
            {
                abortDownloadingTask(
                        mContext.getString(R.string.network_connection_failed),
                        mContext.getString(R.string.network_connection_failed));
            }
        }
        catch (SocketTimeoutException e)
        {
            abortDownloadingTask(mContext.getString(R.string.timeout_exception_message),
                    ExceptionHandler.getExceptionString(e));
        }
        catch (UnknownHostException e)
        {
            abortDownloadingTask(mContext.getString(R.string.network_connection_failed),
                    ExceptionHandler.getExceptionString(e));
        }
        catch (ConnectException e)
        {
            abortDownloadingTask(mContext.getString(R.string.network_connection_failed),
                    ExceptionHandler.getExceptionString(e));
        }
        catch (Throwable e)
        {
            Log.d(TAG, "downloadMyTime: Exception occuured :"
                    + ExceptionHandler.getExceptionString(e));
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor)
                            + ExceptionHandler.getExceptionString(e),
                    ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * Despite its name, it is an iterative loop over mServerMyTimeArray starting at
     * currentIndexMyTimes. Each row not in indexNotDownload is downloaded in turn, and completion
     * runs only if no error or cancel flag is set once the loop ends.
     */
    private void downloadTimeSheetRecursive()
    {
        try
        {
            if (mServerMyTimeArray.length() > 0)
            {
                while (currentIndexMyTimes < mServerMyTimeArray.length())
                {
                    // Checked before each row, so an abort raised while handling the previous row
                    // (including from saveJobsToDevice or the zip callbacks) stops the loop; no
                    // completion or callback follows an error here.
                    if (isErrorOccureInDownloading || isDownloadingCanceled)
                    {
                        if (isDownloadingCanceled)
                        {
                            abortDownloadingTask("", "user canceled downloading");
                        }
                        Log.d(TAG, "downloadTimeSheetRecursive 1: Error Occoured in Downloading ");
                        return;
                    }
                    Log.d(TAG, "downloadTimeSheetRecursive: current index: " + currentIndexMyTimes);
                    if (!indexNotDownload.contains(currentIndexMyTimes))
                    {
                        // Marks that at least one timesheet was fetched during this run.
                        isUpdated = true;
                        JSONObject jsonObject = mServerMyTimeArray
                                .getJSONObject(currentIndexMyTimes);
                        String messageToDisplay = mContext.getString(R.string.downloading_timesheet);
                        String caseNumber = getString(jsonObject, "CaseNo");
                        messageToDisplay += "<br/>" + "<b>"
                                + caseNumber + "</b>";
                        BroadcastUtils.sendProgressUpdateBroadcast(mContext,
                                caseNumber, messageToDisplay,
                                mServerMyTimeArray.length(),
                                currentIndexMyTimes, true,
                                "downloading_job", "06/13");
                        // The server row is turned into a model object; its ID and CaseNo drive
                        // the folder layout in downloadTimeSheet.
                        MyTimeSheet.TimesheetModel myTimeSheetObject = new MyTimeSheet().getMyTimeSheetJson(jsonObject);
                        errorJobID = myTimeSheetObject.ID;
                        try
                        {
                            // Any exception from this row aborts the whole run with a matching
                            // message and returns; the finally block still advances the index.
                            downloadTimeSheet(myTimeSheetObject.ID, myTimeSheetObject);
                        }
                        catch (SocketTimeoutException e)
                        {
                            abortDownloadingTask(mContext.getString(R.string.timeout_exception_message),
                                    ExceptionHandler.getExceptionString(e));
                            return;
                        }
                        catch (UnknownHostException e)
                        {
                            abortDownloadingTask(mContext.getString(R.string.network_connection_failed),
                                    ExceptionHandler.getExceptionString(e));
                            return;
                        }
                        catch (ConnectException e)
                        {
                            abortDownloadingTask(mContext.getString(R.string.network_connection_failed),
                                    ExceptionHandler.getExceptionString(e));
                            return;
                        }
                        catch (Throwable e)
                        {
                            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor)
                                            + ExceptionHandler.getExceptionString(e),
                                    "Error in : " + errorJobID
                                            + ExceptionHandler.getExceptionString(e));
                            return;
                        }
                        finally
                        {
                            currentIndexMyTimes++;
                        }
                    }
                    else
                    {
                        currentIndexMyTimes++;
                    }
                }
                // The flags are checked again because downloadTimeSheet can abort by itself,
                // without throwing.
                if (!isErrorOccureInDownloading && !isDownloadingCanceled)
                {
                    onRecursiveDownloadComplete();
                }
                else
                {
                    if (isDownloadingCanceled)
                    {
                        abortDownloadingTask("", "user canceled downloading");
                    }
                    Log.d(TAG, "downloadTimeSheetRecursive 2: Error Occoured in Downloading");
                }
            }
            else
            {
                // Reached only if the array is empty; downloadMyTime already routes that case to
                // onRecursiveDownloadComplete directly.
                onRecursiveDownloadComplete();
            }
        }
        catch (Throwable e)
        {
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor)
                            + ExceptionHandler.getExceptionString(e),
                    "Error in : " + errorJobID
                            + ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * The order matters here: extras are pruned from myTimeTempArray, the temp timesheet tree is
     * moved into place, and only then is myTime.txt overwritten with the pruned list. After that,
     * archives are deleted from the server and the callback is invoked.
     */
    private void onRecursiveDownloadComplete() throws Throwable
    {
        BroadcastUtils.sendShowInfoDialogBroadcast(
                mContext,
                mContext.getString(R.string.updating_timesheets_please_wait) + "<br/>"
                        + mContext.getString(R.string.please_wait_for_sync_process), "",
                "updating_jobs", "07/13");
        JSONArray localMyTimeArray = new JSONArray();

        localMyTimeArray = deleteExtraLocalTimeSheetList(myTimeTempArray);

        FileUtil.moveTimeSheetsToRoot(syncUserId);
        FileUtil.writeJsonFile(localMyTimeArray.toString(),
                SdCardFilePaths.getFolderPathOutput(syncUserId)
                        + "myTime.txt");
        // Cleared so that a later run on this instance does not prune with stale extras.
        mExtraLocalTimeSheetList = new JSONArray();

        if (downloadedJobsZipList.length() > 0)
        {
            // Server-side deletion is started only when at least one sign-off archive was fetched
            // this run.
            deleteZipFromServer();
        }
        endDownloadJobs.endDownloadJobs();
    }

    /**
     * Handles one server timesheet. An ID of "0" aborts the run. Otherwise, if both signatures are
     * empty, the timesheet is saved at once. If not, the images endpoint supplies a relative
     * archive path, and the archive is downloaded and unzipped before saving.
     */
    private void downloadTimeSheet(String timeSheetId, MyTimeSheet.TimesheetModel timeSheetModel) throws Throwable
    {
        mServerJobSignOffObject = new JSONObject();
        if (!timeSheetModel.ID.equalsIgnoreCase("0"))
        {
            // The shared SD temp folder is wiped for each timesheet, so a previous sign-off
            // extraction cannot be mixed in.
            FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH
                    + "temp"));
            Thread.sleep(10);
            String caseNo = timeSheetModel.CaseNo;
            String id = timeSheetModel.ID;
            // Creates IndividualTimeSheets/<CaseNo>/<ID> under the user's temp output folder;
            // saveJobsToDevice writes into this same path.
            FileUtil.createDirectoriesInSDCard(SdCardFilePaths
                    .getFolderPathOutputTimeSheetTemp(syncUserId)
                    + "IndividualTimeSheets/" + caseNo + "/" + id);
            Thread.sleep(10);

            if (timeSheetModel.CustomerSign.isEmpty() && timeSheetModel.TechnicianSign.isEmpty())
            {
                saveJobsToDevice(timeSheetModel);
            }
            else
            {
                String serverSignatureResponse = new NetworkRequest(DefaultValues.URL_GET_TIMESHEET_IMAGES + "timesheetID=" + timeSheetId
                        + "&&UserID=" + syncUserId + "&&language=" + LocaleHandler.getInstance(mContext).getCurrentLocale()).execute();
                if (serverSignatureResponse != null)
                {
                    JSONArray jsonArray = new JSONArray(serverSignatureResponse);

                    // Only a first entry whose ID is "1" is accepted; its Message holds the
                    // archive's relative path, copied into ExteriorPath for downloadJobZip.
                    if (jsonArray.length() > 0
                            && getString(jsonArray.getJSONObject(0), "ID").equalsIgnoreCase("1"))
                    {
                        mServerJobSignOffObject = jsonArray.getJSONObject(0);
                        mServerJobSignOffObject.put("ExteriorPath",
                                getString(mServerJobSignOffObject, "Message"));
                    }

                    if (mServerJobSignOffObject.length() > 0)
                    {
                        downloadJobZip(timeSheetModel, mServerJobSignOffObject, Type.SIGNOFF);
                    }
                    else
                    {
                        saveJobsToDevice(timeSheetModel);
                    }
                }
                else
                {
                    // A null images response aborts the whole run, not just this timesheet.
                    abortDownloadingTask(mContext.getString(R.string.network_connection_failed), "Server response is null");
                }
            }
        }
        else
        {
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor),
                    "Error in Case No: " + timeSheetModel.CaseNo + " \n" + timeSheetModel);
        }
    }

    /**
     * Downloads the archive to the SD temp path as "signoffZip" using DefaultValues.TIME_OUT. On
     * success it records the archive name, unzips it to the sign-off temp folder and then saves
     * the timesheet. Errors from the download, the unzip or the setup all end in
     * abortDownloadingTask.
     */
    private void downloadJobZip(final MyTimeSheet.TimesheetModel myTimeObject, final JSONObject jobObject, final Type type)
    {
        try
        {

            String subFolder = "";
            String localZipFileName = "";
            int timeoutMilliSeconds = 0;
            String zipFilePath = "";
            switch (type)
            {
                case SIGNOFF:
                    // The remote URL is the web server folder followed by the relative path taken
                    // from the images response.
                    zipFilePath = DefaultValues.WEB_SERVER_PATH_FOLDER + jobObject
                            .getString("ExteriorPath");
                    subFolder = SdCardFilePaths.SD_CARD_TEMP_PATH;
                    localZipFileName = "signoffZip";
                    timeoutMilliSeconds = DefaultValues.TIME_OUT;
                    break;
            }
            new HttpDownloadUtility(mContext).downloadFile(
                    zipFilePath, subFolder,
                    localZipFileName, timeoutMilliSeconds,
                    new OnDownloadComplete()
                    {

                        @Override
                        public void onDownloadComplete()
                        {
                            try
                            {
                                // Only the last path segment is stored; for example, "a/b/c.zip"
                                // becomes "c.zip". A failure here is only printed, so extraction
                                // still goes ahead.
                                String zipFileName = jobObject.getString("ExteriorPath");
                                downloadedJobsZipList.put(zipFileName
                                        .substring(zipFileName.lastIndexOf("/") + 1));

                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                            UnCompressFile unCompressFile = new UnCompressFile();
                            String zipPath = "", destPath = "";
                            switch (type)
                            {
                                case SIGNOFF:
                                    zipPath = SdCardFilePaths.SD_CARD_TEMP_PATH
                                            + "signoffZip";
                                    destPath = SdCardFilePaths.FOLDER_PATH_TEMP_SIGNOFF;
                                    break;
                            }
                            // Extraction reads the same "signoffZip" file that the download step
                            // wrote, so both switches must use matching names.
                            unCompressFile.unCompressFile(zipPath,
                                    destPath, new UnCompressFile.OnFileUnCompressed()
                                    {

                                        @Override
                                        public void onSuccessfullyUnCompressed()
                                        {
                                            switch (type)
                                            {
                                                case SIGNOFF:
                                                    Log.e("zip", "Sign Off Successfully UnCompressed");
                                                    // Saving happens only after a successful extraction,
                                                    // so the timesheet's entry is added to
                                                    // myTimeTempArray only when its sign-off files
                                                    // exist.
                                                    saveJobsToDevice(myTimeObject);
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onErrorInUnCompressingFile(
                                                Throwable e)
                                        {
                                            Log.e("zip", "UnSuccessfully Compress");
                                            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor)
                                                            + ExceptionHandler.getExceptionString(e),
                                                    "Error in Case No: "
                                                            + myTimeObject.CaseNo + ". \n"
                                                            + ExceptionHandler.getExceptionString(e));
                                        }
                                    });
                        }
                    }, new ErrorListener()
                    {

                        @Override
                        public void onErrorOccurred(String messageToDisplay,
                                                    String messageToAdminPannel)
                        {
                            // Download errors pass through the downloader's own user and admin
                            // messages unchanged.
                            abortDownloadingTask(messageToDisplay,
                                    messageToAdminPannel);
                        }
                    });
        }
        catch (SocketTimeoutException e)
        {
            abortDownloadingTask(mContext.getString(R.string.timeout_exception_message),
                    ExceptionHandler.getExceptionString(e));
        }
        catch (UnknownHostException e)
        {
            abortDownloadingTask(mContext.getString(R.string.network_connection_failed),
                    ExceptionHandler.getExceptionString(e));
        }
        catch (ConnectException e)
        {
            abortDownloadingTask(mContext.getString(R.string.network_connection_failed),
                    ExceptionHandler.getExceptionString(e));
        }
        catch (Throwable e)
        {
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor)
                            + ExceptionHandler.getExceptionString(e),
                    "Error in Case No: " + myTimeObject.CaseNo + ". \n"
                            + ExceptionHandler.getExceptionString(e));
        }

    }

    /**
     * Writes the reduced model from getRequiredJsonTimeSheetObject as <ID>.txt in
     * IndividualTimeSheets/<CaseNo>/<ID>. It also appends the full model as JSON to
     * myTimeTempArray, and that array becomes the new myTime.txt.
     */
    private void saveJobsToDevice(MyTimeSheet.TimesheetModel timeSheetModel)
    {
        Log.d(TAG, "saveJobsToDevice: time sheet");
        String caseNo = timeSheetModel.CaseNo;
        String timeSheetId = timeSheetModel.ID;

        String folder = SdCardFilePaths.getFolderPathOutputTimeSheetTemp(syncUserId)
                + "IndividualTimeSheets/" + caseNo + "/" + timeSheetId;
        try
        {
            // After an abort, nothing more is written for this timesheet, even when this is
            // reached from an unzip callback.
            if (isErrorOccureInDownloading)
            {
                return;
            }
            MyTimeSheet myTimeSheet = new MyTimeSheet();
            MyTimeSheet.TimesheetModel requiredTimeSheetModel = myTimeSheet.getRequiredJsonTimeSheetObject(syncUserId, timeSheetModel);

            Gson gson = new Gson();
            FileUtil.writeJsonFile(gson.toJson(requiredTimeSheetModel, MyTimeSheet.TimesheetModel.class),
                    folder + "/" + timeSheetId + ".txt");
            JSONObject jsonObject = new JSONObject(gson.toJson(timeSheetModel, MyTimeSheet.TimesheetModel.class));

            myTimeTempArray.put(jsonObject);
        }
        catch (Throwable e)
        {
            abortDownloadingTask(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor)
                            + ExceptionHandler.getExceptionString(e),
                    "Error in Case No: " + caseNo + ". \n"
                            + ExceptionHandler.getExceptionString(e));
        }

    }

    /**
     * Central failure path: it clears the "pref_is_syncing" preference, sets the error flag that
     * stops the loop, and dismisses the progress dialog. An error dialog is shown only when
     * messageToDisplay is non-empty, so cancel calls pass "". The finally block always sends the
     * sync-completed and log-error broadcasts, even if an earlier step throws.
     */
    private void abortDownloadingTask(String messageToDisplay,
                                      String messageToAdminPannel)
    {
        try
        {
            Log.d(TAG, "abortDownloadingTask: logMessage: "
                    + messageToAdminPannel);
            PreferenceUtils.getDefaultInstance(mContext).putBoolean("pref_is_syncing", false);
            isErrorOccureInDownloading = true;
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
            if (!messageToDisplay.equalsIgnoreCase(""))
            {
                BroadcastUtils.sendShowCustomDialogBroadcast(mContext, mContext.getString(R.string.error), messageToDisplay);
            }
        }
        catch (Throwable e)
        {
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
            e.printStackTrace();
        }
        finally
        {
            BroadcastUtils.sendSyncCompletedBroadcast(mContext);
            BroadcastUtils.sendLogErrorBroadcast(mContext, messageToAdminPannel);
        }

    }

    /**
     * Converts yyyy-MM-dd'T'HH:mm:ss text to dd/MM/yyyy; null, one-character or unparseable input
     * gives "".
     */
    private String convertDateToStandardFormat(String dateString)
    {
        if (dateString != null && dateString.length() > 1)
        {
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat dateFormate = new SimpleDateFormat("dd/MM/yyyy");
            try
            {
                return dateFormate.format(format.parse(dateString));
            }
            catch (ParseException e1)
            {
                e1.printStackTrace();
            }
        }
        return "";
    }

    /**
     * POSTs the collected archive names as a JSON array string; the response and errors are only
     * logged, so a failed deletion never affects the sync result.
     */
    private void deleteZipFromServer()
    {
        WebRequest webRequest = new WebRequest<>(mContext);

        DeleteRequest req = new DeleteRequest();

        req.JobsFolders = downloadedJobsZipList.toString();

        webRequest.execute(Request.Method.POST, DefaultValues.URL_DeleteDownloadedFiles,
                UploadJobResponce[].class
                , req, new Response.Listener<UploadJobResponce[]>()
                {
                    @Override
                    public void onResponse(UploadJobResponce[] array)
                    {
                        Log.e("Response", array.toString());
                        try
                        {
                            // An ID other than 0 in the first element is treated as success; an
                            // empty array throws and is silently swallowed by the catch.
                            if (array[0].ID != 0)
                            {
                                Log.i("Succesfull Deleted Zip From Server : ", "");
                            }
                            else
                            {
                                Log.i("Exception : ", array[0].Message);
                            }
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e("error", error.toString());
                        if (!(error instanceof NoConnectionError) && !(error instanceof ServerError)
                                && !(error instanceof NetworkError))
                        {
                            boolean isTimeout = error instanceof TimeoutError;
                        }
                    }

                });
    }

    /**
     * Returns an empty JSONObject instead of throwing when the index is out of range or the
     * element is not an object, so callers can safely call getString on the result.
     */
    private JSONObject getJsonObjectFromJsonArray(JSONArray jsonArray, int index)
    {
        try
        {
            return jsonArray.getJSONObject(index);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Rebuilds mExtraLocalTimeSheetList with every local entry whose ID (case-insensitive) matches
     * no server ID; with an empty server array, every local entry is extra. An exception is logged
     * and leaves a partly built list.
     */
    private void getExtraLocalTimeSheetList(JSONArray myTimeSheetsLocalArray, JSONArray myTimeSheetsServerArray)
    {
        try
        {
            mExtraLocalTimeSheetList = new JSONArray();
            for (int i = 0; i < myTimeSheetsLocalArray.length(); i++)
            {
                boolean isFound = false;
                for (int j = 0; j < myTimeSheetsServerArray.length(); j++)
                {
                    String localJobIdValue = getString(getJsonObjectFromJsonArray(myTimeSheetsLocalArray, i), "ID");
                    String serverJobIdValue = getString(getJsonObjectFromJsonArray(myTimeSheetsServerArray, j), "ID");
                    if (localJobIdValue.equalsIgnoreCase(serverJobIdValue))
                    {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound)
                {
                    Log.d(TAG, "getExtraLocalTimeSheetsList: list: " + getJsonObjectFromJsonArray(myTimeSheetsLocalArray, i).toString());
                    mExtraLocalTimeSheetList.put(getJsonObjectFromJsonArray(myTimeSheetsLocalArray, i));
                }
            }
            Log.d(TAG, "getExtraLocalTimeSheetList: " + mExtraLocalTimeSheetList.toString());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            Log.d(TAG, "getExtraLocalTimeSheetList: Exception "
                    + ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * Returns the trimmed string value, or "" when the key is missing, the value is the text
     * "null" or "undefined" (any case), or reading fails; for example, "  TS1 " becomes "TS1".
     */
    public static String getString(JSONObject jsonObject, String name)
    {
        String value = "";
        try
        {
            if (jsonObject.has(name) && !(value = jsonObject.getString(name))
                    .equalsIgnoreCase("null")
                    && !value.equalsIgnoreCase("undefined"))
            {
            }
            else
            {
                value = "";
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return "";
        }
        return value.trim();
    }

    /**
     * Completion callback for a run that did not abort; it is called from downloadMyTime on an
     * empty response and from onRecursiveDownloadComplete.
     */
    public interface EndDownloadJobs
    {
        public void endDownloadJobs();
    }

    private EndDownloadJobs endDownloadJobs;

    public void setEndDownloadJobs(EndDownloadJobs endDownloadJobs)
    {
        this.endDownloadJobs = endDownloadJobs;
    }

    /**
     * An extra entry is dropped only when its Updated flag is non-empty and not "yes", and its
     * folder is then moved to the recycle area. Extra entries whose flag is blank or "yes" are
     * kept, as are all non-extra entries. With no extras, the input array is returned unchanged.
     */
    private JSONArray deleteExtraLocalTimeSheetList(JSONArray timeSheetLocalArray)
    {
        JSONArray filteredLocalJobsList = new JSONArray();
        Log.d(TAG, "deleteExtraLocalTimeSheetList: MethodCall");
        if (mExtraLocalTimeSheetList.length() > 0)
        {
            Log.d(TAG, "deleteExtraLocalTimeSheetList: extraJobsList: " + mExtraLocalTimeSheetList.toString());

            for (int i = 0; i < timeSheetLocalArray.length(); i++)
            {
                String tSheetId = getString(getJsonObjectFromJsonArray(timeSheetLocalArray, i), "ID");
                String tSheetCaseNo = getString(getJsonObjectFromJsonArray(timeSheetLocalArray, i), "CaseNo");
                String tSheetUpdated = getString(getJsonObjectFromJsonArray(timeSheetLocalArray, i), "Updated");
                boolean isDeletable = false;
                String extraTSheetID = "";
                for (int j = 0; j < mExtraLocalTimeSheetList.length(); j++)
                {
                    extraTSheetID = getString(getJsonObjectFromJsonArray(mExtraLocalTimeSheetList, j), "ID");
                    if (extraTSheetID.equalsIgnoreCase(tSheetId))
                    {
                        // For example, with Updated "no" the entry is deleted; with "" or "YES" it
                        // is kept.
                        if (!tSheetUpdated.isEmpty() && !tSheetUpdated.equalsIgnoreCase("yes"))
                        {
                            isDeletable = true;
                        }
                        break;
                    }
                }
                if (isDeletable)
                {
                    // The folder removed is <CaseNo>/<ID> under the user's timesheet output path,
                    // matching the layout that saveJobsToDevice creates in the temp tree.
                    String tempDestinationFolder = SdCardFilePaths.getFolderPathOutputTimeSheet(syncUserId) + tSheetCaseNo + "/" + tSheetId;

                    FileUtil.moveToRecycle(tempDestinationFolder, extraTSheetID);

                    Log.d(TAG, "deleteExtraLocalTimeSheetList: Deleted: " + tempDestinationFolder);
                }
                else
                {
                    filteredLocalJobsList.put(getJsonObjectFromJsonArray(timeSheetLocalArray, i));
                }
            }
            return filteredLocalJobsList;
        }
        return timeSheetLocalArray;
    }

}
