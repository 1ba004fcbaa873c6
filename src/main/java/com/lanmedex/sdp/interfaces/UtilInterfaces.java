package com.lanmedex.sdp.interfaces;

/**
 * Helpers the page bridge hands to its activity.
 */
public interface UtilInterfaces {

    /** Copies the file at the given path into the Downloads folder. */
    void copyFileToDownloadsDir(String filePath);
}
