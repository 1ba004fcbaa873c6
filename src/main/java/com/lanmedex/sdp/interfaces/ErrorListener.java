package com.lanmedex.sdp.interfaces;

/**
 * Called when a download fails: one message for the user's dialog, one for the log.
 */
public interface ErrorListener {
    void onErrorOccurred(String dialogMessage, String logMessage);
}
