package com.lanmedex.sdp.interfaces;

/**
 * Lets the base activity drive the dashboard web view.
 */
public interface DashboardWebViewActionsListener {

    /** Reloads the page the web view shows. */
    void reloadWebView();

    /** Loads the given url (or javascript: url) in the web view. */
    void reloadUrlInWebView(String url);

    /** Returns the url of the page the web view shows. */
    String getWebViewUrl();
}
