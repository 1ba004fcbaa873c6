/*
 * Downloads a JSON date file from remoteServerUrl into the temp folder, compares its "Files"
 * entries by path and date with the local input/date.txt, then downloads every new or changed
 * archive and extracts it into the input folder. execute runs onPreExecute and doInBackground on
 * the calling thread, and the finally block of doInBackground always hands over to onPostExecute,
 * which either aborts or starts the first download. Each finished download starts the next through
 * its callback; after the last one, extraction chains the same way. Both chains walk the shared
 * indexesDownloadZips and fileTempJsonArray. Every failure ends in abortDownloadingZipFiles, which
 * reports through broadcasts and never calls the listener.
 */
package com.lanmedex.sdp.SdpAsyncTask;

import android.content.Context;
import android.util.Log;

import com.lanmedex.sdp.Downloader.HttpDownloadUtility;
import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.interfaces.ErrorListener;
import com.lanmedex.sdp.interfaces.OnDownloadComplete;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.DefaultValues;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.PreferenceUtils;
import com.lanmedex.sdp.util.SdCardFilePaths;
import com.lanmedex.sdp.util.UnCompressFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Downloads the date file, then downloads and uncompresses the zip files that changed.
 */
public class DownloadZipFiles {
    /**
     * Set this before execute. The success paths call it without a null check, so a null listener
     * throws inside the surrounding try and the run ends in an abort.
     */
    private EndDownloadZipFiles endDownloadZipFiles;

    public boolean autoUpdate = false;
    /**
     * Set to true as soon as at least one archive is queued, before any download has finished, so
     * it does not mean the update completed.
     */
    public boolean isZipsFilesUpdated = false;

    /**
     * Set only by the catch in doInBackground, and passed to abortDownloadingZipFiles as the log
     * text.
     */
    private String exceptionMessage = "";

    /**
     * Positions in fileTempJsonArray of the archives to fetch, kept in server order. The download
     * chain and the extraction chain both read it by position.
     */
    private ArrayList<Integer> indexesDownloadZips = new ArrayList<>();
    /**
     * Positions within indexesDownloadZips, not within the JSON array. Each callback increments
     * its counter before comparing it with the list size.
     */
    private int currentIndexDownload = 0, currentIndexUnCompress = 0;
    private String TAG = "DOWNLOAD_ZIP_FILES";
    /**
     * The "Files" array of the freshly downloaded server date file. Its objects need "path" and
     * "date" strings.
     */
    private JSONArray fileTempJsonArray;

    Context mContext;
    /**
     * Only decides whether a timeout during the date-file download produces a visible error
     * dialog.
     */
    private boolean isUserInitiated = false;
    private String zipName = "";
    private String zipUrl = "";
    private String zipProgressMessage = "";
    /**
     * isError and exceptionInstance are filled by the catch in doInBackground and read once by
     * onPostExecute.
     */
    private boolean isError;
    private String remoteServerUrl;
    private Throwable exceptionInstance;

    /**
     * Static, so it is shared by every instance, and nothing here resets it. It is checked after
     * the date file and after each download, but not between extractions.
     */
    public static boolean isDownloadingCanceled = false;

    /**
     * remoteServerUrl must point at the date file itself, because doInBackground downloads it
     * as-is.
     */
    public DownloadZipFiles(Context mContext, String remoteServerUrl, boolean isUserInitiated) {
        this.mContext = mContext;
        this.remoteServerUrl = remoteServerUrl;
        this.isUserInitiated = isUserInitiated;
    }

    public void setEndDownloadZipFiles(EndDownloadZipFiles endDownloadZipFiles) {
        this.endDownloadZipFiles = endDownloadZipFiles;
    }

    public interface EndDownloadZipFiles {
        void endDownloadZipFiles(boolean isZipsUpdated);
    }

    /**
     * Both calls run synchronously, so the date-file download blocks the caller; the archive work
     * then continues through callbacks.
     */
    public void execute() {
        onPreExecute();
        doInBackground();

    }

