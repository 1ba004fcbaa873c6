/*
 * Copies the bundled input.zip asset into the directory at SdCardFilePaths.SD_CARD_PATH and
 * unpacks it there, off the main thread. extrackAssetToApplicationDirectory starts a CopyAssets
 * task. Its onPreExecute resets the two result flags and creates the directory, and its
 * doInBackground runs copyAssetsToLocalStorage, which calls copyFile and then UnCompressFile,
 * whose callbacks set successfullyExtrated or isError. onPostExecute reads those shared flags on
 * the main thread: an error dismisses the progress dialog and broadcasts an alert, success calls
 * the EndCopyFiles listener, and if neither flag was set nothing is reported.
 */
package com.lanmedex.sdp.SdpAsyncTask;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.lanmedex.sdp.ExceptionsHandler.ExceptionHandler;
import com.lanmedex.sdp.R;
import com.lanmedex.sdp.util.BroadcastUtils;
import com.lanmedex.sdp.util.FileUtil;
import com.lanmedex.sdp.util.SdCardFilePaths;
import com.lanmedex.sdp.util.UnCompressFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class to copy the bundled input.zip asset to the sd card directory and extract it
 */
public class CopyFiles {
    private static String TAG = "COPY_FILES";
    private Context mContext;
    private EndCopyFiles endCopyFiles;
    /**
     * Written by the unzip callbacks or doInBackground and read in onPostExecute; both are reset
     * to false each time a task starts.
     */
    private boolean successfullyExtrated, isError;

    public CopyFiles(Context mContext) {
        this.mContext = mContext;
    }


    /**
     * Must be set before a run ends successfully, because onPostExecute calls the listener without
     * a null check.
     */
    public void setEndCopyFiles(EndCopyFiles endCopyFiles) {
        this.endCopyFiles = endCopyFiles;
    }

    /**
     * function to extrack asset to sd card directory
     */
    public void extrackAssetToApplicationDirectory() {
        // Only catches errors raised while starting the task; failures inside the background work
        // reach the caller through isError instead.
        try {
            new CopyAssets().execute();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.d(TAG, "doInBackground: Exception: " + ExceptionHandler.getExceptionString(e));
        }
    }


    /**
     * copy input.zip to sd card directory and extract it there
     */
    private void copyAssetsToLocalStorage() throws Throwable {
        new File(SdCardFilePaths.SD_CARD_PATH).mkdirs();
        // copyFile logs and swallows its own exceptions, so a failed copy does not set isError
        // here and the unzip step below still runs.
        copyFile("input.zip");
        String unzipLocation = SdCardFilePaths.SD_CARD_PATH;
        String zipInputLocation = SdCardFilePaths.SD_CARD_PATH + "/input.zip";
        UnCompressFile extractUtil = new UnCompressFile();
        extractUtil.unCompressFile(zipInputLocation, unzipLocation, new UnCompressFile.OnFileUnCompressed() {
            @Override
            public void onSuccessfullyUnCompressed() {
                Log.d(TAG, "onSuccessfullyUnCompressed: ");
                // Removes the copied archive once extraction has finished, so only the unpacked
                // contents remain in the directory.
                if (new File(SdCardFilePaths.SD_CARD_PATH + "input.zip").exists()) {
                    FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + "input.zip"));
                }
                successfullyExtrated = true;
            }

            @Override
            public void onErrorInUnCompressingFile(Throwable e) {
                Log.d(TAG, "onErrorInUnCompressingFile: ");
                if (new File(SdCardFilePaths.SD_CARD_PATH + "input.zip").exists()) {
                    FileUtil.deleteRecursive(new File(SdCardFilePaths.SD_CARD_PATH + "input.zip"));
                }
                isError = true;
            }
        });
    }


    /**
     * @param filename asset file to copy to the sd card directory
     */
    private void copyFile(String filename) {
        AssetManager assetManager = mContext.getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            Log.i("tag", "copyFile() " + filename);
            in = assetManager.open(filename);
            newFileName = SdCardFilePaths.SD_CARD_PATH + filename;
            out = new FileOutputStream(newFileName);

            // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset is written as
            // 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();

        } catch (Exception e) {
            Log.e("tag", "Exception in copyFile() of " + newFileName);
            Log.e("tag", "Exception in copyFile() " + e.toString());
        } finally {
            // Closes the streams on the paths where an exception skipped the closes inside the try
            // block.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    private class CopyAssets extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared so that flags left over from an earlier run cannot decide what this run
            // reports.
            successfullyExtrated = false;
            isError = false;
            File sdCardDirectory = new File(SdCardFilePaths.SD_CARD_PATH);
            if (!sdCardDirectory.exists())
                sdCardDirectory.mkdirs();
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                copyAssetsToLocalStorage();
            } catch (Throwable e) {
                Log.d(TAG, "doInBackground: Exception: " + ExceptionHandler.getExceptionString(e));
                // Any exception from copying or starting the unzip is turned into the error branch
                // of onPostExecute.
                isError = true;

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "onPostExecute: ");
            // isError is checked first, so an error wins even if successfullyExtrated was also
            // set.
            if (isError) {
                BroadcastUtils.sendDismissProgressDialogBroadcast(mContext);
                BroadcastUtils.sendShowCustomDialogBroadcast(mContext, mContext.getString(R.string.Alert), mContext.getString(R.string.Copying_Resource_failed));
            } else if (successfullyExtrated) {
                endCopyFiles.endCopyFilesSuccessfully();
            }

            super.onPostExecute(aVoid);
        }
    }

    public interface EndCopyFiles {
        void endCopyFilesSuccessfully();
    }
}
