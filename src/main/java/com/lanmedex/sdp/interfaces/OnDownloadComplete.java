package com.lanmedex.sdp.interfaces;

/**
 * Called when a file download has finished and the file is saved.
 */
public interface OnDownloadComplete {
    void onDownloadComplete();
}
