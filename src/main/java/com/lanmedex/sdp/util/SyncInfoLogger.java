/*
 * Appends timestamped lines to a shared sync log and to a detailed log whose name is given when
 * the object is constructed. Constructing an instance at once writes a line to the shared log that
 * names the detailed log, so each new instance records the start of one sync. The static
 * writeErrorLog writes to the same shared log without needing an instance.
 */
package com.lanmedex.sdp.util;

import com.lanmedex.sdp.Singlton.Common;

import java.io.File;

public class SyncInfoLogger {
    private String logFileName;

    /**
     * Use only for sync log
     */
    public SyncInfoLogger(String logFileName) {
        this.logFileName = logFileName;
        addSyncEntry();
    }

    private void addSyncEntry() {
        // Only the log file's existence is checked; if the file is missing, its folder is created
        // before the write.
        if (!new File(Constants.Storage.LOCATION_FILE_SYNC_LOG).exists())
            FileUtil.createDirectoriesInSDCard(SdCardFilePaths.SD_CARD_PATH + Constants.Storage.DIRECTORY_LOGS);
        FileUtil.writeTextFile(Common.getCurrentDate() + "\t" + "Sync initiated, detailed sync log is available in " + logFileName + "\n\n", Constants.Storage.LOCATION_FILE_SYNC_LOG);
    }

    /**
     * Use only for sync log
     */
    public static void writeErrorLog(String message) {
        if (!new File(Constants.Storage.LOCATION_FILE_SYNC_LOG).exists())
            FileUtil.createDirectoriesInSDCard(SdCardFilePaths.SD_CARD_PATH + Constants.Storage.DIRECTORY_LOGS);
        FileUtil.writeTextFile(Common.getCurrentDate() + "\t" + message + "\n\n", Constants.Storage.LOCATION_FILE_SYNC_LOG);
    }

    public void addMessageToDetailedSyncLog(String message) {
        if (!new File(Constants.Storage.getFolderPathDetailedSyncLogs()).exists())
            FileUtil.createDirectoriesInSDCard(Constants.Storage.getFolderPathDetailedSyncLogs());
        // Entries here are separated by a single newline, while entries in the shared log are
        // followed by a blank line.
        FileUtil.writeTextFile(Common.getCurrentDate() + "\t" + message + "\n", Constants.Storage.getFilePathDetailedLogs(logFileName));
    }
}
