/*
 * Keeps dashboard navigation inside one WebView, with a spinner over each load. Every intercepted
 * URL shows the spinner, updates the shared Common.needToScheduleBackgroundSyncing flag, and is
 * either handed to the phone dialer or loaded into the same view; onPageFinished hides the spinner
 * again.
 */
package com.lanmedex.sdp.WebViewClients;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmedex.sdp.R;
import com.lanmedex.sdp.Singlton.Common;

public class AppWebViewClientDashboard extends WebViewClient {
    private static String TAG = "APP_WEBVIEW_CLIENT_DASHBOARD";
    Context mContext;
    public ProgressDialog pDialog;

    public AppWebViewClientDashboard(Context context){
        this.mContext = context;

        pDialog = new ProgressDialog(mContext);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.setMessage(context.getString(R.string.please_wait));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try{
            if(pDialog != null && !pDialog.isShowing()){
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);
                pDialog.setMessage(mContext.getString(R.string.please_wait));
                pDialog.show();
            }
        }catch (Throwable e){
            e.printStackTrace();
            Log.d(TAG, "shouldOverrideUrlLoading: " + e.getMessage());
        }

        // Set on every intercepted URL, including tel: links: true only while the URL contains
        // Dashboard_Sup.html, false for any other page.
        if(url.contains("Dashboard_Sup.html")) {
            Common.needToScheduleBackgroundSyncing = true;
        }else {
            Common.needToScheduleBackgroundSyncing = false;
        }

        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            if(mContext != null)
                mContext.startActivity(intent);
            // No page load follows a dial link, so onPageFinished will not run and the spinner is
            // hidden here instead.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            return true;
        }

        // Returning true tells the WebView not to load the URL itself, so it is loaded explicitly
        // here.
        view.loadUrl(url);
        return true;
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
