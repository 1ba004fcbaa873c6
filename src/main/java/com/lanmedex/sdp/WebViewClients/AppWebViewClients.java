/*
 * A web view client whose only override hides a loading dialog whenever any page load ends. A null
 * or already hidden dialog is skipped, and any Throwable from dismissing is printed and logged
 * rather than passed on, so the superclass callback still runs afterwards.
 */
package com.lanmedex.sdp.WebViewClients;

import android.app.ProgressDialog;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Dismisses the given progress dialog when a page finishes loading.
 */
public class AppWebViewClients extends WebViewClient {
    private static String TAG = "APP_WEBVIEW_CLIENTS";
    private ProgressDialog pDialog;

    public AppWebViewClients(ProgressDialog progressDialog) {
        this.pDialog = progressDialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.d(TAG, "onPageFinished: " + e.getMessage());
        }
        super.onPageFinished(view, url);
    }
}