    /**
     * The two resource strings are joined with an HTML line break for display in the info dialog.
     */
    protected void onPreExecute() {
        //Show Progress Dialog
        BroadcastUtils.sendShowInfoDialogBroadcast(mContext, (mContext.getString(R.string.checking_for_data_updates_Please_wait) + "<br/>" +
                mContext.getString(R.string.please_wait_for_sync_process)), "", false, "checking_updates", "01/13");
    }

    protected void doInBackground() {

        try {
            URL url = new URL(remoteServerUrl);
            URLConnection connection = url.openConnection();
            // The 30 s timeouts apply to this connection, through which the date file is read.
            connection.setConnectTimeout(DefaultValues.TIME_OUT);
            connection.setReadTimeout(DefaultValues.TIME_OUT);
            connection.connect();

            connection.getContentLength();

            // download the date file
            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

            // The folder is built from SD_CARD_PATH + "temp", while the write below goes through
            // SD_CARD_TEMP_PATH, so the write relies on both naming the same folder.
            File tempFolder = new File(SdCardFilePaths.SD_CARD_PATH + "temp");
            if (!tempFolder.exists()) {
                try {
                    // Deletes and tries again once when mkdir fails. Exceptions are ignored here,
                    // so a missing folder surfaces when the output stream is opened.
                    if (!tempFolder.mkdir()) {
                        FileUtil.deleteRecursive(tempFolder);
                    }

                    boolean success = tempFolder.mkdir();
                    if (success) {
                        Log.d("Downloading zip", "Temp folder created");
                    } else {
                        // Fallback that also creates any missing parent folders.
                        tempFolder.mkdirs();
                    }

                } catch (Exception e) {

                }
            }

            Thread.sleep(10);

            // Overwrites any date.txt left in temp by an earlier run.
            OutputStream output = new FileOutputStream(SdCardFilePaths.SD_CARD_TEMP_PATH + "date.txt");

            byte data[] = new byte[1024];
            int count;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
        } catch (Throwable e) {
            isError = true;
            exceptionInstance = e;
            Log.d(TAG + "_INSIDE", "doInBackground: " + e.getMessage());
            exceptionMessage = mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e);
        } finally {
            // Runs exactly once per doInBackground call, on success and on failure alike.
            onPostExecute();

        }
    }

    protected void onPostExecute() {
        try {
            // Cancellation is checked before the error flag, so a canceled run shows no error
            // dialog even when the download also failed.
            if (isDownloadingCanceled) {
                Log.d(TAG, "downloadzipfile: Canceled Downloading");
                abortDownloadingZipFiles("", "user canceled downloading");
            } else if (isError) {
                Log.d(TAG + "_INSIDE", "onPostExecute: " + exceptionMessage);
                String errMsg = "";
                // errMsg stays empty unless the sync was user-initiated and the failure was a
                // SocketTimeoutException. For example, an UnknownHostException gives "", and abort
                // then shows no dialog and only logs exceptionMessage.
                if (isUserInitiated) {
                    //only a timeout is reported to the user
                    if (exceptionInstance != null && exceptionInstance instanceof ConnectException || exceptionInstance instanceof UnknownHostException) {
                        errMsg = "";
                    } else if (exceptionInstance != null && exceptionInstance instanceof SocketTimeoutException) {
                        errMsg = mContext.getString(R.string.timeout_exception_message);
                    } else {
                        errMsg = "";
                    }
                }

                abortDownloadingZipFiles(errMsg, exceptionMessage);

                // Runs after the abort broadcasts; it only acts when the device reports no
                // network.
                checkInternetConnectivity();
            } else {
                Log.i("DownloadFile", "onPostExecute");

                // The expected shape is an array whose first object holds a "Files" array.
                JSONArray tempJsonArray = FileUtil.readJsonFile(SdCardFilePaths.SD_CARD_TEMP_PATH, "date.txt");

                //if temp file exists and json array index is more than 0
                if (tempJsonArray.length() > 0) {
                    // If "Files" is not a JSON array, this cast throws, and the outer catch turns
                    // that into an abort.
                    fileTempJsonArray = (JSONArray) tempJsonArray.getJSONObject(0).get("Files");

                    //create a input file holder

                    File file = new File(SdCardFilePaths.SD_CARD_PATH + "input");
                    if (!file.exists()) {
                        try {
                            if (!file.mkdir()) {
                                file.mkdirs();
                            }

                        } catch (Exception e) {
                            Log.e("EXCEPTION", e.getMessage());
                        }
                    }

                    Thread.sleep(10);

                    //Check if exists date file
                    File tempDateFile = new File(SdCardFilePaths.FOLDER_PATH_INPUT + "date.txt");

                    // Cleared so that a run with nothing queued leaves no stale archive name
                    // behind.
                    zipName = "";
                    zipUrl = "";
                    zipProgressMessage = "";

                    if (tempDateFile.exists()) {
                                    /*Compare date json array with file*/
                        JSONArray dateJsonArray = FileUtil.readJsonFile(SdCardFilePaths.FOLDER_PATH_INPUT, "date.txt");

                        /*If length of date json array > 0*/
                        if (dateJsonArray.length() > 0) {
                            JSONArray dateRealJsonArray = (JSONArray) dateJsonArray.getJSONObject(0).get("Files");

                            // Example: server [a.zip date 2, b.zip date 1] and local [a.zip date
                            // 1]. a.zip is queued because its date differs, and b.zip is queued
                            // because it is not listed, giving indexes [0, 1]. A matching path
                            // with an equal date sets isListed and is skipped.
                            for (int i = 0; i < fileTempJsonArray.length(); i++) {
                                boolean isListed = false;
                                for (int j = 0; j < dateRealJsonArray.length(); j++) {
                                    // A server entry is queued when the same path, compared
                                    // case-insensitively, exists in the local date file with a
                                    // different date, or when the path is absent from the local
                                    // list (a new archive). The break keeps each server index from
                                    // being added more than once.
                                    if (fileTempJsonArray.getJSONObject(i).getString("path").equalsIgnoreCase(dateRealJsonArray.getJSONObject(j).getString("path"))) {
                                        isListed = true;
                                        if (!fileTempJsonArray.getJSONObject(i).getString("date").equalsIgnoreCase(dateRealJsonArray.getJSONObject(j).getString("date"))) {
                                            indexesDownloadZips.add(i);
                                            break;
                                        }
                                    }
                                }
                                if (!isListed) {
                                    indexesDownloadZips.add(i);
                                }
                            }
                        }

                                    /*if download zip files size > 0
                                    * start downloading file
                                    * */
                        if (indexesDownloadZips.size() > 0) {
                            // Only the first download starts here; the completion callback in
                            // downloadZipFunction starts each of the later ones.
                            currentIndexDownload = 0;
                            isZipsFilesUpdated = true;

                            zipName = fileTempJsonArray.getJSONObject(indexesDownloadZips.get(currentIndexDownload)).getString("path");
                            // The URL keeps the full relative path, but the temp file gets only
                            // the last segment. For example, "maps/a.zip" is fetched from
                            // SERVER_PATH_FOLDER + "maps/a.zip" and saved as temp/a.zip.
                            zipUrl = DefaultValues.SERVER_PATH_FOLDER + zipName;
                            zipProgressMessage = getZipProgressMessage(zipName);
                            // Total is the number of queued archives, and the current position
                            // starts at 0.
                            BroadcastUtils.sendShowProgressDialogBroadcast(mContext, zipProgressMessage, indexesDownloadZips.size(),
                                    currentIndexDownload, false, "updating_app_data", "02/13");

                            downloadZipFunction(zipUrl, SdCardFilePaths.SD_CARD_TEMP_PATH, SdCardFilePaths.FOLDER_PATH_INPUT, zipName.substring(zipName.lastIndexOf('/') + 1));

                        } else {
                            //endwith positive result as no need to update anything
                            endDownloadZipFiles.endDownloadZipFiles(true);
                        }
                    } else {
                        //add all zip files to indexes array
                        for (int i = 0; i < fileTempJsonArray.length(); i++)
                            indexesDownloadZips.add(i);

                        //if element has any value
                        if (indexesDownloadZips.size() > 0) {
                            currentIndexDownload = 0;
                            isZipsFilesUpdated = true;

                            zipName = fileTempJsonArray.getJSONObject(indexesDownloadZips.get(currentIndexDownload)).getString("path");
                            zipUrl = DefaultValues.SERVER_PATH_FOLDER + zipName;
                            zipProgressMessage = getZipProgressMessage(zipName);
                            BroadcastUtils.sendShowProgressDialogBroadcast(mContext, zipProgressMessage, indexesDownloadZips.size(),
                                    currentIndexDownload, false, "updating_app_data", "02/13");

                            downloadZipFunction(zipUrl, SdCardFilePaths.SD_CARD_TEMP_PATH, SdCardFilePaths.FOLDER_PATH_INPUT,
                                    zipName.substring(zipName.lastIndexOf('/') + 1));
                        }

                        else {
                            // Reached only when the server lists zero files. This reports false,
                            // unlike the diff branch, which reports true when nothing changed.
                            endDownloadZipFiles.endDownloadZipFiles(false);
                        }
                    }
                } else {
                    // An empty server date array is treated as a failure, and the log text names
                    // the URL.
                    abortDownloadingZipFiles(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor),
                            remoteServerUrl + " returned the file with DateJsonArray of length zero");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            abortDownloadingZipFiles(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                    ExceptionHandler.getExceptionString(e));
        }

    }


    /**
     * Downloads one archive into tempPath as zipNameFinal. The success callback advances the
     * chain, and errors reported through ErrorListener go straight to abort. Unlike onPostExecute,
     * the exceptions caught here show a dialog whether or not the sync was user-initiated.
     */
    private void downloadZipFunction(String downloadUrl, String tempPath, String inputPath, String zipNameFinal) {
        try {
            HttpDownloadUtility httpDownloadUtility = new HttpDownloadUtility(mContext);
            httpDownloadUtility.downloadFile(downloadUrl, tempPath, zipNameFinal, DefaultValues.READ_TIME_OUT, new OnDownloadComplete() {
                @Override
                public void onDownloadComplete() {

                    try {
                        // Incremented before the comparison. Example with 3 queued: after the
                        // first completes the index is 1 < 3, so the second starts; after the
                        // third it is 3, so the extraction phase begins.
                        currentIndexDownload += 1;
                        if (indexesDownloadZips.size() > 0 && currentIndexDownload < indexesDownloadZips.size() && fileTempJsonArray.length() > 0) {
                            if (!isDownloadingCanceled) {
                                Log.d(TAG, "onDownloadComplete: not canceled 1");

                                zipName = fileTempJsonArray.getJSONObject(indexesDownloadZips.get(currentIndexDownload)).getString("path");
                                zipUrl = DefaultValues.SERVER_PATH_FOLDER + zipName;
                                zipProgressMessage = getZipProgressMessage(zipName);
                                BroadcastUtils.sendProgressUpdateBroadcast(mContext, "", zipProgressMessage, indexesDownloadZips.size(),
                                        currentIndexDownload, false, "updating_app_data", "02/13");

                                // Saved under its last path segment only, matching the name used
                                // later for extraction.
                                downloadZipFunction(zipUrl, SdCardFilePaths.SD_CARD_TEMP_PATH, SdCardFilePaths.FOLDER_PATH_INPUT, zipName.substring(zipName.lastIndexOf('/') + 1));

                            } else {
                                Log.d(TAG, "onDownloadComplete: downloading canceled 1");
                                abortDownloadingZipFiles("", "user canceled downloading");
                            }
                        } else {
                            if (!isDownloadingCanceled) {
                                Log.d(TAG, "onDownloadComplete: not canceled 2");

                                // Extraction starts only after every queued download has finished,
                                // so a failed download leaves the input folder untouched.
                                currentIndexUnCompress = 0;
                                BroadcastUtils.sendProgressUpdateBroadcast(mContext, "",
                                        mContext.getString(R.string.updating_application_Please_wait)
                                                + "<br/>" +
                                                mContext.getString(R.string.please_wait_for_sync_process),
                                        indexesDownloadZips.size(), currentIndexUnCompress, "updating_applicatoin", "03/13");

                                String tempPath = SdCardFilePaths.SD_CARD_TEMP_PATH;
                                String outputPath = SdCardFilePaths.FOLDER_PATH_INPUT;
                                // Takes the part of the archive path after the last '/', the same
                                // name it was saved under in temp.
                                String zipNameFinal = fileTempJsonArray.getJSONObject(indexesDownloadZips.get(currentIndexUnCompress)).getString("path")
                                        .substring(fileTempJsonArray.getJSONObject(indexesDownloadZips.get(currentIndexUnCompress))
                                                .getString("path").lastIndexOf('/') + 1);

                                // Takes the text before the first '.'. For example, "a.v2.zip"
                                // gives "a", and input/a is deleted so that files from the old
                                // version do not survive. A name without a '.' makes substring
                                // throw, and the catch aborts.
                                String zipFolderDeleteName = zipNameFinal.substring(0, zipNameFinal.indexOf('.'));

                                FileUtil.deleteRecursive(new File(SdCardFilePaths.FOLDER_PATH_INPUT + zipFolderDeleteName));

                                unCompressZipFile(tempPath, outputPath, zipNameFinal);

                            } else {
                                Log.d(TAG, "onDownloadComplete: downloading canceled 2");
                                abortDownloadingZipFiles("", "user canceled downloading");
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        abortDownloadingZipFiles(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                                ExceptionHandler.getExceptionString(e));
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorOccurred(String errorDialogMessage, String errorLogMessage) {
                    abortDownloadingZipFiles(errorDialogMessage, errorLogMessage);
                }
            });
        } catch (SocketTimeoutException e) {
            // A timeout maps to the timeout message, unknown host or refused connection map to the
            // network message, and anything else maps to the generic message plus the exception
            // text.
            Log.e("Exception", e.toString());
            abortDownloadingZipFiles(
                    mContext.getString(R.string.timeout_exception_message),
                    ExceptionHandler.getExceptionString(e));
        } catch (UnknownHostException e) {
            abortDownloadingZipFiles(
                    mContext.getString(R.string.network_connection_failed),
                    ExceptionHandler.getExceptionString(e));
        } catch (ConnectException e) {
            abortDownloadingZipFiles(
                    mContext.getString(R.string.network_connection_failed),
                    ExceptionHandler.getExceptionString(e));
        } catch (Throwable e) {
            Log.e("Exception", e.toString());
            abortDownloadingZipFiles(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                    ExceptionHandler.getExceptionString(e));
        }
    }

    /**
     * Extracts zipPath + zipFileName into outputPath, then either starts the next queued archive
     * or finishes the run.
     */
    private void unCompressZipFile(String zipPath, String outputPath, String zipFileName) {
        UnCompressFile unCompressFile = new UnCompressFile();
        unCompressFile.unCompressFile(zipPath + zipFileName, outputPath, new UnCompressFile.OnFileUnCompressed() {
            @Override
            public void onSuccessfullyUnCompressed() {
                try {
                    Log.e("zip", "Successfully Compress");

                    // Same pattern as the download counter: once it reaches the list size, the
                    // final branch runs.
                    currentIndexUnCompress += 1;
                    if (indexesDownloadZips.size() > 0 && currentIndexUnCompress < indexesDownloadZips.size() && fileTempJsonArray.length() > 0) {

                        BroadcastUtils.sendProgressUpdateBroadcast(mContext, "",
                                mContext.getString(R.string.updating_application_Please_wait)
                                        + "<br/>" +
                                        mContext.getString(R.string.please_wait_for_sync_process),
                                indexesDownloadZips.size(), currentIndexUnCompress, "updating_applicatoin", "03/13");

                        String tempPath = SdCardFilePaths.SD_CARD_TEMP_PATH;
                        String outputPath = SdCardFilePaths.FOLDER_PATH_INPUT;
                        String zipNameFinal = fileTempJsonArray.getJSONObject(indexesDownloadZips.get(currentIndexUnCompress)).getString("path")
                                .substring(fileTempJsonArray.getJSONObject(indexesDownloadZips.get(currentIndexUnCompress))
                                        .getString("path").lastIndexOf('/') + 1);

                        // Same folder cleanup as for the first archive, so each archive replaces
                        // its folder under input.
                        String zipFolderDeleteName = zipNameFinal.substring(0, zipNameFinal.indexOf('.'));

                        FileUtil.deleteRecursive(new File(SdCardFilePaths.FOLDER_PATH_INPUT + zipFolderDeleteName));

                        unCompressZipFile(tempPath, outputPath, zipNameFinal);
                    } else {

                        // Sent with the counter equal to the list size, so the final update shows
                        // every archive processed.
                        BroadcastUtils.sendProgressUpdateBroadcast(mContext, "",
                                mContext.getString(R.string.updating_application_Please_wait)
                                        + "<br/>" +
                                        mContext.getString(R.string.please_wait_for_sync_process),
                                indexesDownloadZips.size(), currentIndexUnCompress, "updating_applicatoin", "03/13");

                        //copy date file from temp to input
                        FileUtil.copyFile(SdCardFilePaths.SD_CARD_TEMP_PATH + "date.txt", SdCardFilePaths.FOLDER_PATH_INPUT + "date.txt");

                        //delete temp file
                        FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + "temp"));

                        endDownloadZipFiles.endDownloadZipFiles(true);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    abortDownloadingZipFiles(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                            ExceptionHandler.getExceptionString(e));
                }
            }

            @Override
            public void onErrorInUnCompressingFile(Throwable e) {
                abortDownloadingZipFiles(mContext.getString(R.string.pleaseTryAgainOrContactSystemAdministraor) + ExceptionHandler.getExceptionString(e),
                        ExceptionHandler.getExceptionString(e));
            }
        });
    }

    /**
     * Called only after a failed date-file download. When offline, it dismisses the progress
     * dialog, renames or deletes the temp folder and recreates it empty, so the next run starts
     * with a clean temp folder.
     */
    void checkInternetConnectivity() {
        if (!Common.isNetworkConnected(mContext)) {
            try {
                BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
                Log.e("EXCEPTION", "NETWORK ISSUE");
                FileUtil.renameDeleteFile(new File(SdCardFilePaths.SD_CARD_PATH + "temp"));

                File file = new File(SdCardFilePaths.SD_CARD_PATH + "temp");
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (Exception e) {
                Log.e("EXCEPTION", e.getMessage());
            }
        }
    }

    /**
     * Clears the syncing preference and closes the progress dialog. An error dialog appears only
     * for a non-empty errMsg. A null errMsg throws at the check and lands in the catch, which
     * skips the dialog.
     */
    private void abortDownloadingZipFiles(String errMsg, String logError) {
        try {

            //set is sync false
            PreferenceUtils.getDefaultInstance(mContext).putBoolean("pref_is_syncing", false);

            //dismiss progress dialog
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);

            if (!errMsg.equalsIgnoreCase("")) {
                BroadcastUtils.sendShowCustomDialogBroadcast(mContext, mContext.getString(R.string.error), errMsg);
            }


        } catch (Throwable e) {
            BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
            e.printStackTrace();
        } finally {
            // The finally block makes sure the sync-completed and log-error broadcasts go out even
            // if the steps above throw. These broadcasts are the only failure signal, since the
            // listener is not called.
            BroadcastUtils.sendSyncCompletedBroadcast(mContext);

            BroadcastUtils.sendLogErrorBroadcast(mContext, logError);
        }
    }

    /**
     * Builds the progress text from the archive's file name before its first '.', lower-cased. For
     * example, "maps/Cities.zip" gives "cities". If that extraction throws, the whole last path
     * segment is used instead.
     */
    private String getZipProgressMessage(String zipPath) {
        String zipProgressMsg = "";
        try {
            String nameParts[] = zipPath.substring(zipPath.lastIndexOf('/') + 1).split("\\.");
            zipProgressMsg = nameParts[0].toLowerCase();
        } catch (Throwable e) {
            zipProgressMsg = zipPath.substring(zipPath.lastIndexOf('/') + 1);
            e.printStackTrace();
        }

        return mContext.getString(R.string.updating) + " " +
                zipProgressMsg + "<br/>" +
                mContext.getString(R.string.this_might_take_a_while_Please_wait) + "<br/>" +
                mContext.getString(R.string.please_wait_for_sync_process);
    }
}
